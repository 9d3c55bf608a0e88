/*
 * Starts PlayerService and binds the given Activity to it. When binding completes, it keeps the
 * service reference from the LocalBinder and runs the optional callback. GetService returns null
 * until that callback point has been reached.
 */
package jalneVel.CoconutMusicPlayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class PlayerServiceManager {
	
	private PlayerService playerService;
	private Activity activity;
	private Runnable onConnected = null;
	
	public PlayerServiceManager(Activity activity) {
		this.activity = activity;
	}
	
	public PlayerServiceManager(Activity activity,Runnable onConnected) {
		this.activity = activity;
		this.onConnected = onConnected;
	}
	
	public PlayerService GetService() {
		return playerService;
	}
	
	public void Connect() {
		try {
			// Starting the service before binding keeps it running as a started service,
			// independent of this binding. Any exception from starting or binding is logged, not
			// thrown.
			activity.startService(new Intent(activity, PlayerService.class));
			
			// connect 
            Intent connectionIntent = new Intent(activity, PlayerService.class);
            activity.bindService(connectionIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
		}
		catch (Exception ex) {
			AppData.GetInstance().Log("PlayerServiceManager.Connect", ex);
		}
	}

	public void Disconnect() {
		// Unbinds the same connection object that Connect bound. playerService keeps its last
		// value.
		activity.unbindService(playerServiceConnection);
	}
	
	private ServiceConnection playerServiceConnection = new ServiceConnection() {

	    @Override
	    public void onServiceConnected(ComponentName name, IBinder binder) {
	    	// The binder is cast to PlayerService.LocalBinder, so this only works with a service
	    	// that returns that binder.
	    	PlayerService.LocalBinder lc = (PlayerService.LocalBinder) binder;
	        playerService = lc.getService();
	        // The callback runs after playerService is assigned, so it can use GetService
	        // directly.
	        if(onConnected!=null){
	        	onConnected.run();
	        }
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName name) {
	    }
	};
}
