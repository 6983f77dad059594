package com.belrito.bmeintegration.renderer;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoRenderer {

    private static final int NUMBER_OF_FRAMES_TO_USE = 2;
    private long m_handle;
    private I420Frame[] frames;
    private AtomicBoolean[] isAvailableFrame;
    private int currentFrameID;

    public VideoRenderer() {
        frames = new I420Frame[NUMBER_OF_FRAMES_TO_USE];
        isAvailableFrame = new AtomicBoolean[NUMBER_OF_FRAMES_TO_USE];
        currentFrameID = 0;
    }

    public void dispose() {
        if (m_handle == 0)
            return;
        release();
        freeVideoRendererCallback(m_handle);
        m_handle = 0;
    }


    public void init(Callbacks callbacks, long videoRendererPtr) {
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new I420Frame(0, 0, 0, 0);
            frames[i].frameID = i;
            isAvailableFrame[i] = new AtomicBoolean(true);
        }
        m_handle = videoRendererPtr;
        setVideoRendererCallback(m_handle, callbacks, this);
    }

    private void release() {
        for (int i = 0; i < frames.length; i++) {
            if (frames[i].isNativeFrameReleased.compareAndSet(false, true)) {
                releaseNativeFrame(frames[i].nativeFramePointer, frames[i].frameID);
            }
            releaseAllocatedNativePointer(frames[i].nativeFramePointer);
            frames[i] = null;
            isAvailableFrame[i].set(true);
        }
    }


    private I420Frame getFrame() {
        for (int i = 0; i < NUMBER_OF_FRAMES_TO_USE; i++) {
            if (isAvailableFrame[currentFrameID].compareAndSet(true, false)) {
                I420Frame destFrame = frames[currentFrameID];
                destFrame.isNativeFrameReleased.set(false);
                currentFrameID++;
                if (currentFrameID >= NUMBER_OF_FRAMES_TO_USE) {
                    currentFrameID = 0;
                }
                return destFrame;
            }
            currentFrameID++;
            if (currentFrameID >= NUMBER_OF_FRAMES_TO_USE) {
                currentFrameID = 0;
            }
        }
        return null;
    }

    private void releaseFrame(int frameId) {
        if (isAvailableFrame != null)
            isAvailableFrame[frameId].set(true);
    }


    public static void renderFrameDone(VideoRenderer.I420Frame frame) {
        if (frame.nativeFramePointer != 0) {
            if (frame.isNativeFrameReleased.compareAndSet(false, true)) {
                VideoRenderer.releaseNativeFrame(frame.nativeFramePointer, frame.frameID);
            }
        }
    }

    private native void releaseAllocatedNativePointer(long ptr);

    public static interface Callbacks {
        // The callee signals when it is done with |frame| by calling
        // renderFrameDone(frame).
        public void renderFrame(VideoRenderer.I420Frame frame);
    }

    /**
     * I420 frame whose data is held by native code and referenced by
     * nativeFramePointer.
     */
    public static class I420Frame {

        public static float[] samplingMatrix = new float[]{
                1, 0, 0, 0,
                0, -1, 0, 0,
                0, 0, 1, 0,
                0, 1, 0, 1};

        public int width;            // Frame width.
        public int height;           // Frame height.
        public int[] yuvStrides; // Strides for Y, U, V planes accordingly.
        public int rotationDegree;   // Rotation degree - should be multiple of 90.
        public final boolean yuvFrame;     // True if the frame is I420.
        public int textureId;          // Texture ID.
        public long nativeFramePointer;

        public int frameID;

        AtomicBoolean isNativeFrameReleased;

        I420Frame(
                int width, int height, int rotationDegree, long nativeFramePointer) {

            this.width = width;
            this.height = height;
            this.yuvStrides = new int[3];
            this.yuvFrame = true;
            this.rotationDegree = rotationDegree;
            this.nativeFramePointer = nativeFramePointer;
            if (rotationDegree % 90 != 0) {
                throw new IllegalArgumentException("Rotation degree not multiple of 90: " + rotationDegree);
            }
            isNativeFrameReleased = new AtomicBoolean(true);
        }

        // Width of the frame after rotation.
        public int rotatedWidth() {
            return (rotationDegree % 180 == 0) ? width : height;
        }

        // Height of the frame after rotation.
        public int rotatedHeight() {
            return (rotationDegree % 180 == 0) ? height : width;
        }

        @Override
        public String toString() {
            return width + "x" + height + ":" + yuvStrides[0] + ":" + yuvStrides[1] + ":" + yuvStrides[2];
        }

    }

    private static native void releaseNativeFrame(long nativeFramePointer, int frameID);

    private native void setVideoRendererCallback(long nativeVideoRenderer,
                                                 VideoRenderer.Callbacks callbacks, Object videoRenderer);

    public static native Object initBufferWithIndex(long nativeFramePointer, int index);

    private native void freeVideoRendererCallback(long nativeVideoRenderer);

    public static native void nativeCopyPlane(
            int width, int height, int srcStride, ByteBuffer dst, int dstStride, long nativeFrameHandle, int plane);

}
