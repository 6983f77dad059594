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
 * DAO for table "GROUP_MSG_MEMBER" (the members of each group conversation).
 */
public class GroupMsgMemberDao extends AbstractDao<GroupMsgMember, String> {

    public static final String TABLENAME = "GROUP_MSG_MEMBER";

    /**
     * Properties of entity GroupMsgMember.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property convId = new Property(0, String.class, "convId", false, "CONV_ID");
        public final static Property memberId = new Property(1, String.class, "memberId", false, "MEMBER_ID");
        public final static Property groupMemberId = new Property(2, String.class, "groupMemberId", true, "GROUP_MEMBER_ID");
    }

    private Query<GroupMsgMember> messageBean_MemberListQuery;

    public GroupMsgMemberDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"GROUP_MSG_MEMBER\" (" +
                "\"CONV_ID\" TEXT," + // 0: convId
                "\"MEMBER_ID\" TEXT," + // 1: memberId
                "\"GROUP_MEMBER_ID\" TEXT PRIMARY KEY NOT NULL);"); // 2: groupMemberId
    }

    /** Returns the GroupMsgMembers whose convId is the given one; the query is built once and reused. */
    public List<GroupMsgMember> _queryMessageBean_MemberList(String convId) {
        synchronized (this) {
            if (messageBean_MemberListQuery == null) {
                QueryBuilder<GroupMsgMember> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.convId.eq(null));
                messageBean_MemberListQuery = queryBuilder.build();
            }
        }
        Query<GroupMsgMember> query = messageBean_MemberListQuery.forCurrentThread();
        query.setParameter(0, convId);
        return query.list();
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GroupMsgMember entity) {
        stmt.clearBindings();

        String convId = entity.getConvId();
        if (convId != null) {
            stmt.bindString(1, convId);
        }

        String memberId = entity.getMemberId();
        if (memberId != null) {
            stmt.bindString(2, memberId);
        }

        String groupMemberId = entity.getGroupMemberId();
        if (groupMemberId != null) {
            stmt.bindString(3, groupMemberId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, GroupMsgMember entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
    }

    @Override
    public GroupMsgMember readEntity(Cursor cursor, int offset) {
        GroupMsgMember entity = new GroupMsgMember(
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // convId
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // memberId
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // groupMemberId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GroupMsgMember entity, int offset) {
        entity.setConvId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setMemberId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setGroupMemberId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected final String updateKeyAfterInsert(GroupMsgMember entity, long rowId) {
        return entity.getGroupMemberId();
    }

    @Override
    public String getKey(GroupMsgMember entity) {
        if (entity != null) {
            return entity.getGroupMemberId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GroupMsgMember entity) {
        return entity.getGroupMemberId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
