package nu.welriza.moonstrike.util;

/**
 * Converts density-independent units to pixels by the display density stored with set().
 * Until set() is called, one unit is one pixel.
 */
public class Dip {

	private static float density = 1.0F;

	public static void set(float scale) {
		density = scale;
	}

	public static int getInt(float dip) {
		// Adding 0.5 rounds to the nearest pixel for positive values: 11 dip at 1.5 is 16.5 + 0.5,
		// so 17 px.
		return (int) (dip * density + 0.5F);
	}

	public static float getFloat(float dip) {
		return dip * density;
	}
}
