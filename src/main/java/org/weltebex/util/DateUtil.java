/*
 * Converts between server timestamp strings and Date objects, and turns dates into short display
 * labels. parseRFC3339Date handles UTC "Z" stamps and numeric offsets. It strips the colon from
 * the offset, and on a failed parse it retries with the fractional seconds cut down by
 * toMillisFraction. Each of the other string converters parses one fixed pattern and reformats it,
 * printing the stack trace and returning null when parsing fails. The relative labels measure the
 * gap to the current clock and sort it into buckets with the diffIn helpers, which truncate.
 */
package org.weltebex.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateUtil {

	/**
	 * Throws ParseException when neither pattern matches, and StringIndexOutOfBoundsException when
	 * an offset tail has no colon, since indexOf then returns -1.
	 */
	public static Date parseRFC3339Date(String datestring)
			throws java.text.ParseException, IndexOutOfBoundsException {
		Date d = new Date();

		if (datestring.endsWith("Z")) {
			try {
				SimpleDateFormat s = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss'Z'");// spec for RFC3339
				s.setTimeZone(TimeZone.getTimeZone("UTC"));
				// The first try only matches whole seconds, such as "2020-01-02T03:04:05Z".
				d = s.parse(datestring);
			} catch (java.text.ParseException pe) {// try again with optional
													// decimals
				SimpleDateFormat s = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'");// spec for RFC3339
															// (with fractional
															// seconds)
				s.setTimeZone(TimeZone.getTimeZone("UTC"));
				s.setLenient(true);
				// "2020-01-02T03:04:05.123456Z" becomes "2020-01-02T03:04:05.123Z" first, so the
				// six-digit field is read as 123 ms and not as 123456 ms.
				d = s.parse(toMillisFraction(datestring));
			}

			return d;
		}

		String date = null;

		// A "+" at index 0 or an absent "+" falls to the "-" branch, which splits on the last
		// hyphen of the offset.
		if (datestring.indexOf("+") > 0) {
			date = datestring.substring(0, datestring.lastIndexOf('+'));

			String tail = datestring.substring(datestring.lastIndexOf('+'));

			// "2020-01-02T03:04:05+05:30" becomes "2020-01-02T03:04:05+0530", because the Z
			// pattern letter needs the offset without a colon.
			date = date + tail.substring(0, tail.indexOf(':'))
					+ tail.substring(tail.indexOf(':') + 1);
		} else {
			// For "...T03:04:05-05:00" the last '-' starts the offset, so the tail "-05:00"
			// becomes "-0500".
			date = datestring.substring(0, datestring.lastIndexOf('-'));

			String tail = datestring.substring(datestring.lastIndexOf('-'));

			// It appears that Date can't parse dates with HH:MM in the timezone,
			// but it likes them with just HHMM.
			// So remove that colon!
			date = date + tail.substring(0, tail.indexOf(':'))
					+ tail.substring(tail.indexOf(':') + 1);
		}
		try {
			SimpleDateFormat s = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ssZ");// spec for RFC3339
			// Z here is a pattern letter, not a literal, so the offset sets the instant and no
			// time zone has to be set on the format.
			d = s.parse(date);
		} catch (java.text.ParseException pe) {// try again with optional
												// decimals
			SimpleDateFormat s = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ");// spec for RFC3339 (with
														// fractional seconds)
			s.setLenient(true);
			d = s.parse(toMillisFraction(date));
		}

		return d;
	}

	/**
	 * Keeps only the first three digits after the first '.', for example ".1234567+0100" becomes
	 * ".123+0100". One to three digits, or no dot, returns the input unchanged.
	 */
	private static String toMillisFraction(String s) {
		int dot = s.indexOf('.');
		if (dot < 0)
			return s;
		int end = dot + 1;
		while (end < s.length() && Character.isDigit(s.charAt(end)))
			end++;
		return end - dot - 1 > 3 ? s.substring(0, dot + 4) + s.substring(end) : s;
	}

	/**
	 * Milliseconds are dropped, and the output is always in UTC with a literal Z. A null date
	 * gives null.
	 */
	public static String getRFC3339Date(Date date) {

		if (date == null)
			return null;

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss'Z'");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		return simpleDateFormat.format(date);

	}

	/**
	 * Compares year and day-of-year in the default time zone. A null date makes setTime throw, and
	 * the catch turns that into false.
	 */
	public static boolean isSameDay(Date date1, Date date2) {

		try {

			Calendar calendar1 = Calendar.getInstance(), calendar2 = Calendar
					.getInstance();

			calendar1.setTime(date1);
			calendar2.setTime(date2);

			boolean sameYear = calendar1.get(Calendar.YEAR) == calendar2
					.get(Calendar.YEAR);
			boolean sameDayOfYear = calendar1.get(Calendar.DAY_OF_YEAR) == calendar2
					.get(Calendar.DAY_OF_YEAR);

			return sameYear && sameDayOfYear;

		} catch (Exception e) {
		}

		return false;

	}

	/**
	 * The week test uses WEEK_OF_YEAR and YEAR from the default-locale calendar. "Yesterday" and
	 * "Tomorrow" can only occur inside that same week.
	 */
	public static String dueDateAbbr(Date date, String logo) {

		if (date == null)
			return "";

		Date current = Calendar.getInstance().getTime();

		Calendar currentCal = new GregorianCalendar();
		Calendar thatCal = new GregorianCalendar();
		thatCal.setTime(date);

		String when;

		// past compares exact instants, so an assignment due earlier today gives "Was Due Today".
		boolean past = current.after(date);

		boolean thisWeek = currentCal.get(Calendar.WEEK_OF_YEAR) == thatCal
				.get(Calendar.WEEK_OF_YEAR)
				&& currentCal.get(Calendar.YEAR) == thatCal.get(Calendar.YEAR);

		if (thisWeek) {
			if (currentCal.get(Calendar.DAY_OF_YEAR) == thatCal
					.get(Calendar.DAY_OF_YEAR))
				when = "Today";
			else if (currentCal.get(Calendar.DAY_OF_YEAR) - 1 == thatCal
					.get(Calendar.DAY_OF_YEAR))
				when = "Yesterday";
			else if (currentCal.get(Calendar.DAY_OF_YEAR) + 1 == thatCal
					.get(Calendar.DAY_OF_YEAR))
				when = "Tomorrow";
			else
				when = "on " + new SimpleDateFormat("EEEE").format(date);
		} else {
			when = "on " + new SimpleDateFormat("MMM dd").format(date);
		}

		// only dates within the current week lose the "on " prefix
		return "assignment".equals(logo) ? (past ? "Was Due "
				+ when : "Due " + when) : "exam".equals(logo) ? "Exam "
				+ (past ? "was " + when : when) : "quiz".equals(logo) ? "Quiz "
				+ (past ? "was " + when : when) : (thisWeek ? when.replaceAll("on ", "") : when);

	}

	/**
	 * Null, future and sub-minute dates all read "just now". Units truncate, so 59 minutes gives
	 * "59 mins", 90 minutes gives "1 hr", and 14 days 23 hours gives "14 days".
	 */
	public static String timelineAbbr(Date date) {

		if (date == null)
			return "just now";

		Date current = Calendar.getInstance().getTime();

		if (date.after(current))
			return "just now";
		long differenceMs = current.getTime() - date.getTime();

		if (diffInMinutes(differenceMs) < 1)
			return "just now";

		if (diffInHours(differenceMs) < 1)
			return diffInMinutes(differenceMs) + " min"
					+ (diffInMinutes(differenceMs) == 1 ? "" : "s");
		else if (diffInDays(differenceMs) < 1)
			return diffInHours(differenceMs) + " hr"
					+ (diffInHours(differenceMs) == 1 ? "" : "s");
		else if (diffInDays(differenceMs) < 15)
			return diffInDays(differenceMs) + " day"
					+ (diffInDays(differenceMs) == 1 ? "" : "s");
		else {
			try {
				if (diffInDays(differenceMs) < 365)
					return new SimpleDateFormat("MMM d").format(date);

				return new SimpleDateFormat("MMM d yyyy").format(date);
			} catch (Exception e) {
			}
		}

		// Reached only when formatting throws.
		return "";

	}

	/**
	 * Anything less than one full day ahead reads "today", so 36 hours ahead gives "1 day" and 15
	 * days or more switches to a date such as "Mar 5".
	 */
	public static String timelineAbrFuture(Date date) {
		if (date == null)
			return "";

		Date current = Calendar.getInstance().getTime();

		if (date.before(current))
			return "past due";

		long differenceMs = date.getTime() - current.getTime();

		if (diffInMinutes(differenceMs) < 1)
			return "today";

		if (diffInHours(differenceMs) < 1)
			return "today";
		else if (diffInDays(differenceMs) < 1)
			return "today";
		else if (diffInDays(differenceMs) < 15)
			return diffInDays(differenceMs) + " day"
					+ (diffInDays(differenceMs) == 1 ? "" : "s");
		else {
			try {

				if (diffInDays(differenceMs) < 365)
					return new SimpleDateFormat("MMM d").format(date);

				return new SimpleDateFormat("MMM d yyyy").format(date);

			} catch (Exception e) {
			}
		}

		return "";

	}

	/**
	 * 1000*60*60*24 = 86,400,000 fits in an int. Division truncates toward zero, so negative gaps
	 * round up toward 0.
	 */
	public static long diffInDays(long diffMillis) {
		return diffMillis / (1000 * 60 * 60 * 24);
	}

	public static long diffInHours(long diffMillis) {
		return diffMillis / (1000 * 60 * 60);
	}

	public static long diffInMinutes(long diffMillis) {
		return diffMillis / (1000 * 60);
	}

	/**
	 * No time zone is set, so the literal Z is ignored and the string is read as local time.
	 * Returns null on a parse failure.
	 */
	public static Date formatTransactionDate(String tranDate) {

		SimpleDateFormat sourceFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss'Z'");
		Date date = null;
		try {
			date = sourceFormat.parse(tranDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return date;
	}

	public static String formatDateToLocal(String sourceDate) {
		SimpleDateFormat sourceFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss'Z'");
		// Reads the stamp as UTC and prints it in the device zone without any offset suffix. For
		// example, "2020-01-02T10:00:00Z" in UTC+2 gives "2020-01-02T12:00:00".
		sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		SimpleDateFormat destFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss");
		destFormat.setTimeZone(TimeZone.getDefault());

		String dateStr = null;
		Date date = null;
		try {
			date = sourceFormat.parse(sourceDate);
			dateStr = destFormat.format(date);

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return dateStr;
	}

	public static String getTimeFromDate(String sourceDate) {

		SimpleDateFormat sourceFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss'Z'");
		sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		// "2020-01-02T15:30:00Z" shows as "3:30 PM" when the device zone is UTC.
		SimpleDateFormat destFormat = new SimpleDateFormat("h:mm a");
		destFormat.setTimeZone(TimeZone.getDefault());

		String dateStr = null;
		Date date = null;
		try {
			date = sourceFormat.parse(sourceDate);
			dateStr = destFormat.format(date);

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return dateStr;
	}

	public static String getDayDate(String day_date) {

		SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd");

		// "2020-01-02" gives "Thursday, January 02, 2020" in an English locale.
		SimpleDateFormat destFormat = new SimpleDateFormat(
				"EEEE, MMMM dd, yyyy");

		String dateStr = null;
		Date date = null;
		try {
			date = sourceFormat.parse(day_date);
			dateStr = destFormat.format(date);

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return dateStr;
	}

	public static String formatEndDate(String endDate) {

		SimpleDateFormat sourceFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss");

		SimpleDateFormat destFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ssXXX");

		String dateStr = null;
		Date date = null;
		try {
			date = sourceFormat.parse(endDate);
			dateStr = destFormat.format(date);

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return dateStr;
	}

	public static String formatTime(String time) {

		SimpleDateFormat sourceFormat = new SimpleDateFormat("HH:mm:ss");

		// "14:05:00" gives "2:05 PM".
		SimpleDateFormat destFormat = new SimpleDateFormat("h:mm a");

		String dateStr = null;
		Date date = null;
		try {
			date = sourceFormat.parse(time);
			dateStr = destFormat.format(date);

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return dateStr;
	}

	public static int getDifferenceDays(long d1, long d2) {
        // Whole days from d1 to d2, truncated. The result is negative when d2 is earlier, for
        // example -1.5 days gives -1.
        return (int) TimeUnit.DAYS.convert(d2 - d1, TimeUnit.MILLISECONDS);
	}

}
