/*
 * Uploads one local file to the server's uploadfile endpoint on its own thread, using the shared
 * session's base URL and cookie store so that the request is signed in. The constructor stores its
 * arguments and then starts the thread, so creating the object is enough to begin the upload. Only
 * a 200 answer sends the UPLOAD_COMPLETE broadcast. Any other status or exception is only logged,
 * so a caller that waits for the broadcast hears nothing when the upload fails.
 */
package com.zalralia.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sends a photo file into a server folder with the session's cookies, off the UI thread. When the
 * server has stored it, UPLOAD_COMPLETE is broadcast, which TonidoBroadcastReceiver answers.
 */
public class HttpFileUploader extends Thread {
	public static final String UPLOAD_COMPLETE = "com.zalralia.android.UPLOAD_COMPLETE";

	String m_uploadPath;
	String m_filePath;
	String m_fileName;
	Context m_context;

	public HttpFileUploader(String uploadPath, String filePath, String fileName, Context context) {
		m_uploadPath = uploadPath;
		m_filePath = filePath;
		m_fileName = fileName;
		m_context = context;
		// start() comes last so that every field is set before run() reads them on the new thread.
		start();
	}

	@Override
	public void run() {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			// The one-argument URLEncoder.encode uses the platform charset and turns a space into
			// '+', so a folder "My Pics" is sent as path=My+Pics.
			HttpPost post = new HttpPost(SessionData.getInstance().getURL() + "uploadfile?path="
					+ URLEncoder.encode(m_uploadPath) + "&filename=" + URLEncoder.encode(m_fileName));
			// The body is the file's raw bytes, labelled image/jpeg whatever the file holds.
			post.setEntity(new FileEntity(new File(m_filePath), "image/jpeg"));

			httpclient.setCookieStore(SessionData.getInstance().getCookieStore());
			HttpResponse response = httpclient.execute(post);
			int responseCode = response.getStatusLine().getStatusCode();

			if (responseCode == HttpStatus.SC_OK) {
				m_context.sendBroadcast(new Intent(UPLOAD_COMPLETE));
			} else {
				Log.e("HttpFileUploader", "Unexpected response code: " + responseCode);
			}
		} catch (Exception e) {
			Log.e("HttpFileUploader", e.toString());
		} finally {
			// The shutdown sits in finally, so connections are released after success, after an
			// error status and after an exception alike.
			httpclient.getConnectionManager().shutdown();
		}
	}
}
