/*
 * Resolves a caller's name for a number through the directory lookup and passes it to the
 * listener. The number loses its separators when it is a phone number. An empty or emergency
 * number returns without any callback. Otherwise, the first directory entry's display, first and
 * last names are reported, or all nulls when nothing was found.
 */
package org.belrito.iris.callback;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.common.calls.CallInfoUpdateListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.chat2.CallInfoObserver;
import com.belrito.android.log.Logger2;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.belrito.android.xsilibrary.directory.DirectoryListener;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;

import org.belrito.iris.util.AppUtils;

public class CallInfoLoader implements CallInfoObserver
{

  @Override
  public void registerCallInfoListener(final String number, final CallInfoUpdateListener listener) 
  {
    String phoneNumber = number;
    Logger2.logDebug("CallInfoLoader", "phone number " + phoneNumber);
    //Strip separators only if it is a phone number
    if (AppUtils.isPhoneNumber(phoneNumber))
    {
      phoneNumber = PhoneNumberUtils.stripSeparators(number);
    }
    if (TextUtils.isEmpty(phoneNumber))
    {
      return;
    }
    // Emergency numbers are never looked up, and the listener is not called for them.
    if (((CallController) CallingModuleManager.getInstance().getCallController()).getUCConfiguration().isEmergencyCall(phoneNumber))
    {
      return;
    }
    CallingModuleManager.getInstance().lookupContactName(phoneNumber, new DirectoryListener () {
      @Override
      public void onResult(ArrayList<DirectoryEntry> entries, String searchString)
      {
        String displayName = null;
        String firstName = null;
        String lastName = null;
        if(entries != null && entries.size() > 0)
        {
          // Only the first entry is used; any further matches are ignored.
          DirectoryEntry contactInfo = entries.get(0);
          if(contactInfo != null)
          {
            displayName = contactInfo.getDisplayName();
            firstName = contactInfo.getFirstName();
            lastName = contactInfo.getLastName();
          }
          else
          {
            Logger2.logDebug("CallInfoLoader", "contact Info is null for number : " + searchString);
          }
        }
        else
        {
          Logger2.logDebug("CallInfoLoader", "Unable to find Contact Info for search string : " + searchString);
        }
        Logger2.logDebug("CallInfoLoader", "DisplayName: " + displayName + " FirstName : " + firstName + " LastName: " + lastName);
        // Called on every onResult, with null names when no entry or a null entry came back.
        listener.onCallInfoUpdated(displayName, firstName, lastName);
      }

      // Errors and paged results produce no callback, so the listener hears nothing when the
      // lookup fails.
      @Override
      public void onError2(XsiException e) {

      }

      @Override
      public void onResultPage(ArrayList<DirectoryEntry> entries, String searchString, DirectoryType directoryType, int pageNumber) {

      }
    },true);
  }
}
