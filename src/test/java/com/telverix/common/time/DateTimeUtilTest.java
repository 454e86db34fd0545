/*
 * Tests the word formatting of durations and periods and the time zone conversions, which change
 * the zone but keep the instant.
 */
package com.telverix.common.time;

import static org.junit.Assert.assertEquals;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Period;
import org.junit.Test;

public class DateTimeUtilTest {

	@Test
	public void formatsDurationsAndPeriodsInWords() {
		// 3721 s = 3600 + 120 + 1; units of zero are left out, as "2 days, 3 seconds" also shows.
		assertEquals("1 hour, 2 minutes, 1 second", DateTimeUtil.formatDuration(Duration.standardSeconds(3721)));
		assertEquals("2 days, 3 seconds", DateTimeUtil.formatPeriod(Period.days(2).plusSeconds(3)));
	}

	@Test
	public void convertsTimeZonesBothWays() {
		DateTime noonUtc = new DateTime(2026, 1, 1, 12, 0, DateTimeZone.UTC);
		// Kolkata is UTC+5:30, so 12:00 UTC becomes 17:30.
		DateTime kolkata = DateTimeUtil.convertTimeZone(noonUtc, DateTimeZone.UTC, DateTimeZone.forID("Asia/Kolkata"));
		assertEquals(17, kolkata.getHourOfDay());
		assertEquals(30, kolkata.getMinuteOfHour());
		DateTime server = DateTimeUtil.convertToServerTimeZone(kolkata, "Asia/Kolkata");
		assertEquals(DateTimeZone.getDefault(), server.getZone());
		assertEquals(noonUtc.getMillis(), server.getMillis());
		DateTime newYork = DateTimeUtil.convertFromServerTimeZone(server, "America/New_York");
		// New York is UTC−5 in January, so 12:00 UTC becomes 07:00 with the same millis.
		assertEquals(7, newYork.getHourOfDay());
		assertEquals(noonUtc.getMillis(), newYork.getMillis());
	}
}
