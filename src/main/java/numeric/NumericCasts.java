/*
 * Each overload is a bare Java cast, so a long keeps its low 32 bits, while a double or float
 * truncates toward zero, clamps when out of range and turns NaN into 0.
 */
package numeric;

/**
 * Java's narrowing conversions to int.
 */
public class NumericCasts {

	public static int toInt(long value) {
		return (int) value;
	}

	public static int toInt(double value) {
		return (int) value;
	}

	public static int toInt(float value) {
		return (int) value;
	}

}
