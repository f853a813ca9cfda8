/*
 * Performs one HTTP call per instance and reports the outcome to a UI callback handler as a
 * Message whose Bundle carries a status code plus either result bytes or an error text. The
 * constructor stores the base URL, operation suffix, method name, form pairs and target file name.
 * run then picks postData, getData or downloadFile by method name, ignoring case. POST and GET
 * append the operation to the base URL and both go through sendRequest, which buffers the whole
 * body in memory, while DOWNLOAD requests the base URL alone and streams the body to a file in the
 * public cache directory. Every client uses the SessionData cookie store, so session cookies
 * travel with each call.
 */
package com.zalralia.android;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpRequestDispatcher 
{
	/**
	 * Method selectors that run compares against the method argument with equalsIgnoreCase, so
	 * "post" selects the same branch as "POST".
	 */
	public static String GET = "GET"; 
	public static String POST = "POST";
	public static String DOWNLOAD = "DOWNLOAD";

	private String m_operation;
	private String url;
	private String method;
	
	/**
	 * Form fields for the POST body; it stays null when the constructor gets null, and postData
	 * then sends no entity.
	 */
	List <NameValuePair> m_nameValuePairs = null;
	
	/**
	 * Name of the cache file that downloadFile writes; the five-argument constructor sets it to an
	 * empty string.
	 */
	private String m_fileName="";
	
	TonidoUICallBackHandler m_uiCallback;

	Handler handler = new Handler();
	
	public HttpRequestDispatcher(String Url, String operation, String method, TonidoUICallBackHandler callback, List <NameValuePair> nameValuePairs, String aFileName) 
	{
		url = Url;
		this.method = method;
		m_uiCallback = callback;
		m_operation = operation;
		this.m_fileName = aFileName;
		
		if (nameValuePairs != null)
		{
			m_nameValuePairs = nameValuePairs;	
		}
	}

	/**
	 * Constructor for GET and POST calls, which never read the file name.
	 */
	public HttpRequestDispatcher(String Url, String operation, String method, TonidoUICallBackHandler callback, List <NameValuePair> nameValuePairs) 
	{
		this(Url, operation, method, callback, nameValuePairs, "");
		
	}

	/**
	 * The Runnable is invoked directly rather than posted or started on a new thread, so the
	 * request runs synchronously on the caller's thread and blocks it until the network call ends.
	 * A method name matching none of the three constants does nothing and sends no message.
	 */
	public void run() 
	{
		Runnable updater = new Runnable() 
		{
			@Override
			public void run() 
			{
				try 
				{
					if (method.equalsIgnoreCase(POST))
					{
						postData();
					}
					else if (method.equalsIgnoreCase(GET))
					{
						getData();
					}
					else if (method.equalsIgnoreCase(DOWNLOAD))
					{
						downloadFile();
					}
				} 
				catch (Exception e) 
				{					
					e.printStackTrace();

					// Any exception from the selected request, such as a timeout or an
					// IllegalArgumentException from createFileInCache, is reported as a failure
					// message carrying the exception text.
					Message m = new Message();
					Bundle b = new Bundle();
					b.putInt(TonidoUICallBackHandler.MSG_BUNDLE_KEY_RESPONSE_STATUS, TonidoUICallBackHandler.HTTP_CALL_FAILED);
					b.putString(TonidoUICallBackHandler.MSG_BUNDLE_KEY_MESSAGE, "Unexpected response code: " + e.getMessage());				
					m.setData(b);
					m_uiCallback.sendMessage(m);
				}
			}
		};

		updater.run();
	}

	private void postData() throws ClientProtocolException, IOException 
	{
		// The operation is appended with no separator, e.g. base "a/" and operation "b" give
		// "a/b", so the base URL must supply any slash the operation needs.
		HttpPost httppost = new HttpPost(url + m_operation);
		
		if (m_nameValuePairs!=null)
		{
			// The pairs are form-encoded with ISO-8859-1 as the charset.
			httppost.setEntity(new UrlEncodedFormEntity(m_nameValuePairs, "ISO-8859-1"));
		}
		
		sendRequest(httppost);
	}

	private void getData() throws ClientProtocolException, IOException 
	{
		HttpGet httpget = new HttpGet(url + m_operation);

		sendRequest(httpget);
	}

	private void sendRequest(final HttpUriRequest uriRequest) throws ClientProtocolException, IOException 
	{
      	// Connect timeout 5000 ms and read timeout 10000 ms, the same values getClient() sets.
      	final HttpParams httpParameters = new BasicHttpParams();
      	final int timeoutConnection = 5000;
      	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
      	final int timeoutSocket = 10000;
      	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        // A new client and connection manager for each call; both branches below shut the manager
        // down after handling the response.
        DefaultHttpClient httpclient = getClient(httpParameters);
        
        httpclient.setCookieStore(SessionData.getInstance().getCookieStore());
        
		HttpResponse response = httpclient.execute(uriRequest);
		int responseCode = response.getStatusLine().getStatusCode();
		
		// Only status 200 counts as success; any other code, including other 2xx values, is
		// reported as a failure that carries the numeric code.
		if (responseCode == HttpStatus.SC_OK) 
		{
			// The Content-Type header may be absent, and then null goes into the bundle.
			String contentType = response.getEntity().getContentType() == null ? null : response.getEntity().getContentType().getValue();
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			InputStream responseData = response.getEntity().getContent(); // Get the data in the entity
			// Copies the body in chunks of up to 10000 bytes until read returns -1 at end of
			// stream, so the whole body sits in memory before it is delivered.
			byte[] buffer = new byte[10000];
			int nread = responseData.read(buffer);
			while (nread > 0) 
			{
				baos.write(buffer, 0, nread);
				nread = responseData.read(buffer);
			}

			baos.close();
			httpclient.getConnectionManager().shutdown();

			Message m = new Message();
			Bundle b = new Bundle();
			b.putInt(TonidoUICallBackHandler.MSG_BUNDLE_KEY_RESPONSE_STATUS, TonidoUICallBackHandler.HTTP_CALL_SUCCESSFUL);
			b.putByteArray(TonidoUICallBackHandler.MSG_BUNDLE_KEY_RESULT, baos.toByteArray());
			// The operation name lets a shared handler tell which call a result belongs to.
			b.putString(TonidoUICallBackHandler.MSG_BUNDLE_KEY_OPERATION, m_operation);
			b.putString(TonidoUICallBackHandler.MSG_BUNDLE_KEY_CONTENTTYPE, contentType);
			
			m.setData(b);
			m_uiCallback.sendMessage(m);
			
		} 
		else 
		{
			Message m = new Message();
			Bundle b = new Bundle();
			b.putInt(TonidoUICallBackHandler.MSG_BUNDLE_KEY_RESPONSE_STATUS, TonidoUICallBackHandler.HTTP_CALL_FAILED);
			b.putString(TonidoUICallBackHandler.MSG_BUNDLE_KEY_MESSAGE, "Unexpected response code: " + responseCode);				
			m.setData(b);
			m_uiCallback.sendMessage(m);
			
			httpclient.getConnectionManager().shutdown();
		}
	}
		
	/**
	 * Requests the base URL alone, without the operation suffix, using getClient() with its
	 * 5000/10000 ms timeouts, and streams the body into the cache file named by m_fileName. On
	 * success the RESULT bytes hold the file's path, not its contents, so receivers must turn them
	 * back into a String to open the file.
	 */
	public void downloadFile() throws ClientProtocolException, IOException 
	{
		final String fileUrl = url;
		final String filename = m_fileName;
				
		HttpGet uriRequest = new HttpGet(fileUrl);

        DefaultHttpClient httpclient = getClient();
        
        httpclient.setCookieStore(SessionData.getInstance().getCookieStore());
        
		HttpResponse response = httpclient.execute(uriRequest);
		int responseCode = response.getStatusLine().getStatusCode();

		if (responseCode == HttpStatus.SC_OK) 
		{
			InputStream responseData = response.getEntity().getContent();
            if (responseData == null) 
            {
            	Log.e(getClass().getName(),"Unable to create InputStream for fileUrl:" + fileUrl);
            }
            
            // Create the file in cache
            File downloadingFile = createFileInCache(filename);
            FileOutputStream fileOut = new FileOutputStream(downloadingFile);
                        
			String contentType = response.getEntity().getContentType() == null ? null : response.getEntity().getContentType().getValue();
			byte[] buffer = new byte[10000];
			int nread = responseData.read(buffer);
			
			while (nread > 0)
			{
				fileOut.write(buffer, 0, nread);
				nread = responseData.read(buffer);
			}

			fileOut.close();
			
			httpclient.getConnectionManager().shutdown();

			Message m = new Message();
			Bundle b = new Bundle();
			b.putInt(TonidoUICallBackHandler.MSG_BUNDLE_KEY_RESPONSE_STATUS, TonidoUICallBackHandler.HTTP_CALL_SUCCESSFUL);
			// The path is encoded with the platform default charset, so receivers should decode it
			// the same way.
			b.putByteArray(TonidoUICallBackHandler.MSG_BUNDLE_KEY_RESULT, downloadingFile.getPath().getBytes());
			b.putString(TonidoUICallBackHandler.MSG_BUNDLE_KEY_OPERATION, m_operation);
			b.putString(TonidoUICallBackHandler.MSG_BUNDLE_KEY_CONTENTTYPE, contentType);
			
			m.setData(b);
			m_uiCallback.sendMessage(m);
			
		} 
		else 
		{
			Message m = new Message();
			Bundle b = new Bundle();
			b.putInt(TonidoUICallBackHandler.MSG_BUNDLE_KEY_RESPONSE_STATUS, TonidoUICallBackHandler.HTTP_CALL_FAILED);
			b.putString(TonidoUICallBackHandler.MSG_BUNDLE_KEY_MESSAGE, "Unexpected response code: " + responseCode);				
			m.setData(b);
			m_uiCallback.sendMessage(m);
			
			httpclient.getConnectionManager().shutdown();
		}
		

	}
	
	/**
	 * Returns true only for the MEDIA_MOUNTED state; MEDIA_MOUNTED_READ_ONLY and every other state
	 * give false.
	 */
	public boolean isExternalStorageWriteable()
	{
	    boolean mExternalStorageWriteable = false;
	    
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) 
	    {
	        // We can read and write the media
	    	mExternalStorageWriteable = true;
	    }
	    else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
	    {
	    	mExternalStorageWriteable = false;
	    } 
	    else 
	    {
	    	mExternalStorageWriteable = false;
	    }
	    
	    return mExternalStorageWriteable;
	}
	
	/**
	 * Resolves the name inside the public cache directory and throws IllegalArgumentException
	 * unless its canonical path starts with the directory's canonical path plus a separator. The
	 * appended separator stops a sibling such as "cacheX/f" from matching directory "cache", and
	 * "../x" resolves to the parent and is rejected. The file is only checked, not created here;
	 * the FileOutputStream in downloadFile creates it.
	 */
	public File createFileInCache(String filename)
	{		
		// The "." child canonicalises to the cache directory itself, giving the base path for the
		// prefix check.
		final File cacheDir = new File(PersistentData.getInstance().getTonidoPublicCache(), ".");
		final File file = new File(PersistentData.getInstance().getTonidoPublicCache(),filename);
		try
		{
			String basePath = cacheDir.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
			{
				basePath = basePath + File.separator;
			}
			if (!file.getCanonicalPath().startsWith(basePath))
			{
				throw new IllegalArgumentException("Invalid file name: " + filename);
			}
		}
		catch (IOException e)
		{
			// Failure to canonicalise either path is reported the same way as a name outside the
			// directory.
			throw new IllegalArgumentException("Invalid file name: " + filename, e);
		}
		return file;
	}

    /**
     * Builds default parameters with a 5000 ms connect timeout and a 10000 ms read timeout, then
     * delegates to getClient(HttpParams).
     */
    public DefaultHttpClient getClient() 
    {

        // Setting the connection and socket timeouts
      	final HttpParams httpParameters = new BasicHttpParams();
      	final int timeoutConnection = 5000;
      	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
      	final int timeoutSocket = 10000;
      	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        
        return getClient(httpParameters);
    }
    
    /**
     * Registers plain sockets on port 80 for http and the default SSL socket factory on port 443
     * for https, then wraps them in a thread-safe connection manager that shares the given
     * parameters with the client.
     */
    public DefaultHttpClient getClient(HttpParams params) 
    {
      SchemeRegistry schemeRegistry = new SchemeRegistry();
      
      // http scheme
      schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

      //Registering the custom socket factory to set the hostname verifier
      SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
      // The verifier is set on the factory returned by getSocketFactory, before it is registered
      // for https.
      sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER); 
      
      // https scheme
      schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

      ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
      return new DefaultHttpClient( cm, params );
    }
}
