package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout skips onDraw by default; this turns drawing on so the first draw runs.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	// This method records the maximum bitmap width and height supported by the canvas.
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void onDraw(Canvas canvas) {
		// After the first draw, drawing is switched off again, so the limits are read once.
		super.onDraw(canvas);

		// Only available starting with API14, so only use on such devices.
		if ((Build.VERSION.SDK_INT >= 14) &&
			 (canvas.isHardwareAccelerated())) {
			// A software canvas records nothing and leaves TextureLimits unchanged.
			TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
			TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
		}
		// Disable draw calls.
		setWillNotDraw(true);
	}
}
