/*
 * Splits a string at each separator character into a Vector, keeping empty pieces, so "a,,b" gives
 * "a", "" and "b"; null or blank input returns null.
 */
import java.util.Vector;

public final class StringUtil {

	public static final Vector split(String value, char separator) {
		if (value == null || value.trim().length() == 0) {
			return null;
		}

		Vector vec = new Vector(5);
		int start = 0, end = 0;
		while ((end = value.indexOf(separator, start)) != -1) {
			vec.addElement(value.substring(start, end));
			start = end + 1;
		}
		vec.addElement(value.substring(start, value.length()));

		if ((vec.size() == 1) && (vec.elementAt(0).toString().length() == 0)) {
			return null;
		} else {
			return vec;
		}
	}
}
