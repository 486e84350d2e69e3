/*
 * Activity whose onCreate only calls the superclass and sets no layout.
 */
package com.fenrenia.bazaar.c64.activities;

import android.app.Activity;
import android.os.Bundle;

public class TopActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
