/*
 * Adds a light grey, 50dp-high Advertisement label across the given layout, while
 * onActivityCreated does nothing.
 */
package com.elrizo.SidhuMoosewalaSongs;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad service, which is not rebuilt here: the content ad is a plain placeholder
 * labelled as an ad, and nothing is fetched or shown from any ad network.
 */
public final class AdHelper {

	private AdHelper() {
	}

	public static void showContentAd(Activity activity, LinearLayout contentAdLayout) {
		TextView placeholder = new TextView(activity);
		placeholder.setText("Advertisement");
		placeholder.setGravity(Gravity.CENTER);
		placeholder.setTextColor(Color.BLACK);
		placeholder.setBackgroundColor(Color.LTGRAY);
		int height = (int) (50 * activity.getResources().getDisplayMetrics().density);
		contentAdLayout.addView(placeholder,
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
	}

	public static void onActivityCreated() {
	}
}
