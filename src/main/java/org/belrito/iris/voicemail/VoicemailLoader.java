/*
 * Runs voicemail server requests off the main thread for an AndroidX loader and picks the
 * operation from the loader's id. The operations are fetching the list, deleting, marking read or
 * unread, downloading the audio to a local file, and a mark-read call with no id. Callers must set
 * the voicemail id and media format through the package setters before the load starts, because
 * loadData reads them from fields. Every outcome, including library exceptions, is folded into a
 * LoadResult whose isSuccess checks for status 100. A fetched list is filtered, sorted and has
 * each sender's contact looked up before it is returned.
 */
package org.belrito.iris.voicemail;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import com.belrito.android.log.Logger2;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.core.Attachment2;
import com.belrito.android.xsilibrary.core.CallLog;
import com.belrito.android.xsilibrary.core.ResultStatus;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.voicemanagercloud.app.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.XsiSessionManager;
import org.belrito.iris.storage.FileHelper;
import org.belrito.iris.util.AppUtils;

/**
 * loadInBackground returns Object, so the consumer has to cast the result to LoadResult.
 */
public class VoicemailLoader extends AsyncTaskLoader {

    public static final String TAG = "i";

    /**
     * Target of the delete, mark and download operations; the list load never reads it.
     */
    private String voicemailId;

    /**
     * Passed to AppUtils.getVoicemailFilePath to name the downloaded file; only the download
     * branch reads it.
     */
    private int mediaFormat;

    VoicemailLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // Starts a fresh background load every time the loader starts, instead of delivering an
        // earlier result.
        forceLoad();
    }

    @Override
    public Object loadInBackground() {
        return loadData();
    }

    /**
     * Branches on getId(), and an id outside 1010 to 1015 yields null. errorCode and message start
     * neutral, and only the download branch or the exception handlers change them.
     */
    public LoadResult loadData() {
        String message = null;
        int errorCode = 0;
        LoadResult loadResult;
        int loaderId = getId();
        try {
            if (loaderId == 1010) {//LOAD voicemails
                XsiClient client;
                // Session credentials come first; when the session has none, credentials rebuilt
                // from saved data through the app's notification helper are used instead.
                XsiCredentials cred = XsiSessionManager.getInstance().getCredentialsRequest();
                if (cred == null) {
                    IrisApp app = (IrisApp) AppUtils.getAppContext();
                    cred = app.getNotificationHelper().buildSavedCredentials();
                }
                if (cred != null) {
                    client = XsiSessionManager.getInstance().getRequestManager(cred);
                    List<CallLog> vmList = client.getVoicemails();
                    // A null or empty list skips filtering and lookups but still reaches the
                    // success result below, so consumers must accept a null or empty list.
                    if (vmList != null && vmList.size() > 0) {
                        removeHiddenEntries(vmList);
                        sortList(vmList);
                        /*look up contact details of each voicemail sender */
                        for (CallLog callLog : vmList) {
                            // A user id is the preferred lookup key. The display name is the
                            // fallback and is searched as a number only when AppUtils recognises
                            // it as one.
                            String userId = callLog.getUserId();
                            if (!TextUtils.isEmpty(userId)) {
                                ContactsManager.getInstance().lookupContact(userId, ContactsManager.LookupType.USER_ID);
                            } else {
                                String number = callLog.getDisplayName();
                                if (!TextUtils.isEmpty(number)) {
                                    if (AppUtils.isPhoneNumber(number)) {
                                        // stripSeparators drops formatting so the lookup gets a
                                        // bare number, e.g. "555-0100" becomes "5550100".
                                        number = PhoneNumberUtils.stripSeparators(number);
                                        ContactsManager.getInstance().lookupContact(number, ContactsManager.LookupType.NUMBER);
                                    } else {
                                        ContactsManager.getInstance().lookupContact(number, ContactsManager.LookupType.COMBINATION_SEARCH);
                                    }
                                }
                            }
                        }
                    }
                    loadResult = new LoadResult(100, vmList);
                } else {
                    Logger2.logDebug(TAG, "XSI Credentials is null");
                    // Returns early, so the result keeps LoadResult's default errorCode of -1
                    // rather than a server code.
                    return new LoadResult(-1, "XSI Credentials is null");
                }
            } else if (loaderId == 1011 || loaderId == 1013
                    || loaderId == 1012 || loaderId == 1014
                    || loaderId == 1015) {
                if (loaderId == 1011) {
                    // The action branches read credentials only from the session, without the
                    // saved-credential fallback used by the list load.
                    XsiClient client = XsiSessionManager.getInstance().getRequestManager(XsiSessionManager.getInstance().getCredentialsRequest());
                    client.deleteVoicemail(voicemailId);
                } else if (loaderId == 1013) {
                    XsiClient client = XsiSessionManager.getInstance().getRequestManager(XsiSessionManager.getInstance().getCredentialsRequest());
                    client.markVoicemailRead(voicemailId);
                } else if (loaderId == 1012) {
                    XsiClient client = XsiSessionManager.getInstance().getRequestManager(XsiSessionManager.getInstance().getCredentialsRequest());
                    client.markVoicemailUnread(voicemailId);
                } else if (loaderId == 1014) {//DOWNLOAD VOICEMAIL
                    XsiClient client = XsiSessionManager.getInstance().getRequestManager(XsiSessionManager.getInstance().getCredentialsRequest());
                    Attachment2 voicemailAttachment = client.getVoicemailAttachment(voicemailId);
                    FileOutputStream fileOutputStream = null;
                    // Stays true unless the bytes were written, so a null attachment, null data or
                    // an IOException each end as the -1099 failure below.
                    boolean isFailed = true;
                    File voicemailFile = null;
                    try {
                        if (voicemailAttachment != null) {
                            byte b[] = voicemailAttachment.getData();
                            if (b != null) {
                                File destDir = AppUtils.getVoicemailDirectory(getContext());
                                if (destDir.exists()) {
                                    FileHelper.deleteDirectory(destDir.toString(), false);//delete previous voicemail files
                                }
                                String mimeType = voicemailAttachment.getMimeType();
                                if (!TextUtils.isEmpty(mimeType)) {
                                    // Records the lowercased MIME type under the voicemail id in a
                                    // shared AppUtils map, e.g. "Audio/WAV" becomes "audio/wav".
                                    // An empty type leaves any earlier entry for that id in place.
                                    AppUtils.mediaTypeByFile.put(voicemailId, mimeType.toLowerCase());
                                }
                                voicemailFile = new File(AppUtils.getVoicemailFilePath(getContext(), voicemailId, mediaFormat));
                                if (voicemailFile.createNewFile()) {
                                    Logger2.logDebug(TAG, "File created");
                                }
                                // The stream is opened in append mode, so the bytes land after
                                // anything already in the file.
                                fileOutputStream = new FileOutputStream(voicemailFile, true);
                                fileOutputStream.write(b);
                                isFailed = false;
                            }
                        }
                    } catch (IOException io_ex) {
                        Logger2.logException(TAG, io_ex.getMessage(), io_ex);
                        if (voicemailFile != null) {
                            // After a write error the partly written file is removed, and a failed
                            // delete is ignored.
                            if (voicemailFile.delete()) {
                                Logger2.logDebug(TAG, "File deleted");
                            }
                        }
                    } finally {
                        // Closing happens in finally so the stream is released on success and
                        // failure alike. A close error is only logged and does not change
                        // isFailed.
                        if (fileOutputStream != null) {
                            try {
                                fileOutputStream.close();
                            } catch (IOException ex) {
                                Logger2.logException(TAG, "Error in close FileInputStream", ex);
                            }
                        }
                    }
                    if (isFailed) {
                        errorCode = -1099;
                        message = getContext().getString(R.string.unable_to_download_voicemail);
                    }
                } else if (loaderId == 1015) {
                    XsiClient client = XsiSessionManager.getInstance().getRequestManager(XsiSessionManager.getInstance().getCredentialsRequest());
                    // Passes null as the id instead of voicemailId.
                    client.markVoicemailRead(null);
                }
                // Error code 1113 is accepted as success alongside 0; the -1099 download failure
                // is not.
                if (errorCode == 0 || errorCode == 1113) {
                    loadResult = new LoadResult(100);
                } else {
                    loadResult = new LoadResult(-1, message);
                }
            } else
                loadResult = null;
        } catch (XsiRequestException xsi_ex) {
            // For server-reported errors, the list load keeps the server code in its result. An
            // action load treats codes 0 and 1113 as success, as the normal path does.
            ResultStatus errorObj = xsi_ex.getXsiError();
            message = errorObj.getMessage();
            errorCode = errorObj.getCode();
            if (loaderId == 1010) {
                loadResult = new LoadResult(-1, message, errorCode);
            } else if (errorCode == 0 || errorCode == 1113) {
                loadResult = new LoadResult(100);
            } else {
                loadResult = new LoadResult(-1, message);
            }
        } catch (UnauthorizedXsiException | MissingCredentialsException unauthorized_ex) {
            // Credential problems become a plain failure carrying the exception message and no
            // server code.
            message = unauthorized_ex.getMessage();
            loadResult = new LoadResult(-1, message);
        } catch (XsiException xsi_ex) {
            message = xsi_ex.getMessage();
            loadResult = new LoadResult(-1, message);
        }
        return loadResult;
    }

    /**
     * Status 100 means success. errorCode keeps its default of -1 unless the four-argument
     * constructor is used, and only the list-load error path uses it.
     */
    public static class LoadResult {
        private int status;
        private List<CallLog> voicemails;
        private String message;
        private int errorCode = -1;

        LoadResult(int Status) {
            this.status = Status;
        }

        LoadResult(int Status, String message) {
            this.status = Status;
            this.message = message;
        }

        LoadResult(int Status, List<CallLog> voicemails) {
            this(Status);
            this.voicemails = voicemails;
        }

        LoadResult(int Status, String message, int error_code) {
            this(Status, message);
            this.errorCode = error_code;
        }

        /**
         * Null for action loads and for failures.
         */
        List<CallLog> getVoicemails() {
            return voicemails;
        }

        public boolean isSuccess() {
            return status == 100;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /**
     * Removes entries in place through the iterator, which avoids the
     * ConcurrentModificationException that removing inside a for-each loop would raise. Entries of
     * type 1024 are dropped, e.g. types [1, 1024, 2] leave [1, 2].
     */
    private void removeHiddenEntries(List<CallLog> vmList) {
        if (vmList != null) {
            Iterator<CallLog> iterator = vmList.iterator();
            while (iterator.hasNext()) {
                CallLog log = iterator.next();
                int type = log.getType();
                if (type == 1024) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Sorts in place by CallLog's own compareTo, so the order is whatever that comparison defines.
     */
    private void sortList(List<CallLog> vmList) {
        if (vmList != null && vmList.size() > 0) {
            Collections.sort(vmList);
        }
    }

    void setVoicemailId(String voicemailId) {
        this.voicemailId = voicemailId;
    }

    String getVoicemailId() {
        return voicemailId;
    }

    void setMediaFormat(int mediaFormat) {
        this.mediaFormat = mediaFormat;
    }
}
