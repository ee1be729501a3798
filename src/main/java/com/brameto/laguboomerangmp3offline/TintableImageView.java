/*
 * An ImageView that tints its drawable with a color filter taken from a ColorStateList. The list
 * comes from the first attribute of the TintableImageView styleable or from setTint, and the view
 * picks the color that matches its current drawable state. On each drawable-state change the
 * filter is reapplied when the list is stateful.
 */
package com.brameto.laguboomerangmp3offline;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    /**
     * SRC_IN keeps the drawable's shape and replaces its colors with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tint;

    /**
     * @param context Context
     * @param attrs Attrs
     */
    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    /**
     * @param context Context
     * @param attrs Attrs
     * @param defStyle Def style
     */
    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    private void applyTint() {
        if (tint!=null) {
            // Color.TRANSPARENT is used when no state in the list matches the current drawable
            // state.
            this.setColorFilter(tint.getColorForState(this.getDrawableState(), Color.TRANSPARENT), tintMode);
        }
    }
    private void loadAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
        if (context!=null) {
            try {
                TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                // Index 0 of the TintableImageView styleable is read first as a resource ID; 0
                // means the attribute is not a reference.
                int resid = typedArray.getResourceId(0, 0);
                // A referenced resource is resolved through AppCompatResources; otherwise an
                // inline color or color list is read, which can yield null and so leaves the view
                // untinted.
                tint = resid != 0 ? AppCompatResources.getColorStateList(context, resid) : typedArray.getColorStateList(0);
                typedArray.recycle();
                applyTint();
            } catch (Resources.NotFoundException e) { }
        }
    }

    /**
     * Sets tint
     * @param colorStateList Color state list
     * @param tintMode Tint mode
     */
    public final void setTint(ColorStateList colorStateList, PorterDuff.Mode tintMode) {
        this.tint = colorStateList;
        this.tintMode = tintMode;
        // A null list also clears any existing color filter rather than leaving the old tint in
        // place.
        if (colorStateList!=null) {
            super.setColorFilter(colorStateList.getColorForState(this.getDrawableState(), Color.TRANSPARENT), tintMode);
            invalidate();
        } else
            super.clearColorFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only a stateful list can give a different color for the new state, so others skip
        // reapplying.
        if (tint != null && tint.isStateful())
            applyTint();
    }
}
