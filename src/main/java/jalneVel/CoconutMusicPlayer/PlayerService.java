/*
 * Plays a persisted playlist of local and remote audio files through one MediaPlayer, downloading
 * remote items into a local cache before they can be played. Clients bind through LocalBinder and
 * call the playback and playlist-editing methods directly; most changes end in SavePlaylist, which
 * rewrites the active playlist's text file. CacheNext looks ahead from the current index and turns
 * unloaded items into QueueItems; StartDownload runs their DownloadThreads up to a connection
 * limit. Each thread posts its result to the main looper, where the cache entry is recorded,
 * matching PlayItems get the local file, and Start loads the track if it is current. Notification
 * buttons and phone call states feed into the same PlayPause, Previous and Next calls, all sharing
 * isPlaying, isPrepared, currentPlaylistIndex, playlist and queueItems.
 */
package jalneVel.CoconutMusicPlayer;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.id3.ID3v24Tag;

import teq.common.Lib;

public class PlayerService extends Service
{	
	/**
	 * The one binder object handed to every client; through it a client in the same process gets
	 * the service instance and calls its public methods directly.
	 */
	public final IBinder localBinder = new LocalBinder();
	
	public class LocalBinder extends Binder
	{
		/**
		 * Returns the enclosing service, so a bound client calls PlayPause, JumpTo and the rest on
		 * the same object that owns the player and playlist.
		 */
		PlayerService getService()
		{
			return PlayerService.this;
		}				
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		// Every bind receives the same binder instance, so all clients share one service and one
		// player.
		return localBinder;
	}

	
	
    // phone call variable
    private CallStateListener callStateListener;
    private TelephonyManager telephonyManager;    
    /**
     * Set only when a phone call paused playback; a call ending resumes play only while it is
     * still set, so a pause the user made during the call is not undone.
     */
    private boolean isAutoPause = false;

	
	
	// unified broadcast
	private static final String BROADCAST_PLAYPAUSE = "jalneVel.CoconutMusicPlayer.Broadcast.PlayPause";
	/**
	 * Actions for the notification buttons; ShowNotification puts them on PendingIntents and
	 * Init_BroadcastReceiver filters for the same strings, so the two must stay equal.
	 */
	private static final String BROADCAST_PREV = "jalneVel.CoconutMusicPlayer.Broadcast.Prev";
	private static final String BROADCAST_NEXT = "jalneVel.CoconutMusicPlayer.Broadcast.NextPause";
	
	private BroadcastReceiver broadcastReceiver;


	
	
	// notification	
	private boolean notificationShowing = false;
	
	
	
	// volume fading
	int alarm_originalVol = -1;
	/**
	 * Fade currently writing the player volume, or null; FadeUpVolume and Unmute signal it to
	 * stop, and the thread clears this field when it finishes if no newer fade replaced it.
	 */
	private VolumeFadingThread volumeFadingThread;
	
	
	
	
	/**
	 * The user's wish to play, not the MediaPlayer's own state: it turns true before the track is
	 * loaded and stays true while a download is awaited, and the completion listener advances only
	 * while it is set.
	 */
	private boolean isPlaying = false;
	private boolean playAvailable = false;	// ALARM only
	/**
	 * True only while mPlayer holds the current item's file, prepared; JumpTo, OpenPlaylist and
	 * the unloaded-item branch of Start clear it, forcing the next Start to load the file again.
	 */
	private boolean isPrepared = false;
	
    private MediaPlayer mPlayer = null;
    
    /**
     * Can sit outside the list range, for instance -1 just before AddToPlaylist calls JumpTo(0);
     * GetPlayItem wraps any value, while JumpTo pulls the stored index back into range.
     */
    private int currentPlaylistIndex = 0;
    
    private ArrayList<PlayItem> playlist = new ArrayList<PlayItem>();
    /**
     * Replaced with a new Date on each playlist change, so a caller holding the earlier value can
     * tell by comparison that the list must be redrawn.
     */
    private Date lastPlaylistChanged = new Date();
    
    /**
     * Same change stamp as lastPlaylistChanged, but for additions to and removals from queueItems.
     */
    private Date lastQueueItemsChanged = new Date();
	/**
	 * Downloads that are waiting, running or failed; a successful download is removed on the main
	 * thread once its file is bound to the play items.
	 */
	private ArrayList<QueueItem> queueItems = new ArrayList<QueueItem>(); 

    
    /**
     * Pauses on ringing or off-hook while playing, and on the return to idle resumes with a ten
     * second fade, but only for a pause it made itself.
     */
    private class CallStateListener extends PhoneStateListener
    {    	
    	@Override
    	public void onCallStateChanged(int state, String incomingNumber) 
    	{
    		// Once paused, isPlaying is false, so a ringing then off-hook sequence pauses once and
    		// the flag from the first event carries through to idle.
    		if (isPlaying && (state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_RINGING))
    		{
    			// PlayPause clears isAutoPause, so the flag has to be set after the call, not
    			// before.
    			PlayPause();
    			isAutoPause = true;
    		}
    		
    		if (state == TelephonyManager.CALL_STATE_IDLE)
    		{ 
    			if (isAutoPause)
    			{
    				// The fade begins by setting the volume to 0, so the resumed track rises in
    				// 100 ms steps of 0.01 (1 divided by 10000/100 steps); PlayPause then clears
    				// isAutoPause itself.
    				FadeUpVolume(10000);
    				PlayPause();
    				isAutoPause = false;
    			}
    		}
    	}
	}
    
    /**
     * Keeps the listener in a field because stopping the callbacks in Deinit_TelephonyListener
     * needs the same listener object passed with LISTEN_NONE.
     */
    private void Init_TelephonyListener()
    {		
		callStateListener = new CallStateListener(); 
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE); 
		telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
    
    private void Deinit_TelephonyListener()
    {    
    	telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
    	telephonyManager = null;
    	callStateListener = null;
    }
    

    
    
