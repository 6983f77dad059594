/*
 * Stand-in for SQLCipher for Android (net.zetetic:android-database-sqlcipher): the cursor type its
 * SQLiteDatabase.rawQuery returns. SQLCipher's native library can't load on the JVM; see
 * net.sqlcipher.database.SQLiteDatabase.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
