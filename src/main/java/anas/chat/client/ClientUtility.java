/*
 * Static file helpers for whole-file reads and writes and for chunked copying to a stream, plus a
 * retry loop that reruns a Task after each failure with a fixed pause.
 */
package anas.chat.client;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class ClientUtility {

	/**
	 * Copies the file in chunks of bufferSize bytes, flushing after each write, and leaves the
	 * output stream open for the caller. A bufferSize of 0 makes the first read return 0, so
	 * nothing is sent.
	 */
	static void sendFile(String path, OutputStream outputStream, int bufferSize) throws Exception {
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(path); 
			byte[] buffer = new byte[bufferSize];
	        int bytesRead;
	        while((bytesRead = fileInputStream.read(buffer, 0, buffer.length)) > 0) {
				outputStream.write(buffer, 0, bytesRead);
				outputStream.flush();
			}
	    } finally {
	    	if(fileInputStream != null)
	    		try { fileInputStream.close(); } catch(Throwable e) {}
	    }
	}
	
	public static byte[] readFile(String path) throws IOException {
		if(path == null)
			throw new IllegalArgumentException("'path' must have valid value!");
		RandomAccessFile file = null;
		try {
			file = new RandomAccessFile(path, "r");
			// The buffer is sized from the file length up front; if reading stops early, the
			// remaining bytes stay zero.
			byte[] content = new byte[(int)file.length()];
			
			int bytesRead = 0;
			while(bytesRead < content.length) {
				int _bytesRead = file.read(content, bytesRead, content.length - bytesRead);
				if(_bytesRead <= 0)
					break;
				bytesRead += _bytesRead;
			}
			return content;
		} finally {
			if(file != null)
				try { file.close(); } catch(Throwable e) {}
		}
	}
	
	public static void writeFile(byte[] fileBytes, String path) throws IOException {
		if(fileBytes == null)
			throw new IllegalArgumentException("'fileBytes' must have valid value!");
		if(path == null)
			throw new IllegalArgumentException("'path' must have valid value!");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			fos.write(fileBytes);
		} finally {
			if(fos != null)
				fos.close();
		}
	}
	
	/**
	 * There is always at least one attempt: trials goes up before each run and is checked only
	 * after a failure, so maxTrials 0 or 1 both mean one try. With maxTrials 3 and delay 500, two
	 * failures cost about 1000 ms of sleep and the third failure rethrows. Returns the number of
	 * attempts made, or 0 for a null task.
	 */
	public static int retry(Task task, int maxTrials, long delay) throws Exception {
		if(maxTrials < 0)
			throw new IllegalArgumentException("'maxTrials' must be non-negative!");
		if(delay < 0L)
			throw new IllegalArgumentException("'delay' must be non-negative!");
		int trials = 0;
		if(task != null) {
			while(true) {
				trials++;
				try {
					task.run();
					break;
				} catch(Exception e) {
					if(trials >= maxTrials)
						throw e;
					if(delay > 0L)
						Thread.sleep(delay);
				}
			}
		}
		return trials;
	}
	
	interface Task {
		void run() throws Exception;
	}
}
