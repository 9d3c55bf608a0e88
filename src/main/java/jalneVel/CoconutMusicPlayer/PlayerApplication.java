package jalneVel.CoconutMusicPlayer;

import android.app.Application;

/**
 * The app's process. It hands AppData the application's context before any screen or the service
 * starts, so that AppData keeps the site passwords in the app's private storage.
 */
public class PlayerApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		AppData.AppContext = this;
	}
}
