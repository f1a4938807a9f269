/*
 * Activity that only inflates the about layout; it keeps no state and handles no input of its own.
 */
package tormemex.corp.truepng.jpg;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows what the app does; opened from the settings screen.
 */
public class Activity_About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
