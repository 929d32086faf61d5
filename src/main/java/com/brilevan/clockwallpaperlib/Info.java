/*
 * Shows the info screen from a layout; when launched with the short version extra, as the settings
 * about entry does, it swaps the hint for shorter text and uses the about title.
 */
package com.brilevan.clockwallpaperlib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class Info extends Activity {

    public static final String TAG = "7art";
    
    public static final String SHOW_SHORT_VERSION_INTENT_EXTRA = "show_short_version";
    
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.info);
        if (getIntent().hasExtra(SHOW_SHORT_VERSION_INTENT_EXTRA)) {
            TextView tv = findViewById(R.id.text_hint);
            tv.setText(R.string.info_text_short);
            
            setTitle(R.string.about_title);
        } else {
            setTitle(R.string.info_title);
        }
    }
}
