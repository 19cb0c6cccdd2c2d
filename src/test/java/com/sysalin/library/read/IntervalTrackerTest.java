package com.sysalin.library.read;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Click groups (the selection start below API 19): three clicks within a second. */
public class IntervalTrackerTest {
    @Test
    public void threeClicksWithinTheIntervalMakeAGroup() {
        List<Long> groups = new ArrayList<>();
        IntervalTracker clicks = new IntervalTracker(1000, 3, groups::add);
        for (long t : new long[]{50000, 50400, 51600, 52000, 52300, 52400}) {
            clicks.record(t);
        }
        assertEquals(List.of(700L, 400L), groups);
    }
}
