/*
 * Static helpers that map small integer codes to HTTP method facts, flag values and display names,
 * plus shortcuts for building strings and logging. The code mappers are chains of equality tests.
 * Four of them throw NullPointerException on an unlisted code, while the status, security-level
 * and frame-state lookups return the four-letter text "null" instead.
 */
package unnamed;

import android.util.Log;

import java.util.List;

import javax.mail.Header;

public final class Conversions {
	/**
	 * Codes 1–4 read a body and 5 (HEAD) does not. Any other code throws NullPointerException
	 * through "throw null".
	 */
	public static boolean readsBody(int method) {
		if (method == 1) return true;
		else if (method == 2) return true;
		else if (method == 3) return true;
		else if (method == 4) return true;
		else if (method != 5) throw null;
		return false;
	}

	/**
	 * Only 2 and 3 (POST, PUT) send a body. Codes outside 1–5 throw NullPointerException.
	 */
	public static boolean sendsBody(int method) {
		if (method == 1) return false;
		else if (method == 2) return true;
		else if (method == 3) return true;
		else if (method == 4) return false;
		else if (method != 5) throw null;
		return false;
	}

	/**
	 * Maps codes 1–9 onto flag values: 1, 7 and 8 give 0; 2, 3 and 9 give 1; 4 gives 2; 6 gives 4;
	 * 5 gives 8. Any other code throws NullPointerException.
	 */
	public static int toFlagValue(int mode) {
		if (mode == 1) return 0;
		else if (mode == 2) return 1;
		else if (mode == 3) return 1;
		else if (mode == 4) return 2;
		else if (mode == 5) return 8;
		else if (mode == 6) return 4;
		else if (mode == 7) return 0;
		else if (mode == 8) return 0;
		else if (mode != 9) throw null;
		return 1;
	}

	/**
	 * Shifts translateX by width, scales the result, then adds maxTranslateDeltaX; for example 10,
	 * 4, 2, 1 gives (10 − 4) × 2 + 1 = 13.
	 */
	public static float scaleOffset(float translateX, float width, float scaleX, float maxTranslateDeltaX) {
		return (translateX - width) * scaleX + maxTranslateDeltaX;
	}

	public static String concat(String first, String second) {
		return first + second;
	}

	/**
	 * Mutates the caller's builder and returns its whole text, not just the appended part; for
	 * example builder "x" with 5 and "y" returns "x5y".
	 */
	public static String appendAndGet(StringBuilder sb, int number, String s) {
		sb.append(number);
		sb.append(s);
		return sb.toString();
	}

	public static String appendAll(StringBuilder sb, String first, String second, String third, String fourth) {
		sb.append(first);
		sb.append(second);
		sb.append(third);
		sb.append(fourth);
		return sb.toString();
	}

	/**
	 * Returns a fresh builder, so ("a", 3, "b") starts as "a3b" and the caller may keep appending.
	 */
	public static StringBuilder newBuilderWith(String s, int number, String s2) {
		return new StringBuilder().append(s).append(number).append(s2);
	}

	public static StringBuilder newBuilderWith3(String first, String second, String third) {
		return new StringBuilder().append(first).append(second).append(third);
	}

	/**
	 * sb keeps its text and listing gets a copy of it. The returned builder holds only s2.
	 */
	public static StringBuilder appendEntry(StringBuilder sb, float f, String s, StringBuilder listing, String s2) {
		sb.append(f);
		sb.append(s);
		listing.append(sb.toString());
		return new StringBuilder().append(s2);
	}

	public static void logDebug(String text, String value, String tag) {
		Log.d(tag, text + value);
	}

	/**
	 * headers is a raw List, so any element type is accepted at compile time; each call appends
	 * one javax.mail.Header.
	 */
	public static void addHeader(String name, String value, List headers) {
		headers.add(new Header(name, value));
	}

	public static void logAppended(StringBuilder sb, String text, String tag) {
		sb.append(text);
		Log.d(tag, sb.toString());
	}

	/**
	 * Unlike concat, a null first argument throws NullPointerException from the StringBuilder
	 * constructor instead of becoming "null".
	 */
	public static String joinStrings(String first, String second) {
		return new StringBuilder(first).append(second).toString();
	}

	public static String httpMethodName(int mode) {
		if (mode == 1) return "GET";
		else if (mode == 2) return "POST";
		else if (mode == 3) return "PUT";
		else if (mode == 4) return "DELETE";
		else if (mode != 5) throw null;
		return "HEAD";
	}

	/**
	 * Unlisted codes, including 0, return the string "null" rather than throwing.
	 */
	public static String statusName(int status) {
		if (status == 1) return "NONE";
		else if (status == 2) return "ADDING";
		else if (status != 3) return "null";
		return "REMOVING";
	}

	public static String securityLevelName(int mode) {
		if (mode == 1) return "None";
		else if (mode == 2) return "Integral";
		else if (mode != 3) return "null";
		return "Confidential";
	}

	public static String frameStateName(int part) {
		if (part == 1) return "START";
		else if (part == 2) return "OPCODE";
		else if (part == 3) return "LENGTH_7";
		else if (part == 4) return "LENGTH_16";
		else if (part == 5) return "LENGTH_63";
		else if (part == 6) return "MASK";
		else if (part == 7) return "PAYLOAD";
		else if (part == 8) return "DATA";
		else if (part != 9) return "null";
		return "SKIP";
	}
}
