/*
 * Carries out one call-related action per controller and reports the outcome through a
 * ResultListener as (action, flag, result). dispatch picks the work by the action code. 10001
 * issues a retrieve-all request. 10002 fetches the current calls and, when there are at least two,
 * consult-transfers the first onto the second. Any other code starts PersonaInfoTask in the
 * background; for 10003 that task checks the XSI session and device and records persona details in
 * preferences. Every result arrives asynchronously, from an XSI callback or from onPostExecute,
 * and never as a return value of dispatch.
 */
package org.belrito.iris.call;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.belrito.android.log.Logger2;
import com.belrito.android.xsilibrary.core.FeatureFlags;
import com.belrito.android.xsilibrary.core.ResultStatus;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;
import com.voicemanagercloud.app.android.R;

import org.belrito.iris.listeners.ResultListener;
import org.belrito.iris.util.PreferenceUtil;

import java.util.List;
import java.util.Map;

public class CallActionController {

    public static final String TAG = "p";
    private Context context;
    /**
     * Chooses the branch in dispatch. Only 10001 and 10002 have their own cases. Every other value
     * starts PersonaInfoTask, whose check does real work only for 10003; other values reach the
     * listener with a null result.
     */
    private int action;
    private ResultListener listener;
    /**
     * Never read here; passed back unchanged in every onResult call so the caller can match the
     * result to its request.
     */
    private boolean flag;
    /**
     * Written by PersonaInfoTask on a background thread, together with errorCode. errorCode starts
     * at 0, and only a non-zero code stops the persona check and returns errorMessage.
     */
    private String errorMessage;
    private int errorCode;

    public CallActionController(Context context, int action, ResultListener listener, boolean flag) {
        this.context = context;
        this.action = action;
        this.listener = listener;
        this.flag = flag;
    }

    /**
     * Returns as soon as the request is issued or the task is started. The listener hears the
     * outcome later.
     */
    public void dispatch() {
        switch (action) {
            case 10001:
                try {
                    XsiSessionManager.getInstance().callRetrieveAll(new IResultCallback() {
                        @Override
                        public void onRequestFinished(int requestId, Variant response, int statusCode, Map<String, String> params) {
                            String errorMessage = null;
                            if (null != listener) {
                                // Gives 0 when the response has no ErrorInfo or it cannot be
                                // parsed. So 111011 maps to the move-error text, any other
                                // non-zero code to the generic API error, and 0 to a null message
                                // meaning success.
                                long errorCode = parseErrorCode(response);
                                if (errorCode == 111011)
                                    errorMessage = context.getString(R.string.widget_call_move_error);
                                else if (errorCode != 0)
                                    errorMessage = context.getString(R.string.widget_call_api_error);
                                listener.onResult(action, flag, errorMessage);
                            }
                        }
                    });
                } catch (Exception e) {
                    showApiError(e);
                }
                break;
            case 10002:
                try {
                    XsiSessionManager.getInstance().getCalls(new IResultCallback() {
                        @Override
                        public void onRequestFinished(int requestId, Variant response, int statusCode, Map<String, String> params) {
                            String errorMessage = null;
                            if (null != listener) {
                                List<Variant> callList = null;
                                try {
                                    callList = response.getSubValue("Calls").getSubValue("call*/", 4).getList();
                                    if (null != callList && callList.size() != 0) {
                                        // A single call leaves nothing to transfer to, so it is
                                        // reported as a transfer error just like an empty or null
                                        // list.
                                        if (callList.size() == 1) {
                                            errorMessage = context.getString(R.string.widget_call_transfer_error);
                                        } else {
                                            // The first list entry is passed as the new call and
                                            // the second as the old one. Entries past the second
                                            // are ignored.
                                            String newCallId = callList.get(0).getSubValue("callId", 2).getString();
                                            String oldCallId = callList.get(1).getSubValue("callId", 2).getString();
                                            XsiSessionManager.getInstance().consultTransfer(newCallId, oldCallId, new IResultCallback() {
                                                @Override
                                                public void onRequestFinished(int requestId, Variant response, int statusCode, Map<String, String> params) {
                                                    // Only status 200 counts as success. Any other
                                                    // status, including an error body, gives the
                                                    // transfer-error text.
                                                    String msg = statusCode == 200 ? context.getString(R.string.widget_call_transfer_success) : context.getString(R.string.widget_call_transfer_error);
                                                    Logger2.logDebug(TAG, "onFinishedTransfer" + response);
                                                    listener.onResult(action, flag, msg);
                                                }
                                            });
                                            // Returning here leaves reporting to the transfer
                                            // callback, so the outer onResult below does not also
                                            // fire. The listener hears once, with the transfer
                                            // outcome.
                                            return;
                                        }
                                    } else {
                                        errorMessage = context.getString(R.string.widget_call_transfer_error);
                                    }
                                } catch (Exception e) {
                                    errorMessage = context.getString(R.string.widget_call_transfer_error);
                                    Log.e(TAG, e.getMessage(), e);
                                }
                                listener.onResult(action, flag, errorMessage);
                            }
                        }
                    });
                } catch (Exception e) {
                    showApiError(e);
                }
                break;
            default:
                // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
                // queuing behind them on the default serial executor.
                new PersonaInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                break;
        }
    }

