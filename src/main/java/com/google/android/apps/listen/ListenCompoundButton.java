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
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListenCompoundButton,
                defStyle, 0);
        mTextOn = a.getText(R.styleable.ListenCompoundButton_textOn);
        mTextOff = a.getText(R.styleable.ListenCompoundButton_textOff);
        mLeftOn = a.getDrawable(R.styleable.ListenCompoundButton_drawableLeftOn);
        mLeftOff = a.getDrawable(R.styleable.ListenCompoundButton_drawableLeftOff);
        mTopOn = a.getDrawable(R.styleable.ListenCompoundButton_drawableTopOn);
        mTopOff = a.getDrawable(R.styleable.ListenCompoundButton_drawableTopOff);
        mRightOn = a.getDrawable(R.styleable.ListenCompoundButton_drawableRightOn);
        mRightOff = a.getDrawable(R.styleable.ListenCompoundButton_drawableRightOff);
        mBottomOn = a.getDrawable(R.styleable.ListenCompoundButton_drawableBottomOn);
        mBottomOff = a.getDrawable(R.styleable.ListenCompoundButton_drawableBottomOff);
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
