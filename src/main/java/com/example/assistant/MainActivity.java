/*
 * Opens the zone editor from one button and rebuilds the status notification in onResume, which
 * also runs right after the first onCreate, so the notification is posted as soon as the screen
 * opens.
 */
package com.example.assistant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The screen a signed-in user lands on. It opens the zone editor and posts the status
 * notification on every resume, so a filter mode applied in the editor shows on return.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.zonesBtn).setOnClickListener(v ->
                startActivity(new Intent(this, MapActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        NotificationHelper.show(this);
    }
}
