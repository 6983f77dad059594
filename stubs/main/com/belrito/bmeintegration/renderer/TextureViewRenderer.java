// Stand-in for the vendor's TextureViewRenderer (a WebRTC-style video renderer on a TextureView, shipped with
// its native video engine). Plain TextureView: it keeps its settings and takes frames (handing each back at
// once and reporting the first frame and size changes); it draws nothing.
package com.belrito.bmeintegration.renderer;

import android.content.Context;
import android.view.TextureView;

import com.belrito.bmeintegration.common.EglBase;
import com.belrito.bmeintegration.common.RendererCommon;

public class TextureViewRenderer extends TextureView implements VideoRenderer.Callbacks {

    private RendererCommon.RendererEvents events;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean mirror;
    private int clearColor;
    private int frameWidth;
    private int frameHeight;
    private boolean firstFrameRendered;

    public TextureViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.events = rendererEvents;
        this.firstFrameRendered = false;
    }

    public void release() {
        events = null;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void setDefaultClearColor(int r, int g, int b) {
        this.clearColor = 0xff000000 | (r << 16) | (g << 8) | b;
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        if (frame.rotatedWidth() != frameWidth || frame.rotatedHeight() != frameHeight) {
            frameWidth = frame.rotatedWidth();
            frameHeight = frame.rotatedHeight();
            if (events != null) {
                events.onFrameResolutionChanged(frame.width, frame.height, frame.rotationDegree);
            }
        }
        if (!firstFrameRendered) {
            firstFrameRendered = true;
            if (events != null) {
                events.onFirstFrameRendered();
            }
        }
        VideoRenderer.renderFrameDone(frame);
    }
}
