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
 * DAO for table "UCAA_SPSTN_ACCESS_NUMBER" (the PSTN dial-in numbers of a UCaaS subscriber's room).
 */
public class UCaaSPstnAccessNumberDao extends AbstractDao<PstnAccessNumber, Void> {

    public static final String TABLENAME = "UCAA_SPSTN_ACCESS_NUMBER";

    /**
     * Properties of entity PstnAccessNumber.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property accessNumber = new Property(0, String.class, "accessNumber", false, "ACCESS_NUMBER");
        public final static Property countryCode = new Property(1, String.class, "countryCode", false, "COUNTRY_CODE");
        public final static Property city = new Property(2, String.class, "city", false, "CITY");
        public final static Property contactId = new Property(3, String.class, "contactId", false, "CONTACT_ID");
    }

    private Query<PstnAccessNumber> contactId_PstnAccessNumbersQuery;

    public UCaaSPstnAccessNumberDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"UCAA_SPSTN_ACCESS_NUMBER\" (" +
                "\"ACCESS_NUMBER\" TEXT," + // 0: accessNumber
                "\"COUNTRY_CODE\" TEXT," + // 1: countryCode
                "\"CITY\" TEXT," + // 2: city
                "\"CONTACT_ID\" TEXT);"); // 3: contactId
    }

    /** Returns the PstnAccessNumbers whose contactId is the given one; the query is built once and reused. */
    public List<PstnAccessNumber> findByContactId(String contactId) {
        synchronized (this) {
            if (contactId_PstnAccessNumbersQuery == null) {
                QueryBuilder<PstnAccessNumber> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.contactId.eq(null));
                contactId_PstnAccessNumbersQuery = queryBuilder.build();
            }
        }
        Query<PstnAccessNumber> query = contactId_PstnAccessNumbersQuery.forCurrentThread();
        query.setParameter(0, contactId);
        return query.list();
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, PstnAccessNumber entity) {
        stmt.clearBindings();

        String accessNumber = entity.getAccessNumber();
        if (accessNumber != null) {
            stmt.bindString(1, accessNumber);
        }

        String countryCode = entity.getCountryCode();
        if (countryCode != null) {
            stmt.bindString(2, countryCode);
        }

        String city = entity.getCity();
        if (city != null) {
            stmt.bindString(3, city);
        }

        String contactId = entity.getLabel();
        if (contactId != null) {
            stmt.bindString(4, contactId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, PstnAccessNumber entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Void readKey(Cursor cursor, int offset) {
        return null;
    }

    @Override
    public PstnAccessNumber readEntity(Cursor cursor, int offset) {
        PstnAccessNumber entity = new PstnAccessNumber(
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // accessNumber
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // countryCode
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // city
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // contactId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, PstnAccessNumber entity, int offset) {
        entity.setAccessNumber(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setCountryCode(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCity(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLabel(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected final Void updateKeyAfterInsert(PstnAccessNumber entity, long rowId) {
        // Unsupported or missing PK type
        return null;
    }

    @Override
    public Void getKey(PstnAccessNumber entity) {
        return null;
    }

    @Override
    public boolean hasKey(PstnAccessNumber entity) {
        // TODO
        return false;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
