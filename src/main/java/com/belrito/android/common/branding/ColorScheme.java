/*
 * Resolves the app's named theme colors from resources and applies them to drawables, buttons and
 * chat balloon views. Every getter goes through ContextCompat.getColor with the context it is
 * given, and the instance keeps no state, so calls need no order. The button color list and the
 * balloon recoloring build on those getters, while the static tintDrawable works from a resource
 * id and a color alone. styleButton, styleEditText and getPlaceholderDrawable do nothing by
 * default.
 */
package com.belrito.android.common.branding;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.StateSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

/*
 * Provides common theme colors and styling helpers.
 */
public class ColorScheme {

	/**
	 * Each getter reads its color resource again on every call; nothing is cached, so the value
	 * follows the configuration of the context passed in.
	 */
	public int getContentBackground(Context context) {
		return ContextCompat.getColor(context,
				com.belrito.android.common.AppResources.CommonColors.ContentBackground);
	}

	public int getPrimaryContentText(Context context) {
		return ContextCompat.getColor(context,
				com.belrito.android.common.AppResources.CommonColors.PrimaryContentText);
	}

	public int getSecondaryContentText(Context context) {
		return ContextCompat.getColor(context,
				com.belrito.android.common.AppResources.CommonColors.SecondaryContentText);
	}

	public int getTertiaryContentText(Context context) {
		return ContextCompat.getColor(context,
				com.belrito.android.common.AppResources.CommonColors.TertiaryContentText);
	}

	public int getDimmedText(Context context) {
		return ContextCompat.getColor(context,
				com.belrito.android.common.AppResources.CommonColors.DimmedText);
	}

	public int getChatBackground(Context context) {
		return ContextCompat.getColor(context,
				com.belrito.android.common.AppResources.CommonColors.ChatBackground);
	}

	public int getIncomingChatBalloonBackground(Context context) {
		return ContextCompat.getColor(context,
				com.belrito.android.common.AppResources.CommonColors.IncomingChatBalloonBackground);
	}

	public int getOutgoingChatBalloonBackground(Context context) {
		return ContextCompat.getColor(context,
				com.belrito.android.common.AppResources.CommonColors.OutgoingChatBalloonBackground);
	}

	public int getPrimaryText(Context context) {
		return ContextCompat.getColor(context,
				com.belrito.android.common.AppResources.CommonColors.PrimaryText);
	}

	public int getPrimaryButton(Context context) {
		return ContextCompat.getColor(context,
				com.belrito.android.common.AppResources.CommonColors.PrimaryButton);
	}

	public int getPrimaryBackground(Context context) {
		return ContextCompat.getColor(context,
				com.belrito.android.common.AppResources.CommonColors.PrimaryBackground);
	}

	public int getSeparators(Context context) {
		return ContextCompat.getColor(context,
				com.belrito.android.common.AppResources.CommonColors.Separators);
	}

	public int getSymbolicRed(Context context) {
		return ContextCompat.getColor(context,
				com.belrito.android.common.AppResources.CommonColors.SymbolicRed);
	}

	/*
	 * Returns the drawable tinted with the given color.
	 */
	public static Drawable tintDrawable(int idDrawable, int colorId, Context context) {
			// colorId goes to setColorFilter as the color itself, so callers pass a resolved color
			// int rather than a resource id; when getDrawable yields null the method returns null
			// untinted.
			Drawable tintIcon = ContextCompat.getDrawable(context, idDrawable);
	        if (tintIcon != null) {
                // SRC_ATOP paints the color only where the icon has pixels, keeping its shape and
                // transparency.
                tintIcon.setColorFilter(colorId, PorterDuff.Mode.SRC_ATOP);
            }

	     return tintIcon;
	}

	/*
	 * This creates color list of state primary button color.
	 */
	public ColorStateList createButtonColorStateList(Context context) {
		// A ColorStateList takes the first spec that matches the view's state, so the wildcard
		// must stay last or it would shadow the enabled and disabled entries.
		int[][] states = {
				{ android.R.attr.state_enabled}, // enabled
				{-android.R.attr.state_enabled}, // disabled
				StateSet.WILD_CARD // default if none of the above match
		};

		// Colors pair with the state specs by index; the disabled color is the button color with
		// its alpha halved, e.g. opaque 255 becomes round(127.5) = 128.
		int[] colors = {
				getPrimaryButton(context),
				withAlpha(getPrimaryButton(context), 0.5f), // 50% alpha.
				ContextCompat.getColor(context, android.R.color.transparent)
		};

		return new ColorStateList(states, colors);
	}

	public void styleButton(Button button) {
		// This method can be overridden to apply specific button styling.
	}

	public void styleEditText(EditText editText) {
		// This method can be overridden to apply specific EditText styling.
	}

	// Utility function to set alpha on a color.
	private int withAlpha(int color, float factor) {
		// Scales the color's own alpha instead of replacing it, so alpha 200 with factor 0.5 gives
		// 100, with red, green and blue unchanged.
		return Color.argb(Math.round(Color.alpha(color) * factor), Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * Callers receive null unless a subclass returns a drawable.
	 */
	public Drawable getPlaceholderDrawable() {
		// This method can be overridden to apply specific placeholder styling.
		return null;
	}

	public void setViewBackgroundColor(Context context, View view, boolean outgoingChat) {

		// The cast throws ClassCastException if the background is any other drawable type; a view
		// with no background gives null and is left unchanged.
		GradientDrawable shape = (GradientDrawable) view.getBackground();

		if (shape != null) {
			if (outgoingChat) {
				shape.setColor(getOutgoingChatBalloonBackground(context));
			} else {
				shape.setColor(getIncomingChatBalloonBackground(context));
			}
		}
	}
}
