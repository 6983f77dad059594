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
 * DAO for table "LOCATION" (the recently used presence locations).
 */
public class LocationDao extends AbstractDao<Location2, Long> {

    public static final String TABLENAME = "LOCATION";

    /**
     * Properties of entity Location2.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property name = new Property(1, String.class, "name", false, "NAME");
        public final static Property timeZoneId = new Property(2, String.class, "timeZoneId", false, "TIME_ZONE_ID");
        public final static Property priority = new Property(3, Integer.class, "priority", false, "PRIORITY");
        public final static Property lastUsedTs = new Property(4, Long.class, "lastUsedTs", false, "LAST_USED_TS");
    }

    public LocationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"LOCATION\" (" +
                "\"_id\" INTEGER PRIMARY KEY," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"TIME_ZONE_ID\" TEXT," + // 2: timeZoneId
                "\"PRIORITY\" INTEGER," + // 3: priority
                "\"LAST_USED_TS\" INTEGER);"); // 4: lastUsedTs
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Location2 entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String timeZoneId = entity.getTimeZoneId();
        if (timeZoneId != null) {
            stmt.bindString(3, timeZoneId);
        }

        Integer priority = entity.getPriority();
        if (priority != null) {
            stmt.bindLong(4, priority);
        }

        Long lastUsedTs = entity.getTimestamp();
        if (lastUsedTs != null) {
            stmt.bindLong(5, lastUsedTs);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Location2 entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Location2 readEntity(Cursor cursor, int offset) {
        Location2 entity = new Location2(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // timeZoneId
                cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // priority
                cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // lastUsedTs
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Location2 entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTimeZoneId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPriority(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setTimestamp(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
    }

    @Override
    protected final Long updateKeyAfterInsert(Location2 entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Location2 entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Location2 entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
