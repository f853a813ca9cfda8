/*
 * Collects a profile name, password and server URL and signs in through SessionData, which reports
 * back through the HttpListener methods. onCreate loads saved credentials; if the "autologin"
 * extra (default true) is set and a profile name is saved, it logs in at once, otherwise it shows
 * the form, or the user agreement screen until that agreement is accepted. A "loginprofile" reply
 * with result 1 saves the credentials and opens the explorer, 2 saves them and opens the
 * secret-question screen with the server message, and any other result shows that message.
 */
package com.zalralia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class LoginActivity extends Activity implements View.OnClickListener, HttpListener
{
	Button loginButton, cancelButton;
	TextView profileNameText, passwordText, urlText;
	String profilename ="", password, url, sha1Password;
	
	/**
	 * Cancel clears all persisted data, so the next launch starts with no saved login.
	 */
	private View.OnClickListener cancelListener = new View.OnClickListener(){
		public void onClick(View v) 
		{
			PersistentData.getInstance().clearAll(getApplicationContext());	
			LoginActivity.this.finish();
		}
	};	
	
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		profilename = PersistentData.getInstance().getSavedLogin(getApplicationContext());
		password = PersistentData.getInstance().getSavedPassword(getApplicationContext());
		url = PersistentData.getInstance().getSavedUrl(getApplicationContext());
				
		TonidoAlert.showProgress(this);
		
		boolean autoLogin = getIntent().getBooleanExtra("autologin", true);
		
		if (autoLogin && profilename!=null && profilename.length()>0)
		{
			SessionData.getInstance().login(profilename, password, url, this);
		}
		else
		{
		    // A missing saved URL is pre-filled with the scheme so the user only types the host
		    // part.
		    if (url==null || url.equals(""))
		    {
		        url = "http://";
		    }

			showInputScreen();
		}
	}
	
	/**
	 * Without an accepted agreement it starts UserAgreementActivity and sets no layout, so the
	 * form widgets stay null until a later call finds the agreement accepted.
	 */
	public void showInputScreen()
	{
	    if (!PersistentData.getInstance().getEulaAccept(getApplicationContext()))
	    {
	        Intent i = new Intent(getApplicationContext(),UserAgreementActivity.class);
	        startActivity(i);
	    }
	    else
	    {
	        setContentView(R.layout.tonido_loginactivity);
	        
	        loginButton = (Button) findViewById(R.id.tonido_login_button);
	        cancelButton = (Button) findViewById(R.id.tonido_logincancel_button);
	        
	        profileNameText = (TextView) findViewById(R.id.tonido_username_input);
	        profileNameText.setText(profilename);
	        
	        passwordText = (TextView) findViewById(R.id.tonido_password_input);
	        passwordText.setText(password);
	        
	        urlText = (TextView) findViewById(R.id.tonido_url_input);
	        urlText.setText(url);
	        
	        loginButton.setOnClickListener(this);
	        cancelButton.setOnClickListener(cancelListener);
	    }
	}
	    
	
	
	@Override
	public void onClick(View v) 
	{
		// All three fields must be non-empty before the scheme check or any network call.
		if ( (profileNameText.getText().length()==0) || (passwordText.getText().length()==0) || (urlText.getText().length()==0) )
		{
			TonidoAlert.showDialog(this, getString(R.string.tonido_msg_emptylogin));
		}
		else
		{
		    if (urlText.getText().toString().toLowerCase().startsWith("http://") || urlText.getText().toString().toLowerCase().startsWith("https://"))
            {
                try
                {
                    TonidoAlert.showProgress(this);

                    // Profile name and URL are lower-cased and trimmed, while the password is sent
                    // exactly as typed.
                    profilename = profileNameText.getText().toString().toLowerCase().trim();
                    password = passwordText.getText().toString();
                    url = urlText.getText().toString().toLowerCase().trim();
                                        
                    SessionData.getInstance().login(profilename, password, url, this);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                
            }
            else
            {             
                TonidoAlert.showDialog(this, getString(R.string.tonido_msg_url_mistype));
            }
		}
	}
	
	/**
	 * Back shows the form, or the agreement screen, instead of leaving the activity.
	 */
	public void onBackPressed() 
	{    
		showInputScreen();
	}

	@Override
	public void requestFailed(String aMessage) 
	{		
		// The dialog always shows the fixed server-down text, not aMessage.
		TonidoAlert.showDialog(this, getString(R.string.tonido_msg_serverdown));		
		showInputScreen();
	}


	public void requestSucceeded(String aOperation, byte[] aResult, String aContentType)
	{
		try 
		{
			// Replies for any other operation are ignored.
			if (aOperation=="loginprofile")
			{
				DataStore ds = CommonStoreFactory.GetStore("command");
				
				ds.loadData(new ByteArrayInputStream(aResult));
			
				String result = new String(aResult);
				Log.i("Login",result);
				
				// Result and message come from the first record of the parsed reply; a parse or
				// lookup error falls to the catch and is reported through requestFailed.
				int iresult = ds.getRecordAt(0).getAsInteger("result"); 
				String message = ds.getRecordAt(0).getAsString("message");
				
				if (iresult == 1)
				{
					// Saves the values SessionData holds for the login, not the text fields.
					PersistentData.getInstance().saveLoginDetails(getApplicationContext(), SessionData.getInstance().getProfileName(), SessionData.getInstance().getPassword(),  SessionData.getInstance().getBaseURL());
					
					Intent i1 = new Intent(getApplicationContext(),ExplorerTreeActivity.class);
					startActivity(i1);
					finish();
				}
				else if(iresult == 2)
				{
				    PersistentData.getInstance().saveLoginDetails(getApplicationContext(), SessionData.getInstance().getProfileName(), SessionData.getInstance().getPassword(),  SessionData.getInstance().getBaseURL());
	                
                    Intent i1 = new Intent(getApplicationContext(),SecretQnaActivity.class);
                    i1.putExtra("SecretQ", message);
                    startActivity(i1);
                    finish();
				}
				else
				{
					TonidoAlert.showDialog(this, message);
				}
			}
		}
		catch (Exception e) 
		{
			Log.e("Tonido", e.toString());
			requestFailed(e.toString());
		}
		
	}	
	
	
	/**
	 * Accepting saves the agreement flag; declining finishes this activity.
	 */
	public void showEULA()
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Tonido User Agreement");
	    builder.setCancelable(true);
	    builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() 
	    {
	            @Override
	            public void onClick(DialogInterface dialog, int which) 
	            {
	                PersistentData.getInstance().saveEulaAccept(getApplicationContext(),true);
	            }
	    });
	    builder.setNegativeButton("Decline", new DialogInterface.OnClickListener() {

	            @Override
	            public void onClick(DialogInterface dialog, int which) 
	            {
	                finish();
	            }
	    });

	    builder.setMessage(readEula());
	    builder.create().show();        
	}
	
	/**
	 * Reads the asset line by line, adding a newline after each line, and returns an empty string
	 * if the asset cannot be opened or read.
	 */
	private CharSequence readEula() 
	{
	        BufferedReader in = null;
	        String eula = "";
	        
	        try 
	        {
	        	in = new BufferedReader(new InputStreamReader(getAssets().open("useragreement.txt")));
	        	
	            String line;
	            StringBuilder buffer = new StringBuilder();
	            
	            while ((line = in.readLine()) != null) buffer.append(line).append('\n');
	            
	            in.close();
	            eula = buffer.toString();
	        
	        } 
	        catch (IOException e) 
	        {
	        	eula = "";
	        } 
	        
	        return eula;
	}	
	
		
}
