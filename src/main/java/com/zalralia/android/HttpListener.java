/*
 * Callbacks that receive either a failure message or the result bytes of a request.
 */
package com.zalralia.android;

public interface HttpListener {

	public void requestFailed(String aMessage);
	public void requestSucceeded(String aOperation, byte[] aResult, String aContentType);
}
