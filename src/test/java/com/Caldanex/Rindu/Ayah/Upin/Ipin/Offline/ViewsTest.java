/*
 * Checks the app's custom views one at a time, building each from an attribute set rather than a
 * layout, and then the preferences fragment on a launched screen.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	private final Application context = RuntimeEnvironment.getApplication();

	private static int exactly(int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}

	@Test
	public void aspectRatioImageViewFitsItsImageWithinTheRatioOfItsAncestor() {
		AspectRatioImageView byWidth = new AspectRatioImageView(context,
				Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width").build());
		byWidth.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		byWidth.measure(exactly(300), exactly(300));
		// With fit set to width, the view keeps the 300 width and scales the height by the 200x100
		// image: 300 × 100 / 200 = 150.
		assertEquals(150, byWidth.getMeasuredHeight());

		AspectRatioImageView bounded = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fit, "width|height").addAttribute(R.attr.parentId, "@android:id/content")
				.addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "0.5").build());
		bounded.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		FrameLayout ancestor = new FrameLayout(context);
		ancestor.setId(android.R.id.content);
		// The ancestor is never measured, so the 400 it supplies can come only from these layout
		// params.
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		ancestor.addView(bounded);
		bounded.measure(exactly(300), exactly(300));
		// Half of 400 gives a 200 by 200 box inside the 300 spec. The 2:1 image fills its width,
		// so it is 200 wide and 200 × 100 / 200 = 100 high.
		assertEquals(200, bounded.getMeasuredWidth());
		assertEquals(100, bounded.getMeasuredHeight());
	}

	@Test
	public void maxTextureSizeLinearLayoutRecordsTheLimitsOnItsFirstHardwareDraw() {
		MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(context, null);
		// The canvas claims hardware acceleration with limits of 4096 by 2048, which onDraw copies
		// into TextureLimits.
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
		assertEquals(4096, TextureLimits.maxWidth);
		assertEquals(2048, TextureLimits.maxHeight);
		// Once the limits are recorded, the layout turns drawing off, so onDraw is not called
		// again.
		assertTrue(layout.willNotDraw());
	}

	@Test
	public void slidingPanelTakesItsDurationAndFadesOut() {
		SlidingPanel panel = new SlidingPanel(context,
				Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
		// duration and fadeAnimation are private, so the test reads them by reflection.
		assertEquals(500, (int) ReflectionHelpers.getField(panel, "duration"));
		assertNotNull(ReflectionHelpers.getField(panel, "fadeAnimation"));
		// Ending the animation, even with a null one, hides the panel as GONE.
		panel.animationListener.onAnimationEnd(null);
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void tintableImageViewTintsWithAColourOrAColourStateList() {
		TintableImageView red = new TintableImageView(context,
				Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#FF0000").build());
		// A plain colour becomes an SRC_IN filter in that colour.
		assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), red.getColorFilter());

		ColorStateList list = AppCompatResources.getColorStateList(context, android.R.color.primary_text_dark);
		TintableImageView stateful = new TintableImageView(context,
				Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "@android:color/primary_text_dark").build());
		stateful.setEnabled(false);
		// The expected colour is the list's entry for an empty state set, with 0 as the fallback
		// if no entry matches.
		assertEquals(new PorterDuffColorFilter(list.getColorForState(new int[0], 0), PorterDuff.Mode.SRC_IN),
				stateful.getColorFilter());
	}

	@Test
	public void preferencesFragmentRunsOnThePreferenceLibrary() throws Exception {
		AppCompatActivity launcher = (AppCompatActivity) AppStart.launch();
		// The preference styles are applied straight onto the launched screen's theme so the
		// fragment can inflate its list.
		launcher.getTheme().applyStyle(R.style.PreferenceThemeOverlay, true);
		AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
		// commitNow adds the fragment and builds its view before returning, so getListView can be
		// called at once.
		launcher.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		assertNotNull(fragment.getListView());
	}
}