    private long parseErrorCode(Variant response) {
        try {
            Variant v1 = response.getSubValue("ErrorInfo");
            if (v1 != null) {
                return v1.getSubValue("errorCode", 1).getInt();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return 0;
    }

    /**
     * Sends the generic API error text to the listener, the same text a non-zero code other than
     * 111011 produces.
     */
    private void showApiError(Exception e) {
        listener.onResult(action, flag, context.getString(R.string.widget_call_api_error));
    }

    /**
     * doInBackground runs checkPersona off the main thread. AsyncTask then hands its return value
     * to onPostExecute on the main thread.
     */
    protected class PersonaInfoTask extends AsyncTask<Void, Void, Object> {

        @Override
        protected Object doInBackground(Void... params) {
            return checkPersona(params);
        }

        /**
         * Returns null when there is nothing to report, including every action other than 10003.
         * Otherwise it returns the error message String, which becomes the listener's result.
         */
        protected Object checkPersona(Void... params) {
            if (action == 10003) {
                FeatureFlags deviceDetails = null;
                boolean sessionValid = false;
                // When there is no credentials request, sessionValid stays false and the code goes
                // on to the device check as if the session were invalid.
                try {
                    if (XsiSessionManager.getInstance().getCredentialsRequest() != null) {
                        sessionValid = XsiSessionManager.getInstance().isSessionValid(XsiSessionManager.getInstance().getCredentialsRequest());
                    }
                } catch (XsiRequestException e) {
                    // Exceptions map to codes as follows. An XSI request error keeps the server's
                    // code and message. Unauthorized or missing credentials give -2, a network
                    // problem gives -1, and any other XsiException gives -3.
                    ResultStatus errorInfo = e.getXsiError();
                    errorMessage = errorInfo.getMessage();
                    errorCode = errorInfo.getCode();
                } catch (UnauthorizedXsiException | MissingCredentialsException e) {
                    errorMessage = e.getMessage();
                    errorCode = -2;
                } catch (NetworkProblemException e) {
                    errorMessage = e.getMessage();
                    errorCode = -1;
                } catch (XsiException e) {
                    errorMessage = e.getMessage();
                    errorCode = -3;
                }
                if (errorCode != 0) {
                    return errorMessage;
                } else {
                    // A valid session stores persona value 1001 and drops any stored persona
                    // number. An invalid one falls back to the phone number saved in preferences.
                    if (!sessionValid) {
                        String persona1 = PreferenceUtil.getUserPhoneNumber(null);
                        // With no saved number nothing is stored, and the task returns null.
                        if (!TextUtils.isEmpty(persona1)) {
                            try {
                                if (XsiSessionManager.getInstance().getCredentialsRequest() != null) {
                                    deviceDetails = XsiSessionManager.getInstance().getDeviceDetail(XsiSessionManager.getInstance().getCredentialsRequest(), persona1);
                                }
                            } catch (XsiRequestException e) {
                                ResultStatus errorInfo = e.getXsiError();
                                errorMessage = errorInfo.getMessage();
                                errorCode = errorInfo.getCode();
                            }catch (  UnauthorizedXsiException | MissingCredentialsException e) {
                                errorMessage = e.getMessage();
                                errorCode = -2;
                            } catch (NetworkProblemException e) {
                                errorMessage = e.getMessage();
                                errorCode = -1;
                            } catch (XsiException e) {
                                errorMessage = e.getMessage();
                                errorCode = -3;
                            }
                            // A device lookup that fails with one of the five listed server codes
                            // falls back to the profile number. Any other error code ends the task
                            // with its message. After a failure deviceDetails is still null, so
                            // the device block below is skipped.
                            if (errorCode != 0) {
                                switch (errorCode) {
                                    case 18818:
                                    case 18825:
                                    case 18826:
                                    case 4410:
                                    case 4804:
                                        String ownPhoneNumber = null;
                                        UserProfileData profileData = XsiSessionManager.getInstance().getUserProfile();
                                        // Prefers the profile's own phone number and uses the
                                        // extension when that is empty. With neither, persona
                                        // value -1 is stored and no number is saved.
                                        if (!TextUtils.isEmpty(profileData.getOwnPhoneNumber())) {
                                            ownPhoneNumber = profileData.getOwnPhoneNumber();
                                        } else {
                                            ownPhoneNumber = profileData.getExtension();
                                        }
                                        if (!TextUtils.isEmpty(ownPhoneNumber)) {
                                            PreferenceUtil.setUserInt("KEY_PERSONA_INFORMATION", 1002);
                                            PreferenceUtil.setUserString("KEY_PERSONA_NUMBER", ownPhoneNumber);
                                        } else {
                                            PreferenceUtil.setUserInt("KEY_PERSONA_INFORMATION", -1);
                                        }
                                        break;
                                    default:
                                        return errorMessage;
                                }
                            }
                            // deviceDetails is also null when no credentials request exists. In
                            // that case nothing is stored and the task returns null.
                            if (null != deviceDetails) {
                                // An active device stores persona value 1003 with the saved
                                // number. An inactive one uses the same own-number or extension
                                // fallback as the listed error codes.
                                if (deviceDetails.isActive()) {
                                    PreferenceUtil.setUserInt("KEY_PERSONA_INFORMATION", 1003);
                                    PreferenceUtil.setUserString("KEY_PERSONA_NUMBER", persona1);
                                } else {
                                    String ownPhoneNumber = null;
                                    UserProfileData profileData = XsiSessionManager.getInstance().getUserProfile();
                                    if (!TextUtils.isEmpty(profileData.getOwnPhoneNumber())) {
                                        ownPhoneNumber = profileData.getOwnPhoneNumber();
                                    } else {
                                        ownPhoneNumber = profileData.getExtension();
                                    }
                                    if (!TextUtils.isEmpty(ownPhoneNumber)) {
                                        PreferenceUtil.setUserInt("KEY_PERSONA_INFORMATION", 1002);
                                        PreferenceUtil.setUserString("KEY_PERSONA_NUMBER", ownPhoneNumber);
                                    } else {
                                        PreferenceUtil.setUserInt("KEY_PERSONA_INFORMATION", -1);
                                    }
                                }
                            }
                        }
                    } else {
                        PreferenceUtil.setUserInt("KEY_PERSONA_INFORMATION", 1001);
                        PreferenceUtil.removeUserKey("KEY_PERSONA_NUMBER");
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            Logger2.logDebug(TAG, "OnPostExecute : " + o);
            if (null != listener) {
                // o is null or an error String. A null listener means the result is only logged.
                listener.onResult(action, flag, o);
            }
        }
    }
}
