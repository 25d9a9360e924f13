package nu.welriza.moonstrike.util;

import android.os.StrictMode;

/**
 * Creating one lifts StrictMode's ban on network access from the creating (main) thread; the
 * screens hold one in a static field and call twitter4j directly from the UI thread.
 */
public class ThreadPolicy {

	public ThreadPolicy() {
		// The policy applies to the calling thread only; permitAll lifts every StrictMode check on
		// it, not just network access.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}
}
