/*
 * Tests the data-access classes against a real SQLite database under Robolectric. Each test starts
 * from a freshly created schema, writes rows through the add methods and reads them back by key,
 * by chat or by group, expecting null or an empty list for keys that were never stored. The last
 * test closes the helper and backs the database file up with BackupRestore under a password. It
 * checks that a missing source or a wrong password leaves no usable file, then deletes the
 * database, restores it and reads the stored message again.
 */
package com.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.controller.InitDb;
import com.model.ChatRoomBean;
import com.model.GroupMember;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import utility.BackupRestore;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

	/**
	 * The current test's application context, set anew before every test and passed to the DAO
	 * methods that take a context instead of a helper.
	 */
	private Context context;

	@Before
	public void freshDatabase() throws Exception {
		// The helper is a process-wide singleton; each test gets its own application and files.
		Field helper = AnasSQLiteHelper.class.getDeclaredField("anasSQL");
		// Clearing the static field makes the next getAnasSql call build a new helper for this
		// test's application instead of returning the one from an earlier test.
		helper.setAccessible(true);
		helper.set(null, null);
		context = RuntimeEnvironment.getApplication();
		// The tables must exist before any test runs; the contact type row read in the first test
		// is never inserted by the test itself.
		new InitDb(1).createClass(context);
	}

	/**
	 * Builds a message whose sender is its own room and whose date is the current time, so only
	 * room, id and text differ between calls.
	 */
	private static ChatRoomBean message(String room, String id, String text) {
		ChatRoomBean bean = new ChatRoomBean();
		bean.setRoomID(room);
		bean.setMessageID(id);
		bean.setMessageText(text);
		bean.setMessageDate(new Date());
		bean.setMessageFrom(room);
		return bean;
	}

	/**
	 * Turns messages into their texts, so the assertions check membership without depending on the
	 * order in which the DAO returns rows.
	 */
	private static List<String> texts(List<ChatRoomBean> messages) {
		List<String> texts = new ArrayList<String>();
		for (ChatRoomBean bean : messages)
			texts.add(bean.getMessageText());
		return texts;
	}

	@Test
	public void rowsAreFoundAgainByTheirOwnKeysAndAnUnknownOneIsNotFound() {
		// These DAOs take the helper directly, while ChatRoomDAO and GroupMembersDAO below are
		// given the context.
		AnasSQLiteHelper db = AnasSQLiteHelper.getAnasSql(context);
		assertNull(OrganizationDao.getOrganization("no-such-organization", db));

		com.model.ReplayMessageBean reply = new com.model.ReplayMessageBean();
		reply.setReplayMessageID("7");
		reply.setMessageID("41");
		reply.setMessageText("see you");
		reply.setMessageDate(new Date());
		ReplyMessageDAO.addReplayMessage(reply, db);
		// The reply is stored with the string ID "7" and found again with the int 7.
		assertEquals("see you", ReplyMessageDAO.getReplayMessage(7, db).getMessageText());

		com.model.ContactTypeBean invite = ContactTypeDAO.getType(0, db); // the third row
		invite.setContactTypeName("Invite friends");
		ContactTypeDAO.updateType(invite, db);
		assertEquals("Invite friends", ContactTypeDAO.getType(0, db).getContactTypeName());

		com.model.UserProfileBean user = new com.model.UserProfileBean();
		user.setProfileName("Me");
		user.setShowLastSeen(true);
		UserProfileDAO.addUser(user, db);
		// The id is assigned on insert, so it is read from the list of profiles; the fresh
		// database holds only this one user, which makes index 0 the one just added.
		int id = UserProfileDAO.getAllUsersProfile(db).get(0).getId();
		assertTrue(UserProfileDAO.getUser(id, db).isShowLastSeen());
	}

	@Test
	public void storedMessagesAreListedForTheirChatOnly() {
		ChatRoomDAO.addChatMessage(message("+4911", "m1", "hello"), context);
		ChatRoomDAO.addChatMessage(message("+4922", "m2", "other chat"), context);
		ChatRoomDAO.addChatMessage(message("+4911", "m3", "how are you"), context);

		List<ChatRoomBean> messages = ChatRoomDAO.getAllChatRoomMessages("+4911", context);
		// Two of the three messages belong to this room; the message added for the other room must
		// not be listed.
		assertEquals(2, messages.size());
		assertTrue(texts(messages).contains("hello"));
		assertTrue(texts(messages).contains("how are you"));
		assertEquals("m3", ChatRoomDAO.getChatByMessageId("+4911", "m3", context).getMessageID());
		// m3 exists, but in another room, so the lookup matches room and message id together.
		assertNull(ChatRoomDAO.getChatByMessageId("+4922", "m3", context));
	}

	@Test
	public void groupMembersAreReadBackPerGroup() {
		GroupMembersDAO.addGroupMember(new GroupMember("g1", "+4911", 1, 0), context);
		GroupMembersDAO.addGroupMember(new GroupMember("g1", "+4922", 0, 0), context);
		GroupMembersDAO.addGroupMember(new GroupMember("g2", "+4933", 0, 0), context);

		List<GroupMember> members = GroupMembersDAO.getGroupMembers("g1", context);
		assertEquals(2, members.size());
		// The member added with 1 as the third constructor argument is read back with member type
		// 1.
		assertEquals(1, GroupMembersDAO.getGroupMember("g1", "+4911", context).getMemberType());
		assertNull(GroupMembersDAO.getGroupMember("g2", "+4911", context));
		// A group with no rows yields an empty list, not null.
		assertTrue(GroupMembersDAO.getGroupMembers("g3", context).isEmpty());
	}

	@Test
	public void backupRestoresTheSameRowsAndAFailedBackupOrAWrongKeyLeavesNothing() throws Exception {
		ChatRoomDAO.addChatMessage(message("+4911", "m1", "kept in the backup"), context);
		// The helper is closed so the database file is not held open while BackupRestore copies
		// it.
		AnasSQLiteHelper.getAnasSql(context).close();
		File db = context.getDatabasePath(AnasSQLiteHelper.DATABASE_NAME);
		File backup = new File(context.getFilesDir(), "backup.crypt");

		// The source file does not exist, so the backup must not create the target.
		new BackupRestore().doBackup(new File(db.getParentFile(), "gone.db"), backup, "secret");
		assertFalse(backup.exists()); // nothing that looks like a backup
		new BackupRestore().doBackup(db, backup, "secret");
		// The restore target lies in the files directory, so a decrypted file left behind would be
		// counted below.
		File wrong = new File(context.getFilesDir(), AnasSQLiteHelper.DATABASE_NAME);
		try {
			// A wrong password must end in IllegalStateException; a normal return reaches fail,
			// and any other exception fails the test.
			new BackupRestore().doRestore(backup, wrong, "not the key");
			fail("a wrong key ends as a restore");
		} catch (IllegalStateException failed) {
		}
		// Either no file was created or it was left empty.
		assertTrue(!wrong.exists() || wrong.length() == 0);
		assertEquals(1, context.getFilesDir().list().length); // the backup, and no decrypted copy beside it

		// With the database deleted, the message below can only be found if the restore wrote the
		// file back under the database path.
		assertTrue(db.delete());
		new BackupRestore().doRestore(backup, db, "secret");

		List<ChatRoomBean> messages = ChatRoomDAO.getAllChatRoomMessages("+4911", context);
		assertEquals(1, messages.size());
		assertEquals("kept in the backup", messages.get(0).getMessageText());
	}
}
