/*
 * Robolectric tests for small UI pieces: the Glide setup, ColumnGridLayoutManager's column count,
 * the dashboard grid's detach behaviour, MaxTextureSizeLinearLayout's recording into the static
 * TextureSizeLimits fields, and CustomCheckboxPreference's title binding. Each test builds its own
 * views from the Robolectric application or a set-up MainActivity. The static limits are the only
 * shared state, and the texture test zeroes them before it starts.
 */
package com.elrizo.SidhuMoosewalaSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

	@Test
	public void glideIsBuiltWithTheManifestModule() throws Exception {
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// getDeclaredMethod plus setAccessible lets invoke reach the method whatever its access
		// modifier; assertSame is enough because DecodeFormat values are enum constants.
		Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		getDecodeFormat.setAccessible(true);
		assertSame(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
	}

	/**
	 * Returns the column count that a manager started at 2 settles on for a view of the given
	 * pixel width. On the way it checks that attaching alone leaves 2 and that a second attach
	 * reproduces the same result.
	 */
	private static int columnsFor(int viewWidth) {
		Context context = RuntimeEnvironment.getApplication();
		RecyclerView view = new RecyclerView(context);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
		view.setLayoutManager(manager);
		// Not laid out yet: the count stays until the next global layout.
		manager.onAttachedToWindow(view);
		assertEquals(2, manager.getSpanCount());
		// Laying out gives the view its width, and dispatching the global layout event is what
		// triggers the recount; at 720 px with a desired column width of 360 that gives 720 / 360
		// = 2.
		view.layout(0, 0, viewWidth, 100);
		view.getViewTreeObserver().dispatchOnGlobalLayout();
		int columns = manager.getSpanCount();
		// Attached again: the count is worked out afresh from the given 2, not from the last result.
		manager.onAttachedToWindow(view);
		assertEquals(columns, manager.getSpanCount());
		return columns;
	}

	@Test
	@Config(qualifiers = "w720dp-h1280dp-large-mdpi")
	public void largeScreenColumnsComeClosestToTheDesiredWidth() {
		// The desired width is 720 / 2 = 360: 1600 px fit 4 columns of 400 (5 of 320 tie).
		assertEquals(4, columnsFor(1600));
		assertEquals(2, columnsFor(720));
	}

	@Test
	@Config(qualifiers = "w720dp-h1280dp-normal-mdpi")
	public void otherScreensKeepTheGivenColumns() {
		// With the normal size qualifier the given 2 stays even at 1600 px, where the large-screen
		// rule would give 4.
		assertEquals(2, columnsFor(1600));
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapter() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		RecyclerView grid = activity.findViewById(R.id.dashboardGrid);
		assertTrue(grid.getAdapter() != null);
		((ViewGroup) grid.getParent()).removeView(grid);
		assertNull(grid.getAdapter());
	}

	@Test
	public void maxTextureSizeLayoutRecordsLimitsOnlyFromAHardwareCanvas() {
		MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(RuntimeEnvironment.getApplication(), null);
		// TextureSizeLimits holds static values, so they are zeroed first; drawing on a plain
		// software Canvas must leave them at 0.
		TextureSizeLimits.maxWidth = 0;
		TextureSizeLimits.maxHeight = 0;
		layout.onDraw(new Canvas());
		assertEquals(0, TextureSizeLimits.maxWidth);
		assertTrue(layout.willNotDraw());

		// Only a Canvas that reports hardware acceleration has its maximum bitmap width and height
		// copied, here 4096 and 2048.
		layout.onDraw(new Canvas() {
			@Override
			public boolean isHardwareAccelerated() {
				return true;
			}

			@Override
			public int getMaximumBitmapWidth() {
				return 4096;
			}

			@Override
			public int getMaximumBitmapHeight() {
				return 2048;
			}
		});
		assertEquals(4096, TextureSizeLimits.maxWidth);
		assertEquals(2048, TextureSizeLimits.maxHeight);
	}

	@Test
	public void checkboxPreferenceTitleWraps() {
		Context context = Robolectric.buildActivity(MainActivity.class).setup().get();
		View view = LayoutInflater.from(context).inflate(android.support.v7.preference.R.layout.preference, null);
		TextView title = view.findViewById(android.R.id.title);
		// Forcing a single line first means the later Integer.MAX_VALUE check can only pass if
		// binding lifts the limit.
		title.setSingleLine(true);
		CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
		preference.setTitle("Download songs over Wi-Fi only, to keep mobile data for other apps");
		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
		assertEquals("Download songs over Wi-Fi only, to keep mobile data for other apps", title.getText().toString());
		assertEquals(Integer.MAX_VALUE, title.getMaxLines());
	}
}
