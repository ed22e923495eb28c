/*
 * An ImageView that sizes itself to its drawable's aspect ratio. onMeasure removes padding from
 * the offered size and can cap it by a fraction of a chosen ancestor's size. It then forces an
 * EXACTLY size: with both flags the whole drawable fits the region, the width flag derives height
 * from width, and the height flag derives width from height. Padding is added back to each forced
 * size. Without a drawable, a flag, or a positive intrinsic size where it divides, the platform
 * measurement runs unchanged.
 */
package com.velvibex.okapi.congo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;

	/**
	 * Constructor used for XML inflation, with no default style attribute.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
		
		// aspectScale holds the scale type flags: 1 = width, 2 = height
		useWidthRatio = (values.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 1) == 1;
		useHeightRatio = (values.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 2) == 2;
		// NO_ID means no ancestor limit. Both ratios default to 1.0.
		ratioParentId = values.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
		widthRatio = values.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = values.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		// The TypedArray must not be used after recycle, so every attribute is read into a field
		// first.
		values.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingX = getPaddingLeft() + getPaddingRight();
		int paddingY = getPaddingTop() + getPaddingBottom();
		
		// Adjust available region for padding
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

		// The ancestor cap applies only when a ratio differs from 1.0; if both are 1.0,
		// ratioParent is ignored.
		if (ratioParentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Determine available region
			View ancestor = getParent() instanceof View ? (View) getParent() : null;
			// The walk stops at the first ancestor with the matching id, or at the window root,
			// whose parent is no View. If none matches, the spec sizes are used unchanged.
			while (ancestor != null) {
				if (ancestor.getId() == ratioParentId) {
					// Automatically honor limitations set by LayoutParams.
					ViewGroup.LayoutParams layoutParams = ancestor.getLayoutParams();
					if (layoutParams != null) {
						double ancestorAvailableWidth;
						// A positive LayoutParams width is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's width from its last measure
						// pass is used instead. Example: measured 800, widthRatio 0.5, padding 20
						// gives 380.
						if (layoutParams.width > 0) {
							ancestorAvailableWidth = (layoutParams.width * widthRatio) - paddingX;
						} else {
							ancestorAvailableWidth = (ancestor.getMeasuredWidth() * widthRatio) - paddingX;
						}

						double ancestorAvailableHeight;
						if (layoutParams.height > 0) {
							ancestorAvailableHeight = (layoutParams.height * heightRatio) - paddingY;
						} else {
							ancestorAvailableHeight = (ancestor.getMeasuredHeight() * heightRatio) - paddingY;
						}

						// The cap only ever lowers the size, and only when positive, so an
						// ancestor that measured 0 leaves the spec size in place.
						if (ancestorAvailableHeight > 0.0 && availableHeight > ancestorAvailableHeight) {
							availableHeight = ancestorAvailableHeight;
						}

						if (ancestorAvailableWidth > 0.0 && availableWidth > ancestorAvailableWidth) {
							availableWidth = ancestorAvailableWidth;
						}
					}
					
					break;
				}
				
				ancestor = ancestor.getParent() instanceof View ? (View) ancestor.getParent() : null;
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (useWidthRatio && useHeightRatio) {
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();

				if (drawableWidth <= 0.0 || drawableHeight <= 0.0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// Example: a 200x100 drawable in a 300x300 region gives scale min(1.5, 3) =
					// 1.5, so 300x150 plus padding; adding 0.5 before the cast rounds to nearest.
					// An UNSPECIFIED spec of size 0 gives scale 0, leaving only padding.
					double scale = Math.min(Math.abs(availableWidth/drawableWidth), Math.abs(availableHeight/drawableHeight));
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(((int) ((drawableWidth * scale) + 0.5)) + paddingX, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(((int) ((drawableHeight * scale) + 0.5)) + paddingY, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useWidthRatio) {
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();

				if (drawableWidth <= 0.0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// The width spec is left as given. Example: available width 300 and a 200x100
					// drawable give height 300*100/200 = 150, plus paddingY.
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(((int) ((availableWidth * drawableHeight / drawableWidth) + 0.5)) + paddingY, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useHeightRatio) {
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();

				if (drawableHeight <= 0.0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// The height spec is left as given. Example: available height 120 and a
					// 200x100 drawable give width 200*120/100 = 240, plus paddingX.
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(((int) ((drawableWidth * availableHeight / drawableHeight) + 0.5)) + paddingX, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
