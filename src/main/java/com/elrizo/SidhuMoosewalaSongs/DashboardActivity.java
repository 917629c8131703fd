/*
 * Abstract base for dashboard screens. On create it either hides the action bar title, when the
 * subclass says the action bar is hidden, or finds this class's index in
 * getDashboardActivityNames(). It then fills the content ad container if enabled and notifies
 * AdHelper. The options menu adds a share item that is handled here, and onDestroy detaches
 * drawables from backgroundImage when that is set.
 */
package com.elrizo.SidhuMoosewalaSongs;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity {

	private ImageView backgroundImage;
	/**
	 * Index of this class in the dashboard name list, or -1 when no entry matches; it also stays
	 * -1 when the action bar is hidden, because the lookup is skipped then.
	 */
	int matchedIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isActionBarHidden()) {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayShowTitleEnabled(false);
			}
		} else if (matchedIndex == -1) {
			// Find this activity's position among the dashboard activities, or -1 if it is not listed
			String[] activityNames = getDashboardActivityNames();
			String className = getClass().getName();
			String packagePrefix = getPackageName() + ".";
			matchedIndex = -1;
			// A listed name matches only as package name + "." + name. For example, package
			// "com.elrizo.SidhuMoosewalaSongs" and entry "MainActivity" match class
			// "com.elrizo.SidhuMoosewalaSongs.MainActivity". The first match wins.
			for (int i = 0, len = activityNames.length; i < len; i++) {
				if (className.equals(packagePrefix + activityNames[i])) {
					matchedIndex = i;
					break;
				}
			}
		}

		// The container with id contentAdLayout goes to AdHelper only when the subclass enables
		// content ads, while AdHelper.onActivityCreated below runs either way.
		if (isContentAdEnabled()) {
			LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
			AdHelper.showContentAd(this, contentAdLayout);
		}

		AdHelper.onActivityCreated();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		if (inflater != null) {
			inflater.inflate(R.menu.dashboard_options_menu, menu);
		}
		// The share item is added in code after inflation and is always shown as an action with a
		// share icon; onOptionsItemSelected matches it by R.id.share.
		MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
		if (item != null) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setIcon(R.drawable.ic_share_black_24dp);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			//noinspection deprecation
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.share) {
			startActivity(StoreHelper.createShareIntent(this));
			return true;
		}
		// Any item other than share goes to MenuActionHandler first and reaches the superclass
		// only when that returns false.
		return MenuActionHandler.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
			super.onPause();
	}

	@Override
	public void onResume() {
			super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	protected abstract boolean isActionBarHidden();

	protected abstract boolean isContentAdEnabled();
}
