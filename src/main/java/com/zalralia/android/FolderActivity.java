/*
 * Shows the name of a folder entry passed as the "filePathdata" extra. When the open button is
 * tapped on a directory, it starts ExplorerTreeActivity with the entry's path and displaylist
 * "yes", so that folder is listed at once.
 */
package com.zalralia.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class FolderActivity extends Activity  implements View.OnClickListener{
	Button shareButton;
	Button openButton;
	TextView folderName;
	View buttonPanel;
	ExplorerFilePathInfo filepath;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tonido_explorer_folderactivity);
		
		filepath = (ExplorerFilePathInfo)getIntent().getSerializableExtra("filePathdata");
		folderName = (TextView)findViewById(R.id.tonido_foldername);
		folderName.setText(filepath.getName());
		
		shareButton = (Button)findViewById(R.id.tonido_share_button);
		openButton = (Button)findViewById(R.id.tonido_openfolder_button);
		
		openButton.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		// Only "dir" entries open; for any other type the click does nothing.
		if(filepath.getType().equalsIgnoreCase("dir")) {
			Intent i = new Intent(getApplicationContext(),ExplorerTreeActivity.class);
			i.putExtra("filepath", filepath.getPath());
			i.putExtra("displaylist", "yes");
			startActivity(i);
		}
		
	}
}
