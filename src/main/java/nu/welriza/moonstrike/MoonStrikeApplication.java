package nu.welriza.moonstrike;

import android.app.Application;

/**
 * The application object; Setting, Icon and TwitterNotification take it as their context.
 */
public class MoonStrikeApplication extends Application {
	private static MoonStrikeApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		// Application.onCreate runs before any activity starts; before it, getInstance returns
		// null.
		instance = this;
	}

	public static MoonStrikeApplication getInstance() {
		return instance;
	}
}
