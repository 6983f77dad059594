/*
 * Image view that tints its drawable through the inherited colour filter. The constructor reads a
 * colour list (tintRef) and a single colour (tintColor) from XML. Whenever the drawable state
 * changes, a stateful list takes priority; otherwise the single colour is applied, unless it is
 * transparent.
 */
package com.belrito.android.common.view;

import app.common.ui.res.generated.R;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An {@link AppCompatImageView} that can tint its drawable with a single colour or with a
 * stateful {@link ColorStateList}.
 *
 * @see AppCompatImageView#setColorFilter(int)
 */
public class TintableImageView extends AppCompatImageView {

    private ColorStateList tintList;
    /**
     * The constructor overwrites this white default, and a missing tintColor attribute gives
     * TRANSPARENT, which leaves the filter untouched on state changes.
     */
    private int tintColor = Color.WHITE;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readStyledAttributes( context, attrs, 0 );
    }


    private void readStyledAttributes(Context context, AttributeSet attrs, int defStyleAttr) {

        // No default style is used here, because the constructor always passes 0 for defStyleAttr.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TintableImageView, defStyleAttr, 0 );

        tintList = a.getColorStateList(R.styleable.TintableImageView_tintRef);
        tintColor = a.getColor(R.styleable.TintableImageView_tintColor, Color.TRANSPARENT);

        // The TypedArray is returned to the pool as soon as both values have been read.
        a.recycle();
    }

    /**
     * Sets a colour filter that follows the drawable state, taken from a ColorStateList.
     * @param tint
     */
   public void setColorFilter(ColorStateList tint)	{
       tintList = tint;
	   applyTintList();
	}

   /**
    * Takes effect at once, but at the next state change a stateful list still wins over this
    * colour.
    */
   public void setSingleColorFilter(int  newColor)	{
       tintColor = newColor;
       applyTintColor();
   }

   @Override
    protected void drawableStateChanged() {
        // A list that is not stateful is skipped, and the single colour is used instead.
        if (tintList != null && tintList.isStateful()) {
            applyTintList();

        } else if (tintColor != Color.TRANSPARENT) {
            applyTintColor();
        }
        // The tint is picked before the superclass handles the new state.
        super.drawableStateChanged();
    }

   private void applyTintList() {
	   // Looks up the colour for the current drawable state, falling back to TRANSPARENT when no
	   // state in the list matches.
	   int stateColor = tintList.getColorForState(getDrawableState(), Color.TRANSPARENT);
	   super.setColorFilter(stateColor);
    }

    private void applyTintColor() {
        super.setColorFilter(tintColor);
    }
}
