/*
 * Moves a file between the device and a remote file service over HTTP in pieces, naming the file
 * by a user and token sent as request headers. Uploads read the local file into buffers of the
 * independent-request threshold size and send each buffer as its own request, written to the
 * connection in upload-block-size slices with the final piece flagged. Downloads first ask the
 * server for the total length, then request from a growing offset and append each returned body to
 * the local file until the last-part header reads "1". Both directions report to an optional
 * ProgressHandler, add byte counts under the message id in shared ChatMessageLayout maps, and ask
 * the visible chat fragment to restart its loader on the UI thread. Small helper requests read
 * existence, length and resume offset from response headers.
 */
package anas.chat.client;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.brarobex.chat.ChatActivity;
import com.brarobex.chat.ChatFragment;
import com.brarobex.chat.layout.ChatMessageLayout;
import com.util.MyApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.nio.channels.ClosedByInterruptException;

public class FileServerClient extends GenericHttpServletClient {
	/**
	 * Lower bound for all three size setters; with the defaults below, upload slices are 20480
	 * bytes, each download read asks for at most 20480 bytes, and each upload request carries at
	 * most 512000 bytes.
	 */
	private static int ONE_KB = 1024;;

	public FileServerClient(String url, boolean detectAutoRedirectUrl, boolean detectUrlSetting)
			throws URISyntaxException {
		super(url, detectAutoRedirectUrl, detectUrlSetting);
	}

	public FileServerClient(String url, boolean detectAutoRedirectUrl) throws URISyntaxException {
		super(url, detectAutoRedirectUrl, false);
	}

	/**
	 * Both detection flags are passed to the base class as false.
	 */
	public FileServerClient(String url) throws URISyntaxException {
		this(url, false);
	}

	protected static final String OPR_FILE_EXISTS = "fileExists", OPR_GET_FILE_LENGTH = "getFileLength",
			OPR_GET_RESUME_OFFSET = "getResumeOffset", OPR_UPLOAD_FILE = "uploadFile",
			OPR_DOWNLOAD_FILE = "downloadFile", OPR_DELETE_TOKEN = "deleteToken",
			OPR_DOWNLOAD_FILE_COMPLETED = "downloadFileCompleted";

	protected static final String FIELD_USER = "user", FIELD_TOKEN = "token", FIELD_FILE_EXISTS = "exists",
			FIELD_FILE_LENGTH = "fileLength", FIELD_RESUME_OFFSET = "resumeOffset",
			FIELD_OFFSET = "offset", FIELD_LAST_PART = "lastPart";

	private int uploadBlockSize = 20 * ONE_KB;
	private int downloadBlockSize = 20 * ONE_KB;
	/**
	 * Used as the read buffer size in uploadFileInMultipleRequests, so it caps the bytes per
	 * upload request; a 1,200,000-byte file goes as three requests of 512000, 512000 and 176000
	 * bytes.
	 */
	private int uploadInIndependentRequestThreshold = 500 * ONE_KB;
	/**
	 * The download read loop looks this field up through getProgressHandler, so each core method
	 * stores the handler here before sending its request.
	 */
	ProgressHandler progressHandler;

	public void setProgressHandler(ProgressHandler handler) {

		this.progressHandler = handler;
	}

	public ProgressHandler getProgressHandler() {
		return progressHandler;
	}

	public int getUploadBlockSize() {
		return uploadBlockSize;
	}

	/**
	 * Values under 1024 are ignored and the previous size is kept, so setUploadBlockSize(512)
	 * leaves 20480 in place.
	 */
	public void setUploadBlockSize(int uploadBlockSize) {
		if (uploadBlockSize >= ONE_KB) {
			this.uploadBlockSize = uploadBlockSize;
		}
	}

	public int getDownloadBlockSize() {
		return downloadBlockSize;
	}

	public void setDownloadBlockSize(int downloadBlockSize) {
		if (downloadBlockSize >= ONE_KB) {
			this.downloadBlockSize = downloadBlockSize;
		}
	}

	public int getUploadInIndependentRequestThreshold() {
		return uploadInIndependentRequestThreshold;
	}

	public void setUploadInIndependentRequestThreshold(int uploadInIndependentRequestThreshold) {
		if (uploadInIndependentRequestThreshold >= ONE_KB) {
			this.uploadInIndependentRequestThreshold = uploadInIndependentRequestThreshold;
		}
	}

