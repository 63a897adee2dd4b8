package com.fenlerel.msdict.viewer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

public class ThemedActivity extends AppCompatActivity {

	/**
	 * Loads the theme to be applied when activity is created.
	 */
	private void loadSavedTheme () {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (this);
		String theme = prefs.getString ("theme", null);
		if (theme == null) {
			// Default for brands that match no check below.
			theme = "blue-light";
			if (MSDictApp.isBlueLightBrand (this)) {
				theme = "blue-light";
			} else if (MSDictApp.isBlueDarkBrand (this)) {
				theme = "blue-dark";
			} else if (MSDictApp.isOrangeBrand (this)) {
				theme = "orange";
			} else if (MSDictApp.isRedBrand (this)) {
				theme = "red";
			} else if (MSDictApp.isWordNet (this)) {
				theme = "blue-light";
			} else if (MSDictApp.isSecondOrangeBrand (this)) {
				theme = "orange";
			} else if (MSDictApp.isSecondRedBrand (this)) {
				theme = "red";
			}

			// The chosen default is persisted so the brand checks run only on the first launch.
			SharedPreferences.Editor editor = prefs.edit ();
			editor.putString ("theme", theme);
			editor.apply ();
		}
		// Not recreated here: the theme must be set before super.onCreate, and that happens in
		// onCreate anyway.
		applyTheme (theme, false);
	}

	/**
	 * Applies a certain theme to this activity.
	 * @param theme a string representing the theme to be applied
	 * @param recreate flag which decides if the activity should be recreated or not
	 */
	public void applyTheme (String theme, boolean recreate) {
		// An unknown string sets no theme, leaving whatever theme the manifest gives.
		switch (theme) {
		case "blue-light":
			setTheme (R.style.Theme_MSDict_BlueLight);
			break;
		case "blue-dark":
			setTheme (R.style.Theme_MSDict_BlueDark);
			break;
		case "orange":
			setTheme (R.style.Theme_MSDict_Orange);
			break;
		case "red":
			setTheme (R.style.Theme_MSDict_Red);
			break;
		}
		// Callers changing theme at runtime pass true, because setTheme alone does not restyle
		// views already inflated.
		if (recreate) {
			recreate ();
		}
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		// Must run before super.onCreate so the theme is in place before any view is inflated.
		loadSavedTheme ();
		super.onCreate (savedInstanceState);
	}

}
