/*
 * Activity base whose onCreate only delegates to the platform Activity, adding no behavior.
 */
package com.fenrenia.bazaar.c64.activities;

import android.app.Activity;
import android.os.Bundle;

public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
