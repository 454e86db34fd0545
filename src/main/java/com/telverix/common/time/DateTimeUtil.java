/*
 * Formats Joda durations and periods as English text and moves DateTime and Date values between
 * time zones, using the JVM default zone at class load as the server zone. Zone strings go through
 * DateTimeZone.forID, which takes region IDs or offsets such as "+05:30" and throws
 * IllegalArgumentException for unknown ones.
 */
package com.telverix.common.time;

import static com.google.common.base.Preconditions.checkNotNull;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public final class DateTimeUtil {
    private DateTimeUtil() {
        // Disable instantiation
    }

    /**
     * Read once at class load, so later changes to the JVM default zone are not seen here.
     */
    private static final DateTimeZone SERVER_TIMEZONE = DateTimeZone.getDefault();

    /**
     * Zero fields are skipped, a separator is printed only between two printed fields, an all-zero
     * period prints as "0 seconds", and milliseconds are never printed.
     */
    private static final PeriodFormatter PERIOD_FORMATTER = new PeriodFormatterBuilder()
            .appendDays().appendSuffix(" day", " days")
            .appendSeparator(", ")
            .appendHours().appendSuffix(" hour", " hours")
            .appendSeparator(", ")
            .appendMinutes().appendSuffix(" minute", " minutes")
            .appendSeparator(", ")
            .appendSeconds().appendSuffix(" second", " seconds")
            .toFormatter();

    public static String formatDuration(Duration duration) {
        // toPeriod fills only hours, minutes and seconds, never days, so 90061 seconds prints as
        // "25 hours, 1 minute, 1 second".
        return formatPeriod(duration.toPeriod());
    }

    public static String formatPeriod(Period period) {
        return PERIOD_FORMATTER.print(period);
    }

    public static DateTime convertTimeZone(DateTime date, DateTimeZone srcTz, DateTimeZone destTz) {
        // The result is the same instant as date, shown in destTz; srcTz only sets the zone of the
        // intermediate value and does not shift the time.
        DateTime srcDateTime = new DateTime(checkNotNull(date), checkNotNull(srcTz));
        return srcDateTime.withZone(destTz);
    }

    public static DateTime convertToServerTimeZone(DateTime date, String srcTz) {
        return convertTimeZone(date, DateTimeZone.forID(srcTz), SERVER_TIMEZONE);
    }

    public static DateTime convertFromServerTimeZone(DateTime date, String destTz) {
        return convertTimeZone(date, SERVER_TIMEZONE, DateTimeZone.forID(destTz));
    }

    public static DateTime getCurrentTimeForTimeZone(String timezoneOffset) {
        return DateTime.now(DateTimeZone.forID(checkNotNull(timezoneOffset)));
    }

    public static DateTime getCurrentServerTime() {
        return DateTime.now(SERVER_TIMEZONE);
    }

    public static DateTime getDateTimeInTimeZone(Date date, String timezoneOffset) {
        return new DateTime(checkNotNull(date).getTime(), DateTimeZone.forID(checkNotNull(timezoneOffset)));
    }

    public static DateTime getServerDateTime(Date date) {
        return new DateTime(checkNotNull(date).getTime(), SERVER_TIMEZONE);
    }

    public static Date now() {
        // A Date carries no zone, so the server zone here does not change the returned instant.
        return getCurrentServerTime().toDate();
    }
}
