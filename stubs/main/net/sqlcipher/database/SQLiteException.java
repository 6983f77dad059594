/*
 * Stand-in for SQLCipher for Android (net.zetetic:android-database-sqlcipher): thrown when a database
 * can't be opened, e.g. with a wrong key. See SQLiteDatabase.
 */
package net.sqlcipher.database;

public class SQLiteException extends android.database.SQLException {

    public SQLiteException(String error) {
        super(error);
    }
}
