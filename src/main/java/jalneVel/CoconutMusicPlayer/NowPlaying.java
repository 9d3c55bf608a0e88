/*
 * Shows the player's playlist as tappable rows, with a toolbar that opens other screens, transport
 * buttons, a seekable progress bar and an optional ad banner, all built in code and rebuilt when
 * the orientation changes. A background thread posts UpdateUi to the UI thread once a second.
 * UpdateUi reads the PlayerService obtained through PlayerServiceManager, syncs the rows to the
 * service's play items, highlights the current item and redraws the play button and progress. Edit
 * mode, stored as the visibility of the edit column, lets the user select rows and move, delete or
 * uncache them; each action calls the service and then UpdateUi at once. The autoJumpActive flag,
 * shared by the handlers and NodeLayout.SetActive, decides whether activating a row always scrolls
 * to it or only when it is not already visible.
 */
package jalneVel.CoconutMusicPlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Date;

import teq.common.Lib;

/**
 * Holds every view as a field so UpdateUi and the button handlers can reach them; each Init_View
 * call replaces all of them.
 */
public class NowPlaying extends Activity
{
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Routes the hardware volume keys to the music stream while this activity is in front,
        // rather than to the ringer.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Order matters: the service connection and the view fields must exist before the update
        // thread starts, because its first posted UpdateUi reads playerServiceManager, layList and
        // the other views.
        Init_Service();
        Init_View();
        Init_UpdateThread();
        
