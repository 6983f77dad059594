package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

import java.util.List;

/**
 * DAO for table "GROUP_MEMBER" (the contacts of each group). The Integer row id is keyed as a Long, the
 * type greenDAO's identity scope takes for a numeric key.
 */
public class GroupMemberDao extends AbstractDao<GroupMember, Long> {

    public static final String TABLENAME = "GROUP_MEMBER";

    /**
     * Properties of entity GroupMember.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property rowId = new Property(0, Integer.class, "rowId", true, "ROW_ID");
        public final static Property groupId = new Property(1, String.class, "groupId", false, "GROUP_ID");
        public final static Property contactPrivateId = new Property(2, String.class, "contactPrivateId", false, "CONTACT_PRIVATE_ID");
    }

    private Query<GroupMember> groupId_MembersQuery;

    private DaoSession daoSession;

    public GroupMemberDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"GROUP_MEMBER\" (" +
                "\"ROW_ID\" INTEGER PRIMARY KEY," + // 0: rowId
                "\"GROUP_ID\" TEXT," + // 1: groupId
                "\"CONTACT_PRIVATE_ID\" TEXT);"); // 2: contactPrivateId
    }

    /** Returns the GroupMembers whose groupId is the given one; the query is built once and reused. */
    public List<GroupMember> findByGroupId(String groupId) {
        synchronized (this) {
            if (groupId_MembersQuery == null) {
                QueryBuilder<GroupMember> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.groupId.eq(null));
                groupId_MembersQuery = queryBuilder.build();
            }
        }
        Query<GroupMember> query = groupId_MembersQuery.forCurrentThread();
        query.setParameter(0, groupId);
        return query.list();
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GroupMember entity) {
        stmt.clearBindings();

        Integer rowId = entity.getRowId();
        if (rowId != null) {
            stmt.bindLong(1, rowId);
        }

        String groupId = entity.getMemberJid();
        if (groupId != null) {
            stmt.bindString(2, groupId);
        }

        String contactPrivateId = entity.getContactId();
        if (contactPrivateId != null) {
            stmt.bindString(3, contactPrivateId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, GroupMember entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    protected final void attachEntity(GroupMember entity) {
        super.attachEntity(entity);
        entity.setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public GroupMember readEntity(Cursor cursor, int offset) {
        GroupMember entity = new GroupMember(
                cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0), // rowId
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // groupId
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // contactPrivateId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GroupMember entity, int offset) {
        entity.setRowId(cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0));
        entity.setMemberJid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setContactId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(GroupMember entity, long rowId) {
        entity.setRowId((int) rowId);
        return rowId;
    }

    @Override
    public Long getKey(GroupMember entity) {
        if (entity != null && entity.getRowId() != null) {
            return entity.getRowId().longValue();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GroupMember entity) {
        return entity.getRowId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
