/*
 * Holds process-wide branding state and applies it to views and drawables: a color override map, a
 * per-language text override map, the cached branding response and a brand base URL. applyBranding
 * works from whatever setBrandingResponse stored last. It rebuilds both maps, fills in derived
 * colors, then calls setBrandName, which preloads the top logo. getColor is the lookup that the
 * tint and state-list builders use, so overrides reach switches, buttons, cells and menus only
 * when those helpers run after the maps are set. Logos come from the bundled drawable when no
 * brand is set, otherwise from a cached PNG under storageDir plus imagesFolder, otherwise from a
 * Glide download that then writes that cache file on a worker thread.
 */
package org.belrito.iris.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.bumptech.glide.Glide;
import com.voicemanagercloud.app.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper class providing dynamic branding features for the application.
 *
 * Color and text overrides are taken from the branding response and kept in
 * the `DynamicBranding.colorOverrides` and `DynamicBranding.textOverrides`
 * maps. `DynamicBranding.getColor()` returns the overridden color for a color
 * resource if one exists, otherwise the default color from the app's
 * resources. Branded logos are loaded from local storage or downloaded.
 */

public class DynamicBranding {

    /**
     * Tag for the Logger2 calls in this class, except readRawResource and applyEditTextTint, which
     * pass their own literal.
     */
    private static final String logTag = "org.belrito.iris.util.f";

    /**
     * Set by setBrandingResponse. applyBranding returns early while this or its branding section
     * is null, and getServerUrl and getActionsPath fall back to stored preferences while it is
     * null.
     */
    private static DynamicBrandingResponse brandingResponse;

    /**
     * Keyed by color resource id, with an ARGB int as the value. applyBranding fills a separate
     * map and then swaps it in, so getColor does not see a half-built map from that path.
     */
    private static Map<Integer, Integer> colorOverrides = new HashMap<>();
    /**
     * Outer key is an override name, inner key is a language code, and the value is the text.
     * getText2 and getTextOverride fall back to the "en" entry.
     */
    private static Map<String, Map<String, String>> textOverrides = new HashMap<>();

    /**
     * Prefix of the logo download URL, taken from the branding image src. When it is empty or
     * null, loadLogo and loadInfoPage use bundled resources for a view.
     */
    public static String brandName;
    /**
     * Filled lazily with AppUtils.getLogsDirectory() by loadLogo and clearLogoCache. loadLogoFile
     * and the download's save step read it as it stands.
     */
    public static String storageDir;
    public static String imagesFolder = "/Images/";

    /**
     * Stores the reference instead of copying it, so the caller's map becomes the live store, and
     * reset later clears that same map.
     */
    public static void setColorOverrides(Map<Integer, Integer> colorOverrides) {
        DynamicBranding.colorOverrides = colorOverrides;
    }
    /**
     * Drops the first character, expected to be '#', and parses the rest as hex into a long that
     * is narrowed to int. Null or empty input returns -1, which is opaque white. Text that is not
     * hex makes Long.parseLong throw NumberFormatException.
     */
    public static int parseColor(final String hexColorValue) {
        int color = -1;
        if(!TextUtils.isEmpty(hexColorValue)) {
            int alphaNumber = 0;
            String substring = hexColorValue.substring(1);
            int length2 = substring.length();
            // Six digits or fewer carry no alpha, so 0xFF000000 is added to make the color opaque:
            // "#FF0000" gives 0xFFFF0000. Eight digits such as "#80FF0000" keep their own alpha.
            if (length2 <= 6) {
                alphaNumber = -16777216;
            }
            // Adding works the same as OR here, because a value of at most six hex digits never
            // touches the top byte.
            color = alphaNumber + (int) Long.parseLong(substring, 16);
        }
        return color;
    }
    /**
     * In dark mode, AccentText, MenuIcon and WidgetOn are first redirected to PrimaryButton, and
     * only a PrimaryButton override is honoured. So those four ids return the branded button color
     * when one exists, and otherwise the PrimaryButton resource color. Every other id ignores
     * overrides in dark mode. In light mode any overridden id wins, and the rest read the resource
     * color.
     */
    public static int getColor(Context context, int colorResourceId) {
        boolean isDarkMode = PreferenceUtil.getGlobalBoolean("key_dark_mode", false);

        if (isDarkMode) {
            if (colorResourceId == R.color.AccentText || colorResourceId == R.color.MenuIcon || colorResourceId == R.color.WidgetOn) {
                colorResourceId = R.color.PrimaryButton;
            }

            if (colorResourceId == R.color.PrimaryButton && colorOverrides.containsKey(Integer.valueOf(colorResourceId))) {
                    return colorOverrides.get(Integer.valueOf(colorResourceId));
            }
        } else if (colorOverrides.containsKey(Integer.valueOf(colorResourceId))) {
            return colorOverrides.get(Integer.valueOf(colorResourceId));
        }

        // Reached when no override applies. ContextCompat.getColor throws
        // Resources.NotFoundException for an id that is not a color resource.
        return ContextCompat.getColor(context, colorResourceId);
    }

    public static void setTextOverrides(Map<String, Map<String, String>> textOverrides) {
        DynamicBranding.textOverrides = textOverrides;
    }

