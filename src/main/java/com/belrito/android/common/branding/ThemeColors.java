package com.belrito.android.common.branding;

import android.content.Context;

import androidx.core.content.ContextCompat;

import app.branding.res.ui.values.AppResources;

/**
 * Each getter resolves its color resource through the given context on every call, so results
 * follow that context's configuration. Nothing is cached. DynamicBranding reaches an instance
 * through the session's client config.
 */
public class ThemeColors {

	/**
	 * Primary Button Color
	 * @param context
	 * @return int Color
	 */
	public int getPrimaryButton(Context context) {
		// ContextCompat.getColor throws Resources.NotFoundException when the id does not resolve
		// to a color.
		return ContextCompat.getColor(context, AppResources.Colors.PrimaryButton);
	}

	/**
	 * Primary Button Reverse Color
	 * @param context
	 * @return int Color
	 */
	public int getPrimaryButtonReverse(Context context) {
		return ContextCompat.getColor(context, AppResources.Colors.PrimaryButtonReverse);
	}

	/**
	 * Secondary Content Text
	 * @param context
	 * @return int Color
	 */
	public int getSecondaryContentText(Context context) {
		return ContextCompat.getColor(context, AppResources.Colors.SecondaryContentText);
	}

	/**
	 * Cell Selected Color
	 * @param context
	 * @return int Color
	 */
	public int getCellSelected(Context context) {
		return ContextCompat.getColor(context, AppResources.Colors.CellSelected);
	}

	/**
	 * Primary Background Color
	 * @param context
	 * @return int Color
	 */
	public int getPrimaryBackground(Context context) {
		return ContextCompat.getColor(context, AppResources.Colors.PrimaryBackground);
	}

	/**
	 * Error Color
	 * @param context
	 * @return int Color
	 */
	public int getErrorColor(Context context) {
		return ContextCompat.getColor(context, AppResources.Colors.ErrorColor);
	}

	/**
	 * Content Background
	 * @param context
	 * @return int Color
	 */
	public int getContentBackground(Context context) {
		return ContextCompat.getColor(context, AppResources.Colors.ContentBackground);
	}

	/**
	 * Primary Content Text
	 * @param context
	 * @return int Color
	 */
	public int getPrimaryContentText(Context context) {
		return ContextCompat.getColor(context, AppResources.Colors.PrimaryContentText);
	}

	/**
	 * Symbolic Black
	 * @param context
	 * @return int Color
	 */
	public int getSymbolicBlack(Context context) {
		return ContextCompat.getColor(context, AppResources.Colors.SymbolicBlack);
	}

	/**
	 * Secondary Text Color
	 * @param context
	 * @return int Color
	 */
	public int getSecondaryText(Context context) {
		return ContextCompat.getColor(context, AppResources.Colors.SecondaryText);
	}

	/**
	 * Primary Background Alt Color
	 * @param context
	 * @return int Color
	 */
	public int getPrimaryBackgroundAlt(Context context) {
		return ContextCompat.getColor(context, AppResources.Colors.PrimaryBackground);
	}
}
