/*
 * Shows one full-size image from a folder listing, with a strip of thumbnails below it for picking
 * others. onCreate keeps only supported image files from the list passed in the intent and maps
 * the starting index onto that filtered list. showImageFit puts a loading picture in place and
 * queues the full image download. Thumbnails and full images share one LIFO stack in
 * DownloadQueueLIFO, which starts a request only while none is flagged in progress; the HTTP
 * listener sets the drawable, caches thumbnail drawables by gallery position, clears the flag and
 * starts the next request. Leaving by back, home or exit empties the stack and leaves the flag
 * set, so nothing more starts.
 */
package com.zalralia.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class  ViewImageGalleryActivity extends Activity {
		  /**
		   * Only the supported image files; gallery positions and the position field both index
		   * into this list.
		   */
		  ArrayList filelist;
		  ImageAdapter imageAdapter;
		  ImageView imgview;
		  TextView imageName;
		  Gallery gallery;
		  ImageButton previousButton;
		  ImageButton nextButton;
		  /**
		   * Gallery position to the ImageView built for that slot, reused so a download that
		   * finishes later still updates the view on show.
		   */
		  HashMap thumbnails = new HashMap();
		  /**
		   * Gallery position to its downloaded thumbnail drawable, so a slot rebuilt later needs
		   * no second download.
		   */
		  HashMap thumbnailDrawables = new HashMap();
		  private final Handler handler = new Handler();
		  DownloadQueueLIFO downloadQueue = new DownloadQueueLIFO(); 
		  
		  /**
		   * Index in filelist of the image first shown; it stays 0 when the intent's index points
		   * at a non-image file.
		   */
		  int position;
		  
		    /** Called when the activity is first created. */
		    @Override
		    protected void onCreate(Bundle savedInstanceState) {
		        super.onCreate(savedInstanceState);
		        setContentView(R.layout.tonido_imageview_activity);

		        System.out.println("Image Activity Start..");
		        imageName = (TextView)this.findViewById(R.id.tonido_image_name);
		        previousButton = (ImageButton)this.findViewById(R.id.tonido_previousimage_button);
		        nextButton = (ImageButton)this.findViewById(R.id.tonido_nextimage_button);
		        previousButton.setVisibility(View.INVISIBLE);
		        nextButton.setVisibility(View.INVISIBLE);
		        
		        Intent intent = getIntent();
				ArrayList allFilelist  = intent.getParcelableArrayListExtra("filelist");
				final int arrayPosition  = intent.getIntExtra("position", 0);
		        this.setTitle("User: " + SessionData.getInstance().getProfileName());

				 
				//filter all other file-types except images
				filelist = new ArrayList();
				ExplorerFilePathInfo f = null;
				// Example: files [a.txt, b.jpg, c.png] with intent position 2 give filelist
				// [b.jpg, c.png] and position 1.
				for(int i=0; i<allFilelist.size();i++){
					f = (ExplorerFilePathInfo)allFilelist.get(i);
					if(UtilFunctions.isSupportedImageFile(f.getName())){
						filelist.add(f);
						if( i == arrayPosition){
							// f was just appended, so this is the index it has just been given in
							// the filtered list.
							position = filelist.lastIndexOf(f);
						}
					}
				}
				
				// With no images, the gallery and imgview are never set up; only this text shows.
				if(filelist.size() == 0){
				   imageName.setText("No photos in the folder");
				 
				}else{
				   
				   PersistentData.getInstance().clearDownloadedFiles();
				   ExplorerFilePathInfo currentImage = (ExplorerFilePathInfo)filelist.get(position); 
				   
				   gallery = (Gallery)findViewById(R.id.tonido_image_gallery);
				   // The count is fixed at creation, matching filelist, which is not changed
				   // afterwards.
				   imageAdapter = new ImageAdapter(this,filelist.size());
				   gallery.setAdapter(imageAdapter);
				   gallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){
							
							public void onItemClick(AdapterView parent,View v, int pos, long id){
								 showImageFit((ExplorerFilePathInfo)filelist.get(pos));
							}
				   });
				   
				   gallery.setSelection(position);
				   
				   imgview = (ImageView) this.findViewById(R.id.tonido_imageview_webview);
				   imgview.setScaleType(ImageView.ScaleType.FIT_CENTER);
				   // Must follow the imgview lookup above, since showImageFit writes into imgview.
				   showImageFit(currentImage);
				}
				
		    }
		    
		    View.OnTouchListener touchListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(final View v, MotionEvent event) {
					//highlight the touched view for a second
					v.setBackgroundColor(Color.rgb(255, 165, 0));
					handler.postDelayed(new Runnable() {
						
						public void run() {
							v.setBackgroundColor(Color.TRANSPARENT);
						}
					}, 1000);
					return v.onTouchEvent(event);
				}
		    };
		    
		    @Override
		    public void onBackPressed(){
		    	// Emptying the stack drops queued thumbnails and images, and setting the flag
		    	// makes startNextDownload return at once, so no request starts after leaving.
		    	downloadQueue.clear();
		    	downloadQueue.setIsDownloadInProgress(true);
		    	super.onBackPressed();
		    }
		    
		    public void showImageFit(final ExplorerFilePathInfo imageFile){
		    	
		    	String filepath = imageFile.getPath();
		    	TonidoAlert.showProgress(ViewImageGalleryActivity.this, false);
		    	
		    	imageName.setText(imageFile.getDisplayName());
		    	// The placeholder stays until the download succeeds; on failure it is not
		    	// replaced.
		    	imgview.setImageResource(R.drawable.loading_big);
		    	imgview.setOnLongClickListener(new ImageLongClickListener(imageFile));
		    	downloadQueue.addToDownloadImageQueue(imageFile, imgview);
		    	
		    	showNextPreviousButtons();
			}
			
		    protected void showNextPreviousButtons() {
		    	//next and previous buttons are always hidden
		    	previousButton.setVisibility(View.INVISIBLE);
		    	nextButton.setVisibility(View.INVISIBLE);
			}

			private synchronized void showNextImage() {
		    	if(hasNextImage()){
		    		position++;
		    		showImageFit((ExplorerFilePathInfo)filelist.get(position)); 
		    	}
		    }
		    
			private synchronized void showPreviousImage() {
		    	if(hasPreviousImage()) {
		    		position--;
		    		showImageFit((ExplorerFilePathInfo)filelist.get(position));
		    	}
		    }
		    
		    protected synchronized boolean hasNextImage(){
		    	return position < filelist.size() - 1;
		    }
		    
		    protected synchronized boolean hasPreviousImage(){
		    	return (position > 0 && filelist.size() > position);
		    }
		    
		  	View.OnClickListener nextImageListener = new View.OnClickListener() {
		
				public void onClick(View v) {
					showNextImage();
				}
			};
			
			View.OnClickListener previousImageListener = new View.OnClickListener() {
				
				public void onClick(View v) {
					showPreviousImage();
				}
			};
			
			
			private class ImageAdapter extends BaseAdapter{
	    		private Context myContext;
	    		private int length ;
	    		public ImageAdapter(Context context, int len){
	    			myContext =  context;
	    			length	 = len;
	    		}
	    		public int getCount(){
	    			return length;
	    		}
	
	    		public Object getItem(int position){
	    			return thumbnails.get(position);
	    		}
	    		
	    		public long getItemId(int position){
	    			return position;
	    		}
	    		
	    		/**
	    		 * Views are kept per position in thumbnails and convertView is not used, so each
	    		 * slot always gets the same ImageView.
	    		 */
	    		public View getView(int pos, View convertView, ViewGroup parent){
					ImageView imageView = (ImageView)thumbnails.get(pos);
	    			
	    			if(imageView == null){
	    				imageView = new ImageView(myContext);
				        //placeholder until the thumbnail is downloaded
				        imageView.setImageResource(R.drawable.loading);
				        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				        imageView.setLayoutParams(new Gallery.LayoutParams(120, 120));
	    				thumbnails.put(pos, imageView);
	    			}
	    			Drawable thumb = (Drawable)thumbnailDrawables.get(pos);
	    					
	    			if(thumb != null){
				        imageView.setImageDrawable(thumb);
	    			}else{
	    				// A thumbnail is queued only when the slot before it is within the visible
	    				// range, or for slot 0. Example: with slots 3 to 6 visible, pos 4 is
	    				// queued (3 is visible) while pos 3 is not (2 is not).
	    				int fp = gallery.getFirstVisiblePosition();
		    			int lp = gallery.getLastVisiblePosition();
		    			if( ((pos-1) >= fp && (pos-1) <= lp) || pos == 0 || (pos > position && pos < position) ){
		    				downloadQueue.addToDownloadThumbnailQueue((ExplorerFilePathInfo)filelist.get(pos), imageView, pos);
		    			}
	    			}
	    			return imageView;
	    			
	    		}
	    		
	    		public float getAlpha(boolean focused,int offset){
	    			return Math.max(0, 1.0f - 0.2f * Math.abs(offset));
	    		}
	    		
	    		public float getScale(boolean focused, int offset){
	    			return Math.max(0, 1.0f - 0.2f * Math.abs(offset));
	    		}
			}
			
			class DownloadQueueLIFO {
				private Stack queue;
				/**
				 * True from the moment a request is dispatched until its listener reports back;
				 * also left true for good once the activity is being left.
				 */
				boolean isDownloading = false;
				public DownloadQueueLIFO(){
					this.queue = new Stack();
				}
				public Stack getQueue(){
					return this.queue;
				}
				public void setIsDownloadInProgress(boolean value){
					isDownloading = value;
				}
				public boolean isDownloadInProgress(){
					return isDownloading;
				}
				public void clear(){
					queue.clear();
				}
				public void addToDownloadImageQueue(ExplorerFilePathInfo imageFile, ImageView imgView) {
					StringBuilder downloadUrl = new StringBuilder(String.valueOf(SessionData.getInstance().getURL()));
					// The single-argument URLEncoder.encode uses the platform's default charset.
					downloadUrl.append("getfsslideimage?").append("name=").append(URLEncoder.encode(imageFile.getPath()));
					// Full images still waiting are for images no longer on show, so only the
					// newest one is kept; the one already downloading shows before it.
					for (int j = queue.size() - 1; j >= 0; j--) {
						if (!((ImageInfo)queue.get(j)).isThumbnail())
							queue.remove(j);
					}
					// Example: stack [thumb3, thumb5, imageA] plus imageB becomes [thumb3, thumb5,
					// imageB], and imageB is popped first.
					queue.add(new ImageInfo(imageFile, imgView, downloadUrl.toString()));
					startNextDownload();
				}
				
				public void addToDownloadThumbnailQueue(ExplorerFilePathInfo imageFile, ImageView imgView, int pos) {
					StringBuilder downloadUrl = new StringBuilder(String.valueOf(SessionData.getInstance().getURL()));
					downloadUrl.append("getfsthumbimage?").append("name=").append(URLEncoder.encode(imageFile.getPath()));
					// The position is kept so a successful download can be cached under that
					// gallery slot.
					queue.add(new ImageInfo(imageFile, imgView, pos, downloadUrl.toString()));
					startNextDownload();
				}

				public void startNextDownload(){
					if(queue.size() == 0 ||  isDownloadInProgress() || downloadQueue.getQueue().size() == 0 )
						return;
					
					//Note the the stack is LIFO, so items would be poped off in LIFO
					ImageInfo imgInfo = (ImageInfo)queue.pop();
					HttpRequestDispatcher dispatcher = new HttpRequestDispatcher(imgInfo.getDownloadURL(),"","DOWNLOAD",
							new TonidoUICallBackHandler(new ImageDownloadHttpListener(imgInfo)), null, 
							imgInfo.getFileInfo().getName());
					// Set before run() so that a completion reported during run() clears the flag
					// instead of being overwritten by it.
					this.setIsDownloadInProgress(true);
					dispatcher.run();
				}
				
			}
			
			/**
			 * Each request gets its own listener holding its ImageInfo, so the response lands in
			 * the right view and slot.
			 */
			private class ImageDownloadHttpListener implements HttpListener {
				
				ImageInfo imgInfo;
				
				public ImageDownloadHttpListener(ImageInfo info){
					imgInfo = info;
				}
				
				public void requestFailed(String aMessage) {
					TonidoAlert.dismissProgress();
					//start the next download anyway
					downloadQueue.setIsDownloadInProgress(false);
					downloadQueue.startNextDownload();
										
				}
				

				public void requestSucceeded(String aOperation, byte[] aResult,
						String aContentType) {
					TonidoAlert.dismissProgress();
					// The response bytes are read as the path of the saved file, and the drawable
					// is decoded from that file.
					File fp = new File(new String(aResult));
					Drawable drawableVal = Drawable.createFromPath(fp.getAbsolutePath());
					imgInfo.getImageView().setImageDrawable(drawableVal);
					
					// Only thumbnails are cached; a full image is downloaded again each time it is
					// shown.
					if(imgInfo.isThumbnail()){
						thumbnailDrawables.put(imgInfo.getPosition(), drawableVal);
					}
					   
					downloadQueue.setIsDownloadInProgress(false);
					downloadQueue.startNextDownload();
				}
				
				
			}
			
			     /**
			      * One queued download: the target view, the file, the URL and a gallery position,
			      * where -1 marks a full image.
			      */
			     class ImageInfo{
				 ImageView imgView;
				 ExplorerFilePathInfo info;
				 int pos;
				 String downloadUrl;
				 public ImageInfo(ExplorerFilePathInfo imageFile, ImageView img, String downloadurl){
					 this(imageFile, img,-1, downloadurl);
				 }
				 public  ImageInfo(ExplorerFilePathInfo imageFile, ImageView img, int p, String downloadurl){
					 imgView = img;
					 info = imageFile;
					 pos = p;
					 downloadUrl = downloadurl;
					 
				 }
				 ExplorerFilePathInfo getFileInfo(){
					 return info;
				 }
				 ImageView getImageView(){
					 return imgView;
				 }
				 int	   getPosition(){
					 return pos;
				 }
				 String getDownloadURL(){
					 return downloadUrl;
				 }
				 boolean isThumbnail(){
					 return pos >= 0;
				 }
			}
		  
			 class ImageLongClickListener implements View.OnLongClickListener{

				ExplorerFilePathInfo imgfile;
				
				public ImageLongClickListener(ExplorerFilePathInfo f){
					imgfile = f;
				}
				
				public boolean onLongClick(View v) {
					
					// Opens a separate activity on the same full-image URL that
					// addToDownloadImageQueue uses.
					Intent intent = new Intent(getApplicationContext(),ImageWebViewActivity.class);
					StringBuilder fileLoc = new StringBuilder(String.valueOf(SessionData.getInstance().getURL()));
			    	fileLoc.append("getfsslideimage?").append("name=").append(URLEncoder.encode(imgfile.getPath()));
					intent.putExtra("filelocation", fileLoc.toString());
					startActivity(intent);
					return true;
				}
				
			}
			
			 class ThumbnailClickListener implements View.OnClickListener{

				 int pos = -1;
				 public ThumbnailClickListener(int p){
					 pos = p;
				 }
				 
				@Override
				public void onClick(View v) {
					showImageFit((ExplorerFilePathInfo)filelist.get(pos));
				}
				 
			 }
			
			@Override
			public boolean onCreateOptionsMenu(Menu menu) {
				super.onCreateOptionsMenu(menu);
				MenuInflater menuInflater = getMenuInflater();
				menuInflater.inflate(R.menu.main,menu);
				return true;
			}
			
			@Override
			public boolean onOptionsItemSelected(MenuItem item){
				boolean retVal = true;
				switch(item.getItemId()){
					case R.id.home: 
						downloadQueue.clear();
				    	// Setting the flag and emptying the stack stop any further downloads once
				    	// this activity finishes.
				    	downloadQueue.setIsDownloadInProgress(true);
						// Home and exit give different results, so the calling activity can tell
						// them apart. Both also stop further downloads, as back does.
						setResult(ExplorerTreeActivity.HOME_MENU);
						// setResult comes before finish so the chosen result code reaches the
						// calling activity.
						finish();
						break;
					case R.id.exit:
						downloadQueue.clear();
				    	downloadQueue.setIsDownloadInProgress(true);
						setResult(ExplorerTreeActivity.EXIT_MENU);
						finish();
						break;
					default:
						// Returning false leaves items not handled here to the framework.
						retVal=false;
						break;
				}
				      
				return retVal	;
			}      
}
