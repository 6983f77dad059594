/*
 * Adds a Fresco SimpleDraweeView showing a GIF to a message container, in one of two modes. With
 * trimLongGifs set it adds an auto-playing animated view; otherwise it adds a still thumbnail of
 * the first frame and keeps the overlay child on top. showGifInView first checks for an existing
 * view with that mode's id, so repeat calls do not add duplicates, and then posts the view
 * creation to the main thread. addGifView builds the view and then resizes the container.
 */
package com.belrito.android.common.giphy;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.ViewGroup;

import com.belrito.android.common.AppResources;
import com.belrito.android.log.Logger2;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public abstract class GiphyViews {

    private static final String TAG = "c";

    public static void showGifInView(ViewGroup messageView, Context context, Uri gifUri, int width, int height, boolean trimLongGifs) {
        try {
            // Each mode looks only for its own id, so one container can end up holding both an
            // animated view and a thumbnail.
            boolean isLongGif = trimLongGifs && messageView.findViewById(AppResources.Ids.gif_view_id) == null;
            boolean isThumbnail = !trimLongGifs && messageView.findViewById(AppResources.Ids.giphy_thumbnail_view_id) == null;
            if (isLongGif || isThumbnail) {
                // View changes must happen on the main thread, so the work is posted to the
                // context's main looper even when the caller is already on it.
                new Handler(context.getMainLooper()).post(() -> addGifView(context, trimLongGifs, gifUri, messageView, width, height));
            }
        } catch (Exception e) {
            Logger2.logException(TAG, "", e);
        }
    }

    private static void addGifView(Context context, boolean trimLongGifs, Uri imageUrl, ViewGroup view, int width, int height) {
        SimpleDraweeView gifView = new SimpleDraweeView(context);
        // -1 is MATCH_PARENT for both dimensions, so the GIF fills the container that is resized
        // below.
        gifView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        com.facebook.drawee.generic.GenericDraweeHierarchy hierarchy = gifView.getHierarchy();
        hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        // The three-dots drawable shows, scaled down only if needed and centered, until the image
        // loads.
        hierarchy.setPlaceholderImage(context.getResources().getDrawable(AppResources.Drawables.three_dots), ScalingUtils.ScaleType.CENTER_INSIDE);

        if (trimLongGifs) {
            gifView.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                    .setUri(imageUrl)
                    .setAutoPlayAnimations(true)
                    .build());
            gifView.setId(AppResources.Ids.gif_view_id);
            view.addView(gifView);
        } else {
            loadGifInto(imageUrl, gifView);
            gifView.setId(AppResources.Ids.giphy_thumbnail_view_id);
            view.addView(gifView);
            // The overlay child must already exist in the container; bringing it to the front
            // keeps it above the new thumbnail.
            view.bringChildToFront(view.findViewById(AppResources.Ids.gif_overlay));
        }

        // Sizes the container, not the GIF view; the container must already have layout params,
        // because they are changed in place.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
        view.invalidate();
    }

    /**
     * Decodes only a preview frame and turns autoplay off, so the thumbnail stays a still image;
     * progressive rendering lets it appear while it loads.
     */
    private static void loadGifInto(Uri url, SimpleDraweeView iconView) {
        com.facebook.imagepipeline.common.ImageDecodeOptionsBuilder gifOption = new com.facebook.imagepipeline.common.ImageDecodeOptionsBuilder();
        gifOption.setDecodePreviewFrame(true);
        com.facebook.imagepipeline.common.ImageDecodeOptions imageOption = new com.facebook.imagepipeline.common.ImageDecodeOptions(gifOption);
        com.facebook.imagepipeline.request.ImageRequest request = ImageRequestBuilder.newBuilderWithSource(url)
                .setImageDecodeOptions(imageOption)
                .setProgressiveRenderingEnabled(true)
                .build();
        iconView.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setAutoPlayAnimations(false)
                .build());

    }

    public static String getGifExtension() {
        return ".gif";
    }
}