	/**
	 * Gives the handler the calling thread, the total length (null when unknown) and the starting
	 * offset; does nothing without a handler.
	 */
	private void tryStart(ProgressHandler progressHandler, Long length, long offset) {
		if (progressHandler != null) {
			progressHandler.start(Thread.currentThread(), length, offset);
		}
	}

	private void tryStart(ProgressHandler progressHandler) {
		tryStart(progressHandler, null, 0);
	}

	private void tryEnd(ProgressHandler progressHandler, boolean interrupted) {
		if (progressHandler != null) {
			progressHandler.end(interrupted);
		}
	}

	private void tryCommit(ProgressHandler progressHandler, long commitValue) {
		if (progressHandler != null) {
			progressHandler.commit(commitValue);
		}
	}

	private void tryProgress(ProgressHandler progressHandler, long progress) {
		if (progressHandler != null) {
			progressHandler.progress(progress);
		}
	}

	/**
	 * Any Throwable from reset is swallowed so that callers can still rethrow the exception that
	 * made them reset.
	 */
	private void tryReset(ProgressHandler progressHandler) {
		try {
			if (progressHandler != null) {
				progressHandler.reset();
			}
		} catch (Throwable thr) {
		}
	}

	/**
	 * Sends one upload request whose body is fileBytes from offset for length bytes, plus user,
	 * token and a lastPart header of "1" or "0". Cancellation is read from the handler stored in
	 * ChatMessageLayout.progressHandlerMap under msgId and surfaces as InterruptedException; the
	 * commit of length runs only if sendRequest returns normally.
	 */
	private void uploadFileCore(final Context context, final String msgId, final String userToUpload, final String token, final byte[] fileBytes,
			final int offset, final int length, final boolean lastPart) throws Exception {
		setProgressHandler(progressHandler);
		RequestComplement requestComplement = new RequestComplement() {
			@Override
			public void complementRequest(HttpURLConnection conn, FileServerClient client) throws IOException,
					InterruptedException {
				conn.setRequestProperty(FIELD_USER, userToUpload);
				conn.setRequestProperty(FIELD_TOKEN, token);
				conn.setRequestProperty(FIELD_LAST_PART, lastPart ? "1" : "0");
				OutputStream os = null;
				try {
					os = conn.getOutputStream();
					int blockSize = getUploadBlockSize();
					int currentOffset = offset;
					// With length 50000 and block 20480 the slices are 20480, 20480 and 9040; a
					// length of 0 skips the loop and sends an empty body.
					int thisBlockLength = Math.min(blockSize, length);
					int bytesWrittenUntilNow = 0;
					ProgressHandler progressHandler = ChatMessageLayout.progressHandlerMap.get(msgId);
					while (bytesWrittenUntilNow < length) {
						// Checked both before and after each write, so a cancel during a slow
						// write stops the loop before the next slice.
						if (progressHandler != null && progressHandler.isCanceled())
							throw new InterruptedException();
						os.write(fileBytes, currentOffset, thisBlockLength);
						os.flush();
						if (progressHandler != null && progressHandler.isCanceled())
							throw new InterruptedException();
						tryProgress(progressHandler, thisBlockLength);
						int sentBlockLength = thisBlockLength;
						bytesWrittenUntilNow += thisBlockLength;
						currentOffset += thisBlockLength;
						// After the last write this becomes 0; the amount added to the map
						// below is the size of the block just sent.
						thisBlockLength = Math.min(blockSize, length - bytesWrittenUntilNow);
						// Keeps a running byte total per msgId; the first slice seeds the entry
						// because get returns null for a new id.
						if (progressHandler != null && !progressHandler.isCanceled()) {
							if (ChatMessageLayout.audioVideoProgressHandlerMap.get(msgId) == null) {
								ChatMessageLayout.audioVideoProgressHandlerMap.put(msgId, sentBlockLength);
							} else {
								ChatMessageLayout.audioVideoProgressHandlerMap.put(msgId, ChatMessageLayout.audioVideoProgressHandlerMap
										.get(msgId) + sentBlockLength);
							}
							// The refresh is posted only while the foreground activity is a
							// ChatActivity, and it casts that activity's first fragment to
							// ChatFragment.
							final FragmentActivity currentActivity = ((MyApp) context.getApplicationContext()).getCurrentActivity();
							if(currentActivity instanceof ChatActivity){
								currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										((ChatFragment) currentActivity.getSupportFragmentManager().getFragments().get(0)).RestartLoader(-1);
									}
								});
							}
						}
					}
				} finally {
					// Closed in finally so a cancellation still releases the request stream.
					if (os != null) {
						os.close();
					}
				}
			}
		};
		sendRequest(OPR_UPLOAD_FILE, true, true, requestComplement, null, this);
		tryCommit(progressHandler, length);
	}

	/**
	 * Sends one piece from a byte array without starting the handler; end(false) fires only for
	 * the last part, so a run of pieces sees a single end. Interrupt-type failures end the handler
	 * as interrupted, any other failure resets it, and every exception is rethrown.
	 */
	public void uploadFile(final Context context, final String msgId, String userToUpload, String token, byte[] fileBytes,
			int offset, int length, boolean lastPart, ProgressHandler progressHandler) throws Exception {
		try {
			setProgressHandler(progressHandler);
			uploadFileCore(context, msgId, userToUpload, token, fileBytes, offset, length, lastPart);
			if (lastPart) {
				tryEnd(progressHandler, false);
			}
		} catch (InterruptedException exc) {
			tryEnd(progressHandler, true);
			throw exc;
		} catch (ClosedByInterruptException exc) {
			tryEnd(progressHandler, true);
			throw exc;
		} catch (Exception exc) {
			tryReset(progressHandler);
			throw exc;
		}
	}

	public void uploadFile(final Context context, final String msgId, String userToUpload, String token, byte[] fileBytes, int offset, int length,
			boolean lastPart) throws Exception {
		uploadFile(context, msgId, userToUpload, token, fileBytes, offset, length, lastPart, null);
	}

	/**
	 * Requires 0 <= offset < file length; a missing or empty file has length 0, so even offset 0
	 * is rejected. The handler starts with the full length and the offset, and ends once after all
	 * requests succeed.
	 */
	public void uploadFile(final Context context, final String msgId, String userToUpload, String token, String filePath, long offset,
			ProgressHandler progressHandler) throws Exception {
		if (offset < 0)
			throw new IllegalArgumentException("Invalid offset; must be non-negative!");
		File file = new File(filePath);
		long fileLength = file.length();
		if (offset >= fileLength)
			throw new IllegalArgumentException("Invalid offset; beyond file end!");
		try {
			tryStart(progressHandler, fileLength, offset);
			uploadFileInMultipleRequests(context, msgId, userToUpload, token, filePath, offset, getUploadInIndependentRequestThreshold(),
					progressHandler);
			tryEnd(progressHandler, false);
		} catch (InterruptedException exc) {
			tryEnd(progressHandler, true);
			throw exc;
		} catch (ClosedByInterruptException exc) {
			tryEnd(progressHandler, true);
			throw exc;
		} catch (Exception exc) {
			tryReset(progressHandler);
			throw exc;
		}
	}

	public void uploadFile(final Context context, final String msgId, String userToUpload, String token, String filePath, boolean resume,
			ProgressHandler progressHandler) throws Exception {
		// Resuming costs an extra request to the server for the offset it already holds; otherwise
		// upload starts at 0.
		uploadFile(context, msgId, userToUpload, token, filePath, (resume ? getResumeOffset(userToUpload, token) : 0), progressHandler);
	}

	public void uploadFile(final Context context, final String msgId, String userToUpload, String token, String filePath, long offset) throws Exception {
		uploadFile(context, msgId, userToUpload, token, filePath, offset, null);
	}

	public void uploadFile(final Context context, final String msgId, String userToUpload, String token, String filePath, ProgressHandler progressHandler)
			throws Exception {
		uploadFile(context, msgId, userToUpload, token, filePath, 0, progressHandler);
	}

	public void uploadFile(Context context, String msgId, String userToUpload, String token, String filePath) throws Exception {
		uploadFile(context, msgId, userToUpload, token, filePath, 0, null);
	}

	/**
	 * Each pass reopens the file, seeks to offset, reads up to blockSize bytes into the reused
	 * buffer and sends only the bytesRead bytes, then advances offset. lastPart becomes true once
	 * offset reaches the file length, which also ends the loop.
	 */
	private void uploadFileInMultipleRequests(final Context context, final String msgId, String userToUpload, String token, String filePath, long offset,
			int blockSize, ProgressHandler progressHandler) throws Exception {
		byte[] buffer = new byte[blockSize];
		RandomAccessFile file;
		file = null;
		boolean lastPart = true;
		long fileLength = 0;
		int j = 0;
		try {
			while (true) {
				file = new RandomAccessFile(filePath, "r");
				file.seek(offset);
				int bytesRead = file.read(buffer);
				offset += bytesRead;
				fileLength = file.length();
				lastPart = offset >= fileLength;
				if (j == 0) {
					j++;
					// Only on the first pass, the whole file length, cast to int, is stored under
					// msgId in audioVideoMaxHandlerMap.
					ChatMessageLayout.audioVideoMaxHandlerMap.put(msgId, (int) file.length());
				}
				setProgressHandler(progressHandler);
				uploadFileCore(context, msgId, userToUpload, token, buffer, 0, bytesRead, lastPart);
				if (lastPart)
					break;

				// A new RandomAccessFile is opened each pass, so the current one is closed here;
				// the finally block closes the one still open when the loop breaks or throws.
				file.close();
				if (!lastPart) {
					System.gc();
				}
			}
		} finally {
			if (file != null) {
				file.close();
			}
			if (!lastPart) {
				System.gc();
			}
		}
	}

	/**
	 * Sends one download request for the bytes from offset. Before connecting it sets user, token
	 * and offset headers; after connecting it reads the lastPart header, then reads the body into
	 * fileBytesHolder.
	 */
	private void downloadFileCore(final Context context, final String msgId, final String user, final String token, final long offset,
			final Holder<byte[]> fileBytesHolder, final Holder<Boolean> lastPartHolder, final ProgressHandler progressHandler) throws Exception {
		setProgressHandler(progressHandler);
		RequestComplement preConnectComplement = new RequestComplement() {
			@Override
			public void complementRequest(HttpURLConnection conn, FileServerClient client) throws Exception {
				conn.setRequestProperty(FIELD_USER, user);
				conn.setRequestProperty(FIELD_TOKEN, token);
				conn.setRequestProperty(FIELD_OFFSET, String.valueOf(offset));
			}
		};
		RequestComplement postConnectComplement = new RequestComplement() {
			@Override
			public void complementRequest(HttpURLConnection conn, FileServerClient client) throws Exception {
				InputStream is = null;
				// The last-part flag comes from a response header; a missing header counts as
				// false because equalsIgnoreCase(null) returns false.
				lastPartHolder.value = "1".equalsIgnoreCase(conn.getHeaderField(FIELD_LAST_PART));
				try {
					int contentLength = conn.getContentLength();
					// A body without a known length reports -1 here and fails the piece, since the
					// read loop needs the exact size.
					if (contentLength < 0) {
						throw new IOException("Invalid content length: " + contentLength);
					}
					int readMax = getDownloadBlockSize();
					ByteArrayOutputStream fileBytes = new ByteArrayOutputStream(Math.min(readMax, contentLength));
					byte[] buffer = new byte[readMax];
					int bytesReadUntilNow = 0;
					is = conn.getInputStream();
					int bytesRead = 0;
					while (true) {
						// Each read asks for at most readMax and never past contentLength. With
						// 45000 bytes and readMax 20480 the requests are 20480, 20480, 4040, then
						// a request for 0 bytes that returns 0 and ends the loop; a zero-length
						// body stores an empty array at once.
						bytesRead = is.read(buffer, 0, Math.min(readMax, contentLength - bytesReadUntilNow));
						// Cancellation is checked after every read through the client's stored
						// handler, so the bytes of the last read are dropped and the piece is
						// abandoned.
						if (client.getProgressHandler() != null)
							if (client.getProgressHandler().isCanceled()) {
								throw new InterruptedException();
							}
						// End of stream returns -1, which is reported as 0 progress.
						tryProgress(client.getProgressHandler(), bytesRead < 0 ? 0 : bytesRead);
						if (bytesRead > 0) {
							fileBytes.write(buffer, 0, bytesRead);
							bytesReadUntilNow += bytesRead;
							// Every positive read adds to the per-message total, seeding the entry
							// when absent.
							if (ChatMessageLayout.audioVideoProgressHandlerMap.get(msgId) == null) {
								ChatMessageLayout.audioVideoProgressHandlerMap.put(msgId, bytesRead);
							} else {
								ChatMessageLayout.audioVideoProgressHandlerMap.put(msgId, ChatMessageLayout.audioVideoProgressHandlerMap
										.get(msgId) + bytesRead);
							}
							final FragmentActivity currentActivity = ((MyApp) context.getApplicationContext()).getCurrentActivity();
							if(currentActivity instanceof ChatActivity){
								currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										((ChatFragment) currentActivity.getSupportFragmentManager().getFragments().get(0)).RestartLoader(-1);
									}
								});
							}
						} else {
							fileBytesHolder.value = fileBytes.toByteArray();
							break;
						}
					}
				} finally {
					if (is != null) {
						is.close();
					}
				}
			}
		};
		sendRequest(OPR_DOWNLOAD_FILE, true, true, preConnectComplement, postConnectComplement, this);
	}

	/**
	 * Fetches a single piece into the holders; the handler starts with unknown length and is ended
	 * normally only when the server marks the piece as last.
	 */
	public void downloadFile(final Context context, final String msgId, String user, String token, long offset, Holder<byte[]> fileBytesHolder,
			Holder<Boolean> lastPartHolder, ProgressHandler progressHandler) throws Exception {
		try {
			tryStart(progressHandler);
			downloadFileCore(context, msgId, user, token, offset, fileBytesHolder, lastPartHolder, progressHandler);
			if (lastPartHolder.value) {
				tryEnd(progressHandler, false);
			}
		} catch (InterruptedException exc) {
			tryEnd(progressHandler, true);
			throw exc;
		} catch (ClosedByInterruptException exc) {
			tryEnd(progressHandler, true);
			throw exc;
		} catch (Exception exc) {
			tryReset(progressHandler);
			throw exc;
		}
	}

	public void downloadFile(final Context context, String msgId, String user, String token, long offset, Holder<byte[]> fileBytesHolder,
			Holder<Boolean> lastPartHolder) throws Exception {
		downloadFile(context, msgId, user, token, offset, fileBytesHolder, lastPartHolder, null);
	}

	public void downloadFile(final Context context, String msgId, String user, String token, String filePath, ProgressHandler progressHandler, boolean resume)
			throws Exception {
		Holder<byte[]> fileBytesHolder = new Holder<byte[]>();
		Holder<Boolean> lastPartHolder = new Holder<Boolean>();
		// Asks the server for the full length before touching the local file; a length of -1 means
		// the file is absent and fails at once.
		Long length = getFileLength(user, token);
		if (length == -1) {
			throw new FileNotFoundException("File not found on server side!");
		}
		long offset = 0;
		FileOutputStream os = null;
		try {
			// Resuming continues from the local file's current length, or 0 if it does not exist;
			// otherwise the file is opened once without append and closed, leaving it empty.
			if (resume) {
				File file = new File(filePath);
				offset = file.length();
			} else {
				// truncate the local file before appending the downloaded parts
				os = new FileOutputStream(filePath);
				os.close();
			}
		} catch (ClosedByInterruptException exc) {
			DeleteFile(filePath);
			tryEnd(progressHandler, true);
			throw exc;
		} catch (Exception exc) {
			DeleteFile(filePath);
			tryReset(progressHandler);
			throw exc;
		}
		try {
			// Records the server length, cast to int, under msgId as the download's maximum.
			ChatMessageLayout.audioVideoMaxHandlerMap.put(msgId, length.intValue());
			// Each pass opens the file for append, fetches the piece at offset, writes it and
			// closes the file, then commits the piece size. With server length 45000 and pieces of
			// 30000 and 15000, the requests use offsets 0 and 30000, and the loop stops when the
			// second piece is marked last.
			while (true) {
				os = null;
				try {
					os = new FileOutputStream(filePath, true);
					downloadFileCore(context, msgId, user, token, offset, fileBytesHolder, lastPartHolder, progressHandler);
					os.write(fileBytesHolder.value);
				} finally {
					if (os != null) {
						os.close();
					}
				}
				tryCommit(progressHandler, fileBytesHolder.value.length);
				if (lastPartHolder.value) {
					break;
				}
				offset += fileBytesHolder.value.length;
			}
			tryEnd(progressHandler, false);
		} catch (InterruptedException exc) {
			// Every failure path deletes the local file, so a failed resume also discards the
			// bytes that were already there.
			DeleteFile(filePath);
			tryEnd(progressHandler, true);
			throw exc;
		} catch (ClosedByInterruptException exc) {
			DeleteFile(filePath);
			tryEnd(progressHandler, true);
			throw exc;
		} catch (Exception exc) {
			DeleteFile(filePath);
			tryReset(progressHandler);
			throw exc;
		}
	}

	void DeleteFile(String filePath) {
		File file = new File(filePath);
		if (file.exists()) {
			file.delete();
		}
	}

	public void downloadFile(final Context context, String msgId, String user, String token, String filePath, ProgressHandler progressHandler)
			throws Exception {
		downloadFile(context, msgId, user, token, filePath, progressHandler, false);
	}

	public void downloadFile(final Context context, String msgId, String user, String token, String filePath, boolean resume) throws Exception {
		downloadFile(context, msgId, user, token, filePath, null, resume);
	}

	public void downloadFile(final Context context, String msgId, String user, String token, String filePath) throws Exception {
		downloadFile(context, msgId, user, token, filePath, null, false);
	}

	/**
	 * Sends user and token to the completion operation and reads nothing back from the response.
	 */
	public void downloadFileCompleted(final String user, final String token) throws Exception {
		RequestComplement preConnectCompletion = new RequestComplement() {
			@Override
			public void complementRequest(HttpURLConnection conn, FileServerClient client) throws Exception {
				conn.setRequestProperty(FIELD_USER, user);
				conn.setRequestProperty(FIELD_TOKEN, token);
			}
		};
		sendRequest(OPR_DOWNLOAD_FILE_COMPLETED, true, false, preConnectCompletion, null, this);
	}

	public boolean fileExists(final String user, final String token) throws Exception {
		RequestComplement preConnectComplement = new RequestComplement() {
			@Override
			public void complementRequest(HttpURLConnection conn, FileServerClient client) throws Exception {
				conn.setRequestProperty(FIELD_USER, user);
				conn.setRequestProperty(FIELD_TOKEN, token);
			}
		};
		FileExistsPostConnectComplement postConnectComplement = new FileExistsPostConnectComplement() {
			@Override
			public void complementRequest(HttpURLConnection conn, FileServerClient client) throws Exception {
				// True only when the "exists" header equals "1" ignoring case; a missing header
				// yields false.
				exists = "1".equalsIgnoreCase(conn.getHeaderField(FIELD_FILE_EXISTS));
			}
		};
		sendRequest(OPR_FILE_EXISTS, true, false, preConnectComplement, postConnectComplement, this);
		return postConnectComplement.exists;
	}

	private long getFileLength(final String user, final String token) throws Exception {
		RequestComplement preConnectComplement = new RequestComplement() {
			@Override
			public void complementRequest(HttpURLConnection conn, FileServerClient client) throws Exception {
				conn.setRequestProperty(FIELD_USER, user);
				conn.setRequestProperty(FIELD_TOKEN, token);
			}
		};
		GetFileLengthPostConnectComplement postConnectComplement = new GetFileLengthPostConnectComplement() {
			@Override
			public void complementRequest(HttpURLConnection conn, FileServerClient client) throws Exception {
				// Long.parseLong throws NumberFormatException when the header is missing; the
				// download caller treats a parsed -1 as file not found.
				length = Long.parseLong(conn.getHeaderField(FIELD_FILE_LENGTH));
			}
		};
		sendRequest(OPR_GET_FILE_LENGTH, true, false, preConnectComplement, postConnectComplement, this);
		return postConnectComplement.length;
	}

	private long getResumeOffset(final String userToUpload, final String token) throws Exception {
		RequestComplement preConnectComplement = new RequestComplement() {
			@Override
			public void complementRequest(HttpURLConnection conn, FileServerClient client) throws Exception {
				conn.setRequestProperty(FIELD_USER, userToUpload);
				conn.setRequestProperty(FIELD_TOKEN, token);
			}
		};
		GetResumeOffsetPostConnectComplement postConnectComplement = new GetResumeOffsetPostConnectComplement() {
			@Override
			public void complementRequest(HttpURLConnection conn, FileServerClient client) throws Exception {
				// Parsed like the file length, so a missing header fails the call instead of
				// defaulting to 0.
				offset = Long.parseLong(conn.getHeaderField(FIELD_RESUME_OFFSET));
			}
		};
		sendRequest(OPR_GET_RESUME_OFFSET, true, false, preConnectComplement, postConnectComplement, this);
		return postConnectComplement.offset;
	}

	@Override
	public boolean isAutoCorrectUrl() {
		// This client always reports false, whatever flags its constructors passed.
		return false;
	}

	/**
	 * Each of these abstract types adds a result field to a RequestComplement so the anonymous
	 * subclass can store a header value and the calling method can read it after sendRequest
	 * returns.
	 */
	private static abstract class FileExistsPostConnectComplement implements RequestComplement {
		public boolean exists;
	}

	private static abstract class GetFileLengthPostConnectComplement implements RequestComplement {
		public long length;
	}

	private static abstract class GetResumeOffsetPostConnectComplement implements RequestComplement {
		public long offset;
	}
}
