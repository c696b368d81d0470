/*
 * Shows the welcome layout. Its button opens SettingsActivity, finishes this screen and records
 * "welcomeShown" as true in the shared preferences file.
 */
package com.com.survey.note;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class WelcomeActivity extends AppCompatActivity {

    ImageView constructionSite;
    Button customiseButton;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        constructionSite = findViewById(R.id.construction_site);
        customiseButton = findViewById(R.id.yes);
        prefs = getSharedPreferences("com.com.survey.notes", Context.MODE_PRIVATE);

        customiseButton.setOnClickListener((x) -> {
            Intent settings = new Intent(this, SettingsActivity.class);
            startActivity(settings);
            // finish() only schedules the close, so the preference write after it still runs
            // inside this click handler.
            finish();

            // Setting a shared preference that indicates that welcome screen was shown and check is not needed anymore.
            prefs.edit().putBoolean("welcomeShown", true).apply();
        });
    }
}
