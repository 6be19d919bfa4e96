/*
 * Shows the about screen. It inflates the about layout, finds its two text views, then fills them
 * with the app name and the about text from string resources.
 */
package com.renlenia.projectware;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends Activity {

    private TextView textview1;
    private TextView textview2;

    @Override
    protected void onCreate(Bundle _savedInstanceState) {
        super.onCreate(_savedInstanceState);
        setContentView(R.layout.about);
        // initialize must run before initializeLogic, because initializeLogic writes through the
        // view fields that initialize sets.
        initialize(_savedInstanceState);
        initializeLogic();
    }

    private void initialize(Bundle _savedInstanceState) {
        textview1 = findViewById(R.id.textview1);
        textview2 = findViewById(R.id.textview2);
    }

    private void initializeLogic() {
        textview1.setText(R.string.app_name);
        textview2.setText(R.string.about);
    }
}
