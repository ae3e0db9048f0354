/*
 * A LinearLayout that reads its animation duration from layout attributes and loads a fade
 * animation when it is built. The animation listener hides the panel when an animation it is
 * attached to finishes. SavedState carries a visibility value through a Parcel after the base view
 * state.
 */
package com.bridetix.apps;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int      duration   = 300;
    private boolean  hidden     = false;
    private Animation fadeAnimation = null;

    public SlidingPanel( Context context, AttributeSet attrs ) {
        super( context, attrs );
        TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.SlidingPanel, 0, 0 );
        // 300 is used when the layout does not set animationDuration.
        duration = a.getInt( R.styleable.SlidingPanel_animationDuration, 300 );
        // The TypedArray is pooled, so recycle it only after every attribute has been read and
        // never touch it afterwards.
        a.recycle();
        fadeAnimation = AnimationUtils.loadAnimation( context, R.anim.fade );
    }

    Animation.AnimationListener animationListener =
            new Animation.AnimationListener() {
                @Override
                public final void onAnimationStart( Animation animation ) {

                }

                @Override
                public final void onAnimationEnd( Animation animation ) {
                    // GONE takes the panel out of layout, so its siblings reclaim the space,
                    // unlike INVISIBLE.
                    setVisibility( View.GONE );
                }

                @Override
                public final void onAnimationRepeat( Animation animation ) {

                }
            };

    static class SavedState extends BaseSavedState {
        /**
         * Android needs this static CREATOR to rebuild the state from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel( Parcel in ) {
                return new SavedState( in );
            }

            @Override
            public final SavedState[] newArray( int size ) {
                return new SavedState[ size ];
            }
        };
        int visibility;

        private SavedState( Parcel in ) {
            // Reads must mirror writeToParcel: base state first, then the visibility int.
            super( in );
            this.visibility = in.readInt();
        }

        @Override
        public void writeToParcel( Parcel out, int flags ) {
            super.writeToParcel( out, flags );
            out.writeInt( visibility );
        }
    }
}
