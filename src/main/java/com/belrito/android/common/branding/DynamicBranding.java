package com.belrito.android.common.branding;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.StateSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.belrito.android.common.chat2.SessionManager;
import com.belrito.android.log.Logger2;
import com.google.android.material.textfield.TextInputLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import app.branding.res.ui.values.AppResources;

/**
 * Static helpers that build fresh drawables and color lists from the session's client config.
 * Every call creates new drawable instances, so styled views never share one.
 */
public class DynamicBranding {

	/**
	 * Apply disabled state style to button.
	 * @param context Any context.
	 * @param button Button to be styled.
	 */
	public static void applyDisabledButtonStyle(Context context, Button button) {
		// Half the button height makes the corners fully round, giving a pill shape. For example,
		// 48px gives a 24px radius. Integer division rounds odd heights down, so 47px gives 23px.
		Resources resources = context.getResources();
		int cornerRadius = resources.getDimensionPixelSize(AppResources.Dimens.button_height) / 2;
		int primaryButtonColor = SessionManager.getInstance().getClientConfig().getPrimaryButton(context);
		int symbolicBlack = SessionManager.getInstance().getClientConfig().getSymbolicBlack(context);
		int secondaryText = SessionManager.getInstance().getClientConfig().getSecondaryContentText(context);
		int primaryButtonReverse = SessionManager.getInstance().getClientConfig().getPrimaryButtonReverse(context);
		// Disabled text and background are secondary text and symbolic black, each with an opacity
		// percentage read from integer resources.
		int disabledText = applyOpacity(context, AppResources.Integers.loginbutton_disabled_text_opacity, secondaryText);
		int disabledBackground = applyOpacity(context, AppResources.Integers.loginbutton_disabled_background_opacity, symbolicBlack);

		// Both the text list and the background carry enabled and disabled states, so the button's
		// own enabled flag picks the look.
		button.setTextColor(createTextColorList(disabledText, primaryButtonReverse));
		button.setBackground(buildButtonBackground(context.getResources(), primaryButtonColor, disabledBackground, cornerRadius));
	}

