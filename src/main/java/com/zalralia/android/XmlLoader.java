package com.zalralia.android;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

//Class that represents a connection to the HTTP server
public class XmlLoader
    { 
	
	private int m_timeout = 30000;
	
	
	//This method posts an HTTP request and returns an HTTP Reponse
	public HttpResponse loadXMLPost(String a_UrlPath, String requestData ) throws ClientProtocolException, IOException
	      { 
		    return loadXMLPrivate(a_UrlPath, requestData, true);
		  }  
	
	/**
	 * Sends requestData as the POST body with the timeout, using a new client on every call.
	 * doEncode has no effect.
	 */
	private HttpResponse loadXMLPrivate(String a_UrlPath, String requestData, boolean doEncode ) throws ClientProtocolException, IOException
    { 

		HttpClient hc = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(hc.getParams(), m_timeout);
		HttpConnectionParams.setSoTimeout(hc.getParams(), m_timeout);
		HttpPost post = new HttpPost(a_UrlPath);
		post.setEntity(new StringEntity(requestData));
		
		return hc.execute(post);
  }
	
	/**
	 * Appends the current time so that each URL differs. For example, "a/b" becomes "a/b?time=…",
	 * while a URL already containing "=" gets "&time=…".
	 */
	private String formatUrl(String a_UrlPath){
		if (a_UrlPath.indexOf("=") == -1){
			a_UrlPath += "?time=" + System.currentTimeMillis(); 
		} else {
			a_UrlPath += "&time=" + System.currentTimeMillis();
		}
		return a_UrlPath;
	}
	
	public int getTimeout(){
		return this.m_timeout;
	}
	
	public void setTimeout(int a_timeout){
		this.m_timeout = a_timeout;
	}
	 
}
