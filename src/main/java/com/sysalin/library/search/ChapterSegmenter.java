package com.sysalin.library.search;

import android.os.Build;
import android.util.Log;

import com.sysalin.epub.epubreader.CryptFilesManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.Stack;
import java.util.regex.Pattern;

import javax.crypto.CipherInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Splits an encrypted XHTML chapter into text segments at headings (h1 - h6), "div" and "p"
 * elements. Each segment keeps its offset in the chapter and the CFI path collected while parsing.
 * In the CFI stack, elements get even indices and the text positions between them odd ones.
 */
public class ChapterSegmenter {
    private static final Pattern HEADING_PATTERN = Pattern.compile("h[1-6]");
	/**
	 * These are parser column numbers (1-based). Because the constructor joins every line into
	 * one, a column is the character position in the whole chapter plus one.
	 */
	int previousOffset, currentOffset;
	/** Converts the CFI stack into a path string, skipping the root entry */
	private static String buildPath(Stack<Integer> pathStack) {
    	// The top entry is odd, a text position. It is turned into the preceding element's even
    	// index, or dropped when it is 1. Example: stack [2,4,3] gives "/4/2", and [2,4,2,1] also
    	// gives "/4/2".
    	StringBuilder b = new StringBuilder(256);
    	int i, m = pathStack.size();
    	for (i=m-1; i>0; i--) {
    		if (i==m-1) {
    			if (pathStack.elementAt(i) == 1 || pathStack.elementAt(i)%2 == 0) continue;
    			b.insert(0, pathStack.elementAt(i) - 1);
    			b.insert(0, "/");
    		} else {
    			b.insert(0, pathStack.elementAt(i));
    			b.insert(0, "/");
    		}
    	}
    	return b.toString();
    }

    /**********************************************************************************
     * The parser saves the segments of text and their CFIs at one end of the list,
     * and the client takes them from the other end.
     **********************************************************************************/
	private String content = null;
	private String title = null;
	private XmlPullParser parser = null;
	/** Supplies runs of spaces that keep the buffer offsets in line with the source columns */
	public class Indenter {
		private StringBuilder padding = new StringBuilder("                                "); // 32 spaces
		/**
		 * The padding doubles until it is long enough. For example, indent(100) grows it from 32
		 * to 64 to 128 characters and returns 100 spaces.
		 */
		public String indent(int len) {
    		while (padding.length() < len) padding.append(padding.toString());
    		return padding.substring(0, len);
		}
	}
	private Indenter indenter = null;
    public class ChapterSegment {
    	int position;
    	String text;
    	String cfi;
    	public ChapterSegment(int position, String text, Stack<Integer> path) {
    		this.position = position;
    		this.text = text;
    		this.cfi = buildPath(path);
    	}
    	public int getPosition() {return this.position;}
    	public String getText() {return this.text;}
    	public String getCfi() {return this.cfi;}
    }
    /**
     * Segments are added with addFirst and taken with removeLast, so they come out in document
     * order.
     */
    LinkedList<ChapterSegment> segments = new LinkedList<ChapterSegment>();
    
    // auxiliary variables used for parsing
    Stack<Integer> pathStack = new Stack<Integer>();
    boolean inHead = false;
    boolean inBody = false;
    String headingTag = null;
    boolean finished = false;
    int segmentStart = 0; // default start is the very beginning of the chapter
    StringBuilder buffer = null;
    
