package org.belrito.iris.call;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LruCache;

import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.belrito.android.xsilibrary.directory.DirectoryListener;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.PhoneNumbers;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.ContactAddress2;
import org.belrito.iris.datamodel.db.ContactBundle;
import org.belrito.iris.datamodel.db.ContactDetail;
import org.belrito.iris.datamodel.db.ContactNumber;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.datamodel.db.SubscriberDetails;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.StateListener;
import org.belrito.iris.http.UCaaSManager;
import org.belrito.iris.listeners.ContactsListener;
import org.belrito.iris.listeners.ListCallback;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.SAXParserFactory;

/**
 * The contacts of the signed-in user: the stored contacts (database), the directories on the server
 * (XSI, UCaaS), favorites, groups, vCards and the contact storage kept on the messaging gateway.
 */
public class ContactsManager {

    private static final String TAG = "ContactsManager";
    private static final int PAGE_SIZE = 50;
    private static ContactsManager instance;

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    final Object syncLock = new Object();
    final Context context;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final LruCache<String, Contact2> contactCache = new LruCache<>(500);
    private final LruCache<String, Contact2> lookupCache = new LruCache<>(200);
    private final List<ContentObserver> observers = new CopyOnWriteArrayList<>();
    private final Map<Integer, SearchManager2> searchManagers = new java.util.HashMap<>();
    private final ArrayList<DirectoryEntry> savedContacts = new ArrayList<>();
    private DirectoryEntry currentUser;

    /** How a lookup key is matched. */
    public enum LookupType {
        USER_ID, NUMBER, IMP_ID, COMBINATION_SEARCH
    }

    /** Paging over the saved contacts: how many there are and how many are shown. */
    public static class PageCounter {
        private final int total;
        private int loadedCount;

        public PageCounter(int total) {
            this.total = total;
        }

        public boolean hasMore() {
            return loadedCount < total;
        }

        public int nextPage() {
            return loadedCount;
        }

        public int getLoadedCount() {
            return loadedCount;
        }

        public void setLoadedCount(int loadedCount) {
            this.loadedCount = loadedCount;
        }
    }

    /** One directory search (a query over some directories), fetched page by page. */
    public class SearchManager2 {
        private final int mode;
        private String query;
        private List<DirectoryType> sources = Collections.emptyList();
        private ContactsListener listener;
        private final Map<DirectoryType, Integer> expected = new EnumMap<>(DirectoryType.class);
        private final Map<DirectoryType, Integer> loaded = new EnumMap<>(DirectoryType.class);
        private final Map<DirectoryType, Boolean> more = new EnumMap<>(DirectoryType.class);

        SearchManager2(int mode) {
            this.mode = mode;
        }

        public synchronized void clearProgress() {
            expected.clear();
            loaded.clear();
            more.clear();
        }

        public synchronized boolean hasMoreResults() {
            return more.containsValue(Boolean.TRUE);
        }

        public void loadMoreResults() {
            executor.execute(this::fetchPage);
        }

        public synchronized int totalLoaded() {
            int n = 0;
            for (int v : loaded.values()) {
                n += v;
            }
            return n;
        }

        public synchronized int totalExpected() {
            int n = 0;
            for (int v : expected.values()) {
                n += v;
            }
            return n;
        }

        public synchronized int totalExpectedForSource(DirectoryType type) {
            Integer n = expected.get(type);
            return n == null ? 0 : n;
        }

        public synchronized int totalLoadedForSource(DirectoryType type) {
            Integer n = loaded.get(type);
            return n == null ? 0 : n;
        }

        void start(String query, List<DirectoryType> sources, ContactsListener listener) {
            this.query = query;
            this.sources = sources;
            this.listener = listener;
            clearProgress();
            for (DirectoryType type : sources) {
                more.put(type, true);
            }
            loadMoreResults();
        }

        private void fetchPage() {
            ArrayList<DirectoryEntry> results = new ArrayList<>();
            for (DirectoryType type : sources) {
                if (!Boolean.TRUE.equals(more.get(type))) {
                    continue;
                }
                int offset = totalLoadedForSource(type);
                List<DirectoryEntry> page = searchSource(type, query, offset);
                synchronized (this) {
                    loaded.put(type, offset + page.size());
                    more.put(type, page.size() >= PAGE_SIZE);
                    expected.put(type, page.size() >= PAGE_SIZE ? offset + page.size() + 1 : offset + page.size());
                }
                results.addAll(page);
            }
            if (mode == 3) {
                synchronized (savedContacts) {
                    savedContacts.addAll(results);
                }
            }
            if (listener != null) {
                listener.onContactsLoaded(results, query);
            }
        }
    }

