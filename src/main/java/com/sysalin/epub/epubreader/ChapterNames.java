package com.sysalin.epub.epubreader;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * Keys are canonical paths.
 *
 */
public class ChapterNames {

	/**
	 * Maps a canonical file path to its chapter label. Both readers keep the first label stored
	 * for a path.
	 */
	HashMap<String,String> chapterNamesByPath = new HashMap<String,String>(4095);
	
	/**
	 * Only direct element children of each item are searched for a link, so links nested deeper
	 * are not seen.
	 */
	public void readHtmlToc(NodeList tocChildren, File pathTocRelativeToOpf) {

		for (int itrd=0; itrd<tocChildren.getLength(); itrd++) {
			
			Node child = tocChildren.item(itrd);
			
			if (child.getNodeType()==Node.ELEMENT_NODE) {
				
				NodeList children = child.getChildNodes();
				Element li = (Element) child;
				String id = li.getAttribute("id");

				for (int itri=0; itri<children.getLength(); itri++) {
					
					Node innerChild = children.item(itri);
					
					if  (innerChild.getNodeType()==Node.ELEMENT_NODE) {
						
						// If child is a "a" tag, then there is the name of the chapter inside
						Element e = (Element) innerChild;
						if (e.getTagName().equals("a")) {
							
							
							String link = e.getAttribute("href");
							
							int putative_anchor_pos = link.indexOf('#');
							// The fragment is dropped so every anchor in one file maps to one key.
							// For example, "x/ch1.html#s2" becomes "x/ch1.html".
							if (putative_anchor_pos != -1) {
								link = link.substring(0, putative_anchor_pos);
							}							
							
							String filename = link.substring(6); // strip the leading path prefix
							
							// canonical name below
							String canonical_link = filename;
							try {
								
//TODO What pathTocRelativeToOpf must be: dir relative to OPF if toc is HTML; otherwise ncx
								
								
								Log.d(TAG, "canonical test: pathTocRelativeToOpf="+pathTocRelativeToOpf+", parentfile="+pathTocRelativeToOpf.getParentFile()+", before canonical: "+(new File(pathTocRelativeToOpf.getParentFile(), filename)));
								// The link is resolved against the directory of
								// pathTocRelativeToOpf. If canonicalization fails, the unresolved
								// name stays as the key and is unlikely to match getChapterName's
								// lookup.
								canonical_link = (new File(pathTocRelativeToOpf.getParentFile(), filename)).getCanonicalPath();
							} catch (IOException ie) {
								
							}
							
							String label = e.getTextContent().trim();
							// Later links to other anchors in the same file do not replace the
							// first label.
							if (!chapterNamesByPath.containsKey(canonical_link)) {
								chapterNamesByPath.put(canonical_link, label);
								Log.d(TAG, "Retrieved: id="+id+", filename="+filename+" (link="+e.getAttribute("href")+")"+
									", canonicalLink="+canonical_link+", chapter name = >"+label+"<");
							}
								
							// Only the first a element in an item is used.
							break;
						}
						
					}
				} 
			}
		}
	}

	/**
	 * Needs a namespace-aware parse, or no navPoint is found. Nested navPoints come back in
	 * document order after their parent, so a child cannot replace the parent's label for the same
	 * file.
	 */
	public void readNcx(Document bookNcx, File pathTocRelativeToOpf) {
		
		NodeList nl = bookNcx.getElementsByTagNameNS("http://www.daisy.org/z3986/2005/ncx/","navPoint");
		Log.d(TAG, "Got "+nl.getLength()+" navPoints");
		
		for (int i=0; i < nl.getLength(); i++) {
			Element navPoint = (Element) nl.item(i);
			
			Log.d(TAG, "navPoint "+i+": class=\""+navPoint.getAttribute("class")+"\"");
			
			// className is a class, e.g., "chapter", "section", etc; identifier is the id
			String identifier = navPoint.getAttribute("id");
			

			NodeList navLabel = navPoint.getElementsByTagNameNS("http://www.daisy.org/z3986/2005/ncx/","navLabel");
			Log.d(TAG, "navPoint has "+navLabel.getLength()+" navLabels");
			
			NodeList content = navPoint.getElementsByTagNameNS("http://www.daisy.org/z3986/2005/ncx/","content");
			Log.d(TAG, "navPoint has "+navLabel.getLength()+" <navLabel>s and "+content.getLength()+" <content>s");
			
			String label = null;
			// label stays null when no navLabel has a text element, and the null is stored as the
			// name.
			for (int j=0; j<navLabel.getLength(); j++) {
				Element child = (Element) navLabel.item(j);
				NodeList text = child.getElementsByTagNameNS("http://www.daisy.org/z3986/2005/ncx/","text");
				Log.d(TAG, "navLabel["+i+","+j+"] has "+text.getLength()+" text nodes");
				if (text.getLength()>0) {
					label = ((Element) text.item(0)).getTextContent().trim();
					break; // the first text node 
				}
			}
			
			// get the filename corresponding to <content src="text/part000.html#part000.xhtml_split_0"/>
			if (content.getLength() > 0) {
				String filename = ((Element) content.item(0)).getAttribute("src");
				int putative_anchor_pos = filename.indexOf('#');
				if (putative_anchor_pos!=-1) {
					filename = filename.substring(0,putative_anchor_pos);
				}
				
				// canonical name below
				String canonical_filename = filename;
					try {
						
//TODO What pathTocRelativeToOpf must be: dir relative to OPF if toc is HTML; otherwise ncx
						
						Log.d(TAG, "canonical test/ncx: pathTocRelativeToOpf="+pathTocRelativeToOpf+", parentfile="+pathTocRelativeToOpf.getParentFile()+", before canonical: "+(new File(pathTocRelativeToOpf.getParentFile(), filename)));
						canonical_filename = (new File(pathTocRelativeToOpf.getParentFile(), canonical_filename)).getCanonicalPath();
					} catch (IOException mee) {	
					}
					
				if (!chapterNamesByPath.containsKey(canonical_filename)) {
					chapterNamesByPath.put(canonical_filename, label); 	// It should be ok, but of course it could happen
																// that anomalous .ncx point to more than one
																// section, thus we don't override a label if it exists
				
				Log.d(TAG, "retrieved from ncx: id="+identifier+", filename="+filename+", canonical="+canonical_filename+
						", chapter name = >"+label+"<");
				}
			}
		}
	}

	final String TAG = "ChapterNames";
	
	/**
	 * Return null if the name couldn't be found.
	 * @param spineItem
	 * @return
	 */
    public String getChapterName(String spineItem) {
    	String canonical_spineItem = spineItem;
    	try {
    		// Canonicalized like the keys. A relative spineItem resolves against the process
    		// working directory, not the OPF directory.
    		canonical_spineItem = (new File(spineItem)).getCanonicalPath();
    	} catch (IOException e) {
    		
    	}
    	Log.d(TAG, "spine item: "+spineItem+" -> canonical: "+canonical_spineItem);
		if (chapterNamesByPath.containsKey(canonical_spineItem)) {
			return chapterNamesByPath.get(canonical_spineItem);
		} else {
			return null;
		}
	}
}