        // The flag is cleared before the intro activity is started, so later creations of this
        // activity skip the intro while AppData keeps the cleared value.
        if (AppData.GetInstance().IsFirstTime)
        {
        	AppData.GetInstance().IsFirstTime = false;    	
        	StartIntroActivity();
        }
    }
    
	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	@Override
	protected void onPause() 
	{   
		super.onPause();
	}

    @Override
    protected void onDestroy() 
    {
        // The ad view exists only when the banner was built. It is released before the service is
        // disconnected and the update loop is told to stop.
        if (adView != null)
        	adView.destroy();
      
        playerServiceManager.Disconnect();
        // exit only sets a flag; the thread still posts one more UpdateUi after it wakes from its
        // current sleep, then returns.
        updateUiThread.exit();
        
        super.onDestroy();
    }

    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
    {
        // In edit mode the back key leaves edit mode instead of finishing the activity; returning
        // true keeps the default handling from running.
        if (keyCode == KeyEvent.KEYCODE_BACK && IsEditMode())
        {
        	ToggleEdit();
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU && !IsEditMode())
        {
        	// Outside edit mode the menu key opens the same context menu as the More button, since
        	// that menu is registered on btnMore.
        	this.openContextMenu(this.btnMore);
        	return true;
        }
        
        return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		
		// The whole view tree is rebuilt for the new orientation. Init_View reassigns isPortrait
		// and every view field. The new list starts empty, so the next pass refills it.
		Init_View();		
		lastPlaylistUpdated = new Date(0);
	}

	private ScrollView scrollView;
	private ImageButton btnPlay;
	/**
	 * Holds one NodeLayout per play item, in playlist order; every loop that casts its children to
	 * NodeLayout relies on it holding nothing else.
	 */
	private LinearLayout layList;
	/**
	 * Not attached when created. UpdatePlaylist swaps it with layList inside scrollView when the
	 * list becomes empty, because a ScrollView hosts a single child.
	 */
	private TextView lblEmpty;
	private Button txtPlaylistName;
	/**
	 * Its visibility is the edit-mode state read by IsEditMode; its width is 0 outside edit mode
	 * and EditContWidth inside it.
	 */
	private LinearLayout layEditCont;
	private LinearLayout layCtrlCont;
	private ImageButton btnMore;	
	private View layToolCont;
	private TextView txtProgressBar;
	/**
	 * Track of the progress bar; UpdateUi sets txtProgressBar's width to a fraction of this view's
	 * width.
	 */
	private AbsoluteLayout layBarBg;
	private TextView txtProgressLbl;
	private UpdateUiThread updateUiThread;
	private AdView adView;
    /**
     * Set for the duration of an UpdateUi pass; a call that arrives while it is set returns
     * without doing anything.
     */
    private boolean isUiUpdating = false;
    /**
     * Height of the control bar in portrait and its width in landscape; Init_View makes it twice
     * EditContWidth.
     */
    private int CtrlContHeight;
    private int EditContWidth;
    /**
     * Row currently drawn as active; compared by reference in RefreshPlaylist so SetActive runs
     * only when the current item moves to another row.
     */
    private NodeLayout lastActiveNode = null;
    /**
     * Time of the last playlist sync. Starting at the epoch makes the first UpdateUi sync, and
     * onConfigurationChanged resets it for the same reason.
     */
    private Date lastPlaylistUpdated = new Date(0);    
    /**
     * True during timer-driven updates, which makes SetActive scroll to the active row every time.
     * Handlers that change the current item on a user action clear it around their UpdateUi call,
     * so the scroll then only happens when the row is not already visible with a row of margin.
     */
    private boolean autoJumpActive = true;
	
    private PlayerServiceManager playerServiceManager;	

	private void Init_Service()
    {
    	// Every user of GetService in this class checks the result for null before acting.
    	playerServiceManager = new PlayerServiceManager(this);
    	playerServiceManager.Connect();	        
    }    

    /**
     * Drives the once-a-second refresh: it posts UpdateUi to the UI thread, since views may only
     * be touched there, then sleeps for a second.
     */
    private class UpdateUiThread extends Thread
	{
		private boolean exiting = false;
		
		@Override
		public void run() 
		{
			while (true)
			{
				// runOnUiThread only queues the work, so this loop never waits for UpdateUi to
				// finish. An exception in a pass is logged, and the next tick tries again.
				runOnUiThread(new Runnable() 
		        {					
					@Override
					public void run() 
					{
						try {
							UpdateUi();
						} catch (Exception ex)
						{
							AppData.GetInstance().Log("NowPlaying.UpdateUiThread", ex);
						}
					}
				});
				
				// The flag is checked after posting, so the tick in progress still delivers its
				// update before the loop ends.
				if (exiting)
					return;
				
				try {
					// Interruption is ignored; the loop simply continues with the next tick.
					Thread.sleep(1000);
				} catch (Exception ex) {}
			}
		}
		
		public void exit()
		{
			exiting = true;
		}
	}

	private void Init_UpdateThread()
	{
        //for updating main ui:
		updateUiThread = new UpdateUiThread();
        // Started once per onCreate and stopped in onDestroy; a configuration change handled by
        // onConfigurationChanged leaves it running.
        updateUiThread.start();
	}    

	private void UpdateUi()
	{
		if (isUiUpdating)
			return;
        
        isUiUpdating = true;
				
		//update playlist:	
		PlayerService playerService = playerServiceManager.GetService();
		// Without a connected service, nothing on screen changes in this pass.
		if (playerService != null)
    	{
	    	boolean plChanged = false;
			// The rows are rebuilt only when the service reports a playlist change later than the
			// last sync. The timestamp is advanced even when UpdatePlaylist found nothing to
			// change.
			if (playerService.GetLastPlaylistChanged().after(lastPlaylistUpdated))
	    	{
	    		plChanged = UpdatePlaylist(playerService);
	    		lastPlaylistUpdated = new Date();
	    	}
	    	
	    	// When rows were added, removed or moved, highlighting and scrolling wait one second,
	    	// which gives the layout pass time to place the rows whose positions EnsureVisible
	    	// reads. The service is fetched again because it may be gone by then. Otherwise the
	    	// rows are refreshed at once.
	    	if (plChanged)
	    		layList.postDelayed(new Runnable() 
	    		{				
					@Override
					public void run() 
					{
						PlayerService ps = playerServiceManager.GetService();
						if (ps != null)
							RefreshPlaylist(ps);
					}
				}, 1000);
	    	else
	    		RefreshPlaylist(playerService);
	    	
	    	
	    	// Uses the plural template for more than one item and the singular one for 0 or 1; in
	    	// both, {0} becomes the playlist name and {1} the item count.
	    	if (playerService.GetPlayItemCount() > 1)
	    		txtPlaylistName.setText(getResources().getString(R.string.strplay_item_count_plural)
	    				.replace("{0}", playerService.GetActivePlaylistName())
	    				.replace("{1}", "" + playerService.GetPlayItemCount()));	    	
	    	else
	    		txtPlaylistName.setText(getResources().getString(R.string.strplay_item_count_singular)
	    				.replace("{0}", playerService.GetActivePlaylistName())
	    				.replace("{1}", "" + playerService.GetPlayItemCount()));
	    	
	    	//update play button:
	    	btnPlay.setImageResource(playerService.GetIsPlaying() ? 
	    			AppData.GetInstance().Skin_Icon_Pause : AppData.GetInstance().Skin_Icon_Play);
	    	
	    	// The background follows the same playing state as the icon above, so both switch
	    	// together.
	    	btnPlay.setBackgroundDrawable(playerService.GetIsPlaying() ? 
	    			Factory.GetPauseButtonDrawable(this) : Factory.GetPlayButtonDrawable(this));
	    	
	    	//update progressbar:
	    	if (playerService.GetDuration() <= 0)
	    	{
	    		// A duration of 0 or less hides the bar and its label, which also keeps the
	    		// fraction below from being computed with a zero divisor.
	    		txtProgressBar.setVisibility(View.INVISIBLE);
	    		txtProgressLbl.setVisibility(View.INVISIBLE);
	    	}
	    	else
	    	{
	    		txtProgressBar.setVisibility(View.VISIBLE);
	    		txtProgressLbl.setVisibility(View.VISIBLE);
	    		
	    		// Position and duration are both in milliseconds and shown as m:ss through
	    		// GetDurationDisplay.
	    		txtProgressLbl.setText(
	    				GetDurationDisplay(playerService.GetCurrentPosition()) + 
	    				" / " +
	    				GetDurationDisplay(playerService.GetDuration()));
	    		
	    		// The fill width is the played fraction of the track width. Example: position
	    		// 30000 ms of 120000 ms on a 400 px track gives 0.25 and a 100 px fill.
	    		float prec = 1.0f * playerService.GetCurrentPosition() / playerService.GetDuration();
		    	int bw = Math.round(layBarBg.getWidth() * prec);
		    	// Setting the changed params back on the view requests a new layout at the new
		    	// width.
		    	ViewGroup.LayoutParams lp = txtProgressBar.getLayoutParams();
		    	lp.width = bw;
		    	txtProgressBar.setLayoutParams(lp);
	    	}
    	}
        
        isUiUpdating = false;
	}
	
	/**
	 * Brings layList in line with the service's play items in three passes, matching rows to items
	 * by reference, and returns true when any row was added, removed or moved. Each pass scans
	 * both lists, so the cost grows with the square of the playlist length.
	 */
	private boolean UpdatePlaylist(PlayerService playerService)
	{
		boolean changed = false;
		
		//add nodes for new items:
		for (int i = 0; i < playerService.GetPlayItemCount(); i++)
    	{
    		// A missing row is inserted at its item's playlist position; the sort pass below
    		// corrects any offset left by rows removed afterwards.
    		PlayerService.PlayItem pitm = playerService.GetPlayItem(i);
    		
    		boolean found = false;
    		for (int j = 0; j < layList.getChildCount(); j++)    			
    			if (((NodeLayout)layList.getChildAt(j)).GetPlayItem() == pitm)    			
    			{
    				found = true;
    				break;
    			}
    		
    		if (!found)
    		{
    			NodeLayout node = new NodeLayout(this, pitm);
    			layList.addView(node, i);
    			
    			changed = true; 
    		}
    	}
	
    	//remove stale nodes:
    	ArrayList<NodeLayout> rem = new ArrayList<NodeLayout>();
		// Stale rows are collected first and removed after the scan, because removing inside the
		// index loop would skip the child that shifts into the freed slot.
		for (int j = 0; j < layList.getChildCount(); j++)
    	{
    		NodeLayout node = (NodeLayout)layList.getChildAt(j);
    		PlayerService.PlayItem pitm = node.GetPlayItem();
    		
    		boolean found = false;
    		for (int i = 0; i < playerService.GetPlayItemCount(); i++)    			
    		{
    			if (playerService.GetPlayItem(i) == pitm)
    			{
    				found = true;
    				break;
    			}
    		}
    		
    		if (!found)
    			rem.add(node);
    	}
    	
    	for (NodeLayout n : rem)
    		layList.removeView(n);
    	
    	// changed now covers both additions and removals; the sort pass may still set it.
    	if (changed || rem.size() > 0)
    		changed = true;
    	else
    		changed = false;
    	
    	//sort nodes:
		for (int i = 0; i < playerService.GetPlayItemCount(); i++)
		{
			// For each playlist position, the row holding that item is moved there if it sits
			// elsewhere. Example: items A,B,C with rows C,A,B: A moves to 0 giving A,C,B, then B
			// moves to 1 giving A,B,C, and C is already in place.
			PlayerService.PlayItem pitm = playerService.GetPlayItem(i);
    		NodeLayout node = null;
    		for (int j = 0; j < layList.getChildCount(); j++)
    		{
    			NodeLayout n = (NodeLayout)layList.getChildAt(j);
    			if (n.GetPlayItem() == pitm)
    			{
    				node = n;
    				break;
    			}
    		}
    		
			if (node != null && layList.indexOfChild(node) != i)
    		{
				layList.removeView(node);
    	    	layList.addView(node, i);
    	    	
    	    	changed = true;
    		}
		}
		
    	//set lblEmpty visibility:
    	if (layList.getChildCount() == 0)
    	{
    		// The swap runs only in the direction needed: layList leaves the scroll view for
    		// lblEmpty when the list empties and comes back when items return, so the two never
    		// sit in the single-child ScrollView together.
    		if (scrollView.indexOfChild(layList) >= 0)
    		{
    			scrollView.removeView(layList);
    			scrollView.addView(lblEmpty);
    		}
    	}
    	else if (scrollView.indexOfChild(lblEmpty) >= 0)	
    	{
    		scrollView.removeView(lblEmpty);
    		scrollView.addView(layList);
    	}
    	
    	return changed;
	}
	
	/**
	 * Updates every row's text and status icon, then activates the row at the service's current
	 * index. An already active row is left as it is, so the scroll in SetActive happens once per
	 * change of current item rather than every second.
	 */
	private void RefreshPlaylist(PlayerService playerService)
	{		
		for (int j = 0; j < layList.getChildCount(); j++)
		{
			NodeLayout node = (NodeLayout)layList.getChildAt(j);
			node.RefreshDisplay();
			
			// A row's index in layList equals its playlist index because UpdatePlaylist keeps the
			// rows in playlist order.
			if (j == playerService.GetCurrentPlaylistIndex())
			{
				if (lastActiveNode != node)
	    		{
	    			node.SetActive(true, lastActiveNode);	    			
	    			lastActiveNode = node;
	    		}
	    	}
		}
	}
	
	/**
	 * Formats milliseconds as minutes and two-digit seconds, rounding to the nearest second first.
	 * Examples: 125400 rounds to 125 s, which is 2 min and 5 s, printed 2:05; 59600 rounds to 60 s
	 * and prints 1:00; 9600 prints 0:10.
	 */
	private String GetDurationDisplay(int t)
	{
		int sec = Math.round(t * 0.001f);
		int min = (int)Math.floor(sec / 60f);
		if (min > 0)
			sec = sec % 60;
		
		String s;
		if (sec < 10)
			s = "0" + sec;
		else
			s = "" + sec;
		
		return min + ":" + s;
	}

	/**
	 * Assigned by Init_View from the display size; every builder method reads it, so it must be
	 * set before they run.
	 */
	private boolean isPortrait = true;
	
	private void Init_View()
	{
		//determine orientation:
    	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
    	// A square display counts as landscape, since the width must be strictly smaller than the
    	// height.
    	isPortrait = display.getWidth() < display.getHeight(); 
		
    	EditContWidth = Lib.GetPx(this, 50);
        // The edit column and the control bar scale with the screen's short side, a seventh of it.
        // Example: a 720 px wide portrait screen gives EditContWidth 103 and CtrlContHeight 206.
        if (isPortrait)
        	EditContWidth = Math.round(getWindowManager().getDefaultDisplay().getWidth() / 7.0f);
        else
        	EditContWidth = Math.round(getWindowManager().getDefaultDisplay().getHeight() / 7.0f);
		
    	CtrlContHeight = EditContWidth * 2;
    	
    	// The root is set as the content view before its children are added; calling Init_View
    	// again replaces every view.
    	RelativeLayout rootView = new RelativeLayout(this);
    	rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    	rootView.setBackgroundColor(AppData.GetInstance().Skin_ContentBackgroundColor);    	
    	
    	setContentView(rootView);
    	
    	layToolCont = GetToolbarContainer();
    	rootView.addView(layToolCont);
    	
    	View layContentCont = GetContentContainer();
    	rootView.addView(layContentCont);

    	layCtrlCont = GetControlContainer();
    	rootView.addView(layCtrlCont);
    	
    	// The ids exist so the RelativeLayout rules below can refer to these siblings; they only
    	// need to differ within the same parent.
    	layToolCont.setId(11);
    	layContentCont.setId(12);
    	layCtrlCont.setId(13);
    	
    	RelativeLayout.LayoutParams layToolContLay;
        // Portrait stacks toolbar, content and controls from top to bottom; landscape places them
        // from left to right, with the controls CtrlContHeight wide.
        if (isPortrait)
        {
        	layToolContLay = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        	layToolContLay.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
        else
        {
        	layToolContLay = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
        	layToolContLay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        layToolCont.setLayoutParams(layToolContLay);
        
        RelativeLayout.LayoutParams layContentContLay = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        // The content fills whatever space the toolbar and the control bar leave between them.
        if (isPortrait) 
        {
        	layContentContLay.addRule(RelativeLayout.BELOW, layToolCont.getId());
        	layContentContLay.addRule(RelativeLayout.ABOVE, layCtrlCont.getId());
        }
        else 
        {
        	layContentContLay.addRule(RelativeLayout.RIGHT_OF, layToolCont.getId());
        	layContentContLay.addRule(RelativeLayout.LEFT_OF, layCtrlCont.getId());
        }
        
        layContentCont.setLayoutParams(layContentContLay);
        
        RelativeLayout.LayoutParams layCtrlContLay;
        if (isPortrait)
        {
        	layCtrlContLay = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, CtrlContHeight);
        	layCtrlContLay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        else
        {
        	layCtrlContLay = new RelativeLayout.LayoutParams(CtrlContHeight, ViewGroup.LayoutParams.FILL_PARENT);	
        	layCtrlContLay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        
        layCtrlCont.setLayoutParams(layCtrlContLay);        
	}
	
	/**
	 * Builds the strip of five buttons that open other activities. Weights divide the width in
	 * portrait and the height in landscape: the first three buttons get weight 2 and the last two
	 * weight 1, so out of a total of 8 the wide ones take a quarter each and the narrow ones an
	 * eighth.
	 */
	private View GetToolbarContainer()
    {
    	// 40 dp converted to pixels gives the strip its fixed thickness.
    	int dpbtnSize = Lib.GetPx(this, 40);
    	
    	LinearLayout.LayoutParams btnLay1;
    	LinearLayout.LayoutParams btnLay2;
    	// The size along the strip is 0 so that the weights alone divide the space.
    	if (isPortrait)
    	{
    		btnLay1 = new LinearLayout.LayoutParams(0, dpbtnSize, 1.0f);
    		btnLay2 = new LinearLayout.LayoutParams(0, dpbtnSize, 2.0f);
    	}
    	else
    	{
    		btnLay1 = new LinearLayout.LayoutParams(dpbtnSize, 0, 1.0f);
    		btnLay2 = new LinearLayout.LayoutParams(dpbtnSize, 0, 2.0f);
    	}
    	    	
    	LinearLayout layToolCont = new LinearLayout(this);
    	layToolCont.setOrientation(isPortrait ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        
        ImageButton btnAlarm = new ImageButton(this);
		btnAlarm.setLayoutParams(btnLay2);
		btnAlarm.setImageResource(AppData.GetInstance().Skin_Icon_Alarm);
		btnAlarm.setScaleType(ScaleType.FIT_CENTER);
		btnAlarm.setBackgroundDrawable(Factory.GetSpecialButtonDrawable(this));
		btnAlarm.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				StartAlarmSettingsActivity();
			}
		});
		layToolCont.addView(btnAlarm);	
    	
		ImageButton btnBrowse = new ImageButton(this);
		btnBrowse.setLayoutParams(btnLay2);
		btnBrowse.setImageResource(AppData.GetInstance().Skin_Icon_Browse);
		btnBrowse.setScaleType(ScaleType.FIT_CENTER);
		btnBrowse.setBackgroundDrawable(Factory.GetSpecialButtonDrawable(this));
		btnBrowse.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				StartBrowseActivity();
			}
		});
		layToolCont.addView(btnBrowse);
		
    	ImageButton btnQueue = new ImageButton(this);
		btnQueue.setLayoutParams(btnLay2);
		btnQueue.setImageResource(AppData.GetInstance().Skin_Icon_Queue);
		btnQueue.setScaleType(ScaleType.FIT_CENTER);
		btnQueue.setBackgroundDrawable(Factory.GetSpecialButtonDrawable(this));
		btnQueue.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				StartQueueActivity();
			}
		});
		layToolCont.addView(btnQueue);
		
    	ImageButton btnSettings = new ImageButton(this);
		btnSettings.setLayoutParams(btnLay1);
		btnSettings.setImageResource(AppData.GetInstance().Skin_Icon_Settings);
		btnSettings.setScaleType(ScaleType.FIT_CENTER);
		btnSettings.setBackgroundDrawable(Factory.GetSpecialButtonDrawable(this));
		btnSettings.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				StartSettingsActivity();
			}
		});
		layToolCont.addView(btnSettings);		
		
    	ImageButton btnHelp = new ImageButton(this);
		btnHelp.setLayoutParams(btnLay1);
		btnHelp.setImageResource(AppData.GetInstance().Skin_Icon_Help);
		btnHelp.setScaleType(ScaleType.FIT_CENTER);
		btnHelp.setBackgroundDrawable(Factory.GetSpecialButtonDrawable(this));
		btnHelp.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				StartHelpActivity();
			}
		});
		layToolCont.addView(btnHelp);
		
		return layToolCont;
    }
	
    /**
     * Stacks, inside one RelativeLayout, the playlist name button at the top, the progress bar at
     * the bottom, the ad container just above the bar, and the list filling the space between the
     * name and the ad.
     */
    private View GetContentContainer()
    {
    	RelativeLayout lay01 = new RelativeLayout(this);
    	lay01.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	    
    	txtPlaylistName = new Button(this);
    	txtPlaylistName.setText("");    	
    	txtPlaylistName.setBackgroundDrawable(Factory.GetSpecialButtonDrawable(this));    	
    	txtPlaylistName.setTextColor(AppData.GetInstance().Skin_SpecialButtonTextColor);
    	// Marquee truncation keeps long names on one line; TextView animates it only while the
    	// view is selected or focused.
    	txtPlaylistName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
    	txtPlaylistName.setSingleLine(true);    	
    	// Tapping the name opens the playlists activity, except in edit mode, where the list is
    	// being changed.
    	txtPlaylistName.setOnClickListener(new OnClickListener()
	    {		
			@Override
			public void onClick(View v) 
			{
	    		if (!IsEditMode())
	    			StartPlaylistsActivity();
			}
	    });
    	lay01.addView(txtPlaylistName);
    	
	    View layListCont = GetListContainer();
	    lay01.addView(layListCont);
	    
	    View layBarCont = GetProgressBarContainer();
	    lay01.addView(layBarCont);
	    
	    View layAd = GetAdContainer();
	    lay01.addView(layAd);
	    
	    // These ids let the rules below anchor the list between the name button and the ad
	    // container.
	    txtPlaylistName.setId(301);
	    layListCont.setId(302);
	    layBarCont.setId(303);
	    layAd.setId(304);
	    
	    RelativeLayout.LayoutParams txtPlaylistNameLay = 
	    		new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, Lib.GetPx(this, 35));
	    txtPlaylistNameLay.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    txtPlaylistName.setLayoutParams(txtPlaylistNameLay);
	    
	    RelativeLayout.LayoutParams layListContLay = 
	    		new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);	    
	    layListContLay.addRule(RelativeLayout.BELOW, txtPlaylistName.getId());
	    layListContLay.addRule(RelativeLayout.ABOVE, layAd.getId());
	    layListCont.setLayoutParams(layListContLay);
	    	    
	    RelativeLayout.LayoutParams layAdLay = 
	    		new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);	    
	    layAdLay.addRule(RelativeLayout.ABOVE, layBarCont.getId());
	    layAd.setLayoutParams(layAdLay);	    

	    RelativeLayout.LayoutParams layBarContLay = 
	    		new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    layBarContLay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    layBarCont.setLayoutParams(layBarContLay);
	    
		return lay01;   	
    }
	
    /**
     * Puts the scroll view with the rows on the left and the edit column on the right. The edit
     * column starts invisible and 0 wide, so the list takes the full width until ToggleEdit widens
     * the column.
     */
    private View GetListContainer()
    {
    	RelativeLayout lay01 = new RelativeLayout(this);
    	lay01.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    	lay01.setGravity(Gravity.RIGHT);

    	scrollView = new ScrollView(this);
    	scrollView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
    	scrollView.setScrollbarFadingEnabled(false);
    	lay01.addView(scrollView);
    	
    	layList = new LinearLayout(this);
    	layList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	layList.setOrientation(LinearLayout.VERTICAL);
    	// Adds 50 dp of space below the last row so it can be scrolled clear of the bottom edge.
    	layList.setPadding(0, 0, 0, Lib.GetPx(this, 50));
    	scrollView.addView(layList);
    	
    	// Shown in place of layList by UpdatePlaylist; the top padding pushes the message down
    	// from the top of the scroll area.
    	lblEmpty = new TextView(this);
    	lblEmpty.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	lblEmpty.setPadding(0, Lib.GetPx(this, 100), 0, 0);
    	lblEmpty.setGravity(Gravity.CENTER);
    	lblEmpty.setText(getResources().getString(R.string.msg_lblempty));
    	
    	// Each of the eight buttons below has height 0 and weight 100, so they split the column's
    	// height equally.
    	layEditCont = new LinearLayout(this);
    	layEditCont.setOrientation(LinearLayout.VERTICAL);
    	layEditCont.setVisibility(View.INVISIBLE);
    	layEditCont.setGravity(Gravity.CENTER);
    	lay01.addView(layEditCont);
    	    	
    	ImageButton btnSelectAll = new ImageButton(this);
    	btnSelectAll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 100f));
    	btnSelectAll.setBackgroundDrawable(Factory.GetSpecialButtonDrawable(this));
    	btnSelectAll.setImageResource(AppData.GetInstance().Skin_Icon_SelectAll);
    	btnSelectAll.setScaleType(ScaleType.FIT_CENTER);
        btnSelectAll.setOnClickListener(new OnClickListener() 
	    	{
				@Override
				public void onClick(View arg0) 
				{
					// Select all marks every row and unselects nothing.
					for (int j = 0; j < layList.getChildCount(); j++)
					{
						NodeLayout node = (NodeLayout)layList.getChildAt(j);
						node.Select();
					}
				}		
			});
    	layEditCont.addView(btnSelectAll);
    	
    	ImageButton btnSelectInvert = new ImageButton(this);
    	btnSelectInvert.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 100f));
    	btnSelectInvert.setBackgroundDrawable(Factory.GetSpecialButtonDrawable(this));
    	btnSelectInvert.setImageResource(AppData.GetInstance().Skin_Icon_SelectInvert);
    	btnSelectInvert.setScaleType(ScaleType.FIT_CENTER);
        btnSelectInvert.setOnClickListener(new OnClickListener() 
	    	{
				@Override
				public void onClick(View arg0) 
				{
					// Invert flips each row's own selection state.
					for (int j = 0; j < layList.getChildCount(); j++)
					{
						NodeLayout node = (NodeLayout)layList.getChildAt(j);
						if (node.IsSelected())
							node.Unselect();
						else
							node.Select();
					}
				}		
			});
    	layEditCont.addView(btnSelectInvert);
    	
    	ImageButton btnMvTop = new ImageButton(this);
    	btnMvTop.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 100f));
    	btnMvTop.setBackgroundDrawable(Factory.GetSpecialButtonDrawable(this));
    	btnMvTop.setImageResource(AppData.GetInstance().Skin_Icon_MvTop);
    	btnMvTop.setScaleType(ScaleType.FIT_CENTER);
    	btnMvTop.setOnClickListener(new OnClickListener() 
	    	{
				@Override
				public void onClick(View arg0) 
				{
			    	// Collects the selected items in list order, asks the service to move them to
			    	// the top, refreshes, and scrolls back to the start of the list.
			    	PlayerService ps = playerServiceManager.GetService();
			    	if (ps != null)
			    	{
				    	ArrayList<PlayerService.PlayItem> rem = new ArrayList<PlayerService.PlayItem>();
						for (int j = 0; j < layList.getChildCount(); j++)
    					{
    						NodeLayout node = (NodeLayout)layList.getChildAt(j);
    						if (node.IsSelected())    							
    							rem.add(node.GetPlayItem());
    					}
    					
    					ps.MoveTopPlaylist(rem);					
    					UpdateUi();
    					
    					scrollView.scrollTo(0, 0);
			    	}
				}		
			});    	
    	layEditCont.addView(btnMvTop);
    	
    	ImageButton btnMvUp = new ImageButton(this);
    	btnMvUp.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 100f));
    	btnMvUp.setBackgroundDrawable(Factory.GetSpecialButtonDrawable(this));
    	btnMvUp.setImageResource(AppData.GetInstance().Skin_Icon_MvUp);
    	btnMvUp.setScaleType(ScaleType.FIT_CENTER);
    	btnMvUp.setOnClickListener(new OnClickListener() 
	    	{
				@Override
				public void onClick(View arg0) 
				{		
			    	PlayerService ps = playerServiceManager.GetService();
			    	if (ps != null)
			    	{
				    	// Remembers the first selected row so the view can follow it after the
				    	// move. The scroll is posted so it runs after the work already queued on
				    	// the UI thread, and it uses the bottom-anchored mode of EnsureVisible,
				    	// only if the row is not already visible with a row of margin.
				    	NodeLayout firstNode = null;
				    	ArrayList<PlayerService.PlayItem> rem = new ArrayList<PlayerService.PlayItem>();
						for (int j = 0; j < layList.getChildCount(); j++)
    					{
    						NodeLayout node = (NodeLayout)layList.getChildAt(j);
    						if (node.IsSelected())
    						{    							
    							rem.add(node.GetPlayItem());
    							
    							if (firstNode == null)
    								firstNode = node;
    						}
    					}
    					
    					ps.MoveUpPlaylist(rem);
    					UpdateUi();
    					
    					if (firstNode != null)
    					{
    						final NodeLayout fnode = firstNode;
    						layList.post(new Runnable()
	    					{
								@Override
								public void run() 
								{
									fnode.EnsureVisible(false, true);
								}
							});
    					}
			    	}
				}		
			});    	
    	layEditCont.addView(btnMvUp);
    	
    	ImageButton btnMvDn = new ImageButton(this);
    	btnMvDn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 100f));
    	btnMvDn.setBackgroundDrawable(Factory.GetSpecialButtonDrawable(this));
    	btnMvDn.setImageResource(AppData.GetInstance().Skin_Icon_MvDn);
    	btnMvDn.setScaleType(ScaleType.FIT_CENTER);
    	btnMvDn.setOnClickListener(new OnClickListener() 
	    	{
				@Override
				public void onClick(View arg0) 
				{
			    	PlayerService ps = playerServiceManager.GetService();
			    	if (ps != null)
			    	{
			    		// Keeps the last selected row, then scrolls to it with the top-anchored
			    		// mode of EnsureVisible, again posted and only when the row is not already
			    		// comfortably visible.
			    		NodeLayout lastNode = null;
			        	ArrayList<PlayerService.PlayItem> rem = new ArrayList<PlayerService.PlayItem>();
						for (int j = 0; j < layList.getChildCount(); j++)
    					{
    						NodeLayout node = (NodeLayout)layList.getChildAt(j);
    						if (node.IsSelected()) 
    						{
    							rem.add(node.GetPlayItem());
    							
    							lastNode = node;
    						}
    					}
    					
    					ps.MoveDownPlaylist(rem);
    					UpdateUi();
    					
    					if (lastNode != null)
    					{
    						final NodeLayout lnode = lastNode;
    						layList.post(new Runnable()
	    					{
								@Override
								public void run() 
								{
									lnode.EnsureVisible(true, true);
								}
							});
    					}
			    	}
				}		
			});
    	layEditCont.addView(btnMvDn);

    	ImageButton btnMvBottom = new ImageButton(this);
    	btnMvBottom.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 100f));
    	btnMvBottom.setBackgroundDrawable(Factory.GetSpecialButtonDrawable(this));
    	btnMvBottom.setImageResource(AppData.GetInstance().Skin_Icon_MvBottom);
    	btnMvBottom.setScaleType(ScaleType.FIT_CENTER);
    	btnMvBottom.setOnClickListener(new OnClickListener() 
	    	{
				@Override
				public void onClick(View arg0) 
				{
			    	PlayerService ps = playerServiceManager.GetService();
			    	if (ps != null)
			    	{
				    	ArrayList<PlayerService.PlayItem> rem = new ArrayList<PlayerService.PlayItem>();
						for (int j = 0; j < layList.getChildCount(); j++)
    					{
    						NodeLayout node = (NodeLayout)layList.getChildAt(j);
    						if (node.IsSelected()) 
    							rem.add(node.GetPlayItem());
    					}
    					
    					// After the move to the bottom, scrolls to the list's full height, which
    					// ScrollView clamps to its last valid position.
    					ps.MoveBottomPlaylist(rem);					
    					UpdateUi();
    					
    					scrollView.scrollTo(0, layList.getHeight());
			    	}
				}		
			});
    	layEditCont.addView(btnMvBottom);
    	
    	ImageButton btnDelete = new ImageButton(this);
    	btnDelete.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 100f));
    	btnDelete.setBackgroundDrawable(Factory.GetSpecialButtonDrawable(this));
    	btnDelete.setImageResource(R.drawable.edit_delete);
    	btnDelete.setScaleType(ScaleType.FIT_CENTER);
    	btnDelete.setOnClickListener(new OnClickListener() 
	    	{
				@Override
				public void onClick(View arg0)
				{
			    	PlayerService ps = playerServiceManager.GetService();
			    	if (ps != null)
			    	{
				    	ArrayList<PlayerService.PlayItem> rem = new ArrayList<PlayerService.PlayItem>();
						for (int j = 0; j < layList.getChildCount(); j++)
    					{
    						NodeLayout node = (NodeLayout)layList.getChildAt(j);
    						if (node.IsSelected()) 
    							rem.add(node.GetPlayItem());
    					}
    					
    					// Nothing is sent to the service when no row is selected; autoJumpActive
    					// is false only for the synchronous part of the refresh.
    					if (rem.size() > 0)
    					{
    						ps.RemoveFromPlaylist(rem);
    						
    						autoJumpActive = false;
    						UpdateUi();
    						autoJumpActive = true;
    					}
			    	}
				}		
			});
    	layEditCont.addView(btnDelete);
    	
    	ImageButton btnClearCache = new ImageButton(this);
    	btnClearCache.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 100f));
    	btnClearCache.setBackgroundDrawable(Factory.GetSpecialButtonDrawable(this));
    	btnClearCache.setImageResource(R.drawable.edit_deletecache);
    	btnClearCache.setScaleType(ScaleType.FIT_CENTER);
    	btnClearCache.setOnClickListener(new OnClickListener() 
	    	{
				@Override
				public void onClick(View arg0) 
				{
					// The dialog cannot be dismissed with back or an outside touch; only its two
					// buttons close it.
					String msg = getResources().getString(R.string.msg_delete_cache);
					
	    			AlertDialog.Builder builder = new AlertDialog.Builder(NowPlaying.this);
	    			builder.setMessage(msg)
    					   .setCancelable(false)
    					   .setPositiveButton(getResources().getString(R.string.btndelete), new DialogInterface.OnClickListener() {
    					       public void onClick(DialogInterface dialog, int id)
    					       {
    					    	   // found records whether any row was selected, loaded or not;
    					    	   // only then are AppData saved and the screen refreshed.
    					    	   boolean found = false;
    					    	   PlayerService ps = playerServiceManager.GetService();
    					    	   if (ps != null)
    					    	   {
    						    	   for (int j = 0; j < layList.getChildCount(); j++)
    	    	    					{
    	    	    						NodeLayout node = (NodeLayout)layList.getChildAt(j);
    	    	    						if (node.IsSelected())
    	    	    						{
    	    	    							// only loaded items have a cache entry
    	    	    							if (node.GetPlayItem().GetStatus() == PlayerService.PlayItem.STATUS_LOADED)
    	    	    							{
    	    	    								// The cache entry is looked up by the item's site
    	    	    								// signature and file path; only a row whose entry
    	    	    								// exists has it removed and its item verified.
    	    	    								AppData.CacheItem citm = 
    	    	    										AppData.GetInstance().FindCacheItem(node.GetPlayItem().GetSiteSignature(), node.GetPlayItem().GetFilePath());
    	    	    								if (citm != null)
    	    	    								{
    	    	    									AppData.GetInstance().RemoveCacheItem(citm);
    	    	    									node.GetPlayItem().Verify();    	    	    									
    	    	    								}
    	    	    							}
    	    	    							
    	    	    							found = true;
    	    	    						}
    	    	    					}
    						    	   
    					    	   }
    					    	   
					    		   if (found)
					    		   {
					    			   AppData.GetInstance().Save();
					    			   UpdateUi();
					    		   }
    					       }
    			           })
    			            .setNegativeButton(getResources().getString(R.string.btncancel), new DialogInterface.OnClickListener() {
	    			           public void onClick(DialogInterface dialog, int id) {
	    			                dialog.cancel();
	    			           }
	    			    });
	    			AlertDialog alert = builder.create();
	    			alert.show();
				}		
			});
    	layEditCont.addView(btnClearCache);
    	
    	layEditCont.setId(201);
    	scrollView.setId(202);
    	
    	// The scroll view ends at the edit column's left edge, so widening the column narrows the
    	// list.
    	RelativeLayout.LayoutParams scrollViewLay = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    	scrollViewLay.addRule(RelativeLayout.LEFT_OF, layEditCont.getId());    
        scrollView.setLayoutParams(scrollViewLay);
    
        RelativeLayout.LayoutParams layEditContLay = new RelativeLayout.LayoutParams(0, ViewGroup.LayoutParams.FILL_PARENT);
        layEditContLay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	layEditCont.setLayoutParams(layEditContLay);
    		
		return lay01;
    }
	
	/**
	 * Builds the seekable progress bar: an AbsoluteLayout track, a fill view whose width UpdateUi
	 * sets, and a centred label drawn on top.
	 */
	private View GetProgressBarContainer()
    {
  	    LinearLayout layBarCont = new LinearLayout(this);
  	    layBarCont.setOrientation(LinearLayout.HORIZONTAL);
  	    
	    layBarBg = new AbsoluteLayout(this);
	    layBarBg.setLayoutParams(new ViewGroup.LayoutParams(
	    		ViewGroup.LayoutParams.FILL_PARENT, Lib.GetPx(this, 30)));
	    layBarBg.setBackgroundResource(AppData.GetInstance().Skin_ProgressBarBgResId);
	    // Only the initial press is handled. Returning false when no service is connected leaves
	    // the touch unconsumed.
	    layBarBg.setOnTouchListener(new OnTouchListener()
	    {			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					PlayerService ps = playerServiceManager.GetService();
					if (ps != null)
					{
						// The tap's x position over the bar's width, less 2 px, sets the seek
						// fraction. Example: duration 200000 ms, x 270, width 542 gives 100000 ms.
						int time = (int)Math.floor(
								ps.GetDuration() * 1.0f * (
										event.getX() / (v.getWidth() -2)));
						ps.SeekTo(time);
						
						UpdateUi();

						return true;
					}					
				}
				
				return false;
			}
		});
	    layBarCont.addView(layBarBg);
	    
	    // Starts 0 px wide and hidden; UpdateUi sets both once a duration is known.
	    txtProgressBar = new TextView(this);
	    txtProgressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(
	    		0, ViewGroup.LayoutParams.FILL_PARENT, 0, 0));
	    txtProgressBar.setBackgroundResource(AppData.GetInstance().Skin_ProgressBarResId);	    	    
	    txtProgressBar.setText("");
	    txtProgressBar.setVisibility(View.INVISIBLE);
	    layBarBg.addView(txtProgressBar);
	    
	    // Added after the fill so it is drawn above it; it spans the whole track so the text is
	    // centred on it.
	    txtProgressLbl = new TextView(this);
	    txtProgressLbl.setLayoutParams(new AbsoluteLayout.LayoutParams(
	    		ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 0, 0));
	    txtProgressLbl.setGravity(Gravity.CENTER);
	    txtProgressLbl.setTextColor(AppData.GetInstance().Skin_ProgressBarTextColor);
	    txtProgressLbl.setText(getResources().getString(R.string.strprogress));
	    txtProgressLbl.setVisibility(View.INVISIBLE);
	    layBarBg.addView(txtProgressLbl);
	    
	    return layBarCont;
    }
	
	/**
	 * Builds the transport bar from three weighted groups: previous (weight 2), stop and More
	 * (weight 1), and play and next (weight 4). In portrait the groups take 2/7, 1/7 and 4/7 of
	 * the width, stop sits above More, and play and next get 2/7 each side by side.
	 */
	private LinearLayout GetControlContainer()
    {
    	LinearLayout layCtrlCont = new LinearLayout(this);
        if (isPortrait)
        	layCtrlCont.setOrientation(LinearLayout.HORIZONTAL);
        else
        	layCtrlCont.setOrientation(LinearLayout.VERTICAL);
	    
	    LinearLayout layCtrlContLeft = new LinearLayout(this);
	    if (isPortrait)
	    {
	    	layCtrlContLeft.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.FILL_PARENT, 2.0f));
	    	layCtrlContLeft.setOrientation(LinearLayout.VERTICAL);
		}
	    else
	    {
	    	layCtrlContLeft.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 2.0f));
	    	layCtrlContLeft.setOrientation(LinearLayout.HORIZONTAL);
	    }
	    	    
	    layCtrlCont.addView(layCtrlContLeft);
	    
	    ImageButton btnPrev = new ImageButton(this);
	    btnPrev.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
	    		ViewGroup.LayoutParams.FILL_PARENT, 1.0f));
	    btnPrev.setImageResource(AppData.GetInstance().Skin_Icon_Prev);
	    btnPrev.setScaleType(ScaleType.FIT_CENTER);
	    btnPrev.setBackgroundDrawable(Factory.GetSpecialButtonDrawable(this));
	    btnPrev.setOnClickListener(new OnClickListener()
	    {		
			@Override
			public void onClick(View arg0) 
			{
				PlayerService playerService = playerServiceManager.GetService();
				if (playerService != null)
				{
					// Cleared for the synchronous refresh, so that if the new current row is
					// activated during it, SetActive scrolls only when the row is not already
					// visible with a margin.
					autoJumpActive = false;
					playerService.Previous();					
					UpdateUi();
					autoJumpActive = true;
				}
			}
		});
	    layCtrlContLeft.addView(btnPrev);
	    	    
	    LinearLayout layCtrlContCenter = new LinearLayout(this);
	    if (isPortrait)
	    {
	    	layCtrlContCenter.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.FILL_PARENT, 1.0f));
	    	layCtrlContCenter.setOrientation(LinearLayout.VERTICAL);
	    }
	    else
	    {
	    	layCtrlContCenter.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 1.0f));
	    	layCtrlContCenter.setOrientation(LinearLayout.HORIZONTAL);
	    }
	    
	    layCtrlCont.addView(layCtrlContCenter);
	    
	    ImageButton btnStop = new ImageButton(this);
	    btnStop.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
	    		ViewGroup.LayoutParams.FILL_PARENT, 1.0f));
	    btnStop.setImageResource(AppData.GetInstance().Skin_Icon_Stop);
	    btnStop.setScaleType(ScaleType.FIT_CENTER);
	    btnStop.setBackgroundDrawable(Factory.GetStopButtonDrawable(this));
	    btnStop.setOnClickListener(new OnClickListener()
	    {		
			@Override
			public void onClick(View arg0) 
			{
				PlayerService playerService = playerServiceManager.GetService();
				if (playerService != null)
				{
					playerService.Stop();					
					UpdateUi();
				}
			}
		});
	    layCtrlContCenter.addView(btnStop);
	    
	    // Kept as a field because onKeyUp opens the context menu anchored on it.
	    btnMore = new ImageButton(this);
	    btnMore.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
	    		ViewGroup.LayoutParams.FILL_PARENT, 1.0f));
	    btnMore.setImageResource(AppData.GetInstance().Skin_Icon_More);
	    btnMore.setScaleType(ScaleType.FIT_CENTER);
	    btnMore.setBackgroundDrawable(Factory.GetSpecialButtonDrawable(this));
	    btnMore.setOnClickListener(new OnClickListener()
	    {		
			@Override
			public void onClick(View arg0) 
			{
				openContextMenu(btnMore);
			}
		});
	    // Returning true stops a long press from opening the registered context menu through the
	    // default path; a tap opens it through the click listener above.
	    btnMore.setOnLongClickListener(new OnLongClickListener() 
	    {			
			@Override
			public boolean onLongClick(View v) 
			{
				// consume the long click
				return true;
			}
		});
	    layCtrlContCenter.addView(btnMore);
	    // Registering links onCreateContextMenu to this button, which openContextMenu needs.
	    this.registerForContextMenu(btnMore);
	    
	    LinearLayout layCtrlContRight = new LinearLayout(this);
	    if (isPortrait)
	    {
	    	layCtrlContRight.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.FILL_PARENT, 4.0f));
	    	layCtrlContRight.setOrientation(LinearLayout.HORIZONTAL);
	    }
	    else
	    {
	    	layCtrlContRight.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 4.0f));
	    	layCtrlContRight.setOrientation(LinearLayout.VERTICAL);
	    }
	    
	    layCtrlCont.addView(layCtrlContRight);
	    
	    btnPlay = new ImageButton(this);
	    btnPlay.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
	    		ViewGroup.LayoutParams.FILL_PARENT, 1.0f));
	    btnPlay.setImageResource(AppData.GetInstance().Skin_Icon_Play);
	    btnPlay.setScaleType(ScaleType.FIT_CENTER);
	    btnPlay.setBackgroundDrawable(Factory.GetPlayButtonDrawable(this));	    
	    btnPlay.setOnClickListener(new OnClickListener()
	    {		
			@Override
			public void onClick(View arg0) 
			{
				PlayerService playerService = playerServiceManager.GetService();
				if (playerService != null)
				{
					// When the toggle leaves playback stopped, the service's notification is
					// hidden as well.
					playerService.PlayPause();					
					UpdateUi();
					
					if (!playerService.GetIsPlaying())
						playerService.HideNotification();
				}			
			}
		});
	    layCtrlContRight.addView(btnPlay);
	    
	    ImageButton btnNext = new ImageButton(this);
	    btnNext.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
	    		ViewGroup.LayoutParams.FILL_PARENT, 1.0f));
	    btnNext.setImageResource(AppData.GetInstance().Skin_Icon_Next);
	    btnNext.setScaleType(ScaleType.FIT_CENTER);
	    btnNext.setBackgroundDrawable(Factory.GetSpecialButtonDrawable(this));
	    btnNext.setOnClickListener(new OnClickListener()
	    {		
			@Override
			public void onClick(View arg0) 
			{
				PlayerService playerService = playerServiceManager.GetService();
				if (playerService != null)
				{
					// Cleared around the refresh for the same reason as with the previous button.
					autoJumpActive = false;
					playerService.Next();					
					UpdateUi();
					autoJumpActive = true;
				}
			}
		});
	    layCtrlContRight.addView(btnNext);	    
	    
	    return layCtrlCont;
	}

	/**
	 * Wraps the banner in a container whose 1 px top padding over the border colour draws a
	 * separator line. Without the banner the container is made invisible with zero height, so the
	 * list reaches down to the progress bar.
	 */
	private View GetAdContainer()
	{
    	LinearLayout lay01 = new LinearLayout(NowPlaying.this);
    	lay01.setOrientation(LinearLayout.VERTICAL);
    	lay01.setBackgroundColor(AppData.GetInstance().Skin_BorderColor);
    	lay01.setPadding(0, 1, 0, 0);
		
    	if (AppData.GetInstance().ShowAdBanner)
    	{
	    	LinearLayout lay02 = new LinearLayout(this);
	    	lay02.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, Lib.GetPx(this, 50)));
	    	lay02.setOrientation(LinearLayout.VERTICAL);
	    	lay02.setBackgroundColor(AppData.GetInstance().Skin_LightBackgroundColor);
	    	lay02.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
	    	lay01.addView(lay02);
	    	
			// Create the adView. A rebuilt view (a rotation) lets the old one go first.
			if (adView != null)
				adView.destroy();
			adView = new AdView(this);
			// AdSize.BANNER is 50 dp tall, the same height as lay02.
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			lay02.addView(adView);
			
			// Initiate a generic request to load it with an ad.
		    AdRequest adRequest = new AdRequest.Builder().build();
		    adView.loadAd(adRequest);
		    
			TextView lbl = new TextView(this);
			lbl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT));
			lbl.setGravity(Gravity.CENTER);
			lbl.setTextColor(AppData.GetInstance().Skin_LinkTextColor);
			lbl.setText(this.getResources().getString(R.string.stradv));
			lbl.setOnClickListener(new OnClickListener()
			{				
				@Override
				public void onClick(View v) 
				{
					Factory.GoToBuy(NowPlaying.this);				
				}
			});
			lay02.addView(lbl);
    	}
	    else
	    {
	    	lay01.setVisibility(View.INVISIBLE);
	    	lay01.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0));
	    }	    
    	
    	return lay01;
	}
	
	/**
	 * Edit mode has no separate flag; the edit column's visibility is the state.
	 */
	private boolean IsEditMode()
	{
		return layEditCont.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Switches edit mode by resizing the panels rather than hiding them. Entering gives the edit
	 * column EditContWidth and collapses the toolbar and control bar to 0; leaving restores the
	 * control bar to CtrlContHeight and the toolbar to its wrapped size. The rows are updated
	 * afterwards so their checkboxes match.
	 */
	private void ToggleEdit()
	{		
		if (IsEditMode())
		{
			layEditCont.setVisibility(View.INVISIBLE);
			Factory.SetWidth(layEditCont, 0);
			layCtrlCont.setVisibility(View.VISIBLE);
			layToolCont.setVisibility(View.VISIBLE);
	        // In portrait the panels are sized by height and in landscape by width, matching how
	        // Init_View laid them out.
	        if (isPortrait)
	        {
	        	Factory.SetHeight(layCtrlCont, CtrlContHeight);	        	
	        	Factory.SetHeight(layToolCont, ViewGroup.LayoutParams.WRAP_CONTENT);
	        }
	        else
	        {
	        	Factory.SetWidth(layCtrlCont, CtrlContHeight);
	        	Factory.SetWidth(layToolCont, ViewGroup.LayoutParams.WRAP_CONTENT);
	        }
		}
		else
		{
			layEditCont.setVisibility(View.VISIBLE);
			Factory.SetWidth(layEditCont, EditContWidth);
			layCtrlCont.setVisibility(View.VISIBLE);
			layToolCont.setVisibility(View.VISIBLE);
	        if (isPortrait)
	        {
	        	Factory.SetHeight(layCtrlCont, 0);	        	
	        	Factory.SetHeight(layToolCont, 0);
	        }
	        else
	        {
	        	Factory.SetWidth(layCtrlCont, 0);
	        	Factory.SetWidth(layToolCont, 0);
	        }
		}
			
		// IsEditMode already reflects the new state here; SetEditMode also clears every row's
		// selection.
		for (int j = 0; j < layList.getChildCount(); j++)
		{
			NodeLayout node = (NodeLayout)layList.getChildAt(j);
			node.SetEditMode(IsEditMode());
		}	
	}
	
    /**
     * Distinct ids that onContextItemSelected matches against; every item uses group 0 and order
     * 1.
     */
    private int menuId_SortByName = 10;
    private int menuId_SortRandom = 20;
    private int menuId_QueueAll = 30;
    private int menuId_RetryAll = 40;    
    private int menuId_Edit = 70;
    private int menuId_Exit = 80;
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AppData appd = AppData.GetInstance();
		
		menu.add(0, menuId_SortByName, 1, getResources().getString(R.string.menu_sortbyname));	    	
		menu.add(0, menuId_SortRandom, 1, getResources().getString(R.string.menu_sortrandomly));	    	
		menu.add(0, menuId_Edit, 1, getResources().getString(R.string.menu_edit_playlist));
		// A leading "* " marks the queue-all item when that feature is disabled; choosing it then
		// shows the purchase prompt.
		menu.add(0, menuId_QueueAll, 1, (appd.EnableQueueAll ? "" : "* ") + getResources().getString(R.string.menu_send_download_queue));			
		menu.add(0, menuId_RetryAll, 1, getResources().getString(R.string.menu_retry_failed_download));			
		menu.add(0, menuId_Exit, 1, getResources().getString(R.string.menu_fully_exit));	
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
	    // Unmatched ids return false so the framework can continue its normal handling of the
	    // item.
	    int menuId = item.getItemId();
	    	    
	    if (menuId == menuId_SortByName)
	    	MenuSortByName();
	    else if (menuId == menuId_SortRandom)
    	 	MenuSortRandom();
	    else if (menuId == menuId_Edit)
	    	ToggleEdit();
	    else if (menuId == menuId_QueueAll)
	    	MenuDownloadAll();
	    else if (menuId == menuId_RetryAll)
	    	MenuRetryAll();
	    else if (menuId == menuId_Exit)
	    	MenuExit();
	    else
	    	return false;
	    
	    return true;
	}
	
	/**
	 * Each menu action calls the service and refreshes at once rather than waiting for the next
	 * tick; without a service it does nothing.
	 */
	private void MenuSortByName()
	{
		PlayerService playerService = playerServiceManager.GetService();
		if (playerService != null)
		{
			playerService.SortPlaylistByPath();
			UpdateUi();
		}
	}
	
	private void MenuSortRandom()
	{
		PlayerService playerService = playerServiceManager.GetService();
		if (playerService != null)
		{
			playerService.SortPlaylistRandomly();
			UpdateUi();
		}
	}
	
	private void MenuDownloadAll()
	{
		// With queue-all disabled, the purchase prompt is shown instead of queuing.
		if (!AppData.GetInstance().EnableQueueAll)
			Factory.PromptBuy(this);
		else
		{
			PlayerService playerService = playerServiceManager.GetService();
			if (playerService != null)
			{
				playerService.QueueAll();
				UpdateUi();
			}
		}
	}
	
	private void MenuRetryAll()
	{
		PlayerService playerService = playerServiceManager.GetService();
		if (playerService != null)
		{
			playerService.RetryAllFailed();
			UpdateUi();
		}
	}    
	
	/**
	 * Exits fully by stopping the player service, destroying AppData and finishing. While music
	 * plays, a confirmation dialog asks first, and only its exit button does this.
	 */
	private void MenuExit()
	{
		PlayerService ps = playerServiceManager.GetService();
		if (ps != null && ps.GetIsPlaying())
		{
			String msg = getResources().getString(R.string.msg_exit_stop_music);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(NowPlaying.this);
			builder.setMessage(msg)
				   .setCancelable(false)
				   .setPositiveButton(getResources().getString(R.string.btnexit), new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int id)
				       {
				    	   // The service is fetched again at confirmation time instead of reusing
				    	   // the one read before the dialog opened.
				    	   PlayerService ps = playerServiceManager.GetService();
				    	   if (ps != null)
				    		   ps.PlayPause();

				    	   stopService(new Intent(NowPlaying.this, PlayerService.class));					    		   
				    	   
				    	   // Both branches destroy AppData before finishing the activity.
				    	   AppData.Destroy();
				    	   NowPlaying.this.finish();
				       }
		           })
		            .setNegativeButton(getResources().getString(R.string.btncancel), new DialogInterface.OnClickListener() {
	    			           public void onClick(DialogInterface dialog, int id) {
	    			                dialog.cancel();
	    			           }
	    			    });
	    			AlertDialog alert = builder.create();
	    			alert.show();
		}
		else
		{
	    	stopService(new Intent(NowPlaying.this, PlayerService.class));
	    	   
			AppData.Destroy();
			NowPlaying.this.finish();
		}
	}
	
	/**
	 * One playlist row, bound to a single play item for its whole life; UpdatePlaylist matches
	 * rows to items by this reference. The outer layout has the border colour and 1 px bottom
	 * padding, so the inner root's content colour leaves a separator line.
	 */
	public class NodeLayout extends LinearLayout
	{
		private PlayerService.PlayItem playItem;
		private RelativeLayout root;
		private TextView txtHost;
		private TextView txtName;		
		private TextView txtStatus;
		private TextView chkSel;
		
		/**
		 * Selection lives here and is read by the edit buttons; the checkbox background mirrors
		 * it.
		 */
		private boolean isSelected = false;
		
		public PlayerService.PlayItem GetPlayItem()
		{
			return playItem;
		}
		
		public NodeLayout(Context context, PlayerService.PlayItem pitm) 
		{
			super(context);
			
			playItem = pitm;
			
			setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));				
	        setPadding(0, 0, 0, 1);
	        setBackgroundColor(AppData.GetInstance().Skin_BorderColor);
	        
	        // A tap toggles selection in edit mode; otherwise it jumps playback to this row's
	        // item, found by its index in the service's playlist.
	        this.setOnClickListener(new View.OnClickListener() 
	    	{
				@Override
				public void onClick(View v) 
				{
					if (IsEditMode())
					{
						if (IsSelected())
							Unselect();
						else
							Select();
					}
					else
					{
						PlayerService ps = playerServiceManager.GetService();
						if (ps != null)
						{
							autoJumpActive = false;
							
							ps.JumpTo(ps.PlaylistIndexOf(playItem));
							UpdateUi();
							
							autoJumpActive = true;
						}
					}
				}
	    	});
	        
	        // A long press outside edit mode enters it and selects this row. The order matters:
	        // ToggleEdit clears every row's selection through SetEditMode, so Select must follow
	        // it. In edit mode the long press is left unhandled.
	        this.setOnLongClickListener(new View.OnLongClickListener() 
	        {			
				@Override
				public boolean onLongClick(View v) 
				{
					if (!IsEditMode())
					{
						ToggleEdit();
						Select();
						return true;
					}
					
					return false;
				}
			});
    	        
    		// One density-independent pixel, used as the top and bottom padding of the row
    		// content.
    		int pad1 = Lib.GetPx(NowPlaying.this, 1);
	        
	        root = new RelativeLayout(NowPlaying.this);
	        root.setBackgroundColor(AppData.GetInstance().Skin_ContentBackgroundColor);
	        root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        root.setPadding(Lib.GetPx(NowPlaying.this, 5), pad1, 0, pad1);
	        addView(root);
	        
	        // Checkbox cell; it starts invisible and 0 wide, and SetEditMode gives it a size.
	        chkSel = new TextView(NowPlaying.this);
	        chkSel.setGravity(Gravity.CENTER);
	        chkSel.setSingleLine(true);
	        chkSel.setVisibility(View.INVISIBLE);
	        root.addView(chkSel);
	                    
	        LinearLayout layNode = new LinearLayout(getContext());
	        layNode.setOrientation(LinearLayout.VERTICAL);
	        layNode.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
	        layNode.setPadding(Lib.GetPx(NowPlaying.this, 5), 0, 0, 0);
	        root.addView(layNode);
	        
	        txtHost = new TextView(NowPlaying.this);
	        txtHost.setEllipsize(TextUtils.TruncateAt.END);
	        txtHost.setSingleLine(true);
	        txtHost.setTextSize(10);
	        txtHost.setTextColor(AppData.GetInstance().Skin_DarkTextColor);
	        layNode.addView(txtHost);
	        
	        txtName = new TextView(NowPlaying.this);
	        txtName.setEllipsize(TextUtils.TruncateAt.END);
	        txtName.setSingleLine(true);
	        txtName.setTextSize(16);
	        txtName.setText(playItem.GetDisplayName());
	        txtName.setTextColor(AppData.GetInstance().Skin_DarkTextColor);
	        layNode.addView(txtName);
	        
	        LinearLayout layStatus = new LinearLayout(getContext());
	        layStatus.setOrientation(LinearLayout.HORIZONTAL);
	        root.addView(layStatus);
	        
	        txtStatus = new TextView(NowPlaying.this);
	        txtStatus.setLayoutParams(new LinearLayout.LayoutParams(Lib.GetPx(NowPlaying.this, 50), Lib.GetPx(NowPlaying.this, 35)));
	        txtStatus.setGravity(Gravity.CENTER);
	        txtStatus.setEllipsize(TextUtils.TruncateAt.END);
	        txtStatus.setSingleLine(true);
	        layStatus.addView(txtStatus);
	        
	        // These ids are scoped to this row's RelativeLayout and used by the rules that place
	        // the text column between the checkbox and the status cell.
	        chkSel.setId(30);	        
	        layNode.setId(10);
	        layStatus.setId(20);

	        RelativeLayout.LayoutParams chkSelLay = new RelativeLayout.LayoutParams(0, ViewGroup.LayoutParams.FILL_PARENT);	        
	        chkSelLay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        chkSel.setLayoutParams(chkSelLay);
	        
	        RelativeLayout.LayoutParams layNodeLay = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);	    
	        layNodeLay.addRule(RelativeLayout.RIGHT_OF, chkSel.getId());
	        layNodeLay.addRule(RelativeLayout.LEFT_OF, layStatus.getId());
	        layNode.setLayoutParams(layNodeLay);	    
	  	    
	  	    RelativeLayout.LayoutParams layStatusLay = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);	    
	  	    layStatusLay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	  	    layStatus.setLayoutParams(layStatusLay);
	        
	        // Fills the host, status and name once at creation; RefreshPlaylist repeats this every
	        // tick.
	        RefreshDisplay();
		}
		
		/**
		 * -1 matches no resource, so the first RefreshDisplay always sets the status background.
		 */
		private int lastResId = -1;	
		public void RefreshDisplay()
		{
		    // A trailing " *" on the host line marks items that use the alternative URL.
		    String host = playItem.GetSiteSignature() + (playItem.IsUseAltUrl() ? " *" : "");
	    	// Each view is written only when its value differs, so the once-a-second refresh does
	    	// not re-set unchanged text.
	    	if (!txtHost.getText().toString().contentEquals(host))
	    		txtHost.setText(host);
	    	
			String text = "";
		    // Each status picks its icon. Only loading shows text, the downloaded size. Any other
		    // value leaves resId at 0, which clears the background.
		    int resId = 0;
		    if (playItem.GetStatus() == PlayerService.PlayItem.STATUS_VIRGIN)
		    {
		    	resId = R.drawable.playitem_status_virgin;
		    }
		    else if (playItem.GetStatus() == PlayerService.PlayItem.STATUS_QUEUED)
		    {
		    	resId = R.drawable.playitem_status_queued;
		    }
		    else if (playItem.GetStatus() == PlayerService.PlayItem.STATUS_LOADING)
		    {
		    	resId = R.drawable.playitem_status_loading;
		    	text = Factory.GetFileSizeDisplay(playItem.GetDownloadedSize());
		    }
		    else if (playItem.GetStatus() == PlayerService.PlayItem.STATUS_LOADED)
		    {
		    	resId = R.drawable.playitem_status_loaded;
		    }
		    else if (playItem.GetStatus() == PlayerService.PlayItem.STATUS_FAILED)
		    {
		    	resId = R.drawable.playitem_status_failed;
		    }
		    
		    // The status background is set only when the chosen resource changes.
		    if (lastResId != resId)
		    {
		    	txtStatus.setBackgroundResource(resId);
		    	lastResId = resId;
		    }
		    
		    if (!txtStatus.getText().toString().contentEquals(text))
		    	txtStatus.setText(text);
			
    		String name = playItem.GetDisplayName();
	    	if (!txtName.getText().toString().contentEquals(name))
	    		txtName.setText(name);
		}
		
		/**
		 * Activating a row first deactivates the previous one, which only recolours it, then
		 * scrolls to this row, always while autoJumpActive is true and only when needed while it
		 * is false. Deactivating skips the scroll and just sets the normal colours.
		 */
		public void SetActive(boolean active, NodeLayout lastActive)
		{
			if (active)
			{
				boolean dir = true;
				if (lastActive != null)
				{
					lastActive.SetActive(false, null);
						
					//determine direction:
					int lastIndex = layList.indexOfChild(lastActive);
					int thisIndex = layList.indexOfChild(this);					
					// Example: moving from row 2 to row 5 gives true, which places the row near
					// the top of the view; moving back from 5 to 2 gives false and places it near
					// the bottom. With no previous row, dir stays true.
					dir = thisIndex > lastIndex;
				}								
				
				EnsureVisible(dir, !autoJumpActive);
			}			
			
			root.setBackgroundColor(active ? AppData.GetInstance().Skin_DarkBackgroundColor : AppData.GetInstance().Skin_ContentBackgroundColor);
			txtHost.setTextColor(active ? AppData.GetInstance().Skin_LightTextColor : AppData.GetInstance().Skin_DarkTextColor);
			txtName.setTextColor(active ? AppData.GetInstance().Skin_LightTextColor : AppData.GetInstance().Skin_DarkTextColor);
		}
		
		/**
		 * Entering or leaving edit mode always clears the selection. In edit mode the checkbox
		 * becomes visible at 25 by 35 dp; otherwise it is hidden and shrunk to 0 width so the text
		 * takes its place.
		 */
		public void SetEditMode(boolean edit)
		{
			Unselect();
			
			if (edit)
			{
				chkSel.setVisibility(View.VISIBLE);
				chkSel.setText("");
				Factory.SetWidth(chkSel, Lib.GetPx(NowPlaying.this, 25));
				Factory.SetHeight(chkSel, Lib.GetPx(NowPlaying.this, 35));
				Unselect();
			}
			else
			{
				chkSel.setVisibility(View.INVISIBLE);
				Factory.SetWidth(chkSel, 0);
			}
		}
		
		public boolean IsSelected()
		{
			return isSelected;
		}
		
		public void Select()
		{
			isSelected = true;
			chkSel.setBackgroundResource(R.drawable.checkbox_checked);
		}
		
		public void Unselect()
		{
			isSelected = false;
			chkSel.setBackgroundResource(R.drawable.checkbox_unchecked);
		}
		
		/**
		 * Scrolls so this row shows with one row-height of margin: with top set, its top sits one
		 * row below the view's top edge, otherwise its bottom sits one row above the bottom edge.
		 * When longAsVisible is set and the row plus one row on each side already fits in the
		 * viewport, nothing scrolls. Example: row top 400, bottom 450, viewport 300 tall: top mode
		 * scrolls to 350, bottom mode to 200, showing 200 to 500.
		 */
		public void EnsureVisible(boolean top, boolean longAsVisible)
		{
			if (top)
			{
				// Both branches test the same fit condition, written in a different order.
				if (longAsVisible && (
						getTop() - getHeight() >= scrollView.getScrollY() && 
						getBottom() + getHeight() <= scrollView.getScrollY() + scrollView.getHeight()))
					return;
				
				scrollView.scrollTo(0, getTop() - getHeight());
			}
			else
			{
				if (longAsVisible && (
						getBottom() + getHeight() <= scrollView.getScrollY() + scrollView.getHeight() &&
						getTop() - getHeight() >= scrollView.getScrollY()))
					return;
				
				// bottom minus (viewport height minus row height) equals bottom plus one row minus
				// the viewport height.
				scrollView.scrollTo(0, getBottom() - (scrollView.getHeight() - getHeight()));
			}
				
		}
	}
	
	/**
	 * Each launcher builds an explicit intent for one activity class and logs any exception from
	 * startActivity instead of letting it escape the click handler.
	 */
	private void StartPlaylistsActivity()
	{
		Intent clickIntent = new Intent();
        clickIntent.setComponent(new ComponentName(this, Playlists.class));
        try {
        	startActivity(clickIntent);
        } catch (Exception e)
        {
        	AppData.GetInstance().Log("NowPlaying.StartPlaylistsActivity", e);
        }
	}

    private void StartBrowseActivity()
    {
    	Intent clickIntent = new Intent();
        // This one resolves the component against the base context rather than the activity;
        // startActivity is still called on the activity.
        clickIntent.setComponent(new ComponentName(getBaseContext(), Browse.class));
        try {
        	startActivity(clickIntent);
        } catch (Exception e)
        {
        	AppData.GetInstance().Log("NowPlaying.StartBrowseActivity", e);
        }
    }
        
    private void StartQueueActivity()
    {
        Intent clickIntent = new Intent();
        clickIntent.setComponent(new ComponentName(this, Queue.class));
        try {
        	startActivity(clickIntent);
        } catch (Exception e)
        {
        	AppData.GetInstance().Log("NowPlaying.StartQueueActivity", e);
        }
    }
    
    private void StartSettingsActivity()
    {
        Intent clickIntent = new Intent();
        clickIntent.setComponent(new ComponentName(this, Settings.class));
        try {
        	startActivity(clickIntent);
        } catch (Exception e)
        {
        	AppData.GetInstance().Log("NowPlaying.StartSettingsActivity", e);
        }
    }
    
    private void StartHelpActivity()
    {
        Intent clickIntent = new Intent();
        clickIntent.setComponent(new ComponentName(this, Help.class));
        try {
        	startActivity(clickIntent);
        } catch (Exception e)
        {
        	AppData.GetInstance().Log("NowPlaying.StartHelpActivity", e);
        }
    }
    
    private void StartAlarmSettingsActivity()
    {
        Intent clickIntent = new Intent();
        clickIntent.setComponent(new ComponentName(this, AlarmSettings.class));
        try {
        	startActivity(clickIntent);
        } catch (Exception e)
        {
        	AppData.GetInstance().Log("NowPlaying.StartAlarmSettingsActivity", e);
        }
    }
    
    /**
     * Called from onCreate only while AppData reports a first run.
     */
    private void StartIntroActivity()
    {
        Intent clickIntent = new Intent();
        clickIntent.setComponent(new ComponentName(this, Intro.class));
        try {
        	startActivity(clickIntent);
        } catch (Exception e)
        {
        	AppData.GetInstance().Log("NowPlaying.StartIntroActivity", e);
        }
    }
}
