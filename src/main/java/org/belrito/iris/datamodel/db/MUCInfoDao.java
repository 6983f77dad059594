/*
 * Maps MUCInfo entities to rows of the SQLite table "MUCInfo" for greenDAO: createTable builds the
 * schema, addNewColumns brings an older table up to it, bindValues writes an entity into a
 * prepared statement, and readEntity and readKey read one back from a cursor. Column position,
 * Properties ordinal, cursor offset and bind index all follow one order. Property ordinal n is
 * read at cursor offset + n and bound at statement index n + 1, so a column added or moved must
 * change in every method at once. The key is the text column PN_ID rather than a SQLite rowid.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import com.belrito.android.log.Logger2;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "MUCInfo".
*/
public class MUCInfoDao extends AbstractDao<MUCInfo, String> {

    /**
     * Same name that createTable and addNewColumns write literally into their SQL; renaming the
     * table means changing those strings too.
     */
    public static final String TABLENAME = "MUCInfo";

    /**
     * Properties of entity MUCInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the ordinal that readEntity adds to the cursor offset, and the
         * last is the column name in createTable; both must stay in the same order as the CREATE
         * TABLE column list.
         */
        public final static Property roomJid = new Property(0, String.class, "roomJid", false, "ROOM_JID");
        public final static Property mucInfoType = new Property(1, Integer.class, "mucInfoType", false, "MUC_INFO_TYPE");
        public final static Property participantNick = new Property(2, String.class, "participantNick", false, "PARTICIPANT_NICK");
        public final static Property firstName = new Property(3, String.class, "firstName", false, "FIRST_NAME");
        public final static Property lastName = new Property(4, String.class, "lastName", false, "LAST_NAME");
        public final static Property role = new Property(5, String.class, "role", false, "ROLE");
        public final static Property phoneId = new Property(6, String.class, "phoneId", false, "PHONE_ID");
        public final static Property action = new Property(7, String.class, "action", false, "ACTION");
        /**
         * pnId is the only property flagged as the primary key, which is why getKey, readKey and
         * updateKeyAfterInsert all work from it.
         */
        public final static Property pnId = new Property(8, String.class, "pnId", true, "PN_ID");
        public final static Property guestJID = new Property(9, String.class, "guestJID", false, "GUEST_JID");
        public final static Property timeout = new Property(10, Long.class, "timeout", false, "TIMEOUT");
        public final static Property iqId = new Property(11, String.class, "iqId", false, "IQ_ID");
        public final static Property inviterJid = new Property(12, String.class, "inviterJid", false, "INVITER_JID");
        public final static Property participants = new Property(13, String.class, "participants", false, "PARTICIPANTS");
        public final static Property createdTs = new Property(14, Long.class, "createdTs", false, "CREATED_TS");
        public final static Property status = new Property(15, String.class, "status", false, "STATUS");
        public final static Property errorCode = new Property(16, Integer.class, "errorCode", false, "ERROR_CODE");
        public final static Property errorType = new Property(17, String.class, "errorType", false, "ERROR_TYPE");
        public final static Property mucKey = new Property(18, String.class, "mucKey", false, "MUC_KEY");
    }

    /**
     * The config and session are only passed to AbstractDao.
     */
    public MUCInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes "CREATE TABLE IF NOT EXISTS ..."; with
        // false, execSQL fails when the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // PN_ID is a TEXT PRIMARY KEY, not an INTEGER one, so it is not a rowid alias and SQLite
        // never generates the key on insert.
        db.execSQL("CREATE TABLE " + constraint + "\"MUCInfo\" (" + //
                "\"ROOM_JID\" TEXT," + // 0: roomJid
                "\"MUC_INFO_TYPE\" INTEGER," + // 1: mucInfoType
                "\"PARTICIPANT_NICK\" TEXT," + // 2: participantNick
                "\"FIRST_NAME\" TEXT," + // 3: firstName
                "\"LAST_NAME\" TEXT," + // 4: lastName
                "\"ROLE\" TEXT," + // 5: role
                "\"PHONE_ID\" TEXT," + // 6: phoneId
                "\"ACTION\" TEXT," + // 7: action
                "\"PN_ID\" TEXT PRIMARY KEY NOT NULL ," + // 8: pnId
                "\"GUEST_JID\" TEXT," + // 9: guestJID
                "\"TIMEOUT\" INTEGER," + // 10: timeout
                "\"IQ_ID\" TEXT," + // 11: iqId
                "\"INVITER_JID\" TEXT," + // 12: inviterJid
                "\"PARTICIPANTS\" TEXT," + // 13: participants
                "\"CREATED_TS\" INTEGER," + // 14: createdTs
                "\"STATUS\" TEXT," + // 15: status
                "\"ERROR_CODE\" INTEGER," + // 16: errorCode
                "\"ERROR_TYPE\" TEXT," + // 17: errorType
				"\"MUC_KEY\" TEXT);"); // 18: mucKey
    }
	
	/**
	 * Adds the four newest columns to a table created before they existed. All four run inside one
	 * try, so an exception on any ALTER skips the ones after it.
	 */
	public static void addNewColumns(Database db){
        try {
            // ALTER TABLE ADD COLUMN fills existing rows with NULL; for ERROR_CODE that NULL is
            // read back as 0 by readEntity.
            db.execSQL("ALTER TABLE \"MUCInfo\" ADD COLUMN \"STATUS\" TEXT;");
            db.execSQL("ALTER TABLE \"MUCInfo\" ADD COLUMN \"ERROR_CODE\" INTEGER;");
            db.execSQL("ALTER TABLE \"MUCInfo\" ADD COLUMN \"ERROR_TYPE\" TEXT;");
			db.execSQL("ALTER TABLE \"MUCInfo\" ADD COLUMN \"MUC_KEY\" TEXT;");
        } catch (SQLException e) {
            // The exception is only logged, so the caller carries on as though the upgrade
            // succeeded.
            Logger2.logException("MucInfoDao", "Error while alter table", e);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MUCInfo entity) {
        // clear previous bindings
        stmt.clearBindings();
 
        // A null field is left unbound, so its column is written as NULL. Bind index = ordinal +
        // 1, e.g. roomJid (ordinal 0) goes to index 1 and mucKey (ordinal 18) goes to index 19.
        String roomJid = entity.getRoomJid();
        if (roomJid != null) {
            stmt.bindString(1, roomJid);
        }
 
        Integer mucInfoType = entity.getMucInfoType();
        if (mucInfoType != null) {
            // The Integer is unboxed and widened to long, since bindLong is the only integer bind.
            stmt.bindLong(2, mucInfoType);
        }
 
        String participantNick = entity.getParticipantNick();
        if (participantNick != null) {
            stmt.bindString(3, participantNick);
        }
 
        String firstName = entity.getFirstName();
        if (firstName != null) {
            stmt.bindString(4, firstName);
        }
 
        String lastName = entity.getLastName();
        if (lastName != null) {
            stmt.bindString(5, lastName);
        }
 
        String role = entity.getRole();
        if (role != null) {
            stmt.bindString(6, role);
        }
 
        String phoneId = entity.getPhoneId();
        if (phoneId != null) {
            stmt.bindString(7, phoneId);
        }
 
        String action = entity.getAction();
        if (action != null) {
            stmt.bindString(8, action);
        }
 
        String pnId = entity.getPnId();
        if (pnId != null) {
            // If pnId is null the key column is left unbound, and an insert then meets the NOT
            // NULL constraint on PN_ID.
            stmt.bindString(9, pnId);
        }
 
        String guestJID = entity.getGuestJID();
        if (guestJID != null) {
            stmt.bindString(10, guestJID);
        }
 
        Long timeout = entity.getTimeout();
        if (timeout != null) {
            stmt.bindLong(11, timeout);
        }
 
        String iqId = entity.getIqId();
        if (iqId != null) {
            stmt.bindString(12, iqId);
        }
 
        String inviterJid = entity.getInviterJid();
        if (inviterJid != null) {
            stmt.bindString(13, inviterJid);
        }
 
        String participants = entity.getParticipants();
        if (participants != null) {
            stmt.bindString(14, participants);
        }
 
        Long createdTs = entity.getCreatedTs();
        if (createdTs != null) {
            stmt.bindLong(15, createdTs);
        }
 
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(16, status);
        }
 
        Integer errorCodeVal = entity.getErrorCode();
        if (errorCodeVal != null) {
            stmt.bindLong(17, errorCodeVal);
        }
 
        String errorType = entity.getErrorType();
        if (errorType != null) {
            stmt.bindString(18, errorType);
        }

		String mucKeyVal = entity.getMucKey();
        if (mucKeyVal != null) {
            // Index 19 is the last placeholder; the statement greenDAO builds from the 19
            // properties must end here.
            stmt.bindString(19, mucKeyVal);
        }
    }

    /**
     * Same mapping as the DatabaseStatement overload, but for a raw Android SQLiteStatement; the
     * two must be changed together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, MUCInfo entity) {
        // Statements are reused between entities, so without clearing, a field that is null now
        // would keep the previous entity's bound value instead of becoming NULL.
        stmt.clearBindings();
 
        String roomJid = entity.getRoomJid();
        if (roomJid != null) {
            stmt.bindString(1, roomJid);
        }
 
        Integer mucInfoType = entity.getMucInfoType();
        if (mucInfoType != null) {
            stmt.bindLong(2, mucInfoType);
        }
 
        String participantNick = entity.getParticipantNick();
        if (participantNick != null) {
            stmt.bindString(3, participantNick);
        }
 
        String firstName = entity.getFirstName();
        if (firstName != null) {
            stmt.bindString(4, firstName);
        }
 
        String lastName = entity.getLastName();
        if (lastName != null) {
            stmt.bindString(5, lastName);
        }
 
        String role = entity.getRole();
        if (role != null) {
            stmt.bindString(6, role);
        }
 
        String phoneId = entity.getPhoneId();
        if (phoneId != null) {
            stmt.bindString(7, phoneId);
        }
 
        String action = entity.getAction();
        if (action != null) {
            stmt.bindString(8, action);
        }
 
        String pnId = entity.getPnId();
        if (pnId != null) {
            stmt.bindString(9, pnId);
        }
 
        String guestJID = entity.getGuestJID();
        if (guestJID != null) {
            stmt.bindString(10, guestJID);
        }
 
        Long timeout = entity.getTimeout();
        if (timeout != null) {
            stmt.bindLong(11, timeout);
        }
 
        String iqId = entity.getIqId();
        if (iqId != null) {
            stmt.bindString(12, iqId);
        }
 
        String inviterJid = entity.getInviterJid();
        if (inviterJid != null) {
            stmt.bindString(13, inviterJid);
        }
 
        String participants = entity.getParticipants();
        if (participants != null) {
            stmt.bindString(14, participants);
        }
 
        Long createdTs = entity.getCreatedTs();
        if (createdTs != null) {
            stmt.bindLong(15, createdTs);
        }
 
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(16, status);
        }
 
        Integer errorCodeVal = entity.getErrorCode();
        if (errorCodeVal != null) {
            stmt.bindLong(17, errorCodeVal);
        }
 
        String errorType = entity.getErrorType();
        if (errorType != null) {
            stmt.bindString(18, errorType);
        }

		String mucKeyVal = entity.getMucKey();
        if (mucKeyVal != null) {
            stmt.bindString(19, mucKeyVal);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Offset + 8 is PN_ID, the key column; the offset lets the row start later in a joined
        // cursor.
        return cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8);
    }    

    /** @inheritdoc */
    @Override
    public MUCInfo readEntity(Cursor cursor, int offset) {
        // Arguments are passed positionally, so their order must match the MUCInfo constructor as
        // well as the column order.
        MUCInfo entity = new MUCInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // roomJid
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // mucInfoType
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // participantNick
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // firstName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // lastName
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // role
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // phoneId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // action
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // pnId
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // guestJID
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // timeout
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // iqId
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // inviterJid
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // participants
            cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14), // createdTs
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // status
            cursor.isNull(offset + 16) ? 0 : cursor.getInt(offset + 16), // errorCode
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // errorType
			cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18) // mucKey
        );
        // The entity returned is a new, unattached object built only from the cursor row.
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MUCInfo entity, int offset) {
        // Overwrites every field of an existing entity in place, using the same column mapping and
        // null rules as the constructor path.
        entity.setRoomJid(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setMucInfoType(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setParticipantNick(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFirstName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLastName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setRole(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPhoneId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setAction(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setPnId(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setGuestJID(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setTimeout(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setIqId(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setInviterJid(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setParticipants(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setCreatedTs(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
        entity.setStatus(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        // Unlike the other nullable columns, a NULL ERROR_CODE becomes 0, not null; a row from
        // before addNewColumns therefore reads errorCode 0.
        entity.setErrorCode(cursor.isNull(offset + 16) ? 0 : cursor.getInt(offset + 16));
        entity.setErrorType(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
		entity.setMucKey(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
     }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(MUCInfo entity, long rowId) {
        // The key is the entity's own pnId; rowId is ignored because the table's key is the text
        // column.
        return entity.getPnId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(MUCInfo entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.getPnId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(MUCInfo entity) {
        // A null pnId means the entity has no key yet.
        return entity.getPnId() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO run UPDATE statements for this entity.
        return true;
    }

}
