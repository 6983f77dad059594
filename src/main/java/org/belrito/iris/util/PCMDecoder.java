package org.belrito.iris.util;

import java.io.File;

/**
 * Java side of the native "adpcm" library, loaded once when the class is first used; decoding
 * itself runs in decodeToPCM.
 */
public class PCMDecoder {
    private static final String TAG = "org.belrito.iris.util.PCMDecoder";

    static {
        System.loadLibrary("adpcm");
    }

    public interface ProgressListener {
    }

    /**
     * Decode the given audio file to a pcm file.
     *
     * @param inFile   The file to decode.
     * @param outFile  The file you want to save to.
     * @param listener A progress listener to know the progress of decoding.
     * @throws Exception If any error occurred during decoding.
     */
    public void decode(String inFile, String outFile, ProgressListener listener) throws Exception {
        // With no output path, decodes into a temp file beside the input and replaces the input
        // only on success; a failed temp file is deleted.
        if (outFile == null) {
            File tmp = File.createTempFile("output", null, new File(inFile).getParentFile());
            if (decodeToPCM(inFile, tmp.getAbsolutePath(), listener)) {
                replaceFile(inFile, tmp.getAbsolutePath());
            } else {
                tmp.delete();
            }
        } else {
            decodeToPCM(inFile, outFile, listener);
        }
    }

    /**
     * Deletes the original, then renames dest onto it; does nothing if dest is missing.
     */
    private void replaceFile(String orig, String dest) {
        File origFile = new File(orig);
        File destFile = new File(dest);
        if (destFile.exists()) {
            origFile.delete();
            destFile.renameTo(origFile);
        }
    }

    private native boolean decodeToPCM(String inFile, String outFile, ProgressListener listener) throws Exception;
}
