/*
 * The launcher subclass of the dashboard; it only sets two flags for the base class.
 */
package com.elrizo.SidhuMoosewalaSongs;

/**
 * The launcher screen: the dashboard with its action bar and content ad.
 */
public class MainActivity extends DashboardActivity {

	@Override
	protected boolean isActionBarHidden() {
		return false;
	}

	@Override
	protected boolean isContentAdEnabled() {
		return true;
	}
}
