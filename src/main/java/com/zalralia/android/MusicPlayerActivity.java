/*
 * Streams server audio files one at a time, with play, stop, previous and next buttons. onCreate
 * keeps only the supported music files from the list passed in the intent and posts the start of
 * the selected one. startPlaying fetches an auth string asynchronously, and play builds the
 * getaudio URL, prepares the single shared MediaPlayer and starts a PlayThread. A CheckerThread
 * runnable reposts itself on the handler about once a second to show played and buffered time, and
 * moves to the next song once the position stops advancing for MAX_IDLE_TIME. The int status field
 * is written by the buttons, the threads and the phone-call listener, and it decides which of
 * these steps go ahead.
 */
package com.zalralia.android;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Tonido Music Player
 */
public class MusicPlayerActivity extends Activity {
	/**
	 * Read by PlayThread on its own thread and by the checker and listeners on the handler's
	 * thread.
	 */
	int m_playerStatus = PLAYER_STATUS_NOTSTARTED;
	/**
	 * Holds only supported music files, and position indexes into this filtered list, not into the
	 * intent's list.
	 */
	ArrayList filelist;
	int position; 		//current song position index
	ExplorerFilePathInfo currentSong;		//current song that the player is playing
	
	ImageButton playButton, stopButton, nextButton, previousButton;
	/**
	 * Restarts currentSong from the beginning, and does nothing until play has set a current song.
	 */
	private View.OnClickListener playListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (currentSong != null) {
				stopPlaying();
				startPlaying(currentSong);	
			}
		}
	};
	private View.OnClickListener previousSongListener = new View.OnClickListener() {
		public void onClick(View view) {		
			playPreviousSong();
		}
	};
	private View.OnClickListener nextSongListener = new View.OnClickListener() {
		public void onClick(View view) {		
			playNextSong();
		}
	};
	private View.OnClickListener stopListener = new View.OnClickListener() {
		public void onClick(View view) {
			stopPlaying();
		}
	};
	MediaPlayer mp;
	TextView songName, details, bufferred_details;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Home and exit both release the player and unregister the phone listener before finishing,
	 * and hand a different result code back to the caller. Other items return false so default
	 * handling applies.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.home:
			stopAll();
			setResult(ExplorerTreeActivity.HOME_MENU);
			finish();
			handled = true;
			break;
		case R.id.exit:
			stopAll();
			setResult(ExplorerTreeActivity.EXIT_MENU);
			finish();
			handled = true;
			break;
		}

		return handled;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starting as BUFFERING makes the previous and next buttons ignore presses until a song is
		// playing.
		setPlayerStatus( MusicPlayerActivity.PLAYER_STATUS_BUFFERING );		
		
		setContentView(R.layout.tonido_music_playeractivity);
		
		Intent intent = getIntent();
        ArrayList allFilelist = intent.getParcelableArrayListExtra("filelist");  
        // This index refers to the unfiltered intent list and defaults to 0.
        int selectedPosition = intent.getIntExtra("position", 0);

        playButton = (ImageButton) findViewById(R.id.tonido_play_button);
        playButton.setOnClickListener(playListener);
        stopButton = (ImageButton) findViewById(R.id.tonido_stop_button);
        stopButton.setOnClickListener(stopListener);
        previousButton = (ImageButton) findViewById(R.id.tonido_skipbackward_button);
        previousButton.setOnClickListener(previousSongListener);
        nextButton = (ImageButton) findViewById(R.id.tonido_skipforward_button);
        nextButton.setOnClickListener(nextSongListener);
        
		songName = (TextView) findViewById(R.id.tonido_song_name);
		details = (TextView) findViewById(R.id.tonido_song_details);
		bufferred_details = (TextView) findViewById(R.id.tonido_song_buffered_details);
		// Get the list of all music files in the current folder
		filelist = new ArrayList();
		// For example, with [a.txt, b.mp3, c.mp3] and selectedPosition 2, filelist becomes [b.mp3,
		// c.mp3] and position becomes 1. If the selected entry is not a supported music file,
		// position keeps its default of 0.
		for (int i=0; i<allFilelist.size(); i++) {
			ExplorerFilePathInfo f = (ExplorerFilePathInfo)allFilelist.get(i);
			if (UtilFunctions.isSupportedMusicFile(f.getName())) {
				filelist.add(f);
				if (i == selectedPosition)
					position = filelist.lastIndexOf(f);
			}			
		}
		final ExplorerFilePathInfo selectedSong = (ExplorerFilePathInfo)filelist.get(position);
		TonidoAlert.dismissProgress();
		
        telephonyManager = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE));
        // Call-state updates reach TonidoPhoneStateListener, which stops playback when the phone
        // rings.
        telephonyManager.listen( phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE );	
		
		Runnable n = new Runnable() {
			public void run() {				
				startPlaying(selectedSong);
			}
		};
		// Posting with a 100 ms delay lets the first start run after onCreate has returned and the
		// layout is set.
		handler.postDelayed(n, 100);
	}

	/**
	 * Sets BUFFERING, shows the name and asks for the auth string. On success the response body is
	 * passed to play as the query text, and on failure playback is stopped.
	 */
	public void startPlaying( final ExplorerFilePathInfo filepath) {
		
		setPlayerStatus( MusicPlayerActivity.PLAYER_STATUS_BUFFERING );
		songName.setText( filepath.getName() );
		details.setText( "Starting...");
		
		TonidoUICallBackHandler callbackhandler = new TonidoUICallBackHandler( new HttpListener() {
			@Override
			public void requestFailed(String aMessage) {
				stopPlaying();
			}

			@Override
			public void requestSucceeded(String aOperation, byte[] aResult,
					String aContentType) {
				play( filepath, new String(aResult) );
			}			
		});		
		SessionData.getInstance().getAuthURL(callbackhandler);
	}	
	
	/**
	 * Reuses one MediaPlayer across songs, resetting it to the idle state that setDataSource
	 * requires. prepare() blocks until the stream can play. Any of the three caught exceptions
	 * sets STOPPED and shows an error dialog.
	 */
	private void play( ExplorerFilePathInfo filepath, String authURL ) {
		currentSong = filepath;
		String filePath = filepath.getPath();
		
		// The single-argument URLEncoder.encode uses the platform default charset, so "/Music/a
		// b.mp3" becomes "%2FMusic%2Fa+b.mp3". The auth string is appended after an "&" as it
		// arrived.
		String fileurl = SessionData.getInstance().getBaseURL() + "getaudio/1.mp3?bitrate=56&filepath=" 
			+ URLEncoder.encode(filePath) + "&" + authURL;
		
		try {
			Uri url = Uri.parse( fileurl );
			if( mp == null ) {
				mp = createMediaPlayer();
			} else {
				mp.reset();
			}
			mp.setLooping(false);
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);				
			mp.setDataSource(this, url);
			
			mp.prepare();
			startPlayThread(0);
		} catch (IllegalArgumentException e) {
			setPlayerStatus(PLAYER_STATUS_STOPPED);
			TonidoAlert.showDialog(this, "Error in Playing the Song.");
			e.printStackTrace();
		} catch (IllegalStateException e) {
			setPlayerStatus(PLAYER_STATUS_STOPPED);
			TonidoAlert.showDialog(this, "Error in Playing the Song.");
			e.printStackTrace();
		} catch (IOException e) {
			setPlayerStatus(PLAYER_STATUS_STOPPED);
			TonidoAlert.showDialog(this, "Error in Playing the Song.");
			e.printStackTrace();
		}
	}
	
	public int getPlayerStatus() {
		return m_playerStatus;
	}
	
	public void setPlayerStatus(int status) {
		m_playerStatus = status;
	}
	
	/**
	 * A new thread is created unless the existing one is still alive. Clearing lastPlayedInfo
	 * stops the previous song's position from causing a skip, and the first progress check comes 2
	 * seconds later.
	 */
	private void startPlayThread(final int delay) {
		if( playThread == null || playThread.isAlive() == false ) {
			playThread = new PlayThread();
		}
		lastPlayedInfo.clear();
		playThread.start();			
		startCheckIfFinishedPlayingThread( 2 );
				
	}
	/**
	 * Converts the delay from seconds to milliseconds.
	 */
	private void startCheckIfFinishedPlayingThread(final int delay) {
		handler.postDelayed(checkIfFinishedPlayingThread, delay*1000 );
	}

	/**
	 * Ignored while BUFFERING, so repeated presses or a checker-posted skip can't start two loads
	 * at once. stopPlaying overwrites the status, and startPlaying sets BUFFERING again.
	 */
	private void playNextSong() {
		if( hasNextSong() && getPlayerStatus() != PLAYER_STATUS_BUFFERING ) {
			
			setPlayerStatus( PLAYER_STATUS_BUFFERING );
			
			stopPlaying();					
			position++;
			
			final ExplorerFilePathInfo f = (ExplorerFilePathInfo) filelist.get( position );
			songName.setText(f.getName());				
			details.setText("Loading ...");
			bufferred_details.setText("");
			startPlaying( f );
		}		
	}
	private void playPreviousSong() {
		if( hasPreviousSong() && getPlayerStatus() != PLAYER_STATUS_BUFFERING ) {
			setPlayerStatus( PLAYER_STATUS_BUFFERING );
			stopPlaying();					
			position--;
			
			final ExplorerFilePathInfo f = (ExplorerFilePathInfo) filelist.get( position );
			songName.setText(f.getName());				
			details.setText("Loading ...");
			bufferred_details.setText("");
			startPlaying( f );
		}		
	}
	/**
	 * With three songs this is true at positions 0 and 1 only.
	 */
	private synchronized boolean hasNextSong() {
		return position < filelist.size() - 1;
	}
	/**
	 * False at the first song, and also when position is outside the list.
	 */
	private synchronized boolean hasPreviousSong() {
		return position > 0 && filelist.size() > position;
	}
	/**
	 * NOTVALID is set first so a PlayThread that has not yet called start skips it, and the
	 * checker stops rescheduling. Any exception is swallowed, leaving the status at NOTVALID.
	 */
	public void stopPlaying() {
		if (mp != null) {
			try {
					setPlayerStatus(PLAYER_STATUS_NOTVALID);
					if( playThread != null ) {
						playThread.interrupt();
					}					
					
					details.setText("Stopped");
					mp.stop();
					mp.reset();
					setPlayerStatus(PLAYER_STATUS_STOPPED);					

			} catch (Exception e) {
				e.getStackTrace();
			}
		}
	}
	
	/**
	 * The exception catch keeps the phone listener unregistration below running even if stopping
	 * or releasing throws. Removing the pending checker ends the progress loop.
	 */
	private void stopAll() {
		try {
			stopPlaying();
			mp.release();
			handler.removeCallbacks(checkIfFinishedPlayingThread);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        telephonyManager.listen( phoneStateListener, PhoneStateListener.LISTEN_NONE);
	}
	
	@Override
	public void onBackPressed() {
		stopAll();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		stopAll();
		super.onDestroy();
	}

	/**
	 * Calls start on the prepared player off the calling thread, but only when nothing has set
	 * PLAYING, INTERUPTED or NOTVALID since prepare, so a stop or ringing phone in between
	 * prevents playback.
	 */
	private class PlayThread extends Thread {
		public void run() {
			if ( getPlayerStatus() != PLAYER_STATUS_PLAYING 
					&& getPlayerStatus() != PLAYER_STATUS_INTERUPTED 
					&& getPlayerStatus() != PLAYER_STATUS_NOTVALID) {
				mp.start();		
				setPlayerStatus( PLAYER_STATUS_PLAYING );
				
			} 
		}
	};
	
	PlayThread playThread;

	/**
	 * Runs on the handler's thread and only while a player exists and the status is not STOPPED,
	 * INTERUPTED or NOTVALID. When it returns without rescheduling, the progress loop ends.
	 */
	private class CheckerThread implements Runnable{
		public void run() {
			try {
				if (mp!=null && getPlayerStatus() != PLAYER_STATUS_STOPPED && getPlayerStatus() != PLAYER_STATUS_INTERUPTED
						&& getPlayerStatus() != PLAYER_STATUS_NOTVALID) {	
					// Buffered time is the duration times percent / 100. For example, 200000 ms at
					// 50% gives 100000 ms, or 100 s, shown as "Buffered: 1:40".
					int bufferedDurationInMilliSec = (int) ((mp.getDuration() * percentBuffered )*0.01);
					int bufferedDurationInSec = bufferedDurationInMilliSec/1000;
					int playedMilliSec = mp.getCurrentPosition();
					int playedSec = playedMilliSec/1000;
					StringBuffer s = new StringBuffer();
					// Formats as m:ss with the seconds zero-padded, so 65 s becomes "1:05".
					s.append( (playedSec/60) ).append(":");
					if( (playedSec%60) < 10 ) {
						s.append("0");
					}
					s.append( (playedSec%60) );
					
					StringBuffer b = new StringBuffer();
					b.append("Buffered: ").append(bufferedDurationInSec/60).append(":");
					if( (bufferedDurationInSec%60) < 10 ) {
						b.append("0");
					}
					b.append( (bufferedDurationInSec%60));
					
					details.setText( s.toString() );
					bufferred_details.setText(b.toString());
					// A skip comes once the play position has stayed the same for MAX_IDLE_TIME.
					// This covers both the end of a track and a stalled stream.
					boolean isToSkip = lastPlayedInfo.checkToSkip(playedMilliSec);
					if(  isToSkip ) {
						lastPlayedInfo.clear();
						percentBuffered = 0;
						if( hasNextSong() ) {
							details.setText( "Loading Next Song.." );
							Runnable n = new Runnable() {
								public void run() {
									playNextSong();
								}
							};
							if (getPlayerStatus() != PLAYER_STATUS_STOPPED 
									&& getPlayerStatus() != PLAYER_STATUS_INTERUPTED){
								// Waits 1.5% of the buffered milliseconds, so 100000 ms buffered
								// waits 1500 ms before the next song.
								int delay = (int) (bufferedDurationInMilliSec *0.015);
								handler.postDelayed(n, delay );
							}
						} else {
							details.setText( "Finished Playing..." );
							setPlayerStatus( PLAYER_STATUS_FINISHED );
						}
					} else {
						// Only the no-skip branch reschedules, so the loop stops once a skip or
						// finish is decided.
						startCheckIfFinishedPlayingThread( 1 );
					}					
				}
			} catch( Exception e ) {}
	    }
	};
	LastPlayedInfo lastPlayedInfo = new LastPlayedInfo();
	
	/**
	 * Remembers the last reported play position and the wall-clock time it last changed.
	 */
	class LastPlayedInfo {
		LastPlayedInfo() {
			clear();
		}
		/**
		 * After clear the change time is Long.MAX_VALUE, so the difference is negative and nothing
		 * is skipped until the position first changes; a track stuck at 0 never skips. For
		 * example, if the position changes to 5000 at t=10000 ms, calls up to t=13999 return false
		 * and a call at t=14000 with 5000 still returns true.
		 */
		public boolean checkToSkip( long playedDuration ) {
			long currentTime = Calendar.getInstance().getTimeInMillis();
			boolean isToSkip = false;
			if( lastPlayedDuration != playedDuration ) {
				lastWhenDurationChanged = currentTime;
			} 
			if( currentTime - lastWhenDurationChanged >= MAX_IDLE_TIME ) {
				isToSkip = true;
			}
			lastPlayedDuration = playedDuration;
			return isToSkip;
		}		
		public void clear() {
			lastPlayedDuration = 0;
			lastWhenDurationChanged = Long.MAX_VALUE;
		}
		
		long lastPlayedDuration;
		long lastWhenDurationChanged;
	};
	
	/**
	 * Created during the activity's construction, so posted runnables run on that thread's looper.
	 */
	private final Handler handler = new Handler();

	
	public static int PLAYER_STATUS_NOTVALID= -1;
	public static int PLAYER_STATUS_NOTSTARTED= 0;
	public static int PLAYER_STATUS_BUFFERING= 1;
	public static int PLAYER_STATUS_PLAYING= 2;
	public static int PLAYER_STATUS_FINISHED= 3;
	public static int PLAYER_STATUS_STOPPED= 4;
	public static int PLAYER_STATUS_INTERUPTED = 5;
	
	/**
	 * Milliseconds of an unchanged play position before checkToSkip reports true.
	 */
	public static int MAX_IDLE_TIME = 4000;
	/**
	 * The error listener only shows a message and returns false, so the player treats the error as
	 * unhandled. The buffering listener stores the percentage for the checker's display and delay.
	 */
	private MediaPlayer createMediaPlayer() {
		MediaPlayer m = new MediaPlayer();
		m.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer player, int what, int extra) {
				details.setText( "Error in Playing the Song" );
				return false;
			}
		});
		
		m.setOnBufferingUpdateListener( new MediaPlayer.OnBufferingUpdateListener() {
			
			@Override
			public void onBufferingUpdate(MediaPlayer player, int percent) {
				percentBuffered = percent;
			}
		});
		
		return m;
	}

	CheckerThread checkIfFinishedPlayingThread = new CheckerThread();
	boolean interupted = false;	
	PhoneStateListener phoneStateListener = new TonidoPhoneStateListener();
	/**
	 * Acts only on RINGING, and idle or off-hook never resume playback. Playback is paused, then
	 * stopPlaying leaves the status at STOPPED. A status that was already STOPPED becomes
	 * INTERUPTED.
	 */
	class TonidoPhoneStateListener extends PhoneStateListener {
		@Override
	    public void onCallStateChanged(int state, String incomingNumber) {
			if( state == TelephonyManager.CALL_STATE_RINGING &&
					getPlayerStatus() != PLAYER_STATUS_INTERUPTED) {
				if( getPlayerStatus() == PLAYER_STATUS_STOPPED ) {
					setPlayerStatus(PLAYER_STATUS_INTERUPTED);
				} else {					
					if( mp != null ) {					
						mp.pause();
					}				
					setPlayerStatus(PLAYER_STATUS_INTERUPTED);					
					stopPlaying();
				}
			}
        }
	};
	TelephonyManager telephonyManager;	
	/**
	 * Buffered percentage from 0 to 100, written by the buffering callback and reset to 0 on each
	 * skip.
	 */
	int percentBuffered = 0;
}
