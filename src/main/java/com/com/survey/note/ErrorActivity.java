package com.com.survey.note;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown when a photo could not be saved.
 */
public class ErrorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
    }
}