    /**
     * Only one string resource can be overridden here, through the textOverrides entry keyed by
     * that resource's label. The lookup tries the current language, then "en", then the resource
     * string. Unlike getTextOverride, it treats empty strings as missing.
     */
    public static String getText2(Context context, int stringResourceId) {
        if (stringResourceId != R.string.broadworks_anywhere || !textOverrides.containsKey("BroadWorks Anywhere")) {
            return context.getResources().getString(stringResourceId);
        }
        Map<String, String> map = textOverrides.get("BroadWorks Anywhere");
        String text = map.get(AppUtils.getCurrentLanguage());
        if (!TextUtils.isEmpty(text)) {
            return text;
        }
        String text2 = map.get("en");
        if (!TextUtils.isEmpty(text2)) {
            return text2;
        }
        return context.getResources().getString(stringResourceId);
    }

    /**
     * Builds thumb and track tints for three states. The first matching state wins, so a disabled
     * switch uses the disabled colors even when checked. When checked, the thumb is the accent and
     * the track is the accent lightened 70 percent toward white. When unchecked, the thumb is
     * WidgetOff lightened 90 percent and the track is WidgetOff itself. The disabled thumb is that
     * 90 percent color with its alpha scaled to 30 percent, so opaque 255 becomes 77.
     */
    public static void applySwitchTint(SwitchCompat switchBar, int accent) {
        int primaryLight = lighten(accent, 0.7f);

        int secondaryText = getColor(AppUtils.getAppContext(), R.color.WidgetOff);
        int secondaryLight = lighten(secondaryText, 0.9f);
        int secondaryMid = lighten(secondaryText, 0.7f);

        // 255 times 0.30 is 76.5, which Math.round in scaleAlpha turns into 77.
        int disabledAlpha = scaleAlpha(secondaryLight, 0.30f);

        ColorStateList thumb = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{
                        disabledAlpha,
                        accent,
                        secondaryLight
                }
        );

