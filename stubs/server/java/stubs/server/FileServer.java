/*
 * Server replacement (a stand-in for the app's servers): the file server behind the serviceUrl
 * that getToken hands out. Every request is a POST; the header "opr" names the operation, "token"
 * the file, "user" the caller; the header "retval" carries 0 or an error number. Uploaded parts
 * are kept in memory and served back by token to any user.
 */
package stubs.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import stubs.server.ServerState.StoredFile;

public class FileServer implements HttpHandler {

	static final String NO_SUCH_FILE = "1", NOT_OWNER = "2", UNKNOWN_OPERATION = "3";
	/** Largest part one downloadFile returns; the app reads a picture in one part of up to 1 MB. */
	static final int DOWNLOAD_PART = 1024 * 1024;

	final ServerState state;

	public FileServer(ServerState state) {
		this.state = state;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Headers in = exchange.getRequestHeaders(), out = exchange.getResponseHeaders();
		String opr = String.valueOf(in.getFirst("opr")), token = in.getFirst("token"), user = in.getFirst("user");
		byte[] body = ActionServer.readAll(exchange.getRequestBody());
		byte[] data = null;
		String retval = "0";
		synchronized (state) {
			StoredFile f = token == null ? null : state.files.get(token);
			int size = f == null ? -1 : f.bytes.size();
			boolean complete = f != null && f.complete;
			switch (opr) {
			case "uploadFile":
				// parts come one after another; a new upload to a finished token replaces its bytes
				if (f == null)
					retval = NO_SUCH_FILE;
				else if (!f.owner.equals(user))
					retval = NOT_OWNER;
				else {
					if (f.complete) {
						f.bytes.reset();
						f.complete = false;
					}
					f.bytes.write(body);
					if ("1".equals(in.getFirst("lastPart"))) {
						f.complete = true;
						f.revision++;
					}
				}
				break;
			case "downloadFile":
				if (!complete)
					retval = NO_SUCH_FILE;
				else {
					long offset = Long.parseLong(String.valueOf(in.getFirst("offset")).trim());
					int from = (int) Math.min(Math.max(offset, 0), size);
					int to = Math.min(size, from + DOWNLOAD_PART);
					data = Arrays.copyOfRange(f.bytes.toByteArray(), from, to);
					if (to == size)
						out.set("lastPart", "1");
				}
				break;
			case "getFileLength":
				out.set("fileLength", String.valueOf(complete ? size : -1));
				break;
			case "getResumeOffset":
				out.set("resumeOffset", String.valueOf(f == null ? 0 : size));
				break;
			case "fileExists":
				out.set("exists", complete ? "1" : "0");
				break;
			case "downloadFileCompleted":
				if (f == null)
					retval = NO_SUCH_FILE;
				break;
			case "deleteToken":
				if (f == null)
					retval = NO_SUCH_FILE;
				else if (!f.owner.equals(user))
					retval = NOT_OWNER;
				else
					state.files.remove(token);
				break;
			default:
				retval = UNKNOWN_OPERATION;
			}
		}
		if (!"0".equals(retval))
			ServerState.log("file " + opr + " token " + token + ": retval " + retval);
		out.set("retval", retval);
		// -1 still sends "Content-Length: 0", which the download reads as an empty part
		exchange.sendResponseHeaders(200, data == null || data.length == 0 ? -1 : data.length);
		OutputStream os = exchange.getResponseBody();
		if (data != null)
			os.write(data);
		os.close();
	}
}
