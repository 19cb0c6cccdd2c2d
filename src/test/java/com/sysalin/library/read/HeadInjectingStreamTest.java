package com.sysalin.library.read;

import static org.junit.Assert.assertEquals;

import com.sysalin.testsupport.Reading;

import org.junit.Test;

import java.io.ByteArrayInputStream;

public class HeadInjectingStreamTest {
    private static String inject(String page) throws Exception {
        return Reading.text(new HeadInjectingStream(new ByteArrayInputStream(page.getBytes("UTF-8")), "</head>", "<style/></head>"));
    }

    @Test
    public void onlyTheFirstExactHeadEndGetsTheStyle() throws Exception {
        assertEquals("<html><head><title>a</title><style/></head><body></head></body></html>",
                inject("<html><head><title>a</title></head><body></head></body></html>"));
        // A page without </head> passes unchanged, even where a longer tag begins like it.
        assertEquals("<html><head/><body><header>A</header></body></html>",
                inject("<html><head/><body><header>A</header></body></html>"));
        // So does a page that ends within what begins like it, read a byte at a time.
        HeadInjectingStream cut = new HeadInjectingStream(new ByteArrayInputStream("<p>A</p></he".getBytes("UTF-8")), "</head>", "<style/></head>");
        StringBuilder read = new StringBuilder();
        for (int b; (b = cut.read()) != -1; ) {
            read.append((char) b);
        }
        assertEquals("<p>A</p></he", read.toString());
    }
}
