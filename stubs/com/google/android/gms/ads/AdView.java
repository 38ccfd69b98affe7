// Stand-in for the mobile ads SDK, which no registry here serves: the banner is a plain grey
// placeholder with a word on it, shown once an ad is loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
	}

	/**
	 * Only relabels this view, while the real loadAd fetches an ad over the network.
	 */
	public void loadAd(AdRequest request) {
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
		setText(request.testDevices.contains(AdRequest.DEVICE_ID_EMULATOR) ? "Test ad" : "Ad");
	}
}
