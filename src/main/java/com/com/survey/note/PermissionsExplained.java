package com.com.survey.note;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown when the permissions were refused for good: says why they are needed and where the
 * system grants them.
 */
public class PermissionsExplained extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions_explained);
    }
}
