/*
 * Maps Group objects to the GROUP table, keyed by the string groupId. attachEntity hands each
 * entity the DaoSession. The entity's name is stored in GROUP_NAME and its order in
 * GROUP_SEQUENCE, so getName/getOrder and setName/setOrder on the entity line up with
 * groupName/groupSequence in the table. Columns, Properties ordinals, bind positions and cursor
 * offsets share one order: groupId, name, sequence.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/** DAO for table GROUP. */
public class GroupDao extends org.greenrobot.greendao.AbstractDao<Group, String> {

    /**
     * GROUP is an SQL keyword, which is why createTable wraps the name in double quotes; any raw
     * SQL that uses this name needs the same quoting.
     */
    public static final String TABLENAME = "GROUP";

    /**
     * Properties of entity Group.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static org.greenrobot.greendao.Property groupId = new org.greenrobot.greendao.Property(0, String.class, "groupId", true, "GROUP_ID");
        public final static org.greenrobot.greendao.Property GroupName = new org.greenrobot.greendao.Property(1, String.class, "groupName", false, "GROUP_NAME");
        public final static org.greenrobot.greendao.Property groupSequence = new org.greenrobot.greendao.Property(2, Integer.class, "groupSequence", false, "GROUP_SEQUENCE");
    };

    /**
     * Kept so attachEntity can pass the session on to each entity.
     */
    private DaoSession daoSession;


    public GroupDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS "GROUP" (...),
        // which does nothing on an existing table.
        db.execSQL("CREATE TABLE " + constraint + "\"GROUP\" (" +
                "\"GROUP_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: groupId
                "\"GROUP_NAME\" TEXT," + // 1: groupName
                "\"GROUP_SEQUENCE\" INTEGER);"); // 2: groupSequence
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, Group entity) {
        // Resets every slot to NULL so that a null field on this entity does not keep the previous
        // entity's value on the reused statement.
        stmt.clearBindings();
 
        String groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindString(1, groupId);
        }
 
        // The entity's name fills GROUP_NAME.
        String groupName = entity.getName();
        if (groupName != null) {
            stmt.bindString(2, groupName);
        }
 
        // The entity's order value fills GROUP_SEQUENCE; a null leaves the column NULL.
        Integer groupSequence = entity.getOrder();
        if (groupSequence != null) {
            stmt.bindLong(3, groupSequence);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Group entity) {
        stmt.clearBindings();
 
        String groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindString(1, groupId);
        }
 
        String groupName = entity.getName();
        if (groupName != null) {
            stmt.bindString(2, groupName);
        }
 
        Integer groupSequence = entity.getOrder();
        if (groupSequence != null) {
            stmt.bindLong(3, groupSequence);
        }
    }

    @Override
    protected final void attachEntity(Group entity) {
        // The superclass step runs first, then the session is set on the entity, so entities
        // attached by this DAO carry the session.
        super.attachEntity(entity);
        entity.setDaoSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Group readEntity(Cursor cursor, int offset) {
        // Column 0 gives groupId, 1 the name and 2 the sequence, all counted from offset; NULL in
        // any column becomes a Java null.
        Group entity = new Group(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // groupId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // groupName
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2) // groupSequence
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Group entity, int offset) {
        // In-place refresh with the same mapping, writing through setName and setOrder.
        entity.setGroupId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setOrder(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(Group entity, long rowId) {
        // groupId is set on the entity before insert, so the row id returned by the insert is
        // ignored.
        return entity.getGroupId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Group entity) {
        if(entity != null) {
            return entity.getGroupId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Group entity) {
        // entity must be non-null here, because getGroupId is called on it directly.
        return entity.getGroupId() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
