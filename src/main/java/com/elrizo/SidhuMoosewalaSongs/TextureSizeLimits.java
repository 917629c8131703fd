/*
 * Two plain static ints with no synchronization; readers see 0 until something sets them.
 */
package com.elrizo.SidhuMoosewalaSongs;

/**
 * The largest bitmap a hardware-accelerated canvas can draw, as MaxTextureSizeLinearLayout records
 * it; 0 until recorded.
 */
final class TextureSizeLimits {
	static int maxWidth;
	static int maxHeight;

	private TextureSizeLimits() {
	}
}
