/*
 * Defines the greenDAO schema at version 14 and the SQLCipher-backed helper that opens and
 * migrates the encrypted database. createAllTables builds every table for a new install, the
 * constructor registers the matching DAO classes, and newSession passes those DAO configurations
 * to a DaoSession. EncryptedDatabaseHelper creates an inner SQLCipher open helper on first use.
 * When getEncryptedWritableDb opens the database with a password, that helper forwards the create,
 * upgrade and open callbacks back to the outer class, with the database wrapped for greenDAO.
 * UpgradeOpenHelper supplies the migration as one guarded step per schema change.
 */
package org.belrito.iris.datamodel.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.belrito.android.log.Logger2;

import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.EncryptedDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 14).
 */
public class IrisDaoMaster extends AbstractDaoMaster {

    public static final String TAG = IrisDaoMaster.class.getSimpleName();
    
    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // With ifNotExists true, each create does nothing for a table that already exists;
        // onCreate passes false because the database is new.
        FavoriteDao.createTable(db, ifNotExists);
        MessageDao.createTable(db, ifNotExists);
        ContactDao.createTable(db, ifNotExists);
        ContactDetailsDao.createTable(db, ifNotExists);
        ContactNumberDao.createTable(db, ifNotExists);
        ContactAddressDao.createTable(db, ifNotExists);
        VCardDao.createTable(db, ifNotExists);
        GroupDao.createTable(db, ifNotExists);
        GroupMemberDao.createTable(db, ifNotExists);
        GroupMsgMemberDao.createTable(db, ifNotExists);
        LocationDao.createTable(db, ifNotExists);
        MUCInfoDao.createTable(db, ifNotExists);
        AvatarDao.createTable(db, ifNotExists);
        UCaaSSubscriberDetailsDao.createTable(db, ifNotExists);
        UCaaSPstnAccessNumberDao.createTable(db, ifNotExists);
        CallLogDao.createTable(db, ifNotExists);
    }
    
    /**
     * Constructor
     * @param db The database
     */
    public IrisDaoMaster(Database db) {
        // This version 14 must stay equal to the 14 that EncryptedDatabaseHelper passes to its
        // super constructor and stores in schemaVersion.
        super(db, 14);
        // Each registered DAO class gets an entry in daoConfigMap, which newSession hands to
        // DaoSession; the list mirrors the tables built in createAllTables.
        registerDaoClass(FavoriteDao.class);
        registerDaoClass(MessageDao.class);
        registerDaoClass(ContactDao.class);
        registerDaoClass(ContactDetailsDao.class);
        registerDaoClass(ContactNumberDao.class);
        registerDaoClass(ContactAddressDao.class);
        registerDaoClass(VCardDao.class);
        registerDaoClass(GroupDao.class);
        registerDaoClass(GroupMemberDao.class);
        registerDaoClass(GroupMsgMemberDao.class);
        registerDaoClass(LocationDao.class);
        registerDaoClass(MUCInfoDao.class);
        registerDaoClass(AvatarDao.class);
        registerDaoClass(UCaaSSubscriberDetailsDao.class);
        registerDaoClass(UCaaSPstnAccessNumberDao.class);
        registerDaoClass(CallLogDao.class);
    }
    
    /**
     * Opens a new session with a session-scoped identity cache.
     */
    public DaoSession newSession() {
        // Session scope makes greenDAO return the same object for a given key within one session,
        // instead of a new copy on each load.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
    /**
     * Upgrade the EncryptedDatabaseHelper to handle the upgrade
     */
    public static class UpgradeOpenHelper extends EncryptedDatabaseHelper {
        public UpgradeOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, SQLiteDatabaseHook cursorHook) {
            super(context, name, factory,cursorHook);
        }
        
        /**
         * Handle the upgrading of the database tables step by step for each schema version,
         * rather than dropping all the tables.
         *
         * @param db The underlying database
         * @param oldVersion The old version to be upgrade
         * @param newVersion The new version to be upgrade
         */
        @Override
        public void onUpgrade(
            Database db,
            int oldVersion,
            int newVersion) {
            Logger2.logInfo("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Each step is a separate range check, so an upgrade across several versions runs
            // every matching step in order. For example, going from 5 to 14 runs the steps for 6,
            // 8, 10, 11, 12, 13 and 14, but skips the first two, which need oldVersion 1 or 3 and
            // below.
            if (oldVersion <= 1 && newVersion >= 2) {
                LocationDao.createTable(db, true);
            }
            if (oldVersion <= 3 && newVersion >= 5) {
                MUCInfoDao.createTable(db, true);
                AvatarDao.createTable(db, true);
                // Clears all stored vCards when coming from version 3 or earlier, along with
                // creating the MUC and avatar tables.
                VCardDao.deleteAll(db);
            }
            if (oldVersion <= 5 && newVersion >= 6) {
                UCaaSSubscriberDetailsDao.createTable(db, true);
                UCaaSPstnAccessNumberDao.createTable(db, true);
            }
            if (oldVersion <= 6 && newVersion >= 8) {
                MUCInfoDao.addNewColumns(db);
            }
            if (oldVersion <= 9 && newVersion >= 10) {
                ContactAddressDao.addStateColumn(db);
            }
            if (oldVersion <= 10 && newVersion >= 11) {
                ContactDao.upgrade(db, oldVersion);
            }
            if (oldVersion <= 11 && newVersion >= 12) {
                VCardDao.addColumns(db);
            }
            // Has no lower bound on oldVersion, so it runs on every upgrade to 13 or later; the
            // ifNotExists flag leaves an existing call-log table as it is.
            if (newVersion >= 13) {
                CallLogDao.createTable(db, true);
            }
            
            if (oldVersion <= 13 && newVersion >= 14) {
                UCaaSSubscriberDetailsDao.upgradeTable(db, oldVersion);
            }
        }       
    }
    
    /**
     * Abstract database helper with SQLCipher integration.
     */
    public static abstract class EncryptedDatabaseHelper extends DatabaseOpenHelper {
        private final Context context;
        private final String databaseName;
        private final int schemaVersion;
        private final SQLiteDatabaseHook cursorHook;
        
        /**
         * Set to true and passed to CipherOpenHelper as useTestMode, which is what makes that
         * constructor load the SQLCipher native libraries.
         */
        private boolean useSqlCipher = true;
        private CipherOpenHelper openHelper;
        
        /**
         * ctor
         * @param context The context
         * @param databaseName DB Name
         * @param factory The factory
         * @param hook the Hook
         */
        public EncryptedDatabaseHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory,
                final SQLiteDatabaseHook hook) {
            // Version 14 also reaches the SQLCipher helper through schemaVersion. That helper
            // compares it with the stored version to decide whether onCreate or onUpgrade runs.
            super(context, databaseName, factory, 14);
            this.context = context;
            this.databaseName = databaseName;
            this.schemaVersion = 14;
            this.cursorHook = hook;
        }
        
        /**
         * Creates all tables when the database is first created.
         */
        @Override
        public void onCreate(Database db) {
            Logger2.logInfo("greenDAO", "Creating tables for schema version 14");
            // Passes false because none of the tables exist yet on a fresh database.
            IrisDaoMaster.createAllTables(db, false);
        }
        
        private CipherOpenHelper getHelper() {
            // Created on the first call and reused afterwards, so the libraries are loaded and the
            // helper is built once per EncryptedDatabaseHelper.
            if (openHelper == null) {
                openHelper = new CipherOpenHelper(context, databaseName, schemaVersion, useSqlCipher, cursorHook);
            }
            
            return openHelper;
        }
        
        /** {@inheritDoc} */
        @Override
        public Database getEncryptedWritableDb(String password) {
            CipherOpenHelper helper = this.getHelper();
            // Opening with the password is what triggers CipherOpenHelper's onCreate, onUpgrade
            // and onOpen as needed. The SQLCipher database returned is then wrapped so greenDAO
            // DAOs can use it.
            Database db = helper.wrapDatabase(helper.getWritableDatabase(password));
            
            return db;
        }
        
        /**
         * Private bridge between SQLCipher's open-helper callbacks and the greenDAO callbacks of
         * the enclosing helper.
         */
        private class CipherOpenHelper extends SQLiteOpenHelper {
            
            public CipherOpenHelper(Context context, String name, int version, boolean useTestMode,
                    final SQLiteDatabaseHook hook) {
                // The cursor factory is not passed on (null is given instead), while the hook goes
                // to SQLCipher's open helper.
                super(context, name, null, version, hook);
                if (useTestMode) {
                    // SQLCipher's native libraries must be loaded before any database is opened.
                    net.sqlcipher.database.SQLiteDatabase.loadLibs(context);
                }
            }
            
            @Override
            public void onCreate(net.sqlcipher.database.SQLiteDatabase db) {
                // Each callback wraps the SQLCipher database in greenDAO's EncryptedDatabase and
                // delegates to the outer helper, so onUpgrade here ends up in UpgradeOpenHelper's
                // migration steps.
                EncryptedDatabaseHelper.this.onCreate(this.wrapDatabase(db));
            }
            
            @Override
            public void onUpgrade(net.sqlcipher.database.SQLiteDatabase db, int oldVersion, int newVersion) {
                EncryptedDatabaseHelper.this.onUpgrade(this.wrapDatabase(db), oldVersion, newVersion);
            }
            
            @Override
            public void onOpen(net.sqlcipher.database.SQLiteDatabase db) {
                EncryptedDatabaseHelper.this.onOpen(this.wrapDatabase(db));
            }
            
            protected Database wrapDatabase(net.sqlcipher.database.SQLiteDatabase db) {
                return new EncryptedDatabase(db);
            }
        }
    }
}
