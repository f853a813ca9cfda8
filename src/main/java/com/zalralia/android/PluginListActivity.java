/*
 * Lists the plugins the user can open and offers a button that forgets saved credentials. onCreate
 * sets an empty adapter and requests getpluginlaunchlist from the session URL. The success
 * callback loads the reply into a DataStore and adds the explorer label for each record named
 * explorer. Tapping that label opens ExplorerTreeActivity.
 */
package com.zalralia.android;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;

public class PluginListActivity extends ListActivity implements HttpListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView( R.layout.tonido_pluginlistactivity );
		arrayAdapter = new ArrayAdapter<String>(this, R.layout.tonido_plugin_item, R.id.tonido_plugin_item_name);
		setListAdapter(arrayAdapter);		
		getPluginList( SessionData.getInstance().getURL() );
		
		resetloginButton = (Button) findViewById(R.id.tonido_resetlogin_button);
		resetloginButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				// Keeps the eula flag. LoginActivity opens on top without finishing this activity.
				PersistentData.getInstance().clearAll(getApplicationContext());				
				Intent i = new Intent(getApplicationContext(), LoginActivity.class);
				startActivity(i);
			}
		});
	}	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	  String selectedPlugin = (String) arrayAdapter.getItem(position);
	  
	  // Matches on the displayed label ignoring case, so entries with other text do nothing.
	  if( selectedPlugin.equalsIgnoreCase( getString(R.string.tonido_explorer_text) ) ) {
		  Intent i = new Intent(getApplicationContext(), ExplorerTreeActivity.class);
		  startActivity(i);		  
	  }
	}
	
	private void getPluginList( String url ) {
		HttpRequestDispatcher dispatcher = new HttpRequestDispatcher(
				url, "getpluginlaunchlist", "GET", new TonidoUICallBackHandler(this), null);				
		dispatcher.run();		
	}

	@Override
	public void requestFailed(String aMessage) {
		// A failure is only logged, and the list stays empty.
		Log.d( "Tonido", aMessage);		
	}

	@Override
	public void requestSucceeded(String aOperation, byte[] aResult,
			String aContentType) {
		  String result = new String( aResult );
		  Log.d( "Tonido", aOperation);
		  // Replies for other operations are ignored. Names are compared ignoring case, and the
		  // label is added once for each matching record.
		  if( aOperation.equals("getpluginlaunchlist") ) {				
			  DataStore ds = CommonStoreFactory.GetStore("plugin", "meta");
			  
			  ds.loadData( new ByteArrayInputStream( result.getBytes() ) );
			  
			  if( ds.getTotalCount() > 0 ) {
					  for( int i=0; i<ds.getTotalCount(); i++) {						  	
						  if( ds.getRecordAt(i).getAsString("name").equalsIgnoreCase("explorer")) {
							  arrayAdapter.add(getString(R.string.tonido_explorer_text));
						  }						 
					  }
					  return;					  
				  }
				  
		  } 		 		
	}
	
	ArrayAdapter arrayAdapter;
	TextView plugin1Text;
	Button resetloginButton;
}
