/*
 * Static helpers that read the current screen configuration and display metrics from a Context.
 */
package com.elrizo.SidhuMoosewalaSongs;

import android.content.Context;
import android.content.res.Configuration;

final class DisplayUtils {

	private DisplayUtils() {
	}

	/**
	 * True for a screen layout size of large or more.
	 */
	static boolean isLargeScreen(Context context) {
		// The mask keeps only the size bits, and the size constants increase with size, so both
		// large and xlarge pass.
		int size = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	static int getScreenWidthPixels(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
