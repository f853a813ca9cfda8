/*
 * Keeps the saved login, secret question and answer, and eula flag in one private
 * SharedPreferences file, and locates a folder on external storage for downloaded files. Each
 * preference method opens the file through the Context passed in, so the singleton itself holds
 * only the cached folder path. Writes go through an editor and commit. Getters return an empty
 * string, or false for the flag, when a key was never saved or has been removed.
 */
package com.zalralia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

public class PersistentData {
	public static final String PREFS_NAME = "TonidoPreferences";
	
	/**
	 * Built on first call and shared afterwards. It holds no Context, so callers supply one to
	 * each method.
	 */
	public static PersistentData getInstance() {
		if( instance == null ) {
			instance = new PersistentData();
		}
		return instance;		
	}

	//////////////////////////////////////////////////////////////////////////
	//Public apis
	//////////////////////////////////////////////////////////////////////////
	//Save the secret question
	public void saveSecretQADetails( Context ctx, String secretQ, String secretA ) {
		// commit writes synchronously and returns whether it succeeded, which these methods
		// ignore.
		SharedPreferences settings = ctx.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();		
	    editor.putString("secretq", secretQ);
	    editor.putString("secreta", secretA);	    
	    editor.commit();
	}
	
	//Save the login details
	public void saveLoginDetails( Context ctx, String login, String password, String url ) {
		SharedPreferences settings = ctx.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();		
	    editor.putString("login", login);
	    editor.putString("password", password);
	    editor.putString("url", url);
	    editor.commit();
	}
	
	//Save Eula accept details
	public void saveEulaAccept( Context ctx, boolean eula ) {
		SharedPreferences settings = ctx.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();		
	    editor.putBoolean("eula", eula);
	    editor.commit();
	}
	
	/**
	 * Removes the login and secret keys but keeps the eula flag, so acceptance survives a reset.
	 */
	public void clearAll( Context ctx ) {
		SharedPreferences settings = ctx.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();		
	    editor.remove("login");
	    editor.remove("password");
	    editor.remove("url");
	    editor.remove("secretq");
	    editor.remove("secreta");
	    editor.commit();
	}
	
	public void clearSavedSecretQA( Context ctx ) {
		SharedPreferences settings = ctx.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();		
	    editor.remove("secretq");
	    editor.remove("secreta");	    
	    editor.commit();
	}
	
	public void clearSavedLogin( Context ctx ) {
		SharedPreferences settings = ctx.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();		
	    editor.remove("login");
	    editor.remove("password");
	    editor.remove("url");
	    editor.commit();
	}
	
	/**
	 * Returns "" when no login was saved or it was cleared.
	 */
	public String getSavedLogin( Context ctx ) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString("login", "");		
	}
	
	public String getSavedPassword( Context ctx ) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString("password", "");		
	}
		
	public String getSavedUrl( Context ctx ) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString("url", "");		
	}
	
	public String getSavedSecretAns( Context ctx ) { 		
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString("secreta", "");		
	}
	
	public String getSavedSecretQ( Context ctx ) { 		
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString("secretq", "");		
	}
		
	public boolean getEulaAccept(Context ctx) {		
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean("eula", false);		
	}
	
	/**
	 * Built once from the external storage root plus Android/data/com.zalralia.tonido. mkdirs
	 * creates any missing parents, and later calls return the cached File without checking the
	 * folder again.
	 */
	public File getTonidoPublicCache() {
		if( path == null ) {
			path = new File(Environment.getExternalStorageDirectory().getAbsoluteFile()
								+File.separator + "Android" + File.separator + "data"
								+File.separator + "com.zalralia.tonido");
			path.mkdirs();
		}
		return path;
	}
	
	/**
	 * Deletes only the direct entries of the folder. File.delete fails on a subfolder that is not
	 * empty.
	 */
	public void clearDownloadedFiles() {
		File cpath = getTonidoPublicCache();
		if( cpath != null ) {
			File []files = cpath.listFiles();
			// listFiles() gives null when the directory can't be read
			if( files != null ) {
				for( int i=0; i<files.length; i++ ) {
					files[i].delete();
				}
			}
		} 
	}
	
	//////////////////////////////////////////////////////////////////////////
	//Private
	//////////////////////////////////////////////////////////////////////////
	private static PersistentData instance = null;	
	private PersistentData() {
		
	}	
	/**
	 * Null until getTonidoPublicCache first runs.
	 */
	File path;
}
