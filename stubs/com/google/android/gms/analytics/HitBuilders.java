// Stand-in for the analytics SDK, which no registry here serves: a screen view hit is a map with
// its hit type.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class ScreenViewBuilder {
		public Map<String, String> build() {
			Map<String, String> params = new HashMap<String, String>();
			params.put("type", "screenview");
			return params;
		}
	}
}
