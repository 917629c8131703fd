/*
 * Static helpers for store links. Two checks compare Build.MANUFACTURER with fixed strings, and
 * two converters rewrite a relative "details?id=PKG" link into other link forms. openStoreLink
 * tries an app URI first, then a web URL, then shows a toast. createShareIntent builds a chooser
 * for a plain-text share.
 */
package com.elrizo.SidhuMoosewalaSongs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Store rules, decided on the device at run time from its maker.
 */
final class StoreHelper {
	private static final String DETAILS = "details?id=";

	private StoreHelper() {
	}

	static boolean isAmazonStore() {
		// The comparison ignores case, so any capitalization of the manufacturer string matches.
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	static boolean isAlternateStore() {
		return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * "details?id=PKG" gives "android?p=PKG"; any other link gives "".
	 */
	static String getAmazonAsin(String link) {
		// Example: "details?id=a.b" gives "android?p=a.b"; a full web URL does not start with the
		// prefix and gives "".
		return link.startsWith(DETAILS) ? "android?p=" + link.substring(DETAILS.length()) : "";
	}

	/**
	 * "details?id=PKG" gives the alternate store's link to it; any other link gives null.
	 */
	static String getAlternateStoreLink(Context context, String link) {
		return link.startsWith(DETAILS) ? "appmarket://" + link : null;
	}

	/**
	 * Views uri, or webUrl when nothing handles uri; a toast tells when neither opens.
	 */
	static void openStoreLink(Context context, String uri, String webUrl) {
		if (!view(context, uri) && !view(context, webUrl)) {
			Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		}
	}

	private static boolean view(Context context, String uri) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * A chooser for a text that names the app and its store web link.
	 */
	static Intent createShareIntent(Activity activity) {
		String text = activity.getString(R.string.app_name)
				+ " http://play.google.com/store/apps/details?id=" + activity.getPackageName();
		Intent send = new Intent(Intent.ACTION_SEND)
				.setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, text);
		return Intent.createChooser(send, activity.getString(R.string.options_menu_share));
	}
}
