/*
 * Keeps one user's local store of messages, group-chat info, contacts, vCards, favorites, groups,
 * call logs, locations, avatars and subscriber records in a greenDAO database that can be
 * encrypted with SQLCipher. The database is opened lazily: almost every public method first calls
 * ensureOpen, which builds the connection, the DAO session and an async session, and converts the
 * file between encrypted and plain form to match the branding flag. Most queries are built as raw
 * WHERE strings with the quoting helpers, and most methods clear the DAO session afterwards so
 * that its entity cache stays empty between calls. The class is also a ContentObservable and keeps
 * weak references to named observers, which lets restoreDatabase move them from the closed manager
 * to the reopened one. copyDatabase makes a working copy, and restoreDatabase, called on that
 * copy, moves it back over the original file.
 */
package org.belrito.iris.datamodel.db;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObservable;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.LabelCodePair;
import com.belrito.android.umslibrary.model.MUCBaseInfo;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.request.MessageListRequest;
import com.belrito.android.umslibrary.request.VCardsRequest;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.voicemanagercloud.app.android.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.MucManager;
import org.belrito.iris.call.PermissionManager;
import org.belrito.iris.call.XsiSessionManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.async.AsyncOperation;
import org.greenrobot.greendao.async.AsyncOperationListener;
import org.greenrobot.greendao.async.AsyncSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.query.LazyList;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

/**
 * Extends ContentObservable so screens can register for change notifications such as the one
 * markMessageRead dispatches. Implements AsyncOperationListener so the async session reports
 * finished operations back through onAsyncOperationCompleted.
 */
public class DatabaseManager extends ContentObservable implements AsyncOperationListener {

    /**
     * Session for every DAO call. closeConnections sets it to null, and the next ensureOpen builds
     * a new one because database is also null by then.
     */
    private DaoSession daoSession;
    private IrisDaoMaster daoMaster;
    /**
     * Cached key text. getPassword fills it from the user preferences, or generates a key there if
     * none is stored.
     */
    private String password;
    private Database database;
    /**
     * Built by the constructor with a cipher hook. openDatabase rebuilds it if closeConnections
     * set it to null.
     */
    private IrisDaoMaster.UpgradeOpenHelper openHelper;
    private AsyncSession asyncSession;
    private Context context;
    private String dbName;
    private List<AsyncOperation> pendingOperations;
    /**
     * Set only on the instance that copyDatabase returns. restoreDatabase copies this instance's
     * file back under that name.
     */
    private String originalDbName;
    /**
     * Becomes true only when ensureOpen catches a failed encrypted open. After that, openDatabase
     * does nothing, ensureOpen throws at once, and closeConnections deletes the database file and
     * clears the user preferences.
     */
    private boolean corrupted;

    /**
     * Maps observer names to weak references, so the map by itself does not keep an observer
     * alive. restoreDatabase reads this map from the old manager and registers the entries on the
     * new one.
     */
    private Map<String, WeakReference<ContentObserver>> observers = new HashMap<String, WeakReference<ContentObserver>>();

    /**
     * Bare instance for copyDatabase, which sets context, dbName, openHelper and pendingOperations
     * itself.
     */
    public DatabaseManager() {

    }

    /**
     * Works out the per-user database name and open helper but does not open anything; the first
     * ensureOpen does that. If the session has no username, both a stored username and a stored
     * password must be present, or construction fails with an exception.
     */
    public DatabaseManager(Context context) throws Exception {
        this.context = context;
        String userName = XsiSessionManager.getInstance().getCredentialUsername();
        Logger2.logVerbose("DatabaseManager", "Creating DatabaseManager. Logged in user " + userName);
        // The fallback reads the username saved in the global preferences. It goes on only if a
        // password is also stored, so a half-cleared login state stops construction here.
        if (TextUtils.isEmpty(userName)) {
            userName = PreferenceUtil.getGlobalString("uName", null);
            String password = PreferenceUtil.getPassword();
            Logger2.logVerbose("DatabaseManager", "DatabaseManager Logged in user from Pref "+ userName);
            Logger2.logVerbose("DatabaseManager", "DatabaseManager isLogout " + PreferenceUtil.getGlobalBoolean("app_loggedout", false));
            if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
               throw new Exception("Unable to create DatabaseManager");
            }
        }

        if (!TextUtils.isEmpty(userName)) {
            // For example, the user name alice gives the database name alice_iris_messenger. Each
            // user gets a separate file.
            this.dbName = (userName + "_iris_messenger");

            // Building the hook here also records the cipher version for a file that does not
            // exist yet (see createCipherHook).
            SQLiteDatabaseHook hook = createCipherHook(dbName, "420");
            openHelper = new IrisDaoMaster.UpgradeOpenHelper(this.context, this.dbName, null, hook);
        } else {
            Logger2.logDebug("DatabaseManager", "Unable to create mHelper since username is null");
        }

