package com.sysalin.library.search;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ChapterSegmenterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Nested blocks and headings give paths through each level, and text before a heading is kept;
     * a chapter without a title is named by its heading.
     */
    @Test
    public void nestedBlocksAreSegmentsWithTheirPathsAndPlaces() throws Exception {
        String chapter = "<html><head></head><body><section><h1>Only heading</h1><p>One</p>\n"
                + "<blockquote><div><p>Two</p></div></blockquote></section><div>Lead<h2>Sub</h2></div><p>Three</p></body></html>";
        File file = folder.newFile("ch.xhtml");
        Files.write(file.toPath(), chapter.getBytes(StandardCharsets.UTF_8));
        ChapterSegmenter segmenter = new ChapterSegmenter(file.getPath(), true);  // a free book's plain file
        assertEquals("Only heading", segmenter.getTitle().trim());
        StringBuilder segments = new StringBuilder();
        for (ChapterSegmenter.ChapterSegment s; (s = segmenter.nextSegment()) != null; ) {
            if (!s.getText().trim().isEmpty()) {
                // the place is the text's offset in the chapter, whose lines are joined by blanks
                assertEquals(s.getText().trim(), chapter.replace('\n', ' ').substring(s.getPosition()).split("<")[0]);
                segments.append(s.getText().trim()).append(' ').append(s.getCfi()).append('\n');
            }
        }
        assertEquals("Only heading /4/2/2\nOne /4/2/4\nTwo /4/2/6/2/2\nLead /4/4\nSub /4/4/2\nThree /4/6\n",
                segments.toString());
    }
}
