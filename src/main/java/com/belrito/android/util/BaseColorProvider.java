package com.belrito.android.util;

import android.content.Context;

/**
 * A colour provider that gives its own button colour.
 */
public abstract class BaseColorProvider extends ColorProvider {

    @Override
    public abstract int getButtonColor(Context context);
}
