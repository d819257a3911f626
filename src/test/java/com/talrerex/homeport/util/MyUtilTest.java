/*
 * Pins down MyUtil's display rules. getTimeString shows milliseconds as hours, minutes and
 * seconds, or empty for zero. getTimeInterval shows minutes as h and m parts or as whole days.
 * dateFromString parses server timestamps, and getQueriesFromUrl splits out query parts.
 */
package com.talrerex.homeport.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that rental times, tariff intervals and server dates are shown with. */
@RunWith(RobolectricTestRunner.class)
public class MyUtilTest {

	@Test
	public void durationsAndIntervals() {
		assertEquals("", MyUtil.getTimeString(0));
		// 90000000 ms is 25 hours, so the hours run past 24 rather than wrapping into days.
		assertEquals("25:00:00", MyUtil.getTimeString(90000000));
		assertEquals("45m", MyUtil.getTimeInterval(45));
		assertEquals("2h5m", MyUtil.getTimeInterval(125));
		assertEquals("2h", MyUtil.getTimeInterval(120));
		// 1500 minutes is 25 hours, shown as 1 d: the remaining hour is dropped once a full day is
		// reached.
		assertEquals("1 d", MyUtil.getTimeInterval(1500));
	}

	@Test
	public void serverDatesKeepTheirLocalTimeAndBadOnesAreNull() {
		// The offset and milliseconds are dropped and 17:33 stays as written, not shifted into the
		// device zone.
		assertEquals("2015-07-08T17:33:00", MyUtil.stringFromDate(MyUtil.dateFromString("2015-07-08T17:33:00.123+02:00")));
		// A space in place of T gives null rather than an exception.
		assertNull(MyUtil.dateFromString("2015-07-08 17:33:00"));
		assertNull(MyUtil.dateFromString(null));
	}

	@Test
	public void urlWithoutQueryHasNoQueryParts() {
		assertArrayEquals(new String[0], MyUtil.getQueriesFromUrl("http://127.0.0.1/Register.aspx"));
	}
}
