/*
 * On each phone-state broadcast, registers one shared call-state listener with the telephony
 * service, using the application context. When a call rings and the XSI session has credentials
 * with identify-enterprise-calls enabled, a background task fetches the server's call list and
 * then each entry's details. It compares each secondary number with the incoming number. On a
 * match it shows a centered toast, repeated by a thread, until the call leaves the ringing state.
 * Any other state clears the shared showingToast and lookupStarted flags, which ends the toast
 * loop and allows the next lookup.
 */
package org.belrito.iris.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.log.Logger2;
import com.belrito.android.xsilibrary.core.NameList;
import com.belrito.android.xsilibrary.core.PhoneNumbers;
import com.belrito.android.xsilibrary.core.ResultStatus;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.voicemanagercloud.app.android.R;

import org.belrito.iris.call.ContactNameCache;
import org.belrito.iris.call.XsiSessionManager;

/**
 * Called when the phone state changed-- e.g. someone is incoming call.
 */
public class PhoneStateReceiver extends BroadcastReceiver
{
  private final String logTag = "PhoneStateBroadcastReceiver";
  /**
   * Static, so only the first broadcast registers a listener; later receiver instances see it
   * non-null and do nothing.
   */
  private static CallStateListener callStateListener = null;

  /*
   * (non-Javadoc)
   * 
   * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
   * android.content.Intent)
   */
  @Override
  public void onReceive(Context context, Intent intent)
  {
    Logger2.logDebug(logTag, "onReceive...");

    if (callStateListener == null)
    {
      // The application context is kept because the listener outlives this receiver and the
      // broadcast's context.
      callStateListener = new CallStateListener(context.getApplicationContext());
      TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
  }

  public static class CallStateListener extends PhoneStateListener 
  {
    private final String logTag = "CustomPhoneStateListener";
    final Handler handler = new Handler();

    private CallDetailsLookupTask lookupTask = null;
    Toast toast = null;
    boolean showingToast = false;
    /**
     * Static and read or written under the CallStateListener class lock while ringing, so repeated
     * RINGING callbacks start only one lookup until a non-ringing state resets it.
     */
    static boolean lookupStarted;
    private XsiSessionManager xsiSession;
    Context context;
    /**
     * Inflated once in the constructor and reused by every toast, with only its alerttext view
     * changed.
     */
    static View toastView;

    CallStateListener(Context context) 
    {
      this.context = context;
      lookupTask = new CallDetailsLookupTask();
      xsiSession = XsiSessionManager.getInstance();
      createToastView(context);
    }

    private void showToast(String name) 
    {
      // A null or empty name shows nothing; this happens when the lookup found no match.
      if (name != null && name.length() > 0)
      {
        TextView alert = (TextView) toastView.findViewById(R.id.alerttext);
        alert.setText(name);
        toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastView);
        toast.setGravity(Gravity.CENTER, 0, 0);
        // Re-shows the toast, sleeping the configured timeout between shows, so it stays up for as
        // long as showingToast is true; an interruption is only logged and the loop continues.
        new Thread()
        {
          @Override
          public void run()
          {
            while (showingToast)
            {
              toast.show();
              try
              {
                sleep(context.getResources().getInteger(R.integer.IDENTIFY_ENTERPRISECALLS_TIMEOUT));
              }
              catch (InterruptedException e)
              {
                Logger2.logDebug(logTag, e.getLocalizedMessage());
              }
            }
          }
        }.start();
      }
      else
      {
        Logger2.logDebug(logTag, "Null for toast, no toast displayed.");
      }
    }

    private static void createToastView(Context context)
    {
      final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      toastView = inflater.inflate(R.layout.alerttoast, null);
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber)
    {
      super.onCallStateChanged(state, incomingNumber);
      if (state == TelephonyManager.CALL_STATE_RINGING) // state 1
      {
        Logger2.logDebug(logTag, "Incoming number:" + incomingNumber);

        if (xsiSession.hasCredentials())
        {
          if (xsiSession.isIdentifyEnterpriseCallsEnabled())
          {
            Logger2.logVerbose(logTag, "User Logged and opted for identify enterprise call");
            synchronized (CallStateListener.class)
            {
              if (!lookupStarted)
              {
                showingToast = true;
                // request type 6: look up all calls
                String type = String.valueOf(6);
                // An AsyncTask instance can execute only once, so the old one is cancelled and a
                // fresh one created for each ringing period.
                lookupTask.cancel(true);
                lookupTask = new CallDetailsLookupTask();
                lookupTask.execute(new String[]{type, incomingNumber});
                lookupStarted = true;
              }
            }
          }
        }
      }
      else
      {
        // Idle and off-hook both land here, which stops the toast thread after its current sleep
        // and lets the next ringing call start a lookup.
        showingToast = false;
        lookupStarted = false;
      }
    }

    protected class CallDetailsLookupTask extends AsyncTask
    {

      public String errorMessage = null;
      public int errorCode = 0;
      int requestType = 0;
      String incomingNumber = null;
      String matchedName = null;

      @Override
      protected Object doInBackground(Object[] params)
      {
        // The cast holds because execute is always given a String array of request type and
        // incoming number.
        String[] args = (String[]) params;
        return lookupCallDetails(args);
      }

      @Override
      protected void onPostExecute(Object result)
      {
       showResult((Boolean) result);
      }

      @Override
      protected void onPreExecute()
      {
        errorMessage = null;
        errorCode = 0;
      }

      /**
       * Returns true when no XSI exception was thrown, even if nothing matched; matchedName is
       * left null in that case, and showToast then displays nothing.
       */
      protected Boolean lookupCallDetails(String... strValue)
      {
        boolean success = false;
        requestType = Integer.parseInt(strValue[0]);
        incomingNumber = strValue[1];
        try
        {
          
          if (requestType == 6)
          {
            Logger2.logVerbose(logTag, "Requesting for list of all calls");
            // An empty incoming number skips all server calls, so the result is success with no
            // name.
            if (!TextUtils.isEmpty(incomingNumber))
            {
              NameList names = xsiSession.getRequestManager(xsiSession.getCredentialsRequest()).getCallList();
              // One details request is made per listed call, in list order, and the loop stops at
              // the first matching secondary number.
              for (int i = 0; i < names.getNames().size(); i++)
              {
                Logger2.logDebug(logTag, "Getting the call details from the server");
                PhoneNumbers callDetail = xsiSession.getRequestManager(xsiSession.getCredentialsRequest()).getCallDetails((String) names.getNames().get(i));
                if(callDetail != null && !TextUtils.isEmpty(callDetail.getSecondaryNumber()))
                {
                  Logger2.logDebug(logTag, String.format("Checking whether incoming call number %s matching with the callDetail number %s", incomingNumber, callDetail.getSecondaryNumber()));
                  // PhoneNumberUtils.compare tolerates formatting differences, so for example a
                  // number with and without separators can still match.
                  if (PhoneNumberUtils.compare(incomingNumber, callDetail.getSecondaryNumber()))
                  {
                    Logger2.logDebug(logTag, "Matching!");
                    // The cached contact name wins; otherwise the detail's primary number is used.
                    ContactNameCache.CachedContact contact = ContactNameCache.getInstance().getContact(incomingNumber);
                    if(contact.getName() != null){
                      matchedName = contact.getName();
                    } else {
                    matchedName = callDetail.getPrimaryNumber();
                    }
                    // A missing name or the literal "Unavailable" or "Unknown" (case-insensitive)
                    // falls back to showing the incoming number itself.
                    if(TextUtils.isEmpty(matchedName) || "Unavailable".equalsIgnoreCase(matchedName) || "Unknown".equalsIgnoreCase(matchedName)){
                      Logger2.logDebug(logTag, "Matched with name unavailable");
                      matchedName = incomingNumber;
                    }
                      break;                   
                  }else{
                    Logger2.logDebug(logTag, "Not matching!");
                  }
                }
              }
            }
          }
        }
        catch (XsiRequestException e)
        {
          // Server-reported errors keep their own code; the catches below map auth or credential
          // problems to -2, network problems to -1 and other XSI errors to -3.
          ResultStatus errorStatus = e.getXsiError();
          errorMessage = errorStatus.getMessage();
          errorCode = errorStatus.getCode();
        }
        catch (UnauthorizedXsiException | MissingCredentialsException e)
        {
          errorMessage = e.getMessage();
          errorCode = -2;
        }
        catch (NetworkProblemException e)
        {
          errorMessage = e.getMessage();
          errorCode = -1;
        }
        catch (XsiException e)
        {
          errorMessage = e.getMessage();
          errorCode = -3;
        }

        success = (errorCode == 0);
        return success;
      }

      protected void showResult(Boolean success)
      {
        // Only the -2 auth case gives the user feedback, as a short toast; other errors are
        // silent.
        if (!success)
        {
          if (errorCode == -2)
          {
            Logger2.logVerbose(logTag, "Error with No Auth");
            Toast.makeText(context, XsiSessionManager.getErrorMessage(errorMessage, errorCode), Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Logger2.logVerbose(logTag, "Updating the UI with Toast message");
          showToast(matchedName);
        }
      }
    }
  }
}
