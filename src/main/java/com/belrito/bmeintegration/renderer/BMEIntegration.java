package com.belrito.bmeintegration.renderer;

import android.os.Handler;
import android.os.Looper;

import com.belrito.bmeintegration.common.EglBase;
import com.belrito.bmeintegration.common.RendererCommon;
import com.belrito.core.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BMEIntegration {

    public static void initializeWithExternalRenderers(boolean eer) {
        externalRenderersEnabled = eer;
    }

    public static boolean areExternalRenderersEnabled() {
        return externalRenderersEnabled;
    }

    private static BMEIntegration instance = null;

    private EglBase rootEglBase = null;
    private Map<Integer, VideoViewController> videoViewControllerMap = null;
    private Map<Integer, VideoRenderer> videoRendererMap = null;

    private static Object bmeLockObj = new Object();
    private static final String TAG = "BMEIntegration";
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    private static Set<Integer> runnableSet = null;
    private static boolean externalRenderersEnabled = false;


    private BMEIntegration() {
        rootEglBase = EglBase.create();
        videoViewControllerMap = new HashMap<>();
        videoRendererMap = new HashMap<>();
    }


    private static void initBmeIntegration() {
        synchronized (bmeLockObj) {
            if (instance == null) {
                instance = new BMEIntegration();
                runnableSet = new HashSet<>();
            }
        }
    }

    private static void releaseBmeIntegration() {
        synchronized (bmeLockObj) {
            if (instance != null) {
                instance.releaseEglContext();
                instance = null;
                runnableSet.clear();
                runnableSet = null;
            }
        }
    }

    private static void releaseRenderer(int reqId) {
        synchronized (bmeLockObj) {
            if (instance != null) {
                if (runnableSet.contains(reqId)) {
                    runnableSet.remove(reqId);
                }
                instance.removeRendererObjectById(reqId);
            }
        }
    }


    private static void setSurfaceView(Object videoView, boolean isLocal, long videoRendererHandle, int reqId) {
        if (videoView instanceof VideoViewController) {
            VideoViewController controller = (VideoViewController) videoView;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (controller != null) {
                        synchronized (bmeLockObj) {
                            if (instance != null && runnableSet != null) {
                                if (runnableSet.contains(reqId)) {
                                    instance.initializeVideoRenderer(controller, isLocal, videoRendererHandle, reqId);
                                    runnableSet.remove(reqId);
                                }
                            } else {
                                Logger.e(TAG, "bme is null ???");
                            }
                        }
                        controller.getTextureViewRenderer().requestLayout();
                    }
                }
            };
            synchronized (bmeLockObj) {
                runnableSet.add(reqId);
            }
            uiHandler.post(runnable);
        } else {
            Logger.e(TAG, "Please check if view is a TextureViewRenderer");
        }
    }


    public void removeRendererObjectById(int requestId) {
        VideoViewController controller = videoViewControllerMap.get(requestId);
        VideoRenderer renderer = videoRendererMap.get(requestId);
        videoViewControllerMap.remove(requestId);
        videoRendererMap.remove(requestId);
        releaseRendererView(controller);
        releaseVideoRenderer(renderer);
    }


    public void initializeVideoRenderer(VideoViewController controller, boolean isLocal, long videoRendererHandle, int reqId) {
        if (!videoViewControllerMap.containsValue(controller)) {
            controller.getTextureViewRenderer().init(rootEglBase.getEglBaseContext(), null);
            controller.getTextureViewRenderer().setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            controller.getTextureViewRenderer().setMirror(isLocal);

            VideoRenderer videoRenderer = new VideoRenderer();
            videoRenderer.init(controller.getTextureViewRenderer(), videoRendererHandle);

            videoViewControllerMap.put(reqId, controller);
            videoRendererMap.put(reqId, videoRenderer);
        } else {
            Logger.e(TAG,
                    "We are trying to reinitialize the same view "
                            + ((isLocal) ? "Local" : "Remote") + " and id:" + reqId);
        }
    }

    public void releaseVideoRenderer(VideoRenderer videoRenderer) {
        if (videoRenderer != null) {
            videoRenderer.dispose();
        }
    }

    public void releaseRendererView(VideoViewController controller) {
        if (controller != null) {
            controller.releaseTextureView();
        }
    }

    public void releaseEglContext() {
        if (rootEglBase != null) {
            rootEglBase.release();
            rootEglBase = null;
        }
        videoViewControllerMap = null;
        videoRendererMap = null;
    }

}
