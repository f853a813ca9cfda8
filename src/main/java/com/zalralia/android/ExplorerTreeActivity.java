/*
 * Lists folders and files from a remote server, opens subfolders, hands files to music, image or
 * generic viewer activities, and mails share links through the system chooser. Each request goes
 * through an HttpRequestDispatcher with a TonidoUICallBackHandler that wraps one of the inner
 * HttpListener classes, and those callbacks fill the list or start the next step. On a normal
 * launch the calls run in a fixed chain: the server version is checked, then the plugin list sets
 * the webshare version, then the top-level folder is listed. The current folder is kept in m_path
 * and in SessionData's path history, which the home action and the back key use. filelist and
 * arrayAdapter are filled in the same loop, so a row position also picks its file record.
 */
package com.zalralia.android;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;

public class ExplorerTreeActivity extends ListActivity {
	/**
	 * Created with the activity, so the touch listener can post the delayed highlight reset back
	 * to this thread.
	 */
	private final Handler handler = new Handler();
	private Menu m_menu;
	/**
	 * Display names shown in the list; item i matches entry i of filelist.
	 */
	FileListAdapter arrayAdapter;
	/**
	 * ExplorerFilePathInfo records of the current folder, rebuilt on each listing; the whole list
	 * goes to the gallery, music and image activities as a Serializable extra.
	 */
	ArrayList filelist;
	/**
	 * Result codes that a child started with COMMON_REQUEST_CODE can return: 1 asks for the
	 * top-level listing, 2 asks to go back to the login screen.
	 */
	public static final int HOME_MENU = 1;
	public static final int EXIT_MENU = 2;
	/**
	 * Longest tail of the current path shown in the header, and longest file name shown in a row,
	 * before each is shortened.
	 */
	public static final int FOLDERNAME_DISPLAY_LENGTH = 20;
	public static final int DISPLAY_LENGTH = 25;
	/**
	 * The lowest server version accepted is MAIN_VERSION.SUB_VERSION, that is 2.10.
	 */
	public static final int SUB_VERSION = 10;
	public static final int MAIN_VERSION = 2;
	public static final int COMMON_REQUEST_CODE = 0;
	/**
	 * Current folder path; an empty string means the top level, where share buttons are hidden and
	 * uploads are refused.
	 */
	String m_path;
	ImageButton resetloginButton;
	TextView folderNameText;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.explorer, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch(item.getItemId()) {
		case R.id.home:
			// The history is cleared before the top level is listed, so the back key cannot step
			// into folders visited earlier.
			SessionData.getInstance().clearPathHistory();
			getFileList("");
			return true;
		case R.id.gallery:
			Intent i = new Intent(getApplicationContext(),ViewImageGalleryActivity.class);
			// The gallery starts at index 0 of the current listing, and its result is handled in
			// onActivityResult.
			i.putExtra("filelist",filelist);
			i.putExtra("position",0);
			TonidoAlert.showProgress(this);
			startActivityForResult(i, COMMON_REQUEST_CODE);
			return true;
		case R.id.camera:
			// Uploading needs a current folder, so at the top level only a message is shown.
			if(m_path == null || m_path.equals("")) {
				showNeutralDialog("Message", "Please Choose a Folder to Upload Photos", "ok");
			}
			else {
				Intent a = new Intent(ExplorerTreeActivity.this,CameraView.class);
				a.putExtra("uploadpath", m_path);
				startActivity(a);
				finish();
			}
			return true;
		case R.id.exit:
			exitToLoginScreen();
			finish();
			return true;
		default:
			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only children started with COMMON_REQUEST_CODE use the HOME_MENU and EXIT_MENU codes;
		// any other result code from them does nothing here.
		if (requestCode != COMMON_REQUEST_CODE) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			if(resultCode == HOME_MENU) {
				SessionData.getInstance().clearPathHistory();
				getFileList("");
			}
			if(resultCode == EXIT_MENU) {
				exitToLoginScreen();
				finish();
			}
		}
	}

	private void showNeutralDialog(String aTitle, String aMessage, String neutralButtonText) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setTitle(aTitle);
		dialog.setMessage(aMessage);

		dialog.setNeutralButton(neutralButtonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tonido_explorer_listactivity);

		arrayAdapter = new FileListAdapter(this, R.layout.tonido_file_item, R.id.tonido_file_item_name);

		setListAdapter(arrayAdapter);

		resetloginButton = (ImageButton)findViewById(R.id.tonido_logout_button);
		resetloginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				logout();
				finish();
			}
		});

		folderNameText = (TextView) findViewById(R.id.tonido_currentfoldername);
		setTitle("User: " + SessionData.getInstance().getProfileName());

		Intent i = getIntent();
		String filepath = i.getStringExtra("filepath");
		String displaylist = i.getStringExtra("displaylist");

		// FolderActivity starts this activity with a filepath and displaylist "yes", which lists
		// that folder at once and skips the version check.
		if (filepath != null && displaylist.equalsIgnoreCase("yes")) {
			getFileList(filepath);
		}
		else {
			// A normal start runs the version check, which on success loads the webshare version
			// and then the top-level listing.
			checkVersion();
		}
	}

	public String getPath() {
		return m_path;
	}

	/**
	 * Unlike the exit action, logout also clears the persisted data before the login screen opens.
	 */
	private void logout() {
		PersistentData.getInstance().clearAll(this);
		exitToLoginScreen();
	}

	/**
	 * Drops the session cookies and opens the login screen with autologin off; the exit action,
	 * the logout button and the wrong-version dialog all end here.
	 */
	private void exitToLoginScreen() {
		Intent i = new Intent(getApplicationContext(), LoginActivity.class);
		SessionData.getInstance().clearCookieStore();
		i.putExtra("autologin", false);
		startActivity(i);
		finish();
	}

	/**
	 * Opens the login screen without clearing cookies; a listing reply with an unexpected
	 * operation name leads here.
	 */
	private void gotoLoginScreen() {
		Intent i = new Intent(getApplicationContext(), LoginActivity.class);
		startActivity(i);
		finish();
	}

	@Override
	public void onBackPressed() {
		// If the popped path is empty, it is pushed back and nothing loads; otherwise a second pop
		// supplies the path to list, and getFileList pushes that path again.
		String lastpath = SessionData.getInstance().popPreviousPath();

		if(lastpath.contentEquals("")) {
			SessionData.getInstance().pushCurrentPath(lastpath);	
		}
		else {
			TonidoAlert.showProgress(this);
			getFileList(SessionData.getInstance().popPreviousPath());
		}
	}

	/**
	 * Sets m_path and the header, pushes the path onto the history, and POSTs "getfilelist" with a
	 * single "path" parameter; GetFileListListener rebuilds the list from the reply.
	 */
	public void getFileList(String aPath) {
		m_path = aPath;

		String displayPath = "";

		// For example, a 28-character path shows ".." plus its last 20 characters, while a
		// 5-character path shows a backslash and then the whole path; the top level shows only the
		// backslash.
		if (m_path.length() > FOLDERNAME_DISPLAY_LENGTH)
			displayPath = ".."+ m_path.substring(m_path.length() - FOLDERNAME_DISPLAY_LENGTH);
		else
			displayPath = "\\" + m_path;
		folderNameText.setText(displayPath);

		// Every listed path is pushed, including those reached by the back key or the home action.
		SessionData.getInstance().pushCurrentPath(aPath);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("path", aPath));

		HttpRequestDispatcher dispatcher = new HttpRequestDispatcher(SessionData.getInstance().getURL(), "getfilelist", "POST",
				new TonidoUICallBackHandler(new GetFileListListener()), nameValuePairs);
		dispatcher.run();
	}

	private void getFile(int position) {
		try {

			TonidoAlert.showProgress(this);
			// The position indexes filelist, so it must come from a row of the current listing.
			ExplorerFilePathInfo filepath = (ExplorerFilePathInfo)filelist.get(position);
			String aPath = filepath.getPath();

			Intent i;
			// The viewer is chosen from the file name: music and image files get the whole list
			// and the position, and any other file gets a download URL for ViewFileActivity.
			if(UtilFunctions.isSupportedMusicFile(filepath.getName())) {
				i = new Intent(getApplicationContext(),MusicPlayerActivity.class);
				i.putExtra("filelist", filelist);
				i.putExtra("position", position);
			}
			else if(UtilFunctions.isSupportedImageFile(filepath.getName())) {
				i = new Intent(getApplicationContext(),ViewImageActivity.class);
				i.putExtra("filelist", filelist);
				i.putExtra("position", position);
			}
			else {

				i = new Intent(getApplicationContext(),ViewFileActivity.class);
				String url = SessionData.getInstance().getURL();
				// The path and the name are URL-encoded separately, so spaces or '&' in them
				// cannot break the query string.
				url += "downloadfile?filepath=" + URLEncoder.encode(aPath) + "&filename=" + URLEncoder.encode(filepath.getName());
				i.putExtra("fileurl", url);
			}

			i.putExtra("filename", filepath.getName());
			i.putExtra("filepath", aPath);
			TonidoAlert.showProgress(this);
			startActivityForResult(i, COMMON_REQUEST_CODE); 
		}

		catch(Exception e) {
			e.printStackTrace();
			TonidoAlert.showDialog(this, "Error in Downloading File");
		}
	}

	/**
	 * getView takes the ExplorerFilePathInfo at the same position from filelist to choose the icon
	 * and to wire the row and its share button.
	 */
	private class FileListAdapter extends ArrayAdapter<String> {
		ImageView fileicon;
		public FileListAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}

		public View getView(final int position, View rowView, ViewGroup parent) {
			String text = getItem(position);

			LayoutInflater inf = getLayoutInflater();

			ExplorerFilePathInfo fileInfo = (ExplorerFilePathInfo)filelist.get(position);
			String filename = fileInfo.getName().toLowerCase();
			// Rows are recycled, so the listeners, button visibility and icon are set again on
			// every call, not only when a row is inflated.
			if (rowView == null) {

				rowView = inf.inflate(R.layout.tonido_file_item, parent, false);

			}
			ImageButton btn = (ImageButton)rowView.findViewById(R.id.explorer_share_button); 
			btn.setOnClickListener(new OnItemButtonClickListener(position));

			// Sharing is offered only inside a folder, not at the top level.
			if(getPath().equalsIgnoreCase("")) {
				btn.setVisibility(View.INVISIBLE);
			}
			else {
				btn.setVisibility(View.VISIBLE);
			}

			TextView tv = (TextView)rowView.findViewById(R.id.tonido_file_item_name);

			tv.setText(text);
			rowView.setTag(tv);
			Log.v("FileInfo",fileInfo.getName());

			// A "dir" type gets the folder icon; otherwise the lowercased name is checked in order
			// and the first match wins, so "Report.PDF" gets the PDF icon.
			if(fileInfo.getType().equalsIgnoreCase("dir")) {
				fileicon = (ImageView) rowView.findViewById(R.id.tonido_file_icon);
				fileicon.setImageResource(R.drawable.icon_folder);
			}

			else {

				if(filename.endsWith(".pdf")) {
					fileicon = (ImageView) rowView.findViewById(R.id.tonido_file_icon);
					fileicon.setImageResource(R.drawable.icon_pdf);
				}
				else if(filename.endsWith(".xlsx") || filename.endsWith(".xls")) {
					fileicon = (ImageView) rowView.findViewById(R.id.tonido_file_icon);
					fileicon.setImageResource(R.drawable.icon_xls);
				}
				else if(filename.endsWith(".docx") || filename.endsWith(".doc")) {
					fileicon = (ImageView) rowView.findViewById(R.id.tonido_file_icon);
					fileicon.setImageResource(R.drawable.icon_doc);
				}
				else if(UtilFunctions.isSupportedMusicFile(filename)) {
					fileicon = (ImageView) rowView.findViewById(R.id.tonido_file_icon);
					fileicon.setImageResource(R.drawable.icon_music);
				}
				else if(UtilFunctions.isSupportedImageFile(filename)) {
					fileicon = (ImageView) rowView.findViewById(R.id.tonido_file_icon);
					fileicon.setImageResource(R.drawable.icon_photo);

				}
				else {

					fileicon = (ImageView) rowView.findViewById(R.id.tonido_file_icon);
					fileicon.setImageResource(R.drawable.icon_gen);

				}
			}
			// Touch gives the highlight, and click opens the entry at this row's position.
			rowView.setOnTouchListener(touchListener);
			rowView.setOnClickListener(new OnItemClickListener(position));
			return rowView;
		}
	}

	/**
	 * Keeps the position the row was bound with, so a click opens that entry even after rows are
	 * reused.
	 */
	private class OnItemClickListener implements View.OnClickListener {
		private int mPosition;

		OnItemClickListener(int position){
			mPosition = position;
		}

		public void onClick(View row) {

			Log.v("File Selected",String.valueOf(mPosition));
			TonidoAlert.showProgress(ExplorerTreeActivity.this);
			onFileSelected(mPosition);
		}
	}

	private class OnItemButtonClickListener implements View.OnClickListener {
		private int mPosition;

		OnItemButtonClickListener(int position){
			mPosition = position;
		}

		public void onClick(View row) {
			onShareButtonClick(mPosition);
		}
	}

	public void onFileSelected(int position) {
		// A click on an empty or missing listing is ignored.
		if(filelist == null || filelist.size() == 0)  {
			return;
		}
		else {
			ExplorerFilePathInfo filepath = (ExplorerFilePathInfo)filelist.get(position);

			if(filepath.getType().equalsIgnoreCase("dir")) {
				getFileList(filepath.getPath());
			}

			else
			{
				getFile(position);
			}
		}
	}

	/**
	 * Needs the webshare URL from SessionData; it POSTs the entry path as "sharelocation" to that
	 * URL plus "quickshare", and ShareFileListener handles the reply.
	 */
	public void onShareButtonClick(int position) {
		ExplorerFilePathInfo filepath = (ExplorerFilePathInfo)filelist.get(position);
			String webshareUrl = SessionData.getInstance().getWebshareURL();
		if(webshareUrl != null && !webshareUrl.equalsIgnoreCase("")) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("sharelocation", filepath.getPath()));
			HttpRequestDispatcher dispatcher = new HttpRequestDispatcher(webshareUrl + "quickshare", "", "POST",
					new TonidoUICallBackHandler(new ShareFileListener()), nameValuePairs);
			dispatcher.run();
		}
		else {
			TonidoAlert.showDialog(this, getString(R.string.tonido_msg_webshare_notactive));
		}
	}

	class GetFileListListener implements HttpListener {
		public void requestFailed(String aMessage) {
			TonidoAlert.dismissProgress();
			TonidoAlert.showDialog(ExplorerTreeActivity.this, SessionData.getInstance().getProfileName() + " " + getString(R.string.tonido_msg_serverdown));
		}

		public void requestSucceeded(String aOperation, byte[] aResult, String aContentType) {
			TonidoAlert.dismissProgress();
			// The old rows are cleared and both lists are rebuilt from "entry" records; zero
			// records leaves an empty list.
			if(aOperation == "getfilelist") {

				DataStore ds = CommonStoreFactory.GetStore("entry");
				ds.loadData(new ByteArrayInputStream(aResult));

				arrayAdapter.clear();
				filelist = new ArrayList();

				if(ds.getTotalCount() > 0) {

					for (int i = 0; i < ds.getTotalCount(); i++) {

						String name = ds.getRecordAt(i).getAsString("name");

						String path = ds.getRecordAt(i).getAsString("path");

						String type = ds.getRecordAt(i).getAsString("type");

						String ext = ds.getRecordAt(i).getAsString("ext");

						String size = ds.getRecordAt(i).getAsString("size");

						int isroot = ds.getRecordAt(i).getAsInteger("isroot");

						String displayName = name;

						// For example, a 30-character name shows its first 25 characters plus "
						// ...", while the record keeps the full name.
						if (name.length()> DISPLAY_LENGTH) {
							displayName = name.substring(0, DISPLAY_LENGTH) + " ...";
						}

						filelist.add(new ExplorerFilePathInfo(name,path, type,ext,isroot,displayName,size));

						arrayAdapter.add(displayName);

					}
				}
			}

			else if (aOperation.indexOf("downloadfile") != -1) {
				String result = new String (aResult);
				System.out.println ("Inside: " + result);
			}
			else {
				gotoLoginScreen();
			}
		}
	}


	/**
	 * Starts a chooser with an HTML body that holds the share link; the subject and body text are
	 * fixed.
	 */
	public void sendEmail(String sharedUrl) 
	{
		Intent emailIntent = new Intent(Intent.ACTION_SEND);

		StringBuffer body = new StringBuffer();

		body.append("You've received a new Tonido Share Link :").append("<br> " + sharedUrl + " ");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Folder Shared Via Tonido");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body.toString());
		emailIntent.setType("text/html");
		startActivity(Intent.createChooser(emailIntent, "Send mail..."));

	}

	/**
	 * Builds the thumbnail URL for the file, copies the session cookies into the WebView cookie
	 * manager, then loads a small HTML page that shows the image at 30 by 30 pixels.
	 */
	public void viewThumbNails(WebView webview, ExplorerFilePathInfo imageFile) {
		String filepath = imageFile.getPath();
		String fileurl = SessionData.getInstance().getURL();
		fileurl += "getfsthumbimage?"+"name="+URLEncoder.encode(filepath);

		// CookieSyncManager must be created before getInstance() and sync() are used below.
		CookieSyncManager.createInstance(this);
		CookieStore cookiestore = SessionData.getInstance().getCookieStore();
		List<Cookie> cookies = cookiestore.getCookies();
		for (int i = 0; i < cookies.size(); i++) {
			StringBuffer cookieString = new StringBuffer();
			Cookie cookie = cookies.get(i);
			cookieString.append(cookie.getName()).append("=").append(cookie.getValue());
			// Each cookie is stored as "name=value" under the thumbnail URL, so the WebView's
			// image request carries the same session as the HTTP client.
			CookieManager.getInstance().setCookie(SessionData.getInstance().getURL()+"getfsthumbimage", cookieString.toString());
		}
		CookieSyncManager.getInstance().sync();

		String summary ="<html>" +
				"<head>" +
				"<style> " +
				".img{margin:0;padding:0;}" +
				"</style>" +
				"<body>" +
				"<img align='left' src='"+fileurl +"'" + " width='30' height='30' border='0'></img>" +
				"</body>" +
				"</html>";
		// A transparent background lets the page blend into the row.
		webview.setBackgroundColor(Color.TRANSPARENT);
		webview.loadData(summary, "text/html", "utf-8");
	}

	private void checkVersion() {
		//Check version first, based on that check webshare version

		String checkVersionUrl = SessionData.getInstance().getURL() + "getsystemstatus";
		// POSTs "getsystemstatus" with no parameters; CheckVersionListener decides whether the
		// session may continue.
		HttpRequestDispatcher dispatcher = new HttpRequestDispatcher(checkVersionUrl, "", "POST",
				new TonidoUICallBackHandler(new CheckVersionListener()), null);
		dispatcher.run();

	}

	private void loadWebshareVersion() {
		TonidoUICallBackHandler uicallback = new TonidoUICallBackHandler(new PluginList());	

		// GETs "getpluginlaunchlist"; PluginList stores the webshare version and then requests the
		// top-level listing.
		HttpRequestDispatcher dispatcher = new HttpRequestDispatcher(SessionData.getInstance().getURL(), "getpluginlaunchlist", "GET", uicallback, null);
		dispatcher.run();
	}

	class PluginList implements HttpListener {
		public void requestFailed(String aMessage) {
			SessionData.getInstance().setWebshareVersion("");
			Log.d("Tonido", aMessage);
		}

		public void requestSucceeded(String aOperation, byte[] aResult, String aContentType) {
			String result = new String(aResult);

			Log.d("Tonido", aOperation);			
			String webshareversion = "";
			// If several records match, the last one named "webshare" or "websharepro" (in any
			// case) wins; if none matches, an empty string is stored.
			if (aOperation.equals("getpluginlaunchlist")) {

				DataStore ds = CommonStoreFactory.GetStore("plugin", "meta");
				ds.loadData(new ByteArrayInputStream(result.getBytes()));
				if (ds.getTotalCount() > 0) {
					for (int i = 0; i < ds.getTotalCount(); i++) {
						String pluginName = ds.getRecordAt(i).getAsString("name");
						if(pluginName.equalsIgnoreCase("webshare")) {
							webshareversion = pluginName;
						}
						else if(pluginName.equalsIgnoreCase("websharepro")) {
							webshareversion = pluginName;
						}
					}

				}
			}
			SessionData.getInstance().setWebshareVersion(webshareversion);
			// This runs only after the version has been stored; requestFailed stores an empty
			// version and requests no listing.
			getFileList("");
		}
	}

	class CheckVersionListener implements HttpListener {
		public void requestFailed(String aMessage) {
			TonidoAlert.showDialog(ExplorerTreeActivity.this, SessionData.getInstance().getProfileName() + " " + getString(R.string.tonido_msg_serverdown));
		}

		public void requestSucceeded(String aOperation, byte[] aResult, String aContentType) {
			XMLDataModel dm = new XMLDataModel();
			dm.setRecordName("status");
			XMLDataReader reader = new XMLDataReader(dm);
			DataStore ds = new DataStore(reader);
			ds.loadData(new ByteArrayInputStream(aResult));
			// Only the "appversion" of the first "status" record is read.
			String versionString = ds.getRecordAt(0).getAsString("appversion");

			//Sample Format 1.5.3
			String[] versionInfo = versionString.split("\\.");
			//Minimum 2.10
			if (versionInfo.length >= 2 && (Integer.valueOf(versionInfo[0]) > MAIN_VERSION
					|| Integer.valueOf(versionInfo[0]) == MAIN_VERSION && Integer.valueOf(versionInfo[1]) >= SUB_VERSION)) {
				loadWebshareVersion();
			}
			else {
				AlertDialog.Builder dialog = new AlertDialog.Builder(ExplorerTreeActivity.this);
				dialog.setTitle("Error");
				dialog.setMessage(getString(R.string.tonido_msg_wrongversion));
				dialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Pressing OK logs out, which clears the persisted data and returns to the
						// login screen.
						logout();
					}
				});
				dialog.show();

			}


		}
	}

	/**
	 * Turns the touched row orange, clears the colour after 1000 ms, and returns the view's own
	 * onTouchEvent result so that clicks still reach the row.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		public boolean onTouch(final View v, final MotionEvent event) {
			v.setBackgroundColor(Color.rgb(255,165,0));
			handler.postDelayed(new Runnable() {
				public void run() {
					v.setBackgroundColor(Color.TRANSPARENT);
				}
			}, 1000);
			return v.onTouchEvent(event);
		}
	};

	class ShareFileListener implements HttpListener {
		public void requestFailed(String aMessage) {
			TonidoAlert.showDialog(ExplorerTreeActivity.this, SessionData.getInstance().getProfileName() + " " + getString(R.string.tonido_msg_serverdown));
		}

		public void requestSucceeded(String aOperation, byte[] aResult, String aContentType) {
			Log.v("Share Success", "Share create start..");
			XMLDataModel dm = new XMLDataModel();
			dm.setRecordName("share");
			dm.setMetaRecordName("meta");

			XMLDataReader reader = new XMLDataReader(dm);
			DataStore ds = new DataStore(reader);
			ds.loadData(new ByteArrayInputStream(aResult));
			// A reply with exactly one "share" record has its "shareurl" mailed; any other count
			// shows the failure message.
			if(ds.getTotalCount()==1) {
				String sharedURL = ds.getRecordAt(0).getAsString("shareurl");
				sendEmail(sharedURL);
			}
			else {
				TonidoAlert.showDialog(ExplorerTreeActivity.this, "Couldnt Create A Share");
				TonidoAlert.showDialog(ExplorerTreeActivity.this, getString(R.string.tonido_msg_sharefailed));
			}
		}
	}
}
