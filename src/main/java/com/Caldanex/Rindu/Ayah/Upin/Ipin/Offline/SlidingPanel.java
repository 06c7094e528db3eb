/*
 * A LinearLayout that takes an animation duration from its XML attributes, loads a fade animation
 * from resources, and hides itself through a listener when an animation that uses that listener
 * ends. A nested SavedState parcel carries one visibility int, written after the superclass state
 * and read back in the same order.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean expanded = false;

    private Animation fadeAnimation = null;



    public SlidingPanel(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // read parameters
        final TypedArray attributes = context.obtainStyledAttributes( attrs, R.styleable.SlidingPanel, 0, 0);
        // Index 0 is the first attribute of the SlidingPanel styleable. When the layout omits it,
        // the default 300 is kept, which matches the field initializer.
        duration = attributes.getInt(0, 300);
        // Recycling hands the TypedArray's pooled storage back to the framework, so it must not be
        // read after this line.
        attributes.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    // ==========================================================================
    // ANIMATION LISTENER
    // ==========================================================================
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(final Animation animation) { }

        @Override
        public final void onAnimationRepeat(final Animation animation) { }

        @Override
        public final void onAnimationEnd(final Animation animation) {
            // GONE rather than INVISIBLE, so the panel also stops taking space in its parent once
            // the animation finishes.
            setVisibility(View.GONE);
        }
    };



    // ==========================================================================
    // SAVED STATE
    // ==========================================================================
    /**
     * Saved state
     */
    static class SavedState extends BaseSavedState {
        /**
         * Current visibility
         */
        int visibility;

        /**
         * Reads the state from a parcel
         *
         * @param source Source
         */
        private SavedState(final Parcel source) {
            // The superclass state has to be read before the visibility int because writeToParcel
            // writes it first; swapping the order would misread both values.
            super(source);

            visibility = source.readInt();
        }

        /**
         * Package private constructor
         *
         * @param source Source
         */
        SavedState(final Parcel source, final byte unused) {
            // The byte argument only gives this constructor a signature distinct from the private
            // one, and its value is never read.
            this(source);
        }

        /**
         * SavedState creator
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(final Parcel in) {
                return new SavedState(in, (byte) 0);
            }

            @Override
            public final SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);

            out.writeInt(visibility);
        }
    }
}
