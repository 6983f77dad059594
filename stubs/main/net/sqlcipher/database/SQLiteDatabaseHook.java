/*
 * Stand-in for SQLCipher for Android (net.zetetic:android-database-sqlcipher): the hook called around
 * keying a database. See SQLiteDatabase.
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {

    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
