/*
 * Static helpers shared across the app. SetAlarm schedules or cancels a wake-up alarm that opens
 * the Alarm activity and shows a toast with the alarm time. The Get*ButtonDrawable methods build
 * pressed and normal state drawables from skin resource ids read from the AppData singleton. The
 * rest cover view size setters, a minute-based timestamp, a megabyte size label, a check for music
 * file extensions, and an upgrade prompt that opens the store. Apart from those AppData reads, the
 * methods keep no state between calls.
 */
package jalneVel.CoconutMusicPlayer;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

// Class that hold all the factory method
public class Factory {

	/**
	 * A positive secondsFromNow sets an alarm for that many seconds ahead, while zero or a
	 * negative value cancels it. Both paths build the same intent and request code, so cancel()
	 * matches the alarm that was set. FLAG_CANCEL_CURRENT also replaces any earlier PendingIntent,
	 * so only one alarm stays pending.
	 */
	public static void SetAlarm(Context context, int secondsFromNow)
	{
		Intent intent = new Intent(context, Alarm.class);
		PendingIntent pendingIntent =PendingIntent.getActivity(context,  1235
				, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		AlarmManager am =(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		if (secondsFromNow > 0)
		{
		    Calendar cal = Calendar.getInstance();
		    cal.add(Calendar.SECOND, secondsFromNow);

		    // RTC_WAKEUP wakes the device at the given wall-clock time. setExactAndAllowWhileIdle
		    // lets the alarm fire even in idle mode.
		    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
		    
		    Date now = new Date();
		    // The toast time is worked out separately from the alarm time, starting from a new
		    // "now". The two can differ by the few milliseconds between the calls.
		    Date dt = new Date(now.getTime() + secondsFromNow * 1000);
		    SimpleDateFormat df = new SimpleDateFormat("hh:mm a", Locale.US);
		    
		    String day = context.getResources().getString(R.string.strtoday);
		    
		    // Compares day-of-month only. For example, setting 3600 seconds at 11:30 PM gives
		    // 12:30 AM on a different day number, so the text says tomorrow.
		    if (dt.getDate() != now.getDate())
		    		day = context.getResources().getString(R.string.strtomorrow) + " ";
		    		
		    // {0} in the string resource is replaced by the day word and {1} by the 12-hour time,
		    // for example "07:05 AM".
		    String msg = context.getResources().getString(R.string.stralarm_set).replace("{0}", day).replace("{1}", df.format(dt));
		    
		    Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}		    
		else
			am.cancel(pendingIntent);
	}
	
    public static StateListDrawable GetButtonDrawable(Context context)
	{
		// Create state list drawable, depending on press state
		StateListDrawable states = new StateListDrawable();
		// The pressed state must be added first. A state list uses the first entry that matches,
		// and the empty set matches every state, so it goes last as the fallback.
		states.addState(new int[] {android.R.attr.state_pressed}, context.getResources().getDrawable(AppData.GetInstance().Skin_ButtonPressedResId));
		states.addState(new int[] { }, context.getResources().getDrawable(AppData.GetInstance().Skin_ButtonNormalResId));		
		
		return states;
	}
    
    public static StateListDrawable GetSpecialButtonDrawable(Context context)
	{
		// Create state list drawable, depending on press state
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {android.R.attr.state_pressed}, context.getResources().getDrawable(AppData.GetInstance().Skin_SpecialButtonPressedResId));
		states.addState(new int[] { }, context.getResources().getDrawable(AppData.GetInstance().Skin_SpecialButtonNormalResId));		
		
		return states;
	}
    
    public static StateListDrawable GetPlayButtonDrawable(Context context)
	{
		// Create state list drawable, depending on press state
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {android.R.attr.state_pressed}, context.getResources().getDrawable(AppData.GetInstance().Skin_PlayButtonPressedResId));
		states.addState(new int[] { }, context.getResources().getDrawable(AppData.GetInstance().Skin_PlayButtonNormalResId));		
		
		return states;
	}
    
