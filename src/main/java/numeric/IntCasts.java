/*
 * Exposes int conversions from long, double and float, each passing straight to the matching
 * NumericCasts overload.
 */
package numeric;

public final class IntCasts extends NumericCasts {

	public static int toInt(long value) {
		return NumericCasts.toInt(value);
	}

	public static int toInt(double value) {
		return NumericCasts.toInt(value);
	}

	public static int toInt(float value) {
		return NumericCasts.toInt(value);
	}

}
