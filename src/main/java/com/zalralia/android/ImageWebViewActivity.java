/*
 * Shows a server-hosted file in a WebView while carrying over the HTTP session. It takes the URL
 * from the "filelocation" intent extra, copies every cookie in the SessionData cookie store into
 * the WebView cookie manager for that URL and syncs them, then loads the page. Zoom controls are
 * added to the window's content frame but start hidden. Any exception is shown in a dialog.
 */
package com.zalralia.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public class ImageWebViewActivity extends Activity 
{
    /**
     * Zoom controls span the full width and sit at the bottom of the content frame.
     */
    private static final FrameLayout.LayoutParams ZOOM_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

	WebView webview;
	String fileLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tonido_image_webview);

        fileLocation = getIntent().getStringExtra("filelocation");
        
        CookieStore cookiestore = SessionData.getInstance().getCookieStore();
        List<Cookie> cookies = cookiestore.getCookies();
        
        TonidoAlert.dismissProgress();
        
        try
        {        	
        	for (int i=0;i<cookies.size();i++)
        	{
                // Each cookie is set on its own as a bare name=value pair, so its original domain,
                // path and expiry are not carried over.
                StringBuffer cookieString = new StringBuffer();
	        	
        		Cookie cookie = cookies.get(i);
	        	
	        	cookieString.append(cookie.getName()).append("=").append(cookie.getValue());

	        	CookieManager.getInstance().setCookie(fileLocation, cookieString.toString());
        	}
        	
	        // Syncs the cookie manager after all cookies are set and before loadUrl.
	        CookieSyncManager.getInstance().sync();
        	    	    
	        webview = (WebView) findViewById(R.id.tonido_viewimage_webview);
	        webview.loadUrl(fileLocation);
	        
	        FrameLayout contentView = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
	        
	        View zoom = webview.getZoomControls();
            contentView.addView(zoom, ZOOM_PARAMS);
            zoom.setVisibility(View.GONE);
            
        } 
        catch (Exception e)
        {
        	TonidoAlert.showDialog(this, e.toString());
        	e.printStackTrace();
        }
    }
        
}
