/*
 * RecyclerView that clears its adapter when detached from the window; swapAdapter(null, true) also
 * removes and recycles the views already bound, so no adapter stays attached until one is set
 * again.
 */
package com.elrizo.SidhuMoosewalaSongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		swapAdapter(null, true);
	}
}
