/*
 * Tests public groups (channels) and group votings end to end under Robolectric, against the
 * server stubs read through GroupActions and PublicGroupActions on the shared server. A second
 * user is played by direct service requests: otherUser registers and logs in, send adds the
 * session id and checks errorCode, and message posts to a group. laidOut and drawn measure and lay
 * out views so list rows and the vote chart can be inspected without a window. job13 covers a
 * channel's life from creation to deletion. job14 covers creating a voting, voting and the results
 * chart. The last test checks the refusals in the screens and on the server.
 */
package jobs;

import static jobs.JobTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.As7ab.R;
import com.brarobex.chat.ChatActivity;
import com.brarobex.chat.PublicGroupInfoActivity;
import com.brarobex.contacts.ContactsListFragment;
import com.brarobex.contacts.DrawerLayoutContainer;
import com.brarobex.publicgroup.CreatePublicGroup;
import com.brarobex.publicgroup.SearchPublicGroup;
import com.brarobex.pushservice.StartNotificationService;
import com.dao.CachedContactsDAO;
import com.dao.ChatRoomDAO;
import com.dao.GroupMembersDAO;
import com.selrora.CreateVoteActivity;
import com.selrora.GetVotingActivity;
import com.selrora.GetVotingOptionsActivity;
import com.selrora.PreviewVoteActivity;
import com.selrora.VotingPercentageActivity;
import com.util.serverconnections.group.ChooseVotingOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stubs.server.GroupActions;
import stubs.server.PublicGroupActions;

/** Jobs 13 and 14: public groups (create, find, join, information, notifications, leave) and votings in groups. */
@RunWith(RobolectricTestRunner.class)
public class PublicGroupJobsTest extends JobTestSupport {

	/** Another user's app, driven by its requests: returns {chat service url, session id, hash}. */
	static String[] otherUser(String phone) throws Exception {
		// Registers the number, then logs in with the chat password the registration returned.
		JSONObject credentials = registerOnServer(phone);
		String url = "https://" + credentials.getString("chatSubdomain") + ":8443/ChatWebservice/";
		JSONObject login = call(url, "login2", new JSONObject().put("username", phone).put("password", credentials.getString("chatPassword"))
				.put("clientVersionMajor", "1").put("clientVersionMinor", "1").put("pushNotificationId", "").put("osType", "Android")
				.put("deviceName", "test")).getJSONObject("returnValue");
		// The order matters: send reads the URL at 0 and the session id at 1, and message reads
		// the hash at 2.
		return new String[] { url, login.getString("sessionId"), login.getString("hash") };
	}

	static JSONObject send(String[] user, String action, JSONObject request) throws Exception {
		// Adds sessionId to the caller's request object before it is sent.
		JSONObject reply = call(user[0], action, request.put("sessionId", user[1]));
		// The reply text is the assertion message, so a failing request shows the server's answer.
		assertEquals(reply.toString(), "0", reply.getString("errorCode"));
		return reply;
	}

	/** The user's message to a group (destType 1). */
	static void message(String[] user, String from, String group, String text) throws Exception {
		// destType 1 addresses a group. The random id gives each message its own messageId.
		JSONObject record = new JSONObject().put("from", from).put("to", group).put("destType", 1).put("mediaType", 0)
				.put("messageBody", text).put("messageDate", "2026-12-18 10:00:00").put("messageId", UUID.randomUUID().toString());
		// sessionHash is added here; send adds sessionId.
		send(user, "sendChatMessagesWithHash", new JSONObject().put("sessionHash", user[2]).put("messageRecords", new JSONArray().put(record)));
	}