    private ContactsManager(Context context) {
        this.context = context;
    }

    public static synchronized ContactsManager getInstance() {
        if (instance == null) {
            instance = new ContactsManager(AppUtils.getAppContext());
        }
        return instance;
    }

    public static synchronized void reset() {
        if (instance != null) {
            instance.executor.shutdownNow();
        }
        instance = null;
    }

    private DatabaseManager db() {
        return ((IrisApp) context.getApplicationContext()).getDatabase();
    }

    // ---- observers

    public void registerObserver(ContentObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void unregisterObserver(ContentObserver observer) {
        observers.remove(observer);
    }

    public void notifyAllContactsChanged() {
        for (ContentObserver observer : observers) {
            observer.dispatchChange(false, null);
        }
    }

    // ---- the current user

    public DirectoryEntry getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(DirectoryEntry entry) {
        currentUser = entry;
    }

    public boolean isCurrentUser(DirectoryEntry entry) {
        if (entry == null || currentUser == null) {
            return false;
        }
        return TextUtils.equals(entry.getId(), currentUser.getId())
                || (!TextUtils.isEmpty(entry.getImpId()) && entry.getImpId().equalsIgnoreCase(currentUser.getImpId()));
    }

    /** The signed-in user's own directory entry, looked up by the user name. */
    public DirectoryEntry getOwnUser() {
        String username = HttpManager.getInstance().getUsername();
        DirectoryEntry entry = fetchUserFromServer(username);
        if (entry == null) {
            entry = new DirectoryEntry();
            entry.setId(username);
            entry.setImpId(username);
        }
        return entry;
    }

    // ---- cache

    public void cacheContact(Contact2 contact, String key) {
        if (contact != null && key != null) {
            contactCache.put(key.toLowerCase(), contact);
        }
    }

    public void cacheUserContact(DirectoryEntry entry, String key) {
        cacheContact(toDbContact(entry), key);
    }

    public Contact2 getCachedContact(String key) {
        return key == null ? null : contactCache.get(key.toLowerCase());
    }

    public void clearContactCache() {
        contactCache.evictAll();
        lookupCache.evictAll();
    }

    public void updateCacheAfterEdit(Contact2 contact) {
        for (String key : new String[]{contact.getContactId(), contact.getResolvedImpId(), contact.getPrimaryNumber()}) {
            if (key != null && getCachedContact(key) != null) {
                cacheContact(contact, key);
            }
        }
        notifyAllContactsChanged();
    }

    // ---- finding contacts

    public Contact2 findContactById(String contactId) {
        if (TextUtils.isEmpty(contactId)) {
            return null;
        }
        Contact2 contact = getCachedContact(contactId);
        if (contact == null && db() != null) {
            contact = db().findContact(contactId, false);
            if (contact == null) {
                contact = db().findContactByJid(contactId);
            }
            cacheContact(contact, contactId);
        }
        return contact;
    }

    public Contact2 findContactByImpId(String impId) {
        if (TextUtils.isEmpty(impId) || db() == null) {
            return null;
        }
        Contact2 contact = getCachedContact(impId);
        if (contact == null) {
            contact = db().findContactByJid(impId);
            cacheContact(contact, impId);
        }
        return contact;
    }

    public Contact2 findContactByNumber(String number) {
        if (TextUtils.isEmpty(number) || db() == null) {
            return null;
        }
        Contact2 contact = db().findContactByNumber(AppUtils.stripPhoneSeparators(number));
        return contact != null ? contact : db().findContact(number, true);
    }

    public Contact2 findContactByPrivateId(String privateId) {
        if (TextUtils.isEmpty(privateId) || db() == null) {
            return null;
        }
        for (Contact2 contact : db().getAllContacts()) {
            if (privateId.equals(contact.getPrivateId())) {
                return contact;
            }
        }
        return null;
    }

    /** A contact by IM address, number or extension. */
    public Contact2 findContact(String key) {
        Contact2 contact = findContactByImpId(key);
        return contact != null ? contact : findContactByNumber(key);
    }

    public Contact2 findContact(PhoneNumbers numbers) {
        Contact2 contact = findContactByNumber(numbers.getWork());
        contact = contact != null ? contact : findContactByNumber(numbers.getHome());
        // a phone contact not stored: the profile's record is made from its number (as getSmsContact's)
        return contact != null || TextUtils.isEmpty(numbers.getNumber()) ? contact : createContactFromNumber(numbers.getNumber());
    }

    public Contact2 findContactInDatabase(String jid) {
        return db() == null ? null : db().findContactByJid(jid);
    }

    public Contact2 findFirstContactByKey(String key) {
        Contact2 contact = findContactById(key);
        if (contact == null && db() != null) {
            List<Contact2> found = db().searchContactsAll(key);
            contact = found == null || found.isEmpty() ? null : found.get(0);
        }
        return contact;
    }

    public Contact2 getContact(String key) {
        return findFirstContactByKey(key);
    }

    public Contact2 getSmsContact(String contactId) {
        Contact2 contact = findContactById(contactId);
        return contact != null ? contact : createContactFromNumber(contactId);
    }

    public Contact2 reloadContact(String contactId) {
        contactCache.remove(contactId.toLowerCase());
        return findContactById(contactId);
    }

    /** A contact looked up by key and remembered; searched in the directory when not stored. */
    public Contact2 lookupContact(String key, LookupType type) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        Contact2 contact = lookupCache.get(type + key);
        if (contact != null) {
            return contact;
        }
        switch (type) {
            case NUMBER:
                contact = findContactByNumber(key);
                break;
            case IMP_ID:
            case USER_ID:
                contact = findContactByImpId(key);
                break;
            default:
                contact = findContact(key);
                break;
        }
        if (contact == null) {
            DirectoryEntry entry = type == LookupType.NUMBER || type == LookupType.COMBINATION_SEARCH
                    ? XsiSessionManager.getInstance().findDirectoryContact(key) : fetchUserFromServer(key);
            contact = entry == null ? null : toDbContact(entry);
        }
        if (contact != null) {
            lookupCache.put(type + key, contact);
        }
        return contact;
    }

