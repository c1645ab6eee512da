// Stand-in for Google Play services analytics (com.google.android.gms.analytics.HitBuilders): builds
// the parameter maps of screen-view and event hits.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	protected static class HitBuilder<T extends HitBuilder> {
		private final Map<String, String> mMap = new HashMap<String, String>();

		@SuppressWarnings("unchecked")
		public final T set(String paramName, String paramValue) {
			if (paramValue != null) mMap.put(paramName, paramValue);
			return (T) this;
		}

		public T setCustomDimension(int index, String dimension) {
			return set("&cd" + index, dimension);
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(mMap);
		}
	}

	public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
		public ScreenViewBuilder() {
			set("&t", "screenview");
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() {
			set("&t", "event");
		}

		public EventBuilder setCategory(String category) {
			return set("&ec", category);
		}

		public EventBuilder setAction(String action) {
			return set("&ea", action);
		}

		public EventBuilder setLabel(String label) {
			return set("&el", label);
		}
	}
}
