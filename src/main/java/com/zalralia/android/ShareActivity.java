/*
 * Shows an email form for a share link taken from the "shareurl" extra, with the subject and the
 * body text already filled in. Pressing send passes the recipients, subject and body to an
 * ACTION_SEND chooser, then closes the form.
 */
package com.zalralia.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ShareActivity extends Activity
{
	Button send;

	TextView emailTo;

	TextView emailSubject;

	TextView emailBody;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tonido_shareactivity);

		emailTo = (TextView) findViewById(R.id.tonido_share_to);
		emailSubject = (TextView) findViewById(R.id.tonido_share_subject);
		emailBody = (TextView) findViewById(R.id.tonido_share_body);

		String link = this.getIntent().getStringExtra("shareurl");
		StringBuffer body = new StringBuffer();

		// A missing extra is appended as the text "null".
		body.append("You've received a new Tonido Share link :").append("\n " + link + " ");

		emailBody.setText(body.toString());
		
		emailSubject.setText("Folder Shared Via Tonido");
		
		send = (Button) findViewById(R.id.tonido_emailsend_button);

		send.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sendEmail();
			}
		});
	}

	public void sendEmail()
	{
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

		// Recipients are split on commas without trimming, so "a, b" yields "a" and " b".
		String[] recipients = emailTo.getText().toString().split(",");

		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);

		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject.getText().toString());

		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody.getText().toString());

		emailIntent.setType("text/html");

		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		// Finishing right after the chooser starts means returning does not show this form again.
		finish();

	}
}
