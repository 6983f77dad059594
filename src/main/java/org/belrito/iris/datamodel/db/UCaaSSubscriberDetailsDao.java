/*
 * Maps SubscriberDetails entities to and from the UCAA_SSUBSCRIBER_DETAILS table through
 * greenDAO's AbstractDao, keyed by the text column CONTACT_ID. createTable and upgradeTable build
 * or extend the schema. The two bindValues methods copy an entity's eleven fields into a
 * statement, and the readEntity methods copy a cursor row back out. Property ordinals, bind
 * indexes (ordinal plus one), cursor offsets and createTable's column order must all line up, so a
 * new field touches each of them. Entities attached by this DAO receive its DaoSession.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class UCaaSSubscriberDetailsDao extends AbstractDao<SubscriberDetails, String> {

    /**
     * Must match the name written literally in createTable and upgradeTable, which do not use this
     * constant.
     */
    public static final String TABLENAME = "UCAA_SSUBSCRIBER_DETAILS";

    /**
     * Column descriptors in table order. Only contactId is flagged as primary key (the fourth
     * argument), and each ordinal equals the column position read from the cursor.
     */
    public static class Properties {
        public final static Property impid = new Property(0, String.class, "impid", false, "IMPID");
        public final static Property activationType = new Property(1, String.class, "activationtype", false, "ACTIVATIONTYPE");
        public final static Property status = new Property(2, String.class, "status", false, "STATUS");
        public final static Property conferenceId = new Property(3, String.class, "conferenceId", false, "CONFERENCE_ID");
        public final static Property name = new Property(4, String.class, "name", false, "NAME");
        public final static Property ownerJid = new Property(5, String.class, "ownerJid", false, "OWNER_JID");
        public final static Property joinUrl = new Property(6, String.class, "joinUrl", false, "JOIN_URL");
        public final static Property mucroomJid = new Property(7, String.class, "mucroomJid", false, "MUCROOM_JID");
        public final static Property contactId = new Property(8, String.class, "contactId", true, "CONTACT_ID");
        public final static Property ciDetailId = new Property(9, String.class, "ciDetailId", false, "CI_DETAILS_ID");
        public final static Property ciDetailEmail = new Property(10, String.class, "ciDetailEmail", false, "CI_DETAILS_EMAIL");
    }

    /**
     * Session given at construction and set on every entity this DAO attaches.
     */
    private DaoSession daoSession;


    public UCaaSSubscriberDetailsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the SQL becomes CREATE TABLE IF NOT EXISTS, so running it against
        // an existing table does nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"UCAA_SSUBSCRIBER_DETAILS\" (" +
                "\"IMPID\" TEXT," + // 0: impid
                "\"ACTIVATIONTYPE\" TEXT," + // 1: activationType
                "\"STATUS\" TEXT," + // 2: status
                "\"CONFERENCE_ID\" TEXT," + // 3: conferenceId
                "\"NAME\" TEXT," + // 4: name
                "\"OWNER_JID\" TEXT," + // 5: ownerJid
                "\"JOIN_URL\" TEXT," + // 6: joinUrl
                "\"MUCROOM_JID\" TEXT," + // 7: mucroomJid
                "\"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL," + // 8: key
                "\"CI_DETAILS_ID\" TEXT," + // 9: ciDetailId
                "\"CI_DETAILS_EMAIL\" TEXT);"); // 10: ciDetailEmail
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, SubscriberDetails entity) {
        // A null field is simply not bound, so clearing first makes it NULL rather than leaving a
        // value bound earlier on a reused statement.
        stmt.clearBindings();

        String impid = entity.getImpid();
        if (impid != null) {
            // Statement parameters are 1-based, so ordinal 0 binds at index 1, up to ciDetailEmail
            // at index 11.
            stmt.bindString(1, impid);
        }

        String activationType = entity.getActivationType();
        if (activationType != null) {
            stmt.bindString(2, activationType);
        }

        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(3, status);
        }

        String conferenceId = entity.getConferenceId();
        if (conferenceId != null) {
            stmt.bindString(4, conferenceId);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }

        String ownerJid = entity.getOwnerJid();
        if (ownerJid != null) {
            stmt.bindString(6, ownerJid);
        }

        String joinUrl = entity.getJoinUrl();
        if (joinUrl != null) {
            stmt.bindString(7, joinUrl);
        }

        String mucroomJid = entity.getMucroomJid();
        if (mucroomJid != null) {
            stmt.bindString(8, mucroomJid);
        }
        // Bound with no null check; the column is NOT NULL, so the entity must carry a contact id
        // before it is written.
        stmt.bindString(9, entity.getContactId());

        String ciDetailId = entity.getCiDetailId();
        if (ciDetailId != null) {
            stmt.bindString(10, ciDetailId);
        }

        String ciDetailEmail = entity.getCiDetailEmail();
        if (ciDetailEmail != null) {
            stmt.bindString(11, ciDetailEmail);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SubscriberDetails entity) {
        // Same mapping as the DatabaseStatement variant above, for a raw Android SQLiteStatement;
        // both must change together when a column is added.
        stmt.clearBindings();

        String impid = entity.getImpid();
        if (impid != null) {
            stmt.bindString(1, impid);
        }

        String activationType = entity.getActivationType();
        if (activationType != null)
            stmt.bindString(2, activationType);

        String status = entity.getStatus();
        if (status != null)
            stmt.bindString(3, status);

        String conferenceId = entity.getConferenceId();
        if (conferenceId != null) {
            stmt.bindString(4, conferenceId);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }

        String ownerJid = entity.getOwnerJid();
        if (ownerJid != null) {
            stmt.bindString(6, ownerJid);
        }

        String joinUrl = entity.getJoinUrl();
        if (joinUrl != null) {
            stmt.bindString(7, joinUrl);
        }

        String mucroomJid = entity.getMucroomJid();
        if (mucroomJid != null) {
            stmt.bindString(8, mucroomJid);
        }
        stmt.bindString(9, entity.getContactId());

        String ciDetailId = entity.getCiDetailId();
        if (ciDetailId != null) {
            stmt.bindString(10, ciDetailId);
        }

        String ciDetailEmail = entity.getCiDetailEmail();
        if (ciDetailEmail != null) {
            stmt.bindString(11, ciDetailEmail);
        }
    }

    @Override
    protected final void attachEntity(SubscriberDetails entity) {
        // The superclass registers the entity first, then the entity receives this DAO's session.
        super.attachEntity(entity);
        entity.setDaoSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // CONTACT_ID has ordinal 8. The offset shifts every column when this table's columns do
        // not start at cursor column 0; for example, offset 3 reads the key from column 11.
        return cursor.getString(offset + 8);
    }

    @Override
    public SubscriberDetails readEntity(Cursor cursor, int offset) {
        // Each nullable column is tested with isNull so SQL NULL becomes Java null. The key is
        // read directly because the schema forbids NULL there. Arguments follow column order.
        SubscriberDetails entity = new SubscriberDetails(
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // impid
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), //activation type
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), //status
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), //conferenceId
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), //name
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), //ownerJid
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), //joinUrl
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), //mucroomJid
                cursor.getString(offset + 8), // key
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), //ciDetailId
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) //ciDetailEmail
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, SubscriberDetails entity, int offset) {
        // Refills an existing entity in place, with the same offsets and null handling as the
        // constructor-based readEntity.
        entity.setImpid(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setActivationType(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setStatus(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setConferenceId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setOwnerJid(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setJoinUrl(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setMucroomJid(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setContactId(cursor.getString(offset + 8));
        entity.setCiDetailId(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setCiDetailEmail(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
    }

    @Override
    protected final String updateKeyAfterInsert(SubscriberDetails entity, long rowId) {
        // The key is the text contact id, not SQLite's rowid, so the rowId from the insert is
        // ignored.
        return entity.getContactId();
    }

    @Override
    public String getKey(SubscriberDetails entity) {
        // A null entity yields a null key instead of an exception.
        if (entity != null) {
            return entity.getContactId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(SubscriberDetails entity) {
        // Unlike getKey, this dereferences entity directly, so it needs a non-null argument.
        return entity.getContactId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO update stored entities and refresh them in place through
        // the three-argument readEntity.
        return true;
    }

    public static void upgradeTable(Database db, int oldVersion){
        // Databases at version 13 or older lack the two CI columns, so both are added. For
        // example, oldVersion 13 adds them, while oldVersion 14 leaves the table unchanged. A
        // failing ALTER is not caught here.
        if(oldVersion <= 13){
            db.execSQL("ALTER TABLE \"UCAA_SSUBSCRIBER_DETAILS\"  ADD COLUMN \"CI_DETAILS_ID\" TEXT");
            db.execSQL("ALTER TABLE \"UCAA_SSUBSCRIBER_DETAILS\"  ADD COLUMN \"CI_DETAILS_EMAIL\" TEXT");
        }
    }
}