    /**
     * Routes the three notification button actions to PlayPause, Previous and Next; registered in
     * onCreate and unregistered in onDestroy, so it lives as long as the service.
     */
    private void Init_BroadcastReceiver()
    {
		IntentFilter filter = new IntentFilter();
    	filter.addAction(BROADCAST_PLAYPAUSE);
    	filter.addAction(BROADCAST_PREV);
    	filter.addAction(BROADCAST_NEXT);		
		broadcastReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				if (intent.getAction().equals(BROADCAST_PLAYPAUSE))
				{
					PlayPause();
				}
				else if (intent.getAction().equals(BROADCAST_PREV))
				{
					Previous();
				}
				else if (intent.getAction().equals(BROADCAST_NEXT))
				{
					Next();
				}
			}		
		};
		
		registerReceiver(broadcastReceiver, filter);
    }
    
    private void Deinit_BroadcastReceiver()
    {
    	unregisterReceiver(broadcastReceiver);
    }
    
    
    
    
    /**
     * Builds the ongoing notification with previous, play-pause and next buttons and puts the
     * service in the foreground; when EnableNotification is off it does nothing and
     * notificationShowing stays false.
     */
    @SuppressWarnings("deprecation")
	private void ShowNotification() 
    {
    	if (AppData.GetInstance().EnableNotification)
    	{
	        String trackname = "";
	        String signature = getResources().getString(R.string.strmusic_player);
	        // With an empty playlist GetPlayItem returns null, leaving an empty title and the
	        // generic player string as text.
	        PlayItem pitm = GetPlayItem(currentPlaylistIndex);
	        if (pitm!=null)
	        {
	        	signature = pitm.GetSiteSignature();
	        	trackname = pitm.GetDisplayName();
	        }
	        
	        
	        Intent playPauseIntent = new Intent(BROADCAST_PLAYPAUSE);    	    
	        // The three broadcast PendingIntents share request code 0 but differ in action, so
	        // Android keeps them as distinct intents and each button sends its own action.
	        PendingIntent playPausePendingIntent = PendingIntent.getBroadcast(this, 0, playPauseIntent, 0);
	        
	        Intent prevIntent = new Intent(BROADCAST_PREV);      	    
	        PendingIntent prevPendingIntent = PendingIntent.getBroadcast(this, 0, prevIntent, 0);
	        
	        Intent nextIntent = new Intent(BROADCAST_NEXT);    	    
	        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(this, 0, nextIntent, 0);
	        
	        Intent mainIntent = new Intent(this, NowPlaying.class);
	        mainIntent.setAction("android.intent.action.MAIN");
	        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	        
	    	// FLAG_UPDATE_CURRENT lets a later rebuild replace the extras of an existing matching
	    	// PendingIntent instead of keeping the old one.
	    	PendingIntent mainPendingIntent = PendingIntent.getActivity(this, 0,
	                mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    	
	    	
	    	Notification nt = new NotificationCompat.Builder(this)
		        .setContentTitle(trackname)
		        .setContentText(signature)
		        .setSmallIcon(R.drawable.icon)		                        
		        .setContentIntent(mainPendingIntent)
		        .addAction(
		        		R.drawable.notification_prev,
		        		getResources().getString(R.string.noti_prev),
		        		prevPendingIntent
		        )
		        .addAction(
		        		R.drawable.notification_playpause,
		        		getResources().getString(R.string.noti_playpause),
		        		playPausePendingIntent
		        )
		        .addAction(
		        		R.drawable.notification_next,
		        		getResources().getString(R.string.noti_next),
		        		nextPendingIntent
		        ).build();		            
	        
	        // Reusing the same notification id makes a later call replace the shown notification,
	        // which is how UpdateNotification refreshes the track title.
	        startForeground(1234, nt);
			
	    	notificationShowing = true;    	
    	}
    }
    
    /**
     * Called by AlarmStop and Stop; stopForeground(true) both leaves foreground state and removes
     * the notification.
     */
    public void HideNotification()
    {
    	// Cleared before stopForeground, so even if that call throws, UpdateNotification will not
    	// bring the notification back.
    	notificationShowing = false;
    	
		try
		{
	    	stopForeground(true);
		}
		catch (Exception ex)
		{
			AppData.GetInstance().Log("PlayerService.HideNotification", ex);
		}
    }
    
    /**
     * Rebuilds only a notification already showing, so JumpTo's refresh does not show one after
     * Stop or AlarmStop hid it.
     */
    private void UpdateNotification()
    {
    	if (notificationShowing)
    	{
    		ShowNotification();
    	}
    }
    

    

    /**
     * Order matters: Init_Player must run before Init_Playlist, because OpenPlaylist calls Start
     * and seekTo on mPlayer while restoring the last playlist.
     */
    @Override
    public void onCreate() 
    {
    	Init_Player();
    	
    	Init_Playlist();
        
    	Init_BroadcastReceiver();
    	
    	Init_TelephonyListener();
	}
    
    /**
     * Returning false means onRebind is not called when a client binds again; each later bind goes
     * through onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) 
    {
    	return false;
    }
    
    
    /**
     * Saves the playlist and AppData, then releases the player and stops the phone and broadcast
     * callbacks.
     */
    @Override
    public void onDestroy() 
    {   
    	// Must come before Deinit_Player, because SavePlaylist reads the playback position from
    	// mPlayer.
    	SavePlaylist();
    	
    	// AppData is saved here as well, so settings and cache entries changed during the session
    	// are written before the service ends.
    	AppData.GetInstance().Save();

    	Deinit_Player();
    	
    	Deinit_TelephonyListener();
        
        Deinit_BroadcastReceiver();
    }
    
    
	
	/**
	 * Ramps mPlayer's volume in 100 ms steps from a start to an end level over about the given
	 * duration, on its own thread so playback continues meanwhile.
	 */
	private class VolumeFadingThread extends Thread
	{
		private float startVol;
		private float endVol;
		private float increment;
		private int intervalMs = 100;
		private float currentVol;
		private boolean exit = false;
		
		public VolumeFadingThread(float startVolume, float endVolume, int durationTimeMs)
		{
			startVol = startVolume;
			endVol = endVolume;
			
			// Step size is the total change divided by the number of 100 ms intervals; a 0 to 1
			// fade over 60000 ms takes 600 steps of about 0.00167.
			increment = (endVol - startVol) / (1.0f * durationTimeMs / intervalMs);
			currentVol = startVol;
			
			
			if( mPlayer != null )
			{
				// The start volume is applied at construction, before the thread runs, so a fade
				// from 0 begins silent at once.
				mPlayer.setVolume(startVolume, startVolume); 
			}			
		}
		
		@Override
		public void run() 
		{			
			if( mPlayer != null )
			{
				while (true)
				{
					try
					{
						Thread.sleep(intervalMs);
					}
					catch (Exception ex) {}

					// Checked after each sleep, so Exit stops the fade before its next volume
					// write, up to 100 ms after being called.
					if( exit ) break;
					
					currentVol += increment;
					mPlayer.setVolume(currentVol, currentVol);

					// The loop ends once the volume passes endVol or reaches 1, so a fade toward 1
					// stops on the step that gets to full volume.
					if( (currentVol > endVol) || (currentVol >= 1) ) break;
				}
			}
			
			
			// Cleared so FadeUpVolume and Unmute see no fade running, unless a newer fade runs.
			if (volumeFadingThread == this) volumeFadingThread = null;
		}
		
		/**
		 * Only raises a flag; the thread sees it after its current sleep and then ends.
		 */
		public void Exit()
		{
			exit = true;
		}		
	}
	
	/**
	 * Always fades from silence to full volume; a fade already running is told to stop before the
	 * new one replaces it in volumeFadingThread.
	 */
	private void FadeUpVolume(int durationTimeMs)
	{
    	if (volumeFadingThread != null)
    	{
    		volumeFadingThread.Exit();
    	}
    	
    	volumeFadingThread = new VolumeFadingThread(0, 1, durationTimeMs);
		volumeFadingThread.start();
	}

    

	

	
	// ALARMS ====================================================================================================
		
	public void AlarmPlay()
	{
		// The music stream volume is recorded before being raised to its maximum, so AlarmStop can
		// put it back; alarm_originalVol stays -1 until the first alarm, so AlarmStop skips the
		// restore then.
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		alarm_originalVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		
		
		if (AppData.GetInstance().AlarmIncrementVolume)
		{
			// With incremental alarms, the stream is at maximum while the player volume climbs
			// from 0 to 1 over a minute, in 600 steps.
			FadeUpVolume(60000);
		}
		
		
		isPlaying = true;
		
		
		// A prepared track is resumed; otherwise JumpTo to the same index reloads it, since JumpTo
		// acts whenever isPrepared is false.
		if (isPrepared)
		{
			Start(true);
			CacheNext();
		}
		else
		{
			JumpTo(currentPlaylistIndex);
		}
	}
	
	/**
	 * Restores the saved stream volume, pauses and records the position, then hides the
	 * notification and resets the player volume to full so a running alarm fade does not leave
	 * later playback quiet.
	 */
	public void AlarmStop()
	{
		if (alarm_originalVol >= 0)
		{
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, alarm_originalVol, 0);
		}
		
		
		isPlaying = false;
		
		if (mPlayer != null)
		{
			if (mPlayer.isPlaying())
			{
				mPlayer.pause();
				SavePlaylist();
			}
		}
		
		HideNotification();
		// Stops any alarm fade and sets the player volume to 1, so normal playback after the alarm
		// is not left at the fade's level.
		Unmute();
	}
	
	// while on, JumpTo falls back to an earlier loaded item
	// when the requested one is not loaded yet
	public void AlarmModeOn()
	{
		playAvailable = true;
	}
	
	public void AlarmModeOff()
	{
		playAvailable = false;
	}
	
	// ================================================================================================ ALARMS
	
	
	public boolean GetIsPlaying()
	{
		return isPlaying;
	}
	
	/**
	 * Returns 0 without a player; SavePlaylist writes this value, which is why onDestroy saves
	 * before the player is released.
	 */
	public int GetCurrentPosition()
	{
		if (mPlayer==null)
		{
			return 0;
		}
		else 
		{
			return mPlayer.getCurrentPosition();
		}
	}
	
	/**
	 * Returns 0 until the current track is prepared, so SeekTo and the position restore in
	 * OpenPlaylist refuse any seek on an unloaded track.
	 */
	public int GetDuration()
	{
		if (mPlayer==null)
		{
			return 0;
		}
		else
		{
			if (isPrepared)
			{
				return mPlayer.getDuration();
			}
			else
			{
				return 0;
			}
		}
	}
	
	/**
	 * Creates the player once; the completion listener moves to the next item only while the user
	 * wants playback and a prepared track has ended.
	 */
	private void Init_Player()
	{
		if (mPlayer == null)
		{
			mPlayer = new MediaPlayer();
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp) 
				{		
					if( (isPlaying) && (isPrepared) )
					{
						Next();
					}
				}
			});
		}
	}
	
	/**
	 * Expects mPlayer to be non-null; it is called only from onDestroy, after onCreate created the
	 * player.
	 */
	private void Deinit_Player()
	{
        mPlayer.stop();
        mPlayer.reset();
        mPlayer.release();
        mPlayer = null;		
	}
	
	/**
	 * Loads or resumes the current item by its status. Loaded and prepared resumes a paused track;
	 * loaded but unprepared resolves the file, prepares it and starts it if play is true; failed
	 * skips ahead while playing; any other status empties the player and waits for the download to
	 * call Start again.
	 */
	private void Start(boolean play)
    {		    		    
    	if( mPlayer!=null )
    	{
	        PlayItem pitm = GetPlayItem(currentPlaylistIndex);
	        if( pitm!=null )
	        {
	        	if( pitm.GetStatus() == PlayItem.STATUS_LOADED )
	        	{
	        		if( isPrepared )
	    			{
	        			// A prepared, paused track is resumed here whatever the play argument is.
	        			if( !mPlayer.isPlaying() )
	    				{
		        			ShowNotification();
		        			mPlayer.start();
	    				}
	    			}
	        		else
	        		{
						boolean good = false;
	
						String path = "";
						if (pitm.GetProtocol()==PlayItem.PROTOCOL_FILE)
						{
							path = pitm.localName;
						}
						else
						{
							// Loading a cached remote file stamps the access time on its cache
							// entry and saves AppData.
							AppData.CacheItem citm = AppData.GetInstance().FindCacheItem(pitm.GetSiteSignature(), pitm.GetFilePath());
							if (citm != null)
							{
								citm.AccessedMinute = Factory.GetTimeStamp();
								AppData.GetInstance().Save();
							}
							// For remote items localName is a bare cache file name, turned into a
							// full path here; for file items Verify already stored the absolute
							// path in localName.
							path = AppData.GetInstance().GetCachedFilePath(pitm.localName);
						}
						
						
						File file = new File(path);            		
	            		if (file.exists())
	            		{
		            		try 
		            		{	
			                	// stop and reset bring the player back to the idle state that
			                	// setDataSource requires, whatever it was doing before.
			                	mPlayer.stop();
			                	mPlayer.reset();
			                	mPlayer.setDataSource(path);	
			                	// prepare is synchronous, so the calling thread waits while the
			                	// file is opened and parsed.
			                	mPlayer.prepare();
			                	
		                    	if( play )
		        				{
		        					ShowNotification();
		                			mPlayer.start();
		                		}
		                		
		                		// Set only after prepare and the optional start succeeded; an
		                		// exception from either leaves isPrepared false and good false.
		                		isPrepared = true;
		                		
		                		good = true;
		            		} 
		            		catch (Exception e) 
		            		{
								AppData.GetInstance().Log("PlayerService.Start", e);
		            		}
	            		}
	            		
	            		// handle error
	            		if (!good)
	            		{
	    					// With localName emptied and isFailed set, GetStatus reports
	    					// STATUS_FAILED, and removing the cache entry stops Verify and
	    					// CacheNext from reusing the same file.
	    					pitm.isFailed = true;
							pitm.localName = "";
			        		{
			        			AppData.CacheItem citm = AppData.GetInstance().FindCacheItem(pitm.siteSignature, pitm.filePath);
			        			if (citm!=null)
			        			{	        				
			        				AppData.GetInstance().RemoveCacheItem(citm);
			        				AppData.GetInstance().Save();
			        			}
			        		}
				        	
	        				// NextOrStop moves on while some item can still play and stops once
	        				// every item has failed, so a list of failures does not skip round
	        				// forever.
	        				if (isPlaying)
	        				{
	        					NextOrStop();
	        				}
	            		}	            		
	        		}
	        	}
	        	else if( pitm.GetStatus() == PlayItem.STATUS_FAILED )
	        	{	        		
	        		// play next
	        		if (isPlaying)
	        		{
	        			NextOrStop();
	        		}
	        	}
	        	else
	        	{
	        		// The current item is still waiting for its download, so the player is emptied
	        		// and no earlier track keeps sounding under the new index.
	        		mPlayer.stop();
	            	mPlayer.reset();	            	
	            	
	        		isPrepared = false;
	        	}
	        }
    	}
    }   
  
	
	/**
	 * Skips a failed item while some item of the playlist can still play; when none can, the
	 * player stops.
	 */
	private void NextOrStop()
	{
		// Any item not failed counts, including one still downloading; Next then lets Start decide
		// again, so with items [failed, failed, waiting] and index 0, two skips reach the waiting
		// item and playback waits there.
		for (PlayItem pitm : playlist)
		{
			if (pitm.GetStatus() != PlayItem.STATUS_FAILED)
			{
				Next();
				return;
			}
		}
		Stop();
	}

	/**
	 * Prepares the items from the current index onward, BufferNumber of them, wrapping past the
	 * end through GetPlayItem. Virgin items are bound to an existing cache file or queued for
	 * download; failed items and unknown sites widen the window so it still covers enough playable
	 * items. Does nothing while not playing.
	 */
	private void CacheNext()
	{
		if (isPlaying)
		{
			// cache some items after this one
			int maxBuffer = AppData.GetInstance().BufferNumber;
			// maxBuffer is read again on each pass, so raising it inside the loop extends the
			// range: with BufferNumber 3, current index 5 and item 6 failed in a ten-item list,
			// items 5 to 8 are covered.
			for( int i=currentPlaylistIndex; i<currentPlaylistIndex+maxBuffer; i++ )
        	{    		
        		PlayItem pitm = GetPlayItem(i);
            	if( pitm != null )
            	{
            		if (pitm.GetStatus() == PlayItem.STATUS_FAILED)
	            	{
		        		// "maxBuffer < GetPlayItemCount()" guarantees that there is only one pass
        				// for any play item
		        		if (maxBuffer < GetPlayItemCount())
		        		{
		        			maxBuffer++;
		        		}
	            	}
	            	else if (pitm.GetStatus() == PlayItem.STATUS_VIRGIN)	// cached but maybe not yet copied to local cache
					{
						boolean needQueue = true;
						AppData.CacheItem citm = AppData.GetInstance().FindCacheItem(pitm.GetSiteSignature(), pitm.GetFilePath());
						if (citm != null)
						{
							// A cache entry whose file is present lets the item play without
							// downloading: setting localName makes GetStatus report STATUS_LOADED.
							File file = new File(AppData.GetInstance().GetCachedFilePath(citm.LocalName));
		                	if (file.exists())
		                	{
		                		pitm.localName = citm.LocalName;

								AppData.GetInstance().Save();

								needQueue = false;
		                	}
						}

						if (needQueue)
						{
							AppData.SiteConfig ftpcfg = AppData.GetInstance().FindSiteConfig(pitm.GetSiteSignature());
							// Without a site configuration the item cannot be downloaded; it is
							// marked failed and the window grows by one so the next item is looked
							// at instead.
							if (ftpcfg == null)
							{
								pitm.isFailed = true;
								pitm.localName = "";

								// unknown site, mark as failed and look one item further
								maxBuffer++;
							}
							else
							{
								// Items already queued report QUEUED, LOADING or FAILED rather
								// than VIRGIN, so this branch does not queue the same download
								// twice.
								AddQueueItem(ftpcfg, pitm.GetFilePath());
							}
						}
	            	}
            	}
        	}						
		}
	}
	
    /**
     * Cancels a running fade and sets the player to full volume.
     */
    private void Unmute()
	{
    	if (volumeFadingThread != null)
    	{
    		volumeFadingThread.Exit();
    	}
    	
		if( mPlayer != null )
		{
			mPlayer.setVolume(1, 1); 
		}
	}
	
	/**
	 * Toggles the user's wish to play; either way it leaves alarm mode and cancels a pending call
	 * resume. Pausing records the position; playing resumes a prepared track or reloads the
	 * current one through JumpTo.
	 */
	public void PlayPause()
	{	
		playAvailable = false;
		
		isAutoPause = false;
		
		if( isPlaying )
        {
			isPlaying = false;
			
			if( mPlayer != null )
			{
				if (mPlayer.isPlaying())
				{
					mPlayer.pause();    		
					SavePlaylist();
				}
			}
        }
		else
		{
			isPlaying = true;
			
			// Start resumes the track and CacheNext then queues the lookahead now that isPlaying
			// is true, since CacheNext does nothing while paused.
			if (isPrepared)
				{
				Start(true);
				CacheNext();
			}
			else
			{
				JumpTo(currentPlaylistIndex);
			}
		}
	}
	
	/**
	 * Unlike PlayPause, rewinds to 0 and saves that position, so the next play and the saved
	 * playlist start the track from its beginning; an unprepared player is left as it is.
	 */
	public void Stop()
	{
		playAvailable = false;
		
		isAutoPause = false;
		
		isPlaying = false;
        
		if( mPlayer != null )
		{
			if( isPrepared )
			{
				if( mPlayer.isPlaying() )    			
				{
					mPlayer.pause();
				}
				
				// Seeking to 0 before SavePlaylist makes the file header record position 0 for
				// this track.
				mPlayer.seekTo(0);
				
			    SavePlaylist();
			}
		}
		
		HideNotification();
	}
	
	/**
	 * Previous and Next pass indices that may fall outside the list; JumpTo wraps them, so
	 * Previous from index 0 goes to the last item.
	 */
	public void Previous()
	{
		JumpTo(currentPlaylistIndex-1);
	}
	
	public void Next()
	{
		JumpTo(currentPlaylistIndex+1);
	}
	
	/**
	 * Moves to an index and loads it, unless it is already current and prepared, in which case
	 * only the notification is refreshed. The index is wrapped, isPrepared cleared, the lookahead
	 * queued and the item started, or in alarm mode an earlier loaded item is chosen.
	 */
	public void JumpTo(int index)
	{	
		if( (currentPlaylistIndex != index) || (!isPrepared) )
		{		
			// Any index past the end becomes 0 and any negative one becomes the last; with three
			// items, 3 gives 0 and -1 gives 2.
			currentPlaylistIndex = index;
			
			// loop back
			if( currentPlaylistIndex > playlist.size()-1 ) currentPlaylistIndex = 0;
			if( currentPlaylistIndex < 0 ) currentPlaylistIndex = playlist.size()-1;
			
			// Cleared even when the index is unchanged, so the current track is reloaded from its
			// file by Start.
			isPrepared = false;
			
			// In alarm mode an unloaded target is not waited for: the list is searched backwards,
			// wrapping through GetPlayItem, for the nearest loaded item. With five items, target 1
			// unloaded, 0 unloaded and 4 loaded, i=2 gives index2 -1, which GetPlayItem maps to
			// item 4.
			if (isPlaying && playAvailable)
			{
				PlayItem pitm = GetPlayItem(currentPlaylistIndex);
				if (pitm.GetStatus() != PlayItem.STATUS_LOADED)
				{
					// find a previous playable item
					for (int i=1; i<GetPlayItemCount(); i++)
					{
						// The inner JumpTo runs with playAvailable false so it takes the plain
						// load path, and the flag is restored afterwards; if no item is loaded,
						// the index stays on the target with nothing started.
						int index2 = currentPlaylistIndex-i;
						PlayItem pitm2 = GetPlayItem(index2);
						if (pitm2.GetStatus() == PlayItem.STATUS_LOADED)
						{
							playAvailable = false;
							JumpTo(playlist.indexOf(pitm2)); // index2 may be below 0
							playAvailable = true;
							break;
						}
					}
				}
				else
				{
					CacheNext();
					Start(isPlaying);		    			
				}
			}
			else
			{			
				CacheNext();
				Start(isPlaying);
			}
			
			// Records the new index, and the current player position, in the playlist file.
			SavePlaylist();
		}
		
		// Runs even when the index did not change, so the notification title follows the current
		// item.
		UpdateNotification();
	}
	
	/**
	 * Seeks only within a prepared track and only to a time below its duration; later times are
	 * ignored, and a successful seek is saved.
	 */
	public void SeekTo(int time)
	{
		if( mPlayer != null )
		{
			if (isPrepared) 
			{
				if (GetDuration()>time) 
				{
					mPlayer.seekTo(time);
					SavePlaylist();
				}
			}
		}
	}
	
	private void UnmuteDelayed()
	{
    	Thread t = new Thread(new Runnable()
    		{
    			@Override
    			public void run() 
    			{
    				try
    				{
    					Thread.sleep(100);
    				}
    				catch (Exception ex) {}
				
    				Unmute();
    			}  				
    		});
    	t.start();
	}
	
	private void Restart()
	{
		if( mPlayer != null )
		{
			mPlayer.seekTo(0);
		}
	}
	
	public int GetCurrentPlaylistIndex()
	{
		return currentPlaylistIndex;
	}
	
	/**
	 * Returns the stamp object itself; callers compare it with an earlier one to tell whether the
	 * list changed.
	 */
	public Date GetLastPlaylistChanged()
	{
		return lastPlaylistChanged;
	}
	
	/**
	 * Makes sure the playlist folder exists, creates a default playlist on first run, then opens
	 * the playlist played last.
	 */
	private void Init_Playlist()
	{
		// make sure folder exists
		{
			File dir = new File(AppData.GetInstance().GetPlaylistPath());
			if (!dir.exists()) dir.mkdirs();			
		}
		
		AppData appd = AppData.GetInstance();
		
		// An empty LastPlayedPlaylist means no playlist was opened before; a default name is built
		// by putting 1 in place of the {0} marker and recorded before opening.
		if (appd.LastPlayedPlaylist.length() == 0)
		{
    		// add a new playlist
			String defName = getResources().getString(R.string.strunnamed_playlist).replace("{0}", "1");
			appd.CreatePlaylist(defName);			
			appd.LastPlayedPlaylist = defName;
		}
		
		OpenPlaylist(appd.LastPlayedPlaylist);
	}
	
	public String GetActivePlaylistName()
	{
		return AppData.GetInstance().LastPlayedPlaylist;
	}
	
	public int PlaylistIndexOf(PlayItem i)
	{
		return playlist.indexOf(i);
	}
	
	public int GetPlayItemCount()
	{
		return playlist.size();
	}
	
	/**
	 * Wraps any index into range by adding or subtracting the size: with four items, -1 gives 3
	 * and 9 gives 5 then 1. Returns null only for an empty list.
	 */
	public PlayItem GetPlayItem(int index)
	{
		if( playlist.size()!=0 )
		{
			int i = index;
			while (true)
			{
				if( i >= 0 ) break;
				i+= playlist.size();
			}
			
			while (true)
			{
				if( i < playlist.size() ) break;
				i-= playlist.size();
			}

			return playlist.get(i);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * True when some item has a local or cached file and no download bound to it.
	 */
	public boolean HasLoadedPlayItem()
	{
		for( int i=0; i<playlist.size(); i++ )
		{
			if( playlist.get(i).GetStatus() == PlayItem.STATUS_LOADED )
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Stop saves the position while the old items are still in the list; the list is then emptied
	 * without rewriting the file, which keeps the old items until the next SavePlaylist.
	 */
	public void ClearPlaylist()
	{
		Stop();
		
		isPrepared = false;
		
    	playlist.clear();
    	currentPlaylistIndex = 0;
    	lastPlaylistChanged = new Date();
	}
	
	/**
	 * Adds paths for one site without exceeding MaxPlaylistSize, checks each with Verify for a
	 * local or cached file, and saves AppData if Verify dropped stale cache entries. A list that
	 * was empty starts at item 0.
	 */
	public void AddToPlaylist(String ftpSignature, ArrayList<String> ftpPaths) 
	{ 	
		if (ftpPaths.size()>0)
		{
			boolean start;
			if( playlist.size() == 0 )
			{
				start = true;
			}
			else
			{
				start = false;	
			}
		
			boolean cacheChanged = false;
			for( int i=0; i<ftpPaths.size(); i++ )
			{
				// The limit counts the whole playlist: with a maximum of 500 and 498 items, only
				// the first two of five new paths are added.
				if (playlist.size()>=AppData.GetInstance().MaxPlaylistSize)
				{
					break;
				}
				
				PlayItem pitm = new PlayItem(ftpSignature, ftpPaths.get(i));
				
				playlist.add(pitm);
				
				if (pitm.Verify())
				{
					cacheChanged = true;
				}
			}
			
			if( cacheChanged )
			{
				AppData.GetInstance().Save();
			}	
			
			lastPlaylistChanged = new Date();
			
			if( start )
			{
				// Setting -1 first makes JumpTo(0) see a different index, so it always loads the
				// first item.
				currentPlaylistIndex = -1;
				JumpTo(0);
			}
			
			SavePlaylist();
			// Run after the adds so new items that fall inside the lookahead window get queued.
			CacheNext();
		}
	}
	
	/**
	 * Appends one item without writing the playlist file; OpenPlaylist uses it for each line and
	 * AddToPlaylist for a single path. Returns Verify's flag telling whether a cache entry was
	 * removed, so the caller can save AppData.
	 */
	private boolean AddToPlaylistWithoutSave(String ftpSignature, String ftpPath)
	{
		PlayItem i = new PlayItem(ftpSignature, ftpPath);
		playlist.add(i);
        
        // CacheNext runs before Verify, while the new item still looks virgin; AddQueueItem then
        // skips it if a cache entry already exists, and OpenPlaylist sets isPlaying false first so
        // loading a file queues nothing.
        CacheNext();
		
        lastPlaylistChanged = new Date();
        
		return i.Verify();
	}
	
	/**
	 * Single-item form of AddToPlaylist; an empty list starts at item 0 the same way, and the
	 * playlist file is rewritten afterwards.
	 */
	public void AddToPlaylist(String ftpSignature, String ftpPath) 
	{
		boolean start;
		if( playlist.size() == 0 )
		{
			start = true;
		}
		else
		{
			start = false;	
		}
		
		boolean cacheChanged = AddToPlaylistWithoutSave(ftpSignature, ftpPath);	
		
		if( cacheChanged )
		{
			AppData.GetInstance().Save();
		}	
		
		if( start )
		{
			currentPlaylistIndex = -1;
			JumpTo(0);
		}
		SavePlaylist();
    }	
	
	/**
	 * Clears the failed flag of failed items so they count as virgin or queued again, puts their
	 * failed downloads back to waiting, then lets CacheNext queue what lies in the lookahead
	 * window.
	 */
	public void RetryAllFailed()
	{
		for (int i=0; i<GetPlayItemCount(); i++)
		{
			PlayItem itm = GetPlayItem(i);
			
			if (itm.GetStatus() == PlayItem.STATUS_FAILED)
			{
				itm.isFailed = false;
				
				// An item failed through its download still has the QueueItem bound;
				// RetryQueueItem sets it waiting and restarts downloads, otherwise GetStatus would
				// keep reporting the download's failure.
				if (itm.queueItem!=null)
				{
					RetryQueueItem(itm.queueItem);
				}
			}
		}
		
		CacheNext();
	}
	
	/**
	 * Queues every virgin item whatever its distance from the current one; items whose site has no
	 * configuration are passed over without being marked failed, unlike in CacheNext.
	 */
	public void QueueAll()
	{
		for (int i=0; i<GetPlayItemCount(); i++)
		{
			PlayItem itm = GetPlayItem(i);
			
			if (itm.GetStatus() == PlayItem.STATUS_VIRGIN)
			{
				AppData.SiteConfig ftp = AppData.GetInstance().FindSiteConfig(itm.GetSiteSignature());
				if (ftp!=null)
				{
					AddQueueItem(ftp, itm.GetFilePath());
				}
			}
		}		
	}	
	
	/**
	 * Removes the given items and shifts the current index down for each removed item before it,
	 * so the same track stays current: with index 5, removing items 2 and 7 leaves index 4.
	 */
	public void RemoveFromPlaylist(ArrayList<PlayItem> pitms)
	{
		if( pitms.size()>0 )
		{
			for(PlayItem pitm : pitms)
			{
				if( playlist.contains(pitm) )
				{
					int index = playlist.indexOf(pitm);
	
					if( index < currentPlaylistIndex )
					{
						currentPlaylistIndex--;
					}
	
					playlist.remove(index);
				}
			}
	
			JumpTo(currentPlaylistIndex);
	
			// With nothing left the player is emptied and both flags cleared, so no removed track
			// keeps playing.
			if( GetPlayItemCount() == 0 )
			{
				if( mPlayer != null )
				{
					mPlayer.stop();
					mPlayer.reset();
				}
				
				isPlaying = false;
				isPrepared = false;
			}
	
			SavePlaylist();
			lastPlaylistChanged = new Date();
		}
	}
	
	/**
	 * Moves the given items to the front in the order given, then finds the current item again by
	 * identity so playback stays on the same track.
	 */
	public void MoveTopPlaylist(ArrayList<PlayItem> pitms)
	{
		if( pitms.size()>0 )
		{
			PlayItem currentItem = GetPlayItem(currentPlaylistIndex);
	
			int c = 0;
			for(PlayItem pitm : pitms)
			{
				if( playlist.contains(pitm) )
				{
					playlist.remove(pitm);
					// c counts items already placed: with [A,B,C,D] and argument [C,A], C goes to
					// slot 0 and A to slot 1, giving [C,A,B,D].
					playlist.add(c, pitm);
					c++;
				}
			}
			
			if( currentItem==null )
			{
				currentPlaylistIndex = 0;
			}
			else
			{
				currentPlaylistIndex = playlist.indexOf(currentItem);
			}
	
			SavePlaylist();
			lastPlaylistChanged = new Date();
		}
	}

	public void MoveBottomPlaylist(ArrayList<PlayItem> pitms)
	{
		if( pitms.size()>0 )
		{
			PlayItem currentItem = GetPlayItem(currentPlaylistIndex);
	
			// Fills from the last slot upward while walking the argument backwards, so the moved
			// items end in argument order: [A,B,C,D] with [A,C] gives [B,D,A,C].
			int c = playlist.size()-1;
			
			for( int i = pitms.size()-1; i>=0; i-- )
			{
				PlayItem pitm = pitms.get(i); 
				if( playlist.contains(pitm) )
				{
					playlist.remove(pitm);
					playlist.add(c, pitm);
					c--;
				}
			}
			
			if( currentItem==null )
			{
				currentPlaylistIndex = 0;
			}
			else
			{
				currentPlaylistIndex = playlist.indexOf(currentItem);
			}
	
			SavePlaylist();
			lastPlaylistChanged = new Date();
		}
	}	
	
	/**
	 * Moves each given item one slot up; stops at the first item already at the top, leaving later
	 * ones in place. Passing items in playlist order lets adjacent ones move together: [A,B,C,D]
	 * with [B,C] gives [B,C,A,D].
	 */
	public void MoveUpPlaylist(ArrayList<PlayItem> pitms)
	{
		if( pitms.size()>0 )
		{
			PlayItem currentItem = GetPlayItem(currentPlaylistIndex);
	
			for(PlayItem pitm : pitms)
			{
				if( playlist.contains(pitm) )
				{
					int index = playlist.indexOf(pitm);
	
					if( index > 0 )
					{
						playlist.remove(index);
						playlist.add(index-1, pitm);
					}
					else
					{
						break;
					}
				}
			}
			
			if( currentItem==null )
			{
				currentPlaylistIndex = 0;
			}
			else
			{
				currentPlaylistIndex = playlist.indexOf(currentItem);
			}
	
			SavePlaylist();
			lastPlaylistChanged = new Date();
		}
	}
	
	/**
	 * Mirror of MoveUpPlaylist: walks the argument from its end, moves each item one slot down,
	 * and stops at the first item already at the bottom.
	 */
	public void MoveDownPlaylist(ArrayList<PlayItem> pitms)
	{
		if( pitms.size()>0 )
		{
			PlayItem currentItem = GetPlayItem(currentPlaylistIndex);
	
			for( int i = pitms.size()-1; i>=0; i-- )
			{
				PlayItem pitm = pitms.get(i); 
				if( playlist.contains(pitm) )
				{
					int index = playlist.indexOf(pitm);
	
					if( index < playlist.size()-1 )
					{
						playlist.remove(index);
						playlist.add(index+1, pitm);
					}
					else
					{
						break;
					}
				}
			}
			
			if( currentItem==null )
			{
				currentPlaylistIndex = 0;
			}
			else
			{
				currentPlaylistIndex = playlist.indexOf(currentItem);
			}
	
			SavePlaylist();
			lastPlaylistChanged = new Date();
		}
	}
	
	/**
	 * Orders items by site signature followed by path, compared case-insensitively, so items of
	 * one site group together.
	 */
	private class PlayItemsPathComparator implements Comparator<PlayItem>
    {    	
		@Override
		public int compare(PlayItem object1, PlayItem object2) 
		{
			String s1 = object1.GetSiteSignature() + object1.GetFilePath();
			String s2 = object2.GetSiteSignature() + object2.GetFilePath();
			return s1.compareToIgnoreCase(s2);
		}
    };
	
	/**
	 * Sorts by site and path and finds the current item again so the playing track keeps its place
	 * in playback.
	 */
	public void SortPlaylistByPath()
	{
		PlayItem currentItem = GetPlayItem(currentPlaylistIndex);
		
		Collections.sort(playlist, new PlayItemsPathComparator());
		
		
		if( currentItem==null )
		{
			currentPlaylistIndex = 0;
		}
		else
		{
			currentPlaylistIndex = playlist.indexOf(currentItem);
		}

		SavePlaylist();
		lastPlaylistChanged = new Date();
	}
    
    /**
     * Shuffles by inserting each item at a position drawn from Lib.Random over the new list's
     * size, then repeating the same from the first result taken back to front; the current item is
     * located again afterwards.
     */
    public void SortPlaylistRandomly()
    {
    	PlayItem currentItem = GetPlayItem(currentPlaylistIndex);
    	
    	// sort part 1
        ArrayList<PlayItem> nlis = new ArrayList<PlayItem>();
        for( int i=0; i<playlist.size(); i++ )
        {
        	// random for insertion index
        	int lucky;
        	if( nlis.size()==0 )
        	{
        		lucky = 0;
        	}
        	else
        	{
        		lucky =  Lib.Random(nlis.size());
        	}
        	
        	nlis.add(lucky, playlist.get(i));
        }
        
        // sort part 2
        ArrayList<PlayItem> nlis2 = new ArrayList<PlayItem>();
        for( int i=nlis.size()-1; i>=0; i-- )
        {
        	// random for insertion index
        	int lucky;
        	if( nlis2.size()==0 )
        	{
        		lucky = 0;
        	}
        	else
        	{
        		lucky =  Lib.Random(nlis2.size());
        	}
        	
        	nlis2.add(lucky, nlis.get(i));
        }
        
        
        // apply sort
        playlist = nlis2;
    	if( currentItem==null )
		{
			currentPlaylistIndex = 0;
		}
		else
		{
			currentPlaylistIndex = playlist.indexOf(currentItem);
		}    	
    	
    	
    	SavePlaylist();
		lastPlaylistChanged = new Date();
    }
	
	/**
	 * Pauses and clears playback intent, reads the named playlist file, adds its items, then
	 * prepares the saved track without playing and seeks to the saved position. The file holds a
	 * header "index|position", then one "signature|path" line per item. A missing file leaves the
	 * list empty and the last-played name unchanged.
	 */
	public void OpenPlaylist(String name)
	{
		isPrepared = false;
		// isPlaying is false during loading, so CacheNext called from AddToPlaylistWithoutSave
		// queues no downloads.
		isPlaying = false;
		if (mPlayer != null)
		{
			if (mPlayer.isPlaying())
			{
				mPlayer.pause();
			}	
		}
		
		playlist.clear();
		
		String path = AppData.GetInstance().GetPlaylistPath() + name + ".txt";
		File file = new File(path);
        if (file.exists())
        {
	        try
	        {
	        	int currentPos = 0;
	        	
	        	BufferedReader dataIO = new BufferedReader(
	        			new InputStreamReader(new FileInputStream(path), "UTF8"));
	        	String strLine;
	        	
	        	boolean good = true;	        	
	        	
	        	strLine = dataIO.readLine();
        		if (strLine != null)
				{
					// A header such as 3|45000 restores index 3 and 45000 ms; a header that does
					// not parse sets good false, so no items are read and the name is not
					// recorded.
					String[] parts = strLine.split("\\|");
			        
			        try
					{
						currentPlaylistIndex = Integer.parseInt(parts[0]);
						currentPos = Integer.parseInt(parts[1]);
					} 
					catch (Exception ex) 
					{
						AppData.GetInstance().Log("PlayerService.OpenPlaylist: Invalid header.", ex);
						good = false;
					}
				}

	        	if (good)
	        	{
		        	while (true)
		        	{
		        		strLine = dataIO.readLine();
		        		if (strLine == null)
		        		{
		        			// The name becomes the last-played playlist only after the whole file
		        			// is read, including a file with no item lines.
		        			AppData appd = AppData.GetInstance();
		        			appd.LastPlayedPlaylist = name;
		        			appd.Save();
		        			break;
		        		}
		        		else
		        		{
					        String[] parts = strLine.split("\\|");
		        			// Only lines that split into exactly two parts are added, so a
		        			// signature or path containing '|' leaves the line out.
		        			if( parts.length==2 )
		        			{
		        				AddToPlaylistWithoutSave(parts[0], parts[1]);
				        	}		        			
		        		}
		        	}
	        	}
	        	
	        	dataIO.close();
	        	
	        	lastPlaylistChanged = new Date();
	
	        	
	        	// The restored index is not range-checked; Start reads the item through
	        	// GetPlayItem, which wraps it, so 7 in a five-item list loads item 2. The position
	        	// is applied only if the index is still the one it was saved with.
	        	int currentTrack = currentPlaylistIndex;
	        	Start(false);	        	
	        	if (isPrepared)
	        	{
	        		if (currentTrack==currentPlaylistIndex)
	        		{
	        			if (GetDuration()>currentPos)
	        			{
	        				mPlayer.seekTo(currentPos);
	        			}
	        		}
	        	}
			} 
	        catch (Exception e) 
			{
	        	AppData.GetInstance().Log("PlayerService.OpenPlaylist", e);
			}
        }
	}
	
	/**
	 * Rewrites the active playlist's file in the format OpenPlaylist reads: the header with
	 * current index and player position in ms, then one line per item. Errors are only logged.
	 */
	private void SavePlaylist()
	{
		AppData appd = AppData.GetInstance();
		String path = appd.GetPlaylistPath() + appd.LastPlayedPlaylist + ".txt";
		try
		{					
			File file = new File(path);
			if (file.exists())
			{
				file.delete();
			}
			
			file.createNewFile();
	 
			FileOutputStream fos = new FileOutputStream(file);
			OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
			BufferedWriter buf = new BufferedWriter(osw);
			
			// The position comes from GetCurrentPosition, which needs mPlayer alive; with no
			// player it is written as 0.
			buf.append(currentPlaylistIndex + "|" + GetCurrentPosition());
			buf.newLine();
			
			for( int i=0; i<playlist.size(); i++ )
			{
				buf.append(playlist.get(i).GetSiteSignature() + "|" + playlist.get(i).GetFilePath());
				buf.newLine();
			}
			
			buf.close();
			osw.close();
			fos.close();
	
		}
		catch(Exception e)
		{
			AppData.GetInstance().Log("PlayerService.SavePlaylist", e);
		}
	}
	
	/**
	 * Renames a site signature across the open playlist, the other playlist files and the cache
	 * entries; identical strings skip the work, while the matching inside is case-insensitive.
	 */
	public void UpdateSignature(String oldSign, String newSign)
	{
		if (!oldSign.equals(newSign))
		{
			AppData appd = AppData.GetInstance();
			
			UpdateSignature_ActivePlaylists(appd, oldSign, newSign);
			UpdateSignature_OtherPlaylists(appd, oldSign, newSign);		
			appd.UpdateCacheSignature(oldSign, newSign);
		}
	}
	
	private void UpdateSignature_ActivePlaylists(AppData appd, String oldSign, String newSign)
	{		
		for (PlayItem pitm : playlist)
		{
			if (pitm.GetSiteSignature().equalsIgnoreCase(oldSign))
			{
				pitm.siteSignature = newSign;
			}
		}
		
		SavePlaylist();
	}
	
	/**
	 * Rewrites each playlist file other than the open one, replacing the signature part of
	 * matching lines; the header line is copied as read.
	 */
	private void UpdateSignature_OtherPlaylists(AppData appd, String oldSign, String newSign)
	{		
		ArrayList<String> playlists = appd.GetPlaylists();
		
		for (String list : playlists)
		{
			if (!list.equalsIgnoreCase(appd.LastPlayedPlaylist))
			{					
				String path = appd.GetPlaylistPath() + list + ".txt";
				
				ArrayList<String> lines = new ArrayList<String>();
				
				// read old signatures
				try
		        {		        	
		        	BufferedReader dataIO = new BufferedReader(
		        			new InputStreamReader(new FileInputStream(path), "UTF8"));
		        	String line;
		        	
		        	line = dataIO.readLine();
		        	if (line != null)
		        	{
		        		lines.add(line);
		        	}
		        	
					while( true )
		        	{
		        		line = dataIO.readLine();
		        		if( line==null )
		        		{
		        			break;
		        		}
		        		else
		        		{
					        String[] parts = line.split("\\|");
		        			if( parts.length==2 )
		        			{	
		        				// Lines that do not split into exactly two parts are not added to
		        				// lines, so they are absent when the file is written back.
		        				if( parts[0].equalsIgnoreCase(oldSign) )
		        				{
		        					lines.add(newSign + "|" + parts[1]);
		        				}
		        				else
		        				{
		        					lines.add(line);
		        				}
				        	}		        			
		        		}
		        	}
					
		        	dataIO.close();
				} 
		        catch (Exception ex) 
				{
		        	AppData.GetInstance().Log("PlayerService.UpdateSignature_OtherPlaylists: read", ex);
				}
				
				// save new signatures
				try
				{					
					File file = new File(path);
					if (file.exists())
					{
						file.delete();
					}
					
					file.createNewFile();
			 
					FileOutputStream fos = new FileOutputStream(file);
					OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
					BufferedWriter buf = new BufferedWriter(osw);
					
					for (String line : lines)
					{
						buf.append(line);
						buf.newLine();
					}
					
					buf.close();
					osw.close();
					fos.close();
			
				}
				catch(Exception e)
				{
					AppData.GetInstance().Log("PlayerService.UpdateSignature_OtherPlaylists: write", e);
				}
			}
		}
	}
	
	
	/**
	 * One playlist entry: a site signature and a path. Its status is not stored but derived from
	 * the bound QueueItem, the local or cache file name and the failed flag.
	 */
	public class PlayItem
	{
		public static final byte STATUS_VIRGIN = 1;
		public static final byte STATUS_QUEUED = 2;
		public static final byte STATUS_LOADING = 3;
		public static final byte STATUS_LOADED = 4;
		public static final byte STATUS_FAILED = 5;
		
		public static final byte PROTOCOL_FILE   = 0;
		public static final byte PROTOCOL_SMB    = 1;
		public static final byte PROTOCOL_HTTP   = 2;
		public static final byte PROTOCOL_FTP    = 3;
		
		
		private String siteSignature = "";
		private String filePath = "";
		/**
		 * Absolute path for file items, bare cache file name for remote ones; empty means nothing
		 * playable yet.
		 */
		private String localName = "";
		private boolean alreadyRead = false;
		private String lastReadName = "";
		/**
		 * Marks a failure found without a download, such as a missing local file, an unknown site
		 * or a file that would not prepare.
		 */
		private boolean isFailed = false;
		/**
		 * The download this item waits on; set by AddQueueItem and cleared when the download
		 * succeeds or is removed.
		 */
		private QueueItem queueItem = null;
		
		public PlayItem(String sign, String path)
		{
			siteSignature = sign;
			filePath = path;
		}
		
		public String GetSiteSignature()
		{
			return siteSignature;
		}
		
		public String GetFilePath()
		{
			return filePath;
		}
		
		/**
		 * Returns the last path segment, or, when ID3 is enabled and the item is loaded, artist
		 * and title from its ID3v2 tag. Tags are read once and the result kept in lastReadName. On
		 * a platform lacking MediaMetadataRetriever, Class.forName throws, the catch logs it and
		 * the file name is returned.
		 */
		@SuppressLint("NewApi")
		public String GetDisplayName()
	    {
			String filename = GetFilePath().substring(GetFilePath().lastIndexOf("/") + 1);

			try
	        {
				// tags are only read where MediaMetadataRetriever is available
				Class.forName("android.media.MediaMetadataRetriever");
				
				AppData appd = AppData.GetInstance();
				
		        if (appd.EnableID3)
		        {
		        	if (GetStatus() == STATUS_LOADED)
		        	{
		        		// alreadyRead is set after any attempt, so a file without readable tags is
		        		// not opened again on each call.
		        		if (!alreadyRead)
		        		{
				            String path = "";
				            if (GetProtocol() == PROTOCOL_FILE)
				            {
				            	path = localName;
				            }
				            else
				            {
				            	path = AppData.GetInstance().GetCachedFilePath(localName);
				            }
				            
				            
				            String titlesong = "";
				            String artist = "";
				            
				            boolean good = true;
				            ID3v24Tag v2tag = null;            
				            try
				            {
				    			// A file that is not an MP3, or that fails to parse, throws from
				    			// the cast or the read and is treated as having no tags.
				    			MP3File mp3 = (MP3File) AudioFileIO.read(new File(path));
				    			if (mp3.hasID3v2Tag())
				    			{
				    				v2tag = mp3.getID3v2TagAsv24();
				    			}
				    			else
				    			{
				    				good = false;
				    			}
				    		}
				            catch (Exception e1) 
				    		{
				    			good = false;
				    		}
				            
				            if( good )
				            {              
				            	try
					            { 
					            	artist = v2tag.getFirst("TPE1");
					            } 
					            catch (Exception e) 
					    		{
					            	// do nothing
					    		}
				            	
				            	try
					            { 
					            	titlesong = v2tag.getFirst("TIT2");
					            } 
					            catch (Exception e) 
					    		{
					            	// do nothing
					    		}                   
				            }
				
				            
				            // just read once
				            alreadyRead = true;
				            
				            
				            // file has no ID3
				            if ( (artist==null || artist.isEmpty()) && (titlesong == null || titlesong.isEmpty()) )
				            {					            	
				            	lastReadName = filename;
				            } 
				            
				            // file has ID3
				            else
				            {
				            	// A missing part is replaced by a placeholder string: artist X
				            	// without title gives "X - " and the unknown-title text, a title
				            	// alone gets the unknown-artist text before it.
				            	if (artist!=null && !artist.isEmpty())
				                {
				                	if (titlesong==null || titlesong.isEmpty())
					            	{
										titlesong = getResources().getString(R.string.strunknown_title);
					            	}					            	
								
				                	lastReadName = artist + " - " + titlesong;
									
				                	filename = lastReadName;
				    			}
				                else
				                {
				                	artist = getResources().getString(R.string.strunknown_artist);
									lastReadName = artist + " - " + titlesong;
				                	filename = lastReadName;
				            	}					            
				            }	
		        		}
		        		else
		        		{
		        			filename = lastReadName;
		        		}
		        	}
	        	}
	        }
			catch(Exception expID3)
			{
				AppData.GetInstance().Log("PlayerService.PlayItem.GetDisplayName", expID3);
			}
	        
	        return filename;
	    }

		/**
		 * False when no download is bound; otherwise the flag of the bound download's site
		 * configuration.
		 */
		public boolean IsUseAltUrl()
		{
			if( queueItem!=null )
			{
				return queueItem.GetSiteConfig().UseAltUrl;
			}
			else
			{
				return false;
			}
		}
		
		public int GetDownloadedSize()
		{
			if( queueItem == null )
			{
				return 0;
			}
			else
			{
				return queueItem.GetDownloadedSize();
			}
		}
		
		/**
		 * A bound download decides the status: waiting gives QUEUED, downloading gives LOADING,
		 * failed gives FAILED. Without one, a non-empty localName means LOADED before isFailed is
		 * considered, and neither means VIRGIN.
		 */
		public byte GetStatus()
		{
			byte i;
			
			if( queueItem == null )
			{
				if( localName.length()>0 )				
				{
					i = STATUS_LOADED;
				}
				else
				{
					if( isFailed )
					{
						i = STATUS_FAILED;
					}
					else
					{
						i = STATUS_VIRGIN;
					}
				}
			}
			else
			{
				if( queueItem.GetStatus() == QueueItem.STATUS_WAITING )
				{
					i = STATUS_QUEUED;
				}
				else if( queueItem.GetStatus() == QueueItem.STATUS_DOWNLOADING )
				{
					i = STATUS_LOADING;
				}
				else // download failed
				{
					i = STATUS_FAILED;
				}				
			}
			
			return i;
		}
		
		/**
		 * Decided by the signature's prefix, ignoring case; any other prefix gives -1, which Start
		 * treats like a cached remote item.
		 */
		public byte GetProtocol()
		{
			if( GetSiteSignature().toLowerCase(Locale.US).indexOf("file://")==0 )
			{
				return PROTOCOL_FILE;
			}
			else if( GetSiteSignature().toLowerCase(Locale.US).indexOf("ftp://")==0 )
			{
				return PROTOCOL_FTP;
			}
			else if( GetSiteSignature().toLowerCase(Locale.US).indexOf("http://")==0 )
			{
				return PROTOCOL_HTTP;
			}
			else if( GetSiteSignature().toLowerCase(Locale.US).indexOf("smb://")==0 )
			{
				return PROTOCOL_SMB;
			}			
			else
			{
				return -1;
			}
		}
		
		/**
		 * Recomputes localName from scratch. A file item is loaded if its path exists and failed
		 * otherwise; a remote item is bound to an existing download, or given its cache file name
		 * if that file exists. Returns true only when a stale cache entry was removed, telling the
		 * caller to save AppData.
		 */
		public boolean Verify()
		{
			boolean cacheChanged = false;
			
			localName = "";
			
			if (GetProtocol()==PROTOCOL_FILE)
			{
				String path = GetSiteSignature().substring("file://".length()) + GetFilePath();
				
				File file = new File(path);
				if (file.exists())
				{
					localName = path;
				}
				else
				{
					isFailed = true;
				}
			}
			else
			{
				queueItem = FindQueueItem(GetSiteSignature(), GetFilePath());
				if (queueItem == null)
				{
					AppData.CacheItem citm = AppData.GetInstance().FindCacheItem(GetSiteSignature(), GetFilePath());
					if (citm != null)
					{
						File file = new File(AppData.GetInstance().GetCachedFilePath(citm.LocalName));
						if (file.exists())
						{
							localName = citm.LocalName;
						}
						else
						{
							// The cache entry points at a file that is gone, so it is dropped and
							// the item stays virgin, to be downloaded again.
							AppData.GetInstance().RemoveCacheItem(citm);
							
							cacheChanged = true;
						}
					}
				}
			}
			
    		return cacheChanged;
		}
		
		/**
		 * Compares site and path ignoring case; it does not override equals, so indexOf, contains
		 * and remove on the lists here compare by identity.
		 */
		public boolean Equals(PlayItem i)
		{
			boolean sameHost = GetSiteSignature().equalsIgnoreCase(i.GetSiteSignature());
			boolean samePath = GetFilePath().equalsIgnoreCase(i.GetFilePath());
			return sameHost && samePath;
		}
	}
	
	
	
	
	public Date GetLastQueueItemsChanged()
    {
    	return lastQueueItemsChanged;
    }
	
    public int GetQueueItemsCount()
    {
    	return queueItems.size();
    }
    
    public QueueItem GetQueueItem(int index)
    {
    	return queueItems.get(index);
    }
    
    /**
     * Returns the first download whose site and path match, ignoring case, or null.
     */
    public QueueItem FindQueueItem(String ftpSignature, String ftpPath)
    {
    	for (QueueItem qitm : queueItems)
    	{
    		if (ftpSignature.equalsIgnoreCase(qitm.siteConfig.GetSignature()) && ftpPath.equalsIgnoreCase(qitm.filePath))
    		{
    			return qitm;
    		}
    	}
    	
    	return null;
    }

    /**
     * Creates a download unless a cache entry already covers the file, binds it to all playlist
     * items with that site and path, and starts downloads up to the connection limit.
     */
    public void AddQueueItem(AppData.SiteConfig ftpCfg, String ftpPath)
    {
		AppData.CacheItem citm = AppData.GetInstance().FindCacheItem(ftpCfg.GetSignature(), ftpPath);
		if (citm == null)
		{
    		QueueItem qitm = new QueueItem(ftpCfg, ftpPath);
    		queueItems.add(qitm);
    		
    		// bind corresponding PlayItems together
    		for (PlayItem pitm : playlist)
    		{
    			// Duplicate entries of the same file share one download, so it finishes or fails
    			// for all of them at once.
    			if (pitm.GetSiteSignature().equalsIgnoreCase(ftpCfg.GetSignature()) && pitm.GetFilePath().equalsIgnoreCase(ftpPath))
    			{
    				pitm.queueItem = qitm;
    			}
    		}
    		
    		lastQueueItemsChanged = new Date();
    		
    		StartDownload();
		}
    }
    
    /**
     * Only waiting or failed downloads are removed; a running one must first be aborted, which
     * sets it failed. Unbound items fall back to their own status, usually virgin.
     */
    public void RemoveQueueItem(QueueItem qitm)
    {
    	if( qitm.status == QueueItem.STATUS_WAITING || qitm.status == QueueItem.STATUS_FAILED )
    	{
    		// unbind corresponding PlayItems
    		for (int pi = 0; pi < GetPlayItemCount(); pi++)
    		{
    			PlayItem pitm = GetPlayItem(pi);
    			if (pitm.queueItem == qitm)
    			{
    				pitm.queueItem = null;
    			}
    		}
    		
    		queueItems.remove(qitm);
    		lastQueueItemsChanged = new Date();
    	}
    }
    
    /**
     * Only a failed download goes back to waiting; its items lose their failed flag, and
     * StartDownload runs it when a slot is free.
     */
    public void RetryQueueItem(QueueItem qitm)
    {
    	if( qitm.status == QueueItem.STATUS_FAILED )
    	{
    		qitm.status = QueueItem.STATUS_WAITING;
    		
    		// clear failed flag of corresponding PlayItems
    		for (int pi = 0; pi < GetPlayItemCount(); pi++)
    		{
    			PlayItem pitm = GetPlayItem(pi);
    			if (pitm.queueItem == qitm)
    			{
        			pitm.isFailed = false;
    			}
    		}    		
    		
    		StartDownload();
    	}
    }

    
    /**
     * Counts running downloads, then starts waiting ones in queue order until MaxFtpConnections
     * are counted; the local count rises at each start because the status changes only inside the
     * new thread.
     */
    private void StartDownload()
    {    	
    	int count = 0;
    	
    	for (QueueItem qitm : queueItems)
    	{
    		if (qitm.status == QueueItem.STATUS_DOWNLOADING)
    		{
    			count = count + 1;
    		}
    	}    	
    	
    	for (QueueItem qitm : queueItems)
    	{
    		if (count >= AppData.GetInstance().MaxFtpConnections)
    		{
    			break;
    		}
    		
    		if (qitm.status == QueueItem.STATUS_WAITING)
    		{
    			qitm.Start();
    			count = count + 1;
    		}    		
    	}
    }
    
    
    /**
     * One file to fetch from a configured site into the cache. The status moves from waiting to
     * downloading on its thread, and to failed or back to waiting on the main thread; on success
     * the item leaves queueItems.
     */
    public class QueueItem
    {
    	public static final byte STATUS_WAITING = 0;
		public static final byte STATUS_DOWNLOADING = 1;
		public static final byte STATUS_FAILED = 2;
		
		/**
		 * Written from both the download thread and the main thread.
		 */
		private byte status = STATUS_WAITING;
		
		private AppData.SiteConfig siteConfig;
		private String filePath;
		/**
		 * Bytes received in the current attempt, updated by the download thread and read for
		 * progress display; it is reset to 0 when the thread starts.
		 */
		private int downloadedSize = 0;
		
		/**
		 * The running download thread, or null when none; Abort and the thread's posted result
		 * clear it.
		 */
		private DownloadThread t;
		
		public AppData.SiteConfig GetSiteConfig()
		{
			return siteConfig;
		}
		
		public String GetFilePath()
		{
			return filePath;
		}
		
		public QueueItem(AppData.SiteConfig ftpCfg, String path)
		{
			siteConfig = ftpCfg;
			filePath = path;
		}
		
		public byte GetStatus()
		{
			return status;
		}
		
		public int GetDownloadedSize()
		{
			return downloadedSize;
		}		
		
		public void Start()
		{
			// A thread already started may not have marked the item downloading yet: a second
			// one would clear t, and the failure of the first could then never be reported.
			if (t != null) return;
			t = new DownloadThread(); 
			t.start();
		}
		
		
		/**
		 * Does nothing without a running thread. Otherwise tells the thread to stop, marks the
		 * download and its items failed, skips ahead if the current playing item is among them,
		 * and refills the lookahead and free download slots. The thread's own failure path also
		 * ends here, on the main thread.
		 */
		public void Abort()
		{
			if (t != null)
			{
				t.UserAbort();
				t = null;
				
				status = STATUS_FAILED;
				
				// mark corresponding PlayItems as failed
				for (int pi = 0; pi < GetPlayItemCount(); pi++)
				{
					PlayItem pitm = GetPlayItem(pi);
					if (pitm.queueItem == this)
					{
						pitm.isFailed = true;
						
						// Only the current item matters: while playing, Next moves to the
						// following one instead of waiting on a failed download.
						if (pi == currentPlaylistIndex)
						{
							if (isPlaying)
							{
								Next();
							}
						}
					}
				}
				
				CacheNext();
				
				StartDownload();
			}
		}
		
		/**
		 * Fetches the file under a fresh random cache name, retrying up to InternalRetryCount
		 * times with InternalRetryWait between attempts, deletes the partial file on failure and
		 * posts the outcome to the main looper.
		 */
		private class DownloadThread extends Thread
    	{
			private boolean userAbort = false;
			
			public void UserAbort()
            {
            	userAbort = true;
            }
			
			@Override
            public void run()
            { 
				// Runs only if still waiting; the status change marks the slot as used for
				// StartDownload's count.
				if (status == QueueItem.STATUS_WAITING)
				{
					status = QueueItem.STATUS_DOWNLOADING;
					
					downloadedSize = 0;
					
					boolean good = false;
					
					String localName = null;
	            	AppData appd = AppData.GetInstance();
	            	
					if( siteConfig!=null )
		        	{ 
		        		try
		            	{    		            		
			            	// The extension includes its dot; a path with no '.' makes substring
			            	// throw, which the catch below turns into a failed download.
			            	String ext = filePath.substring(filePath.lastIndexOf("."));

			            	// Two random numbers joined plus the extension; the loop draws again
			            	// until no file of that name exists in the cache.
			            	localName = Integer.valueOf(Lib.Random(999999999)).toString() + Integer.valueOf(Lib.Random(999999999)).toString() + ext;            	
			            	File f = new File(appd.GetCachedFilePath(localName));
			            	while (f.exists())
			            	{
			            		localName = Integer.valueOf(Lib.Random(999999999)).toString() + Integer.valueOf(Lib.Random(999999999)).toString() + ext;
			            		f = new File(appd.GetCachedFilePath(localName));
			            	}
			            	// The name is listed in DownloadingFiles before the file is created
			            	// and is removed only in the posted runnable, after the outcome is
			            	// handled.
			            	appd.DownloadingFiles.add(localName);
			            	f.createNewFile();
			            	
			            	
			            	
			            	// An abort before or after an attempt throws, leaving the loop through
			            	// the catch with good still false.
			            	for (int tryCount=0; tryCount<appd.InternalRetryCount; tryCount++)
			            	{
			            		if (userAbort) throw new Exception(getResources().getString(R.string.msg_user_aborted));
			            		
		            			// Any other protocol makes no transfer, so every attempt counts as
		            			// failed.
		            			if( GetSiteConfig().Protocol == AppData.SiteConfig.PROTOCOL_FTP )
		            			{
		            				good = FtpRun(localName);
						        } 
		            			else if( GetSiteConfig().Protocol == AppData.SiteConfig.PROTOCOL_SMB )
		            			{
		            				good = SmbRun(localName);
								} 
		            			else if( GetSiteConfig().Protocol == AppData.SiteConfig.PROTOCOL_DROPBOX )
		            			{
									good = DbxRun(localName);
		            			} 
		            			else if( GetSiteConfig().Protocol == AppData.SiteConfig.PROTOCOL_HTTP )
		            			{
									good = HttpRun(localName);
		            			} 
		            			else if( GetSiteConfig().Protocol == AppData.SiteConfig.PROTOCOL_GDRIVE )
		            			{
									good = GdriveRun(localName);
		            			} 
		            			
		            			if (userAbort) throw new Exception(getResources().getString(R.string.msg_user_aborted));
		            			
		            			// if successful, the main thread adds a new CacheItem to the list (below)
		            			if( good )
		    					{
			                		// means success
	    							break;
	    						}

		            			// cannot try too fast
		            			try
		            			{
		            				Thread.sleep(appd.InternalRetryWait);
	    						} 
		            			catch (Exception e) {}
			            	}
		            	}
		            	catch (Exception ex)
		            	{	    			
		            		AppData.GetInstance().Log("PlayerService.QueueItem.DownloadThread.run: before connect", ex);
		            	}	            
		        	}
					
		            
		            // localName stays null when there is no site configuration or the name was
		            // never chosen, and then there is no file to delete.
		            if( !good && localName!=null)
		            {
		            	File file = new File(appd.GetCachedFilePath(localName));
		            	if( file.exists() )
		            	{
		            		file.delete();
		            	}
					}        	
		            
					
					
					// After a user abort, Abort has already marked the items and freed the slot,
					// so nothing more is done here. The cache entry, the play items and the queue are
					// changed on the main thread only, so that no other thread walks them meanwhile.
					final boolean ok = good;
					// Copies for the runnable, which needs final values of the outcome and the
					// file name.
					final String name = localName;
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							if( !userAbort )
							{
								if( ok )
								{
									AppData.CacheItem i = appd.new CacheItem();
									i.Signature = siteConfig.GetSignature();
									i.FilePath = filePath;
									i.LocalName = name;
									i.AccessedMinute = Factory.GetTimeStamp();
									// Size in KB rounded: a 3,500,000 byte file gives 3417.97,
									// stored as 3418.
									i.SizeKB = Math.round(new File(appd.GetCachedFilePath(name)).length() / 1024f);
									appd.AddCacheItem(i);

									appd.Save();

									// bind corresponding PlayItems together
									for (int pi = 0; pi < GetPlayItemCount(); pi++)
									{
										PlayItem pitm = GetPlayItem(pi);
										// Matching by the bound object rather than by path, so
										// only items waiting on this download receive the file.
										if (pitm.queueItem == QueueItem.this)
										{
											pitm.localName = name;

											pitm.queueItem = null;

											// Only the current item is loaded at once, and played
											// only if the user wants playback; other items stay
											// loaded for later.
											if (pi == currentPlaylistIndex)
											{
												PlayerService.this.Start(isPlaying);
											}
										}
									}

									queueItems.remove(QueueItem.this);
									lastQueueItemsChanged = new Date();

									CacheNext();
									StartDownload();
								}
								else
								{
									// t is still set, so Abort goes through: it marks the items
									// failed, skips the current one while playing and starts
									// waiting downloads; t is cleared after.
									Abort(); // to refresh any failed play item
								}
								t = null;
							}
							// Runs even after a user abort, so the name never stays in
							// DownloadingFiles; it can be null when no name was chosen.
							appd.DownloadingFiles.remove(name);
						}
					});
				}
				
				
				else if( !userAbort )
				{
					// A thread that found the download no longer waiting exits and frees t, unless
					// an abort already cleared it.
					t = null;
				}
            }
			
        	/**
        	 * Downloads over FTP from HomePath plus "/" plus the item path, counting bytes for
        	 * progress; false when no connection is made or the transfer is refused or throws.
        	 */
        	private boolean FtpRun(String localName)
			{
				boolean good = false;
				
				AppData appd = AppData.GetInstance();
				
				FTPClient ftpClient = GetSiteConfig().ConnectFtp();
	        	if( ftpClient != null )
		    	{
	            	FileOutputStream fos = null;
	            	try
	            	{
		            	fos = new FileOutputStream(appd.GetCachedFilePath(localName));
		                
		                CountingOutputStream cos = new CountingOutputStream(fos)
		                {
		                    @Override
		                    protected void beforeWrite(int n)
		                    {
		                        super.beforeWrite(n);
		                        // super.beforeWrite adds n to the count, so getCount already
		                        // includes the block about to be written.
		                        downloadedSize = getCount();
		                    }
		                };	
		                
		                // The remote path is HomePath, then "/", then the item path.
		                // A refused file (e.g. a missing one) answers false and fails the try.
		                if (!ftpClient.retrieveFile(GetSiteConfig().HomePath + "/" + filePath, cos))
		                	throw new Exception(ftpClient.getReplyString());
	            		
	                	
	                	// Only fos is closed; the counting stream wraps it and holds nothing more
	                	// to flush.
	                	fos.flush();
	                	fos.close();
	                	
	                	good = true;
	            	}
	    			catch (Exception e)
		    		{
	        			AppData.GetInstance().Log("PlayerService.QueueItem.DownloadThread.FtpRun: streaming", e);
	        			try
		            	{
		            		fos.close();
		            	}
		            	catch( Exception ex2 )
		            	{
		        			AppData.GetInstance().Log("PlayerService.QueueItem.DownloadThread.FtpRun: fos.close();", ex2);
		            	}	            	
		    		}
		    	}
				
				try
		    	{
					GetSiteConfig().DisconnectFtp(ftpClient);
	        	}
	        	catch (Exception ex3)
		    	{
	        		AppData.GetInstance().Log("PlayerService.QueueItem.DownloadThread.run: ftpConfig.Disconnect", ex3);
		    	}
				return good;
			}
        	
        	
        	/**
        	 * Copies an SMB file into the cache in SmbReadBlockSize blocks and reports success
        	 * only if the bytes copied equal the remote length.
        	 */
        	private boolean SmbRun(String localName)
			{
				boolean good = false;
				
				AppData appd = AppData.GetInstance();
				SmbFileInputStream in = null;
				FileOutputStream out = null;
				
				try
	            {       
					SmbFile nodeSmbFile = GetSiteConfig().ConnectSmb(GetFilePath());
					
					// stream to file
					in = new SmbFileInputStream(nodeSmbFile);
					
					out = new FileOutputStream(appd.GetCachedFilePath(localName));
					
					byte[] b = new byte[appd.SmbReadBlockSize];
					int n;
					int tot = 0;
					// An abort ends the copy early, leaving tot short of the length so the attempt
					// counts as failed; an empty file reads -1 at once and 0 equals length 0.
					while ((n = in.read(b)) > 0 && !userAbort)
					{
						out.write(b, 0, n);	
						tot = tot + n;
						downloadedSize = tot;
					}
					
					in.close();
					out.close();
					
					if (tot == nodeSmbFile.length())
					{
						good = true;
					}
					else
					{
						good = false;
					}
	            } 
				catch(Exception ex)
				{
					AppData.GetInstance().Log("PlayerService.QueueItem.DownloadThread.SmbRun", ex);
				}       
				finally
				{
					IOUtils.closeQuietly(in, out);
				}
				
				return good;
			}
        	
        	
        	/**
        	 * Copies a file from the linked Dropbox account, at HomePath joined directly to the
        	 * item path, and succeeds only if the bytes copied equal the size the file info
        	 * reports. Without a linked account it returns false without trying.
        	 */
        	private boolean DbxRun(String localName)
			{
				boolean good = false;
				
				AppData appd = AppData.GetInstance();
				
				try
	            {       
					DbxAccountManager mDbxAcctMgr = DbxAccountManager.getInstance(getApplicationContext(),
																			      AppData.DROPBOX_APPKEY,
																			      AppData.DROPBOX_APPSECRET);
					
				    if (mDbxAcctMgr.hasLinkedAccount()) 
				    {
						DbxAccount dbxAcc = mDbxAcctMgr.getLinkedAccount();
						if (dbxAcc != null)
						{
							
							String filePath = GetSiteConfig().HomePath + GetFilePath();
							DbxPath dbxPath = new DbxPath(filePath);
							
							DbxFileSystem dbxFs = DbxFileSystem.forAccount(dbxAcc);
							DbxFileInfo finf = dbxFs.getFileInfo(dbxPath);
							DbxFile dbxFile = dbxFs.open(dbxPath);
							
							try
							{		
								// stream to file
								FileInputStream in = dbxFile.getReadStream();
																	
								FileOutputStream out = new FileOutputStream(appd.GetCachedFilePath(localName));									
								byte[] b = new byte[appd.FtpReadBlockSize];
								int n;
								int tot = 0;
								while ((n = in.read(b)) > 0 && !userAbort)
								{
									out.write(b, 0, n);						
									tot = tot + n;
									downloadedSize = tot;
								}
								
								in.close();
								out.close();
								
								if (tot == finf.size)
								{
									good = true;
								}
								else
								{
									good = false;
								}
							}
							catch (Exception ex)
							{
								AppData.GetInstance().Log("PlayerService.QueueItem.DownloadThread.DbxRun.read", ex);
							} 
							finally
							{
								dbxFile.close();
							}
						}
				    }
	            } 
				catch(Exception ex)
				{
					AppData.GetInstance().Log("PlayerService.QueueItem.DownloadThread.DbxRun", ex);
				}       
				
				return good;
			}
        	
        	// download media contents from Google Drive
        	private boolean GdriveRun(String localName)
			{
				// Looks up the file on Google Drive by parent folder and title, takes the first
				// match's download URL and size, and copies the content into the cache; success
				// needs the byte count to equal that size.
				boolean good = false;
				AppData appd = AppData.GetInstance();
				
				String downloadURL = "";
            	Long fileSize = 0L;
				
				try
	            {       
					// get service
					GoogleAccountCredential mGAccCredential = GoogleAccountCredential.usingOAuth2(
		    					getApplicationContext(), Collections.singleton(DriveScopes.DRIVE));                
		            mGAccCredential.setSelectedAccountName(GetSiteConfig().Host);
		            
					Drive mDrive = new Drive.Builder(
					        AndroidHttp.newCompatibleTransport(), new GsonFactory(), mGAccCredential)
					        .setApplicationName(getString(R.string.app_name)).build();
					
					// make query string and get contents 
					String querystr = "";
					String filePath = GetFilePath();
					
					if (filePath.length()>0)
					{
						// The path is split at its last '/': "/Music/a.mp3" gives folder "/Music"
						// and name "a.mp3", while "/a.mp3" gives an empty folder, searched as
						// root.
						int endIndex = filePath.lastIndexOf("/");
						String folderName = filePath.substring(0, endIndex);
						String fileName = filePath.substring(endIndex + 1);	
						String folderID;
						
						if (folderName.equals(""))
						{
							folderID = "root";
						}
						else
						{
							// Folder IDs come from the "FolderIdDB" preferences, keyed by folder
							// path; a folder with no stored ID gets the marker value and no
							// request is made.
							SharedPreferences FolderIdDB = getSharedPreferences("FolderIdDB", MODE_PRIVATE);
							folderID = FolderIdDB.getString(folderName, "ID_NOT_FOUND");
						}			
						
						// escape the name so quotes in it don't break the query
						String queryFileName = fileName.replace("\\", "\\\\").replace("'", "\\'");
						querystr = "trashed = false and \'" + folderID + "\' in parents and title = \'" + queryFileName + "\'";
						
					
						if (!folderID.equals("ID_NOT_FOUND"))
						{
							FileList folderList = mDrive.files().list().setQ(querystr).execute();
							
							if (folderList != null)
							{
								List<com.google.api.services.drive.model.File> fileList = folderList.getItems();
								Iterator<com.google.api.services.drive.model.File> it = fileList.iterator();	            	
				                // Only the first matching file is used; with no match the URL
				                // stays empty and the request below throws, failing the attempt.
				                while (it.hasNext())
				                {
				                	com.google.api.services.drive.model.File f = it.next();
				                	downloadURL = f.getDownloadUrl();
				                	fileSize = f.getFileSize();
				                	break;
				                }
				                
				                // get stream and save to file
								HttpRequest mReq = mDrive.getRequestFactory().buildGetRequest(
										new GenericUrl(downloadURL));
												
			                    InputStream in = mReq.execute().getContent();
			                    
			                    FileOutputStream out = new FileOutputStream(appd.GetCachedFilePath(localName));

								
			                    byte[] b = new byte[appd.FtpReadBlockSize];
			            		int n;
			            		int tot = 0;
								while ((n = in.read(b)) > 0 && !userAbort)
			                    {
									out.write(b, 0, n);	                        
			                        tot = tot + n;
									downloadedSize = tot;
			                    }
			                    
			                    in.close();
			            		out.close();
			            		
			            		if (tot == fileSize)
								{
									good = true;
								}
								else
								{
									good = false;
								}
							}
						}
					}
	            } 
				catch(Exception ex)
				{
					AppData.GetInstance().Log("PlayerService.QueueItem.DownloadThread.GDriveRun.read", ex);
				}       
				
				return good;
			}

			/**
			 * Fetches the item's URL from the site configuration and succeeds only on a 200 answer
			 * whose byte count equals the reported content length.
			 */
			private boolean HttpRun(String localName)
			{
				boolean good = false;

				AppData appd = AppData.GetInstance();
				HttpClient httpclient = null;
				BufferedInputStream in = null;
				FileOutputStream out = null;

				try
	            {   
					String ItemUrl = GetSiteConfig().HttpUrl(GetFilePath());
							
					httpclient = new DefaultHttpClient();
					// Only spaces are percent-encoded here; the rest of the URL is passed as built
					// by HttpUrl.
					HttpGet httpget = new HttpGet(ItemUrl.replaceAll(" ", "%20"));
					HttpResponse response = httpclient.execute(httpget);
					
					HttpEntity entity = response.getEntity();
			        // Only a 200 answer is the file; an error page such as a 404 fails the try.
			        if (entity != null && response.getStatusLine().getStatusCode() == 200) 
			        {			        	
			            long len = entity.getContentLength();
			            
			            InputStream inputStream = entity.getContent(); 
			            
			            // stream to file	
			            in = new BufferedInputStream(inputStream);
						
						out = new FileOutputStream(appd.GetCachedFilePath(localName));
						
						byte[] b = new byte[appd.HttpReadBlockSize];
						int n;
						int tot = 0;
						while ((n = in.read(b)) > 0 && !userAbort)
						{
							out.write(b, 0, n);	
							tot = tot + n;
							downloadedSize = tot;
						}
						
						in.close();
						out.close();
						
						// A transfer cut short, by abort or by the connection, ends with tot below
						// len and counts as failed.
						if (len == tot)
						{
							good = true;
						}
						else
						{
							good = false;
						}
			        }
	            } 
				catch(Exception ex)
				{
					AppData.GetInstance().Log("PlayerService.QueueItem.DownloadThread.HttpRun", ex);
				}       
				finally
				{
					// Shutting down the connection manager releases the connection whether or not
					// the copy succeeded; the streams are closed quietly after.
					if (httpclient != null) httpclient.getConnectionManager().shutdown();
					IOUtils.closeQuietly(in, out);
				}
				
				return good;
			}

    	}
    }
}
