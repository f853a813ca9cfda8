/*
 * Turns Messages carrying a status Bundle into calls on one HttpListener, on whatever Looper the
 * Handler is bound to. A sender puts the keys below into the Message data. handleMessage reads the
 * status and then either passes the failure message on, or passes the operation, result bytes and
 * content type to requestSucceeded.
 */
package com.zalralia.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class TonidoUICallBackHandler extends Handler 
{
	public static int HTTP_CALL_SUCCESSFUL				= 1;
	public static int HTTP_CALL_FAILED					= 0;
	public static String MSG_BUNDLE_KEY_RESPONSE_STATUS	= "status";
	public static String MSG_BUNDLE_KEY_OPERATION		= "operation";			
	public static String MSG_BUNDLE_KEY_RESULT			= "aresult";
	public static String MSG_BUNDLE_KEY_CONTENTTYPE		= "contenttype";
	public static String MSG_BUNDLE_KEY_MESSAGE			= "message";								
	
	HttpListener m_listener;
	
	public TonidoUICallBackHandler(HttpListener listener)
	{
		this.m_listener = listener;
	}
	
	@Override
    public void handleMessage(Message msg) 
	{
        Bundle b = msg.getData();
        // A missing status key reads as 0 and is treated as failure. Any other value counts as
        // success.
        int status = b.getInt(MSG_BUNDLE_KEY_RESPONSE_STATUS);
        if(status == HTTP_CALL_FAILED )
        {
        	String message = b.getString(MSG_BUNDLE_KEY_MESSAGE);
        	this.m_listener.requestFailed(message);
        }
        else
        {
        	String aOperation = b.getString(MSG_BUNDLE_KEY_OPERATION);
        	byte[] aResult = b.getByteArray(MSG_BUNDLE_KEY_RESULT);
        	String aContentType = b.getString(MSG_BUNDLE_KEY_CONTENTTYPE);
        	m_listener.requestSucceeded(aOperation, aResult, aContentType);
        }
        
    }

}
