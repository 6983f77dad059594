package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "MESSAGE" (the chat messages).
 */
public class MessageDao extends AbstractDao<MessageBean, String> {

    public static final String TABLENAME = "MESSAGE";

    /**
     * Properties of entity MessageBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property msgId = new Property(0, String.class, "msgId", true, "MSG_ID");
        public final static Property from = new Property(1, String.class, "from", false, "FROM");
        public final static Property to = new Property(2, String.class, "to", false, "TO");
        public final static Property windowId = new Property(3, String.class, "windowId", false, "WINDOW_ID");
        public final static Property body = new Property(4, String.class, "body", false, "BODY");
        public final static Property customType = new Property(5, String.class, "customType", false, "CUSTOM_TYPE");
        public final static Property participant = new Property(6, String.class, "participant", false, "PARTICIPANT");
        public final static Property type = new Property(7, String.class, "type", false, "TYPE");
        public final static Property msgStatus = new Property(8, Integer.class, "msgStatus", false, "MSG_STATUS");
        public final static Property read = new Property(9, Boolean.class, "read", false, "READ");
        public final static Property guestFirst = new Property(10, String.class, "guestFirst", false, "GUEST_FIRST");
        public final static Property guestLast = new Property(11, String.class, "guestLast", false, "GUEST_LAST");
        public final static Property createdTs = new Property(12, Long.class, "createdTs", false, "CREATED_TS");
        public final static Property updatedTs = new Property(13, Long.class, "updatedTs", false, "UPDATED_TS");
    }

    private DaoSession daoSession;

    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE\" (" +
                "\"MSG_ID\" TEXT PRIMARY KEY NOT NULL," + // 0: msgId
                "\"FROM\" TEXT," + // 1: from
                "\"TO\" TEXT," + // 2: to
                "\"WINDOW_ID\" TEXT," + // 3: windowId
                "\"BODY\" TEXT," + // 4: body
                "\"CUSTOM_TYPE\" TEXT," + // 5: customType
                "\"PARTICIPANT\" TEXT," + // 6: participant
                "\"TYPE\" TEXT," + // 7: type
                "\"MSG_STATUS\" INTEGER," + // 8: msgStatus
                "\"READ\" INTEGER NOT NULL," + // 9: read
                "\"GUEST_FIRST\" TEXT," + // 10: guestFirst
                "\"GUEST_LAST\" TEXT," + // 11: guestLast
                "\"CREATED_TS\" INTEGER NOT NULL," + // 12: createdTs
                "\"UPDATED_TS\" INTEGER NOT NULL);"); // 13: updatedTs
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MessageBean entity) {
        stmt.clearBindings();

        String msgId = entity.getMsgId();
        if (msgId != null) {
            stmt.bindString(1, msgId);
        }

        String fromValue = entity.getFrom();
        if (fromValue != null) {
            stmt.bindString(2, fromValue);
        }

        String toValue = entity.getTo();
        if (toValue != null) {
            stmt.bindString(3, toValue);
        }

        String windowId = entity.getWindowId();
        if (windowId != null) {
            stmt.bindString(4, windowId);
        }

        String body = entity.getBody();
        if (body != null) {
            stmt.bindString(5, body);
        }

        String customType = entity.getCustomType();
        if (customType != null) {
            stmt.bindString(6, customType);
        }

        String participant = entity.getParticipant();
        if (participant != null) {
            stmt.bindString(7, participant);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(8, type);
        }

        Integer msgStatus = entity.getMsgStatus();
        if (msgStatus != null) {
            stmt.bindLong(9, msgStatus);
        }
        stmt.bindLong(10, entity.isRead() ? 1L : 0L);

        String guestFirst = entity.getGuestFirst();
        if (guestFirst != null) {
            stmt.bindString(11, guestFirst);
        }

        String guestLast = entity.getGuestLast();
        if (guestLast != null) {
            stmt.bindString(12, guestLast);
        }
        stmt.bindLong(13, entity.getCreatedTs());
        stmt.bindLong(14, entity.getUpdatedTs());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, MessageBean entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    protected final void attachEntity(MessageBean entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public MessageBean readEntity(Cursor cursor, int offset) {
        MessageBean entity = new MessageBean(
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // msgId
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // from
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // to
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // windowId
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // body
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // customType
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // participant
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // type
                cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // msgStatus
                cursor.getShort(offset + 9) != 0, // read
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // guestFirst
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // guestLast
                cursor.getLong(offset + 12), // createdTs
                cursor.getLong(offset + 13) // updatedTs
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, MessageBean entity, int offset) {
        entity.setMsgId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setFrom(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTo(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setWindowId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setBody(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCustomType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setParticipant(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setType(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setMsgStatus(cursor.isNull(offset + 8) ? 0 : cursor.getInt(offset + 8));
        entity.setRead(cursor.getShort(offset + 9) != 0);
        entity.setGuestFirst(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setGuestLast(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setCreatedTs(cursor.getLong(offset + 12));
        entity.setUpdatedTs(cursor.getLong(offset + 13));
    }

    @Override
    protected final String updateKeyAfterInsert(MessageBean entity, long rowId) {
        return entity.getMsgId();
    }

    @Override
    public String getKey(MessageBean entity) {
        if (entity != null) {
            return entity.getMsgId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(MessageBean entity) {
        return entity.getMsgId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