    public static StateListDrawable GetPauseButtonDrawable(Context context)
	{
		// Create state list drawable, depending on press state
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {android.R.attr.state_pressed}, context.getResources().getDrawable(AppData.GetInstance().Skin_PauseButtonPressedResId));
		states.addState(new int[] { }, context.getResources().getDrawable(AppData.GetInstance().Skin_PauseButtonNormalResId));		
		
		return states;
	}
    
    public static StateListDrawable GetStopButtonDrawable(Context context)
	{
		// Create state list drawable, depending on press state
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {android.R.attr.state_pressed}, context.getResources().getDrawable(AppData.GetInstance().Skin_StopButtonPressedResId));
		states.addState(new int[] { }, context.getResources().getDrawable(AppData.GetInstance().Skin_StopButtonNormalResId));		
		
		return states;
	}
    
	public static void SetWidth(View ctrl, int width)
	{
		// Changes the view's existing layout params, so the view must already have some, such as
		// after being added to a parent. setLayoutParams then requests a new layout.
		ViewGroup.LayoutParams lp = ctrl.getLayoutParams();
		lp.width = width;
		ctrl.setLayoutParams(lp);		
	}
	
	public static void SetHeight(View ctrl, int height)
	{
		ViewGroup.LayoutParams lp = ctrl.getLayoutParams();
		lp.height = height;
		ctrl.setLayoutParams(lp);		
	}
	
	@SuppressWarnings("deprecation")
	public static int GetTimeStamp()
	{
		// The deprecated constructor counts years from 1900: this is 22 August 2013.
		Date bd = new Date(2013 - 1900, 7, 22);
		Date dt = new Date();
		
		// Returns whole minutes since local midnight at the start of that date, rounded to the
		// nearest minute. For example, exactly one day later gives 1440.
		return (int)Math.round((dt.getTime() - bd.getTime()) / 1000d / 60d);
	}
	
	public static String GetFileSizeDisplay(int b)
	{
		// Round 2 decimal places 		
		int m100 = Math.round((b / 1024f / 1024f) * 100f);
		String t = "" + m100;
		
		// Left-padding to three digits keeps a digit before the point. For example, 10240 bytes
		// rounds to 1, which pads to "001" and gives "0.01mb". Zero gives "0.00mb".
		while (t.length() < 3)
			t = "0" + t;
		
		return t.substring(0, t.length() - 2) + "." + t.substring(t.length() - 2) + "mb";
	}
	
	public static boolean IsMusicFile(String filePath)
	{
		boolean ret = false;
		// The extension is taken from the last dot, with the dot included, and compared without
		// regard to case, so "a.MP3" matches. A path with no dot returns false. The path must not
		// be null.
		if (filePath.contains(".") == true)
		{
			String ext = filePath.substring(filePath.lastIndexOf("."));
			
			if ((ext.equalsIgnoreCase(".aac")) || (ext.equalsIgnoreCase(".mp3")) || (ext.equalsIgnoreCase(".wma")) || (ext.equalsIgnoreCase(".wav")) || (ext.equalsIgnoreCase(".m4a")) || (ext.equalsIgnoreCase(".3gp")) || (ext.equalsIgnoreCase(".ogg")))
			{
				ret = true;
			}
		}
		
		return ret;
	}
	
	public static void PromptBuy(final Context context)
	{
		String msg = context.getResources().getString(R.string.msg_prompt_upgrade_full);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Because the dialog cannot be cancelled, the back key does not close it and only the two
		// buttons do. The upgrade button opens the store before closing the dialog.
		builder.setMessage(msg)
			   .setCancelable(false)
		       .setPositiveButton(context.getResources().getString(R.string.btnupgrade), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   GoToBuy(context);
		        	   dialog.cancel();
		           }
		       })
		       .setNegativeButton(context.getResources().getString(R.string.btncancel), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public static void GoToBuy(Context context)		
	{
		// Opens the store page for the paid package. If no activity can handle the intent, the
		// exception is logged through AppData and is not passed on to the caller.
		final String pkgUrl = "market://details?id=" + "jalneVel.CoconutMusicPlayer.Paid";
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pkgUrl));
		try
		{	
			context.startActivity(intent);
		}
		catch (Exception ex)
		{
			AppData.GetInstance().Log("Factory.GoToBuy", ex);
		}
	}
}
