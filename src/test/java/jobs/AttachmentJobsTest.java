package jobs;

import static jobs.ChatJobsTest.addContact;
import static jobs.ChatJobsTest.peer;
import static jobs.ChatJobsTest.waitForNotifications;
import static jobs.JobTestSupport.context;
import static jobs.JobTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.As7ab.R;
import com.brarobex.CropFullscreenImageActivity;
import com.brarobex.chat.ChatActivity;
import com.brarobex.chat.ChatImageViewer;
import com.brarobex.chat.attachment.SendContactActivity;
import com.brarobex.chat.attachment.ViewContactActivity;
import com.brarobex.chat.attachment.Video.VideoEditorActivity;
import com.brarobex.chat.attachment.Video.VideoPlayerActivity;
import com.brarobex.pushservice.StartNotificationService;
import com.dao.ChatRoomDAO;
import com.model.ChatRoomBean;
import com.util.MessageParser;
import com.util.MyApp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ReplacementServer;

/** Job 8: attachments sent from the chat screen, uploaded to and downloaded from the file server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class)
public class AttachmentJobsTest extends JobTestSupport {

	String a, b;
	JSONObject bSession;
	ChatActivity chat;

	@Before
	public void setUp() throws Exception {
		JobTestSupport.newPhone();
		MessageParser.CreateMediaSubDirectory(); // as the start (MainActivity) makes them
		// what the attachment menu's checks (Permissions) ask the user for, as the user granted it
		for (String permission : new String[] { "ACCESS_COARSE_LOCATION", "ACCESS_FINE_LOCATION", "CAMERA", "MODIFY_AUDIO_SETTINGS", "RECORD_AUDIO", "WRITE_EXTERNAL_STORAGE" })
			shadowOf((android.app.Application) context()).grantPermissions("android.permission." + permission);
	}

	@Test
	public void aPhotoFromTheGalleryIsCroppedUploadedAndSent() throws Exception {
		chatOf("+4915115000001", "+4915115000002");

		File picture = picture("gallery.png");
		ShadowActivity.IntentForResult pick = attach(R.id.attach_gallery_layout);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri picked = mediaStore(picture, "images");
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

		ShadowActivity.IntentForResult crop = shadowOf(chat).getNextStartedActivityForResult();
		CropFullscreenImageActivity cropper = Robolectric.buildActivity(CropFullscreenImageActivity.class, crop.intent).setup().get();
		cropper.findViewById(R.id.done_button).performClick();
		shadowOf(chat).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

		JSONObject message = sent(4);
		assertTrue(message.getString("messageBody"), message.getString("messageBody").contains("tnToken"));

		// b sends it on to a: a's phone fetches the thumbnail and the picture, shows the row, the viewer opens it
		String gotId = receive(4, message.getString("messageBody"));
		ListView list = chat.findViewById(R.id.chat_list);
		ChatRoomBean got = download(list, gotId, R.id.media_message_failed_download);
		assertArrayEquals(bytes(MessageParser.getFileNameFromMessageInfo(ChatRoomDAO.getAllChatRoomMessages(b, context()).get(0).getLocalMessageInformation())),
				bytes(MessageParser.getFileNameFromMessageInfo(got.getLocalMessageInformation())));
		ChatJobsTest.lastRow(list).performClick();
		Intent viewer = shadowOf(chat).getNextStartedActivity();
		assertEquals(ChatImageViewer.class.getName(), viewer.getComponent().getClassName());
		ChatImageViewer shown = Robolectric.buildActivity(ChatImageViewer.class, viewer).setup().get();
		assertTrue(((android.widget.ImageView) shown.findViewById(R.id.imageView1)).getDrawable() != null);

		// shared, the received picture reaches the other app as a content URI it may read
		ChatJobsTest.select(list).performIdentifierAction(R.id.menu_share, 0);
		Intent share = shadowOf(chat).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
		assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void aPhotoTakenWithTheCameraIsCroppedAndSent() throws Exception {
		chatOf("+4915115000081", "+4915115000082");

		ShadowActivity.IntentForResult camera = attach(R.id.attach_takephoto_layout);
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		assertEquals("com.As7ab.provider", output.getAuthority());
		// the camera's picture, read back through the uri it was written to
		File picture = picture("camera.png");
		opens(output, picture);
		shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);

		ShadowActivity.IntentForResult crop = shadowOf(chat).getNextStartedActivityForResult();
		CropFullscreenImageActivity cropper = Robolectric.buildActivity(CropFullscreenImageActivity.class, crop.intent).setup().get();
		cropper.findViewById(R.id.done_button).performClick();
		shadowOf(chat).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		JSONObject message = sent(4);
		assertTrue(message.getString("messageBody").contains("tnToken"));

		// b sends it on to a, and the server is lost once a's phone has fetched it (the work it starts
		// then held till that moment): the thumbnail fails, the row offers its download (109), which works later
		String gotId = peerSends(4, message.getString("messageBody"));
		PausedExecutorService held = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(held);
		new StartNotificationService(context());
		ShadowPausedAsyncTask.overrideExecutor(null);
		ReplacementServer.setReachable(false);
		try {
			held.runAll();
			waitFor(() -> ChatRoomDAO.getChatByMessageId(gotId, context()) != null);
			settle();
		} finally {
			ReplacementServer.setReachable(true);
		}
		assertEquals(109, ChatRoomDAO.getChatByMessageId(gotId, context()).getMessageStatus());
		download(chat.findViewById(R.id.chat_list), gotId, R.id.media_message_failed_download);
	}

	@Test
	public void aVideoKeptWholeInTheEditorIsSentAndAReceivedOnePlays() throws Exception {
		chatOf("+4915115000011", "+4915115000012");

		File video = file("clip.mp4", 3000);
		// what Robolectric's media reader tells of it: 4 s of 64x48, its middle frame
		for (int[] m : new int[][] { { android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, 4000 },
				{ android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, 64 }, { android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, 48 } })
			org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), m[0], String.valueOf(m[1]));
		Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		frame.eraseColor(0xffcc3333);
		org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 2000000, frame);
		ShadowActivity.IntentForResult edit = pickVideo(video);
		VideoEditorActivity editor = Robolectric.buildActivity(VideoEditorActivity.class, edit.intent).setup().get();
		editor.findViewById(R.id.video_editor_send).performClick();
		shadowOf(chat).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

		JSONObject message = sent(2);
		assertTrue(message.getString("messageBody"), message.getString("messageBody").contains("tnToken"));

		// b sends it on to a: downloaded on a tap, the row plays it
		String gotId = receive(2, message.getString("messageBody"));
		ListView list = chat.findViewById(R.id.chat_list);
		ChatRoomBean got = download(list, gotId, R.id.media_message_failed_download);
		String path = MessageParser.getFileNameFromMessageInfo(got.getLocalMessageInformation());
		assertArrayEquals(bytes(video.getPath()), bytes(path));
		ChatJobsTest.lastRow(list).performClick();
		Intent player = shadowOf(chat).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(path, player.getStringExtra("videoPath"));
		Robolectric.buildActivity(VideoPlayerActivity.class, player).setup();
	}

	@Test
	public void aVideoTrimmedInTheEditorIsCutBeforeItIsSent() throws Exception {
		chatOf("+4915115000091", "+4915115000092");

		File video = file("long.mp4", 4000);
		org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(),
				android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
		// its video track as Robolectric's media reader hands it out
		android.media.MediaFormat format = android.media.MediaFormat.createVideoFormat("video/avc", 64, 48);
		org.robolectric.shadows.ShadowMediaExtractor.addTrack(org.robolectric.shadows.util.DataSource.toDataSource(video.getAbsolutePath()),
				format, bytes(video.getPath()));
		ShadowActivity.IntentForResult edit = pickVideo(video);
		VideoEditorActivity editor = Robolectric.buildActivity(VideoEditorActivity.class, edit.intent).setup().get();
		((android.widget.SeekBar) editor.findViewById(R.id.video_editor_start_seek)).setProgress(1000);
		editor.findViewById(R.id.video_editor_send).performClick();
		assertEquals(1000, shadowOf(editor).getResultIntent().getLongExtra("startTime", 0));
		assertFalse(shadowOf(editor).getResultIntent().getBooleanExtra("noVideoEditing", true));
		shadowOf(chat).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

		JSONObject message = sent(2);
		String cut = MessageParser.getFileNameFromMessageInfo(ChatRoomDAO.getAllChatRoomMessages(b, context()).get(0).getLocalMessageInformation());
		assertTrue(cut, cut.startsWith(MessageParser.getSentPath(2)));
		assertTrue(new File(cut).exists());
		assertEquals(3000, new JSONObject(message.getString("messageBody")).getLong("estimatedDuration"));
	}

	@Test
	public void aVoiceNoteHeldForSecondsIsSentAndAReceivedOnePlays() throws Exception {
		chatOf("+4915115000021", "+4915115000022");

		File recorded = holdRecordButton(4);

		JSONObject message = sent(1);
		String gotId = receive(1, message.getString("messageBody"));
		ListView list = chat.findViewById(R.id.chat_list);
		ChatRoomBean got = download(list, gotId, R.id.upload_image);
		String path = MessageParser.getFileNameFromMessageInfo(got.getLocalMessageInformation());
		assertArrayEquals(bytes(recorded.getPath()), bytes(path));
		// its play button plays it (the clip's length is what Robolectric's player is told)
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(context(),
				com.util.ProfileImageUtil.getAudioUriFromFilePath(context(), path)), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 0));
		ChatJobsTest.lastRow(list).findViewById(R.id.audioPlayImage).performClick();
		waitFor(() -> com.Mediamanager.AudioPlayer.getMediaPlayer() != null && com.Mediamanager.AudioPlayer.getMediaPlayer().isPlaying());
	}

	@Test
	public void aFileConfirmedIsSentAndAReceivedOneIsDownloaded() throws Exception {
		chatOf("+4915115000031", "+4915115000032");

		File document = file("report.pdf", 1500);
		ShadowActivity.IntentForResult pick = attach(R.id.attach_file_layout);
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(mediaStore(document, "file")));
		android.app.AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().startsWith(context().getString(R.string.send) + " report.pdf "));
		confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();

		JSONObject message = sent(6);
		assertEquals("pdf", new JSONObject(message.getString("messageBody")).getString("fileExtension"));
		// the sent document, kept where it was picked, opens in a viewer
		ListView list = chat.findViewById(R.id.chat_list);
		waitFor(() -> "1".equals(lastRowColumn(list, "message_status")));
		relayout(list);
		ChatJobsTest.lastRow(list).findViewById(R.id.fileTitle).performClick();
		Intent view = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getData().toString(), view.getData().toString().startsWith("content://com.As7ab.provider/"));
		String gotId = receive(6, message.getString("messageBody"));
		ChatRoomBean got = download(list, gotId, R.id.fileTitle);
		String path = MessageParser.getFileNameFromMessageInfo(got.getLocalMessageInformation());
		assertTrue(path, path.endsWith(".pdf"));
		assertArrayEquals(bytes(document.getPath()), bytes(path));
	}

	@Test
	public void aContactPickedIsSentAndAReceivedOneOpensInViewContact() throws Exception {
		JobTestSupport.addressBook("Carla", "+4915115000049");
		chatOf("+4915115000041", "+4915115000042");

		ShadowActivity.IntentForResult pick = attach(R.id.attach_contact_layout);
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/1")));
		ShadowActivity.IntentForResult confirm = shadowOf(chat).getNextStartedActivityForResult();
		SendContactActivity send = Robolectric.buildActivity(SendContactActivity.class, confirm.intent).setup().get();
		send.findViewById(R.id.send_contact_send).performClick();
		shadowOf(chat).receiveResult(confirm.intent, shadowOf(send).getResultCode(), shadowOf(send).getResultIntent());

		JSONObject message = sent(5);
		assertEquals("Carla,+4915115000049", message.getString("messageBody"));
		receive(5, message.getString("messageBody"));
		ListView list = chat.findViewById(R.id.chat_list);
		waitFor(() -> list.getAdapter().getCount() == 2 && ChatJobsTest.lastRow(list) != null);
		ChatJobsTest.lastRow(list).findViewById(R.id.btn_view).performClick();
		Intent view = shadowOf(chat).getNextStartedActivity();
		assertEquals(ViewContactActivity.class.getName(), view.getComponent().getClassName());
		ViewContactActivity shown = Robolectric.buildActivity(ViewContactActivity.class, view).setup().get();
		assertEquals("+4915115000049", ((android.widget.TextView) shown.findViewById(R.id.view_contact_phone)).getText().toString());
	}

	@Test
	public void aYoutubeLinkIsSentAsAPreviewAndShownInTheReceiversChat() throws Exception {
		chatOf("+4915115000051", "+4915115000052");

		String link = "https://www.youtube.com/watch?v=abcdefghijk";
		((android.widget.EditText) chat.findViewById(R.id.etMessage)).setText(link);
		chat.findViewById(R.id.button_send_action).performClick();
		JSONObject message = sent(8);
		assertEquals(link, message.getString("messageBody"));

		receive(8, link);
		ListView list = chat.findViewById(R.id.chat_list);
		waitFor(() -> list.getAdapter().getCount() == 2 && ChatJobsTest.lastRow(list) != null);
		assertEquals(8, ChatRoomDAO.getAllChatRoomMessages(b, context()).get(1).getMediaType());
		relayout(list);
		assertEquals(link, ((android.widget.TextView) ChatJobsTest.lastRow(list).findViewById(R.id.link)).getText().toString());
	}

	@Test
	public void aReceivedLocationOpensInTheMap() throws Exception {
		// sending one (SendLocationActivity) is LocationJobTest's
		chatOf("+4915115000071", "+4915115000072");
		receive(3, "13.405,52.52");
		ListView list = chat.findViewById(R.id.chat_list);
		waitFor(() -> list.getAdapter().getCount() == 1 && ChatJobsTest.lastRow(list) != null);
		relayout(list);
		ChatJobsTest.lastRow(list).findViewById(R.id.map_view).performClick();
		assertEquals("geo:52.520000,13.405000?q=52.520000,13.405000", shadowOf(chat).getNextStartedActivity().getData().toString());
	}

	@Test
	public void aTooShortVoiceNoteAnEmptyFileAndAMissingVideoOrNumberSendNothing() throws Exception {
		chatOf("+4915115000061", "+4915115000062");

		// released before three seconds: the recording is deleted
		File recorded = holdRecordButton(1);
		assertFalse(recorded.exists());

		// an empty file is refused
		ShadowActivity.IntentForResult pick = attach(R.id.attach_file_layout);
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(mediaStore(file("empty.txt", 0), "file")));
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(context().getString(R.string.sharing_failed), ShadowToast.getTextOfLatestToast());

		// the editor closes on a video that is not there; the contact screen on a contact without a number
		VideoEditorActivity editor = Robolectric.buildActivity(VideoEditorActivity.class,
				new Intent().putExtra("videoPath", "/sdcard/none.mp4")).setup().get();
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
		JobTestSupport.addressBook("Nobody", "");
		SendContactActivity contact = Robolectric.buildActivity(SendContactActivity.class, new Intent().putExtra("contact_data",
				new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/1")))).setup().get();
		assertTrue(contact.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(contact).getResultCode());

		assertEquals(0, ChatRoomDAO.getAllChatRoomMessages(b, context()).size());
	}

	@After
	public void tearDown() throws Exception {
		settle();
	}

	/** The phone's background work (fetching, storing, read receipts) done, and what it posts to the screen. */
	static void settle() throws Exception {
		java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		for (int i = 0; i < 2; i++)
			waitFor(() -> pool.getActiveCount() == 0);
	}

	/** The record button held for the seconds, then released; the file it recorded to. */
	File holdRecordButton(int seconds) throws Exception {
		View record = chat.findViewById(R.id.button_send_audio);
		record.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
		java.lang.reflect.Field recording = com.brarobex.chat.ParentChatActivity.class.getDeclaredField("audioFfileName");
		recording.setAccessible(true);
		File recorded = new File((String) recording.get(chat));
		// the microphone's sound, which Robolectric's recorder does not write
		java.nio.file.Files.write(recorded.toPath(), new byte[2000]);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds));
		record.dispatchTouchEvent(android.view.MotionEvent.obtain(0, seconds * 1000, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
		return recorded;
	}

	/** a's phone, set up, with b as a contact, in the chat with b; b logged in on the server. */
	void chatOf(String a, String b) throws Exception {
		this.a = a;
		this.b = b;
		JobTestSupport.finishedSetup(a);
		bSession = peer(b);
		addContact(b);
		chat = ChatJobsTest.openChat(b);
	}

	/** The attachment button, then the menu's item: what the chat starts for its result. */
	ShadowActivity.IntentForResult attach(int item) {
		chat.findViewById(R.id.button_attachment_action).performClick();
		chat.findViewById(item).performClick();
		return shadowOf(chat).getNextStartedActivityForResult();
	}

	/** The video picked in the gallery: the chat opens the editor with it. */
	ShadowActivity.IntentForResult pickVideo(File video) {
		ShadowActivity.IntentForResult pick = attach(R.id.attach_gallery_layout);
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(mediaStore(video, "video")));
		ShadowActivity.IntentForResult edit = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(VideoEditorActivity.class.getName(), edit.intent.getComponent().getClassName());
		return edit;
	}

	/** The one message a sent: stored as sent (status 1) and fetched by b from the server, of the media type. */
	JSONObject sent(int mediaType) throws Exception {
		List<ChatRoomBean> rows = ChatRoomDAO.getAllChatRoomMessages(b, context());
		assertEquals(1, rows.size());
		String id = rows.get(0).getMessageID();
		waitFor(() -> ChatRoomDAO.getChatByMessageId(id, context()).getMessageStatus() == 1);
		JSONObject message = waitForNotifications(b, bSession, 1).getJSONObject(0).getJSONObject("body").getJSONObject("ns2.ReceivedChatMessage");
		assertEquals(mediaType, message.getInt("mediaType"));
		return message;
	}

	/** The peer sends the body as a message of the media type; a's phone fetches it (the push channel's "newNotification"). */
	String receive(int mediaType, String body) throws Exception {
		String id = peerSends(mediaType, body);
		new StartNotificationService(context());
		waitFor(() -> ChatRoomDAO.getChatByMessageId(id, context()) != null);
		settle();
		return id;
	}

	/** The peer sends the body as a message of the media type; its id. */
	String peerSends(int mediaType, String body) throws Exception {
		String id = java.util.UUID.randomUUID().toString();
		JSONObject record = new JSONObject().put("from", b).put("to", a).put("mediaType", mediaType).put("destType", 0)
				.put("messageBody", body).put("messageDate", "2024-05-01 10:00:00").put("messageId", id);
		assertEquals("0", JobTestSupport.call(ChatJobsTest.CHAT, "sendChatMessagesWithHash", ChatJobsTest.session(bSession)
				.put("messageRecords", new org.json.JSONArray().put(record))).get("errorCode").toString());
		return id;
	}

	/** The received row, last in the open chat, offers its download (media is not fetched by itself by default); tapping it fetches the file. */
	static ChatRoomBean download(ListView list, String id, int button) throws Exception {
		// the received message has reached the list: its cursor's last row is that message
		waitFor(() -> id.equals(lastRowColumn(list, "message_id")));
		relayout(list);
		waitFor(() -> ChatJobsTest.lastRow(list) != null && ChatJobsTest.lastRow(list).findViewById(button).getVisibility() == View.VISIBLE);
		ChatJobsTest.lastRow(list).findViewById(button).performClick();
		// the chat's reloaded rows hold the downloaded file
		waitFor(() -> MessageParser.isMediaDownloadedFromMessageInfo(lastRowColumn(list, "local_message_information")));
		relayout(list);
		return ChatRoomDAO.getChatByMessageId(id, context());
	}

	/** The column of the chat's last message, as the list's cursor holds it now. */
	static String lastRowColumn(ListView list, String column) {
		android.database.Cursor row = (android.database.Cursor) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
		return row.getString(row.getColumnIndex(column));
	}

	/** The chat draws its rows anew, with the rows' current state. */
	static void relayout(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	/** A file of the size the test writes (media Robolectric cannot make or decode). */
	static File file(String name, int size) throws Exception {
		File file = new File(context().getExternalCacheDir(), name);
		byte[] content = new byte[size];
		new java.util.Random(size).nextBytes(content);
		java.nio.file.Files.write(file.toPath(), content);
		return file;
	}

	static byte[] bytes(String path) throws Exception {
		return java.nio.file.Files.readAllBytes(new File(path).toPath());
	}

	/**
	 * The phone's media store (Android has it, Robolectric does not) holding the file: its content
	 * uri, whose _data column is the file's path and which opens the file.
	 */
	static Uri mediaStore(File file, String kind) {
		MediaStore store = new MediaStore();
		store.file = file;
		android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
		info.authority = "media";
		store.attachInfo(context(), info);
		org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("media", store);
		Uri uri = Uri.parse("content://media/external/" + kind + "/media/7");
		opens(uri, file);
		return uri;
	}

	/** Reading the content uri gives the file's bytes. */
	static void opens(Uri uri, File file) {
		shadowOf(context().getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try {
				return new java.io.FileInputStream(file);
			} catch (java.io.FileNotFoundException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	static class MediaStore extends android.content.ContentProvider {
		File file;

		@Override
		public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] { "_data" });
			cursor.addRow(new Object[] { file.getAbsolutePath() });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A picture the gallery holds, written by the test (Robolectric decodes no image file it did not make). */
	static File picture(String name) throws Exception {
		File file = new File(context().getExternalCacheDir(), name);
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
