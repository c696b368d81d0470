/*
 * Shows the licenses layout. Both its back button and the system Back start InfoActivity and
 * finish this screen, so leaving goes forward to a new InfoActivity instead of popping the stack.
 */
package com.com.survey.note;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

public class LicensesActivity extends AppCompatActivity {

    ImageButton backButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licenses);

        backButton = findViewById(R.id.back_button);

        backButton.setOnClickListener((x) -> {
            Intent about = new Intent(this, InfoActivity.class);
            startActivity(about);
            finish();
        });
    }

    @Override
    public void onBackPressed() {
        Intent about = new Intent(this, InfoActivity.class);
        startActivity(about);
        finish();
    }

}
