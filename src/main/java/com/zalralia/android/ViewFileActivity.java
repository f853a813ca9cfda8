/*
 * Displays one remote file named by the fileurl, filepath and filename extras. Document types
 * chosen by name suffix are downloaded through HttpRequestDispatcher and handed to another app by
 * MIME type. Images load in the WebView from the getfsslideimage endpoint, and any other file
 * loads fileurl directly in the WebView. Before each WebView load, the session cookies from
 * SessionData are copied into the WebView cookie manager and synced, so the request carries the
 * same session. Errors are shown with TonidoAlert.
 */
package com.zalralia.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public class ViewFileActivity extends Activity {

	WebView webview;
	String fileurl;
	String filepath;
	String fileName;

	/* Creates the menu items */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.main, menu);
		// Returning true lets the inflated menu be shown.
		return true;
	}

	/* Handles item selections */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any item other than home or exit returns false and stays unhandled here.
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.home:
			// Home opens the explorer and finishes this activity so it is not left on the back
			// stack.
			Intent i = new Intent(this, ExplorerTreeActivity.class);
			startActivity(i);
			finish();
			handled = true;
			break;

		case R.id.exit:
			this.finish();
			handled = true;
			break;
		}
		return handled;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tonido_file_webview_activity);
		PersistentData.getInstance().clearDownloadedFiles();
		Intent i = getIntent();
		fileurl = i.getStringExtra("fileurl");
		filepath = i.getStringExtra("filepath");
		fileName = i.getStringExtra("filename");
		// CookieSyncManager must exist before getInstance().sync() is called below.
		CookieSyncManager.createInstance(this);
		CookieStore cookiestore = SessionData.getInstance()
				.getCookieStore();
		List<Cookie> cookies=cookiestore.getCookies();
		TonidoAlert.dismissProgress();
		try {
			// Tests run in order on the end of the lowercased name, so the first hit picks the
			// MIME type.
			if (fileName.toLowerCase().endsWith(".pdf")) {
				downloadAndOpen(fileurl,"application/pdf");
			} else if (fileName.toLowerCase().endsWith(".rtf")) {
				downloadAndOpen(fileurl,"application/rtf");
			} else if (fileName.toLowerCase().endsWith(".doc") || fileName.toLowerCase().endsWith(".docx")) {
				downloadAndOpen(fileurl,"application/msword");
			}else if (fileName.toLowerCase().endsWith(".xls") || fileName.toLowerCase().endsWith(".xlsx")) {
				downloadAndOpen(fileurl,"application/vnd.ms-excel");
			}
			else if (fileName.toLowerCase().endsWith(".ppt") || fileName.toLowerCase().endsWith(".pptx")) {
				downloadAndOpen(fileurl,"application/vnd.ms-powerpoint");
			}
			else if (fileName.toLowerCase().endsWith(".jpg")||fileName.toLowerCase().endsWith(".jpeg")||fileName.toLowerCase().endsWith(".png")) {
				// The URL is rebuilt from the session base URL and the form-encoded filepath, so
				// "/a b.jpg" becomes name=%2Fa+b.jpg.
				fileurl = SessionData.getInstance().getURL()+
				"getfsslideimage?"+
				"name="+
				URLEncoder.encode(filepath);
				// Each session cookie is set as name=value only. Domain, path and expiry are not
				// copied.
				for (int j=0; j < cookies.size(); j++ ) {
					
					StringBuffer cookieString = new StringBuffer();
					Cookie cookie=cookies.get(j);
					
					cookieString.append(cookie.getName()).
					append("=").
					append(cookie.getValue());
					CookieManager.getInstance().setCookie(SessionData.getInstance().getURL()+
							"getfsslideimage",cookieString.toString());
				}
				
				// sync pushes the cookies to the WebView store before loadUrl sends the request.
				CookieSyncManager.getInstance().sync();
				webview = (WebView) findViewById(R.id.tonido_viewfile_webview);
				webview.getSettings().setJavaScriptEnabled(true);
				webview.loadUrl(fileurl);
			} else {
				
				// Same cookie copy, set for fileurl itself.
				for (int j=0; j < cookies.size(); j++ ) {
					
					StringBuffer cookieString = new StringBuffer();
					Cookie cookie=cookies.get(j);
					
					cookieString.append(cookie.getName()).
					append("=").
					append(cookie.getValue());
					CookieManager.getInstance().setCookie(fileurl,cookieString.toString());
				}
				
				CookieSyncManager.getInstance().sync();
				webview = (WebView) findViewById(R.id.tonido_viewfile_webview);
				webview.getSettings().setJavaScriptEnabled(true);
				webview.loadUrl(fileurl);
			}

		} catch (IOException e) {
			TonidoAlert.showDialog(this, e.toString());
			e.printStackTrace();
		}
		catch (Exception e) {
			TonidoAlert.showDialog(this, e.toString());
			e.printStackTrace();
		}

	}
	
	/**
	 * Builds a DOWNLOAD request for targeturl under fileName and calls run directly. Results come
	 * through a TonidoUICallBackHandler. It is built here, inside onCreate, with the default
	 * Handler constructor, so it is bound to this thread's Looper.
	 */
	private void downloadAndOpen(String targeturl,final String mime)
		
			 throws ClientProtocolException, IOException   {
		
		HttpRequestDispatcher httpDispatcher = new HttpRequestDispatcher(
			targeturl,
			"",
			"DOWNLOAD",
			new TonidoUICallBackHandler(
					new HttpListener(){
						
					@Override
					public void requestFailed(String aMessage) {
						TonidoAlert.showDialog(ViewFileActivity.this, "Error in Downloading the File");		
					}

					@Override
					public void requestSucceeded(String aOperation,	byte[] aResult,String aContentType) {
						Intent intent = new Intent();                                                                                         
						intent.setAction(android.content.Intent.ACTION_VIEW);                                                                 
						// The success bytes are read as the text of a local file path, which is
						// opened with ACTION_VIEW under the MIME type chosen in onCreate.
						File f = new File(new String(aResult));                                                                                         
						Uri uri=Uri.fromFile(f);                                                                                              
						intent.setDataAndType(uri,mime);   
						try
						{
							// finish runs only when a viewer started. Otherwise the alert shows
							// and this activity stays.
							startActivity(intent);	
							finish();
						}
						catch(ActivityNotFoundException e)
						{
							TonidoAlert.showDialog(ViewFileActivity.this, "Doesn't Have Right Application to Open"+fileName);
						}
					}
				}),
		 null,fileName);
		httpDispatcher.run();
    
	}
}
