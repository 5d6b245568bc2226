package com.google.android.apps.listen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * CompoundButton that sets the text of the button based on the on/off state.
 * CompoundButtons don't keep track of their off/on text by themselves. This
 * class does that.
 * In addition, it stores a drawable for when the compound is on and one for when it's off.
 * This allows you to change what the drawable is instead of just the alpha.
 */
public class ListenCompoundButton extends CompoundButton {

    protected Drawable mLeftOn, mLeftOff, mTopOn, mTopOff, mRightOn, mRightOff,
            mBottomOn, mBottomOff;
    protected CharSequence mTextOn, mTextOff;

    public ListenCompoundButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The indices 0-9 follow the attribute order in R.styleable.ListenCompoundButton: text
        // on/off, then top, bottom, left and right drawable on/off pairs. Reordering the
        // attributes breaks this mapping.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListenCompoundButton,
                defStyle, 0);
        mTextOn = a.getText(0);
        mTextOff = a.getText(1);
        mLeftOn = a.getDrawable(6);
        mLeftOff = a.getDrawable(7);
        mTopOn = a.getDrawable(2);
        mTopOff = a.getDrawable(3);
        mRightOn = a.getDrawable(8);
        mRightOff = a.getDrawable(9);
        mBottomOn = a.getDrawable(4);
        mBottomOff = a.getDrawable(5);
        // CompoundButton's constructor can call setChecked before these fields are assigned.
        // Syncing again here applies the real text and drawables for the initial state.
        syncSettings();
        a.recycle();
    }

    public ListenCompoundButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.buttonStyleListenCompound);
    }

    public ListenCompoundButton(Context context) {
        this(context, null);
    }

    @Override
    public void setChecked(boolean checked) {
        // The on/off text and drawables are swapped on every checked change, including toggles
        // from clicks, which go through setChecked.
        super.setChecked(checked);
        syncSettings();
    }

    protected void syncSettings() {
        if (isChecked()) {
            setText(mTextOn);
            setCompoundDrawablesWithIntrinsicBounds(mLeftOn, mTopOn, mRightOn, mBottomOn);
        } else {
            setText(mTextOff);
            setCompoundDrawablesWithIntrinsicBounds(mLeftOff, mTopOff, mRightOff, mBottomOff);
        }
        invalidate();
    }
}
