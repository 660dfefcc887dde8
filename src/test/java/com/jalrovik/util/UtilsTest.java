/*
 * Checks Utils.extractPropertyValue and Utils.leftPad on fixed inputs.
 */
package com.jalrovik.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * The parsing of the reader console's output and the padding of short EPCs.
 */
class UtilsTest {

	@Test
	void propertyValueIsTakenFromItsOwnLineOfTheConsoleOutput() {
		String output = "Status='0,Success'\r\nUptimeSeconds='4711'\r\nLastBootTime='x=y'\r\n";
		assertEquals("'4711'", Utils.extractPropertyValue(output, "UptimeSeconds"));
		// A name that is only a prefix of another name, as Uptime is of UptimeSeconds, gives null;
		// a found value keeps its quotes.
		assertNull(Utils.extractPropertyValue(output, "Uptime"));
	}

	@Test
	void shortEpcIsPaddedOnTheLeftAndTrimmedOnlyWhenAsked() {
		assertEquals("0000000000000000000000A1", Utils.leftPad("A1", 24, '0', false));
		// A value longer than the width is returned unchanged when trimming is off.
		assertEquals("ABCDEF", Utils.leftPad("ABCDEF", 4, '0', false));
	}
}
