package com.velvibex.okapi.congo;

/**
 * Attribute sets that views read with obtainStyledAttributes.
 */
final class Attrs {

	static final class Styleable {
		/** Scale flags, ratio parent id, width ratio, height ratio. */
		static final int[] AspectRatioImageView = {
				R.attr.aspectScale, R.attr.ratioParent, R.attr.widthRatio, R.attr.heightRatio };
	}
}
