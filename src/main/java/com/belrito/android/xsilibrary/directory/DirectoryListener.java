package com.belrito.android.xsilibrary.directory;

import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;

/**
 * Receives directory results, either whole or one page at a time. Errors arrive as text in the
 * result calls, or as an XsiException through onError2.
 */
public interface DirectoryListener
{
  /**
   * This method notifies the class implementing this interface about the directory results.
   * 
   * @param list entire directory list
   * @param error if any
   */
  public abstract void onResult(ArrayList<DirectoryEntry> list, String error);

  /**
   * This method notifies the listener about one page of directory results.
   * 
   * @param list of directory entries
   * @param error
   * @param type of directory
   * @param pageIndex index of the page
   */
  public abstract void onResultPage(ArrayList<DirectoryEntry> list, String error,
      DirectoryType type, int pageIndex);
  
    void onError2(XsiException er);
}
