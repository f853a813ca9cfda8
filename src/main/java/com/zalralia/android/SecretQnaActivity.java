/*
 * Finishes sign-in by answering the account's secret question. If a saved question and answer
 * exist, they are sent at once, with no form shown. Otherwise the input form is shown. Answers go
 * through SessionData.secretA with this activity as the HttpListener, so the reply returns in
 * requestSucceeded or requestFailed. Success saves the pair and opens ExplorerTreeActivity. A
 * rejection or a failed request shows the form again. Cancel and Back clear persisted data and
 * return to LoginActivity.
 */
package com.zalralia.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayInputStream;

public class SecretQnaActivity extends Activity implements View.OnClickListener, HttpListener
{
	Button authenticateButton;
	
	Button cancelButton;
	
	TextView secretAnsText;
	
	TextView secretQText;
	
	String secretQ = "";
	String secretA = "";

	private View.OnClickListener cancelListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			PersistentData.getInstance().clearAll(getApplicationContext());
			Intent i = new Intent(getApplicationContext(),LoginActivity.class);
			startActivity(i);
			finish();
		}
	
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		secretQ = PersistentData.getInstance().getSavedSecretQ(getApplicationContext());
		secretA = PersistentData.getInstance().getSavedSecretAns(getApplicationContext());
		// On this path no layout is set until a callback calls showInputScreen.
		if(secretQ!=null && secretQ.length() > 0)
		{
			/*
			 * Speed up things, we already have secretQ and secretA, no need to show next screen
			 */
			SessionData.getInstance().secretA(secretQ, secretA, this);
		}
		else
		{
			showInputScreen();
		}
	}
	
	public void showInputScreen()
	{
		setContentView(R.layout.tonido_secretqnaactivity);
		
		authenticateButton = (Button) findViewById(R.id.tonido_secretqna_button);
		cancelButton = (Button) findViewById(R.id.tonido_secretqna_cancel_button);
	
		// The question shown always comes from the "SecretQ" extra, replacing any saved one.
		secretQ = this.getIntent().getStringExtra("SecretQ");
		
		secretQText = (TextView) findViewById(R.id.tonido_secretq_input);
		secretAnsText = (TextView) findViewById(R.id.tonido_secreta_input);
		authenticateButton.setOnClickListener(this);
		cancelButton.setOnClickListener(cancelListener);
		
		// After the saved-answer path this pre-fills the stored answer, so a rejected saved answer
		// can be edited.
		secretAnsText.setText(secretA);
		secretQText.setText(secretQ);
	}

	@Override
	public void onClick(View v)
	{
		secretA = secretAnsText.getText().toString().trim();
		
		if(secretA.length() ==0)
		{
			TonidoAlert.showDialog(this, getString(R.string.tonido_msg_secretqempty));
		}
		else
		{
			try
			{
				// Re-read so the question sent, and later saved on success, matches the one on
				// screen.
				secretQ = this.getIntent().getStringExtra("SecretQ");
				SessionData.getInstance().secretA(secretQ, secretA, this);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		logout();
		showInputScreen();
	}
	
	private void logout()
	{
		PersistentData.getInstance().clearAll(getApplicationContext());
		Intent i = new Intent(getApplicationContext(),LoginActivity.class);
		startActivity(i);
		finish();
	}
	
	@Override
	public void requestFailed(String aMessage)
	{
		TonidoAlert.showDialog(this, getString(R.string.tonido_msg_serverdown));
		showInputScreen();
	}

	@Override
	public void requestSucceeded(String aOperation, byte[] aResult, String aContentType)
	{
		DataStore ds = CommonStoreFactory.GetStore("command");
		ds.loadData(new ByteArrayInputStream(aResult));
		
		// Only the "result" field of the first record is checked: 0 means the answer was rejected,
		// any other value means success.
		int iresult = ds.getRecordAt(0).getAsInteger("result");
		if(iresult == 0)
		{
			TonidoAlert.showDialog(this, getString(R.string.tonido_msg_secretqfailed));
			showInputScreen();
		}
		else
		{
			// Authenticate success
			PersistentData.getInstance().clearSavedSecretQA(getApplicationContext());
			PersistentData.getInstance().saveSecretQADetails(getApplicationContext(), secretQ, secretA);
			Intent intent = new Intent(getApplicationContext(),ExplorerTreeActivity.class);
			// This overload auto-closes the spinner after the default delay.
			TonidoAlert.showProgress(this);
			startActivity(intent);
			finish();
		}
	}

}
