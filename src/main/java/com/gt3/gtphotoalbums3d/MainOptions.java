package com.gt3.gtphotoalbums3d;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.gt3.gtphotoalbums3dpro.R;

/**
 * The settings screen. The screens that open it call app.setSortOrder() when it closes.
 */
public class MainOptions extends SherlockPreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.options);
	}
}
