package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to the aspect ratio of its drawable. Its size can also be bounded by an ancestor layout that is
 * referenced by its android:id, scaled by the configured width and height ratios.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;


	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}


	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// Attribute 0 is a bit set: bit 1 matches width and bit 2 matches height, so a value of 3
		// sets both. The default of 0 leaves the drawable's aspect unused.
		matchWidth = (a.getInt(0, 0) & 1) == 1;

		matchHeight = (a.getInt(0, 0) & 2) == 2;

		// -1 means no ancestor bound is applied in onMeasure.
		parentViewId = a.getResourceId(2, -1);

		// Both ratios default to 1. When both are 1, the ancestor search is skipped even if a
		// parent id is set.
		widthRatio = (double) a.getFloat(3, 1f);

		heightRatio = (double) a.getFloat(1, 1f);

		// Every attribute is read into a final field first, because the TypedArray must not be
		// used after recycle.
		a.recycle();
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingTotalX = getPaddingLeft() + getPaddingRight();
		int paddingTotalY = getPaddingTop() + getPaddingBottom();
		// Targets exclude padding. Padding is added back when the exact measure specs are built.
		double targetWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingTotalX;
		double targetHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingTotalY;

		if (parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// The size may be bounded by the layout of one of the ancestors.
			ViewParent parent = getParent();

			// Find the ancestor that matches the defined layout reference.
			while (parent instanceof View) {

				if (((View) parent).getId() == parentViewId) {

					// Use the matching parent's parameters as boundaries.

					ViewGroup.LayoutParams layoutParams = ((View) parent).getLayoutParams();

					if (layoutParams != null) {
						double parentWidth;
						if (layoutParams.width > 0) {
							// Example: layout width 400, ratio 0.5, horizontal padding 20 gives a
							// bound of 180.
							parentWidth = layoutParams.width * widthRatio - paddingTotalX;
						} else {
							// If the parent has not defined its layout width,
							// its measured width is used instead.
							parentWidth = ((View) parent).getMeasuredWidth() * widthRatio - paddingTotalX;
						}
						double parentHeight;
						if (layoutParams.height > 0) {
							parentHeight = layoutParams.height * heightRatio - paddingTotalY;
						} else {
							// If the parent has not defined its layout height,
							// its measured height is used instead.
							parentHeight = ((View) parent).getMeasuredHeight() * heightRatio - paddingTotalY;
						}

						// A bound only ever shrinks the target, and only when it is positive. A
						// parent measured as 0 leaves the target unchanged.
						if (parentHeight > 0 && targetHeight > parentHeight) {
							// The image won't fit inside the parent view, so we
							// need to abide by the constraints of the parent view.
							targetHeight = parentHeight;
						}
						if (parentWidth > 0 && targetWidth > parentWidth) {
							// The image won't fit inside the parent view, so we
							// need to abide by the constraints of the parent view.
							targetWidth = parentWidth;
						}
					}

					// Having now found the parent view, we don't need to
					// look any further up the view hierarchy.

					break;
				}

				parent = parent.getParent();
			}
		}

		// Without a drawable there is no aspect ratio to apply, so the default measurement is
		// used.
		Drawable resourceImage = getDrawable();

		if (resourceImage != null) {
			if (matchWidth && matchHeight) {
				double origW = resourceImage.getIntrinsicWidth();
				double origH = resourceImage.getIntrinsicHeight();

				if (origW > 0 && origH > 0) {
					// Fit the dimensions to the bounding box.
					double reductionWidth = Math.abs(targetWidth / origW);
					double reductionHeight = Math.abs(targetHeight / origH);
					// The smaller factor keeps the whole image inside the box. Example: a 200x100
					// drawable in a 300x300 box gives factors 1.5 and 3, so 1.5 is used, giving
					// 300x150 plus padding.
					double reductionFactor = Math.min(reductionWidth, reductionHeight);
					double resizedWidth = origW * reductionFactor;
					double resizedHeight = origH * reductionFactor;
					// Adding 0.5 before the int cast rounds to the nearest pixel instead of
					// truncating.
					int newWidth = (int) (resizedWidth + 0.5) + paddingTotalX;
					int newHeight = (int) (resizedHeight + 0.5) + paddingTotalY;

					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
				} else {
					// The drawable has no intrinsic dimensions, so pass the
					// measure specs down to super unchanged.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchWidth) {
				double origW = resourceImage.getIntrinsicWidth();

				if (origW > 0) {
					// The image is matching to the width, so compute the
					// height from the target width.
					int newHeight = (int) (targetWidth * resourceImage.getIntrinsicHeight() / origW + 0.5) + paddingTotalY;

					// Still using full width.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
				} else {
					// The drawable has no intrinsic dimensions, so pass the
					// measure specs down to super unchanged.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchHeight) {
				double origH = resourceImage.getIntrinsicHeight();

				if (origH > 0) {
					// The image is matching to the height, so compute the
					// width from the target height.
					int newWidth = (int) (resourceImage.getIntrinsicWidth() * targetHeight / origH + 0.5) + paddingTotalX;

					// Still using full height.
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					// The drawable has no intrinsic dimensions, so pass the
					// measure specs down to super unchanged.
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
