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
 * DAO for table "CALL_LOG" (the call history).
 */
public class CallLogDao extends AbstractDao<CallLog, String> {

    public static final String TABLENAME = "CALL_LOG";

    /**
     * Properties of entity CallLog.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property id = new Property(0, String.class, "id", true, "ID");
        public final static Property name = new Property(1, String.class, "name", false, "NAME");
        public final static Property phoneNumber = new Property(2, String.class, "phoneNumber", false, "PHONE_NUMBER");
        public final static Property subscriberType = new Property(3, String.class, "subscriberType", false, "SUBSCRIBER_TYPE");
        public final static Property dialedNumber = new Property(4, String.class, "dialedNumber", false, "DIALED_NUMBER");
        public final static Property calledNumber = new Property(5, String.class, "calledNumber", false, "CALLED_NUMBER");
        public final static Property calledDirectoryName = new Property(6, String.class, "calledDirectoryName", false, "CALLED_DIRECTORY_NAME");
        public final static Property calledGroupId = new Property(7, String.class, "calledGroupId", false, "CALLED_GROUP_ID");
        public final static Property connectedNumber = new Property(8, String.class, "connectedNumber", false, "CONNECTED_NUMBER");
        public final static Property connectedName = new Property(9, String.class, "connectedName", false, "CONNECTED_NAME");
        public final static Property basicCallType = new Property(10, String.class, "basicCallType", false, "BASIC_CALL_TYPE");
        public final static Property time = new Property(11, Long.class, "time", false, "TIME");
        public final static Property startTime = new Property(12, Long.class, "startTime", false, "START_TIME");
        public final static Property answerTime = new Property(13, Long.class, "answerTime", false, "ANSWER_TIME");
        public final static Property releaseTime = new Property(14, Long.class, "releaseTime", false, "RELEASE_TIME");
        public final static Property securityClassification = new Property(15, String.class, "securityClassification", false, "SECURITY_CLASSIFICATION");
        public final static Property redirectingNumber = new Property(16, String.class, "redirectingNumber", false, "REDIRECTING_NUMBER");
        public final static Property redirectingName = new Property(17, String.class, "redirectingName", false, "REDIRECTING_NAME");
        public final static Property redirectingReason = new Property(18, String.class, "redirectingReason", false, "REDIRECTING_REASON");
        public final static Property callType = new Property(19, Integer.class, "callType", false, "CALL_TYPE");
        public final static Property enhanced = new Property(20, Boolean.class, "enhanced", false, "ENHANCED");
    }

    public CallLogDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"CALL_LOG\" (" +
                "\"ID\" TEXT PRIMARY KEY NOT NULL," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"PHONE_NUMBER\" TEXT," + // 2: phoneNumber
                "\"SUBSCRIBER_TYPE\" TEXT," + // 3: subscriberType
                "\"DIALED_NUMBER\" TEXT," + // 4: dialedNumber
                "\"CALLED_NUMBER\" TEXT," + // 5: calledNumber
                "\"CALLED_DIRECTORY_NAME\" TEXT," + // 6: calledDirectoryName
                "\"CALLED_GROUP_ID\" TEXT," + // 7: calledGroupId
                "\"CONNECTED_NUMBER\" TEXT," + // 8: connectedNumber
                "\"CONNECTED_NAME\" TEXT," + // 9: connectedName
                "\"BASIC_CALL_TYPE\" TEXT," + // 10: basicCallType
                "\"TIME\" INTEGER," + // 11: time
                "\"START_TIME\" INTEGER," + // 12: startTime
                "\"ANSWER_TIME\" INTEGER," + // 13: answerTime
                "\"RELEASE_TIME\" INTEGER," + // 14: releaseTime
                "\"SECURITY_CLASSIFICATION\" TEXT," + // 15: securityClassification
                "\"REDIRECTING_NUMBER\" TEXT," + // 16: redirectingNumber
                "\"REDIRECTING_NAME\" TEXT," + // 17: redirectingName
                "\"REDIRECTING_REASON\" TEXT," + // 18: redirectingReason
                "\"CALL_TYPE\" INTEGER," + // 19: callType
                "\"ENHANCED\" INTEGER);"); // 20: enhanced
    }

    /** Deletes every row of the table. */
    public static void clearTable(Database db) {
        db.execSQL("DELETE FROM \"CALL_LOG\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CallLog entity) {
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String phoneNumber = entity.getPhoneNumber();
        if (phoneNumber != null) {
            stmt.bindString(3, phoneNumber);
        }

        String subscriberType = entity.getSubscriberType();
        if (subscriberType != null) {
            stmt.bindString(4, subscriberType);
        }

        String dialedNumber = entity.getDialedNumber();
        if (dialedNumber != null) {
            stmt.bindString(5, dialedNumber);
        }

        String calledNumber = entity.getCalledNumber();
        if (calledNumber != null) {
            stmt.bindString(6, calledNumber);
        }

        String calledDirectoryName = entity.getCalledDirectoryName();
        if (calledDirectoryName != null) {
            stmt.bindString(7, calledDirectoryName);
        }

        String calledGroupId = entity.getCalledGroupId();
        if (calledGroupId != null) {
            stmt.bindString(8, calledGroupId);
        }

        String connectedNumber = entity.getConnectedNumber();
        if (connectedNumber != null) {
            stmt.bindString(9, connectedNumber);
        }

        String connectedName = entity.getConnectedName();
        if (connectedName != null) {
            stmt.bindString(10, connectedName);
        }

        String basicCallType = entity.getBasicCallType();
        if (basicCallType != null) {
            stmt.bindString(11, basicCallType);
        }

        Long time = entity.getTime();
        if (time != null) {
            stmt.bindLong(12, time);
        }

        Long startTime = entity.getStartTime();
        if (startTime != null) {
            stmt.bindLong(13, startTime);
        }

        Long answerTime = entity.getAnswerTime();
        if (answerTime != null) {
            stmt.bindLong(14, answerTime);
        }

        Long releaseTime = entity.getReleaseTime();
        if (releaseTime != null) {
            stmt.bindLong(15, releaseTime);
        }

        String securityClassification = entity.getSecurityClassification();
        if (securityClassification != null) {
            stmt.bindString(16, securityClassification);
        }

        String redirectingNumber = entity.getRedirectingNumber();
        if (redirectingNumber != null) {
            stmt.bindString(17, redirectingNumber);
        }

        String redirectingName = entity.getRedirectingName();
        if (redirectingName != null) {
            stmt.bindString(18, redirectingName);
        }

        String redirectingReason = entity.getRedirectingReason();
        if (redirectingReason != null) {
            stmt.bindString(19, redirectingReason);
        }

        Integer callType = entity.getCallType();
        if (callType != null) {
            stmt.bindLong(20, callType);
        }

        Boolean enhanced = entity.getEnhanced();
        if (enhanced != null) {
            stmt.bindLong(21, enhanced ? 1L : 0L);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CallLog entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public CallLog readEntity(Cursor cursor, int offset) {
        CallLog entity = new CallLog(
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // phoneNumber
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // subscriberType
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // dialedNumber
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // calledNumber
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // calledDirectoryName
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // calledGroupId
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // connectedNumber
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // connectedName
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // basicCallType
                cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // time
                cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12), // startTime
                cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13), // answerTime
                cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14), // releaseTime
                cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // securityClassification
                cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // redirectingNumber
                cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // redirectingName
                cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // redirectingReason
                cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19), // callType
                cursor.isNull(offset + 20) ? null : cursor.getShort(offset + 20) != 0 // enhanced
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, CallLog entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPhoneNumber(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSubscriberType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDialedNumber(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCalledNumber(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCalledDirectoryName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCalledGroupId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setConnectedNumber(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setConnectedName(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setBasicCallType(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setTime(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        entity.setStartTime(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
        entity.setAnswerTime(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
        entity.setReleaseTime(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
        entity.setSecurityClassification(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setRedirectingNumber(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setRedirectingName(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setRedirectingReason(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setCallType(cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19));
        entity.setEnhanced(cursor.isNull(offset + 20) ? null : cursor.getShort(offset + 20) != 0);
    }

    @Override
    protected final String updateKeyAfterInsert(CallLog entity, long rowId) {
        return entity.getId();
    }

    @Override
    public String getKey(CallLog entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(CallLog entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
