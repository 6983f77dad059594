/*
 * Callback interface with two no-argument notifications, success and failure; neither carries
 * data.
 */
package com.belrito.android.xsilibrary;

public interface Callback2
{
  public void onSuccess();

  public void onFailure();
}
