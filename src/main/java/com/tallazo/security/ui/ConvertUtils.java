/*
 * Static helpers that convert between text, numbers, times and bytes. They cover date-time parsing
 * and formatting keyed by integer format codes, lenient int, long and boolean parsing, list
 * splitting and joining, hex encoding, string digests and AES-CBC encryption. Date parsing and
 * formatting share the same codes, and both go through a default-locale Calendar, so a
 * format-then-parse round trip such as toDayStart stays in local time. Most parsers return a
 * fallback value instead of throwing. Failures print a stack trace when traceErrors is set;
 * otherwise they are logged only when DebugTools.debugMode is on, a flag that DisplayHelper.init
 * loads from preferences.
 */
package com.tallazo.security.ui;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ConvertUtils {
	/**
	 * Switches failure reporting in the parse and join helpers from conditional Log output to
	 * printed stack traces. It is shared static state, so setting it affects every caller.
	 */
	public static boolean traceErrors = false;

	public static String toHex(byte[] buffer) {
		StringBuilder returnValue = new StringBuilder();
		String code;
		for (byte b:buffer) {
			// Masking with 0xFF turns the signed byte into 0..255, so negative bytes do not
			// sign-extend. The padding below keeps exactly two digits per byte: byte -1 gives
			// "ff", and byte 10 gives "a", which is padded to "0a".
			code = Integer.toHexString(b & 0xFF);
			if (code.length()<2) {code = "0"+code;}
			returnValue.append(code);
		}
		return returnValue.toString();
	}

	public static long parseDateTime(String strDate, int dateFormat) {
		// A null value returns 0 here, as does an unknown format code at the default branch,
		// instead of a time built from the defaults; only the null case prints a trace.
		if (strDate == null) {
			new Exception("Failed to convert date-time to ms. No dateTime.").printStackTrace();
			return 0;
		}
		// These defaults fill any field the chosen format does not carry, so a time-only code
		// yields that time of day on the default date, in local time.
		int year = 1970, month = 1, day = 1, hour = 0, minute = 0, second = 0;
		try {
			switch (dateFormat) {
				// Seconds are read first here. A value shorter than 19 characters therefore fails
				// before any other field is set, and all fields keep their defaults.
				case 47650:
					//yyyy-MM-dd hh:mm:ss
					second = Integer.parseInt(strDate.substring(17, 19));
					hour = Integer.parseInt(strDate.substring(11, 13));
					minute = Integer.parseInt(strDate.substring(14, 16));
					year = Integer.parseInt(strDate.substring(0, 4));
					month = Integer.parseInt(strDate.substring(5, 7));
					day = Integer.parseInt(strDate.substring(8, 10));
					break;
				case 47648:
					//yyyy-MM-dd
					year = Integer.parseInt(strDate.substring(0, 4));
					month = Integer.parseInt(strDate.substring(5, 7));
					day = Integer.parseInt(strDate.substring(8, 10));
					break;
				case 47632:
					//MM-dd
					month  = Integer.parseInt(strDate.substring(0, 2));
					day = Integer.parseInt(strDate.substring(3, 5));
					break;
				// Fields are read left to right here, so a truncated value keeps what was read
				// before the failure. For example, an 8-character value sets year, month and day,
				// then fails on hour and yields local midnight of that day.
				case 47651:
					//yyyyMMddhhmmss
					year = Integer.parseInt(strDate.substring(0, 4));
					month = Integer.parseInt(strDate.substring(4, 6));
					day = Integer.parseInt(strDate.substring(6, 8));
					hour = Integer.parseInt(strDate.substring(8, 10));
					minute = Integer.parseInt(strDate.substring(10, 12));
					second = Integer.parseInt(strDate.substring(12, 14));
					break;
				// As with the full date-time code, seconds are read first, so an "hh:mm" value
				// passed with this code fails at once and every field keeps its default.
				case 47617:
					//hh:mm:ss
					second = Integer.parseInt(strDate.substring(6, 8));
					hour = Integer.parseInt(strDate.substring(0, 2));
					minute = Integer.parseInt(strDate.substring(3, 5));
					break;
				case 47616:
					//hh:mm
					hour = Integer.parseInt(strDate.substring(0, 2));
					minute = Integer.parseInt(strDate.substring(3, 5));
					break;
				// Only the first 16 characters are read, so a full date-time value with seconds
				// also parses under this code, and its seconds are ignored.
				case 47649:
					//yyyy-MM-dd hh:mm
					hour = Integer.parseInt(strDate.substring(11, 13));
					minute = Integer.parseInt(strDate.substring(14, 16));
					year = Integer.parseInt(strDate.substring(0, 4));
					month = Integer.parseInt(strDate.substring(5, 7));
					day = Integer.parseInt(strDate.substring(8, 10));
					break;
				default:
					return 0;
			}
		} catch (IndexOutOfBoundsException | NumberFormatException e) {
			// Fields parsed before the failure are kept
			if (traceErrors) {
				e.printStackTrace();
			} else {
				// Without traceErrors, bad input is reported only in debug mode, so in normal runs
				// a malformed value quietly becomes a partly defaulted time.
				if (DebugTools.debugMode) {
					Log.e("DS_Convert", "Invalid data: " + strDate + " (" + dateFormat + ")");
				}
			}
		}
		// A time is returned even after a parse failure, built from whatever fields were set, so
		// callers cannot tell a failure from a real value.
		return ConvertUtils.toEpochMillis(year, month, day, hour, minute, second);
	}

	/**
	 * @param dateInfoArray Set default value when no parameters (1970, 1, 1, 0, 0, 0)
	 * @return time since January 1, 1970, 00:00:00 Coordinated Universal Time (UTC)
	 */
	public static long toEpochMillis(int... dateInfoArray) {
		// Missing trailing arguments take the defaults below, so toEpochMillis(y, m) gives day 1
		// of month m at local midnight.
		int year = dateInfoArray.length > 0 ? dateInfoArray[0] : 1970;
		int month = dateInfoArray.length > 1 ? dateInfoArray[1] : 1;
		int day = dateInfoArray.length > 2 ? dateInfoArray[2] : 1;
		int hour = dateInfoArray.length > 3 ? dateInfoArray[3] : 0;
		int minute = dateInfoArray.length > 4 ? dateInfoArray[4] : 0;
		int second = dateInfoArray.length > 5 ? dateInfoArray[5] : 0;

		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		// Resetting to 0 before set() clears the millisecond field, which set() leaves untouched,
		// so the current time's milliseconds are not carried into the result.
		calendar.setTimeInMillis(0);
		// Calendar months are zero-based, hence month - 1. The default Calendar is lenient, so
		// out-of-range values roll over; month 13 becomes January of the following year.
		calendar.set(year, month - 1, day, hour, minute, second);
		long time = calendar.getTimeInMillis();
		// Drops any sub-second remainder so that results are whole seconds.
		return time - time % 1000L;
	}

	public static byte[] aesDecrypt(byte[] iv, byte[] key, byte[] bytesToBeDecrypted) {
		// The key and IV specs are built outside the try, so inputs these constructors reject (a
		// null IV, or a null or empty key) throw to the caller. Failures inside the try, such as
		// an IV that is not 16 bytes, a wrong key length or bad padding, return null instead.
		IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
		SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");

		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
			// doFinal checks and strips PKCS5 padding, so input whose length is not a multiple of
			// 16, or that was produced with a different key or IV, typically fails here and yields
			// null.
			return cipher.doFinal(bytesToBeDecrypted);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String digest(String digestable, String digestAlgorithm) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance(digestAlgorithm);
			// getBytes() uses the platform default charset, so non-ASCII text hashes the same only
			// where that charset matches.
			messageDigest.update(digestable.getBytes());
			return ConvertUtils.toHex(messageDigest.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only when the algorithm name is unknown; callers then get an empty string, not
		// null.
		return "";
	}

	public static String sha256(String digestable) {
		if (digestable == null) {
			new Exception("Failed to encode SHA-256. No input.").printStackTrace();
			return "";
		}
		// The result is the 32-byte SHA-256 value written as 64 lowercase hex characters.
		return ConvertUtils.digest(digestable, "SHA-256");
	}

	public static byte[] aesEncrypt(byte[] iv, byte[] key, byte[] bytesToBeEncrypted) {
		IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
		SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");

		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
			// PKCS5 padding always adds between 1 and 16 bytes, so output length is input length
			// rounded up to the next multiple of 16; 16 bytes in gives 32 bytes out.
			return cipher.doFinal(bytesToBeEncrypted);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String joinIntegers(List<Integer> integerList) {
		if (integerList == null || integerList.size() <= 0) {
			if (traceErrors) {
				new Exception("Failed to convert integer array to string. No value.").printStackTrace();
			} else {
				if (DebugTools.debugMode) {
					Log.w("DS_Convert", "Failed to convert integer array to string. No list.");
				}
			}

		return "";
		}

		// The checks above mean joinIntegerArray never receives an empty array from here. A null
		// element still prints as "null".
		return joinIntegerArray((Integer[])integerList.toArray(new Integer[integerList.size()]));
	}

	public static String formatDateTime(long dateTimeMillis, int dateFormat) {
		String format;
		switch (dateFormat) {
			case 47650:
				//yyyy-MM-dd hh:mm:ss
				format = "yyyy-MM-dd hh:mm:ss";
				break;
			case 47648:
				//yyyy-MM-dd
				format = "yyyy-MM-dd";
				break;
			case 47632:
				//MM-dd
				format = "MM-dd";
				break;
			case 47651:
				//yyyyMMddhhmmss
				format = "yyyyMMddhhmmss";
				break;
			case 47617:
				//hh:mm:ss
				format = "hh:mm:ss";
				break;
			case 47616:
				//hh:mm
				format = "hh:mm";
				break;
			case 47649:
				//yyyy-MM-dd hh:mm
				format = "yyyy-MM-dd hh:mm";
				break;
			default:
				// Unknown codes fall back to the full date-time pattern here, whereas
				// parseDateTime returns 0 for them.
				format = "yyyy-MM-dd hh:mm:ss";
				break;
		}
		return formatMillis(dateTimeMillis, format);
	}
	public static String formatMillis(long dateTimeMillis, String format) {
		if (format == null || format.isEmpty()) {
			new Exception("Failed to convert ms to date-time. No format.").printStackTrace();
			return "";
		}

		// Only the first six fields are used below; milliseconds are dropped.
		final int[] dateInfo = toDateFields(dateTimeMillis);

		// A fixed locale pads the numbers instead of the device default. The year is padded to
		// four digits, so year 5 becomes "0005".
		final String fullYear = String.format(Locale.KOREA, "%04d", dateInfo[0]);
		final String month = String.format(Locale.KOREA, "%02d", dateInfo[1]);
		final String date = String.format(Locale.KOREA, "%02d", dateInfo[2]);
		final String hour = String.format(Locale.KOREA, "%02d", dateInfo[3]);
		final String min = String.format(Locale.KOREA, "%02d", dateInfo[4]);
		final String sec = String.format(Locale.KOREA, "%02d", dateInfo[5]);

		// Tokens are replaced in this order, and case matters: "MM" is the month and "mm" is
		// minutes. "hh" receives the 24-hour value from HOUR_OF_DAY. Other letters, such as "yy"
		// on its own, pass through unchanged.
		return format
				.replace("yyyy", fullYear)
				.replace("MM", month)
				.replace("dd", date)
				.replace("hh", hour)
				.replace("mm", min)
				.replace("ss", sec);
	}

	/**
	 * @param timestamp 밀리초 단위 시각
	 * @return int[] 년, 월, 일, 시, 분, 초, 밀리초
	 */
	public static int[] toDateFields(long timestamp) {
		// Uses the same default-locale Calendar as toEpochMillis, so splitting a value that method
		// produced gives back the same fields.
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		calendar.setTimeInMillis(timestamp);
		// Calendar.MONTH is zero-based, so one is added to return months 1 to 12.
		return new int[] {
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND),
				calendar.get(Calendar.MILLISECOND) };
	}

	public static long toDayStart(long dateTime) {
		// Formatting to date-only text and parsing it back drops the time of day, giving local
		// midnight of the same day.
		String date = formatDateTime(dateTime, 47648);
		return parseDateTime(date, 47648);
	}

	public static boolean parseBoolean(String value) {
		// Null, blank or unrecognised text yields false.
		return parseBooleanOr(value, false);
	}

	public static boolean parseBooleanOr(String value, boolean valueIfNot) {
		if (value == null || value.isEmpty()) {
			if (traceErrors) {
				new Exception("Failed to convert boolean. No value.").printStackTrace();
			} else {
				if (DebugTools.debugMode) {
					Log.w("DS_Convert", "Failed to convert boolean. No value.");
				}
			}
			return valueIfNot;
		}

		// Whitespace-only input trims to empty and returns valueIfNot at the length check below.
		// Any other unrecognised text, such as "yes", falls through to integer parsing and returns
		// false, not valueIfNot.
		value = value.trim();
		int length = value.length();

		if (length < 1) {
			return valueIfNot;
		}
		if ( value.equalsIgnoreCase(String.valueOf(true)) ) {
			return true;
		} else if ( value.equalsIgnoreCase(String.valueOf(false)) ) {
			return false;
		}

		// Any nonzero number means true: "1" and "-5" give true, while "0", "abc" (stripped to
		// nothing) and "-" (fails to parse) give false.
		return parseIntOr(value, 0) != 0;
	}

	public static List<Integer> parseIntList(String values) {
		return parseIntListBy(values, ",");
	}

	public static List<Integer> parseIntListBy(String values, String regex) {
		List<Integer> result = new ArrayList<Integer>();

		if (values == null || values.isEmpty()) {
			if (traceErrors) {
				new Exception("Failed to convert string to integer array. No value.").printStackTrace();
			} else {
				if (DebugTools.debugMode) {
					Log.w("DS_Convert", "Failed to convert string to integer array. No value.");
				}
			}
			return result;
		} else if (regex == null || regex.isEmpty()) {
			if (traceErrors) {
				new Exception("Failed to convert string to integer array. No value.").printStackTrace();
			} else {
				if (DebugTools.debugMode) {
					Log.w("DS_Convert", "Failed to convert string to integer array. No regex.");
				}
			}
			return result;
		}

		// regex is a regular expression for String.split, so characters like "|" or "." must be
		// escaped. Blank tokens are skipped and non-numeric ones become 0, so "1, ,x,3" gives [1,
		// 0, 3].
		for (String v : (values.trim().split(regex))) {
			if (v == null || v.trim().length() <= 0) {
				continue;
			}
			result.add(parseIntOr(v, 0));
		}
		return result;
	}

	public static int parseInt(String value) {
		// The -1 fallback cannot be told apart from a literal "-1".
		return parseIntOr(value, -1);
	}

	public static int parseIntOr(String value, int valueIfNot) {
		if (value == null || value.isEmpty()) {
			if (traceErrors) {
				new Exception("Failed to convert integer. No value.").printStackTrace();
			} else {
				if (DebugTools.debugMode) {
					Log.w("DS_Convert", "Failed to convert integer. No value.");
				}
			}
			return valueIfNot;
		}

		value = value.trim();

		// Every character other than a digit or minus is removed, not just at the ends. So
		// "12abc3" becomes 123, "3.5" becomes 35, and "1-2" keeps its inner minus and fails to
		// parse.
		value = value.replaceAll("[^0-9-]", "");
		
		if (value.length() < 1) {
			return valueIfNot;
		}

		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			// Values beyond the int range and misplaced minus signs end up here; this trace prints
			// whatever traceErrors is set to.
			e.printStackTrace();
		}
		return valueIfNot;
	}

	public static long parseLong(String value) {
		return parseLongOr(value, -1);
	}

	/**
	 * Same trimming, stripping and fallback rules as parseIntOr, but over the long range.
	 */
	public static long parseLongOr(String value, long valueIfNot) {
		if (value == null || value.isEmpty()) {
			if (traceErrors) {
				new Exception("Failed to convert long. No value.").printStackTrace();
			} else {
				if (DebugTools.debugMode) {
					Log.w("DS_Convert", "Failed to convert long. No value.");
				}
			}
			return valueIfNot;
		}

		value = value.trim();

		value = value.replaceAll("[^0-9-]", "");
		if (value.length() < 1) {
			return valueIfNot;
		}

		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return valueIfNot;
	}

	public static String joinIntegerArray(Integer... integerArray) {
		if (integerArray == null || integerArray.length < 1) {
			if (traceErrors) {
				new Exception("Failed to convert integer array to string. No value.").printStackTrace();
			} else {
				if (DebugTools.debugMode) {
					Log.w("DS_Convert", "Failed to convert integer array to string. No list.");
				}
			}
			return "";
		}

		StringBuilder result = new StringBuilder();

		for (Integer value: integerArray) {
			// The separator is added only before the second and later items, so one element gives
			// "5" and three give "1,2,3", with no spaces.
			if (result.length() > 0) {
				result.append(",");
			}
			result.append(value);
		}
		return result.toString();
	}

	public static List<String> splitStrings(String values) {
		return splitStringsBy(values, ",");
	}

	public static List<String> splitStringsBy(String values, String regex) {
		List<String> result = new ArrayList<String>();
		if (values == null || values.isEmpty()) {
			if (traceErrors) {
				new Exception("Failed to convert string to string array. No value.").printStackTrace();
			} else {
				if (DebugTools.debugMode) {
					Log.w("DS_Convert", "Failed to convert string to string array. No value.");
				}
			}
			return result;
		} else if (regex == null || regex.isEmpty()) {
			if (traceErrors) {
				new Exception("Failed to convert string to string array. No value.").printStackTrace();
			} else {
				if (DebugTools.debugMode) {
					Log.w("DS_Convert", "Failed to convert string to string array. No regex.");
				}
			}
			return result;
		}

		// Unlike parseIntListBy, tokens are stored trimmed, and blank ones are dropped, so " a ,
		// ,b " gives ["a", "b"].
		for (String v : (values.trim().split(regex))) {
			if (v == null || v.trim().length() <= 0) {
				continue;
			}
			result.add(v.trim());
		}
		return result;
	}
}
