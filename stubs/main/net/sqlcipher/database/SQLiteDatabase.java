/*
 * Stand-in for SQLCipher for Android (net.zetetic:android-database-sqlcipher 4.x), whose native library
 * can't load on the JVM. It keeps SQLCipher's API (the members greenDAO's EncryptedDatabase* and the app
 * call) over Android's own SQLite: the file is not encrypted, but the key is kept in force. A keyed file
 * records a hash of its key in the header's application_id; opening it with another key, or a plain file
 * that already holds a schema version with a key, fails as SQLCipher does ("file is not a database").
 * SQLCipher's own SQL (sqlcipher_export) is not there: the statement fails.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.CursorWrapper;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class SQLiteDatabase {

    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;

    /** Creates the cursors of a query; SQLCipher's own cursors are used when it is null. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase database;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /** Loads SQLCipher's native library; the stand-in has none to load. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        return openDatabase(file.getPath(), password, OPEN_READWRITE | android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY, null);
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, byte[] password, CursorFactory factory) {
        return openDatabase(path, new String(password, StandardCharsets.UTF_8), OPEN_READWRITE | android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY, null);
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        return openDatabase(path, password, flags, null);
    }

    static SQLiteDatabase openDatabase(String path, String password, int flags, SQLiteDatabaseHook hook) {
        SQLiteDatabase db = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
        if (hook != null) {
            hook.preKey(db);
        }
        db.key(password);
        if (hook != null) {
            hook.postKey(db);
        }
        return db;
    }

    private void key(String password) {
        int keyId = password == null || password.isEmpty() ? 0 : password.hashCode() | 1;
        int fileKeyId = (int) database.compileStatement("PRAGMA application_id").simpleQueryForLong();
        if (fileKeyId == keyId) {
            return;
        }
        if (fileKeyId != 0 || database.getVersion() != 0) {
            database.close();
            throw new SQLiteException("file is not a database");
        }
        database.execSQL("PRAGMA application_id = " + keyId);
    }

    /** Runs a statement of any kind, SQLCipher's PRAGMAs and ATTACH included. */
    public void rawExecSQL(String sql) {
        android.database.Cursor cursor = database.rawQuery(sql, null);
        try {
            cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        database.execSQL(sql, bindArgs);
    }

    public net.sqlcipher.Cursor rawQuery(String sql, String[] selectionArgs) {
        return new CipherCursor(database.rawQuery(sql, selectionArgs));
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(database.compileStatement(sql));
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    public boolean inTransaction() {
        return database.inTransaction();
    }

    public boolean isDbLockedByCurrentThread() {
        return database.isDbLockedByCurrentThread();
    }

    public int getVersion() {
        return database.getVersion();
    }

    public void setVersion(int version) {
        database.setVersion(version);
    }

    public boolean isOpen() {
        return database.isOpen();
    }

    public void close() {
        database.close();
    }

    private static class CipherCursor extends CursorWrapper implements net.sqlcipher.Cursor {
        CipherCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
