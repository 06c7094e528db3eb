/*
 * An ImageView that colours its drawable through a colour filter built from a ColorStateList,
 * which comes either from its XML attributes or from the static setTint. The filter colour is
 * picked from the list for the view's current drawable state. drawableStateChanged picks it again
 * when the list is stateful, so states such as pressed change the tint. SRC_IN keeps the
 * drawable's shape and replaces its colour.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * {@link android.widget.ImageView} that tints its drawable with a
 * {@link android.content.res.ColorStateList}.
 */
public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(context, attrs, defStyle);
    }

    private void applyTint() {
        if (tintList != null)
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // A NotFoundException is swallowed here, which leaves tintList unchanged and skips both
        // recycle and applyTint.
        try {
            if (context == null) return;
            final TintTypedArray attributes =
                TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
            // A resource id is resolved through AppCompatResources so colour state list files load
            // on older platform versions. A literal colour has no id, so it goes through
            // getColorStateList instead.
            final int tintResId = attributes.getResourceId(0, 0);
            if (tintResId != 0) {
                this.tintList = AppCompatResources.getColorStateList(context, tintResId);
            } else {
                this.tintList = attributes.getColorStateList(0);
            }
            attributes.recycle();
            applyTint();
        } catch (Resources.NotFoundException ignored) {}
    }


    public static void setTint(TintableImageView tintableImageView, int drawableResource, ColorStateList tintList) {
        // Passing a null view throws. A drawableResource of 0 clears the image rather than loading
        // one.
        if (tintableImageView == null) throw new IllegalArgumentException("target tintableImageView is null");
        if (drawableResource != 0)
            tintableImageView.setImageResource(drawableResource);
        else tintableImageView.setImageDrawable(null);
        // The list is stored so later state changes reuse it, and the mode is reset to SRC_IN; a
        // null list clears any existing filter.
        tintableImageView.tintList = tintList;
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
        tintableImageView.tintMode = mode;
        if (tintList != null) {
            tintableImageView.setColorFilter(tintList.getColorForState(tintableImageView.getDrawableState(), 0), mode);
            // invalidate forces a redraw with the new filter.
            tintableImageView.invalidate();
        } else {
            tintableImageView.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A list that is not stateful gives the same colour in every state, so it is not
        // reapplied.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }

    }
}
