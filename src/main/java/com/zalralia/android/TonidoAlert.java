/*
 * Shows error dialogs and one progress spinner through static methods that all use one private
 * instance. Starting a new spinner first dismisses the previous one. With auto-close, a Handler
 * dismisses the spinner after a delay, but only if it is still the current one.
 */
package com.zalralia.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

public class TonidoAlert
{
	ProgressDialog mProgressDialog;
	/**
	 * Default auto-close delay in milliseconds.
	 */
	final static int LENGTH_PROGRESS_DIALOG = 800;
	
	/**
	 * Bound to the looper of whichever thread initialises this class, since the instance is
	 * created at class load.
	 */
	private final Handler  handler= new Handler ();
	private TonidoAlert(){}
	private static TonidoAlert alertInstance=new TonidoAlert();
	
	public static void showDialog(Context context,String message)
	{
		alertInstance.show(context,message);
	}
	
	public void show(Context context,String message)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle("Error");
		dialog.setMessage(message);
		// The empty listener only labels the button; clicking it still closes the dialog.
		dialog.setNeutralButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		dialog.show();
	}
	
	public static void showProgress(Context context)
	{
		alertInstance.show(context, true, LENGTH_PROGRESS_DIALOG);
	}
	public static void showProgress(Context context, boolean autoClose)
	{
		alertInstance.show(context, autoClose, LENGTH_PROGRESS_DIALOG);
	}
	public static void showProgress(Context context, boolean autoClose, int dialog_duration)
	{
		alertInstance.show(context, autoClose, dialog_duration);
	}
	private void show(Context context, boolean autoClose, int dialog_duration)
	{
		dismiss();
		mProgressDialog = ProgressDialog.show(context, "", "loading...", true);
		// Captured so a late timer closes only its own spinner: a spinner shown at 0 ms and
		// replaced at 500 ms is left to the newer one when the first timer fires at 800 ms.
		final ProgressDialog shown = mProgressDialog;
		if(autoClose)
		{
			handler.postDelayed(
				new Runnable()
				{
					public void run()
					{
							if (mProgressDialog == shown)
								dismiss();
					}
				}
				, dialog_duration
			);
		}
	}
	public static void dismissProgress()
	{
		alertInstance.dismiss();
	}
	
	public void dismiss()
	{
		try
		{
			// Any exception raised while dismissing is ignored.
			if ( mProgressDialog != null && mProgressDialog.isShowing() )
				mProgressDialog.dismiss();
		}
		catch(Exception e)
		{
		}
	}
}