    public void lookupContactAsync(String key, LookupType type, boolean notify) {
        executor.execute(() -> {
            if (lookupContact(key, type) != null && notify) {
                mainHandler.post(this::notifyAllContactsChanged);
            }
        });
    }

    /** The user with this id in the directories (blocking). */
    public DirectoryEntry fetchUserFromServer(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        for (DirectoryType type : getDirectoryTypes()) {
            for (DirectoryEntry entry : searchSource(type, userId, 0)) {
                if (userId.equalsIgnoreCase(entry.getId()) || userId.equalsIgnoreCase(entry.getImpId())
                        || userId.equalsIgnoreCase(entry.getEmailAddress())) {
                    return entry;
                }
            }
        }
        return null;
    }

    public DirectoryEntry resolveContactUser(DirectoryEntry entry) {
        if (entry == null || !TextUtils.isEmpty(entry.getImpId())) {
            return entry;
        }
        DirectoryEntry found = fetchUserFromServer(entry.getId());
        return found != null ? found : entry;
    }

    public DirectoryEntry findDirectoryEntry(Contact2 contact) {
        return toDirectoryEntry(contact);
    }

    public ContactNumber findFieldByType(Contact2 contact, int type) {
        List<ContactNumber> numbers = contact.getContactNumberList();
        if (numbers != null) {
            for (ContactNumber number : numbers) {
                if (number.getType() != null && number.getType() == type) {
                    return number;
                }
            }
        }
        return null;
    }

    // ---- conversions

    public Contact2 createContactFromNumber(String number) {
        String id = AppUtils.stripPhoneSeparators(number);
        Contact2 contact = new Contact2(null, null, String.valueOf(System.currentTimeMillis()), null, null, id,
                number, id, null, null, 0);
        List<ContactNumber> numbers = new ArrayList<>();
        numbers.add(new ContactNumber(id, number, null, null, 0, 2, true, null, id));
        contact.setContactNumberList(numbers);
        // an unstored contact carries its (empty) address: its getter would ask the database
        ContactAddress2 address = new ContactAddress2();
        address.setContactId(id);
        contact.setContactAddress(address);
        return contact;
    }

