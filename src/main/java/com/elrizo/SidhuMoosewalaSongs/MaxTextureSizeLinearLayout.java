/*
 * LinearLayout that records the canvas's maximum bitmap width and height into TextureSizeLimits
 * during a draw pass, then stops drawing itself.
 */
package com.elrizo.SidhuMoosewalaSongs;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A LinearLayout skips onDraw by default, so drawing is enabled here to let the limits be
		// read.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Limits are recorded only from a hardware-accelerated canvas on ICE_CREAM_SANDWICH or later.
		// Otherwise they stay unset.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (canvas.isHardwareAccelerated()) {
				TextureSizeLimits.maxWidth = canvas.getMaximumBitmapWidth();
				TextureSizeLimits.maxHeight = canvas.getMaximumBitmapHeight();
			}
		}

		// Drawing is turned off after the first onDraw, so only one read is attempted, even when
		// that canvas was not hardware accelerated.
		setWillNotDraw(true);
	}
}
