package com.elrizo.SidhuMoosewalaSongs;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Asks for ARGB_8888 decoding, which uses four bytes per pixel.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

	@Override
	public final void a(f_2 builder) {
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