        ColorStateList knock = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{
                        secondaryMid,
                        primaryLight,
                        secondaryText
                }
        );

        switchBar.setThumbTintList(thumb);
        switchBar.setTrackTintList(knock);
    }

    /**
     * Scales only the alpha channel and rounds it, keeping red, green and blue. For example, alpha
     * 255 at 0.5 gives 128 (127.5 rounded).
     */
    public static int scaleAlpha(int color, float alphaScale) {
        return Color.argb(
                Math.round(Color.alpha(color) * alphaScale),
                Color.red(color),
                Color.green(color),
                Color.blue(color)
        );
    }

    /**
     * selectedAlpha is an integer resource id holding a percentage. The value is capped at 100,
     * multiplied by 2.55 and truncated, so 100 gives 255 and 40 gives 102. The alpha of base is
     * discarded and replaced.
     */
    public static int getOpacityColor(Context context, int selectedAlpha, int base) {
        int alpha = (int) (Math.min(context.getResources().getInteger(selectedAlpha), 100) * 2.55f);
        return Color.argb(alpha, Color.red(base), Color.green(base), Color.blue(base));
    }

    /**
     * Blends each RGB channel toward 255 by fraction and keeps alpha: c becomes c*(1-f)+255*f,
     * truncated. With f at 0.7, a channel of 100 becomes 30 plus 178.5, which is 208. A fraction
     * of 0 leaves the color unchanged, and 1 gives white.
     */
    public static int lighten(int color, float fraction) {
        float red = Color.red(color);
        float remaining = 1.0f - fraction;
        int green = (int) ((Color.green(color) * remaining / 255.0f + fraction) * 255.0f);
        int blue = (int) ((Color.blue(color) * remaining / 255.0f + fraction) * 255.0f);
        return Color.argb(Color.alpha(color), (int) ((red * remaining / 255.0f + fraction) * 255.0f), green, blue);
    }

    /**
     * Multiplies each RGB channel by fraction with rounding and keeps alpha, so 0.85 turns 200
     * into 170. The min caps channels at 255 when a fraction above 1 is passed.
     */
    public static int darken(final int colour, final float fraction) {
        int alpha = Color.alpha(colour);
        int red = Math.round(Color.red(colour) * fraction);
        int green = Math.round(Color.green(colour) * fraction);
        int blue = Math.round(Color.blue(colour) * fraction);
        return Color.argb(alpha, Math.min(red, 255), Math.min(green, 255), Math.min(blue, 255));
    }

    /**
     * The background must be a container whose constant state is a DrawableContainerState with
     * GradientDrawable children, such as a selector. All children except the last get
     * selector_color, and the last gets AvatarBackground.
     */
    public static void tintViewBackground(Context context, View background) {
        tintDrawable(context, background.getBackground(), R.color.selector_color, R.color.AvatarBackground);
    }

    /**
     * mutate gives this background its own state, so the recolouring below does not reach other
     * views inflated from the same resource. Then child 1 gets selector_color, the last child gets
     * AvatarBackground, the other children get ContentBackground, and each child gets a 1dp
     * AvatarBackground stroke. With exactly two children, child 1 is the last one and takes
     * AvatarBackground.
     */
    public static void tintButtonBackground(Context context, Button create_button) {
        Drawable background = create_button.getBackground();
        background.mutate();
        DynamicBranding.tintDrawableStates(context, background, R.color.ContentBackground, R.color.AvatarBackground, R.color.AvatarBackground, R.color.selector_color);
    }

    /**
     * Simple 2 state reverse button colors
     */
    public static void tintButtonReverse(Context context, Button button) {
        // Uses the same container layout as tintViewBackground: every child except the last is
        // filled with PrimaryButtonReverse, and the last with PrimaryButton.
        tintDrawable(context, button.getBackground(), R.color.PrimaryButtonReverse, R.color.PrimaryButton);
    }

    /**
     * The background is cast without a type check, so it must be a GradientDrawable or null. The
     * color goes through getColor, so overrides apply.
     */
    public static void setViewColor(Context context, View view, int colorId) {
        GradientDrawable mDrawable = (GradientDrawable) view.getBackground();
        if(mDrawable != null){
            mDrawable.setColor(getColor(context, colorId));
        }
    }

    /**
     * Passing -1 for the stroke and selected colors turns off both branches in tintDrawableStates,
     * so the children only get fills.
     */
    public static void tintDrawable(Context context, Drawable drawable, int fillOverrideColor, int borderOverrideColor) {
        tintDrawableStates(context, drawable, fillOverrideColor, borderOverrideColor,-1,-1);
    }

    /**
     * A null view and a background that is not a GradientDrawable are both left untouched.
     */
    public static void tintPrimaryButton(Context context, Button view){
        if(view != null) {
            final Drawable drawable = view.getBackground();
            if (drawable instanceof GradientDrawable) {
                ((GradientDrawable) drawable).setColor(getColor(context, R.color.PrimaryButton));
            }
        }
    }

    /**
     * Recolours each GradientDrawable child of a selector-like container. Every child except the
     * last gets the fill color and the last gets the border color. Child 1 gets selectedColor
     * instead when one is given and it is not the last. With three children and selectedColor set,
     * child 0 is fill, child 1 is selected and child 2 is border. -1 means "not given" for
     * strokeColor and selectedColor. Null children are skipped, and any other child type throws
     * ClassCastException at the cast.
     */
    public static void tintDrawableStates(Context context, Drawable drawable, int fillOverrideColor, int borderOverrideColor,int strokeColor,int selectedColor) {
        DrawableContainer.DrawableContainerState state = (DrawableContainer.DrawableContainerState) drawable.getConstantState();
        if (state != null) {
            final int count = state.getChildCount();
            final Drawable[] children = state.getChildren();

            for (int i = 0; i < count; i++) {
                GradientDrawable child = (GradientDrawable) children[i];
                if (child != null) {
                    if (i != (count - 1)) {
                        if(selectedColor != -1 && i == 1) {
                            child.setColor(getColor(context, selectedColor));
                        }else {
                            child.setColor(getColor(context, fillOverrideColor));
                        }
                    } else {
                        child.setColor(getColor(context, borderOverrideColor));
                    }
                    if(strokeColor != -1) {
                        // Uses the system display density, not the context's: 1dp is 3 pixels at
                        // density 3.0.
                        int strokeWidth = (int) (1 * Resources.getSystem().getDisplayMetrics().density); // 1dp
                        child.setStroke(strokeWidth, getColor(context, strokeColor));
                    }
                }
            }
        }
    }

    public static void setImageTint(ImageView imageView, int color) {
                AppUtils.tintDrawable(imageView.getDrawable(), color);
    }

    /**
     * Uses the same fill and border rule as tintDrawable, but the children must be ColorDrawables
     * and the container must return a non-null constant state.
     */
    public static void tintColorDrawables(Context context, Drawable drawable, int fillOverrideColor, int borderOverrideColor) {
        DrawableContainer.DrawableContainerState state = (DrawableContainer.DrawableContainerState) drawable.getConstantState();

        final int count = state.getChildCount();
        final Drawable[] children = state.getChildren();

        for (int i = 0; i < count; i++) {

            ColorDrawable child = (ColorDrawable) children[i];
            if (child != null) {
                if (i != (count - 1)) {
                    child.setColor(DynamicBranding.getColor(context, fillOverrideColor));
                } else {
                    child.setColor(DynamicBranding.getColor(context, borderOverrideColor));
                }
            }
        }
    }
    /**
     * Maps only logo_top to a cache file name, choosing the dark-mode variant from the global
     * dark-mode preference. Any other resource returns null, which loadLogo treats as "show the
     * bundled drawable".
     */
    public static String getLogoFileName(int logoResource){

        String logoFileName = null;

        if (logoResource == R.drawable.logo_top){
            if (PreferenceUtil.getGlobalBoolean("key_dark_mode", false)){
                logoFileName = "darkmode-logo-top";
            }else {
                logoFileName = "logo-top";
            }
        }else{
            return null;
        }

        return logoFileName;

    }

    /**
     * Tries sources in order: the bundled drawable when no brand is set, the bundled drawable when
     * the resource has no cache name, the cached file, and finally an asynchronous download. A
     * null imageView is accepted, as in the preload from setBrandName, and only skips the display
     * steps.
     */
    public static void loadLogo(Context context, ImageView imageView, int logoResource) {
        if (storageDir == null) {
            storageDir = AppUtils.getLogsDirectory();
        }
        // Creates the images folder before any cached read or download write in it.
        AppUtils.createDirectory(storageDir, imagesFolder);

        if (TextUtils.isEmpty(brandName) && imageView != null) {
            // NO brand configured, use Assets
            imageView.setImageDrawable(ContextCompat.getDrawable(context,logoResource));
            return;
        }
        // Others, use FS / backend
        String logoFileName = getLogoFileName(logoResource);
        if (logoFileName == null && imageView != null){
            //Logo name is not getting resolved, better to set icon from resource.
            imageView.setImageDrawable(ContextCompat.getDrawable(context,logoResource));
            return;
        }
        File imagesDir = new File(storageDir, DynamicBranding.imagesFolder);
        File logoFile = new File(imagesDir, logoFileName);
        // First search image in local file, if not found then download from backend
        if (logoFile.exists()) {
            try {
                Bitmap b = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
                if (imageView != null) {
                    imageView.setImageBitmap(b);
                }
                // A decoded cached file ends the lookup, and no network request is made.
                return; // found it locally just return here
            } catch (Exception e) {
                // An exception while decoding or setting the bitmap is logged, and control falls
                // through to a fresh download.
                Logger2.logException(logTag, e.getMessage(), e);
                // File error, download again
            } // fall through to loadLogoAsync
        }
        loadLogoAsync(context, logoFileName, imageView,logoResource);
    }
    /**
     * Repeats the cache-then-download tail of loadLogo with an explicit file name. It does not
     * default storageDir or create the folder, so it relies on loadLogo having run first.
     * onLoadFailed calls it to try the light logo after a dark-mode download fails.
     */
    public static void loadLogoFile(Context context, ImageView imageView, int logoResource, String logoFileName) {
        File imagesDir = new File(storageDir, DynamicBranding.imagesFolder);
        File logoFile = new File(imagesDir, logoFileName);
        // First search image in local file, if not found then download from backend
        if (logoFile.exists()) {
            try {
                Bitmap b = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
                if (imageView != null) {
                    imageView.setImageBitmap(b);
                }
                return; // found it locally just return here
            } catch (Exception e) {
                Logger2.logException(logTag, e.getMessage(), e);
                // File error, download again
            } // fall through to loadLogoAsync
        }
        loadLogoAsync(context, logoFileName, imageView,logoResource);
    }
    /**
     * Posts to the main looper, so the Glide request starts on the UI thread even when this is
     * called from a background thread. Called from the main thread, it defers the request to a
     * later turn of the loop.
     */
    public static void loadLogoAsync(final Context context, final String logoFileName, final ImageView imageView,final int logoResource) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                fetchLogo(context, logoFileName, imageView,logoResource);
            }
        });
    }

    private static void fetchLogo(Context context, String logoFileName, ImageView imageView,int logoResource) {
        downloadLogo(context, logoFileName, imageView,logoResource, null);
    }

    /**
     * On success, shows the bitmap at once and then saves it as the cache file on a new thread, so
     * later loadLogo calls find it locally. runnable, when given, is posted back after the save
     * attempt whether it succeeded or not. On failure, a dark-mode name triggers a lookup of the
     * light logo, the view gets the bundled drawable, and runnable runs directly on the callback
     * thread.
     */
    public static void downloadLogo(final Context context, final String fileName, final ImageView view, final int resource, final Runnable runnable) {

        com.bumptech.glide.request.target.SimpleTarget<BitmapDrawable> drawable = new com.bumptech.glide.request.target.SimpleTarget<BitmapDrawable>() {
            @Override
            public void onResourceReady(BitmapDrawable resource,
                                        com.bumptech.glide.request.transition.Transition<? super BitmapDrawable> glideAnimation) {
                String TAG = "onResource ready";
                Logger2.logDebug(logTag, TAG);
                Bitmap bitmap = resource.getBitmap();
                if (view != null) {
                    view.setImageBitmap(bitmap);
                }
                // A Handler created with no argument binds to the looper of the thread running the
                // callback, so runnable later runs there rather than on the worker.
                Handler handler = new Handler();
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        File imagesDir = new File(storageDir, DynamicBranding.imagesFolder);
                        File file = new File(imagesDir, fileName);
                        if (file.exists()) {
                            // Any old cached file is removed before the new one is written.
                            file.delete();
                        }
                        FileOutputStream mOutputStream;
                        try {
                            mOutputStream = new FileOutputStream(file);
                            // PNG is lossless, so the quality argument of 100 is ignored.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, mOutputStream);
                            mOutputStream.flush();
                            mOutputStream.close();
                        } catch (Exception e) {
                            Logger2.logException(logTag, e.getMessage(), e);
                        } finally {
                            if (null != runnable)
                                handler.post(runnable);
                        }
                    }
                });
                thread.start();
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                String TAG = "onLoadFailed: Glide error";
                Logger2.logError(logTag, TAG);
                if (fileName.contains("darkmode")) {
                    loadLogoFile(context, view,resource, "logo-top");
                }
                if (view != null) {
                    view.setImageDrawable(ContextCompat.getDrawable(context,resource));
                }
                if (null != runnable)
                    runnable.run();
            }
        };

        // At density 3.0 with the file name logo-top, this is brandName plus
        // "logo-top-xxhdpi.png?timestamp" plus the current milliseconds, so the URL differs on
        // every call.
        String url = brandName + fileName + "-" + getDensityBucket(context) + ".png?timestamp" + System.currentTimeMillis();
        Logger2.logDebug(logTag, "Downloading logo image " + url);
        try {
            // Glide.with can throw, for example for an activity that is already destroyed. The
            // exception is only logged, and neither callback runs.
            Glide.with(context).as(BitmapDrawable.class).load(url).into(drawable);
        } catch (Exception ex) {
            Logger2.logDebug(logTag, "Glide Exception(Activity might be destroyed)");
            Logger2.logException(logTag, ex.getMessage(), ex);
        }
    }
    /**
     * Storing the name triggers a preload with no view, so the logo is cached or downloaded before
     * a screen needs it. A null name makes loadLogo fall back to bundled drawables for any view
     * passed later.
     */
    public static void setBrandName(String brandName) {
        DynamicBranding.brandName = brandName;
        DynamicBranding.loadLogo(AppUtils.getAppContext(), null,R.drawable.logo_top); // preload the logo
    }

    public static void loadInfoPage(WebView infoWebView, Context context) {
        if (TextUtils.isEmpty(brandName)) {
            // No Branding config, load straight from internal resources
            infoWebView.loadDataWithBaseURL("file:///android_res/raw/", readRawResource(R.raw.info, context), "text/html", null, null);
        } else {
            infoWebView.getSettings().setAllowFileAccess(true);
            infoWebView.getSettings().setAllowFileAccessFromFileURLs(true);
            infoWebView.getSettings().setAllowContentAccess(true);
            infoWebView.getSettings().setJavaScriptEnabled(true);
            // This local variable shadows the storageDir field and always reads
            // AppUtils.getLogsDirectory().
            String storageDir = AppUtils.getLogsDirectory();
            //fetch logo
            File imagesDir = new File(storageDir, DynamicBranding.imagesFolder);
            File logoFile = new File(imagesDir, DynamicBranding.getLogoFileName(R.drawable.logo_top));
            if(!logoFile.exists()) {
                logoFile = new File(imagesDir, "logo-top");
            }
            String basicRawInfoString = readRawResource(R.raw.info, context);
            if (logoFile.exists()) {
                // Point the page's first image at the stored logo
                String hackedHtmlString = basicRawInfoString + "<script>" +
                        "document.getElementsByTagName('img')[0].src = 'file://" +
                        logoFile.getAbsolutePath() + "';" + "</script>";
                infoWebView.loadDataWithBaseURL("file:///android_res/raw/", hackedHtmlString, null, null, null);
            } else {
                infoWebView.loadDataWithBaseURL("file:///android_res/raw/", basicRawInfoString, null, null, null);
            }
        }
    }
    /**
     * Reads the whole raw resource and decodes it with the platform default charset. It returns
     * null when reading throws IOException, and callers pass that result on as the page data.
     */
    public static String readRawResource(int resourceId, Context context) {
        InputStream inputStream = context.getResources().openRawResource(resourceId);
        if (inputStream != null) {
            try {
                return new String(AppUtils.readAllBytes(inputStream));
            } catch (java.io.IOException e) {
                Logger2.logException("DynamicBranding", "readRawResource", e);
            }
        }
        return null;
    }

    /**
     * Maps the screen density to the bucket suffix used in logo URLs by checking thresholds from
     * high to low. A density of 2.625 gives "xhdpi", 1.0 gives "mdpi" and 0.75 gives "ldpi".
     */
    public static String getDensityBucket(Context context) {
        double density = context.getResources().getDisplayMetrics().density;
        if (density >= 4.0) {
            return "xxxhdpi";
        } else if (density >= 3.0) {
            return "xxhdpi";
        } else if (density >= 2.0) {
            return "xhdpi";
        } else if (density >= 1.5) {
            return "hdpi";
        } else if (density >= 1.0) {
            return "mdpi";
        } else {
            return "ldpi";
        }
    }

    /**
     * Deletes the cached logo-top file under the images folder, so the next loadLogo for the light
     * logo has to download it again.
     */
    public static void clearLogoCache(Context context) {
        if (storageDir == null) {
            storageDir = AppUtils.getLogsDirectory();
        }
        String LogoName = null;
        int[] LOGO_RESOURCES = {R.drawable.logo_top};
        for (int ii = 0; ii < LOGO_RESOURCES.length; ii++) {
            if (LOGO_RESOURCES[ii] == R.drawable.logo_top) {
                LogoName = "logo-top";
            }
            File imagesDir = new File(storageDir, DynamicBranding.imagesFolder);
            File logoFile = new File(imagesDir, LogoName);
            if (logoFile.exists()) {
                logoFile.delete();
            }
        }
    }

    /**
     * Rebuilds both override maps from the stored response. Each color is matched to a color
     * resource by name through getIdentifier, and entries with no such resource or an empty hex
     * are skipped. PrimaryBackground and PrimaryButton then fill related ids that the response
     * left unset. Texts are grouped by name and then language. Finally the secure-input flag is
     * stored and the brand name is set from the image src.
     */
    public static void applyBranding(Context context) {
        if(brandingResponse == null || brandingResponse.getBranding() == null){
            return;
        }
        Map<Integer, Integer> colorOverrides = new HashMap<>();
        Map<String, Map<String, String>> textOverrides = new HashMap<>();
        //Loop inside colors object of branding response and set color in overrides
        for (DynamicBrandingResponse.Color color : brandingResponse.getBranding().getColors()) {
            int colorId = context.getResources().getIdentifier(color.getName(), "color", context.getPackageName());
            if (colorId != 0) { // Ensure the color exists in resources
                // parseColor runs before the emptiness check but returns -1 for empty input
                // instead of throwing. The value is dropped in that case.
                int parsedColor = parseColor(color.getHex());
                if (!TextUtils.isEmpty(color.getHex())) { // Ensure a color value was given
                    colorOverrides.put(colorId, parsedColor);
                }
            }
        }
        //If PrimaryBackground exists in overrides then set value for ChatPrimaryText and SecondaryGradient
        if (colorOverrides.containsKey(R.color.PrimaryBackground)) {
            if(!colorOverrides.containsKey(R.color.ChatPrimaryText)){
                colorOverrides.put(R.color.ChatPrimaryText, colorOverrides.get(R.color.PrimaryBackground));
            }
            if(!colorOverrides.containsKey(R.color.SecondaryGradient)){
                colorOverrides.put(R.color.SecondaryGradient, colorOverrides.get(R.color.PrimaryBackground));
            }
        }
        //If PrimaryButton exists in overrides then set value for AccentText, MenuIcon and WidgetOn
        if (colorOverrides.containsKey(R.color.PrimaryButton)) {
            if(!colorOverrides.containsKey(R.color.AccentText)){
                colorOverrides.put(R.color.AccentText, colorOverrides.get(R.color.PrimaryButton));
            }
            if(!colorOverrides.containsKey(R.color.MenuIcon)){
                colorOverrides.put(R.color.MenuIcon, colorOverrides.get(R.color.PrimaryButton));
            }
            if(!colorOverrides.containsKey(R.color.WidgetOn)){
                colorOverrides.put(R.color.WidgetOn, colorOverrides.get(R.color.PrimaryButton));
            }
        }
        // Swapped in before the texts are processed, so getColor sees the new colors while the
        // text map is still the old one.
        DynamicBranding.setColorOverrides(colorOverrides);
        //Loop inside texts object of branding response and set text in overrides
        for (DynamicBrandingResponse.Text text : brandingResponse.getBranding().getText()) {
            // Groups entries by name, creating the inner map the first time a name appears.
            Map<String, String> textOverridesMap = textOverrides.get(text.getName());
            if (textOverridesMap == null) {
                textOverridesMap = new HashMap<>();
                textOverrides.put(text.getName(), textOverridesMap);
            }
            // A repeated name and language pair overwrites the earlier entry, so the last one in
            // the response wins.
            textOverridesMap.put(text.getLanguage(), text.getString());
        }
        DynamicBranding.setTextOverrides(textOverrides);
        String img = null;
        DynamicBrandingResponse.Image image = brandingResponse.getBranding().getImages();
        if(image != null){
            img = image.getSrc();
        }
        //Setting flag for Secure inputs
        PreferenceUtil.setUserBoolean("secureInputText",brandingResponse.getBranding().isUsernameAndPasswordPasteEditActionEnabled(context.getResources().getBoolean(R.bool.usernameAndPasswordPasteEditActionEnabled)));
        // Runs last so that the logo preload sees the new brand. A missing images section passes
        // null, which clears the brand.
        DynamicBranding.setBrandName(img);
    }

    public static void setBrandingResponse(DynamicBrandingResponse response) {
        brandingResponse = response;
    }

    public static DynamicBrandingResponse getBrandingResponse() {
        return brandingResponse;
    }

    /**
     * Once a response is set, its endpoint is returned instead of the stored preference, even if
     * that getter returns null.
     */
    public static String getServerUrl() {
        return brandingResponse == null ? PreferenceUtil.getGlobalString("uServerAdd", null) : brandingResponse.getXsiEndpointUrl();
    }
    /**
     * Uses the same rule as getServerUrl: the response's actions path when a response is set,
     * otherwise the stored preference.
     */
    public static String getActionsPath() {
        return brandingResponse == null ? PreferenceUtil.getGlobalString("uAction", null) : brandingResponse.getXsiActionsPath();
    }

    /**
     * Returns null when the name has no entry. Unlike getText2, only a null value falls back to
     * "en", so an empty string for the current language is returned as it is. The context argument
     * is not read.
     */
    public static String getTextOverride(Context context, String name){
        String text = null;
        Map<String, String> textOverridesMap = textOverrides.get(name);
        if(textOverridesMap != null) {
            text = textOverridesMap.get(AppUtils.getCurrentLanguage());
            if(text == null){
                text = textOverridesMap.get("en");
            }
        }
        return text;
    }

    /**
     * Keeps the text overrides and the branding response. clear() empties the live map in place,
     * so a map that a caller passed to setColorOverrides is emptied too.
     */
    public static void reset() {
        if(colorOverrides != null) {
            colorOverrides.clear();
        }
        brandName = null;
    }

    /**
     * CellSelectedBackground at the cell_selected opacity percentage. getNormalCellFill uses the
     * same color at the vm_normal percentage.
     */
    public static int getSelectedCellFill(Context mContext) {
        return DynamicBranding.getOpacityColor(mContext, R.integer.cell_selected, DynamicBranding.getColor(mContext, R.color.CellSelectedBackground));
    }

    public static int getNormalCellFill(Context mContext) {
        return DynamicBranding.getOpacityColor(mContext, R.integer.vm_normal, DynamicBranding.getColor(mContext, R.color.CellSelectedBackground));
    }

    /**
     * A single-layer LayerDrawable holding a rounded rectangle. It is filled with
     * CellSelectedBackground at the vm_selected opacity percentage and stroked with
     * SecondaryBackground at the vm_selected_stroke_width dimension.
     */
    public static LayerDrawable createSelectedDrawable(Context context){

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(context.getResources()
                .getDimensionPixelSize(R.dimen.vm_selected_corner_radius));
        drawable.setColor(DynamicBranding.getOpacityColor(context, R.integer.vm_selected,
                DynamicBranding.getColor(context, R.color.CellSelectedBackground)));
        drawable.setStroke(context.getResources()
                .getDimensionPixelSize(R.dimen.vm_selected_stroke_width),
                DynamicBranding.getColor(context, R.color.SecondaryBackground));
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{drawable});
        return layerDrawable;

    }

    private static LayerDrawable createRoundedDrawable(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(radius);
        drawable.setColor(color);
        return new LayerDrawable(new Drawable[]{drawable});
    }

    /**
     * StateListDrawable uses the first entry that matches in insertion order, so the focused entry
     * is checked before the unfocused one. The fill is PrimaryContentText with alpha 20 out of
     * 255, about 8 percent.
     */
    private static StateListDrawable createFocusDrawable(Context context,int cornerRadius) {
        StateListDrawable stateList = new StateListDrawable();
        // Define the focus highlight color (semi-transparent)
        int backgroundColor = getColor(context, R.color.PrimaryContentText);
        int focusStateColor = Color.argb(20, Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor));

        LayerDrawable focusDrawable = createRoundedDrawable(focusStateColor, cornerRadius);
        LayerDrawable emptyDrawable = createRoundedDrawable(focusStateColor, cornerRadius);

        stateList.addState(new int[]{android.R.attr.state_focused}, focusDrawable);
        stateList.addState(new int[]{-android.R.attr.state_focused}, emptyDrawable);
        stateList.addState(new int[]{android.R.attr.state_pressed}, focusDrawable);
        stateList.addState(new int[]{android.R.attr.enabled}, emptyDrawable);
        stateList.addState(new int[]{-android.R.attr.enabled}, emptyDrawable);
        stateList.addState(StateSet.WILD_CARD, emptyDrawable);

        return stateList;
    }

    //Applies branded background and cursor color to an EditText
    public static void applyEditTextTint(EditText editText) {
        Context context = editText.getContext();
        editText.measure(0, 0);
        int height = editText.getMeasuredHeight();

        int cornerRadius = height;
        if(cornerRadius > 0){
            cornerRadius = cornerRadius >> 1;
        }
        //Create and set Drawable with round corners and without borders
        editText.setBackground(DynamicBranding.createFocusDrawable(context,cornerRadius));

        int cursorColor = DynamicBranding.getColor(context, R.color.PrimaryBackground);
        try {
            //Changing Cursor color with theme color
            // Get the cursor resource id
            Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            int drawableResId = field.getInt(editText);
            // Get the editor
            field = TextView.class.getDeclaredField("mEditor");
            field.setAccessible(true);
            Object editor = field.get(editText);
            // Get the drawable and set a color filter
            field = editor.getClass().getDeclaredField("mCursorDrawable");
            field.setAccessible(true);
            Drawable[] drawables = new Drawable[2];
            for (int i = 0; i < drawables.length; i++) {
                drawables[i] = ContextCompat.getDrawable(context, drawableResId);
                drawables[i].setColorFilter(cursorColor, PorterDuff.Mode.SRC_IN);
            }
            field.set(editor, drawables);
        } catch (Exception e) {
            Logger2.logException("DynamicBranding", "applyEditTextBranding() failed", e);
        }
    }

    /**
     * The first matching state wins. An enabled button gets PrimaryButton, and a disabled one gets
     * PrimaryButton at half its alpha, so an opaque color goes to alpha 128.
     */
    public static ColorStateList getButtonColorStateList(Context context) {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_enabled},
                StateSet.WILD_CARD
        };

        int[] colors = new int[]{
                getColor(context, R.color.PrimaryButton),                       // Enabled
                scaleAlpha(getColor(context, R.color.PrimaryButton), 0.5f), // Disabled (50% opacity)
                getColor(context, android.R.color.transparent)              // Default transparent
        };

        return new ColorStateList(states, colors);
    }

    /**
     * Follows the same enabled and disabled rule as getButtonColorStateList, but with
     * PrimaryButtonReverse.
     */
    public static ColorStateList getButtonReverseColorStateList(Context context) {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_enabled},
                StateSet.WILD_CARD
        };

        int[] colors = new int[]{
                getColor(context, R.color.PrimaryButtonReverse),                       // Enabled
                scaleAlpha(getColor(context, R.color.PrimaryButtonReverse), 0.5f), // Disabled (50% opacity)
                getColor(context, android.R.color.transparent)              // Default transparent
        };

        return new ColorStateList(states, colors);
    }

    // Apply login button styling
    public static void styleLoginButton(Context context, Button button) {

        // Half the button height as the corner radius gives pill-shaped ends.
        int cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.button_height) / 2;

        // Define colors
        int enabledColor = getColor(context, R.color.SymbolicGreen);
        int disabledColor = getColor(context, R.color.SymbolicBlack);

        int disabledText = getColor(context, R.color.SecondaryContentText);

        int enabledText = getColor(context, R.color.PrimaryButtonReverse);

        // Initialize colors
        int updatedDisabledText = getOpacityColor(context, R.integer.loginbutton_disabled_text_opacity, disabledText);
        // The opacity resources hold percentages that getOpacityColor turns into alpha; the
        // disabled text uses SecondaryContentText and the disabled background uses SymbolicBlack.
        int updatedDisabledBackground = getOpacityColor(context, R.integer.loginbutton_disabled_background_opacity, disabledColor);


        ColorStateList OnOffButton = DynamicBranding.createColorStateList(updatedDisabledText, enabledText);
        // The background puts disabled first, then pressed (SymbolicGreen darkened to 85 percent),
        // then the SymbolicGreen default. The text is the dimmed color when disabled and
        // PrimaryButtonReverse otherwise.
        StateListDrawable OnOffBackground = DynamicBranding.createButtonDrawable(enabledColor, updatedDisabledBackground, cornerRadius);

        // Set text color and background
        button.setTextColor(OnOffButton);
        button.setBackground(OnOffBackground);
    }

    // Apply dialpad button styling
    public static void styleDialpadButton(Context context, ImageButton dpButton) {
        // The oval uses TertiaryBackground by default, and the same color at the dialpad opacity
        // percentage when pressed or disabled.
        int defaultColor = getColor(context, R.color.TertiaryBackground);
        int updatedPressedColor = getOpacityColor(context, R.integer.dialpad_button_presses_state, defaultColor);
        dpButton.setBackground(createPressableDrawable(defaultColor, updatedPressedColor));
    }

    /**
     * The disabled entry comes first, so a disabled button keeps the pressed color even while it
     * is touched. The empty state set is the catch-all and must stay last.
     */
    private static StateListDrawable createPressableDrawable(int defaultColor, int pressedColor) {
        StateListDrawable stateList = new StateListDrawable();
        stateList.addState(new int[]{-android.R.attr.state_enabled}, createOvalDrawable(pressedColor));
        stateList.addState(new int[]{android.R.attr.state_pressed}, createOvalDrawable(pressedColor));
        stateList.addState(new int[]{}, createOvalDrawable(defaultColor));
        return stateList;
    }

    private static GradientDrawable createOvalDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * Uses the same ordering as createPressableDrawable, with the pressed fill derived from
     * enabledColor through darken at 0.85.
     */
    private static StateListDrawable createButtonDrawable(int enabledColor, int disabledColor, int cornerRadius) {
        StateListDrawable stateList = new StateListDrawable();
        stateList.addState(new int[]{-android.R.attr.state_enabled}, createRectDrawable(disabledColor, cornerRadius));
        stateList.addState(new int[]{android.R.attr.state_pressed}, createRectDrawable(DynamicBranding.darken(enabledColor, 0.85f), cornerRadius));
        stateList.addState(new int[]{}, createRectDrawable(enabledColor, cornerRadius));
        return stateList;
    }

    private static GradientDrawable createRectDrawable(int color, int cornerRadius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(cornerRadius);
        return drawable;
    }

    /**
     * The disabled entry must come before the empty catch-all set, or disabled buttons would show
     * the enabled color.
     */
    private static ColorStateList createColorStateList(int disabledColor, int enabledColor) {
        return new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}},
                new int[]{disabledColor, enabledColor}
        );
    }

    /**
     * The first matching state wins. Selected or focused text uses PrimaryButton, and everything
     * else uses SecondaryText.
     */
    public static void styleTextColors(Context context, Button button) {

        int colorPrimary = DynamicBranding.getColor(context, R.color.PrimaryButton);

        int colorSecondary = DynamicBranding.getColor(context, R.color.SecondaryText);

        ColorStateList textColorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_selected},
                        new int[]{android.R.attr.state_focused},
                        new int[]{android.R.attr.state_pressed, -android.R.attr.state_selected},
                        new int[]{android.R.attr.state_selected, -android.R.attr.state_pressed},
                        new int[]{}
                },
                new int[]{
                        colorPrimary,
                        colorPrimary,
                        colorSecondary,
                        colorSecondary,
                        colorSecondary
                }
        );
        button.setTextColor(textColorStateList);
    }

    /**
     * Flat rectangles with radius 0. Focused, pressed or selected items use the selected cell
     * fill, and the empty catch-all set added last gives MenuBackground.
     */
    public static StateListDrawable createMenuItemBackground(Context context) {

        // Generate drawables from colors
        LayerDrawable normalDrawable = DynamicBranding.createRoundedDrawable(DynamicBranding.getColor(context, R.color.MenuBackground), 0);
        int selectedCell = getSelectedCellFill(context);
        LayerDrawable focusDrawable = DynamicBranding.createRoundedDrawable(selectedCell, 0);

        // Build StateListDrawable
        StateListDrawable stateList = new StateListDrawable();
        stateList.addState(new int[]{android.R.attr.state_focused}, focusDrawable);
        stateList.addState(new int[]{android.R.attr.state_pressed}, focusDrawable);
        stateList.addState(new int[]{android.R.attr.state_selected}, focusDrawable);
        stateList.addState(new int[]{}, normalDrawable);
        return stateList;
    }
}
