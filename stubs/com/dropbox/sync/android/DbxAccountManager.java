// Stand-in for the Dropbox Sync API's DbxAccountManager: not the real library; account linking is a sign-in service that
// is not rebuilt: startLink links at once, keeps the link in the app's SharedPreferences and reports RESULT_OK back to
// the activity's onActivityResult on the main looper, as the real sign-in screen would.
package com.dropbox.sync.android;

import java.lang.reflect.Method;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class DbxAccountManager
{
	static final String PREFS = "DbxAccountManagerStandIn";
	static final String KEY_LINKED = "linked";

	private final Context appContext;

	private DbxAccountManager(Context appContext)
	{
		this.appContext = appContext;
	}

	public static DbxAccountManager getInstance(Context appContext, String appKey, String appSecret)
	{
		return new DbxAccountManager(appContext);
	}

	private SharedPreferences Prefs()
	{
		return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public boolean hasLinkedAccount()
	{
		return Prefs().getBoolean(KEY_LINKED, false);
	}

	/** The linked account, or null when none is linked. */
	public DbxAccount getLinkedAccount()
	{
		return hasLinkedAccount() ? new DbxAccount(this) : null;
	}

	public void startLink(final Activity activity, final int requestCode)
	{
		Prefs().edit().putBoolean(KEY_LINKED, true).commit();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run()
			{
				try
				{
					Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
					m.setAccessible(true);
					m.invoke(activity, requestCode, Activity.RESULT_OK, null);
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
		});
	}
}
