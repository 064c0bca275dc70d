package com.welbezo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Started when Google Play services, needed for location, is missing, disabled or outdated: shows
 * the error code from the "ERROR_CODE" extra and closes.
 */
public class LocationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int errorCode = getIntent().getIntExtra("ERROR_CODE", 0);
        Toast.makeText(this, "Google Play services unavailable (error " + errorCode + ")", Toast.LENGTH_LONG).show();
        finish();
    }
}
