package com.sysalin.library.read;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** How a drag on the page is taken: 0 nothing (a pan), 2 next page, 3 previous page. */
public class ZoomTouchEventProcessorTest {
    private static final ZoomTouchEventProcessor.TouchSlop SLOP = new ZoomTouchEventProcessor.TouchSlop() {
        public float getTapSlop() { return 8; }
        public float getPagingSlop() { return 32; }
    };

    private static int flip(float dx, float dy, float scale, float offset) {
        return ZoomTouchEventProcessor.detectPageFlip(SLOP, dx, dy, scale, offset, 1000, scale == 1 ? 0 : 32);
    }

    @Test
    public void dragsTurnPagesOnlyAcrossTheEdgeOfAZoomedPage() {
        assertEquals(0, flip(-100, 80, 1, 0)); // mostly up or down
        // At twice the size the page pans between offsets 0 and -1000 (the offset holds the drag).
        assertEquals(0, flip(-100, 0, 2, -600));
        assertEquals(0, flip(100, 0, 2, -400));
        assertEquals(2, flip(-100, 0, 2, -1000));
        assertEquals(3, flip(100, 0, 2, 0));
    }
}