        // A concurrent list, because onAsyncOperationCompleted is called back from the async
        // session rather than from the thread that queued the work.
        pendingOperations = new CopyOnWriteArrayList<>();
    }

    public String getDbName()
    {
        return dbName;
    }

    @Override
    public void onAsyncOperationCompleted(AsyncOperation operation) {
        // Drops the finished operation from the tracking list.
        pendingOperations.remove(operation);
    }

    /**
     * Precondition for every DAO access in this class. A DatabaseOpenException from openDatabase
     * is turned into a permanent corrupted state plus a sign-out request. Any other
     * SQLiteException passes through to the caller unchanged. If openDatabase returns early for
     * lack of permission, this method returns normally and nothing is open.
     */
    public void ensureOpen() throws SQLiteException
    {
        try {
            // Once the flag is set, no reopen is tried; every later call fails the same way until
            // the manager is replaced.
            if (corrupted) {
                throw new SQLiteException("Database got corrupted");
            }
            openDatabase();
        }
        catch (DatabaseOpenException ex) {
            Logger2.logError("DatabaseManager", ex.getMessage());
            // The flag is set before the sign-out is broadcast, so that closeConnections, reached
            // through sign-out, deletes the broken file and clears user preferences.
            corrupted = true;

            // The sign-out is written both as a user preference and as a local broadcast under the
            // same action name, so listeners that are not active at this moment can still see it
            // later in the preference.
            PreferenceUtil.setUserBoolean("connect.app.SIGN_OUT", true);
            LocalBroadcastManager.getInstance(AppUtils.getAppContext()).sendBroadcast(new Intent("connect.app.SIGN_OUT"));
            throw new SQLiteException("Database got corrupted");
        }
    }


    /**
     * Does nothing when a connection already exists or the file was marked corrupted. Otherwise it
     * checks the phone-state permission, settles whether the file on disk is encrypted, converts
     * it if that differs from the branding flag, opens it in the matching mode, and builds master,
     * session and async session on top.
     */
    public void openDatabase() throws SQLiteException {
        if (database == null && !corrupted) {
            if (!PermissionManager.hasPermission(this.context, Manifest.permission.READ_PHONE_STATE)) {
                Logger2.logDebug("DatabaseManager", "can't open db without phone state permission");
                return;
            }
            boolean isEncryptEnable = this.context.getResources().getBoolean(R.bool.enableDBEncryption);
            // The stored value is 0 when it has not been determined yet; 1 means encrypted and 2
            // means plain, the values detectEncryption returns and the conversions below store.
            // For example, with the branding flag off, no stored value and a plain header on disk,
            // 2 is stored and neither conversion runs.
            int encrypt = PreferenceUtil.getUserInt("DATABASE_ENCRYPTED", 0);
            if (encrypt == 0) {
                // check whether the existing db file is encrypted
                encrypt = detectEncryption(dbName, isEncryptEnable);

                PreferenceUtil.setUserInt("DATABASE_ENCRYPTED", encrypt);
            }
            boolean isDBEncrypted = (encrypt == 1);
            // Branding says plain but the file is encrypted. If decryption fails, the stored 1 is
            // kept, so the next open tries again.
            if (!isEncryptEnable && isDBEncrypted) {
                Logger2.logDebug("DatabaseManager", "existing db encrypted, encrypted enabled in branding? " + isEncryptEnable);
                boolean isDecryptSuccess = decryptExistingDb();
                if (isDecryptSuccess) {
                    PreferenceUtil.setUserInt("DATABASE_ENCRYPTED", 2);
                }
            } else if (isEncryptEnable && !isDBEncrypted) {
                Logger2.logDebug("DatabaseManager", "existing db Not encrypted, encrypted enabled in branding? " + isEncryptEnable);
                boolean isEncryptSuccess = encryptExistingDb();
                if (isEncryptSuccess) {
                    PreferenceUtil.setUserInt("DATABASE_ENCRYPTED", 1);
                }
            }

            // closeConnections sets the helper to null, so a reopen after a close needs a new
            // helper and a new hook here.
            if (openHelper == null) {
                SQLiteDatabaseHook hook = createCipherHook(dbName, "420");
                openHelper = new IrisDaoMaster.UpgradeOpenHelper(this.context, this.dbName, null, hook);
            }


            // The open mode follows the branding flag, not the detected file state.
            if(isEncryptEnable) {
                try {
                    database = openHelper.getEncryptedWritableDb(getPassword());
                } catch (net.sqlcipher.database.SQLiteException ex) {
                    Logger2.logError("DatabaseManager", ex.getMessage());
                    throw new DatabaseOpenException("Unable to open the datable");
                }
            } else {
                database = new StandardDatabase(openHelper.getWritableDatabase());
            }

            // Master, session and async session are replaced together on each open, so they always
            // refer to the current connection.
            daoMaster = new IrisDaoMaster(database);
            daoSession = daoMaster.newSession();
            asyncSession = daoSession.startAsyncSession();
            // Registers this manager as the listener, so the async session reports each finished
            // operation to onAsyncOperationCompleted.
            asyncSession.setListener(this);
        }
    }

    /**
     * Returns a hook only for an existing file whose stored cipher version is missing or differs,
     * ignoring case, from the given one. After the key is set, that hook re-keys and migrates the
     * file. For a file that does not exist yet, it records the given version and returns null.
     */
    private SQLiteDatabaseHook createCipherHook(String db, String sqliteCipherVersion) {
        String sqlCipherVersionPref = "";
        boolean dbExist = databaseFileExists(db);

        // For an existing database the cipher settings are migrated once the stored version differs;
        // the version is kept in the preferences because it cannot be read back from the db.
        if (dbExist) {
            // The version cannot be read back from the file, so the preference is the only record
            // of which cipher settings the file was last keyed with.
            sqlCipherVersionPref = PreferenceUtil.getUserString("sqlcipherver", null);
            boolean needToUpdate = false;
            if (TextUtils.isEmpty(sqlCipherVersionPref)) {
                needToUpdate = true;
            } else if (!TextUtils.isEmpty(sqlCipherVersionPref) && !sqlCipherVersionPref.equalsIgnoreCase(sqliteCipherVersion)) {
                needToUpdate = true;
            }

            // Versions that are equal except for letter case count as a match, and no hook is
            // returned.
            if (needToUpdate) {
                return new SQLiteDatabaseHook() {
                    @Override
                    public void preKey(SQLiteDatabase database) {

                    }

                    @Override
                    public void postKey(SQLiteDatabase database) {
                        applyKey(database, sqliteCipherVersion);
                    }
                };
            }
        } else {
            //we are creating new db, so use the latest version.
            PreferenceUtil.setUserString("sqlcipherver", sqliteCipherVersion);
        }
        // A null hook means the helper opens with default cipher settings: the file is new or
        // already migrated.
        return null;
    }
    private void applyKey(SQLiteDatabase database, String sqliteCipherVersion) {
        database.rawExecSQL("PRAGMA key = '" + getPassword() + "';");
        database.rawExecSQL("PRAGMA cipher_migrate;");
        PreferenceUtil.setUserString("sqlcipherver", sqliteCipherVersion);
    }

    private boolean databaseFileExists(String dbName) {
        // Resolves the name against the app's database directory, the same place the open helper
        // uses.
        String path = context.getDatabasePath(dbName).getPath();
        File dbFile = new File(path);
        return dbFile.exists();
    }

    /**
     * The first call loads the key from the user preferences. If none is stored, it creates one
     * from 128 bytes of SecureRandom, which Base64 turns into 172 characters (plus the line breaks
     * of the DEFAULT mode), and saves it so later sessions and the encrypt/decrypt exports use the
     * same key.
     */
    private String getPassword() {
        Logger2.logDebug("DatabaseManager", "Get Database Password");
        // An empty cached value counts as not loaded, so a later call tries the preferences again.
        if(TextUtils.isEmpty(this.password)) {
            this.password = PreferenceUtil.getUserString("DATABASE_PASSWORD", null);
            try {
                if(this.password == null) {
                    Logger2.logDebug("DatabaseManager", "Create Database Password");
                    byte [] randBytes = new byte [128];
                    SecureRandom rand = new SecureRandom();
                    rand.nextBytes(randBytes);
                    this.password = Base64.encodeToString(randBytes, Base64.DEFAULT);
                    PreferenceUtil.setUserString("DATABASE_PASSWORD", this.password);
                }
            } catch (Exception ex) {
                Logger2.logException("DatabaseManager", ex.getMessage(), ex);
            }
        }
        return password;
    }
    public String getDatabaseName() {
        return dbName;
    }

    /**
     * Clears the session cache, closes the connection, closes the helper, and sets all three to
     * null so the next ensureOpen reopens from scratch. On a corrupted manager it also deletes the
     * database file and the user preferences.
     */
    public void closeConnections()
    {
        Database db;

        Logger2.logVerbose("DatabaseManager", "Close DB Connections Called");
        if (this.daoSession != null) {
            this.daoSession.clear();
            this.daoSession = null;
        }
        if (database != null) {
            db = database;
            // An encrypted connection's raw object is a SQLCipher database, not the Android class,
            // so it is closed through openHelper.close() below rather than here.
            if (db.getRawDatabase() instanceof android.database.sqlite.SQLiteDatabase)
            {
                if (((android.database.sqlite.SQLiteDatabase)db.getRawDatabase()).isOpen())
                {
                    db.close();
                    database = null;
                }
            }
            // The field is set to null whether or not the close above ran, so openDatabase always
            // builds a new connection afterwards.
            database = null;
        }
        if (openHelper != null) {
            openHelper.close();
            openHelper = null;
        }
        // Runs after the helper is closed, so no open handle remains on the file being deleted.
        if (corrupted)
        {
            Context context = AppUtils.getAppContext();
            File file = new File(context.getDatabasePath(dbName).getAbsolutePath());
            if (file.exists())
            {
                file.delete();
            }
            PreferenceUtil.clearUserPreferences();
        }
    }

    /**
     * Produces a double-quoted SQL string with embedded double quotes doubled; for example ab"c
     * becomes "ab""c". A null input gives "". SQLite reads a double-quoted token that names no
     * column as a string literal, which is how the WHERE fragments use this.
     */
    public String quote(String p)
    {
        if (p == null)
        {
            return "\"\"";
        }
        p = p.replace("\"", "\"\"");
        return "\"" + p + "\"";
    }

    /**
     * Like quote, but adds % on both sides for a substring LIKE; for example abc becomes "%abc%".
     */
    public String likeQuote(String p)
    {
        if (p == null)
        {
            return "\"\"";
        }
        p = p.replace("\"", "\"\"");
        return "\"%" + p + "%\"";
    }

    // Escapes a value for use inside a single-quoted SQL literal.
    private static String escapeSingleQuotes(String value)
    {
        // For example O'Neil becomes O''Neil. A null value stays null, and string concatenation
        // then puts the four letters null into the SQL.
        return value == null ? null : value.replace("'", "''");
    }

    // Escapes a value for use inside a double-quoted SQL literal.
    private static String escapeDoubleQuotes(String value)
    {
        return value == null ? null : value.replace("\"", "\"\"");
    }

    /**
     * Looks up one message by exact id. On a hit it returns before daoSession.clear(), so that
     * entity stays in the session cache until another method clears it. Returns null for an empty
     * id, no match, or any exception.
     */
    public synchronized MessageBean findMessageById(String msgId)
    {
        if (TextUtils.isEmpty(msgId))
        {
            return null;
        }
        List<MessageBean> results = null;

        try
        {
            ensureOpen();
            MessageDao messageDao = daoSession.getMessageDao();
            QueryBuilder<MessageBean> queryBuilder = messageDao.queryBuilder();

            // An IN list with one quoted id behaves like plain equality.
            String sql = "MSG_ID IN (" + quote(msgId) + ")";
            queryBuilder.where(new WhereCondition.StringCondition(sql));
            results = queryBuilder.listLazy();

            if (results != null && results.size() > 0)
            {
                return results.get(0);
            }
            daoSession.clear();
        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Returns up to limit messages whose window id contains the given id, oldest first. If none
     * exist, it returns a single unsaved placeholder group message instead of an empty list.
     * Returns null for an empty window id or on error.
     */
    public synchronized ArrayList<MessageBean> getWindowMessages(String windowId, String selfId, int limit)
    {
        ArrayList<MessageBean> results = null;

        if (TextUtils.isEmpty(windowId))
        {
            return null;
        }

        try
        {
            ensureOpen();
            MessageDao messageDao = daoSession.getMessageDao();
            QueryBuilder<MessageBean> queryBuilder = messageDao.queryBuilder();

            String sql = null;
            String paraWindowId = windowId;

            // For a room window id, only the part from the -myroom- marker onward is matched. For
            // example x7-myroom-abc becomes the pattern %-myroom-abc%, so any window ending in
            // that room suffix matches.
            int p = windowId.indexOf("-myroom-");
            if (p != -1) {
            	paraWindowId = windowId.substring(p);
            }

            // Ascending order with LIMIT means the oldest messages are kept. With limit 20 and 50
            // stored messages, the first 20 by CREATED_TS come back.
            sql = " WINDOW_ID LIKE" + likeQuote(paraWindowId) + " COLLATE NOCASE" +
                  " order by CREATED_TS ";

            sql += " LIMIT " + limit;

            queryBuilder.where(new WhereCondition.StringCondition(sql));

            LazyList mResults = queryBuilder.listLazy();

            if (mResults != null) {
                results = new ArrayList(mResults);
            }

            // Cleared before the placeholder is built, so the placeholder is never attached to the
            // session or written to the database.
            daoSession.clear();

            // The placeholder is addressed from selfId to selfId, stamped with the current time
            // and a random UUID id, and is not written to the database.
            if (results == null || results.size() == 0) {
                MessageBean dummyBean = new MessageBean();
                dummyBean.setTo(selfId);
                dummyBean.setType("groupchat");
                dummyBean.setLang(AppUtils.getCurrentLanguage());
                dummyBean.setBody("test message");
                dummyBean.setMsgId(UUID.randomUUID().toString());
                dummyBean.setWindowId(windowId);
                dummyBean.setFrom(selfId);
                dummyBean.setCreatedTs(System.currentTimeMillis());

                if (results == null)
                    results = new ArrayList<>();

                results.add(dummyBean);
            }
        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
            return null;
        }

        return results;
    }

    /**
     * Exact, case-insensitive window match, oldest first, limited to limit rows. Returns null for
     * an empty window id or on error.
     */
    public synchronized ArrayList<MessageBean> getWindowMessagesLimited(String windowId, int limit, String imsType)
    {
        ArrayList<MessageBean> results = null;

        if (TextUtils.isEmpty(windowId))
        {
            return null;
        }
        
        try
        {
            ensureOpen();
            MessageDao messageDao = daoSession.getMessageDao();
            QueryBuilder<MessageBean> queryBuilder = messageDao.queryBuilder();

            String sql = null;
            // The group-alert variant lives in its own window whose id has a suffix, so room1 with
            // imsType groupalert (any case) reads window room1-groupalert.
            if (TextUtils.isEmpty(imsType) == false && imsType.equalsIgnoreCase("groupalert"))
            {
                sql = "WINDOW_ID =" + quote(windowId + "-groupalert") + " COLLATE NOCASE" +
                        " order by CREATED_TS LIMIT " + limit;

            }
            else
            {
                sql = "WINDOW_ID =" + quote(windowId) + " COLLATE NOCASE" +
                        " order by CREATED_TS " + " LIMIT " + limit;
            }

            queryBuilder.where(new WhereCondition.StringCondition(sql));

            LazyList mResults = queryBuilder.listLazy();

            if (mResults != null)
            {
                results = new ArrayList(mResults);
            }

            daoSession.clear();
        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
            return null;
        }

        return results;

    }

    /**
     * Uses LIKE with the caller's id as the whole pattern. With no % or _ in the id this acts as
     * an exact match that ignores ASCII case; callers can pass wildcards for wider matches.
     * Results are oldest first.
     */
    public synchronized ArrayList<MessageBean> getMessagesByWindowLike(String windowId)
    {
        ArrayList<MessageBean> results = null;

        if (TextUtils.isEmpty(windowId))
        {
            return null;
        }
        
        try
        {
            ensureOpen();
            MessageDao messageDao = daoSession.getMessageDao();
            QueryBuilder<MessageBean> queryBuilder = messageDao.queryBuilder();

            String sql = "WINDOW_ID LIKE (" + quote(windowId) + ")" + " order by CREATED_TS";
            queryBuilder.where(new WhereCondition.StringCondition(sql));

            LazyList mResults = queryBuilder.listLazy();

            if (mResults != null)
            {
                results = new ArrayList(mResults);
            }

            daoSession.clear();
        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
            return null;
        }

        return results;

    }

    /**
     * Type-1 MUC rows whose room jid starts with the given text, oldest first. The escaped jid
     * sits inside single quotes followed by %, so room1 also matches room1@conf.
     */
    public synchronized ArrayList<MUCInfo> getMucInfosByRoom(String roomJid)
    {
        ArrayList<MUCInfo> results = null;

        if (TextUtils.isEmpty(roomJid))
        {
            return null;
        }

        try
        {
            ensureOpen();
            MUCInfoDao mucInfoDao = daoSession.getMUCInfoDao();
            QueryBuilder<MUCInfo> queryBuilder = mucInfoDao.queryBuilder();

            String sql = "ROOM_JID LIKE \'" + escapeSingleQuotes(roomJid) + "%\' AND  MUC_INFO_TYPE = 1" + " order by CREATED_TS";
            queryBuilder.where(new WhereCondition.StringCondition(sql));

            LazyList mResults = queryBuilder.listLazy();

            if (mResults != null)
            {
                results = new ArrayList(mResults);
            }

            daoSession.clear();
        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
            return null;
        }

        return results;

    }

    /**
     * Matches the contact id ignoring case or the user id exactly, then prefers a row that has an
     * imp id. The loop does not stop early, so when several rows have one, the last of them wins;
     * if none has one, the first row is returned. For rows A (no imp), B (imp), C (imp), C is
     * returned. Relations are loaded before the session is cleared.
     */
    public Contact2 findContactByJid(String userId)
    {
        Contact2 contact = null;

        try
        {
            ensureOpen();
            ContactDao contactDao = daoSession.getContactDao();
            QueryBuilder<Contact2> queryBuilder = contactDao.queryBuilder();
            String sql = ContactDao.Properties.contactId.columnName + "=" + quote(userId) + " COLLATE NOCASE";
            String sql1 = ContactDao.Properties.userId.columnName + "=" + quote(userId);

            queryBuilder.whereOr(new WhereCondition.StringCondition(sql), new WhereCondition.StringCondition(sql1));
            List<Contact2> contacts = queryBuilder.listLazy();

            if (contacts != null && contacts.size() > 0)
            {
                for (Contact2 conItem: contacts) {
                    if(!TextUtils.isEmpty(conItem.getImpId())) {
                        contact = conItem;
                    }
                }

                if (contact == null) {
                    contact = contacts.get(0);
                }

                // Must come before daoSession.clear() below, so that the numbers, details and
                // address are already loaded into the returned object.
                loadContactRelations(contact);
            }
            daoSession.clear();
        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
            return null;
        }

        return contact;
    }

    /**
     * Finds the first contact owning a number whose ADDRESS contains the text, or equals it when
     * isExtension is true. Returns null on no match or error.
     */
    public Contact2 findContact(String contactId, boolean isExtension){
        Contact2 contact = null;
        try
        {
            ensureOpen();
            ContactDao contactDao = daoSession.getContactDao();
            QueryBuilder<Contact2> queryBuilderContact = contactDao.queryBuilder();
            String sql = ContactDao.Properties.contactId.columnName + " COLLATE NOCASE IN (select CONTACT_ID from CONTACT_NUMBER where ADDRESS";
            if(!isExtension) {
                sql = sql + " LIKE \'%" + escapeSingleQuotes(contactId) + "%\')";
            }
            else {
                sql = sql + " = \'" + escapeSingleQuotes(contactId) + "\')";
            }
            queryBuilderContact.where(new WhereCondition.StringCondition(sql));
            List<Contact2> contacts = queryBuilderContact.listLazy();

            if (contacts != null && contacts.size() > 0)
            {

                contact = contacts.get(0);
                loadContactRelations(contact);
            }

            daoSession.clear();
        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
            return null;
        }
        return contact;
    }
    public Contact2 findContactByNumber(String contactId){
        // Six characters or fewer count as an extension and need an exact match; for example 1234
        // must equal an address, while 5551234567 matches any address containing it.
        boolean isExtension = contactId.length() <= 6;
        return findContact(contactId, isExtension);

    }

    /**
     * The pattern has a % only in front, so it finds vCards whose CONF_CALL ends with the value;
     * 9876 matches an entry ending in 9876 but not one with trailing text after it.
     */
    public Contact2 findContactByConfCall(String confCall)
    {
        Contact2 contact = null;

        try
        {
            ensureOpen();
            ContactDao contactDao = daoSession.getContactDao();
            QueryBuilder<Contact2> queryBuilderContact = contactDao.queryBuilder();
            String sql = ContactDao.Properties.contactId.columnName + " COLLATE NOCASE IN (select CONTACT_ID from VCARD where CONF_CALL LIKE '%" + escapeSingleQuotes(confCall) + "')";
            queryBuilderContact.where(new WhereCondition.StringCondition(sql));
            List<Contact2> contacts = queryBuilderContact.listLazy();

            if (contacts != null && contacts.size() > 0)
            {
                contact = contacts.get(0);
                loadContactRelations(contact);
            }

            daoSession.clear();
        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
            return null;
        }

        return contact;
    }

    // touches the lazily loaded relations so they are available after the session is cleared
    private void loadContactRelations(Contact2 contact)
    {
        // A null contact is ignored, so callers can pass the result of a lookup that found
        // nothing.
        if (contact != null)
        {
            contact.getContactNumberList();
            contact.getContactDetail();
            contact.getContactAddress();
        }
    }

    /**
     * Replaces every group membership of one contact. Rows keyed by the contact's private id are
     * deleted, then one row per group is inserted. The delete and the insert run as separate
     * statements, so if the insert fails the old rows are already gone. An empty group list leaves
     * the contact in no group.
     */
    public void replaceGroupMembers(Contact2 contact, List<Group> userGroups) {
        String delGroupMembersSQL = null;
        try
        {
            ensureOpen();
            String defaultPrivateId = GroupMemberDao.Properties.contactPrivateId.columnName;
            delGroupMembersSQL = "DELETE from GROUP_MEMBER" +
                    " where " + defaultPrivateId + " = "
                    + "\"" + escapeDoubleQuotes(contact.getPrivateId()) + "\"";
            daoMaster.getDatabase().execSQL(delGroupMembersSQL);

            Logger2.logDebug("DatabaseManager", "SyncIssue::deleting the groups members if the privateId already exists.");
            List<GroupMember> groupMembers = new ArrayList<>();
            GroupMember groupMember;
            for (Group group: userGroups) {
                groupMember = new GroupMember();
                // The new row's contact id is the private id, matching the column the delete above
                // filtered on.
                groupMember.setContactId(contact.getPrivateId());
                groupMember.setMemberJid(group.getGroupId());
                groupMembers.add(groupMember);
            }

            Logger2.logDebug("DatabaseManager", "SyncIssue::updating the groups");
            daoSession.getGroupMemberDao().insertInTx(groupMembers);
        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
        }
        finally
        {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }

    /**
     * Returns the stored vCard for one contact id, ignoring case, or null when the id is empty,
     * nothing matches, or the query fails.
     */
    public VCardBean findVCard(String userId)
    {
        VCardBean contact = null;

        if (TextUtils.isEmpty(userId))
        {
            return null;
        }

        try
        {
            ensureOpen();
            VCardDao contactDao = daoSession.getVCardDao();
            QueryBuilder<VCardBean> queryBuilder = contactDao.queryBuilder();
            List<String> contactIds = new ArrayList<>();

            // Built as a one-element list so the same joinQuoted and IN path used for many ids
            // serves a single id.
            contactIds.add(userId);

            String ids = joinQuoted(contactIds);
            String sql = VCardDao.Properties.contactId.columnName + " COLLATE NOCASE IN (" + ids + ")";
            queryBuilder.where(new WhereCondition.StringCondition(sql));
            List<VCardBean> contacts = queryBuilder.list();

            if (contacts != null && contacts.size() > 0)
            {
                contact = contacts.get(0);
            }

        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
        }
        finally
        {
            if (daoSession != null)
            {
                daoSession.clear();
            }
        }
        return contact;
    }

    /**
     * Returns one request entry per input id, in input order, carrying the stored vCard's
     * timestamp or "0" when none is stored. For ids [a, b] with only a stored at ts 42, the
     * entries are (a, "42") and (b, "0"). Returns null for an empty list or on error.
     */
    public VCardsRequest buildVCardsRequest(List<String> contactIds)
    {
        List<VCardBean> vCardBeans = null;
        VCardsRequest vCardsRequest = null;

        if (contactIds == null || contactIds.size() <= 0)
        {
            return null;
        }

        try
        {
            ensureOpen();
            VCardDao contactDao = daoSession.getVCardDao();
            QueryBuilder<VCardBean> queryBuilder = contactDao.queryBuilder();
            String sql = null;

            sql = VCardDao.Properties.contactId.columnName + " COLLATE NOCASE IN (" + joinQuoted(contactIds) + ")";
            queryBuilder.where(new WhereCondition.StringCondition(sql));
            vCardBeans = queryBuilder.list();
            vCardsRequest = new VCardsRequest();
            List<VCardsRequest.VCard> vCards = new ArrayList<>();

            for (String contactId : contactIds) {
                VCardsRequest.VCard vCard = new VCardsRequest.VCard();
                vCard.setJid(contactId);
                Long ts = null;
                if (vCardBeans != null) {
                    VCardBean vCardBean = new VCardBean();
                    vCardBean.setContactId(contactId);
                    // indexOf finds the stored card by equality with a probe that carries only the
                    // contact id, so the lookup depends on VCardBean.equals comparing that id.
                    int pos = vCardBeans.indexOf(vCardBean);
                    if (pos != -1) {
                        ts = vCardBeans.get(pos).getTs();
                    }
                }

                // A missing card or a card with no timestamp both become 0.
                ts = (ts == null) ?0:ts;
                vCard.setTs(String.valueOf(ts));

                vCards.add(vCard);
            }

            vCardsRequest.setVcards(vCards);
        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
            return null;
        }
        finally
        {
            if (daoSession != null) {
                daoSession.clear();
            }
        }

        return vCardsRequest;
    }

    public void deleteVCard (String jid) {

        try {
            Logger2.logDebug("DatabaseManager", "delete VCard " + jid);
            ensureOpen();
            // Deletes by contact id ignoring case, the same way findVCard looks cards up.
            String delSql = "DELETE FROM VCARD WHERE " + VCardDao.Properties.contactId.columnName + " = '" + escapeSingleQuotes(jid) + "' COLLATE NOCASE;";
            daoSession.getDatabase().execSQL(delSql);

        } catch (Exception ex) {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);

        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }

    }

    public void deleteAllVCards () {

        try {
            Logger2.logDebug("DatabaseManager", "delete all VCard");
            ensureOpen();
            Database db = getDatabase();

            VCardDao.deleteAll(db);

        } catch (Exception ex) {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);

        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }

    }

    /**
     * Finds conversations whose messages, or whose linked contacts, match the text, giving one row
     * per window ordered newest first. Ids in excSids are OR-ed into the filter, so their windows
     * are included whatever the text. An empty excSids turns into IN (), which SQLite accepts and
     * which matches nothing.
     */
    public synchronized ArrayList<MessageBean> searchMessages(String query, List <String>excSids)
    {
        ArrayList<MessageBean> results = null;

        try
        {
            ensureOpen();
            MessageDao messageDao = daoSession.getMessageDao();
            QueryBuilder<MessageBean> queryBuilder = messageDao.queryBuilder();

            // The text is escaped once here and then reused in every double-quoted LIKE below.
            query = escapeDoubleQuotes(query);

            // search in the message table
            String sql = "BODY LIKE \"%" + query + "%\" ";
            sql += "OR [TO] LIKE \"%" + query + "%\" ";
            sql += "OR [FROM] LIKE \"%" + query + "%\" ";
            sql += "OR PARTICIPANT LIKE \"%" + query + "%\" ";
            // The text match on message columns is wrapped as an id subquery so it can be OR-ed
            // with the contact-based conditions that follow.
            String inSql = "MSG_ID IN (select MSG_ID from (select * from MESSAGE where " + sql + "))";

            // also search in the contacts
            String contactInSql = "FIRSTNAME LIKE \"%" + query + "%\" ";
            contactInSql += "OR LASTNAME LIKE \"%" + query + "%\" ";
            contactInSql += "OR DISPLAY_NAME LIKE \"%" + query + "%\" ";

            // Adds a match on the full name in the order the app shows it. With first name Ann and
            // last name Lee, the first-name-first setting matches Ann Lee, and the other order
            // matches Lee, Ann.
            if(AppUtils.displayFirstNameFirst) {
                contactInSql += "OR (FIRSTNAME||' '||LASTNAME) LIKE \"%" + query + "%\" ";
            } else {
                contactInSql += "OR (LASTNAME||', '||FIRSTNAME) LIKE \"%" + query + "%\" ";
            }

            // A conversation also matches when one of its group members, its participant, or its
            // sender or recipient is a matching contact; each join uses a different contact
            // column.
            inSql += " OR WINDOW_ID IN " + "(select CONV_ID from (select * from GROUP_MSG_MEMBER where MEMBER_ID IN (select CONTACT_ID from CONTACT where " + contactInSql + ")))";
            inSql += " OR PARTICIPANT IN " + "(select CONTACT_ID from CONTACT where " + contactInSql + ")";
            inSql += " OR [FROM]" + " IN " + "(select IMP_ID from CONTACT where " + contactInSql + ")";
            inSql += " OR [TO]" + " IN " + "(select IMP_ID from CONTACT where " + contactInSql + ")";
            inSql += " OR WINDOW_ID IN " + "(" + joinQuoted(excSids) + ")";
            // greenDAO appends this text after WHERE, so the trailing GROUP BY and ORDER BY become
            // part of the final query and give one row per window, ignoring case.
            inSql += " group by WINDOW_ID COLLATE NOCASE" +
                    " order by CREATED_TS DESC";

            queryBuilder.where(new WhereCondition.StringCondition(inSql));
            queryBuilder.distinct();
            LazyList mResults= queryBuilder.listLazy();

            if (mResults != null)
            {
                results = new ArrayList(mResults);
            }

        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
            return null;
        }
        finally {
            if (daoSession != null){
                daoSession.clear();
            }
        }
        return results;
    }
    
    /**
     * Builds the conversation list. It takes the latest message of each window and folds in newer
     * group-chat info. Then it lifts the rooms MucManager knows about to the front of the list,
     * with view type 2. Known rooms that have no stored message get a built entry from
     * buildMucMessages.
     */
    public synchronized List<MessageBean> getConversationList()
    {
        List<String> roomJids = MucManager.getInstance().getRoomList2();

        List<MessageBean> allLatestMessages = getLatestMessagePerWindow();
        List<MUCInfo> muCInfos = getMucInfos(null);
        List<String> unknownMucRooms = new ArrayList<String>();

        allLatestMessages = mergeMucIntoMessages(muCInfos, allLatestMessages);
        if (roomJids != null){

            List<MessageBean> myRooms = new ArrayList<MessageBean>();

            for (String aRoomJid : roomJids){
                boolean foundLatest = false;
                for (MessageBean latestMessage : allLatestMessages){

                    if(latestMessage.getType().equalsIgnoreCase("groupchat")){
                        // A room matches a message when the room jid starts with the window id
                        // (case-sensitive) or equals it ignoring case; only groupchat messages are
                        // checked, and only the first match per room is used.
                        if( aRoomJid.startsWith(latestMessage.getWindowId()) || aRoomJid.equalsIgnoreCase(latestMessage.getWindowId())){
                            latestMessage.setMessageViewType(2);
                            myRooms.add(latestMessage);
                            foundLatest = true;
                            break;
                        }
                    }
                }

                if (!foundLatest){
                    unknownMucRooms.add(aRoomJid);
                }
            }

            // Rooms without any message are represented by built entries, so they still appear in
            // the list.
            if (unknownMucRooms.size() > 0){
                myRooms.addAll(buildMucMessages(unknownMucRooms, true));
            }
            // Removes the matched room entries from the general list first, so they are not shown
            // twice once they are put back at the front.
            allLatestMessages.removeAll(myRooms);

            myRooms = mergeMucIntoMessages(muCInfos, myRooms);
            // Re-sorted by the merge above, the room entries are put at index 0, ahead of every
            // other conversation.
            allLatestMessages.addAll(0, myRooms);
        }

        return allLatestMessages;
    }

    /**
     * Attaches each MUC info to every message it belongs to and moves the message's time forward
     * to the MUC time when that is newer. The list is then sorted newest first and returned as the
     * same object. For a message in window room1 at 100 and a MUC on room1@conf at 150, the prefix
     * rule matches and the message time becomes 150.
     */
    public List<MessageBean> mergeMucIntoMessages(List<MUCInfo> muCInfos, List<MessageBean> msgs){

        for (MUCInfo muCInfo : muCInfos){
             for (MessageBean msg : msgs){
                 // The grouping is ((groupchat and equal ignoring case) or room jid starts with
                 // the window id) and the MUC is newer. The prefix branch does not check the type,
                 // and an empty window id is a prefix of every room jid.
                 if ((msg.getType().equalsIgnoreCase("groupchat")
                         && msg.getWindowId().equalsIgnoreCase(muCInfo.getRoomJid())
                         || muCInfo.getRoomJid().startsWith(msg.getWindowId()))
                         && muCInfo.getTimeStamp() > msg.getTimeStamp()) {
                     msg.setMUCInfo(muCInfo);
                     msg.setCreatedTs(muCInfo.getTimeStamp());
                 }
            }
        }

        // Sorting after the loop means the bumped timestamps take part in the order.
        Collections.sort(msgs, (MessageBean one, MessageBean other) -> compareCreatedTs(one, other));

        return msgs;
    }
    private static int compareCreatedTs(MessageBean one, MessageBean other) {
        // Equal boxed values compare as 0; otherwise the larger time sorts first, so 200 comes
        // before 100.
        if (one.getCreatedTs().equals(other.getCreatedTs())) {
            return 0;
        }

        return (one.getCreatedTs() > other.getCreatedTs() ? -1 : 1);
    }


    /**
     * One message per window, chosen from a subquery sorted newest first and grouped by window id
     * ignoring case, with the rows returned newest first. The row SQLite keeps for each group
     * decides which message counts as latest. Returns null on error.
     */
    public synchronized List<MessageBean> getLatestMessagePerWindow()
    {
        List<MessageBean> allLatestMessages = null;

        try
        {
            ensureOpen();
            MessageDao messageDao = daoSession.getMessageDao();
            QueryBuilder<MessageBean> queryBuilder = messageDao.queryBuilder();

            String sql = "";
            sql += "MSG_ID IN (select MSG_ID from (select * from MESSAGE order by CREATED_TS DESC) group by WINDOW_ID COLLATE NOCASE)";
            sql += " order by CREATED_TS DESC";

            queryBuilder.where(new WhereCondition.StringCondition(sql));
            allLatestMessages = queryBuilder.list();
        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
            return null;
        }
        finally
        {
            if (daoSession != null)
            {
                daoSession.clear();
            }
        }
        return allLatestMessages;

    }

    /**
     * Produces a comma-separated list of double-quoted, escaped values for an IN clause; [a, b"c]
     * becomes "a","b""c". An empty list gives an empty string, so IN () matches nothing.
     */
    private String joinQuoted(List <String> imsIds)
    {
        Iterator<String> iterator = imsIds.iterator();
        if (!iterator.hasNext())
        {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("\"").append(escapeDoubleQuotes(iterator.next())).append("\"");
        while (iterator.hasNext())
        {
            sb.append(",").append("\"").append(escapeDoubleQuotes(iterator.next())).append("\"");
        }
        return sb.toString();
    }

    // latest MUC_INFO_TYPE 1 entry per room, optionally limited to the given rooms
    public synchronized List<MUCInfo> getMucInfos(List <String>roomJids)
    {
        List<MUCInfo> mucInfos = null;

        try
        {
            ensureOpen();
            MUCInfoDao mucInfoDao = daoSession.getMUCInfoDao();
            QueryBuilder<MUCInfo> queryBuilder = mucInfoDao.queryBuilder();

            String sql = "";
            // Same pattern as getLatestMessagePerWindow: sort newest first, group by room, and
            // keep the PN_ID of each group.
            sql += "PN_ID IN (select PN_ID from (select ROOM_JID,PN_ID from MUCInfo where MUC_INFO_TYPE = 1 ";
            // A null or empty list adds no room filter, so the latest entry of every room is
            // returned.
            if (roomJids != null && roomJids.size() > 0)
            {
                sql += " AND ROOM_JID IN (" + joinQuoted(roomJids) + ") ";
            }
            sql += " order by CREATED_TS DESC)group by ROOM_JID )order by CREATED_TS DESC ";

            queryBuilder.where(new WhereCondition.StringCondition(sql));
            mucInfos = queryBuilder.list();

        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
            return null;
        }
        finally
        {
            if (daoSession != null)
            {
                daoSession.clear();
            }
        }
        return mucInfos;

    }

    /**
     * Collects every id that appears as a message participant, a group-chat member or a contact
     * imp id. UNION removes duplicates across the three sources, and empty values are skipped.
     * Returns null on any error.
     */
    public List<String> getParticipantIds() {
        List<String>userIds = null;
        Cursor cursor = null;
        try
        {
            ensureOpen();
            userIds = new ArrayList<String>();
            String sql = "SELECT participant FROM message union select member_id from group_msg_member union select imp_id from contact";
            cursor = daoMaster.getDatabase().rawQuery(sql, null);
            while (cursor.moveToNext()) {
                String userId = cursor.getString(0);
                if (!TextUtils.isEmpty(userId)){
                    userIds.add(userId);
                }
            }

        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
            userIds = null;
        }
        finally {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return userIds;
    }

    /**
     * The non-bulk entry point; it passes false to saveMessagesBulk.
     */
    public void saveMessages(final List<MessageBean> messages, final List<MessageBean> ackMessages)
    {
        saveMessagesBulk(messages, ackMessages, false);
    }

    /**
     * Runs the acknowledgement update and the insert together in one async transaction and blocks
     * until it finishes, so the call is synchronous for the caller. ensureOpen sits outside the
     * try, so its SQLiteException reaches the caller.
     */
    public synchronized void saveMessagesBulk(final List<MessageBean> messages, final List<MessageBean> ackMessages, boolean isBulk) {
        long lastMsgSyncTime = PreferenceUtil.getLastMhSyncTime();

        int status = lastMsgSyncTime < 0 ? -1 : (lastMsgSyncTime == 0) ? 0 : 1;
        ensureOpen();
        asyncSession.runInTx(new Runnable() {
            @Override
            public void run() {
                try {
                    // Marks the acknowledged messages with status 2 by id in a single UPDATE. For
                    // ids a and b the IN list is ('a','b').
                    if (ackMessages != null && ackMessages.size() > 0) {
                        StringBuilder statusQuery = new StringBuilder();
                        statusQuery.append("UPDATE ").append("MESSAGE");
                        statusQuery.append(" SET ").append(MessageDao.Properties.msgStatus.columnName).append("=").append(2);
                        statusQuery.append(" where ").append(MessageDao.Properties.msgId.columnName).append(" in (");
                        for (MessageBean message : ackMessages) {
                            statusQuery.append("'").append(escapeSingleQuotes(message.getMsgId())).append("',");
                        }
                        // Each id is appended with a trailing comma, so the last comma is replaced
                        // by the closing parenthesis: ('a','b', becomes ('a','b');.
                        statusQuery.deleteCharAt(statusQuery.length() - 1).append(");");
                        daoMaster.getDatabase().execSQL(statusQuery.toString());
                        daoSession.clear();
                    }


                    // Insert-or-replace means a message already stored under the same key is
                    // overwritten rather than duplicated.
                    if (messages != null && messages.size() > 0) {
                        ensureOpen();
                        daoSession.getMessageDao().insertOrReplaceInTx(messages);
                    }
                }
                catch (Exception ex) {
                        Logger2.logException("DatabaseManager", ex.getMessage(), ex);
                }
                finally {
                    if (daoSession != null){
                        daoSession.clear();
                    }
                }

            }
        }).waitForCompletion();

        Logger2.logDebug("DatabaseManager", "Inserted bulk messages");

    }

    /**
     * Saves one contact and rebuilds its child rows. First the stored type is merged in through
     * resolveContact. Then the contact row is replaced, and the details and address rows are
     * deleted and rewritten by contact id, ignoring case. Finally all numbers for the id are
     * deleted, and the numbers that carry a contact id are inserted again.
     */
    public void saveContact(Contact2 contact) {
        try {
            // resolveContact runs its own lookup, which opens the database itself, so it may come
            // before this ensureOpen.
            contact = resolveContact(contact);
            ensureOpen();
            daoSession.insertOrReplace(contact);
            if (contact.getContactDetail() != null) {
                String delDetailsSQL = "delete from CONTACT_DETAILS" +
                        " where " + ContactDetailsDao.Properties.contactId.columnName + "=\"" + escapeDoubleQuotes(contact.getContactId()) + "\"";
                delDetailsSQL += " COLLATE NOCASE";
                database.execSQL(delDetailsSQL);
                daoSession.insertOrReplace(contact.getContactDetail());

            }
            // An address with no field set is skipped, leaving the stored address as it was.
            if (contact.getContactAddress() != null && contact.getContactAddress().hasAnyField()) {
                String delAddressSQL = "delete from CONTACT_ADDRESS" +
                        " where " + ContactAddressDao.Properties.contactId.columnName + "=\"" + escapeDoubleQuotes(contact.getContactId()) + "\"";
                delAddressSQL += " COLLATE NOCASE";
                database.execSQL(delAddressSQL);
                daoSession.insertOrReplace(contact.getContactAddress());
            }
            // Numbers are deleted even when the contact's number list is null, so a contact saved
            // without numbers ends up with none stored.
            String delSQL = "delete from CONTACT_NUMBER" +
                    " where ";
            delSQL += ContactNumberDao.Properties.contactId.columnName + "=\"" + escapeDoubleQuotes(contact.getContactId()) + "\"" + " COLLATE NOCASE";
            database.execSQL(delSQL);
            if (contact.getContactNumberList() != null) {
                List<ContactNumber> contactNumbers = contact.getContactNumberList();
                // Both branches drop numbers without a contact id, from the contact's own list;
                // removeIf needs API level 24, so older devices use the iterator.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    contactNumbers.removeIf(p -> isUnlinkedNumber(p));
                } else {
                    Iterator<ContactNumber> contactNumberList = contactNumbers.iterator();
                    while (contactNumberList.hasNext()) {
                        if (contactNumberList.next().getContactId() == null) {
                            contactNumberList.remove();
                        }
                    }
                }
                daoSession.getContactNumberDao().insertOrReplaceInTx(contactNumbers);
            }
        } catch (Exception e) {
            Logger2.logException("DatabaseManager", "SyncIssue::insertOrUpdate Contact Id " + contact.getContactId() + "" + "\t Private Id "
                    + contact.getPrivateId(), e);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }

    private static boolean isUnlinkedNumber(ContactNumber p) {
        return (p.getContactId() == null);
    }

    /**
     * Copies the jid into the contact id so that the contact-id lookups in findVCard and
     * buildVCardsRequest find this card. The write is queued on the async session and the
     * operation is returned without waiting; there is no ensureOpen here, so the async session
     * must already exist.
     */
    public AsyncOperation saveVCard(VCardBean vCard){
        vCard.setContactId(vCard.getJid()); // store the jid as contact id
        AsyncOperation operation = asyncSession.insertOrReplace(vCard);
        return operation;
    }

    /**
     * Writes the pairs through the DAO the session maps to LabelCodePair, the same entity type the
     * favorite methods use, and waits for the transaction to finish. A null or empty list writes
     * nothing.
     */
    public void saveVCardEntries(List<LabelCodePair> vCardBeans){
        try {
            if (vCardBeans != null && vCardBeans.size() > 0){
                ensureOpen();
                LabelCodePair[] beans = new LabelCodePair[vCardBeans.size()];
                asyncSession.insertOrReplaceInTx(LabelCodePair.class, vCardBeans.toArray(beans)).waitForCompletion();
            }

        } catch (Exception ex) {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }

    /**
     * Replaces the whole call history. The table is cleared first, then each library call log is
     * converted and inserted in one async transaction. The two steps are not one transaction, so a
     * failure while converting leaves the table empty. A missing time is stored as 0.
     */
    public void saveCallLogs(List<com.belrito.android.xsilibrary.core.CallLog> xsiCallLogs) {
        try {
            deleteAllCallLogs();
            ensureOpen();
            List<CallLog> callLogs = new ArrayList<CallLog>();
            for (com.belrito.android.xsilibrary.core.CallLog xsiCallLog : xsiCallLogs){
                long timeStamp = 0;
                if (xsiCallLog.getTime() != null) {
                    timeStamp = xsiCallLog.getTime().getTime();
                }
                CallLog callLog = new CallLog(xsiCallLog.getId(), xsiCallLog.getDisplayName(), xsiCallLog.getNumber(),
                        xsiCallLog.getSubscriberType(), xsiCallLog.getDialedNumber(), xsiCallLog.getCalledNumber(),
                        xsiCallLog.getCalledDirectoryName(), xsiCallLog.getCalledGroupId(),
                        xsiCallLog.getConnectedNumber(), xsiCallLog.getConnectedName(),
                        xsiCallLog.getBasicCallType(), timeStamp, xsiCallLog.getStartTime(),
                        xsiCallLog.getAnswerTime(), xsiCallLog.getReleaseTime(),
                        xsiCallLog.getSecurityClassification(), xsiCallLog.getRedirectingNumber(),
                        xsiCallLog.getRedirectingName(), xsiCallLog.getRedirectingReason(), xsiCallLog.getType(),
                        xsiCallLog.isEnhanced());
                callLogs.add(callLog);
            }
            asyncSession.insertOrReplaceInTx(CallLog.class, callLogs).waitForCompletion();

        } catch (Exception ex) {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);

        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }

    public void deleteAllCallLogs () {

        try {
            Logger2.logDebug("DatabaseManager", "delete all callLog history");
            ensureOpen();
            Database db = getDatabase();

            CallLogDao.clearTable(db);

        } catch (Exception ex) {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);

        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }

    }

    /**
     * Returns every stored call log as the lazy list from the query builder, or null on error.
     */
    public List <CallLog> getCallLogs () {

        List <CallLog>callLogs = null;

        try {
            Logger2.logDebug("DatabaseManager", "get callLog");
            ensureOpen();
            CallLogDao callLogDao = daoSession.getCallLogDao();
            QueryBuilder<CallLog> queryBuilder = callLogDao.queryBuilder();
            callLogs = queryBuilder.listLazy();


        } catch (Exception ex) {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
            callLogs = null;

        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
        return callLogs;

    }

    /**
     * Purges expired entries first, which also removes their rooms from MucManager, then converts
     * the incoming entries and writes them in one async transaction. A null or empty list skips
     * both steps.
     */
    public void saveMucInfos(List<MUCBaseInfo> mucBaseInfos){
        try {
            if (mucBaseInfos != null && mucBaseInfos.size() > 0){
                //remove expired
                deleteExpiredMucInfos();

                ensureOpen();
                MUCInfo mucInfo = null;
                List<MUCInfo> mucInfos = new ArrayList<MUCInfo>();
                for (MUCBaseInfo mucBaseInfo : mucBaseInfos){
                    mucInfo = new MUCInfo(mucBaseInfo.getRoomJid(), mucBaseInfo.getMucInfoType(), mucBaseInfo.getParticipantNick(),
                            mucBaseInfo.getFirstName(), mucBaseInfo.getLastName(), mucBaseInfo.getRole(), mucBaseInfo.getPhoneId(),
                            mucBaseInfo.getAction(), mucBaseInfo.getPnId(), mucBaseInfo.getGuestJID(), mucBaseInfo.getTimeout(),
                            mucBaseInfo.getIqId(), mucBaseInfo.getInviterJid(), mucBaseInfo.getParticipants(), mucBaseInfo.getCreatedTs(),
                            mucBaseInfo.getStatus(), mucBaseInfo.getErrorCode(), mucBaseInfo.getErrorType(), mucBaseInfo.getMucKey());
                    mucInfos.add(mucInfo);
                }

                asyncSession.insertOrReplaceInTx(MUCInfo.class, mucInfos).waitForCompletion();
            }

        } catch (Exception ex) {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }
    /**
     * Saves a batch of contacts. When removeLocal is true, local-only contacts are removed and
     * shared ones become synced-only first. The contacts are replaced, the three child tables are
     * rebuilt from this batch alone, and subscriber records are saved when any contact carries
     * one.
     */
    public void saveContacts(List<Contact2> contacts, boolean removeLocal) {
        List<ContactNumber> contactNumbers = null;
        List<ContactDetail> contactDetail = null;
        List<ContactAddress2> contactAddress = null;
        List<SubscriberDetails> ucaasSubscribers = null;

        try {
            if(removeLocal) {
                deleteLocalContacts();
            }

            if (contacts != null && contacts.size() > 0)
            {
                ensureOpen();
                asyncSession.insertOrReplaceInTx(Contact2.class, contacts).waitForCompletion();
                contactNumbers = new ArrayList<>();
                contactDetail = new ArrayList<>();
                contactAddress = new ArrayList<>();
                ucaasSubscribers = new ArrayList<>();

                for (Contact2 contact : contacts)
                {
                    List<ContactNumber> contactList = contact.getContactNumberList() ;
                    if (contactList != null ) {
                        contactNumbers.addAll(contactList);
                    }

                    ContactDetail contactDetails = contact.getContactDetail();
                    if ( contactDetails != null) {
                        contactDetail.add(contactDetails);
                    }

                    ContactAddress2 contactAddress2 = contact.getContactAddress();
                    if ( contactAddress2 != null) {
                        contactAddress.add(contactAddress2);
                    }

                    SubscriberDetails subscriber = contact.getSubscriberDetails();
                    if (subscriber != null) {
                        ucaasSubscribers.add(subscriber);
                    }

                }
                // These tables are emptied completely, not per contact, so after the call they
                // hold only the children of this batch.
                clearTable(ContactNumber.class);
                clearTable(ContactDetail.class);
                clearTable(ContactAddress2.class);
                asyncSession.insertOrReplaceInTx(ContactNumber.class, contactNumbers).waitForCompletion();
                asyncSession.insertOrReplaceInTx(ContactDetail.class, contactDetail).waitForCompletion();
                asyncSession.insertOrReplaceInTx(ContactAddress2.class, contactAddress).waitForCompletion();

                // An empty subscriber list skips saveUcaasSubscribers.
                if (!ucaasSubscribers.isEmpty()) {
                    saveUcaasSubscribers(ucaasSubscribers);
                }

            }
        }
        catch (Exception ex) {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
        }
        finally {
            if (daoSession != null){
                daoSession.clear();
            }
        }
    }
    /**
     * Deletes every row of the table mapped to the class. There is no ensureOpen here, so the
     * session must already exist; a class without a DAO does nothing.
     */
    public void clearTable(Class<?> classType) {
        AbstractDao<?, ?> sqlDao = daoSession.getDao(classType);
        if (sqlDao != null) {
            sqlDao.deleteAll();
        }
    }
    /**
     * Replaces the group row and inserts its members, without ensureOpen, so the session must
     * already be open. Members are inserted, not replaced, and existing member rows of the group
     * are left as they are.
     */
    public void saveGroup(Group group) {
        try {
            daoSession.getGroupDao().insertOrReplace(group);
            if (group.getMembers() != null) {
                daoSession.getGroupMemberDao().insertInTx(group.getMembers());
            }

        } catch (Exception ex) {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }

    /**
     * Collects the ids of messages with status 4 in the window, matched ignoring case, into a
     * request. A null window id or a failed query still returns a request, with an empty or
     * partial id list.
     */
    public MessageListRequest buildMessageListRequest(String windowId) {

        List<MessageListRequest.MessageId> messageIds = new ArrayList<>();

        if (windowId != null) {
            try {
                ensureOpen();

                String sql = "SELECT " + MessageDao.Properties.msgId.columnName + " FROM MESSAGE" +
                        " WHERE " + MessageDao.Properties.windowId.columnName + " = " +
                        '"' + escapeDoubleQuotes(windowId) + '"' + " COLLATE NOCASE" + " AND " + MessageDao.Properties.msgStatus.columnName + " = 4";

                Cursor cursor = daoMaster.getDatabase().rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    MessageListRequest.MessageId messageId = new MessageListRequest.MessageId(cursor.getString(0));
                    messageIds.add(messageId);
                }
                cursor.close();
            } catch (Exception ex) {
                Logger2.logException("DatabaseManager", ex.getMessage(), ex);
            }
        }

        MessageListRequest messageListRequest = new MessageListRequest();
        messageListRequest.setMessages(messageIds);
        return messageListRequest;
    }

    /**
     * Sets one message to status 2, then the whole conversation it belongs to, then notifies
     * observers with the message-status URI. If the update throws, the conversation step and the
     * notification are skipped.
     */
    public void markMessageRead(String msgId){
        try {
            ensureOpen();
            String markReadQuery = "UPDATE MESSAGE SET " + MessageDao.Properties.msgStatus.columnName
                    + "=2";
            markReadQuery += " where " + MessageDao.Properties.msgId.columnName + "=" + "\"" + escapeDoubleQuotes(msgId) + "\"";
            daoMaster.getDatabase().execSQL(markReadQuery);
            daoSession.clear();
            markConversationRead(msgId);
            dispatchChange(false, Uri.parse(context.getString(R.string.messagestatusupdate)));
        } catch (Exception ex) {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
        }

    }

    /**
     * A subquery finds the window of the given message, and every message in that window, ignoring
     * case, gets status 2. An unknown id makes the subquery empty, and nothing changes.
     */
    public void markConversationRead(String msgId){
        try {
            ensureOpen();
            String statusColumn = MessageDao.Properties.msgStatus.columnName;
            String conversationSelectQuery = "SELECT " + MessageDao.Properties.windowId.columnName +
                    " FROM MESSAGE WHERE " +
                    MessageDao.Properties.msgId.columnName + "=" + '"' + escapeDoubleQuotes(msgId) + '"';

            String markReadQuery = "UPDATE MESSAGE SET " + statusColumn
                    + "=2";

            markReadQuery += " where " + MessageDao.Properties.windowId.columnName + " COLLATE NOCASE" + " IN "
                    + "(" + conversationSelectQuery + ")";
            daoMaster.getDatabase().execSQL(markReadQuery);
            daoSession.clear();
        } catch (Exception ex){
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
        }
    }


    /**
     * Sets all messages of one window, ignoring case, to the given status. A null window id leaves
     * out the WHERE clause, so every stored message gets the status.
     */
    public void updateMessageStatus(String imsId, int msgStatus){
        try {
            ensureOpen();
            String statusColumn = MessageDao.Properties.msgStatus.columnName;
            String markReadQuery = "UPDATE MESSAGE SET " + statusColumn
                    + "=" + msgStatus;
            if(imsId != null) {
                markReadQuery += " where " + MessageDao.Properties.windowId.columnName + "=" + "\"" + escapeDoubleQuotes(imsId) + "\"" + " COLLATE NOCASE";
            }
            daoMaster.getDatabase().execSQL(markReadQuery);
        } catch (Exception ex){
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
        }

    }

    /**
     * Searches contacts by name and ids, and also by phone number when the key looks like one. The
     * signed-in user's own contact is excluded from the name part through their imp id and user
     * id. Returns null on error.
     */
    public List<Contact2> searchContacts(String key)
    {
        List<Contact2> contacts = null;

        try
        {
            UserProfileData profile = XsiSessionManager.getInstance().getUserProfile();
            String sql = null;
            if(profile != null) {
                if (!TextUtils.isEmpty(profile.getImpId())) {
                    sql = ContactDao.Properties.impId.columnName + " IS \"" + escapeDoubleQuotes(profile.getImpId()) + "\"";
                }
                // When both profile ids are present, the self filter becomes imp IS x OR user IS
                // y. When only one is present, only that comparison is used.
                if (!TextUtils.isEmpty(profile.getUserId())) {
                    sql = (TextUtils.isEmpty(sql))?"":(sql+ " OR ");
                    sql += ContactDao.Properties.userId.columnName + " IS \""  + escapeDoubleQuotes(profile.getUserId()) + "\"";
                }
            }
            ensureOpen();
            ContactDao contactDao = daoSession.getContactDao();
            QueryBuilder<Contact2> queryBuilder = contactDao.queryBuilder();
            String likeKey = escapeDoubleQuotes(key);
            String sqlName = "";
            sqlName = ContactDao.Properties.displayName.columnName + " LIKE \"%" + likeKey + "%\"";
            sqlName += "OR " + ContactDao.Properties.impId.columnName + " LIKE \"%" + likeKey + "%\"";
            sqlName += "OR " + ContactDao.Properties.userId.columnName + " LIKE \"%" + likeKey + "%\"";

            // A space splits the key once. Ann Lee matches first name Ann with last name Lee, or
            // the names the other way round. Mary Ann Lee splits into Mary and Ann Lee.
            int p1 = key.indexOf(' ');

            if (p1 != -1)
            {
                String firstName = escapeDoubleQuotes(key.substring(0, p1));
                String lastName = escapeDoubleQuotes(key.substring(p1 + 1));

                sqlName += "OR (" + ContactDao.Properties.firstname.columnName + " LIKE \"%" + firstName + "%\"";
                sqlName += "AND " + ContactDao.Properties.lastname.columnName + " LIKE \"%" + lastName + "%\")";

                sqlName += "OR (" + ContactDao.Properties.lastname.columnName + " LIKE \"%" + firstName + "%\"";
                sqlName += "AND " + ContactDao.Properties.firstname.columnName + " LIKE \"%" + lastName + "%\")";
            }
            else
            {
                sqlName += "OR " + ContactDao.Properties.firstname.columnName + " LIKE \"%" + likeKey + "%\"";
                sqlName += "OR " + ContactDao.Properties.lastname.columnName + " LIKE \"%" + likeKey + "%\"";
            }

            //EXCLUDE SELF USER
            String sqlName2 = "";
            if(!TextUtils.isEmpty(sql)) {
                // The exclusion wraps only the name predicate. A contact found by number below is
                // not excluded.
                sqlName2 = "(" + sqlName + ") AND NOT ("+ sql + ")";
            } else {
                sqlName2 = sqlName;
            }

            WhereCondition cond1 = new WhereCondition.StringCondition(sqlName2);

            // For a phone-number key, contacts owning a number that contains the key are added as
            // a second OR branch.
            if (XsiClient.isPhoneNumber(key))
            {
                String sqlNumber = ContactDao.Properties.contactId.columnName + " COLLATE NOCASE IN (select CONTACT_ID from CONTACT_NUMBER where ADDRESS LIKE '%" + escapeSingleQuotes(key) + "%')";
                WhereCondition cond2 = new WhereCondition.StringCondition(sqlNumber);
                queryBuilder.whereOr(cond1, cond2);
            } else
            {
                queryBuilder.where(cond1);
            }

            queryBuilder.distinct();
            LazyList contactSet = queryBuilder.listLazy();
            if (contactSet != null)
            {
                contacts = new ArrayList(contactSet);
            }
        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
            return null;
        }
        finally
        {
            if (daoSession != null) {
                daoSession.clear();
            }
        }

        return contacts;
    }

    /**
     * Searches name, id and primary-number columns by substring. If that finds nothing, it tries
     * an exact-pattern number match, and then an address match. Returns null on error.
     */
    public List<Contact2> searchContactsAll(String key)
    {
        List<Contact2> contacts = null;

        try
        {
            ensureOpen();
            ContactDao contactDao = daoSession.getContactDao();
            QueryBuilder<Contact2> queryBuilder = contactDao.queryBuilder();
            String likeKey = escapeDoubleQuotes(key);
            String sql = "";
            sql += ContactDao.Properties.firstname.columnName + " LIKE \"%" + likeKey + "%\"";
            sql += "OR " + ContactDao.Properties.lastname.columnName + " LIKE \"%" + likeKey + "%\"";
            sql += "OR " + ContactDao.Properties.displayName.columnName + " LIKE \"%" + likeKey + "%\"";
            sql += "OR " + ContactDao.Properties.impId.columnName + " LIKE \"%" + likeKey + "%\"";
            sql += "OR " + ContactDao.Properties.userId.columnName + " LIKE \"%" + likeKey + "%\"";
            sql += "OR " + ContactDao.Properties.primaryNumber.columnName + " LIKE \"%" + likeKey + "%\"";

            queryBuilder.where(new WhereCondition.StringCondition(sql));

            queryBuilder.distinct();
            List contactSet = queryBuilder.listLazy();
            // The fallbacks run only on an empty result, so a name hit stops the number and
            // address searches.
            if (contactSet == null || contactSet.size() == 0) {
                contactSet = searchContactsByNumber(key);
            }

            if (contactSet == null || contactSet.size() == 0) {
                contactSet = searchContactsByAddress(key);
            }

            if (contactSet != null)
            {
                contacts = new ArrayList(contactSet);
            }
        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
            return null;
        }
        finally
        {
            if (daoSession != null)
            {
                daoSession.clear();
            }
        }

        return contacts;
    }

    /**
     * The key is used as the whole LIKE pattern with no added %, so it matches whole addresses
     * unless it carries its own wildcards; for example 555% finds numbers starting with 555.
     */
    public List<Contact2> searchContactsByNumber(String key)
    {
        List<Contact2> contacts = null;

        try
        {
            ensureOpen();
            ContactDao contactDao = daoSession.getContactDao();
            QueryBuilder<Contact2> queryBuilder = contactDao.queryBuilder();
            String sqlNumber = ContactDao.Properties.contactId.columnName + " COLLATE NOCASE " + " IN (select CONTACT_ID from CONTACT_NUMBER where ADDRESS LIKE '" + escapeSingleQuotes(key) + "')";
            queryBuilder.where(new WhereCondition.StringCondition(sqlNumber));

            contacts = queryBuilder.listLazy();
            daoSession.clear();
        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
            return null;
        }
        finally
        {
            if (daoSession != null)
            {
                daoSession.clear();
            }
        }

        return contacts;
    }
    /**
     * CITY is compared against the key as a whole pattern, while CITY, COUNTRY, STREET1, STREET2
     * and REGION are also matched by substring. Any of these matches the contact.
     */
    public List<Contact2> searchContactsByAddress(String key)
    {
        List<Contact2> contacts = null;

        try
        {
            ensureOpen();
            ContactDao contactDao = daoSession.getContactDao();
            QueryBuilder<Contact2> queryBuilder = contactDao.queryBuilder();
            String likeKey = escapeDoubleQuotes(key);
            String sqlNumber = ContactDao.Properties.contactId.columnName + " COLLATE NOCASE IN (select CONTACT_ID from CONTACT_ADDRESS where CITY LIKE '" + escapeSingleQuotes(key) + "'";
            sqlNumber += " OR CITY LIKE \"%" + likeKey + "%\"";
            sqlNumber += " OR COUNTRY LIKE \"%" + likeKey + "%\"";
            sqlNumber += " OR STREET1 LIKE \"%" + likeKey + "%\"";
            sqlNumber += " OR STREET2 LIKE \"%" + likeKey + "%\"";
            sqlNumber += " OR REGION LIKE \"%" + likeKey + "%\")";

            queryBuilder.where(new WhereCondition.StringCondition(sqlNumber));

            contacts = queryBuilder.listLazy();
            if (contacts != null && contacts.size() > 0)
            {
                Contact2 contact = contacts.get(0);
            }
            daoSession.clear();
        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
            return null;
        }
        finally
        {
            if (daoSession != null)
            {
                daoSession.clear();
            }
        }

        return contacts;
    }

    /**
     * All groups in ascending groupSequence order, copied out of the lazy list, or null on error.
     */
    public List<Group> getGroups()
    {
        List<Group> groups = null;

        try
        {
            ensureOpen();
            GroupDao groupDao = daoSession.getGroupDao();
            QueryBuilder<Group> queryBuilder = groupDao.queryBuilder();

            LazyList groupSet = queryBuilder.orderAsc(GroupDao.Properties.groupSequence).listLazy();
            if (groupSet != null)
            {
                groups = new ArrayList(groupSet);
            }
        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
            return null;
        }
        finally
        {
            if (daoSession != null)
            {
                daoSession.clear();
            }
        }

        return groups;
    }
    /**
     * Groups with exactly this id in sequence order, returned as the lazy list itself. The session
     * is cleared in the finally block after that value has been produced.
     */
    public List<Group> getGroupsById(String groupId)
    {
        try
        {
            ensureOpen();
            GroupDao groupDao = daoSession.getGroupDao();
            QueryBuilder<Group> queryBuilder = groupDao.queryBuilder();
            String sql = GroupDao.Properties.groupId.columnName + "=" + quote(groupId);
            queryBuilder.where(new WhereCondition.StringCondition(sql));

            return queryBuilder.orderAsc(GroupDao.Properties.groupSequence).listLazy();
        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
            return null;
        }
        finally
        {
            if (daoSession != null)
            {
                daoSession.clear();
            }
        }

    }

    public List<Contact2> getFavoriteContacts()
    {
        List<Contact2> contacts = null;

        try
        {
            ensureOpen();
            ContactDao contactDao = daoSession.getContactDao();
            QueryBuilder<Contact2> queryBuilder = contactDao.queryBuilder();
            // Contacts whose private id appears in the favorite table.
            queryBuilder.where(new WhereCondition.StringCondition("PRIVATE_ID IN (select CONTACT_ID from FAVORITE ORDER BY FAVORITE_SEQUENCE ASC)"));
            contacts = queryBuilder.list();
        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
            return null;
        }
        finally
        {
            if (daoSession != null)
            {
                daoSession.clear();
            }
        }

        return contacts;
    }

    /**
     * Counts all messages in one window, ignoring case. The result is 0 when there are none or the
     * query fails.
     */
    public int countMessagesForWindow(String conversationId)
    {
        int count = 0;
        String sql = null;
        Cursor cursor = null;


        try
        {
            ensureOpen();

            sql = "SELECT COUNT(*) FROM MESSAGE WHERE " + MessageDao.Properties.windowId.columnName + " = " + '"' + escapeDoubleQuotes(conversationId) + '"' + " COLLATE NOCASE";

            cursor = daoMaster.getDatabase().rawQuery(sql, null);

            if (cursor.moveToNext())
            {
                count = cursor.getInt(0);
            }
            cursor.close();

        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", "Exception in getUnreadMessageCount", ex);
        }

        Logger2.logDebug("DatabaseManager", "DatabaseManager.getTotalMessageCount: " + count);

        return count;
    }

    /**
     * The caller passes the IN list already quoted and joined (for example "a","b"); it is
     * inserted as is. Counts status-4 messages per window, keyed by the window id as stored.
     * Windows with no such messages get no map entry.
     */
    public Map<String, Integer> countUnreadPerWindow(StringBuilder conversationIds)
    {
        Map<String, Integer> counts = new HashMap<>();
        String sql = null;
        Cursor cursor = null;


        try
        {
            ensureOpen();

            sql = "SELECT " + MessageDao.Properties.windowId.columnName +  ", COUNT(*) FROM MESSAGE WHERE "
                   + MessageDao.Properties.windowId.columnName + " IN " + "(" + conversationIds.toString() + ") COLLATE NOCASE AND "
                   + MessageDao.Properties.msgStatus.columnName + " = 4" + " group by " + MessageDao.Properties.windowId.columnName + " COLLATE NOCASE";

            cursor = daoMaster.getDatabase().rawQuery(sql, null);

            while (cursor.moveToNext())
            {
                String cId = cursor.getString(0);

                if (!TextUtils.isEmpty(cId)) {
                    counts.put(cId, cursor.getInt(1));

                }
            }
            cursor.close();

        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", "Exception in getUnreadMessageCount", ex);
        }

        return counts;
    }

    /**
     * Counts status-4 messages in one window, ignoring case, or returns 0 on error.
     */
    public int countUnreadForWindow(String conversationId)
    {
        int count = 0;
        String sql = null;
        Cursor cursor = null;


        try
        {
            ensureOpen();

            sql = "SELECT COUNT(*) FROM MESSAGE WHERE " + MessageDao.Properties.windowId.columnName + " = " + '"' + escapeDoubleQuotes(conversationId) + '"' + " COLLATE NOCASE AND "
                   + MessageDao.Properties.msgStatus.columnName + " = 4";

            cursor = daoMaster.getDatabase().rawQuery(sql, null);

            if (cursor.moveToNext())
            {
                count = cursor.getInt(0);
            }
            cursor.close();

        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", "Exception in getUnreadMessageCount", ex);
        }

        Logger2.logDebug("DatabaseManager", "DatabaseManager.getUnreadMessageCount, Conversation ID: " + conversationId + " : Count = " + count);

        return count;
    }
    /**
     * Counts windows, grouped ignoring case, that hold at least one status-4 message, not the
     * messages themselves; three unread messages in two windows give 2.
     */
    public int countUnreadThreads()
    {
        int count = 0;
        String sql = null;
        Cursor cursor = null;


        try
        {
            ensureOpen();

            sql = "SELECT COUNT(*) FROM (SELECT * FROM MESSAGE WHERE "
                   + MessageDao.Properties.msgStatus.columnName + " = 4" + " group by " + MessageDao.Properties.windowId.columnName + " COLLATE NOCASE)";

            cursor = daoMaster.getDatabase().rawQuery(sql, null);

            if (cursor.moveToNext())
            {
                count = cursor.getInt(0);
            }
            cursor.close();

        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", "Exception in getUnreadMessageCount", ex);
        }

        Logger2.logDebug("DatabaseManager", "DatabaseManager.getUnreadMessageThreadCount: " + count);

        return count;
    }

    /**
     * Total number of status-4 messages across all windows.
     */
    public int countUnreadMessages()
    {
        int count = 0;
        String sql = null;
        Cursor cursor = null;


        try
        {
            ensureOpen();

            sql = "SELECT COUNT(*) FROM MESSAGE WHERE " + MessageDao.Properties.msgStatus.columnName + " = 4";

            cursor = daoMaster.getDatabase().rawQuery(sql, null);

            if (cursor.moveToNext())
            {
                count = cursor.getInt(0);
            }
            cursor.close();

        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", "Exception in getUnreadMessageCount", ex);
        }

        return count;
    }

    /**
     * True if a favorite row names the private id of a contact with this imp id. The favorite id
     * is compared ignoring case, the imp id exactly. Null input or an error gives false.
     */
    public boolean isFavoriteByImpId(String impId)
    {
        boolean bFavorite = false;
        String sql = null;
        Cursor cursor = null;

        if (impId != null)
        {
            try
            {

                ensureOpen();

                sql = "SELECT " + FavoriteDao.Properties.contactId.columnName + " FROM FAVORITE WHERE "
                        + FavoriteDao.Properties.contactId.columnName + " COLLATE NOCASE in "
                        + "(SELECT " + ContactDao.Properties.privateId.columnName + " FROM CONTACT where "
                        + ContactDao.Properties.impId.columnName + " = " + "'" + escapeSingleQuotes(impId) + "')";

                cursor = daoMaster.getDatabase().rawQuery(sql, null);

                bFavorite = (cursor.moveToNext());

                cursor.close();
            }
            catch (Exception ex)
            {
                Logger2.logException("DatabaseManager", ex.getMessage(), ex);
            }
        }

        return bFavorite;
    }
    /**
     * Same check, but the contact is picked by its private id, so this only confirms the id exists
     * as a contact and as a favorite.
     */
    public boolean isFavoriteByContactId(String contactId)
    {
        boolean bFavorite = false;
        String sql = null;
        Cursor cursor = null;

        if (contactId != null)
        {
            try
            {

                ensureOpen();

                sql = "SELECT " + FavoriteDao.Properties.contactId.columnName + " FROM FAVORITE WHERE "
                        + FavoriteDao.Properties.contactId.columnName + " COLLATE NOCASE in "
                        + "(SELECT " + ContactDao.Properties.privateId.columnName + " FROM CONTACT where "
                        + ContactDao.Properties.privateId.columnName + " = " + "'" + escapeSingleQuotes(contactId) + "')";

                cursor = daoMaster.getDatabase().rawQuery(sql, null);

                bFavorite = (cursor.moveToNext());

                cursor.close();
            }
            catch (Exception ex)
            {
                Logger2.logException("DatabaseManager", ex.getMessage(), ex);
            }
        }

        return bFavorite;
    }
    /**
     * Same check, with the contact picked by contact id, ignoring case.
     */
    public boolean isFavoriteByJid(String imsId)
    {
        boolean bFavorite = false;
        String sql = null;
        Cursor cursor = null;

        if (imsId != null)
        {
            try
            {

                ensureOpen();

                sql = "SELECT " + FavoriteDao.Properties.contactId.columnName + " FROM FAVORITE WHERE "
                        + FavoriteDao.Properties.contactId.columnName + " COLLATE NOCASE in "
                        + "(SELECT " + ContactDao.Properties.privateId.columnName + " FROM CONTACT where "
                        + ContactDao.Properties.contactId.columnName + " = " + "'" + escapeSingleQuotes(imsId) + "' COLLATE NOCASE)";

                cursor = daoMaster.getDatabase().rawQuery(sql, null);

                bFavorite = (cursor.moveToNext());

                cursor.close();
            }
            catch (Exception ex)
            {
                Logger2.logException("DatabaseManager", ex.getMessage(), ex);
            }
        }

        return bFavorite;
    }

    /**
     * Adds the contact found by jid to the favorites, with the current favorite count as its code,
     * so a new favorite goes after the existing ones: with 3 favorites stored, the new code is 3.
     * An unknown jid fails on the null contact and returns false.
     */
    public boolean addFavorite(String imsId)
    {
        boolean bFavorite = false;

        if (imsId != null)
        {
            try
            {
                Contact2 contact = findContactByJid(imsId);
                ensureOpen();
                LabelCodePair favPair = new LabelCodePair();
                favPair.setLabel(contact.getPrivateId());
                favPair.setCode(countFavorites());

                daoSession.getFavoriteDao().insert(favPair);
                bFavorite = true;
            }
            catch (Exception ex)
            {
                Logger2.logException("DatabaseManager", ex.getMessage(), ex);
            }

            finally {
                if (daoSession != null) {
                    daoSession.clear();
                }
            }
        }
        else if (daoSession != null)
        {
            daoSession.clear();
        }

        return bFavorite;
    }

    /**
     * Counts favorite rows without calling ensureOpen, so callers must open the database first; 0
     * on error.
     */
    private int countFavorites() {
        int favoritesCount = 0;
        String sql = null;
        Cursor cursor = null;
        try {

            sql = "select count(*) from FAVORITE";

            cursor = daoMaster.getDatabase().rawQuery(sql, null);

            if (cursor.moveToNext()) {
                favoritesCount = cursor.getInt(0);
            }
        } catch (Exception ex) {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return favoritesCount;
    }

    /**
     * Finds the contact by jid and deletes a favorite built from just its private id. The delete
     * matches on whatever key the favorite DAO reads from the entity. An empty id or an unknown
     * contact gives false.
     */
    public boolean removeFavoriteContact(String userId)
    {
        boolean bRemoved = false;

        try
        {
            if(!TextUtils.isEmpty(userId))
            {
                Contact2 contact = findContactByJid(userId);
                ensureOpen();
                LabelCodePair favPair = new LabelCodePair();
                favPair.setLabel(contact.getPrivateId());
                daoSession.getFavoriteDao().delete(favPair);
                bRemoved = true;
            }
        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
        }
        finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }

        return bRemoved;
    }
    /**
     * Deletes a favorite built from the given id directly, without looking up a contact.
     */
    public boolean removeFavoriteById(String contactId)
    {
        boolean bRemoved = false;

        try
        {
            if(!TextUtils.isEmpty(contactId))
            {
                ensureOpen();
                LabelCodePair favPair = new LabelCodePair();
                favPair.setLabel(contactId);
                daoSession.getFavoriteDao().delete(favPair);
                bRemoved = true;
            }
        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);

        }
        finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }

        return bRemoved;
    }
    /**
     * Saves each group through saveGroup, so each group is its own write and the session is
     * cleared after each one.
     */
    public void saveGroups(List<Group> groups)
    {
        if (groups != null)
        {
            for (Group group : groups)
            {
                saveGroup(group);
            }
        }
    }

    public void saveEntity(GroupMsgMember pushItem)
    {
        try
        {
            // Queued on the async session without waiting and without ensureOpen; a write error
            // appears later in the async session, not in this catch.
            asyncSession.insertOrReplace(pushItem);

        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
        }
        finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }

    /**
     * No ensureOpen, no catch and no session clear: exceptions reach the caller, and the written
     * group stays in the session cache.
     */
    public void saveGroupDirect(Group group)
    {
        daoSession.getGroupDao().insertOrReplace(group);
    }

    /**
     * Deletes only the group row; member rows are removed separately by deleteGroupMembersOf.
     */
    public void deleteGroup(Group group) {
        try {
            ensureOpen();
            daoSession.getGroupDao().delete(group);


        } catch (Exception ex) {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }
    /**
     * Deletes every member row of one group. Only SQLException is caught, which includes the
     * SQLiteException from ensureOpen; other runtime errors reach the caller.
     */
    public void deleteGroupMembersOf(String groupId) {
        try {
            ensureOpen();
            String queryStr = "Delete from GROUP_MEMBER where " + GroupMemberDao.Properties.groupId.columnName + " = " + "'" + escapeSingleQuotes(groupId) + "';";
            daoSession.getDatabase().execSQL(queryStr);
            daoSession.clear();
        } catch (SQLException exception) {
             Logger2.logException("DatabaseManager", exception.getMessage(), exception);
        }

    }

    /**
     * Replaces member rows by key in one transaction; nothing is deleted first.
     */
    public void saveGroupMembers(List<GroupMember> members) {

        try {
            ensureOpen();
            daoSession.getGroupMemberDao().insertOrReplaceInTx(members);
            daoSession.clear();

            } catch (Exception ex) {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);

        }

    }

    /**
     * Returns new Group objects, not session entities, for every group containing the contact,
     * using a bound parameter. Columns are read by position from SELECT *, so the code depends on
     * the GROUP table starting with id, name and order. Returns null on error.
     */
    public List<Group> getGroupsContaining(String contactPrivateId) {

        List<Group> groups = null;
        String sqlQuery = null;
        Cursor cursor = null;
        try {
            ensureOpen();

            sqlQuery = "SELECT * FROM \"GROUP\" where " + GroupDao.Properties.groupId.columnName + " in (" +
                    "select " + GroupDao.Properties.groupId.columnName + " from GROUP_MEMBER where " +
                    GroupMemberDao.Properties.contactPrivateId.columnName + "= ?)";

            cursor = daoMaster.getDatabase().rawQuery(sqlQuery, new String[] { contactPrivateId });
            groups = new ArrayList<>();

            while (cursor.moveToNext()) {
                Group group = new Group();
                group.setGroupId(cursor.getString(0));
                group.setName(cursor.getString(1));
                group.setOrder(cursor.getInt(2));
                groups.add(group);
            }

        } catch (Exception ex) {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
            groups = null;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return groups;

    }


    /**
     * Deletes a conversation's messages and the group info that goes with it. Messages are matched
     * with the id as a LIKE pattern. Returns false for an empty id or on error.
     */
    public synchronized boolean deleteMessagesAndMucs(String windowId) {
        if (TextUtils.isEmpty(windowId))
        {
            return false;
        }

        try
        {
            ensureOpen();

            String deleteMessages = "DELETE FROM MESSAGE WHERE WINDOW_ID LIKE (" + quote(windowId) + ")";

            daoSession.getDatabase().execSQL(deleteMessages);
            daoSession.clear();

            String deleteMucs = null;
            // For an id ending in -myroom-, every MUC row whose room jid contains it is removed,
            // whatever its type; x-myroom- removes all rows containing x-myroom-. Otherwise only
            // type-1 rows for the exact room go.
            if (windowId.endsWith("-myroom-")) {
                deleteMucs = "DELETE FROM MUCInfo WHERE ROOM_JID LIKE " + likeQuote(windowId);
            } else {
                deleteMucs = "DELETE FROM MUCInfo WHERE ROOM_JID = " + quote(windowId) + " AND MUC_INFO_TYPE = 1";
            }
            daoSession.getDatabase().execSQL(deleteMucs);
            daoSession.clear();

            return true;
        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
        }
        return false;
    }

    /**
     * Picks the column by type: type 3 is keyed by inviter jid, and every other type by
     * participant nick. Type 4 can be narrowed further by action. An empty key deletes nothing.
     */
    public void deleteMucInfos(String key, int mucInfoType, String action) {
        if (TextUtils.isEmpty(key)) {
            return;
        }

        try {
            ensureOpen();

            String delQuery = null;

            if (mucInfoType == 3) {
                delQuery = "DELETE FROM MUCInfo WHERE INVITER_JID = " + quote(key) + " AND MUC_INFO_TYPE = " + mucInfoType;
            }
            else if (mucInfoType == 4)
            {
                delQuery = "DELETE FROM MUCInfo WHERE PARTICIPANT_NICK = " + quote(key) + " AND MUC_INFO_TYPE = " + mucInfoType;

                if (!TextUtils.isEmpty(action)) {
                    delQuery += " AND ACTION = " + quote(action);

                }

            }
            else
            {
                delQuery = "DELETE FROM MUCInfo WHERE PARTICIPANT_NICK = " + quote(key) + " AND MUC_INFO_TYPE = " + mucInfoType;
            }

            daoSession.getDatabase().execSQL(delQuery);
            daoSession.clear();

        } catch (Exception ex) {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);

        }
    }

    /**
     * Removes type 2, 3 and 4 entries whose creation time plus timeout (in seconds) has passed.
     * Type-1 entries are never removed here. For an entry created at 10000 ms with timeout 30, it
     * is due after 40000 ms.
     */
    public void deleteExpiredMucInfos() {
        long currentMilli = System.currentTimeMillis();

        try {

            // The rooms are read and removed from MucManager before the rows are deleted, because
            // after the delete nothing is left to tell which rooms expired.
            removeExpiredRooms();

            ensureOpen();

            String delQuery = "delete from MUCInfo where PN_ID IN " +
                    "(select PN_ID from (select MUCInfo. *, (CREATED_TS + (TIMEOUT*1000))as expiredTimeout from MUCInfo where expiredTimeout < " + currentMilli + " AND (MUC_INFO_TYPE = 4 OR MUC_INFO_TYPE = 2 OR MUC_INFO_TYPE = 3 )))";
            daoSession.getDatabase().execSQL(delQuery);
            daoSession.clear();

            } catch (Exception ex) {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);

        }
    }

    /**
     * Uses the same expiry rule as deleteExpiredMucInfos and removes each expired room jid from
     * MucManager; it does not delete rows itself.
     */
    private void removeExpiredRooms() {
        long currentMilli = System.currentTimeMillis();
        Cursor cursor = null;
        try {

            ensureOpen();
            String query = "select ROOM_JID from (select MUCInfo. *, (CREATED_TS + (TIMEOUT*1000))as expiredTimeout from MUCInfo where expiredTimeout < " + currentMilli + " AND (MUC_INFO_TYPE = 4 OR MUC_INFO_TYPE = 2 OR MUC_INFO_TYPE = 3 ))";
            cursor = daoSession.getDatabase().rawQuery(query, null);
            while (cursor.moveToNext()) {
                String roomJid = cursor.getString(0);
                if (!TextUtils.isEmpty(roomJid))
                {
                    MucManager.getInstance().removeRoom(roomJid);
                }
            }
            daoSession.clear();

        } catch (Exception ex) {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Replaces one MUC row by key; a null entry is ignored.
     */
    public void saveMucInfo(MUCInfo mucInfo) {

        if (mucInfo == null) {
            return;
        }

        try {
            ensureOpen();
            daoSession.getMUCInfoDao().insertOrReplace(mucInfo);
            daoSession.clear();
        } catch (Exception ex) {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);

        }

    }

    /**
     * Purges expired entries, then returns pending entries: type 2, or type 4 with action
     * join_request, grouped to one row per participant nick and ordered newest first. Returns null
     * on error.
     */
    public List<MUCInfo> getPendingMucInfos() {

        List<MUCInfo> mucInfos = null;

        try {
            deleteExpiredMucInfos();
            ensureOpen();
            MUCInfoDao mucInfoDao = daoSession.getMUCInfoDao();
            QueryBuilder<MUCInfo> queryBuilder = mucInfoDao.queryBuilder();

            LazyList mResults;

            String filterStr = MUCInfoDao.Properties.mucInfoType.columnName + " = 2 OR ("
                    + MUCInfoDao.Properties.mucInfoType.columnName + " = 4"
                    + " AND " + MUCInfoDao.Properties.action.columnName + " = " + quote("join_request")
                    + ") GROUP BY " + MUCInfoDao.Properties.participantNick.columnName + " ORDER BY " + MUCInfoDao.Properties.createdTs.columnName + " DESC";

            queryBuilder.where(new WhereCondition.StringCondition(filterStr));

            mResults = queryBuilder.listLazy();

            if (mResults != null) {
                mucInfos = new ArrayList(mResults);
            }

        } catch (Exception ex) {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
            return null;

        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
        return mucInfos;
    }

    /**
     * Purges expired entries, then returns entries of one type, optionally narrowed by action,
     * newest first. Returns null on error.
     */
    public List<MUCInfo> getMucInfosByType(int mucInfoType, String action) {

        List<MUCInfo> mucInfos = null;

        try {
            deleteExpiredMucInfos();

            ensureOpen();
            MUCInfoDao mucInfoDao = daoSession.getMUCInfoDao();
            QueryBuilder<MUCInfo> queryBuilder = mucInfoDao.queryBuilder();

            LazyList mResults;

            String filterStr;

            if (!TextUtils.isEmpty(action)) {
                filterStr = MUCInfoDao.Properties.mucInfoType.columnName + " = " + mucInfoType +
                        " AND " + MUCInfoDao.Properties.action.columnName + " = " + quote(action) +
                        " ORDER BY " + MUCInfoDao.Properties.createdTs.columnName + " DESC";
            } else {
                filterStr = MUCInfoDao.Properties.mucInfoType.columnName + " = " + mucInfoType +
                        " ORDER BY " + MUCInfoDao.Properties.createdTs.columnName + " DESC";
            }
            queryBuilder.where(new WhereCondition.StringCondition(filterStr));

            mResults = queryBuilder.listLazy();

            if (mResults != null) {
                mucInfos = new ArrayList(mResults);
            }

        } catch (Exception ex) {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
            return null;

        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
        return mucInfos;
    }

    /**
     * Reads through the current session, so it works only after ensureOpen has built one.
     */
    public Database getDatabase()
    {
        return daoSession.getDatabase();
    }

    /**
     * Copies the current database file to copy.db in the same directory and returns a manager
     * opened on that copy. The copy remembers the source name for restoreDatabase. Its helper has
     * no cipher hook. Encryption state and key come from the same user preferences, so the copy
     * opens the same way as the source.
     */
    public DatabaseManager copyDatabase()
    {

        DatabaseManager backupDatabase = new DatabaseManager();
        backupDatabase.context = this.context;

        backupDatabase.dbName = "copy.db";
        copyDatabaseFile(dbName, backupDatabase.dbName, false);
        backupDatabase.originalDbName = dbName;
        backupDatabase.openHelper = new IrisDaoMaster.UpgradeOpenHelper(backupDatabase.context, backupDatabase.dbName, null, null);
        backupDatabase.pendingOperations = new CopyOnWriteArrayList<>();

        backupDatabase.ensureOpen();
        return backupDatabase;

    }

    /**
     * Copies src to dest inside the app's database directory. Any existing dest is deleted first.
     * When src is missing, only that deletion happens. With deleteSrc, the source is removed after
     * a successful transfer, which makes the copy a move.
     */
    public void copyDatabaseFile(String src, String dest, boolean deleteSrc)
    {
        FileChannel src_channel = null, dest_channel = null;
        try {
            String currentDBPath = context.getDatabasePath(src).getAbsolutePath();
            String backupDBPath = context.getDatabasePath(dest).getAbsolutePath();

            File currentDB = new File(currentDBPath);
            File backupDB = new File(backupDBPath);

            if (backupDB.exists()) {
                backupDB.delete();
            }

            if (currentDB.exists()) {
                src_channel = new FileInputStream(currentDB).getChannel();
                dest_channel = new FileOutputStream(backupDB)
                        .getChannel();
                // The whole file is transferred from position 0 in one call.
                dest_channel.transferFrom(src_channel, 0, src_channel.size());
                if (deleteSrc) {
                    currentDB.delete();
                }
            }


        } catch (Exception ex) {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);

        } finally {
            try {
                if (src_channel != null) {
                    src_channel.close();
                }

                if (dest_channel != null) {
                    dest_channel.close();
                }
            } catch (Exception ex){
                Logger2.logException("DatabaseManager", ex.getLocalizedMessage(), ex);
            }
        }
    }

    /**
     * Called on the copy made by copyDatabase. Under the cache write lock, it closes the app's
     * live manager and this copy, moves the copy back over the original file, and has the app
     * build a new manager. The contact cache is cleared, the new manager is opened, and the
     * observers saved from the old manager are moved to it.
     */
    public void restoreDatabase()
    {
        Logger2.logDebug("DatabaseManager", "Restoring Database...");

        AppUtils.cacheLock.writeLock().lock();

        try
        {
            DatabaseManager dbManager = ((IrisApp)context.getApplicationContext()).getDatabase();
            // The observers are read before the close, because the live manager is replaced and
            // its map goes with it.
            Map<String, WeakReference<ContentObserver>> myObservers = dbManager.getObservers();
            dbManager.closeConnections();
            this.closeConnections();
            // Both managers are closed before this step, so no connection still holds either file
            // while it is replaced.
            copyDatabaseFile(dbName, originalDbName, true);
            ((IrisApp)context.getApplicationContext()).releaseDatabase();
            ContactsManager.getInstance().clearContactCache();
            dbManager = ((IrisApp)context.getApplicationContext()).getDatabase();
            dbManager.ensureOpen();
            // Reregistering also sends each observer refresh notifications, so screens reload from
            // the restored data.
            dbManager.reregisterObservers(myObservers);
            
        } catch (Exception ex) {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
        }
        // Unlocked after the catch, so a logged exception still releases the lock.
        AppUtils.cacheLock.writeLock().unlock();

        Logger2.logDebug("DatabaseManager", "Restoring Database Successful");

    }

    /**
     * Stamps the location with the current time and replaces it by key. Returns true for any
     * non-null location, including when the write fails and is only logged.
     */
    public boolean saveLocation(Location2 location)
    {
        if (location == null)
        {
            return false;
        }
        try
        {
            ensureOpen();
            location.setTimestamp(System.currentTimeMillis());

            daoSession.getLocationDao().insertOrReplace(location);
            daoSession.clear();
        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);

        }
        return true;
    }

    /**
     * Deletes by entity key; like saveLocation, returns true for any non-null input.
     */
    public boolean deleteLocation(Location2 location)
    {
        if (location == null)
        {
            return false;
        }
        try
        {
            ensureOpen();

            daoSession.getLocationDao().delete(location);
            daoSession.clear();
        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);

        }
        return true;
    }

    //remove old entry and update current entry
    public List<Location2> trimLocations(List<Location2> locations, int count)
    {
        if (locations == null)
        {
            return null;
        }
        try
        {
            ensureOpen();
            Location2 location = null;

            // Only one entry is dropped per call, the last one in the list, from both the table
            // and the list. With count 5 and six entries, index 5 is removed; a list longer by two
            // still ends one over.
            if (locations.size() > count)
            {
                location = locations.get(locations.size() - 1);
                daoSession.getLocationDao().delete(location);
                locations.remove(locations.size() - 1);
            }
            // The first entry is restamped and inserted, not replaced; an empty list fails here,
            // and the unchanged list is returned after logging.
            location = locations.get(0);
            location.setTimestamp(System.currentTimeMillis());
            daoSession.getLocationDao().insert(location);
            daoSession.clear();
        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);

        }
        return locations;
    }
    public List<Location2> getLocations()
    {
        List<Location2> locations = null;
        try
        {

            ensureOpen();
            // Most recently used first.
            locations = daoSession.getLocationDao().queryBuilder().orderDesc(LocationDao.Properties.lastUsedTs).list();
        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
            return null;
        }
        finally
        {
            if (daoSession != null)
            {
                daoSession.clear();
            }
        }
        return locations;
    }

    /**
     * Deletes the avatar stored under this ims id, matched exactly. Only SQLException is caught.
     */
    public void deleteAvatar(String key){

        try {
            Logger2.logDebug("DatabaseManager", "delete avatar " + key);
            ensureOpen();
            String delSql = "DELETE FROM AVATAR WHERE " + AvatarDao.Properties.imsId.columnName + " = '" + escapeSingleQuotes(key) + "';";
            daoSession.getDatabase().execSQL(delSql);
        } catch (SQLException ex) {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);


        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }

    public void deleteAllAvatars () {

        try {
            Logger2.logDebug("DatabaseManager", "delete all Avatar");
            ensureOpen();
            Database db = getDatabase();

            AvatarDao.clearTable(db);

        } catch (Exception ex) {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);

        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }

    }

    /**
     * Replaces one avatar by key.
     */
    public void saveAvatar(Avatar avatar)
    {
        try
        {
            ensureOpen();
            daoSession.getAvatarDao().insertOrReplace(avatar);
        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
        }
        finally
        {
            if (daoSession != null)
            {
                daoSession.clear();
            }
        }
    }

    /**
     * Replaces all given avatars in one transaction.
     */
    public void saveAvatars(List<Avatar> avatars)
    {
        try
        {
            ensureOpen();
            daoSession.getAvatarDao().insertOrReplaceInTx(avatars);
        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
        }
        finally
        {
            if (daoSession != null)
            {
                daoSession.clear();
            }
        }
    }

    /**
     * Loads every avatar; returns null if loading fails.
     */
    public List<Avatar> getAvatars()
    {
        List<Avatar> avatars = null;
        try
        {
            ensureOpen();
            avatars = daoSession.getAvatarDao().loadAll();
        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);

        }
        finally
        {
            if (daoSession != null)
            {
                daoSession.clear();
            }
        }
        return avatars;
    }
    /**
     * First avatar whose ims id equals the given one, ignoring case, or null.
     */
    public Avatar getAvatar(String imsId)
    {
        Avatar avatar = null;
        List<Avatar> avatars = null;

        try
        {
            ensureOpen();
            QueryBuilder<Avatar> queryBuilder = daoSession.getAvatarDao().queryBuilder();
            String sql = AvatarDao.Properties.imsId.columnName + " = '" + escapeSingleQuotes(imsId) + "' COLLATE NOCASE";
            queryBuilder.where(new WhereCondition.StringCondition(sql));

            avatars = queryBuilder.list();

            if (avatars != null && avatars.size() > 0)
            {
                avatar = avatars.get(0);
            }
        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);

        }
        finally
        {
            if (daoSession != null)
            {
                daoSession.clear();
            }
        }

        return avatar;
    }

    /**
     * Sum of the size column over all avatars; 0 when the query fails.
     */
    public long getAvatarTotalSize() {
        long totalSize = 0;
        String sql = null;
        Cursor cursor = null;
        try {

            ensureOpen();

            sql = "SELECT SUM (" + AvatarDao.Properties.size.columnName + ") AS \"TotalSize\" FROM AVATAR;";

            cursor = daoMaster.getDatabase().rawQuery(sql, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    totalSize = cursor.getLong(0);
                }
                cursor.close();

            }

        } catch (Exception ex) {
            Logger2.logException("DatabaseManager", "Error in get sum of size", ex);
        }
        return totalSize;
    }

    /**
     * Returns an avatar with the smallest timestamp; when several share it, the first row the
     * query returns is used.
     */
    public Avatar getOldestAvatar()
    {
        Avatar avatar = null;
        List<Avatar> avatars = null;

        try
        {
            ensureOpen();
            String sql = AvatarDao.Properties.timestamp.columnName + "=" + "(SELECT MIN (" + AvatarDao.Properties.timestamp.columnName + ")" + " FROM AVATAR)";
            QueryBuilder<Avatar> queryBuilder = daoSession.getAvatarDao().queryBuilder();
            queryBuilder.where(new WhereCondition.StringCondition(sql));
            avatars = queryBuilder.list();
            if (avatars != null && avatars.size() > 0)
            {
                avatar = avatars.get(0);
            }
        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
        }
        finally
        {
            if (daoSession != null)
            {
                daoSession.clear();
            }
        }
        return avatar;
    }

    /**
     * Removes all stored PSTN access numbers of one subscriber, matched by contact id ignoring
     * case.
     */
    public void deleteSpstnAccessNumbers(String subscriberId) {
        if (TextUtils.isEmpty(subscriberId)) {
            return;
        }
        try {
            ensureOpen();

            String delQuery = "DELETE FROM UCAA_SPSTN_ACCESS_NUMBER WHERE CONTACT_ID = " + quote(subscriberId)
                    + " COLLATE NOCASE";

            daoSession.getDatabase().execSQL(delQuery);
            daoSession.clear();
        } catch (Exception ex) {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
        }
    }

    /**
     * Replaces the subscriber rows first, then for each subscriber deletes its access numbers and
     * writes the new ones. A subscriber with a null number list ends up with none stored.
     */
    public void saveUcaasSubscribers(List<SubscriberDetails> subscribers) {
        try {
            ensureOpen();
            asyncSession.insertOrReplaceInTx(SubscriberDetails.class, subscribers).waitForCompletion();
            for (SubscriberDetails subscriber : subscribers){
                deleteSpstnAccessNumbers(subscriber.getContactId());
                List <PstnAccessNumber>spstns = subscriber.getPstnAccessNumbers();
                if (spstns != null){
                    asyncSession.insertOrReplaceInTx(PstnAccessNumber.class, spstns).waitForCompletion();
                }
            }
        } catch (Exception ex) {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }

    public SubscriberDetails findSubscriber(String impId){
        return findSubscriberByImpOrUser(impId, null);
    }

    /**
     * The impId argument is compared with the contact-id column, ignoring case, and the userId
     * argument with the impid column exactly; when both are given either may match. A row with
     * both display name and phone number is preferred, else the first row. Both empty gives null.
     */
    public SubscriberDetails findSubscriberByImpOrUser(String impId, String userId) {
        if(TextUtils.isEmpty(impId) && TextUtils.isEmpty(userId))
            return null;

        SubscriberDetails subscriber = null;

        try {
            ensureOpen();
            QueryBuilder<SubscriberDetails> queryBuilder = daoSession.getSubscriberDetailsDao().queryBuilder();
            StringBuilder sql = new StringBuilder();

            if(!TextUtils.isEmpty(impId) && !TextUtils.isEmpty(userId)) {
                sql.append(UCaaSSubscriberDetailsDao.Properties.contactId.columnName + "= '"+ escapeSingleQuotes(impId) +"' COLLATE NOCASE OR ");
                sql.append(UCaaSSubscriberDetailsDao.Properties.impid.columnName + "= '"+ escapeSingleQuotes(userId) +"'");
            } else if(!TextUtils.isEmpty(impId)) {
                sql.append(UCaaSSubscriberDetailsDao.Properties.contactId.columnName + "= '"+ escapeSingleQuotes(impId) +"' COLLATE NOCASE");
            } else {
                sql.append(UCaaSSubscriberDetailsDao.Properties.impid.columnName + "= '"+ escapeSingleQuotes(userId) +"'");
            }

            queryBuilder.where(new WhereCondition.StringCondition(sql.toString()));

            List<SubscriberDetails> subscribers = queryBuilder.list();

            if (subscribers != null && subscribers.size() > 0) {
                for (SubscriberDetails subscriberItem : subscribers) {
                    if (!TextUtils.isEmpty(subscriberItem.getDisplayName()) && !TextUtils.isEmpty(subscriberItem.getPhoneNumber())) {
                        subscriber = subscriberItem;
                        break;
                    }
                }

                if (subscriber == null) {
                    subscriber = subscribers.get(0);
                }
            }

        } catch (Exception ex) {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }

        return subscriber;
    }

    /**
     * Looks up the ims id in the impid column, ignoring case, and returns the contact id of the
     * first match, or null.
     */
    public String getSubscriberValue(String imsId) {
        if(TextUtils.isEmpty(imsId))
            return null;
        String userId = null;
        try {
            ensureOpen();
            QueryBuilder<SubscriberDetails> queryBuilder = daoSession.getSubscriberDetailsDao().queryBuilder();
            StringBuilder sql = new StringBuilder();
            sql.append(UCaaSSubscriberDetailsDao.Properties.impid.columnName + "= '" + escapeSingleQuotes(imsId) + "' COLLATE NOCASE");
            queryBuilder.where(new WhereCondition.StringCondition(sql.toString()));
            List<SubscriberDetails> subscriberDetails = queryBuilder.list();
            if (subscriberDetails != null && subscriberDetails.size() > 0) {
                userId = subscriberDetails.get(0).getContactId();
            }
        } catch (Exception ex) {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
        return userId;
    }
    // The contact id of the subscriber whose CI (Webex) user id is given
    public String findContactIdByCiUserId(String ciUserId) {
        if (TextUtils.isEmpty(ciUserId))
            return null;
        try {
            ensureOpen();
            // This query uses a property condition, so the id is bound as a parameter rather than
            // concatenated into the SQL.
            List<SubscriberDetails> subscribers = daoSession.getSubscriberDetailsDao().queryBuilder()
                    .where(UCaaSSubscriberDetailsDao.Properties.ciDetailId.eq(ciUserId)).list();
            return subscribers.isEmpty() ? null : subscribers.get(0).getContactId();
        } catch (Exception ex) {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
        return null;
    }

    public SubscriberDetails findSubscriberByUserId(String userId){
        return findSubscriberByImpOrUser(null, userId);
    }

    /**
     * Registers the observer with the base observable and stores a weak reference under the key. A
     * second registration of the same observer makes the base class throw, which is logged here.
     * Reusing a key replaces only the map entry, and the earlier observer stays registered.
     */
    public void registerNamedObserver(String key, ContentObserver observer)
    {
        try
        {
            if (observer == null)
            {
                Logger2.logDebug("DatabaseManager", "DbM::log Register Observer is null");

                return;
            }
            if (observers == null)
            {
                observers = new HashMap<>();
            }
            Logger2.logDebug("DatabaseManager", "DbM::log Register Observer " + key);
            this.registerObserver(observer);
            observers.put(key, new WeakReference<ContentObserver>(observer));
        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", "DbM::log Error while register observer::key : " + key, ex);

        }
    }
    /**
     * Unregisters the observer stored under the key and removes the entry. If the weak reference
     * has been cleared, only the entry is removed.
     */
    public void unregisterNamedObserver(String key)
    {
        try
        {
            if (observers == null || !observers.containsKey(key))
            {
                Logger2.logDebug("DatabaseManager", "DbM::log Already observer unregistered " + key);
                return;
            }
            Logger2.logDebug("DatabaseManager", "DbM::log Unregister Observer " + key) ;
            WeakReference<ContentObserver> observerRef = observers.get(key);

            if (observerRef != null && observerRef.get() != null)
            {
                ContentObserver observer = observerRef.get();
                unregisterObserver(observer);
            }
            observers.remove(key);
        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", "DbM::log Error while unregister observer::key : " + key, ex);

        }
    }

    /**
     * Unregisters every observer still reachable from the named map and leaves the map entries in
     * place. Observers registered without a name are not touched.
     */
    @Override
    public void unregisterAll()
    {
        Logger2.logDebug("DatabaseManager", "DbM::log Unregister All Observer");
        try
        {
            if (observers != null)
            {

                for (Map.Entry<String, WeakReference<ContentObserver>> entry : observers.entrySet())
                {
                    try
                    {
                        WeakReference<ContentObserver> observerRef = entry.getValue();
                        if (observerRef != null &&  observerRef.get() != null)
                        {
                            unregisterObserver(observerRef.get());
                            Logger2.logDebug("DatabaseManager", "DbM::log Unregister Observer " + entry.getKey());
                        }
                    }
                    catch (Exception ex)
                    {
                        Logger2.logException("DatabaseManager", "DbM::log Error while unregister observer", ex);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", "DbM::log Error while unregister all observer", ex);

        }

    }

    private Map<String, WeakReference<ContentObserver>> getObservers()
    {
        return observers;
    }
    /**
     * Registers each surviving observer on this manager under its old key. It then sends it change
     * notices for messages, vCards and contacts, so it reloads right away. Cleared references are
     * skipped.
     */
    private void reregisterObservers(Map<String, WeakReference<ContentObserver>> myObservers) {
        Logger2.logDebug("DatabaseManager", "DbM::log re register observer");
        try
        {
            if (myObservers != null)
            {
                for (Map.Entry<String, WeakReference<ContentObserver>> entry : myObservers.entrySet())
                {
                    String key = entry.getKey();
                    WeakReference<ContentObserver> observerRef = entry.getValue();

                    if (observerRef != null)
                    {
                        ContentObserver observer = observerRef.get();

                        if (observer != null)
                        {
                            this.registerNamedObserver(key, observer);
                            //notify the controls to refresh its resource.
                            Uri msgUri = Uri.parse(context.getString(R.string.messageupdate));
                            Uri vCardUri = Uri.parse(context.getString(R.string.vcardupdate));
                            Uri contactUri = Uri.parse(context.getString(R.string.contactsupdate));
                            observer.dispatchChange(true, msgUri);
                            observer.dispatchChange(true, vCardUri);
                            observer.dispatchChange(true, contactUri);
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", "DbM::log Error while re register observer", ex);
        }
    }

    // returns 1 for an encrypted db file, 2 for a plain one
    private synchronized int detectEncryption(String filepath, boolean isEncryptEnable)  {
        // The first 16 bytes are read and written as 32 hex characters, then compared with the
        // fixed header below. Any other header, or an IOException while reading, leaves the result
        // at 1, encrypted.
        byte[] header = new byte[16];
        BufferedInputStream in = null;
        int nRet = 1;
        try {
            String DBPath = context.getDatabasePath(filepath).getAbsolutePath();
            File dbFile = new File(DBPath);
            // if db file not exist, which mean new installed
            if (!dbFile.exists()) {
                Logger2.logDebug("DatabaseManager", "database file not exist");
                // With no file yet, the answer simply follows the branding flag, so a fresh
                // install is never converted.
                if (!isEncryptEnable) {
                    nRet = 2;
                }
                return nRet;
            }
            in = new BufferedInputStream(new FileInputStream(dbFile));
            in.read(header);
            in.close();
            StringBuilder resultHeader = new StringBuilder();
            for (byte b : header) {
                resultHeader.append(String.format("%02x", b));
            }

            // header of an unencrypted SQLite file
            if (resultHeader.toString().equals("53514c69746520666f726d6174203300")) {
                Logger2.logDebug("DatabaseManager", "database file not encrypted");
                nRet = 2;
            }
        } catch (IOException e) {
            Logger2.logException("DatabaseManager", "Error while checking file is encrypt or not", e);

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                    Logger2.logException("DatabaseManager", ex.getMessage(), ex);
                }
            }
        }
        return nRet;
    }

    /**
     * Encrypts the plain file in place. It opens the file, attaches a temporary .encryptDB keyed
     * with the stored key, exports everything into it and detaches. It then copies the schema
     * version across, deletes the original and renames the temporary file to the original name.
     * Returns false if the file is missing or any step throws.
     */
    private synchronized boolean encryptExistingDb() {
        boolean isSuccess = false;
        try {
            Logger2.logDebug("DatabaseManager", "encrypt existing db");
            String origPath = context.getDatabasePath(dbName).getAbsolutePath();
            String encryptDbPath = context.getDatabasePath(".encryptDB").getAbsolutePath();
            File origFile = new File(origPath);
            File encryptedFile = new File(encryptDbPath);
            if (encryptedFile.exists()) {
                encryptedFile.delete();
            }
            if (origFile.exists()) {

                SQLiteDatabase sqlDatabase = SQLiteDatabase.openOrCreateDatabase(origFile, "", null);

                sqlDatabase.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';", encryptedFile.getAbsolutePath(), getPassword()));
                sqlDatabase.rawExecSQL("SELECT sqlcipher_export('encrypted')");
                sqlDatabase.rawExecSQL("DETACH DATABASE encrypted;");
                // The version read from the source is written to the new file, so the open helper
                // sees the same schema version and does not rerun its create or upgrade steps.
                int version = sqlDatabase.getVersion();
                sqlDatabase.close();
                //set the encrypted db version
                SQLiteDatabase encryptedDB = SQLiteDatabase.openDatabase(encryptedFile.getAbsolutePath(), getPassword(), null, SQLiteDatabase.OPEN_READWRITE);
                encryptedDB.setVersion(version);
                encryptedDB.close();
                origFile.delete();
                encryptedFile.renameTo(origFile);
                isSuccess = true;
                Logger2.logDebug("DatabaseManager", "done with db encrypt");
            }
        } catch (Exception ex) {
            Logger2.logException("DatabaseManager", "Error while encrypt existing db", ex);
        }
        return isSuccess;
    }

    /**
     * Decrypts in place using the same steps as encryptExistingDb. It opens the file with the
     * stored key, exports into a temporary .decryptDB attached as plaintext, copies the version
     * and renames the result over the original. Returns false if the file is missing or any step
     * throws.
     */
    private synchronized boolean decryptExistingDb() {
        boolean isSuccess = false;
        try {
            Logger2.logDebug("DatabaseManager", "decrypt existing db");
            String origPath = context.getDatabasePath(dbName).getAbsolutePath();
            String encryptDbPath = context.getDatabasePath(".decryptDB").getAbsolutePath();
            File origFile = new File(origPath);
            File encryptedFile = new File(encryptDbPath);
            if (encryptedFile.exists()) {
                encryptedFile.delete();
            }
            if (origFile.exists()) {
                SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
                    @Override
                    public void preKey(SQLiteDatabase database) {
                        database.rawExecSQL("PRAGMA cipher_default_use_hmac = off;");
                    }

                    @Override
                    public void postKey(SQLiteDatabase database) {

                    }
                };

                SQLiteDatabase sqlDatabase = SQLiteDatabase.openOrCreateDatabase(origPath, getPassword().getBytes(), null);
                sqlDatabase.rawExecSQL(String.format("ATTACH DATABASE '%s' as plaintext KEY '';", encryptedFile.getAbsolutePath()));
                sqlDatabase.rawExecSQL("SELECT sqlcipher_export('plaintext');");
                sqlDatabase.rawExecSQL("DETACH DATABASE plaintext;");
                int version = sqlDatabase.getVersion();
                sqlDatabase.close();
                SQLiteDatabase decryptedDB = SQLiteDatabase.openDatabase(encryptedFile.getAbsolutePath(), "", null, SQLiteDatabase.OPEN_READWRITE);
                decryptedDB.setVersion(version);
                decryptedDB.close();
                origFile.delete();
                encryptedFile.renameTo(origFile);
                isSuccess = true;
                Logger2.logDebug("DatabaseManager", "done with db decrypt");
            }
        } catch (Exception ex) {
            Logger2.logException("DatabaseManager", "Error while decrypt existing db", ex);
        }

        return isSuccess;
    }
    /**
     * Every contact row, or null on error.
     */
    public List<Contact2> getAllContacts() {
        List<Contact2> allContacts= null;
        try
        {
            ensureOpen();
            ContactDao contactDao = daoSession.getContactDao();
            QueryBuilder<Contact2> queryBuilder = contactDao.queryBuilder();
            allContacts = queryBuilder.list();
        }
        catch (Exception ex)
        {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
            return null;
        }
        finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
        return allContacts;
    }

    /**
     * Returns up to 50 contacts sorted by first or last name per the app setting. The argument is
     * used directly as the row OFFSET, so 50 skips 50 rows and 1 skips only one. When any synced
     * contact exists, types 1 and 2 are listed, otherwise types 0 and 2. There is no ensureOpen
     * here.
     */
    public List<Contact2> getContactPage (int page) {
        List<Contact2> contacts = null;
        String sql = null;
        String ORDERBY = ContactDao.Properties.firstname.columnName;
        try {
            ContactDao contactDao = daoSession.getContactDao();
            QueryBuilder<Contact2> queryBuilder = contactDao.queryBuilder();

            if(AppUtils.sortByFirstName) {
                ORDERBY = ContactDao.Properties.firstname.columnName;
            } else {
                ORDERBY = ContactDao.Properties.lastname.columnName;
            }

            if (getSyncedContactCount() > 0) {
                Logger2.logDebug("DatabaseManager", "get contacts in database for synced contacts ");

                sql = ContactDao.Properties.type.columnName + " = '1' OR " + ContactDao.Properties.type.columnName
                            + " = '2' ORDER BY " + ORDERBY + " ASC LIMIT 50 OFFSET " + page;
            } else {
                Logger2.logDebug("DatabaseManager", "get contacts in database for local contacts ");

                sql = ContactDao.Properties.type.columnName + " = '0' OR " + ContactDao.Properties.type.columnName
                        + " = '2' ORDER BY " + ORDERBY + " ASC LIMIT 50 OFFSET " + page;
            }

            queryBuilder.where(new WhereCondition.StringCondition(sql));
            contacts = queryBuilder.list();

        } catch (Exception ex) {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
        }

        return contacts;

    }

    /**
     * Returns the synced count (types 1 and 2) when it is not zero. Only when no synced contact
     * exists does it count types 0 and 2. Returns 0 on error.
     */
    public int getLocalContactCount () {

        String sql = null;
        Cursor cursor = null;

        int count = 0;

        try {
            ensureOpen();

            count = getSyncedContactCount();

            if (count == 0) {
                Logger2.logDebug("DatabaseManager", "get Count of contacts in database for local contacts ");

                sql = "SELECT * FROM CONTACT WHERE " + ContactDao.Properties.type.columnName + " = '0' OR " + ContactDao.Properties.type.columnName + " = '2' ;";
                cursor = daoSession.getDatabase().rawQuery(sql, null);
                count = cursor.getCount();
                cursor.close();
            }

        } catch (Exception ex) {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
            return 0;

        }
        return count;

    }

    /**
     * Counts rows of type 1 or 2 by the size of the returned cursor.
     */
    private int getSyncedContactCount() {

        String sql = null;
        Cursor cursor = null;

        int count = 0;

        try {
            ensureOpen();
            Logger2.logDebug("DatabaseManager", "get Count of contacts in database for synced contacts ");

            sql = "SELECT * FROM CONTACT WHERE " + ContactDao.Properties.type.columnName + " = '1' OR " + ContactDao.Properties.type.columnName + " = '2' ;";
            cursor = daoSession.getDatabase().rawQuery(sql, null);
            count = cursor.getCount();
            cursor.close();

        } catch (Exception ex) {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
            return 0;

        }
        return count;

    }

    /**
     * Deletes local-only contacts and turns shared contacts that have a private id into
     * synced-only ones. Shared contacts without a private id stay type 2.
     */
    public void deleteLocalContacts () {

        try {
            Logger2.logDebug("DatabaseManager", "delete contact storage ");

            ensureOpen();
            String sql = "DELETE FROM CONTACT WHERE " + ContactDao.Properties.type.columnName + " = '0';";
            daoSession.getDatabase().execSQL(sql);
            sql = "UPDATE CONTACT SET " + ContactDao.Properties.type.columnName + " = '1' WHERE " + ContactDao.Properties.type.columnName + " = '2' AND " + ContactDao.Properties.privateId.columnName + " IS NOT NULL;";
            daoSession.getDatabase().execSQL(sql);


        } catch (Exception ex) {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);
        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }

    /**
     * Turns synced contacts that have a private id into local ones before deleting the remaining
     * type-1 rows, so only those without a private id are deleted. Shared contacts become local.
     * The order matters: deleting first would also remove the rows meant to survive.
     */
    public void deleteSyncedContacts () {

        try {
            Logger2.logDebug("DatabaseManager", "delete synced contacts ");
            ensureOpen();
            String sql = "UPDATE CONTACT SET " + ContactDao.Properties.type.columnName + " = '0' WHERE " + ContactDao.Properties.type.columnName + " = '1' AND " + ContactDao.Properties.privateId.columnName + " IS NOT NULL;";
            daoSession.getDatabase().execSQL(sql);

            Logger2.logDebug("DatabaseManager", "delete synced contacts ");
            sql = "DELETE FROM CONTACT WHERE " + ContactDao.Properties.type.columnName + " = '1';";
            daoSession.getDatabase().execSQL(sql);

            sql = "UPDATE CONTACT SET " + ContactDao.Properties.type.columnName + " = '0' WHERE " + ContactDao.Properties.type.columnName + " = '2';";
            daoSession.getDatabase().execSQL(sql);
        } catch (Exception ex) {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);

        } finally {
            if (daoSession != null) {
                daoSession.clear();
            }
        }
    }

    // contact type: 0 local, 1 synced, 2 both
    public Contact2 resolveContact(Contact2 contact) {

        // The stored row is looked up by contact id, or by user id when the contact id is null;
        // with no stored row, the incoming type is kept.
        Contact2 oldContact = findContactByJid(contact.getContactId() != null ? contact.getContactId()
                : contact.getUserId());
        if (oldContact != null) {
            // A synced contact with a private id, arriving over a stored row without one, is
            // treated as local before the merge. Stored type 1 then becomes 2.
            if (contact.getPrivateId() != null && oldContact.getPrivateId() == null
                    && contact.getType() == 1) {
                contact.setType(0);
            }
            int newType = 2;
            // Stored 0 with incoming 1 or 2 gives 2. Stored 1 with incoming 0 gives 2. Stored 2
            // with incoming 0 gives 0. Every other pairing takes the incoming type; for example,
            // stored 2 with incoming 1 gives 1.
            switch (oldContact.getType()) {
                case 0:
                    newType = (contact.getType() == 1 || contact.getType() == 2) ? 2 : contact.getType();
                    break;
                case 1:
                    newType = (contact.getType() == 0) ? 2 : contact.getType();
                    break;
                case 2:
                    newType = (contact.getType() == 0) ? 0 : contact.getType();
                    break;
                default:
                    newType = contact.getType();
            }
            contact.setType(newType);
        }

        return contact;
    }

    /**
     * Builds one unsaved group-chat entry per room from the room's latest type-1 info. Each entry
     * is addressed to and from the resolved room name, has its body from MucManager, is stamped
     * now with status 2, and has view type 2 for own rooms or 1 otherwise. A null room list means
     * all rooms.
     */
    public List<MessageBean> buildMucMessages(List <String>roomJids, boolean myroom){

        List<MessageBean> mucMessages = new ArrayList<MessageBean>();

        List<MUCInfo> muCInfos = getMucInfos(roomJids);

        if (muCInfos != null && muCInfos.size() > 0){
            for (MUCInfo muCInfo : muCInfos){

                MessageBean latestMessage = new MessageBean();
                latestMessage.setTo(MucManager.getInstance().resolveRoomName(muCInfo.getRoomJid()));
                latestMessage.setType("groupchat");
                latestMessage.setLang(AppUtils.getCurrentLanguage());
                latestMessage.setBody(MucManager.getInstance().buildHistoryText(muCInfo));
                latestMessage.setMsgId(UUID.randomUUID().toString());
                int type = 1;

                if (myroom){
                    type = 2;
                }

                latestMessage.setMessageViewType(type);

                latestMessage.setWindowId(muCInfo.getRoomJid());
                latestMessage.setFrom(MucManager.getInstance().resolveRoomName(muCInfo.getRoomJid()));
                latestMessage.setCreatedTs(System.currentTimeMillis());
                latestMessage.setMsgStatus(2);
                // The entries are attached to the current session without being inserted, so they
                // can use it like loaded entities.
                latestMessage.__setDaoSession(daoSession);
                mucMessages.add(latestMessage);
            }
        }

        return mucMessages;
    }


    /**
     * Returns those of the given imp ids that exist as contact imp ids, matched exactly. An empty
     * input gives IN () and an empty result, as does an error.
     */
    public List<String> getExistingContactIds(List<String> imsIds) {

        String sql = null;
        List<String> contactIds = new ArrayList<>();
        Cursor cursor = null;

        try {
            ensureOpen();

            sql = "SELECT " + ContactDao.Properties.impId.columnName + " FROM CONTACT WHERE " + ContactDao.Properties.impId.columnName + " IN " + "(" +  joinQuoted(imsIds) + ");";

            cursor = daoSession.getDatabase().rawQuery(sql, null);

            while (cursor.moveToNext()) {
                String cid = cursor.getString(0);
                if (!TextUtils.isEmpty(cid)) {
                    contactIds.add(cid);
                }
            }

        } catch (Exception ex) {
            Logger2.logException("DatabaseManager", ex.getMessage(), ex);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (daoSession != null) {
                daoSession.clear();

            }
        }

        return contactIds;
    }

    /**
     * A separate subtype, so that ensureOpen can tell a failed encrypted open, which it treats as
     * corruption, from any other SQLite error.
     */
    private class DatabaseOpenException extends SQLiteException {
        public DatabaseOpenException(String message)
        {
            super(message);
        }
    }


}
