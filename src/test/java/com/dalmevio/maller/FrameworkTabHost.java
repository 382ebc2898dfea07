package com.dalmevio.maller;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setting: Robolectric's own TabHost shadows put the tab indicators outside the tab bar and
 * answer for the tabs themselves; these shadows replace them with nothing, so the framework's
 * TabHost runs as on a device. Registered in robolectric.properties.
 */
@Implements(TabHost.class)
public class FrameworkTabHost extends ShadowViewGroup {

	/**
	 * TabSpec gets an empty shadow too, so the framework's own spec builds each tab's indicator
	 * and content as on a device.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
