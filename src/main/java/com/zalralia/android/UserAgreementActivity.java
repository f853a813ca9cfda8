/*
 * Shows the user agreement text from the app's assets, with accept and decline buttons. Accepting
 * records the acceptance through PersistentData, opens LoginActivity and closes this screen.
 * Declining only closes it.
 */
package com.zalralia.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class UserAgreementActivity extends Activity {
	
    Button acceptButton;
    Button declineButton;
    TextView eulaText;
    
	@Override
	    protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.user_agreement_activity);
	  acceptButton = (Button) findViewById(R.id.tonido_accept_button);
	  declineButton = (Button) findViewById(R.id.tonido_decline_button);
	  eulaText = (TextView) findViewById(R.id.tonido_useragreement);
	
	  acceptButton.setOnClickListener(new View.OnClickListener() {
		  @Override
		public void onClick(View v) {
			  //show login screen
			PersistentData.getInstance().saveEulaAccept(getApplicationContext(),true);
			  // Login starts only after the acceptance is saved. finish keeps Back from returning
			  // to the agreement.
			  Intent i = new Intent(getApplicationContext(), LoginActivity.class);
			  startActivity(i);
			  finish();
		}
	  });
	
	  declineButton.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
			  //exit application
			  finish();
		  }
	  });
	
	  CharSequence userAgreement = readEula();
	  
	  eulaText.setText(userAgreement);
	
	}
	
	/**
	 * Reads useragreement.txt from the assets line by line and adds '\n' after each line, so the
	 * text always ends with a newline. Returns the StringBuilder itself, or the empty string if
	 * the asset cannot be opened or a read fails partway.
	 */
	private CharSequence readEula() {
	  StringBuilder buffer = new StringBuilder();
	  
	  CharSequence result = "";
	  BufferedReader in = null;

	  try {
	      in = new BufferedReader(new InputStreamReader(getAssets().open("useragreement.txt")));
		} catch (IOException e) {
			return result;
		}
		
	  String line;
	  
	  try 
	  {
	      // readLine strips line terminators and the appended '\n' restores them, so "a\r\nb"
	      // becomes "a\nb\n".
	      while ((line = in.readLine()) != null) {
	          buffer.append(line).append('\n');
	      }
	      in.close();
	      return buffer;
	  } 
	  catch (IOException e) 
	  {
	      return result;
	  } 
	}

}
