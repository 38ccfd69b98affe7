/*
 * Shows a one-time dialog after each install or update by comparing the version string resource
 * with the one stored at the last start.
 */
package com.raldania.downloadcalc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

public class StartupHelper {

	/**
	 * On the first start after install or update, shows what is new, once. The version is kept in
	 * a file of its own: a write to the default preferences here would reach Calc's
	 * preferenceListener before its buttons exist.
	 */
	public static void onLaunch(Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences("startup", Context.MODE_PRIVATE);
		String version = activity.getString(R.string.about_version);
		// Any change of the version string, up or down, shows the dialog; an equal string skips
		// it.
		if (!version.equals(prefs.getString("last_version", ""))) {
			// The version is written before the dialog is built, and commit writes at once, so the
			// dialog counts as seen even if the app ends while it is open.
			prefs.edit().putString("last_version", version).commit();

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(version);
			builder.setMessage(activity.getString(R.string.about_102))
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The button only closes the dialog; nothing else waits on it.
					dialog.cancel();
				}
			});
			builder.show();
		}
	}
}