    public Contact2 toDbContact(DirectoryEntry entry) {
        if (entry == null) {
            return null;
        }
        String id = !TextUtils.isEmpty(entry.getId()) ? entry.getId()
                : !TextUtils.isEmpty(entry.getImpId()) ? entry.getImpId() : entry.getNumber();
        Contact2 contact = new Contact2(entry.getFirstName(), entry.getLastName(),
                String.valueOf(System.currentTimeMillis()), entry.getImpId(), entry.getEmailAddress(),
                entry.getNumber(), entry.getDisplayName(), id, id, entry.getId(), 1);
        List<ContactNumber> numbers = new ArrayList<>();
        addNumber(numbers, entry.getNumber(), 2, true, id);
        addNumber(numbers, entry.getMobile(), 8, false, id);
        addNumber(numbers, entry.getExtension(), 4, false, id);
        contact.setContactNumberList(numbers);
        ContactAddress2 address = new ContactAddress2();
        address.setCity(entry.getCity());
        address.setState(entry.getState());
        address.setPostalCode(entry.getZip());
        address.setCountry(entry.getCountry());
        address.setContactId(id);
        // an unstored contact carries its address and details (its getters would ask the database)
        contact.setContactAddress(address);
        contact.setContactDetail(new ContactDetail(entry.getDepartment(), entry.getHgFirstName(), entry.getHgLastName(),
                true, entry.getLocation(), null, entry.getTitle(), entry.getId(), null, id));
        SubscriberDetails details = new SubscriberDetails();
        details.setContactId(id);
        contact.setSubscriberDetails(details);
        return contact;
    }

    private static void addNumber(List<ContactNumber> numbers, String value, int type, boolean isDefault, String id) {
        if (!TextUtils.isEmpty(value)) {
            numbers.add(new ContactNumber(value, value, null, null, 0, type, isDefault, null, id));
        }
    }

    public Contact2 toDbContact(PhoneNumbers numbers) {
        Contact2 contact = createContactFromNumber(!TextUtils.isEmpty(numbers.getWork()) ? numbers.getWork()
                : numbers.getHome());
        if (!TextUtils.isEmpty(numbers.getWork()) && !TextUtils.isEmpty(numbers.getHome())) {
            addNumber(contact.getContactNumberList(), numbers.getHome(), 1, false, contact.getContactId());
        }
        return contact;
    }

    public DirectoryEntry toDirectoryEntry(Contact2 contact) {
        if (contact == null) {
            return null;
        }
        DirectoryEntry entry = new DirectoryEntry();
        entry.setId(contact.getUserId() != null ? contact.getUserId() : contact.getContactId());
        entry.setFirstName(contact.getFirstname());
        entry.setLastName(contact.getLastname());
        entry.setDisplayName(contact.getDisplayName());
        entry.setImpId(contact.getResolvedImpId());
        entry.setEmailAddress(contact.getEmailId());
        entry.setNumber(AppUtils.findNumber(contact, 2, true));
        entry.setMobile(AppUtils.findNumber(contact, 8, true));
        entry.setExtension(AppUtils.findNumber(contact, 4, true));
        if (TextUtils.isEmpty(entry.getNumber())) {
            entry.setNumber(contact.getPrimaryNumber());
        }
        ContactAddress2 address = contact.getContactAddress();
        if (address != null) {
            entry.setCity(address.getCity());
            entry.setState(address.getState());
            entry.setZip(address.getPostalCode());
            entry.setCountry(address.getCountry());
        }
        return entry;
    }

    /** The stored contact as a directory entry, with the favorite's stored details. */
    public DirectoryEntry loadFavoriteContacts(Contact2 contact) {
        Contact2 stored = contact.getContactId() != null ? findContactById(contact.getContactId()) : null;
        return toDirectoryEntry(stored != null ? stored : contact);
    }

    public DirectoryEntry loadFavoriteContacts(DirectoryEntry entry) {
        Contact2 stored = findContactByImpId(entry.getImpId());
        return stored != null ? toDirectoryEntry(stored) : entry;
    }

    /** The stored contact if there is one, else the entry made from it. */
    public DirectoryEntry toDbContactOrEntry(Contact2 contact) {
        return loadFavoriteContacts(contact);
    }

