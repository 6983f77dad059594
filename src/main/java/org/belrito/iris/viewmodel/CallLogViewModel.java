/*
 * Loads the call log on an executor thread and, for each number not yet in CallLogManager's cache,
 * works out a display name, photo id and sort text by checking the contact name cache, then local
 * contacts, then the directory. It caches what it finds and posts the log list through LiveData.
 * Numbers that stay unresolved are collected. Once the notification helper's session stream emits
 * a non-null session, loadContacts looks those numbers up in the directory asynchronously and
 * caches each hit on the main thread. cancelLoading disposes any earlier lookup, so each new
 * loadContacts call replaces the one before it.
 */
package org.belrito.iris.viewmodel;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Pair;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.List;

import com.belrito.android.log.Logger2;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.call.CallLogManager;
import org.belrito.iris.call.ContactNameCache;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.XsiSessionManager;
import org.belrito.iris.datamodel.db.CallLog;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.ContactNumber;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.AppUtils;

public class CallLogViewModel extends ViewModel {

    /**
     * Returned to callers before it has a value; it is filled by postValue from the worker thread,
     * so it can be observed straight away.
     */
    private MutableLiveData<List<CallLog>> callLogs = new MutableLiveData<>();
    /**
     * Subscription of the latest directory lookup; disposed and replaced on each loadContacts
     * call.
     */
    private io.reactivex.observers.ResourceObserver subscription;

    /**
     * Each call starts a fresh background pass and returns the same LiveData at once; the list
     * arrives later.
     */
    public MutableLiveData<List<CallLog>> loadCallLogs() {
        AppUtils.getExecutor().execute(this::resolveCallLogContacts);
        return callLogs;
    }

