/*
 * Opens the store page for this class's own string-resource link fragment. StoreHelper decides the
 * store: Amazon by extracted ASIN (a toast when empty), an alternate store by its mapped link
 * (nothing when null or empty), or else Google Play by market link plus a web fallback.
 */
package com.elrizo.SidhuMoosewalaSongs;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1589534252_45f79e7ad9 {

	public void runIntent(Context context) {
		String link = context.getApplicationContext().getResources().getString(R.string.Googleplay_1589534252_45f79e7ad9_sublink);
		if (StoreHelper.isAmazonStore()) {
			String asin = StoreHelper.getAmazonAsin(link);
			if (asin.length() > 0) {
				StoreHelper.openStoreLink(context, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (StoreHelper.isAlternateStore()) {
			String storeLink = StoreHelper.getAlternateStoreLink(context, link);
			if (storeLink != null && !storeLink.equals("")) {
				StoreHelper.openStoreLink(context, storeLink, storeLink);
			}
		} else {
			String uri = "market://" + link;
			String webUrl = "http://play.google.com/store/";
			// The web fallback path follows the fragment's prefix: details? or developer? go under
			// the http apps path, dev? under the https apps path, and anything else under the
			// plain store path.
			if (link.startsWith("details?") || link.startsWith("developer?")) {
				webUrl = "http://play.google.com/store/apps/";
			} else if (link.startsWith("dev?")) {
				webUrl = "https://play.google.com/store/apps/";
			}
			webUrl += link;
			StoreHelper.openStoreLink(context, uri, webUrl);
		}

	}

	
}
