/*
 * Full-screen image viewer built on ViewImageGalleryActivity, with the gallery strip hidden and
 * previous/next buttons shown. It reads the "filelist" and "position" extras and keeps only
 * entries whose names pass isSupportedImageFile. It then maps the chosen position into that
 * filtered list and shows that image fitted to the view.
 */
package com.zalralia.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ViewImageActivity extends ViewImageGalleryActivity
{

	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.tonido_imageview_activity);
		System.out.println("Image Activity Start..");

		imageName = (TextView) findViewById(R.id.tonido_image_name);
		previousButton = (ImageButton)findViewById(R.id.tonido_previousimage_button);
		nextButton = (ImageButton)findViewById(R.id.tonido_nextimage_button);

		previousButton.setVisibility(View.VISIBLE);
		nextButton.setVisibility(View.VISIBLE);

		nextButton.setOnClickListener(nextImageListener);
		previousButton.setOnClickListener(previousImageListener);

		nextButton.setOnTouchListener(touchListener);
		previousButton.setOnTouchListener(touchListener);

		Intent i = getIntent();
		ArrayList allFilelist = i.getParcelableArrayListExtra("filelist");
		int arrayPosition = i.getIntExtra("position",0);

		this.setTitle("User: " + SessionData.getInstance().getProfileName());

		filelist = new ArrayList<ExplorerFilePathInfo>();
		for (int j = 0; j < allFilelist.size(); j++)
		{
			ExplorerFilePathInfo f = (ExplorerFilePathInfo)allFilelist.get(j);
			if (UtilFunctions.isSupportedImageFile(f.getName()))
			{
				filelist.add(f);
				// position becomes an index into the filtered list. For [a.txt, b.jpg, c.png] with
				// position 2, filelist is [b.jpg, c.png] and position is 1.
				if (j == arrayPosition)
				{
					position = filelist.lastIndexOf(f);
				}
			}
		}

		ExplorerFilePathInfo currentImage = (ExplorerFilePathInfo)filelist.get(position);
		gallery = (Gallery) findViewById(R.id.tonido_image_gallery);
		// GONE takes the gallery out of the layout entirely.
		gallery.setVisibility(View.GONE);

		imgview = (ImageView) findViewById(R.id.tonido_imageview_webview);
		imgview.setScaleType(ImageView.ScaleType.FIT_CENTER);
		showImageFit(currentImage);
	}

	/**
	 * Buttons are hidden with INVISIBLE rather than GONE, so a hidden button still keeps its
	 * layout space.
	 */
	protected void showNextPreviousButtons()
	{
		if (hasPreviousImage())
		{
			previousButton.setVisibility(View.VISIBLE);
		}
		else
		{
			previousButton.setVisibility(View.INVISIBLE);
		}
		if (hasNextImage())
		{
			nextButton.setVisibility(View.VISIBLE);
		}
		else
		{
			nextButton.setVisibility(View.INVISIBLE);
		}

	}
}