	/**
	 * Apply opacity percentage to color.
	 * @param context Any context.
	 * @param opacityId Percentage int resource.
	 * @param color Color which opacity will be modified.
	 * @return Color with opacity modified.
	 */
	private static int applyOpacity(Context context, int opacityId, int color) {
		// The resource holds a percentage. Values above 100 are clamped, and the color's own alpha
		// is discarded. The cast truncates, so 40 gives alpha 102 and 100 gives 255.
		int opacity = context.getResources().getInteger(opacityId);
		opacity = Math.min(opacity, 100);
		int a = (int)(opacity * 2.55f);
		return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * Apply enabled state style to login button.
	 * @param context Any context.
	 * @param button Button to be styled.
	 */
	public static void applyLoginButtonStyle(Context context, Button button) {
		// The result depends on the button's enabled flag, because the text list and background
		// built here cover both enabled and disabled.
		Resources resources = context.getResources();
		int cornerRadius = resources.getDimensionPixelSize(AppResources.Dimens.button_height) / 2;
		int primaryButtonColor = SessionManager.getInstance().getClientConfig().getPrimaryButton(context);
		int symbolicBlack = SessionManager.getInstance().getClientConfig().getSymbolicBlack(context);
		int secondaryText = SessionManager.getInstance().getClientConfig().getSecondaryContentText(context);
		int primaryButtonReverse = SessionManager.getInstance().getClientConfig().getPrimaryButtonReverse(context);
		int disabledText = applyOpacity(context, AppResources.Integers.loginbutton_disabled_text_opacity, secondaryText);
		int disabledBackground = applyOpacity(context, AppResources.Integers.loginbutton_disabled_background_opacity, symbolicBlack);

		button.setTextColor(createTextColorList(disabledText, primaryButtonReverse));
		button.setBackground(buildButtonBackground(context.getResources(), primaryButtonColor, disabledBackground, cornerRadius));
	}

	/**
	 * Apply selected background style to a view.
	 * @param context Any context.
	 */
	public static void applyViewBackground(Context context, View view) {
		// The selected color is shown when focused, pressed or selected, and the content
		// background otherwise.
		int cellSelectedColor = SessionManager.getInstance().getClientConfig().getCellSelected(context);
		StateListDrawable background = buildFocusStateDrawable(cellSelectedColor, cellSelectedColor, ContextCompat.getColor(context, AppResources.Colors.ContentBackground));
		view.setBackground(background);
	}

	/**
	 * Build a Drawable button with rounded corners and
	 * with states.
	 * @param resources App resources.
	 * @param backgroundColor Background color when enabled.
	 * @param disabledColor Background color when disabled.
	 * @param cornerRadius Corner radius in pixels.
	 * @return Enabled/Disabled button Drawable.
	 */
	private static StateListDrawable buildButtonBackground(
			Resources resources,
			@ColorInt int backgroundColor,
			@ColorInt int disabledColor,
			int cornerRadius) {

		// StateListDrawable uses the first matching entry. Disabled comes first, so a pressed
		// disabled button still shows the disabled color. The empty set goes last because it
		// matches any state.
		StateListDrawable background = new StateListDrawable();

		background.addState(new int[] { -android.R.attr.state_enabled },
				createRoundedDrawable(disabledColor, cornerRadius));

		background.addState(new int[] { android.R.attr.state_pressed },
				createRoundedDrawable(darkenColor(backgroundColor, 0.85f), cornerRadius));

		background.addState(new int[] {},
				createRoundedDrawable(backgroundColor, cornerRadius));

		return background;
	}

	/**
	 * Creates a round GradientDrawable with pure colors.
	 * Does not require bitmaps.
	 * @param color - Pure fill color to be used.
	 * @param cornerRadius - To make this circular, use radius stated in pixels.
	 * @return Rounded GradientDrawable with pure color.
	 */
	private static GradientDrawable createRoundedDrawable(
			@ColorInt int color,
			float cornerRadius) {

		GradientDrawable roundedDrawable = new GradientDrawable();
		roundedDrawable.setShape(GradientDrawable.RECTANGLE);
		roundedDrawable.setColor(color);
		// One radius applies to all four corners. A radius of at least half the height makes the
		// ends semicircular.
		roundedDrawable.setCornerRadius(cornerRadius);
		return roundedDrawable;
	}

	/**
	 * Darken color for pressed view.
	 * @param color Any color to be darkened.
	 * @param factor Multiplier applied to each color channel.
	 * @return Darkened color.
	 */
	private static int darkenColor(@ColorInt int color, float factor) {
		// Alpha is kept unchanged. A factor above 1 lightens the color instead, and each channel
		// is capped at 255.
		int a = Color.alpha(color);
		int r = Math.round(Color.red(color) * factor);
		int g = Math.round(Color.green(color) * factor);
		int b = Math.round(Color.blue(color) * factor);
		return Color.argb(a, Math.min(r,255), Math.min(g,255), Math.min(b,255));
	}

	/**
	 * Build a list of states that can be used as a view
	 * background.
	 * @param focusedColor Focused state color.
	 * @param pressedColor Pressed state color.
	 * @param defaultColor Default state color.
	 * @return States StateListDrawable.
	 */
	private static StateListDrawable buildFocusStateDrawable(
			@ColorInt int focusedColor,
			@ColorInt int pressedColor,
			@ColorInt int defaultColor) {

		StateListDrawable result = new StateListDrawable();
		// Focused is checked before pressed, so a view that is both shows the focused color.
		result.addState(new int[] { android.R.attr.state_focused }, createSolidDrawable(focusedColor));
		result.addState(new int[] { android.R.attr.state_pressed }, createSolidDrawable(pressedColor));
		result.addState(new int[] { android.R.attr.state_selected }, createSolidDrawable(pressedColor));
		result.addState(StateSet.WILD_CARD, createSolidDrawable(defaultColor));
		return result;
	}

	private static GradientDrawable createSolidDrawable(
			@ColorInt int color) {

		// No corner radius or stroke is set, so this gives a plain square fill.
		GradientDrawable result = new GradientDrawable();
		result.setShape(GradientDrawable.RECTANGLE);
		result.setColor(color);
		return result;
	}

	/**
	 * Apply branding style to an EditText, including its cursor color.
	 */
	public static void applyEditTextBranding2(EditText editText) {
		Context context = editText.getContext();
		Resources resources = context.getResources();
		int cornerRadius = resources.getDimensionPixelSize(AppResources.Dimens.edittext_height) / 2;

		editText.setBackground(buildEditTextBackground(context, cornerRadius));
		ThemeColors colors = SessionManager.getInstance().getClientConfig();
		editText.setHintTextColor(colors.getSecondaryContentText(context));
		editText.setTextColor(colors.getPrimaryContentText(context));

		int controlStateColor = colors.getPrimaryBackground(context);

		// Get cursor resource.
		try {
			// The background and text colors set above stay applied even if reflection fails here.
			// Any missing field or null editor is caught and only logged.
			Field cursorField = TextView.class.getDeclaredField("mCursorDrawableRes");
			cursorField.setAccessible(true);
			int drawableResId = cursorField.getInt(editText);

			// Get editor.
			Field editorField = TextView.class.getDeclaredField("mEditor");
			editorField.setAccessible(true);
			Object editor = editorField.get(editText);

			// Get cursor drawables.
			Field cursorViewField = editor.getClass().getDeclaredField("mCursorDrawable");
			cursorViewField.setAccessible(true);

			// Set new cursor colors.
			Drawable[] drawables = new Drawable[2];
			for (int i = 0; i < drawables.length; i++) {
				drawables[i] = context.getResources().getDrawable(drawableResId);
				drawables[i].setColorFilter(controlStateColor, PorterDuff.Mode.SRC_IN);
			}
			cursorViewField.set(editor, drawables);
		} catch (Exception e) {
			Logger2.logException("DynamicBranding", "applyEditTextBranding() failed", e);
		}
	}

	/**
	 * Build the rounded background of an EditText with its states.
	 * @param context Any context.
	 * @param cornerRadius Corner radius of the input.
	 * @return Formatted state list drawable for the background of the EditText.
	 */
	private static StateListDrawable buildEditTextBackground(Context context, int cornerRadius) {
		// The focused and default layers use the same translucent symbolic black, so the input
		// looks the same in every state. Two instances are still built.
		ThemeColors colors = SessionManager.getInstance().getClientConfig();
		StateListDrawable background = new StateListDrawable();
		int primaryBackground = colors.getSymbolicBlack(context);
		int defaultAlpha = applyOpacity(context, AppResources.Integers.logininput_default_background_opacity, primaryBackground);
		// Apply to both states.
		LayerDrawable focused = createLayeredRounded(defaultAlpha, cornerRadius);
		LayerDrawable defaultDrawable = createLayeredRounded(defaultAlpha, cornerRadius);
		background.addState(new int[] { android.R.attr.state_focused }, focused);
		background.addState(new int[] { -android.R.attr.state_focused }, defaultDrawable);
		background.addState(new int[] { android.R.attr.state_pressed }, focused);
		background.addState(new int[] { android.R.attr.enabled }, defaultDrawable);
		background.addState(new int[] { -(android.R.attr.enabled) }, defaultDrawable);
		background.addState(StateSet.WILD_CARD, defaultDrawable);
		return background;
	}

	/**
	 * Create a rounded input background with focused, pressed and default states.
	 * @param context Any context.
	 * @return Input background drawable.
	 */
	public static Drawable createInputBackground(Context context) {
		// Same color for all states, as in buildEditTextBackground, but only focused, pressed and
		// the wildcard fallback are registered.
		ThemeColors colors = SessionManager.getInstance().getClientConfig();
		StateListDrawable background = new StateListDrawable();
		Resources resources = context.getResources();
		int cornerRadius = resources.getDimensionPixelSize(AppResources.Dimens.edittext_height) / 2;

		int primaryBackground = colors.getSymbolicBlack(context);
		int defaultAlpha = applyOpacity(context, AppResources.Integers.logininput_default_background_opacity, primaryBackground);

		// Build focused drawable.
		LayerDrawable focused = createLayeredRounded(defaultAlpha, cornerRadius);

		// Default state.
		LayerDrawable defaultDrawable = createLayeredRounded(defaultAlpha, cornerRadius);

		// Add states.
		background.addState(new int[] { android.R.attr.state_focused }, focused);
		background.addState(new int[] { android.R.attr.state_pressed }, focused);
		background.addState(StateSet.WILD_CARD, defaultDrawable);
		return background;
	}

	/**
	 * Create a GradientDrawable wrapped in a LayerDrawable.
	 * @param color Any color.
	 * @param cornerRadius Corner radius in pixels.
	 * @return Single layer LayerDrawable.
	 */
	private static LayerDrawable createLayeredRounded(int color, float cornerRadius) {
		// Wraps one rounded fill in a single-layer LayerDrawable.
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setCornerRadius(cornerRadius);
		drawable.setColor(color);
		return new LayerDrawable(new Drawable[] { drawable });
	}

	public static StateListDrawable createFocusSelector(Context context) {
		ThemeColors colors = SessionManager.getInstance().getClientConfig();
		StateListDrawable drawable = new StateListDrawable();

		// Dimensions.
		int borderSize1 = context.getResources().getDimensionPixelOffset(AppResources.Dimens.viewOffsetNano);
		int borderSize2 = context.getResources().getDimensionPixelOffset(AppResources.Dimens.viewOffsetPico);

		// Colors.
		int colorPressed = colors.getPrimaryBackground(context);
		int colorNormal = colors.getPrimaryContentText(context);

		// Create a solid color with a border.
		Drawable drawablePressed = createStrokedDrawable(colors.getContentBackground(context), colorPressed, borderSize1);
		Drawable drawableNormal = createStrokedDrawable(colors.getContentBackground(context), colorNormal, borderSize2);

		// Define the drawable states.
		drawable.addState(new int[] { android.R.attr.state_focused }, drawablePressed);
		drawable.addState(new int[] { android.R.attr.state_pressed }, drawablePressed);
		drawable.addState(StateSet.WILD_CARD, drawableNormal);
		return drawable;
	}

	private static Drawable createStrokedDrawable(int fillColor, int strokeColor, int strokeWidth) {
		// No corner radius is set, so the stroke is drawn on a square rectangle.
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setShape(GradientDrawable.RECTANGLE);
		gradientDrawable.setColor(fillColor);
		gradientDrawable.setStroke(strokeWidth, strokeColor);
		return gradientDrawable;
	}

	public static void applyProgressBarTint(Context context, ProgressBar progressBar) {
		ThemeColors colors = SessionManager.getInstance().getClientConfig();
		// mutate() keeps the filter from spreading to other progress bars that share this
		// drawable's constant state. MULTIPLY blends with the drawable's own colors, so white
		// areas take the button color and dark areas stay dark.
		Drawable drawable = progressBar.getIndeterminateDrawable().mutate();
		drawable.setColorFilter(colors.getPrimaryButton(context), PorterDuff.Mode.MULTIPLY);
		progressBar.setIndeterminateDrawable(drawable);
	}

	/**
	 * Apply dynamic branding to hint color on text input layouts.
	 * @param context Any context.
	 * @param textInputLayout TextInputLayout to be styled.
	 */
	public static void applyTextInputHintColor(Context context, TextInputLayout textInputLayout) {
		ThemeColors colors = SessionManager.getInstance().getClientConfig();
		int hintColor = colors.getPrimaryBackground(context);

		try {
			// Change TextInputLayout hint color.
			Field focusedColorField = textInputLayout.getClass().getDeclaredField("mFocusedTextColor");
			focusedColorField.setAccessible(true);

			// A single empty state set matches every state, so the hint color is the same whether
			// focused or not.
			int[][] states = new int[][]{ new int[]{} };
			int[] colors2 = new int[]{ hintColor };
			ColorStateList textHintColorState = new ColorStateList(states, colors2);
			focusedColorField.set(textInputLayout, textHintColorState);

			// Refresh the state.
			Method updateLabelState = textInputLayout.getClass().getDeclaredMethod("updateLabelState", boolean.class);
			updateLabelState.setAccessible(true);
			updateLabelState.invoke(textInputLayout, true);
		} catch (Exception e) {
			Logger2.logException("DynamicBranding", "setTextInputLayoutHintColor() failed", e);
		}
	}

	/**
	 * Create a ColorStateList used in an enabled/disabled state.
	 * @param disabled Disabled color.
	 * @param enabled Enabled color.
	 * @return ColorStateList.
	 */
	private static ColorStateList createTextColorList(int disabled, int enabled) {
		// Disabled is listed first. The empty set that follows matches every other state.
		return new ColorStateList(new int[][] { new int[] { -android.R.attr.state_enabled }, new int[]{} },
				new int[] { disabled, enabled });
	}

	public static void applyCheckBoxTint(Context context, CheckBox checkBox) {
		ThemeColors colors = SessionManager.getInstance().getClientConfig();
		// Unchecked boxes use symbolic black at the configured opacity, and checked boxes use the
		// primary button color.
		int[][] states = new int[][] {
				new int[] { -android.R.attr.state_checked }, new int[] { android.R.attr.state_checked }
		};
		int symbolicBlack = colors.getSymbolicBlack(context);
		int defaultAlpha = applyOpacity(context, AppResources.Integers.save_password_default_background_opacity, symbolicBlack);
		int[] checkboxColors = new int[] { defaultAlpha, colors.getPrimaryButton(context) };
		ColorStateList colorStateList = new ColorStateList(states, checkboxColors);
		// The framework setButtonTintList exists only from Lollipop on, so older versions go
		// through the compat helper.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CompoundButtonCompat.setButtonTintList(checkBox, colorStateList);
		} else {
			checkBox.setButtonTintList(colorStateList);
		}
	}
}