    /**
     * The users as directory entries: stored contacts are converted, directory entries (the enterprise
     * directory cache) are stored as contacts.
     */
    public ArrayList<DirectoryEntry> toUserModels(List<?> items) {
        ArrayList<DirectoryEntry> entries = new ArrayList<>();
        List<Contact2> contacts = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof Contact2) {
                entries.add(toDirectoryEntry((Contact2) item));
            } else if (item instanceof DirectoryEntry) {
                entries.add((DirectoryEntry) item);
                contacts.add(toDbContact((DirectoryEntry) item));
            }
        }
        if (!contacts.isEmpty() && db() != null) {
            db().saveContacts(contacts, false);
        }
        return entries;
    }

    public String formatAddressLine(DirectoryEntry entry) {
        return joinNonEmpty(", ", entry.getAddressLine1(), entry.getAddressLine2(), entry.getCity(), entry.getState(),
                entry.getZip(), entry.getCountry());
    }

    public String formatPostalAddress(Contact2 contact) {
        ContactAddress2 address = contact.getContactAddress();
        return address == null ? "" : joinNonEmpty(", ", address.getCity(), address.getRegion(), address.getState(),
                address.getPostalCode(), address.getCountry());
    }

    private static String joinNonEmpty(String separator, String... parts) {
        List<String> present = new ArrayList<>();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                present.add(part.trim());
            }
        }
        return TextUtils.join(separator, present);
    }

    public void sortUsers(List<DirectoryEntry> entries) {
        Collections.sort(entries, (a, b) -> AppUtils.getDefaultDisplayName(a)
                .compareToIgnoreCase(AppUtils.getDefaultDisplayName(b)));
    }

    // ---- saving

    public void saveContact(Contact2 contact) {
        if (db() != null) {
            db().saveContact(contact);
        }
        cacheContact(contact, contact.getContactId());
    }

    public void saveContact(DirectoryEntry entry, String key) {
        Contact2 contact = toDbContact(entry);
        saveContact(contact);
        cacheContact(contact, key);
    }

    /** Stores the contacts, returning the id of the first. */
    public String insertContacts(ArrayList<Contact2> contacts) {
        if (db() != null) {
            db().saveContacts(contacts, false);
        }
        return contacts.isEmpty() ? null : contacts.get(0).getContactId();
    }

    public void clearBwUserId(Contact2 contact) {
        contact.setUserId(null);
        saveContact(contact);
    }

    /** Changes the personal number of a contact in the contact storage on the server. */
    public void updatePersonalContact(Contact2 contact, String phoneNumber, String headerXml, StateListener callback) {
        executor.execute(new ContactsXmlSyncTask(this, contact, phoneNumber, headerXml, callback));
    }

    // ---- favorites

    public boolean isFavoriteContact(String contactId) {
        return db() != null && db().isFavoriteByContactId(contactId);
    }

    /** By the contact's own id (CONTACT_ID column). */
    public boolean isFavoriteById(String contactId) {
        return db() != null && db().isFavoriteByJid(contactId);
    }

    /** By the contact's private id, the key favorites are stored under. */
    public boolean isFavoritePrivateId(String privateId) {
        return db() != null && db().isFavoriteByContactId(privateId);
    }

    public void setFavorite(DirectoryEntry entry, boolean favorite, StateListener listener) {
        syncFavorite(toDbContact(entry), favorite, listener);
    }

    public void setFavorite(PhoneNumbers numbers, boolean favorite, StateListener listener) {
        syncFavorite(toDbContact(numbers), favorite, listener);
    }

    public void syncFavoritesAsync(DirectoryEntry entry, boolean favorite, StateListener listener) {
        setFavorite(entry, favorite, listener);
    }

    public void syncFavoritesAsync(PhoneNumbers numbers, boolean favorite, StateListener listener) {
        setFavorite(numbers, favorite, listener);
    }

    private void syncFavorite(Contact2 contact, boolean favorite, StateListener listener) {
        executor.execute(() -> {
            boolean ok;
            if (favorite) {
                saveContact(contact);
                ok = db().addFavorite(contact.getContactId());
            } else {
                ok = db().removeFavoriteById(contact.getContactId());
            }
            mainHandler.post(() -> {
                notifyAllContactsChanged();
                if (listener != null) {
                    listener.onResult(ok ? 200 : 300);
                }
            });
        });
    }

    // ---- groups

    public void loadGroups(ListCallback<Group> callback) {
        executor.execute(() -> {
            List<Group> groups = db() == null ? new ArrayList<>() : db().getGroups();
            mainHandler.post(() -> callback.onListLoaded(groups));
        });
    }

    /** Refreshes the group memberships of the contact from the database. */
    public void loadGroups(Contact2 contact) {
        if (db() != null && contact != null) {
            db().replaceGroupMembers(contact, db().getGroupsContaining(contact.getPrivateId()));
        }
    }

    public void loadGroupMembers(String groupId, ListCallback<Group> callback) {
        executor.execute(() -> {
            List<Group> groups = db() == null ? new ArrayList<>() : db().getGroupsById(groupId);
            mainHandler.post(() -> callback.onListLoaded(groups));
        });
    }

    public List<Group> getGroups(String contactPrivateId) {
        return db() == null ? new ArrayList<>() : db().getGroupsContaining(contactPrivateId);
    }

    public List<Group> getGroupsForContact(String contactPrivateId) {
        return getGroups(contactPrivateId);
    }

    public List<Group> getContactGroups(String contactPrivateId) {
        return getGroups(contactPrivateId);
    }

    public void addGroup(String name, StateListener listener) {
        Group group = new Group();
        group.setGroupId(UUID.randomUUID().toString());
        group.setName(name);
        group.setOrder(db() == null ? 0 : db().getGroups().size());
        runGroupChange(() -> db().saveGroup(group), listener);
    }

    public void renameGroup(String name, String groupId, StateListener listener) {
        runGroupChange(() -> {
            for (Group group : db().getGroupsById(groupId)) {
                group.setName(name);
                db().saveGroup(group);
            }
        }, listener);
    }

    public void deleteGroup(String groupId, StateListener listener) {
        runGroupChange(() -> {
            for (Group group : db().getGroupsById(groupId)) {
                db().deleteGroupMembersOf(groupId);
                db().deleteGroup(group);
            }
        }, listener);
    }

    public void setGroupMembers(String groupId, Collection<Contact2> contacts, StateListener listener) {
        runGroupChange(() -> {
            db().deleteGroupMembersOf(groupId);
            List<GroupMember> members = new ArrayList<>();
            for (Contact2 contact : contacts) {
                saveContact(contact);
                GroupMember member = new GroupMember();
                member.setContactId(contact.getPrivateId());
                member.setMemberJid(groupId);
                members.add(member);
            }
            db().saveGroupMembers(members);
        }, listener);
    }

    public void updateContactGroups(DirectoryEntry entry, List<Group> groups, StateListener listener) {
        Contact2 contact = toDbContact(entry);
        runGroupChange(() -> {
            saveContact(contact);
            db().replaceGroupMembers(contact, groups);
        }, listener);
    }

    private void runGroupChange(Runnable change, StateListener listener) {
        executor.execute(() -> {
            int status = 200;
            try {
                change.run();
            } catch (RuntimeException e) {
                Logger2.logException(TAG, e.getMessage(), e);
                status = 300;
            }
            int result = status;
            mainHandler.post(() -> {
                notifyAllContactsChanged();
                if (listener != null) {
                    listener.onResult(result);
                }
            });
        });
    }

    // ---- vCards

    public VCardBean getVCardBean(String jid) {
        return db() == null || jid == null ? null : db().findVCard(jid);
    }

    public void initializeVCards(List<VCardBean> vCards, boolean notify) {
        if (db() != null && vCards != null) {
            for (VCardBean vCard : vCards) {
                db().saveVCard(vCard).waitForCompletion();
            }
        }
        if (notify) {
            mainHandler.post(this::notifyAllContactsChanged);
        }
    }

    /** The vCard as the gateway takes it: base64 of its fields (the room, conference and platform the callers set). */
    public String encodeVCard(VCardBean vCard) {
        String text = vCard == null ? "" : new com.google.gson.Gson().toJson(vCard);
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    // ---- contact storage (the personal contacts, groups and favorites kept on the gateway)

    /** Parses the contact storage XML: contact (id, display_name, communication type=...) and group (member). */
    public ContactBundle parseContactStorage(String xml) throws Exception {
        if (TextUtils.isEmpty(xml)) {
            return null;
        }
        List<Contact2> contacts = new ArrayList<>();
        List<Group> groups = new ArrayList<>();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.newSAXParser().parse(new InputSource(new StringReader(xml)), new DefaultHandler() {
            private Contact2 contact;
            private Group group;
            private String communicationType;
            private final StringBuilder text = new StringBuilder();

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                text.setLength(0);
                if ("contact".equalsIgnoreCase(qName)) {
                    String id = attributes.getValue("id");
                    contact = new Contact2(null, null, attributes.getValue("timestamp"), null, null, null, null, id, id,
                            null, 2);
                    contact.setContactNumberList(new ArrayList<>());
                } else if ("communication".equalsIgnoreCase(qName)) {
                    communicationType = attributes.getValue("type");
                } else if ("group".equalsIgnoreCase(qName)) {
                    group = new Group();
                    group.setGroupId(attributes.getValue("id"));
                    group.setName(attributes.getValue("name"));
                    group.setOrder(groups.size());
                    group.setMembers(new ArrayList<>());
                } else if ("member".equalsIgnoreCase(qName) && group != null) {
                    GroupMember member = new GroupMember();
                    member.setContactId(attributes.getValue("id"));
                    member.setMemberJid(group.getGroupId());
                    group.getMembers().add(member);
                }
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                text.append(ch, start, length);
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                String value = text.toString().trim();
                if (contact != null && "display_name".equalsIgnoreCase(qName)) {
                    contact.setDisplayName(value);
                } else if (contact != null && "first_name".equalsIgnoreCase(qName)) {
                    contact.setFirstname(value);
                } else if (contact != null && "last_name".equalsIgnoreCase(qName)) {
                    contact.setLastname(value);
                } else if (contact != null && "communication".equalsIgnoreCase(qName) && !value.isEmpty()) {
                    if ("email".equalsIgnoreCase(communicationType)) {
                        contact.setEmailId(value);
                    } else if ("im".equalsIgnoreCase(communicationType)) {
                        contact.setImpId(value);
                    } else {
                        int type = "mobile_phone".equalsIgnoreCase(communicationType) ? 8
                                : "home_phone".equalsIgnoreCase(communicationType) ? 0 : 2;
                        addNumber(contact.getContactNumberList(), value, type, contact.getContactNumberList().isEmpty(),
                                contact.getContactId());
                        if (contact.getPrimaryNumber() == null) {
                            contact.setPrimaryNumber(value);
                        }
                    }
                } else if ("contact".equalsIgnoreCase(qName) && contact != null) {
                    contacts.add(contact);
                    contact = null;
                } else if ("group".equalsIgnoreCase(qName) && group != null) {
                    groups.add(group);
                    group = null;
                }
                text.setLength(0);
            }
        });
        AppUtils.saveContactStorage(xml.getBytes(StandardCharsets.UTF_8));
        ContactBundle bundle = new ContactBundle();
        bundle.setContacts(contacts);
        bundle.setGroups(groups);
        return bundle;
    }

    public void saveContactStorage(ContactBundle bundle) {
        DatabaseManager db = db();
        if (db == null) {
            return;
        }
        db.saveContacts(bundle.getContacts(), true);
        if (bundle.getGroups() != null) {
            db.saveGroups(bundle.getGroups());
            for (Group group : bundle.getGroups()) {
                db.deleteGroupMembersOf(group.getGroupId());
                db.saveGroupMembers(group.getMembers());
            }
        }
        clearContactCache();
    }

    // ---- directories and search

    public List<DirectoryType> getDirectoryTypes() {
        List<DirectoryType> types = new ArrayList<>();
        com.belrito.android.umslibrary.model.ConfigDetailsBean config = AppUtils.getConfigDetails();
        if (config == null || !Boolean.FALSE.equals(config.getEnterpriseSourceEnabled())) {
            types.add(DirectoryType.ENTERPRISE);
        }
        if (config != null && Boolean.TRUE.equals(config.getEnterpriseCommonSourceEnabled())) {
            types.add(DirectoryType.ENTERPRISE_COMMON);
        }
        if (config != null && Boolean.TRUE.equals(config.getGroupCommonSourceEnabled())) {
            types.add(DirectoryType.GROUP_COMMON);
        }
        if (config != null && Boolean.TRUE.equals(config.getPersonalSourceEnabled())) {
            types.add(DirectoryType.PERSONAL);
        }
        return types;
    }

    public List<DirectoryType> getDefaultSources() {
        return getDirectoryTypes();
    }

    /** One page of a directory's matches for the query ("*" for all). */
    private List<DirectoryEntry> searchSource(DirectoryType type, String query, int offset) {
        List<DirectoryEntry> result = new ArrayList<>();
        try {
            List<DirectoryEntry> found = type == DirectoryType.ENTERPRISE && AppUtils.isUCaaSEnabled()
                    ? (offset > 0 ? null : AppUtils.isPhoneNumber(query) ? UCaaSManager.getInstance().searchEnterpriseByUri(query)
                    : query.contains("@") ? UCaaSManager.getInstance().searchEnterpriseByEmail(query)
                    : UCaaSManager.getInstance().searchEnterpriseByUserId(query))
                    : offset > 0 ? null : type == DirectoryType.ENTERPRISE && !AppUtils.isPhoneNumber(query)
                    ? XsiSessionManager.getInstance().getRequestManager(HttpManager.getInstance().getCredentials()).searchContacts(query)
                    : XsiSessionManager.getInstance().getRequestManager(HttpManager.getInstance().getCredentials())
                    .searchDirectory(query, Collections.singletonList(type), false);
            if (found != null) {
                for (DirectoryEntry entry : found) {
                    entry.setDirectoryType(type);
                    result.add(entry);
                }
            }
        } catch (Exception e) {
            Logger2.logException(TAG, e.getMessage(), e);
        }
        return result;
    }

    public synchronized SearchManager2 getSearchManager(int mode) {
        SearchManager2 manager = searchManagers.get(mode);
        if (manager == null) {
            manager = new SearchManager2(mode);
            searchManagers.put(mode, manager);
        }
        return manager;
    }

    public void startSearch(int mode, String query, ContactsListener listener) {
        startSearchWithSources(mode, query, getDefaultSources(), listener, false, 0);
    }

    public void startSearchWithSources(int mode, String query, List<DirectoryType> sources, ContactsListener listener,
                                       boolean localFirst, int limit) {
        if (localFirst && db() != null && !"*".equals(query)) {
            ArrayList<DirectoryEntry> local = new ArrayList<>();
            for (Contact2 contact : db().searchContacts(query)) {
                local.add(toDirectoryEntry(contact));
            }
            listener.onContactsLoaded(local, query);
        }
        getSearchManager(mode).start(query, sources, listener);
    }

    /** Stored contacts first, then the directories; results to the listener on the main thread. */
    public void searchContacts(boolean includeDirectory, String query, List<DirectoryType> sources,
                               DirectoryListener listener, int limit, boolean exact) {
        executor.execute(() -> {
            ArrayList<DirectoryEntry> results = new ArrayList<>();
            if (db() != null) {
                for (Contact2 contact : exact ? db().searchContactsByNumber(query) : db().searchContacts(query)) {
                    results.add(toDirectoryEntry(contact));
                }
            }
            if (includeDirectory && results.isEmpty()) {
                for (DirectoryType type : sources != null ? sources : getDirectoryTypes()) {
                    results.addAll(searchSource(type, query, 0));
                }
            }
            if (limit > 0 && results.size() > limit) {
                results.subList(limit, results.size()).clear();
            }
            mainHandler.post(() -> listener.onResult(results, query));
        });
    }

    public void searchDirectory(boolean includeDirectory, String query, List<DirectoryType> sources,
                                DirectoryListener listener, int limit, boolean exact) {
        searchContacts(includeDirectory, query, sources, listener, limit, exact);
    }

    public void refreshEnterpriseContacts() {
        synchronized (searchManagers) {
            for (SearchManager2 manager : searchManagers.values()) {
                manager.clearProgress();
            }
        }
    }

    public int getSavedContactCount() {
        synchronized (savedContacts) {
            return savedContacts.size();
        }
    }

    public ArrayList<DirectoryEntry> getSavedContacts(int offset) {
        synchronized (savedContacts) {
            int end = Math.min(savedContacts.size(), offset + PAGE_SIZE);
            return offset >= end ? new ArrayList<>() : new ArrayList<>(savedContacts.subList(offset, end));
        }
    }

    public void clearSavedContacts() {
        synchronized (savedContacts) {
            savedContacts.clear();
        }
        PreferenceUtil.setUserLong("KEY_ENTERPRISE_CONTACT_SYNC", 0);
    }
}
