package nu.welriza.moonstrike;

/**
 * An entry of TwitterNotification's queue; show() runs on the main thread.
 */
public interface NotifiableItem {
	/**
	 * Must run on the main thread, because it sets views and shows a toast.
	 */
	void show();
}
