package org.belrito.iris.util;

/** The size (pixels) an avatar picture is stored at. */
public class AvatarSize {

    private static final int SIZE = 256;

    public static int getSize() {
        return SIZE;
    }
}
