/*
 * Robolectric tests for MainActivity's dashboard: the title, the grid of store-link entries and
 * the ad block, the options menu and the share chooser. They also cover the link classes
 * Googleplay_1589534195_94a38e808e and Googleplay_1589534252_45f79e7ad9, which open the details
 * page and the developer page. Every check reads the intents that the shadow application records
 * from startActivity, in order, so each getNextStartedActivity call consumes one. The manufacturer
 * set through ShadowBuild decides which store scheme a link uses.
 */
package com.elrizo.SidhuMoosewalaSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
	private static final String DETAILS = "details?id=com.elrizo.SidhuMoosewalaSongs";
	private static final String DEVELOPER = "developer?id=Elrizo";

	private MainActivity activity;
	private ShadowApplication application;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idling the main looper runs work posted during creation before any test looks at the
		// grid or the ad.
		shadowOf(Looper.getMainLooper()).idle();
		application = shadowOf(activity.getApplication());
	}

	/**
	 * Takes the next recorded start and checks that it is a view intent; if nothing was started
	 * the intent is null and the call fails.
	 */
	private String nextViewedUri() {
		Intent intent = application.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	@Test
	public void showsTitleGridAndAd() {
		assertEquals("Sidhu Moosewala Songs", activity.getSupportActionBar().getTitle());
		RecyclerView grid = activity.findViewById(R.id.dashboardGrid);
		assertTrue(grid.getLayoutManager() instanceof ColumnGridLayoutManager);
		// Two children means one bound view per dashboard entry, in the order asserted below: the
		// rate link, then more apps.
		assertEquals(2, grid.getChildCount());
		assertEquals("Rate this app", ((TextView) grid.getChildAt(0)).getText().toString());
		assertEquals("More apps", ((TextView) grid.getChildAt(1)).getText().toString());
		LinearLayout ad = activity.findViewById(R.id.contentAdLayout);
		assertEquals("Advertisement", ((TextView) ad.getChildAt(0)).getText().toString());
		// MainActivity is not a dashboard entry.
		assertEquals(-1, activity.matchedIndex);
	}

	@Test
	public void tappingAnEntryRunsItsStoreLink() {
		RecyclerView grid = activity.findViewById(R.id.dashboardGrid);
		grid.getChildAt(0).performClick();
		assertEquals("market://" + DETAILS, nextViewedUri());
		grid.getChildAt(1).performClick();
		assertEquals("market://" + DEVELOPER, nextViewedUri());
		// An entry naming an Activity starts it.
		activity.runDashboardEntry("MainActivity");
		assertEquals(MainActivity.class.getName(), application.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shareStartsAChooserWithTheStoreLink() {
		// A bare menu item carrying the share id is enough; selection returns true once it is
		// handled.
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
		Intent chooser = application.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// The shared text is the app name, a space and the web form of the details link, not the
		// market scheme.
		assertEquals("Sidhu Moosewala Songs http://play.google.com/store/apps/" + DETAILS,
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void menuItemsRunTheirStoreLinks() {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// The menu inflates three items with share last, so items 0 and 1 are the two store links.
		assertEquals(3, menu.size());
		assertEquals(R.id.share, menu.getItem(2).getItemId());
		assertTrue(activity.onOptionsItemSelected(menu.getItem(0)));
		assertEquals("market://" + DETAILS, nextViewedUri());
		assertTrue(activity.onOptionsItemSelected(menu.getItem(1)));
		assertEquals("market://" + DEVELOPER, nextViewedUri());

		// An id the handler does not know makes it return false and start nothing.
		MenuItem other = new RoboMenuItem(android.R.id.copy);
		assertFalse(MenuActionHandler.handleOptionsItem(activity, other));
		assertNull(application.getNextStartedActivity());
	}

	@Test
	public void withoutAStoreAppTheWebLinkOpensAndWithoutEitherAToastShows() {
		// With checkActivities on, starting an intent that nothing resolves fails. Here both the
		// market link and its web fallback fail, so the toast is shown instead.
		application.checkActivities(true);
		new Googleplay_1589534195_94a38e808e().runIntent(activity);
		assertNull(application.getNextStartedActivity());
		assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());

		String web = "http://play.google.com/store/apps/" + DEVELOPER;
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// Registering a browser for the web URL alone makes the market link fail but its http
		// fallback succeed.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		new Googleplay_1589534252_45f79e7ad9().runIntent(activity);
		assertEquals(web, nextViewedUri());
	}

	@Test
	public void amazonDeviceOpensAmazonLinkOrShowsToast() {
		// With this manufacturer the details link uses the amzn scheme with the package as
		// parameter. The developer link has no such form and ends in the toast.
		ShadowBuild.setManufacturer("Amazon");
		new Googleplay_1589534195_94a38e808e().runIntent(activity);
		assertEquals("amzn://apps/android?p=com.elrizo.SidhuMoosewalaSongs", nextViewedUri());

		new Googleplay_1589534252_45f79e7ad9().runIntent(activity);
		assertNull(application.getNextStartedActivity());
		assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void alternateStoreOpensOnlyDetailsLinks() {
		// With this manufacturer the details link uses the appmarket scheme, and the developer
		// link is dropped silently: nothing starts and no toast appears.
		ShadowBuild.setManufacturer("HUAWEI");
		new Googleplay_1589534195_94a38e808e().runIntent(activity);
		assertEquals("appmarket://" + DETAILS, nextViewedUri());

		new Googleplay_1589534252_45f79e7ad9().runIntent(activity);
		assertNull(application.getNextStartedActivity());
		assertNull(ShadowToast.getLatestToast());
	}
}