	/**
	 * Fixed 480 px width and at most 4000 px height, so the list creates its row views and
	 * getChildAt can reach them. Rows lying below 4000 px would not be created.
	 */
	static ListView laidOut(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 480, 4000);
		return list;
	}

	/** What the chart draws at 480 x 800: the length of each rectangle in the bars' colour, and the texts. */
	static List<Object> drawn(View chart) {
		// Collects, in draw order, the width of each rectangle painted in the bar colour and every
		// text drawn.
		List<Object> drawn = new ArrayList<Object>();
		chart.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		chart.layout(0, 0, 480, 800);
		// Only drawRect and drawText are overridden. All other drawing goes to Canvas unchanged
		// and is not recorded.
		chart.draw(new Canvas() {
			@Override
			public void drawRect(float left, float top, float right, float bottom, Paint paint) {
				// A bar drawn from left 40 to right 200 adds 160.0f. Rectangles in any other
				// colour are ignored.
				if (paint.getColor() == Color.rgb(51, 102, 153))
					drawn.add(right - left);
			}

			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text);
			}
		});
		return drawn;
	}

	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Job 13: create a public group, find one by name and join it, its information, members and messages, leave and delete it. */
	@Test
	public void job13() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String me = "+4915170000001", owner = "+4915170000002";
		GroupJobsTest.setUp(me);
		String[] other = otherUser(owner);
		// Olga is the owner's profile name, checked later in the search row and in the members
		// list.
		send(other, "createOrUpdateProfile", new JSONObject().put("updateInfo", new JSONObject().put("id", -1).put("name", "Olga")));
		// The new group's id is the request's returnValue. The three member flags are sent as "0".
		String hikers = send(other, "createPublicGroupWithPartnerId", new JSONObject().put("groupName", "Hiking club").put("description", "Walks")
				.put("partnerId", "").put("contactsList", new JSONArray()).put("memberSendMessage", "0")
				.put("memberMessageSentTomember", "0").put("memberApproval", "0")).getString("returnValue");

		// Counted before the app creates its channel, so the new one is expected at index before
		// of the list.
		int before = PublicGroupActions.publicGroups(server).size();
		// a new channel from the public groups tab of the main screen
		DrawerLayoutContainer main = Robolectric.buildActivity(DrawerLayoutContainer.class).setup().get();
		// Tab 1 is the public groups tab. The looper is idled so the switch takes effect before
		// the menu click.
		ContactsListFragment.viewPager.setCurrentItem(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		shadowOf(main).clickMenuItem(R.id.menu_new_chat);
		CreatePublicGroup create = next(app, CreatePublicGroup.class);
		((EditText) create.findViewById(R.id.profileNameEditTextPublic)).setText(" Hill runners ");
		// The name is padded with spaces, and the server stores it trimmed, as "Hill runners:0"
		// shows.
		shadowOf(create).clickMenuItem(R.id.Done);
		waitFor(() -> PublicGroupActions.publicGroups(server).size() == before + 1);
		String runners = PublicGroupActions.publicGroups(server).get(before);
		assertEquals("Hill runners:0", GroupActions.nameAndPicture(server, runners));
		assertEquals("Public Group:000", PublicGroupActions.settings(server, runners));
		waitFor(create::isFinishing);
		// Contact class 3 for a channel in the local cache. The creator is stored with member type
		// 1.
		assertEquals(3, CachedContactsDAO.getContactInfo(app, runners).getContactClass());
		assertEquals(1, GroupMembersDAO.getGroupMember(runners, me, app).getMemberType());

		// find by name from the drawer, join with the row's menu
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 2, 0);
		SearchPublicGroup search = next(app, SearchPublicGroup.class);
		ListView found = (ListView) search.findViewById(R.id.listViewPublicGroup);
		// Before any search, every channel is listed: the earlier ones, including hikers, plus the
		// new one.
		waitFor(() -> found.getAdapter().getCount() == before + 1);
		((EditText) search.findViewById(R.id.etSearch)).setText("HIKING");
		((EditText) search.findViewById(R.id.etSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The upper-case query finds "Hiking club", so the search ignores case.
		waitFor(() -> found.getAdapter().getCount() == 1);
		View row = laidOut(found).getChildAt(0);
		assertEquals("Olga", ((TextView) row.findViewById(R.id.textViewMessage)).getText().toString());
		// A long click opens the row's popup menu. Its listener is then invoked with the join
		// item.
		row.performLongClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_join));
		waitFor(search::isFinishing);
		// The server holds me as a member of hikers with value 0, and the channel is cached
		// locally with class 3.
		assertEquals(Integer.valueOf(0), GroupActions.members(server, hikers).get(me));
		assertEquals(3, CachedContactsDAO.getContactInfo(app, hikers).getContactClass());

		// the owner's messages arrive through the group's notifications; members of a channel do not write
		message(other, owner, hikers, "Sunday 9:00 at the station");
		// The service fetches the owner's message into the channel's chat room.
		new StartNotificationService(app);
		waitFor(() -> ChatRoomDAO.getLastChatRoomMessage(hikers, app) != null
				&& "Sunday 9:00 at the station".equals(ChatRoomDAO.getLastChatRoomMessage(hikers, app).getMessageText()));
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(app, ChatActivity.class).putExtra("contactPhoneNumber", hikers)).setup().get();
		// The footer holding the input is gone, because members of a channel do not write.
		assertEquals(View.GONE, chat.findViewById(R.id.chatFooterLayout).getVisibility());

		// information and members, opened from the chat's title; leave, then delete it from the phone
		chat.getSupportActionBar().getCustomView().performClick();
		// The title click starts the information screen for a result, and it is built from that
		// intent.
		Intent infoIntent = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(PublicGroupInfoActivity.class.getName(), infoIntent.getComponent().getClassName());
		PublicGroupInfoActivity info = Robolectric.buildActivity(PublicGroupInfoActivity.class, infoIntent).setup().get();
		TextView count = (TextView) info.findViewById(R.id.number_contacts_in_group_list);
		// Two members: the owner and me.
		waitFor(() -> "2".contentEquals(count.getText()));
		ListView members = laidOut((ListView) info.findViewById(R.id.contacts_in_group_list));
		assertEquals("Olga", ((TextView) members.getChildAt(0).findViewById(R.id.textViewName)).getText().toString());
		assertEquals(View.VISIBLE, members.getChildAt(0).findViewById(R.id.textViewGroupOwner).getVisibility());
		// The first delete click with confirmation only leaves the channel. Once the server drops
		// me, the button's text turns to delete_group, and a second confirmed click removes the
		// channel from the phone.
		info.findViewById(R.id.btn_delete_group).performClick();
		confirm();
		waitFor(() -> !GroupActions.members(server, hikers).containsKey(me));
		waitFor(() -> info.getString(R.string.delete_group).contentEquals(((TextView) info.findViewById(R.id.btn_delete_group)).getText()));
		info.findViewById(R.id.btn_delete_group).performClick();
		confirm();
		waitFor(info::isFinishing);
		// The channel is no longer in the local contact cache.
		assertNull(CachedContactsDAO.getContactInfoNullNotFound(app, hikers));
	}

	/** Job 14: in a group, create a voting, list it, vote, see the results as bars; a second vote is refused. */
	@Test
	public void job14() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String me = "+4915170000011", b = "+4915170000012";
		GroupJobsTest.setUp(me);
		String[] other = otherUser(b);
		String group = send(other, "createGroupWithPartnerId", new JSONObject().put("groupName", "Choir").put("partnerId", "")
				.put("contactsList", new JSONArray().put(me))).getString("returnValue");
		// b makes me an owner of the group, and the waitFor below sees this locally as member type
		// 1 once notifications are fetched.
		send(other, "addGroupOwner", new JSONObject().put("groupId", group).put("contact", me));
		new StartNotificationService(app);
		waitFor(() -> GroupMembersDAO.getGroupMember(group, me, app) != null && GroupMembersDAO.getGroupMember(group, me, app).getMemberType() == 1);

		// the chat's attachments offer the votings of the group
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(app, ChatActivity.class).putExtra("contactPhoneNumber", group)).setup().get();
		// The voting list is started through the application, so it is taken from the
		// application's queue, not the chat's.
		chat.attachmentLayout.getView().findViewById(R.id.attach_back_layout).performClick();
		// The controller is kept so the list can be paused and resumed later to reload.
		ActivityController<GetVotingActivity> listing = Robolectric.buildActivity(GetVotingActivity.class,
				shadowOf(app).getNextStartedActivity()).setup();
		GetVotingActivity votings = listing.get();
		// With no voting yet, the empty text is shown.
		waitFor(() -> votings.findViewById(R.id.emptyTxt).getVisibility() == View.VISIBLE);

		// create: title, duration, options (one choice each); preview, send
		shadowOf(votings).clickMenuItem(R.id.create_vote);
		CreateVoteActivity create = next(app, CreateVoteActivity.class);
		((EditText) create.findViewById(R.id.voteNameEditText)).setText("Concert day");
		((EditText) create.findViewById(R.id.voteDurationEditText)).setText("7");
		// Each day is typed and added in turn, giving three options.
		for (String day : new String[] { "Friday", "Saturday", "Sunday" }) {
			((EditText) create.findViewById(R.id.voteOptionEditText)).setText(day);
			create.findViewById(R.id.addOptionBttn).performClick();
		}
		((android.widget.CheckBox) create.findViewById(R.id.voteMultipleChoiceChBox)).setChecked(false);
		create.findViewById(R.id.previewVoteBttn).performClick();
		// The preview is started for a result, whose code is handed back to the create screen
		// below.
		Intent previewIntent = shadowOf(create).getNextStartedActivityForResult().intent;
		PreviewVoteActivity preview = Robolectric.buildActivity(PreviewVoteActivity.class, previewIntent).setup().get();
		assertEquals("Concert day", ((TextView) preview.findViewById(R.id.nameTxt)).getText().toString());
		assertEquals(3, ((ListView) preview.findViewById(R.id.lst)).getAdapter().getCount());
		// Creating from the preview sends the voting to the server.
		preview.findViewById(R.id.createVoteBttn).performClick();
		waitFor(preview::isFinishing);
		// The stub's format is name, type, each option with its count, then the number of voters.
		// Type 0 is the one-choice kind.
		assertEquals(Arrays.asList("Concert day (0): Friday=0 Saturday=0 Sunday=0 / 0"), PublicGroupActions.votings(server, group));
		// Locally the voting is a message of media type 9 in the group's chat room.
		assertEquals(9, ChatRoomDAO.getLastChatRoomMessage(group, app).getMediaType());
		boolean told = false;
		// Scans the messages waiting for b. One must be to the group, with media type 7 and a body
		// matching x~digits~Concert day. The |= keeps the flag once any body matches.
		for (org.json.simple.JSONObject body : GroupActions.waiting(server, b)) {
			Map<?, ?> m = (Map<?, ?>) body.get("ns2.ReceivedChatMessage");
			told |= m != null && group.equals(m.get("to")) && Long.valueOf(7).equals(m.get("mediaType"))
					&& String.valueOf(m.get("messageBody")).matches("x~\\d+~Concert day");
		}
		assertTrue(told);
		// Returning the preview's result makes the create screen finish.
		shadowOf(create).receiveResult(previewIntent, shadowOf(preview).getResultCode(), null);
		assertTrue(create.isFinishing());

		// the list shows the voting; choose an option, the results follow as bars
		shadowOf(app).clearNextStartedActivities();
		// Pausing and resuming makes the list load the new voting.
		listing.pause().resume();
		ListView list = (ListView) votings.findViewById(R.id.lst);
		waitFor(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		// Peeked and kept, because the options screen is built again from this intent for the
		// second vote.
		Intent optionsIntent = shadowOf(app).peekNextStartedActivity();
		GetVotingOptionsActivity options = next(app, GetVotingOptionsActivity.class);
		ListView choices = (ListView) options.findViewById(R.id.lst);
		waitFor(() -> choices.getAdapter() != null && choices.getAdapter().getCount() == 3);
		laidOut(choices);
		// a one-choice voting: the option tapped last is the one chosen, and its radio button shows it
		choices.performItemClick(choices.getChildAt(0), 0, 0);
		laidOut(choices).performItemClick(choices.getChildAt(1), 1, 1);
		laidOut(choices);
		assertFalse(((android.widget.RadioButton) choices.getChildAt(0).findViewById(R.id.rdBtn)).isChecked());
		assertTrue(((android.widget.RadioButton) choices.getChildAt(1).findViewById(R.id.rdBtn)).isChecked());
		// The choice button sends the vote and then opens the results screen.
		options.findViewById(R.id.choiceBttn).performClick();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		VotingPercentageActivity results = next(app, VotingPercentageActivity.class);
		// Saturday has 1 vote and the voting has 1 voter.
		assertEquals(Arrays.asList("Concert day (0): Friday=0 Saturday=1 Sunday=0 / 1"), PublicGroupActions.votings(server, group));
		View chart = results.findViewById(R.id.barChart);
		waitFor(() -> drawn(chart).size() > 0);
		// The bars grow over time, so the looper is advanced 3 seconds before the final drawing is
		// captured.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3)); // the bars grow
		List<Object> drawn = drawn(chart);
		List<Float> bars = new ArrayList<Float>();
		for (Object o : drawn)
			if (o instanceof Float)
				bars.add((Float) o);
		// The bars are taken in draw order: Friday, Saturday, Sunday.
		float friday = bars.get(0), saturday = bars.get(1), sunday = bars.get(2);
		// With all votes on Saturday, its bar is wider than 100 px, the others have width 0, and
		// the texts show 100.0 and 0.0.
		assertTrue(saturday > 100);
		assertEquals(0, friday, 0.01);
		assertEquals(0, sunday, 0.01);
		assertTrue(drawn.containsAll(Arrays.asList("100.0", "0.0", "Friday (0 voted)", "Saturday (1 voted)", "Sunday (0 voted)")));

		// a second vote: the list goes straight to the results, and choosing again is refused
		list.performItemClick(null, 0, 0);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		next(app, VotingPercentageActivity.class);
		// The saved intent rebuilds the options screen so a second choice can be sent. It is
		// refused with voting_not_allowed, and the counts do not change.
		GetVotingOptionsActivity again = Robolectric.buildActivity(GetVotingOptionsActivity.class, optionsIntent).setup().get();
		ListView choicesAgain = (ListView) again.findViewById(R.id.lst);
		waitFor(() -> choicesAgain.getAdapter() != null && choicesAgain.getAdapter().getCount() == 3);
		laidOut(choicesAgain).performItemClick(choicesAgain.getChildAt(0), 0, 0);
		again.findViewById(R.id.choiceBttn).performClick();
		waitFor(() -> again.getString(R.string.voting_not_allowed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList("Concert day (0): Friday=0 Saturday=1 Sunday=0 / 1"), PublicGroupActions.votings(server, group));
	}

	/**
	 * What the screens refuse: a channel without a name, a search without a name (all channels are
	 * listed again), a search that finds nothing, a voting with one option. The server counts a
	 * vote only with options of the voting, one of a one-choice voting, and once per member.
	 */
	@Test
	public void namesOptionsAndVotesAreChecked() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String me = "+4915170000021", b = "+4915170000022";
		GroupJobsTest.setUp(me);
		// Channel count before the checks, to confirm below that none was added.
		int channels = PublicGroupActions.publicGroups(server).size();
		CreatePublicGroup create = Robolectric.buildActivity(CreatePublicGroup.class).setup().get();
		((EditText) create.findViewById(R.id.profileNameEditTextPublic)).setText("  ");
		// A name of blanks is refused with a toast and the screen stays open.
		shadowOf(create).clickMenuItem(R.id.Done);
		assertEquals(create.getString(R.string.GROUP_NAME_NOT_EMPTY), ShadowToast.getTextOfLatestToast());
		assertFalse(create.isFinishing());

		SearchPublicGroup search = Robolectric.buildActivity(SearchPublicGroup.class).setup().get();
		ListView found = (ListView) search.findViewById(R.id.listViewPublicGroup);
		EditText name = (EditText) search.findViewById(R.id.etSearch);
		name.setText("no such channel");
		name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// An unmatched name shows the no_public_group_found toast and empties the list.
		waitFor(() -> search.getString(R.string.no_public_group_found).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, found.getAdapter().getCount());
		name.setText(" ");
		// A blank name shows its own toast, and the list returns to every channel.
		name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(search.getString(R.string.Public_group_name_not_empty), ShadowToast.getTextOfLatestToast());
		waitFor(() -> found.getAdapter().getCount() == channels);
		assertEquals(channels, PublicGroupActions.publicGroups(server).size());

		Activity vote = Robolectric.buildActivity(CreateVoteActivity.class).setup().get();
		((EditText) vote.findViewById(R.id.voteNameEditText)).setText("Colour");
		((EditText) vote.findViewById(R.id.voteDurationEditText)).setText("2");
		((EditText) vote.findViewById(R.id.voteOptionEditText)).setText("Red");
		vote.findViewById(R.id.addOptionBttn).performClick();
		// A voting with only one option is refused and no preview is started.
		vote.findViewById(R.id.previewVoteBttn).performClick();
		assertEquals(vote.getString(R.string.invalid_entry), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(vote).getNextStartedActivityForResult());

		String[] other = otherUser(b);
		String group = send(other, "createGroupWithPartnerId", new JSONObject().put("groupName", "Team").put("partnerId", "")
				.put("contactsList", new JSONArray().put(me))).getString("returnValue");
		// Colour is type 0 with Red and Blue. Size, below, is type 1 with S and M.
		long one = send(other, "createNewVoting", new JSONObject().put("name", "Colour").put("description", "").put("type", 0)
				.put("durationInDays", 2).put("groupId", group).put("votingOptions", new JSONArray().put("Red").put("Blue"))
				.put("messageId", UUID.randomUUID().toString())).getJSONObject("returnValue").getLong("votingId");
		long other2 = send(other, "createNewVoting", new JSONObject().put("name", "Size").put("description", "").put("type", 1)
				.put("durationInDays", 2).put("groupId", group).put("votingOptions", new JSONArray().put("S").put("M"))
				.put("messageId", UUID.randomUUID().toString())).getJSONObject("returnValue").getLong("votingId");
		JSONArray ids = send(other, "getVotingOptions", new JSONObject().put("votingId", one)).getJSONObject("returnValue").getJSONArray("votingOptions");
		// The option ids are read in the order the options were sent.
		long red = ids.getJSONObject(0).getLong("id"), blue = ids.getJSONObject(1).getLong("id");
		JSONArray sizes = send(other, "getVotingOptions", new JSONObject().put("votingId", other2)).getJSONObject("returnValue").getJSONArray("votingOptions");
		long small = sizes.getJSONObject(0).getLong("id"), medium = sizes.getJSONObject(1).getLong("id");
		// Each choice is refused: no option, both options of a one-choice voting, and an option of
		// another voting.
		for (Long[] refused : new Long[][] { {}, { red, blue }, { small } })
			assertEquals("false", choose(app, one, refused));
		assertEquals("true", choose(app, one, blue));
		// Red is refused after blue was counted, because a member votes once.
		assertEquals("false", choose(app, one, red));
		// In the type 1 voting both options are counted, yet the voter total stays 1.
		assertEquals("true", choose(app, other2, small, medium));
		assertEquals(Arrays.asList("Colour (0): Red=0 Blue=1 / 1", "Size (1): S=1 M=1 / 1"), PublicGroupActions.votings(server, group));
		// CheckIfVotedBefore now reports that the voting at id one has a vote.
		assertEquals("true", new JSONObject(new com.util.serverconnections.group.CheckIfVotedBefore(app).getData(one)).getString("returnValue"));
	}

	/** The app's request choosing the options; its returnValue. */
	static String choose(Application app, long voting, Long... options) throws Exception {
		// Wraps the option ids in an ArrayList for ChooseVotingOptions and returns the reply's
		// returnValue as text, "true" or "false" in these tests.
		return new JSONObject(new ChooseVotingOptions(app).getData(new ArrayList<Long>(Arrays.asList(options)), voting)).getString("returnValue");
	}
}
