/*
 * Edits the alarm settings on one screen: a title bar, a scrolling form and a Save/Cancel bar.
 * Edits stay in the widgets and in alarmEnabled until Save copies them into AppData, persists
 * them, and then schedules or cancels the alarm through Factory.SetAlarm. The changed flag tracks
 * unsaved edits so that Preview can offer to save first, since the Alarm screen reads its settings
 * from AppData. Cancel and the title bar's back action close the screen without saving.
 */
package jalneVel.CoconutMusicPlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Date;

import teq.common.Lib;

public class AlarmSettings extends Activity {

	/**
	 * Set by edits to the time, the snooze value or the volume checkbox; Preview reads it to
	 * decide whether to ask about saving.
	 */
	private boolean changed = false;
	/**
	 * A working copy of the on/off state, loaded from AppData and written back only by Save.
	 */
	private boolean alarmEnabled = false;
	private Button btnEnable;
	private TimePicker tpkTime;
	private CheckBox chkIncreaseVol;
	private NumericUpDown numSnooze;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Init_View();
    }

    
	@Override
	protected void onPause(){
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	// =============================== view ====================================================//
	private void Init_View(){
		// --------------------------------- root view ---------------------------------------//
		RelativeLayout rootView = new RelativeLayout(this);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setContentView(rootView);
		
		// ------------------------------- title -----------------------------------//
		TitleView title = new TitleView(AlarmSettings.this, getResources().getString(R.string.title_alarmsetting), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlarmSettings.this.finish();
			}
		});
		rootView.addView(title);
		
		// ---------------------------------- scroll view ------------------------------------------------//
		ScrollView listView = new ScrollView(this);
		listView.setScrollBarStyle(ScrollView.SCROLLBARS_INSIDE_INSET);
		listView.setScrollbarFadingEnabled(false);
		listView.setBackgroundColor(AppData.GetInstance().Skin_ContentBackgroundColor);
		rootView.addView(listView);

		// -------------------------------------- alarm button ----------------------------------------------//
		LinearLayout layAlarm = new LinearLayout(this);
		layAlarm.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		layAlarm.setOrientation(LinearLayout.VERTICAL);
		layAlarm.setGravity(Gravity.CENTER);
		layAlarm.setPadding(0, Lib.GetPx(this, 10), 0, Lib.GetPx(this, 20));
		listView.addView(layAlarm);
		
		{
			alarmEnabled = AppData.GetInstance().AlarmEnabled;
			
			// big button
			btnEnable = new Button(this);
			btnEnable.setLayoutParams(new LinearLayout.LayoutParams(Lib.GetPx(this, 100), Lib.GetPx(this, 100), 1.0f));
			btnEnable.setTextColor(Color.WHITE);
			btnEnable.setTextSize(20f);
			btnEnable.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alarmEnabled = !alarmEnabled;
					RefreshBigButton();
				}
			});
			layAlarm.addView(btnEnable);		
			// Called after btnEnable exists, since RefreshBigButton reads it; this first call
			// shows the loaded state.
			RefreshBigButton();
			
    		// time picker
			tpkTime = new TimePicker(this);
			tpkTime.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			tpkTime.setPadding(0, Lib.GetPx(this, 20), 0, Lib.GetPx(this, 10));
			
			// The stored hour is used as an hour of the day by Save's seconds arithmetic.
			tpkTime.setCurrentHour(AppData.GetInstance().AlarmHour);
			tpkTime.setCurrentMinute(AppData.GetInstance().AlarmMinute);

			// The listener is attached after the stored time is loaded, so loading neither marks
			// the form changed nor switches the alarm on. Any later time change does both.
			tpkTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
				@Override
				public void onTimeChanged(TimePicker view, int hourOfDay,int minute) {
					changed = true;
					alarmEnabled = true;
					RefreshBigButton();
				}
			});
			layAlarm.addView(tpkTime);
    		
    		TextView lbl = new TextView(this);
    		lbl.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    		lbl.setPadding(0, Lib.GetPx(this, 10), 0, Lib.GetPx(this, 5));
    		lbl.setText(getResources().getString(R.string.alarmsetting_snooze_duration));
    		layAlarm.addView(lbl);
    		
    		numSnooze = new NumericUpDown(this, 120);
    		// The allowed values are 0, 5, ..., 30. Zero hides the snooze button on the Alarm
    		// screen, and the snooze click handler also skips scheduling when the value is zero.
    		numSnooze.Minimum = 0;
    		numSnooze.Maximum = 30;
    		numSnooze.Increment = 5;
    		numSnooze.SetValue(AppData.GetInstance().AlarmSnoozeMinutes);
    		numSnooze.AddOnValueChangedListener(new Runnable(){
				@Override
				public void run() {
					changed = true;
				}
    		});
    		layAlarm.addView(numSnooze);
    		
			chkIncreaseVol = new CheckBox(this);
			chkIncreaseVol.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			chkIncreaseVol.setChecked(AppData.GetInstance().AlarmIncrementVolume);
			// getTextSize returns pixels while setTextSize(float) takes sp, so the label's size
			// goes through Lib.PxToSp to make the checkbox text match it.
			chkIncreaseVol.setTextSize(Lib.PxToSp(this, lbl.getTextSize()));
			chkIncreaseVol.setText(getResources().getString(R.string.alarmsetting_slowly_increase_volume));
			chkIncreaseVol.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					changed = true;
				}
			});
			layAlarm.addView(chkIncreaseVol);
			
			// preview alarm
			TextView btnPreview = new TextView(this);
			btnPreview.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			btnPreview.setText(getResources().getString(R.string.alarmsetting_preview_alarm));
			btnPreview.setTextColor(AppData.GetInstance().Skin_LinkTextColor);
			btnPreview.setPadding(0, Lib.GetPx(this, 10), 0, 0);
			btnPreview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// With unsaved edits, the dialog's Save button persists the form (which also
					// schedules the real alarm) and then opens the Alarm screen. Its Cancel button
					// closes the dialog without a preview. Without edits, the Alarm screen opens
					// directly.
					if(changed){
		    			String msg = getResources().getString(R.string.alarmsetting_msg_preview_alarm);
		    			AlertDialog.Builder builder = new AlertDialog.Builder(AlarmSettings.this);
		    			builder.setMessage(msg).setCancelable(false)
		    			.setPositiveButton(getResources().getString(R.string.btnsave), new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int id) {
		    					Save();
		    					
								Intent clickIntent = new Intent();
								clickIntent.setComponent(new ComponentName(AlarmSettings.this, Alarm.class));		
	    						try{
	    							startActivity(clickIntent);    							
	    						}catch(Exception ex){
	    							AppData.GetInstance().Log("AlarmSettings.Preview", ex);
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
					}else{
						Intent clickIntent = new Intent();
						clickIntent.setComponent(new ComponentName(AlarmSettings.this, Alarm.class));		
						try{
							startActivity(clickIntent);    							
						}catch(Exception ex){
							AppData.GetInstance().Log("AlarmSettings.Preview", ex);
						}
					}
				}
			});
			layAlarm.addView(btnPreview);
		}

		// --------------------------- bottom buttons -------------------------------------//
		int borderMargin = Lib.GetPx(this, 5);
		LinearLayout layBtnsBorder = new LinearLayout(this);
		layBtnsBorder.setBackgroundColor(AppData.GetInstance().Skin_LightBackgroundColor);
		layBtnsBorder.setOrientation(LinearLayout.HORIZONTAL);
		layBtnsBorder.setPadding(borderMargin, borderMargin, borderMargin, borderMargin);
		rootView.addView(layBtnsBorder);

		int height = Lib.GetPx(this, 40);
		
		Button btnSave = new Button(this);
		btnSave.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height, 1.0f));
		btnSave.setBackgroundDrawable(Factory.GetButtonDrawable(AlarmSettings.this));
		btnSave.setText(getResources().getString(R.string.btnsave));
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Save();
				AlarmSettings.this.finish();
			}
		});
		layBtnsBorder.addView(btnSave);

		Button btnCancel = new Button(this);
		btnCancel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height, 1.0f));
		btnCancel.setBackgroundDrawable(Factory.GetButtonDrawable(AlarmSettings.this));
		btnCancel.setText(getResources().getString(R.string.btncancel));
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AlarmSettings.this.finish();
			}
		});
		layBtnsBorder.addView(btnCancel);
		
		
		// ------------------------------ layout ------------------------------------------//
		title.setId(13);
		listView.setId(11);
		layBtnsBorder.setId(12);

		RelativeLayout.LayoutParams titleLay = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		titleLay.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		title.setLayoutParams(titleLay);

		RelativeLayout.LayoutParams listViewLay = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		listViewLay.addRule(RelativeLayout.BELOW, title.getId());
		listViewLay.addRule(RelativeLayout.ABOVE, layBtnsBorder.getId());
		listView.setLayoutParams(listViewLay);

		RelativeLayout.LayoutParams layBtnsLay = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layBtnsLay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layBtnsBorder.setLayoutParams(layBtnsLay);
		
	}
	
	private void RefreshBigButton(){
		btnEnable.setText(alarmEnabled ? getResources().getString(R.string.alarmsetting_alarm_on) + "\n" : getResources().getString(R.string.alarmsetting_alarm_off) + "\n");
		btnEnable.setBackgroundResource(alarmEnabled ? R.drawable.alarm_enabled : R.drawable.alarm_disabled);
	}
	
	// =============================== actions =================================================//
	private void Save(){
		// Saves first, so the stored time is final before the delay is worked out from it.
		AppData appd = AppData.GetInstance();
		
		appd.AlarmEnabled = alarmEnabled;
		appd.AlarmHour = tpkTime.getCurrentHour();
		appd.AlarmMinute = tpkTime.getCurrentMinute();
		appd.AlarmSnoozeMinutes = numSnooze.GetValue();
		appd.AlarmIncrementVolume = chkIncreaseVol.isChecked();
		appd.Save();

		
		if(appd.AlarmEnabled){
			Date dt = new Date();
			// Both values are seconds since local midnight. At 22:30:15 now is 81015, and 06:45
			// gives 24300; that is not later, so 86400 is added (110700), giving 29685 s, or 8 h
			// 14 m 45 s. Because of <=, a time equal to now is pushed a day ahead rather than
			// giving a zero delay. Since secondsNow is below 86400, the loop adds at most one day.
			int secondsNow = (dt.getHours() * 60 * 60) + (dt.getMinutes() * 60) + dt.getSeconds();
			int secondsSet = (appd.AlarmHour * 60 * 60) + (appd.AlarmMinute * 60);					
			while(secondsSet <= secondsNow)
				secondsSet += 24 * 60 * 60;
			int secondsFromNow = secondsSet - secondsNow;
			
			Factory.SetAlarm(this, secondsFromNow);
		}else{
			// -1 is passed in place of a delay when the alarm is off.
			Factory.SetAlarm(this, -1);
		}
		
	}
    
}
