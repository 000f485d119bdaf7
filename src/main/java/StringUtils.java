/*
 * Static string helpers for blank checks, null-aware comparison, fixed-width padding, date
 * formatting, Blowfish and per-character XOR encoding, HTML entity escaping, last-character
 * trimming, UUID strings and numeric version comparison. The methods are independent of each
 * other. encryptBlow and decryptBlow are used as a pair with the same key string, as are encrypt
 * and decrypt.
 */
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StringUtils {

	public static boolean isNullOrEmpty(String s) {
		if (s == null)
			return true;
		// Whitespace-only text counts as empty, so "  " gives true.
		if (s.trim().isEmpty())
			return true;
		return false;
	}

	public static boolean isNullOrEmptySOAP(String s) {
		if (s == null)
			return true;
		if (s.trim().isEmpty())
			return true;
		// Same as isNullOrEmpty, plus a lone "?" after trimming, so " ? " gives true.
		if (s.trim().equals("?"))
			return true;
		return false;
	}

	public static boolean isNullOrEmpty0(String s) {
		if (s == null)
			return true;
		if (s.trim().isEmpty())
			return true;
		// Only exactly "0" after trimming matches, so "00" gives false.
		if (s.trim().equals("0"))
			return true;
		return false;
	}

	public static boolean isEqualText(String s1, String s2) {
		if (s1 == null && s2 == null)
			return true;
		if (s1 == null && s2 != null)
			return false;
		if (s1 != null && s2 == null)
			return false;
		// Two nulls are equal; a single null is never equal to a string.
		return s1.equals(s2);
	}

	public static String soapEscape(String s) {
		if (s == null) {
			return "";
		}
		// Every "?" is removed, not just a whole-value one; null becomes "".
		return s.replace("?", "");
	}

	public static String padRight(String s, int n) {
		// Left-justifies s in a field of n characters, so ("ab", 5) gives "ab   "; a longer s is
		// returned whole.
		return String.format("%1$-" + n + "s", s);
	}

	public static String padRight(String s, int n, String pad) {
		String pad_sub = String.format("%1$-" + n + "s", s);
		int start_pos = s.length();
		String pad_part1 = pad_sub.substring(0, start_pos);
		String pad_part2 = pad_sub.substring(start_pos);
		// Only the padding after s is rewritten, so spaces inside s survive: ("a b", 5, "*") gives
		// "a b**". Because pad is a replaceAll replacement string, "$" or "\" in it have special
		// meaning.
		pad_part2 = pad_part2.replaceAll(" ", pad);
		String pad_full = pad_part1 + pad_part2;
		return pad_full;
	}

	public static String padLeft(String s, int n) {
		// Right-justifies, so ("ab", 5) gives "   ab".
		return String.format("%1$" + n + "s", s);
	}

	public static String padLeft(String s, String pad, int n) {
		String pad_full = String.format("%1$" + n + "s", s);
		int end_pos = pad_full.length() - s.length();
		// Spaces and dots in the leading padding become pad, so ("7", "0", 3) gives "007". Here
		// pad comes before the width, unlike in padRight.
		pad_full = pad_full.substring(0, end_pos).replaceAll("[ .]", pad) + pad_full.substring(end_pos);
		return pad_full;
	}

	public static String padCenter(String s, int n) {
		// s is right-justified in (n + len + 1) / 2 characters, then left-justified to n. For "ab"
		// with n = 7 that is 5, so "   ab" becomes "   ab  ", and an odd extra space goes on the
		// left.
		String pad = String.format("%-" + n + "s", String.format("%" + ((n + s.length() + 1) / 2) + "s", s));
		return pad;
	}

	public static String FormatDateTimeLong(Date date) {
		// A new formatter is made per call, so no SimpleDateFormat instance is shared between
		// threads.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		return sdf.format(date);
	}

	public static String FormatDateTimeShort(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
		return sdf.format(date);
	}

	public static String FormatDate(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return sdf.format(date);
	}

	public static String FormatDate(Date date, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(date);
	}

	public static String encryptBlow(String text, String keyValueStr) {
		try {
			// The key bytes come from the key string in ISO-8859-2, and the plaintext bytes from
			// the platform default charset. Any failure returns null without a message.
			SecretKeySpec keyValue = new SecretKeySpec(keyValueStr.getBytes("ISO-8859-2"), "Blowfish");

			Cipher cipher = Cipher.getInstance("Blowfish");
			cipher.init(Cipher.ENCRYPT_MODE, keyValue);
			byte[] encrypted = cipher.doFinal(text.getBytes());
			// ISO-8859-1 maps each byte to one char and back, so the cipher text survives.
			return new String(encrypted, "ISO-8859-1");
		} catch (Exception e) {
			return null;
		}
	}

	public static String decryptBlow(String text, String keyValueStr) {
		try {
			SecretKeySpec keyValue = new SecretKeySpec(keyValueStr.getBytes("ISO-8859-2"), "Blowfish");

			Cipher cipher = Cipher.getInstance("Blowfish");
			cipher.init(Cipher.DECRYPT_MODE, keyValue);
			// This reverses encryptBlow's ISO-8859-1 mapping to get the exact cipher bytes back.
			// The result is decoded with the default charset, so it matches only if both sides use
			// the same one.
			byte[] decrypted = cipher.doFinal(text.getBytes("ISO-8859-1"));
			return new String(decrypted);
		} catch (Exception e) {
			System.out.println(e);
			return null;
		}
	}

	public static String encrypt(String input) {
		String outstring = "";
		for (int i = 0; i < input.length(); i++) {
			int t = input.charAt(i);
			// XOR with 0x30 is its own inverse, so decrypt, which repeats this loop, restores the
			// input; 'A' (0x41) becomes 'q' (0x71).
			t = t ^ 0x30;
			outstring += (char) t;
		}
		return outstring;
	}

	/**
	 * This is the same transform as encrypt, but as an instance method, so callers need a
	 * StringUtils object.
	 */
	public String decrypt(String input) {
		String outstring = "";
		for (int i = 0; i < input.length(); i++) {
			int t = input.charAt(i);
			t = t ^ 0x30;
			outstring += (char) t;
		}
		return outstring;

	}

	public static String escapeHtml(String s) {
		// & is replaced first, so the & inside the newly produced &lt; and &gt; is not escaped
		// again.
		return s.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	}

	public static String unEscapeHtml(String s) {
		// &amp; is undone last, so "&amp;lt;" comes back as "&lt;" rather than "<".
		return s.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&amp;", "&");
	}

	public static String removeLastChar(String s) {
		if ((s == null) || (s.length() == 0)) {
			return s;
		}
		return s.substring(0, s.length() - 1);
	}

	public static String removeLastChar(String s, String c) {
		if ((s == null) || (s.length() == 0)) {
			return s;
		}
		// Only a one-character c can ever equal the last character.
		String l = s.substring(s.length() - 1);
		if (l.equals(c)) {
			return s.substring(0, s.length() - 1);
		} else {
			return s;
		}
	}

	public static String getUUDIString() {
		// This yields 32 hexadecimal characters: the random UUID without its four dashes.
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static String secReplace(String s1, String s2, String s3) {
		// Null or whitespace-only input is returned as is; otherwise every literal occurrence of
		// s2 becomes s3.
		if (isNullOrEmpty(s1)) {
			return s1;
		} else {
			return s1.replace(s2, s3);
		}
	}

	/**
	 * Parts are compared as integers, so "1.10" against "1.9" gives 1 because 10 > 9. A
	 * non-integer part such as "1.a" throws NumberFormatException.
	 */
	public static int compareVersionStrings(String version1, String version2) {
		// Missing parts count as 0; only the first three are compared.
		String[] a1 = (version1 + ".0.0").split("\\.");
		String[] a2 = (version2 + ".0.0").split("\\.");

		if (Integer.parseInt(a1[0]) < Integer.parseInt(a2[0])) {
			return -1;
		}

		if (Integer.parseInt(a1[0]) > Integer.parseInt(a2[0])) {
			return 1;
		}

		if (Integer.parseInt(a1[1]) < Integer.parseInt(a2[1])) {
			return -1;
		}

		if (Integer.parseInt(a1[1]) > Integer.parseInt(a2[1])) {
			return 1;
		}

		if (Integer.parseInt(a1[2]) < Integer.parseInt(a2[2])) {
			return -1;
		}

		if (Integer.parseInt(a1[2]) > Integer.parseInt(a2[2])) {
			return 1;
		}

		return 0;
	}

	public static boolean isNumeric(String str) {
		try {
			// Any text Double.parseDouble accepts counts, including "1e3", "-0.5" and "NaN".
			Double.parseDouble(str);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
