package org.belrito.iris.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/** Stands for the native ADPCM decoder behind PCMDecoder (libadpcm): copies the file unchanged and returns true. */
@DoNotInstrument
@Implements(PCMDecoder.class)
public class ShadowPCMDecoder {
    @Implementation
    protected boolean decodeToPCM(String inFile, String outFile, PCMDecoder.ProgressListener listener) throws Exception {
        Files.copy(new File(inFile).toPath(), new File(outFile).toPath(), StandardCopyOption.REPLACE_EXISTING);
        return true;
    }
}
