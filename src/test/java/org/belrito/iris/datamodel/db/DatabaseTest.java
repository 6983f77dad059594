package org.belrito.iris.datamodel.db;

import static org.junit.Assert.assertEquals;

import android.Manifest;

import com.belrito.android.xsilibrary.XsiCredentials;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.call.XsiSessionManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The signed-in user's database as the app hands it out (IrisApp.getDatabase: DatabaseManager over
 * IrisDaoMaster's SQLCipher helper, one file per user): a contact, call logs from XSI and messages of
 * two conversations are stored through DatabaseManager and read back the way the screens read them.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Test
    public void storesAndReadsBackThroughDatabaseManager() {
        IrisApp app = (IrisApp) RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        XsiSessionManager.getInstance().setCredentials(new XsiCredentials("alice@test", "alice-pass", "http://127.0.0.1", null, false));
        DatabaseManager db = app.getDatabase();
        db.ensureOpen();
        assertEquals("alice@test_iris_messenger", db.getDatabaseName());

        db.saveContact(new Contact2("Bob", "Brown", null, "bob@test", null, "+15550100", "Bob Brown", "bob", "bob-private", "bob@test", 0));
        assertEquals("Bob Brown", db.findContactByJid("bob@test").getDisplayName());

        com.belrito.android.xsilibrary.core.CallLog placed = new com.belrito.android.xsilibrary.core.CallLog();
        placed.setId("call1");
        placed.setNumber("+15550100");
        placed.setTime(new Date(2000L));
        db.saveCallLogs(Collections.singletonList(placed));
        db.saveCallLogs(Collections.singletonList(placed));
        List<CallLog> logs = db.getCallLogs();
        assertEquals(1, logs.size());
        assertEquals("+15550100", logs.get(0).getPhoneNumber());

        db.saveMessages(Arrays.asList(
                new MessageBean("m1", "bob@test", "alice@test", "bob@test", "hello", null, null, "chat", 1, false, null, null, 1000L, 1000L),
                new MessageBean("m2", "bob@test", "alice@test", "bob@test", "lunch?", null, null, "chat", 1, false, null, null, 3000L, 3000L),
                new MessageBean("m3", "carol@test", "alice@test", "carol@test", "hi", null, null, "chat", 1, false, null, null, 2000L, 2000L)), null);
        List<MessageBean> conversations = db.getConversationList();
        assertEquals(2, conversations.size());
        assertEquals("lunch?", conversations.get(0).getBody());
        assertEquals("carol@test", conversations.get(1).getWindowId());
    }
}