    /**
     * Runs on the executor thread. callerNumbers collects, without duplicates, the numbers that
     * neither the cache nor the local contacts resolved, and it is handed to the directory lookup
     * at the end.
     */
    private void resolveCallLogContacts() {
        ArrayList<String> callerNumbers = new ArrayList<>();
        List<CallLog> callLogs = CallLogManager.getInstance().getCallLogs();
        if (callLogs != null) {

            for (CallLog log : callLogs) {
                // Separators are stripped so that "555-123-4567" and "5551234567" map to the same
                // cache key.
                String displayNumber = PhoneNumberUtils.stripSeparators(log.getDisplayNumber());
                if (!TextUtils.isEmpty(displayNumber) && !CallLogManager.getInstance().isCached(displayNumber)) {
                    // We need to apply the heuristics to check the contact information
                    //1. Check if we have a cache entry for the number.
                    //2. Next lookup in the local contacts
                    //3. Finally add to the list of unknown number which needs to be resolved
                    //from directory servers if requested
                    String contactName = null;
                    String photoUri = null;
                    String sortName = null;

                    ContactNameCache.CachedContact cache = null;
                    // Short numbers such as the extension "1234", and strings that fail
                    // isPhoneNumber, skip the name cache and go straight to the local contact
                    // lookup.
                    if (displayNumber.length() <= 4 || !AppUtils.isPhoneNumber(displayNumber)) {
                        cache = null;
                    } else {
                        cache = ContactNameCache.getInstance().getContact(displayNumber);
                    }

                    // A cache hit counts only if it carries a contact id; an entry without one is
                    // handled like a miss.
                    if (cache != null && cache.getContactId() != null) {
                        // found it
                        contactName = cache.getName();
                        photoUri = cache.getPhotoUri();
                    } else {
                        Contact2 contact = ContactsManager.getInstance().findContactByNumber(displayNumber);
                        // Check if the contact is to be resolved with a directory server instead
                        if (contact != null && contact.getContactNumberList() != null) {
                            // When a number of type 3 equals the call's number, the directory
                            // entry replaces the local contact. If the directory has no entry,
                            // contact becomes null, so the number is queued below. Iteration
                            // continues over the original contact's number list even after contact
                            // is set to null.
                            for (ContactNumber number : contact.getContactNumberList()) {
                                if (number.getType() == 3) {
                                    if (displayNumber.equalsIgnoreCase(number.getAddress())) {
                                        // Attempt to find the entry in the directory
                                        DirectoryEntry directoryEntry = XsiSessionManager.getInstance().findDirectoryContact(displayNumber);
                                        if (directoryEntry != null) {
                                            // Convert the directory entry to dbcontact for cache and
                                            // retrieval
                                            contact = ContactsManager.getInstance().toDbContact(directoryEntry);
                                            break;
                                        }
                                        contact = null;
                                    }
                                }
                            }
                        }

                        // The contains check keeps a number from being queued twice when it
                        // appears in several log entries.
                        if (contact == null && !callerNumbers.contains(displayNumber)) {
                            callerNumbers.add(displayNumber);
                        }

                        if (contact != null) {
                            // Create the contact display name here itself, so it will be in cached
                            // for the adapter to use
                            contactName = AppUtils.getDbDefaultDisplayName(contact);
                            photoUri = contact.getResolvedImpId();
                            sortName = AppUtils.getDbContactDisplayName(contact);

                            // check for the imp id. if so, cache the record here itself
                            if (!TextUtils.isEmpty(photoUri)) {
                                // A vCard fetch is scheduled only when the database exists and has
                                // no vCard for this id; a null database means no fetch.
                                DatabaseManager databaseManager =
                                        ((IrisApp) AppUtils.getAppContext().getApplicationContext())
                                                .getDatabase();
                                if (databaseManager != null &&
                                        databaseManager.findVCard(photoUri) == null) {
                                    HttpManager.getInstance().scheduleVCardFetch(photoUri);
                                }
                            }
                        }
                    }

                    if (TextUtils.isEmpty(contactName)) {
                        // Without a contact name, the name carried by the log entry is used.
                        contactName = log.getDisplayName();
                    }

                    // Additional check to set the display name to number in case if the contact
                    // has default names
                    if (TextUtils.isEmpty(contactName)
                            || "Unavailable".equalsIgnoreCase(contactName)
                            || "Unknown".equalsIgnoreCase(contactName)
                            || "Anonymous".equalsIgnoreCase(contactName)
                            || "Private".equalsIgnoreCase(contactName)) {
                        // No information available..if we have a number, use the number and
                        // contact method details
                        if (AppUtils.isPhoneNumber(displayNumber)) {
                            // Placeholder names such as "Unknown" or "Private" are replaced by the
                            // number only when it passes isPhoneNumber; otherwise the placeholder
                            // stays. The sort text then becomes the number's alphabet section.
                            contactName = displayNumber;
                            // For phone numbers
                            sortName = AppUtils.getAlphabetSection(displayNumber);
                        }
                    }

                    // When neither a contact nor a phone number set the sort text, it falls back
                    // to the initials of this display name, so avatars show letters rather than
                    // digits.
                    String displayName = AppUtils.getCallerDisplayName(contactName);

                    // Create the avatar here
                    if (TextUtils.isEmpty(sortName)) {
                        // Do not pass the number, for the avatar. Always use alphabets
                        sortName = AppUtils.getInitialsForNames(displayName, null);
                    }

                    // Entries whose display name is empty are not cached, so they are looked at
                    // again on the next load.
                    if (!TextUtils.isEmpty(displayName)) {
                        CallLogManager.getInstance().cacheCallerInfo(displayNumber, displayName, photoUri, sortName);
                    }
                }
            }

            ((IrisApp) AppUtils.getAppContext())
                    .getNotificationHelper()
                    .getXsiSessionStream()
                    .flatMap(xsiSessionDirectory -> {
                        // Directory lookups start only after a non-null session has supplied
                        // credentials; a null session leaves the queued numbers unresolved. The
                        // chain always emits true, and consumeResult ignores it.
                        if (xsiSessionDirectory != null) {
                            XsiSessionManager.getInstance().setCredentials(xsiSessionDirectory);
                            loadContacts(callerNumbers);
                        }
                        return Observable.just(true);
                    })
                    .subscribeOn(((IrisApp) AppUtils.getAppContext()).getNotificationHelper().scheduler())
                    .subscribe(result -> consumeResult(result),
                            error -> logError(error));
        }

        // The list is posted even when getCallLogs returned null, so observers can receive null.
        // It is posted without waiting for the directory lookups, which only update the caller
        // cache. The this. prefix is needed because a local variable shadows the field.
        this.callLogs.postValue(callLogs);
    }

