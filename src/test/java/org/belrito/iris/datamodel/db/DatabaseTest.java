package org.belrito.iris.datamodel.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's database as DatabaseManager opens it (IrisDaoMaster's SQLCipher helper with a password, a
 * session over every DAO): every table is created, and a message, a contact, a group with its members
 * and a call log are stored and read back through the DAOs.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Test
    public void createsEveryTableAndReadsBackWhatTheDaosStore() {
        IrisDaoMaster.UpgradeOpenHelper helper = new IrisDaoMaster.UpgradeOpenHelper(
                RuntimeEnvironment.getApplication(), "alice_iris_messenger", null, null);
        Database db = helper.getEncryptedWritableDb("secret");
        DaoSession session = new IrisDaoMaster(db).newSession();

        assertEquals(16, session.getAllDaos().size());
        for (AbstractDao<?, ?> dao : session.getAllDaos()) {
            Cursor cursor = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                    new String[]{dao.getTablename()});
            cursor.moveToFirst();
            assertEquals(dao.getTablename(), 1, cursor.getInt(0));
            cursor.close();
        }

        session.getMessageDao().insertOrReplace(new MessageBean("m1", "alice@example.com", "bob@example.com",
                "bob@example.com", "hello", null, null, "chat", 1, false, null, null, 1000L, 1000L));
        session.getContactDao().insertOrReplace(new Contact2("Bob", "Brown", null, "bob@example.com", null,
                "+15550100", "Bob Brown", "bob", "bob-private", "bob-user", 0));
        session.getGroupDao().insertOrReplace(new Group("g1", "Friends", 1));
        session.getGroupMemberDao().insertInTx(Arrays.asList(new GroupMember(null, "g1", "bob-private"),
                new GroupMember(null, "g1", "carol-private")));
        List<CallLog> callLogs = new ArrayList<>();
        callLogs.add(new CallLog("call1", "Bob Brown", "+15550100", null, null, null, null, null, null, null,
                "placed", 2000L, 2000L, 2100L, 2500L, null, null, null, null, 1, false));
        session.getCallLogDao().insertOrReplaceInTx(callLogs);
        session.clear();

        MessageBean message = session.getMessageDao().queryBuilder()
                .where(MessageDao.Properties.windowId.eq("bob@example.com")).unique();
        assertEquals("m1", message.getMsgId());
        assertEquals("hello", message.getBody());
        assertEquals(1000L, message.getTimeStamp());

        assertEquals("Bob Brown", session.getContactDao().load("bob").getDisplayName());

        List<GroupMember> members = session.getGroupDao().load("g1").getMembers();
        assertEquals(2, members.size());
        assertEquals("Bob", members.get(0).getContact().getFirstname());

        List<CallLog> storedLogs = session.getCallLogDao().loadAll();
        assertEquals(1, storedLogs.size());
        assertEquals("+15550100", storedLogs.get(0).getPhoneNumber());
        assertTrue(storedLogs.get(0).getReleaseTime() == 2500L);
        db.close();
    }
}
