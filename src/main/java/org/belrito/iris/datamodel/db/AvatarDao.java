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
 * DAO for table "AVATAR" (the index of the cached avatar images).
 */
public class AvatarDao extends AbstractDao<Avatar, String> {

    public static final String TABLENAME = "AVATAR";

    /**
     * Properties of entity Avatar.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property imsId = new Property(0, String.class, "imsId", true, "IMS_ID");
        public final static Property size = new Property(1, Long.class, "size", false, "SIZE");
        public final static Property timestamp = new Property(2, Long.class, "timestamp", false, "TIMESTAMP");
    }

    public AvatarDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"AVATAR\" (" +
                "\"IMS_ID\" TEXT PRIMARY KEY NOT NULL," + // 0: imsId
                "\"SIZE\" INTEGER," + // 1: size
                "\"TIMESTAMP\" INTEGER);"); // 2: timestamp
    }

    /** Deletes every row of the table. */
    public static void clearTable(Database db) {
        db.execSQL("DELETE FROM \"AVATAR\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Avatar entity) {
        stmt.clearBindings();

        String imsId = entity.getImsId();
        if (imsId != null) {
            stmt.bindString(1, imsId);
        }

        Long size = entity.getSize();
        if (size != null) {
            stmt.bindLong(2, size);
        }

        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(3, timestamp);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Avatar entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public Avatar readEntity(Cursor cursor, int offset) {
        Avatar entity = new Avatar(
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // imsId
                cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // size
                cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2) // timestamp
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Avatar entity, int offset) {
        entity.setImsId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setSize(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setTimestamp(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
    }

    @Override
    protected final String updateKeyAfterInsert(Avatar entity, long rowId) {
        return entity.getImsId();
    }

    @Override
    public String getKey(Avatar entity) {
        if (entity != null) {
            return entity.getImsId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Avatar entity) {
        return entity.getImsId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
