/*
 * Runs the full-screen screen shown when the alarm goes off. On create it binds to the player
 * service; once connected, the service either plays its loaded item in alarm mode or, failing
 * that, a bundled mp3 loops. A worker thread posts a clock refresh to the UI thread every 30
 * seconds. Snooze (only when snooze minutes > 0), keep-playing and turn-off buttons are placed in
 * random order, and each one leaves the screen through finish(). Because Back is swallowed, those
 * buttons are the usual way out.
 */
package jalneVel.CoconutMusicPlayer;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import teq.common.Lib;

public class Alarm extends Activity {

	private PlayerServiceManager playerServiceManager;
	private UpdateUiThread updateUiThread;
	private TextView lblTime;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		
		
		// Init_View has to run before the update thread starts, because UpdateUi writes to
		// lblTime, which Init_View creates.
		Init_Service();
		
		Init_View();
		
		Init_UpdateThread();
	}

	
	@Override
	protected void onDestroy() {
		playerServiceManager.Disconnect();
		// The thread does not stop at once: if it is asleep, it wakes up to 30 s later, posts one
		// more UpdateUi and only then returns.
		updateUiThread.exit();
		// The default sound ends with this screen; a rebuilt one (a rotation) starts its own.
		StopDefaultAlarm();
		super.onDestroy();
	}


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// disable exit using Back key.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return true;//do not call system
		}
		return super.onKeyUp(keyCode, event);
	}


	private void Init_Service(){
		playerServiceManager = new PlayerServiceManager(this, new Runnable() {
			@Override
			public void run() {
				// good stays false when the service is not bound yet or has nothing loaded, and
				// either case falls back to the asset sound.
				boolean good = false;
				
				PlayerService ps = playerServiceManager.GetService();
				if(ps != null && ps.HasLoadedPlayItem()){
					ps.AlarmModeOn();
					ps.AlarmPlay();
					good = true;
				}
				if(good == false)
					PlayDefaultAlarm();
			}
		});
		playerServiceManager.Connect();
	}
	

	/**
	 * Holds the fallback sound only, and is null whenever none is playing, so StopDefaultAlarm can
	 * be called from every button and again from onDestroy.
	 */
	private MediaPlayer mPlayer = null;
	private void PlayDefaultAlarm(){
		// openFd describes the asset as a slice of a larger file, so the offset and length must
		// both reach setDataSource. The try-with-resources closes that descriptor after prepare.
		// Any failure is logged and the alarm stays silent.
		try (AssetFileDescriptor afd = getAssets().openFd("defaultalarm.mp3")) {
			mPlayer = new MediaPlayer();
			mPlayer.setLooping(true);
			mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			mPlayer.prepare();
			mPlayer.start();
		}catch(Exception e){
			AppData.GetInstance().Log("Alarm.PlayDefaultAlarm", e);
		}
	}
	/**
	 * Stops, resets and releases the player, then clears the field so a later call does nothing.
	 * Exceptions are swallowed so that closing the screen can go on.
	 */
	private void StopDefaultAlarm(){
		if(mPlayer != null){
			try{
				mPlayer.stop();
				mPlayer.reset();
				mPlayer.release();
				mPlayer = null;
			}catch(Exception ex){}
		}
	}

	
	private void Init_UpdateThread(){
		updateUiThread = new UpdateUiThread();
		updateUiThread.start();
	}
	
	private class UpdateUiThread extends Thread{
		private boolean exiting = false;
		@Override
		public void run() {
			while(true){
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						try{
							UpdateUi();
						}catch(Exception ex){
							AppData.GetInstance().Log("Alarm.UpdateUiThread.run", ex);
						}
					}
				});
				
				// exiting is checked only after an update has been posted, so the loop always
				// posts once more after exit() before it ends.
				if(exiting)
					return;
				
				// With a 30 s period the label can trail the real minute by up to 30 s: a refresh
				// at 06:59:50 shows 06:59 until the one at 07:00:20.
				try { Thread.sleep(1000 * 30); } catch (Exception ex) {}
			}
		}
		public void exit(){
			exiting = true;
		}
	}

	private void UpdateUi(){
		// Uses 12-hour time with an AM/PM marker in the default locale, so 19:05 shows as "07:05
		// PM".
		SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
		lblTime.setText(df.format(new Date()));
	}

	private void Init_View() {

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
		Drawable wallpaperDrawable = wallpaperManager.getDrawable();
		int btnSize = Lib.GetPx(this, 100);
		
		RelativeLayout rootView = new RelativeLayout(this);
		rootView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		rootView.setBackgroundDrawable(wallpaperDrawable);
		setContentView(rootView);
		
		// ------------------------------ background ----------------------------//
		LinearLayout bgView = new LinearLayout(this);
		bgView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
		bgView.setOrientation(LinearLayout.VERTICAL);
		bgView.setGravity(Gravity.CENTER);
		// The 64/255 black overlay, repeated behind the time label, darkens the wallpaper so the
		// white text stays readable.
		bgView.setBackgroundColor(Color.argb(64, 0, 0, 0));
		rootView.addView(bgView);

		// ----------------------------- Time --------------------------------//
		lblTime = new TextView(this);
		lblTime.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		lblTime.setGravity(Gravity.CENTER);
		lblTime.setTextSize(60f);
		lblTime.setBackgroundColor(Color.argb(64, 0, 0, 0));
		lblTime.setTextColor(Color.WHITE);
		bgView.addView(lblTime);
		
		
		// ------------------------------ buttons ------------------------------ //

		ArrayList<Button> btns = new ArrayList<Button>();

		// snooze button
		if(AppData.GetInstance().AlarmSnoozeMinutes > 0){
			Button btnSnooze = new Button(this);
			btnSnooze.setLayoutParams(new ViewGroup.LayoutParams(btnSize, btnSize));
			btnSnooze.setTextColor(Color.BLACK);
			btnSnooze.setTextSize(20f);
			btnSnooze.setText(getResources().getString(R.string.alarm_snooze));
			btnSnooze.setBackgroundResource(R.drawable.alarm_yellow);
			btnSnooze.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(AppData.GetInstance().AlarmSnoozeMinutes > 0)
						Factory.SetAlarm(Alarm.this, AppData.GetInstance().AlarmSnoozeMinutes * 60);
					
					PlayerService ps = playerServiceManager.GetService();
					if(ps != null){
						ps.AlarmModeOff();
						ps.AlarmStop();
					}
					StopDefaultAlarm();
					finish();
				}
			
			});
			btns.add(btnSnooze);
		}
		
		// keep playing button
		Button btnKeep = new Button(this);
		btnKeep.setLayoutParams(new LayoutParams(btnSize, btnSize));
		btnKeep.setTextColor(Color.BLACK);
		btnKeep.setTextSize(15f);
		btnKeep.setText(getResources().getString(R.string.alarm_close_but_playing));
		btnKeep.setBackgroundResource(R.drawable.alarm_green);
		btnKeep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Alarm mode ends but the service is not told to stop, so the music keeps playing.
				// The saved alarm is switched off.
				PlayerService ps = playerServiceManager.GetService();
				if(ps != null){
					ps.AlarmModeOff();
				}
				StopDefaultAlarm();
				
				AppData.GetInstance().AlarmEnabled = false;
				AppData.GetInstance().Save();
				finish();
			}

		});
		btns.add(btnKeep);
		
		// exit button
		Button btnExit = new Button(this);
		btnExit.setLayoutParams(new LayoutParams(btnSize, btnSize));
		btnExit.setTextColor(Color.WHITE);
		btnExit.setTextSize(20f);
		btnExit.setText(getResources().getString(R.string.alarm_turnoff));
		btnExit.setBackgroundResource(R.drawable.alarm_red);
		btnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlayerService ps = playerServiceManager.GetService();
				if(ps != null){
					ps.AlarmModeOff();
					ps.AlarmStop();
				}
				StopDefaultAlarm();

				AppData.GetInstance().AlarmEnabled = false;
				AppData.GetInstance().Save();
				finish();
			}

		});
		btns.add(btnExit);
		
		

		// count is read before the loop because btns shrinks on each pass. With three buttons the
		// picks come from 3, then 2, then 1 remaining, each placed after a blank spacer label.
		int count = btns.size();
		for(int i=0; i<count; i++){
			TextView lbl = new TextView(this);
			lbl.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			lbl.setText(" ");
			bgView.addView(lbl);
			
			int lucky = Lib.Random(btns.size());
			
			bgView.addView(btns.get(lucky));
			btns.remove(lucky);
			
			// ------------------------------- ads ---------------------------------------//
			if(i == count - 1 && AppData.GetInstance().ShowAdBanner){
				RelativeLayout layAdView = new RelativeLayout(this);
				layAdView.setGravity(Gravity.CENTER);
				
				// Create an ad.
				AdView adView = new AdView(this);
				adView.setAdSize(AdSize.BANNER);
				adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		
				// Start loading the ad in the background.
				adView.loadAd(new AdRequest.Builder().build());
				
				layAdView.addView(adView);
				RelativeLayout.LayoutParams param_layAdView = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				param_layAdView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				layAdView.setLayoutParams(param_layAdView);
				rootView.addView(layAdView);
			}
		}
		
		// Fills the clock at once instead of waiting for the update thread's first post.
		UpdateUi();
	}
}