    /**
     * Receives the chain's constant true and does nothing with it.
     */
    private static void consumeResult(Boolean isRegistered) throws Exception {
    }

    /**
     * Errors from the session stream are only logged; the call log has already been posted at that
     * point.
     */
    private static void logError(Throwable t) throws Exception {
        Logger2.logVerbose("CallLogViewModel", "Either username or password is empty,so launching the LoginActivity");
    }

    /**
     * Turns each queued number into a pair of the converted directory contact (or null) and the
     * number, drops pairs without a contact, runs the lookups on the io scheduler and caches the
     * results on the main thread.
     */
    public void loadContacts(List<String> searchList) {

        // Disposing first stops an earlier lookup from caching into the same entries while this
        // one runs.
        cancelLoading();

        subscription = (io.reactivex.observers.ResourceObserver) Observable.fromIterable(searchList)
                .flatMap(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        String number = (String) o;
                        return toContactPair(number);
                    }

                    public ObservableSource<Pair<Contact2, String>> toContactPair(String number) throws Exception {
                        // The directory's contact list is tried first; lookupContactByNumber is
                        // only the fallback when that finds nothing.
                        DirectoryEntry directoryEntry = XsiSessionManager.getInstance().findDirectoryContact(number);
                        if (directoryEntry == null) {
                            directoryEntry = XsiSessionManager.getInstance().lookupContactByNumber(number);
                        }

                        Contact2 contact = null;
                        if (directoryEntry != null) {
                            contact = ContactsManager.getInstance().toDbContact(directoryEntry);
                        }

                        // A pair with a null contact is still emitted, so the filter below is what
                        // removes misses.
                        return Observable.just(new Pair<>(contact, number));
                    }
                })
                .filter(new Predicate() {
                    @Override
                    public boolean test(Object pair) throws Exception {
                        return hasContact((Pair<Contact2, String>) pair);
                    }

                    public boolean hasContact(Pair<Contact2, String> pair) throws Exception {
                        return pair.first != null;
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeWith(new io.reactivex.observers.ResourceObserver() {


                    @Override
                    public void onNext(Object o) {
                        showContact((Pair<Contact2, String>) o);
                    }

                    public void showContact(Pair<Contact2, String> pair) {
                        Contact2 contact = pair.first;
                        String number = pair.second;
                        String displayName = null;
                        String displayLetters = null;
                        String photoUri = null;

                        Logger2.logDebug("CallLogViewModel", "Found the contact for " + number);

                        // Cache the contact
                        ContactsManager.getInstance().cacheContact(contact, number);


                        displayName = AppUtils.getDbDefaultDisplayName(contact);
                        photoUri = contact.getResolvedImpId();

                        displayLetters = AppUtils.getDbContactDisplayName(contact);

                        // check for the imp id. if so, cache the record here itself
                        if (!TextUtils.isEmpty(photoUri)) {
                            // Unlike the call-log pass, this schedules the vCard fetch without
                            // checking the database for an existing vCard first.
                            HttpManager.getInstance().scheduleVCardFetch(photoUri);
                        }

                        if (!TextUtils.isEmpty(displayName)) {
                            // Only a non-empty display name updates the caller cache; otherwise
                            // the number keeps whatever entry it had.
                            CallLogManager.getInstance().cacheCallerInfo(number, displayName, photoUri, displayLetters);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // By Rx rules an error ends the stream, so any numbers not yet processed
                        // get no lookup in this run.
                        Logger2.logDebug("CallLogViewModel", "onError" + e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        Logger2.logDebug("CallLogViewModel", "onComplete");
                    }
                });
    }


    /**
     * Does nothing if no lookup was started or the last one is already disposed.
     */
    public void cancelLoading() {
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
    }
}
