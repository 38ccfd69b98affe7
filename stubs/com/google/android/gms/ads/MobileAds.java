// Stand-in for the mobile ads SDK, which no registry here serves: no ads network is reached.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

	// Nothing to set up: the stand-in's banner is drawn locally.
	public static void initialize(Context context, String applicationId) {
	}
}
