/*
 * Holds the login session as one process-wide object: credentials, server URLs, the cookie store
 * and a stack of browsed paths. login derives the base and core URLs and posts the loginprofile
 * request. secretA and getAuthURL reuse the URL and password that login stored, so login must run
 * first. Each request is sent by calling run on an HttpRequestDispatcher, with results reported
 * through a TonidoUICallBackHandler.
 */
package com.zalralia.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicNameValuePair;

public class SessionData
{
	/**
	 * Navigation history; push the current path before moving into a child and pop it to go back.
	 */
	private Stack<String> m_pathStack = new Stack<String>();

	private static SessionData instance = null;

	String profileName;
	
	String password;

	String url;

	String baseUrl;

	String webshareurl;
	
	String authURL;
	
	String filePath;

	public static SessionData getInstance()
	{
		// Created lazily on the first call; the null check has no locking.
		if (instance == null) instance = new SessionData();

		return instance;
	}

	CookieStore cookieStore = new BasicCookieStore();

	private SessionData()
	{
	}

	public String popPreviousPath()
	{
		// An empty history yields "" instead of throwing EmptyStackException.
		if (m_pathStack.isEmpty()) return "";
		return m_pathStack.pop();
	}

	public String pushCurrentPath(String currentPath)
	{
		return m_pathStack.push(currentPath);
	}

	public void clearPathHistory()
	{
		m_pathStack.clear();
	}

	public CookieStore getCookieStore()
	{
		return cookieStore;
	}

	public void clearCookieStore()
	{
		cookieStore.clear();
	}

	public String getProfileName()
	{
		return this.profileName;
	}

	public void setProfileName(String name)
	{
		profileName = name;
	}

	public String getPassword()
	{
		return this.password;
	}

	public void setPassword(String passwd)
	{
		password = passwd;
	}

	public String getURL()
	{
		return this.url;
	}

	public void setURL(String URL)
	{
		this.url = URL;
	}

	public String getBaseURL()
	{
		return this.baseUrl;
	}

	public void setBaseURL(String URL)
	{
		this.baseUrl = URL;
	}
	
	public void setWebshareVersion(String version)
	{
		// Depends on setBaseURL having run: with base "B/", "websharepro" gives
		// "B/app/websharepro/". Any other value gives "". A null version throws.
		if(version.equals("websharepro"))
			this.webshareurl=getBaseURL()+"app/websharepro/";
		else if(version.equals("webshare"))
			this.webshareurl=getBaseURL()+"app/webshare/";
		else
			this.webshareurl="";
			
	}

	public String getWebshareURL()
	{
		return this.webshareurl;
	}


	public void login(String profilename, String passwd, String inputUrl, HttpListener httplistener)
	{
		try
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);

			nameValuePairs.add(new BasicNameValuePair("profile", profilename));
			nameValuePairs.add(new BasicNameValuePair("safemode", "0"));
			nameValuePairs.add(new BasicNameValuePair("autologin", "1"));
			// Only the SHA-1 hash of the password is sent.
			nameValuePairs.add(new BasicNameValuePair("password", UtilFunctions.sha1(passwd)));

			String base_url = inputUrl;
			// For example, input "X" becomes base "X/" and core URL "X/core/".
			if (!base_url.endsWith("/"))
			{
				base_url += "/";
			}
			String a_url = base_url + "core/";

			setURL(a_url);
			setBaseURL(base_url);
			
			this.setProfileName(profilename);
			// The plain password is kept because secretA hashes it again for the next request.
			this.setPassword(passwd);

			HttpRequestDispatcher dispatcher = new HttpRequestDispatcher(url, "loginprofile", "POST",
					new TonidoUICallBackHandler(httplistener), nameValuePairs);

			dispatcher.run();
		}
		catch(Exception e)
		{
			// Any exception, such as a null URL, is reported to the listener with the exception's
			// message.
			httplistener.requestFailed(e.getMessage());
		}

	}
	
	
	public void secretA(String secretQ, String secretA, HttpListener httplistener)
	{
		try
		{	
			
			// Uses the password and url that login stored; both the password and the answer are
			// sent as SHA-1 hashes.
			String sha1Password = UtilFunctions.sha1(password);
			String sha1SecretAns = UtilFunctions.sha1(secretA);
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
	
			nameValuePairs.add(new BasicNameValuePair("secretqn",secretQ));
			nameValuePairs.add(new BasicNameValuePair("secretans", sha1SecretAns));
			nameValuePairs.add(new BasicNameValuePair("password", sha1Password));
			HttpRequestDispatcher dispatcher = new HttpRequestDispatcher(url, "authenticateprofile", "POST",
					new TonidoUICallBackHandler(httplistener), nameValuePairs);				
			
			dispatcher.run();
		}
		catch(Exception e)
		{
			httplistener.requestFailed(e.getMessage());
		}

	}
	
	public void getAuthURL(TonidoUICallBackHandler callbackhandler)
	{
		// The current time in milliseconds makes each call's query string different.
		HttpRequestDispatcher dispatcher = new HttpRequestDispatcher(SessionData.getInstance().getURL(),
				"getauthurl?path="+System.currentTimeMillis(), "GET", callbackhandler, null);
		
		dispatcher.run();
	}
	
	public void setFilePath(String filepath)
	{
		filePath = filepath;
	}
}
