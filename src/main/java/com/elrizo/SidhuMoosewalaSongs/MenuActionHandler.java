/*
 * Maps options-menu item ids to classes whose runIntent(Activity) is called; false tells the
 * caller the item is not handled here.
 */
package com.elrizo.SidhuMoosewalaSongs;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Runs the store link behind an item of the dashboard options menu.
 */
final class MenuActionHandler {

	private MenuActionHandler() {
	}

	/**
	 * @return true when the item was one of the menu's store links
	 */
	static boolean handleOptionsItem(Activity activity, MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.Googleplay_1589534195_94a38e808e) {
			new Googleplay_1589534195_94a38e808e().runIntent(activity);
			return true;
		}
		if (id == R.id.Googleplay_1589534252_45f79e7ad9) {
			new Googleplay_1589534252_45f79e7ad9().runIntent(activity);
			return true;
		}
		return false;
	}
}
