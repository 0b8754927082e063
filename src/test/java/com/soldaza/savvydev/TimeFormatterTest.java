package com.soldaza.savvydev;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
    @Test
    public void playTimesShowMinutesAndSecondsAndHoursOnlyWhenThereAreAny() {
        assertEquals("0:00", TimeFormatter.formatMillis(999));
        assertEquals("1:05", TimeFormatter.formatMillis(65000));
        assertEquals("59:59", TimeFormatter.formatMillis(3599000));
        assertEquals("1:02:03", TimeFormatter.formatMillis(3723000));
        assertEquals("0:00", TimeFormatter.formatMillis(-1));
        assertEquals("4:05", TimeFormatter.formatSeconds(245));
    }
}
