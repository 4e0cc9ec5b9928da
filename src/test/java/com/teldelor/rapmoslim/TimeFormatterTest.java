/*
 * Pins TimeFormatter.format's milliseconds-to-clock rule: seconds truncate (59999 gives 0:59),
 * minutes stay unpadded below an hour, and from 3600000 on, hours lead with padded minutes.
 */
package com.teldelor.rapmoslim;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void formatsMinutesAndSecondsThenHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:01", TimeFormatter.format(61000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("10:02:03", TimeFormatter.format(36123000));
    }
}
