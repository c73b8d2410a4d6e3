import java.util.Vector;

/** String helpers that CLDC lacks. */
public final class TextUtil {
	
	/** Split text at each delimiter, keeping empty pieces. */
	public static String[] split(String delimiter, String text) {
		Vector pieces = new Vector();
		int start = 0;
		int end;
		while((end = text.indexOf(delimiter, start)) >= 0) {
			pieces.addElement(text.substring(start, end));
			start = end + delimiter.length();
		}
		pieces.addElement(text.substring(start));
		String[] result = new String[pieces.size()];
		pieces.copyInto(result);
		return result;
	}
}
