/*
 * Stores favorite contacts in the FAVORITE table, using the library type LabelCodePair as the
 * entity. Its label holds the contactId, which is the primary key, and its code holds the
 * favoriteSequence. bindValues, readEntity and the key methods all go through getLabel/getCode and
 * setLabel/setCode, so those accessors are what a change to this mapping must follow.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.belrito.android.umslibrary.model.LabelCodePair;

/** DAO for table FAVORITE. */
public class FavoriteDao extends org.greenrobot.greendao.AbstractDao<LabelCodePair, String> {

    public static final String TABLENAME = "FAVORITE";

    /**
     * Properties of entity LabelCodePair.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 and the primary key; its value comes from LabelCodePair's label.
         */
        public final static org.greenrobot.greendao.Property contactId = new org.greenrobot.greendao.Property(0, String.class, "contactId", true, "CONTACT_ID");
        public final static org.greenrobot.greendao.Property FavoriteSequence = new org.greenrobot.greendao.Property(1, Integer.class, "favoriteSequence", false, "FAVORITE_SEQUENCE");
    };


    public FavoriteDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"FAVORITE\" (" +
                "\"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: contactId
                "\"FAVORITE_SEQUENCE\" INTEGER);"); // 1: favoriteSequence
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, LabelCodePair entity) {
        // Clearing first makes a null label or code store NULL instead of the value left on the
        // reused statement by the previous entity.
        stmt.clearBindings();
 
        // The variable is named contactId, but its value comes from getLabel.
        String contactId = entity.getLabel();
        if (contactId != null) {
            stmt.bindString(1, contactId);
        }
 
        // The favorite order is taken from the pair's code and bound as a long.
        Integer favoriteSequence = entity.getCode();
        if (favoriteSequence != null) {
            stmt.bindLong(2, favoriteSequence);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, LabelCodePair entity) {
        stmt.clearBindings();
 
        String contactId = entity.getLabel();
        if (contactId != null) {
            stmt.bindString(1, contactId);
        }
 
        Integer favoriteSequence = entity.getCode();
        if (favoriteSequence != null) {
            stmt.bindLong(2, favoriteSequence);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key column is read with an isNull check, so a NULL reads back as a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public LabelCodePair readEntity(Cursor cursor, int offset) {
        // Column 0 becomes the label and column 1 the code, both counted from offset.
        LabelCodePair entity = new LabelCodePair(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // contactId
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1) // favoriteSequence
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, LabelCodePair entity, int offset) {
        entity.setLabel(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setCode(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
     }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(LabelCodePair entity, long rowId) {
        // The key is the label itself, so the row id from the insert is ignored.
        return entity.getLabel();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(LabelCodePair entity) {
        if(entity != null) {
            return entity.getLabel();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(LabelCodePair entity) {
        // entity must be non-null here, because getLabel is called on it directly.
        return entity.getLabel() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
