/*
 * An about screen with a button to the licences. Both paths finish this screen so it is not left
 * on the stack, and its back handling always starts SettingsActivity instead of returning to
 * whatever lay below.
 */
package com.com.survey.note;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

/**
 * About screen. Leads to the licences; both back paths return to SettingsActivity.
 */
public class InfoActivity extends AppCompatActivity {

    ImageButton backButton;
    Button licensesButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        backButton = findViewById(R.id.back_button);
        licensesButton = findViewById(R.id.licenses_button);

        // The on-screen arrow reuses onBackPressed, so it also leads to Settings.
        backButton.setOnClickListener((x) -> onBackPressed());

        licensesButton.setOnClickListener((x) -> {
            startActivity(new Intent(this, LicensesActivity.class));
            finish();
        });
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, SettingsActivity.class));
        finish();
    }
}
