/*
 * Shows a short "Upload Complete" toast for every broadcast it receives, whatever the intent
 * contains.
 */
package com.zalralia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class TonidoBroadcastReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Toast.makeText(context, "Upload Complete", Toast.LENGTH_SHORT).show();
		
	}

}