    public ChapterSegmenter(String filePath, boolean isFree) {
    	File file = new File(filePath);
    	CipherInputStream fis;
		try {
			fis = new CipherInputStream(new FileInputStream(file), CryptFilesManager.getInstance().createDecryptionCipher(isFree));
		} catch (FileNotFoundException e) {
			Log.d("ChapterInformation", "missing chapter: "+filePath);
			// An unreadable chapter leaves content null. getTitle then returns null and
			// nextSegment returns null.
			return;
		}
		
        BufferedReader reader = null;
        // StandardCharsets exists only from API 19 (KITKAT).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        	reader = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8));
        else
			try {
				reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				Log.d("ChapterInformation", "\"UTF-8\" is unsupported encoding for InputStreamReader");
				return;
			}
        StringBuilder contentBuilder = new StringBuilder((int)file.length());
        String line;
		try {
			while ((line = reader.readLine()) != null) {
			    contentBuilder.append(line);
			    // the newlines are dropped, so keep the lines apart with a blank
			    contentBuilder.append(" ");
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("ChapterInformation", "I/O error while reading chapter: "+filePath);
			return;
		}
        // The content is a single line, which keeps column numbers increasing. That keeps indent()
        // from receiving a negative length.
        content = contentBuilder.toString();
        indenter = new Indenter();
    }

    private boolean parseChapter() {
    	if (finished) return false;
    	if (content == null) return false;
    	if (buffer == null) buffer = new StringBuilder(content.length());
    	// create, initialize, and require the parser object if it doesn't exist yet
    	if (parser == null) {
    	    try {
    	        // get a new XmlPullParser object from Android Runtime
    	        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    	        // Without namespaces, getName returns names as written, so only unprefixed h1-h6,
    	        // div and p are recognised.
    	        factory.setNamespaceAware(false);
    	        // get XmlPullParser's object
    	        parser = factory.newPullParser();
    	        parser.setInput(new StringReader(content));
    	        parser.require(XmlPullParser.START_DOCUMENT, null, null);
    	        // Columns start at 1, so the first event's padding counts from the start of the
    	        // content.
    	        previousOffset = 1;
    	        currentOffset = 1;
    	    } catch (IOException e) {
    	    	e.printStackTrace();
    	    	parser = null;
    	    	return false;
    	    } catch (XmlPullParserException e) {
    	        e.printStackTrace();
    	        Log.d("ChapterInformation", "Failed to create a XmlPullParser instance");
    	        parser = null;
    	        return false;
    	    }
    	}
    	

    	try {
			// The root level. The first element popped from it becomes index 2.
			pathStack.push(1);
	        while (true) {
	        	int ev = parser.next();
	        	if (ev == XmlPullParser.END_DOCUMENT) break;
	        	// The column after the event. Its difference from the previous one is the width of
	        	// the markup or text just consumed.
	        	currentOffset = parser.getColumnNumber();
	        	switch (ev) {
	        	case XmlPullParser.START_TAG:
	        		// Tags are replaced by spaces of equal width, so buffer offsets stay aligned
	        		// with the source. For example, "<p>" adds 3 spaces, and segmentStart =
	        		// currentOffset - 1 is the 0-based index just past the tag.
	        		buffer.append(indenter.indent(currentOffset - previousOffset));
	        		String elementName = parser.getName();
	        		int i;
	        		if ("head".equals(elementName)) {
	        			inHead = true;
	        		} else if ("title".equals(elementName)) {
	        			if (inHead) {
	        				// Only text inside head's title is kept, so the first title becomes
	        				// the chapter title.
	        				buffer.setLength(0);
	        				segmentStart = currentOffset - 1;
	        			}
	        		} else if ("body".equals(elementName)) {
	        			inBody = true;
	        			buffer.setLength(0);
	        			segmentStart = currentOffset - 1;
	        		} else if (HEADING_PATTERN.matcher(elementName).matches()) {
	        			if (inBody) {
	        				// The text gathered so far belongs to the block before the heading.
	        				if (buffer.length() > 0)
			        			segments.addFirst(new ChapterSegment(segmentStart, buffer.toString(), pathStack));
	        				buffer.setLength(0);
	        				segmentStart = currentOffset - 1;
	        				// Remembered so that the matching end tag can supply the title when
	        				// head had none.
	        				headingTag = elementName;
	        			}
	        		} else if ("div".equals(elementName) || "p".equals(elementName)) {
	        			if (inBody) {
	        				// The text gathered so far belongs to the previous block. An empty
	        				// buffer produces no segment.
	        				if (buffer.length() > 0)
			        			segments.addFirst(new ChapterSegment(segmentStart, buffer.toString(), pathStack));
	        				buffer.setLength(0);
	        				segmentStart = currentOffset - 1;
	        			}
	        		}
	        		// An element may start only at an odd (text) position. It takes the next even
	        		// index and opens a child level at 1.
	        		i = pathStack.pop();
	        		if (i%2 != 1)
	        			throw new XmlPullParserException("Bad CFI behavior at START_TAG, popped up "+i);
	        		pathStack.push(i+1);
	        		pathStack.push(1);
	        		break;
	        	case XmlPullParser.TEXT:
	        		buffer.append(parser.getText());
	        		// Text must sit at an odd position of the current level.
	        		i = pathStack.peek();
	        		if (i%2 != 1)
	        			throw new XmlPullParserException("Bad CFI behavior at TEXT: "+i);
	        		break;
	        	case XmlPullParser.END_TAG:
	        		buffer.append(indenter.indent(currentOffset - previousOffset));
	        		elementName = parser.getName();
	        		if ("head".equals(elementName)) {
	        			inHead = false;
	        		} else if ("title".equals(elementName)) {
	        			if (inHead && buffer.length() > 0) {
	        				if (title == null) title = buffer.toString();
	        				buffer.setLength(0);
	        				segmentStart = currentOffset - 1;
	        			}
	        		} else if ("body".equals(elementName)) {
	        			inBody = false;
	        			if (buffer.length() > 0) {
		        			segments.addFirst(new ChapterSegment(segmentStart, buffer.toString(), pathStack));
		        			buffer.setLength(0);
		        			segmentStart = currentOffset - 1;
	        			}
	        		} else if (elementName.equals(headingTag)) {
	        			if (title == null) title = buffer.toString();
	        			// The heading's words are searched like the text's.
	        			if (inBody && buffer.length() > 0)
		        			segments.addFirst(new ChapterSegment(segmentStart, buffer.toString(), pathStack));
        				buffer.setLength(0);
        				segmentStart = currentOffset - 1;
	        		} else if ("div".equals(elementName) || "p".equals(elementName)) {
	        			if (inBody) {
	        				if (buffer.length() > 0)
			        			segments.addFirst(new ChapterSegment(segmentStart, buffer.toString(), pathStack));
	        				buffer.setLength(0);
	        				segmentStart = currentOffset - 1;
	        			}
	        		}
	        		// drop the closed element's own level, then step its parent past it
	        		pathStack.pop();
	        		// The parent's entry must be the closed element's even index. It advances to
	        		// the odd text position after that element.
	        		i = pathStack.pop();
	        		if (i%2 != 0)
	        			throw new XmlPullParserException("Bad CFI behavior at END_TAG, popped up "+i);
	        		pathStack.push(i+1);
	        		break;
	        	default: throw new XmlPullParserException("Unknown event="+ev);	
	        	}
	        	previousOffset = currentOffset;
	        }
	        // The whole document is parsed in one call. finished makes later calls return false,
	        // which is how nextSegment reports the end.
	        finished = true;
			Log.d("ChapterInformation", "XmlPullParser.END_DOCUMENT, saved "+segments.size()+" chapter segments");
	        // An empty title lets getTitle's loop end for chapters that have neither a title nor a
	        // heading.
	        if (title == null) title = "";
	        return true;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
    }

	/**
	 * Returns the chapter title, parsing the chapter if needed, or null if the chapter can't be parsed.
	 */
	public String getTitle() {
		// A successful parse always sets title, so this loop runs parseChapter at most once per
		// success.
		while (title == null)
			if (!parseChapter())
				return null;
		return title;
    }

	public ChapterSegment nextSegment() {
		// Returns null once the queue is empty and parsing has already finished or failed.
		if (segments.size() == 0 && !parseChapter())
			return null;
		ChapterSegment result = segments.removeLast();
		return result;
    }
}
