package nu.welriza.moonstrike.util;

import java.util.HashMap;
import java.util.Locale;

/**
 * International Morse code for Latin letters, digits and common punctuation. Letters are
 * separated by spaces and words by " / ". Dots may be written as "." or "・", dashes as "-",
 * "－" or "ー".
 */
public class MorseCode {

	/** A compose text starting with this prefix is turned into Morse code instead of posted. */
	public static final String COMMAND = "mc:";

	/**
	 * LETTERS and CODES run in the same order: character i of LETTERS has code i. Both must stay
	 * 52 long.
	 */
	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,?'!/()&:;=+-\"@";
	private static final String[] CODES = {
		".-", "-...", "-.-.", "-..", ".", "..-.", "--.", "....", "..", ".---", "-.-", ".-..", "--",
		"-.", "---", ".--.", "--.-", ".-.", "...", "-", "..-", "...-", ".--", "-..-", "-.--", "--..",
		"-----", ".----", "..---", "...--", "....-", ".....", "-....", "--...", "---..", "----.",
		".-.-.-", "--..--", "..--..", ".----.", "-.-.--", "-..-.", "-.--.", "-.--.-", ".-...",
		"---...", "-.-.-.", "-...-", ".-.-.", "-....-", ".-..-.", ".--.-." };

	private static final HashMap<String, Character> DECODE = new HashMap<String, Character>();
	static {
		for (int i = 0; i < CODES.length; i++) {
			DECODE.put(CODES[i], LETTERS.charAt(i));
		}
	}

	/** Writes every dot as "." and every dash as "-", and full-width spaces and slashes plainly. */
	private static String normalize(String s) {
		// Each full-width or look-alike dot and dash is mapped first, so later checks only need
		// "." and "-".
		return s.replaceAll("[・･·]", ".").replaceAll("[－ー−‐_]", "-")
				.replace('　', ' ').replace('／', '/').trim();
	}

	/**
	 * True for a text made only of Morse symbols, with at least two letters, both dots and dashes,
	 * and every letter a known code.
	 */
	public static boolean isMorseCode(String text) {
		if (text == null) {
			return false;
		}
		String s = normalize(text);
		// Text made only of dots, or only of dashes, is not taken as Morse code.
		if (!s.matches("[.\\-/\\s]+") || s.indexOf('.') < 0 || s.indexOf('-') < 0) {
			return false;
		}
		// Word separators count as letter gaps here, since each code is only checked on its own.
		String[] codes = s.replace('/', ' ').trim().split("\\s+");
		// A single letter such as ".-" is too short to count.
		if (codes.length < 2) {
			return false;
		}
		for (String c : codes) {
			if (!DECODE.containsKey(c)) {
				return false;
			}
		}
		return true;
	}

	/** Decodes Morse code to text; an unknown letter becomes "?". */
	public static String parseString(String morse) {
		StringBuilder sb = new StringBuilder();
		// "... --- ... / .-" gives "SOS A"; split drops trailing empty words, and the final trim
		// removes a leading space.
		String[] words = normalize(morse).split("/");
		for (int w = 0; w < words.length; w++) {
			if (w > 0) {
				sb.append(' ');
			}
			for (String c : words[w].trim().split("\\s+")) {
				// An empty piece, from leading blanks or an empty word, adds nothing.
				if (c.length() > 0) {
					Character ch = DECODE.get(c);
					sb.append(ch == null ? '?' : ch.charValue());
				}
			}
		}
		return sb.toString().trim();
	}

	/** True for a compose text of the Morse command prefix followed by the text to encode. */
	public static boolean isMorseCommand(String text) {
		// The prefix matches in any case, and at least one character must follow it.
		return text != null && text.length() > COMMAND.length()
				&& text.substring(0, COMMAND.length()).toLowerCase(Locale.US).equals(COMMAND);
	}

	/** Encodes text to Morse code; characters without a code are left out. */
	public static String parseMorseCode(String text) {
		StringBuilder sb = new StringBuilder();
		// Locale.US keeps "i" as "I" in every locale. "hi you" gives ".... .. / -.-- --- ..-".
		for (String word : text.toUpperCase(Locale.US).trim().split("\\s+")) {
			StringBuilder w = new StringBuilder();
			for (int i = 0; i < word.length(); i++) {
				// "/" in the text is a letter with its own code, not a word break.
				int idx = LETTERS.indexOf(word.charAt(i));
				if (idx >= 0) {
					if (w.length() > 0) {
						w.append(' ');
					}
					w.append(CODES[idx]);
				}
			}
			// A word with no encodable character adds no empty " / ".
			if (w.length() > 0) {
				if (sb.length() > 0) {
					sb.append(" / ");
				}
				sb.append(w);
			}
		}
		return sb.toString();
	}
}
