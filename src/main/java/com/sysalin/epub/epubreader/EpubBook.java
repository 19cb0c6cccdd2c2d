/*
 * Models one EPUB book on Android: it copies the book from an open stream or an http, https, file
 * or content URI into an encrypted file in the app's private "epubfs" directory, unzips it into
 * the cache while re-encrypting each entry, and parses container.xml, the OPF, cover, layout, TOC
 * and spine into its fields. The expected order is downloadBook, then unzipEpub (which calls
 * parseEpub), after which the position methods work on spineItems and bookmark. EpubFiles derives
 * every path from the context and bookId, so bookId must be set before any file method runs. Every
 * encrypted read and write picks its cipher through isFree().
 */
package com.sysalin.epub.epubreader;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.sysalin.library.cloud1.CloudLogcat;
import com.sysalin.library.cloud1.CloudMsgSendTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EpubBook {
	/**
	 * Shared by all instances; the first constructor call builds it from the
	 * R.string.iso_date_format pattern, and recordPosition formats lastAccess with it.
	 */
	private static SimpleDateFormat dateFormat = null;

	private int bookId = 0;
	private String fileName = null;
	private String uri = null;
	private String dcIdentifier = null;
	private String unzippedDir = null;
	private String coverPicture = null;
	private String title = null;
	private String publisher = null;
	private String creator = null;
	private String language = null;
	private String description = null;
	private String modified = null;
	private String direction = null;
	private String opfPath = null;
	private String tocFilePath = null;
	private String lastAccess = null;
	/**
	 * Never replaced: recordPosition updates this object in place, so a reference obtained from
	 * getBookmark sees later positions. It starts at spine 0, page 1 of 1, with no bookmark
	 * string.
	 */
	private PagePosition bookmark = new PagePosition();
	private String tocBaseUrl = null;
	private int layout = 0; // 0: not declared, 1: reflowable, 2: fixed layout

	private String purchaseUrl = null;
	private String sku = null;
	private int status = 0;
	private String percent = null;
	private int delTime = 0; // 0: never deleted

	/**
	 * Stays null until buildSpine (through parseEpub) or setSpineItems fills it; getSpineCount,
	 * bookPositionToJson and bookPositionFromRatio require it to be set, while
	 * findSpineItemByFilePath, the percent and page-of-pages methods and toString return defaults
	 * when it is null.
	 */
	private ArrayList<SpineItem> spineItems = null;

	/**
	 * Format template for the transformed EPUB3 TOC page: %1$s receives the stylesheet URL and
	 * %2$s the serialized children of the toc nav element. On load, its script appends the class
	 * currently-read-chapter to the element whose id is literally ~current-idref~.
	 */
	private String tocHtmlTemplate = "<!DOCTYPE html>\n"
	+ "<html><head>\n"
	+ "<link rel=\"stylesheet\" type=\"text/css\" href=\"%1$s\">\n"
	+ "</head><body>\n"
	+ "%2$s\n"
	+ "<script type=\"text/javascript\">window.onload = function() { document.getElementById(\"~current-idref~\").className += \" currently-read-chapter\"; }</script>"
	+ "</body></html>";

	
	protected Context context;
	public Context getContext() {
		return context;
	}
	
	/**
	 * Keeps the context for resources, private directories and assets, which the file methods and
	 * EpubFiles need.
	 */
	public EpubBook(Context context) {
		this.context = context;
		
		if (dateFormat == null)
		dateFormat = new SimpleDateFormat(
				this.context.getResources().getString(R.string.iso_date_format));
	}
	
	/**
	 * Returns "right" when direction equals "rtl" ignoring case and "left" otherwise; direction is
	 * set by parseEpub, and calling this while it is still null throws NullPointerException.
	 */
	public String getTextAlign() {
		String textAlign = "left";
		if (getDirection().equalsIgnoreCase("rtl")) {
			textAlign = "right";
		}
		return textAlign;
	}

	public int getBookId() {
		return bookId;
	}

	/**
	 * Each setter returns this so calls can be chained, as buildSpine does with SpineItem setters.
	 */
	public EpubBook setBookId(int bookId) {
		this.bookId = bookId;
		return this;
	}

	public String getFileName() {
		return fileName;
	}

	public EpubBook setFileName(String fileName) {
		this.fileName = fileName;
		return this;
	}

	public String getUri() {
		return uri;
	}

	public EpubBook setUri(String uri) {
		this.uri = uri;
		return this;
	}

	public String getDcIdentifier() {
		return dcIdentifier;
	}

	public EpubBook setDcIdentifier(String dcIdentifier) {
		this.dcIdentifier = dcIdentifier;
		return this;
	}

	public String getUnzippedDir() {
		return unzippedDir;
	}

	public EpubBook setUnzippedDir(String unzippedDir) {
		this.unzippedDir = unzippedDir;
		return this;
	}

	public String getCoverPicture() {
		return coverPicture;
	}

	public EpubBook setCoverPicture(String coverPicture) {
		this.coverPicture = coverPicture;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public EpubBook setTitle(String title) {
		this.title = title;
		return this;
	}

	public String getPublisher() {
		return publisher;
	}

	public EpubBook setPublisher(String publisher) {
		this.publisher = publisher;
		return this;
	}

	public String getCreator() {
		return creator;
	}

	public EpubBook setCreator(String creator) {
		this.creator = creator;
		return this;
	}

	public String getLanguage() {
		return language;
	}

	public EpubBook setLanguage(String language) {
		this.language = language;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public EpubBook setDescription(String description) {
		this.description = description;
		return this;
	}

	public String getModified() {
		return modified;
	}

	public EpubBook setModified(String modified) {
		this.modified = modified;
		return this;
	}

	public String getDirection() {
		return direction;
	}

	public EpubBook setDirection(String direction) {
		this.direction = direction;
		return this;
	}

	public String getOpfPath() {
		return opfPath;
	}

	public EpubBook setOpfPath(String opfPath) {
		this.opfPath = opfPath;
		return this;
	}

	public String getTocFilePath() {
		return tocFilePath;
	}

	public EpubBook setTocFilePath(String tocFilePath) {
		this.tocFilePath = tocFilePath;
		return this;
	}

	public String getLastAccess() {
		return lastAccess;
	}

	public EpubBook setLastAccess(String lastAccess) {
		this.lastAccess = lastAccess;
		return this;
	}

	public PagePosition getBookmark() {	return bookmark; }
	public int getCurrentSpine() { return bookmark.spine; }

	public String getTocBaseUrl() {
		return tocBaseUrl;
	}

	public EpubBook setTocBaseUrl(String tocBaseUrl) {
		this.tocBaseUrl = tocBaseUrl;
		return this;
	}

	public int getLayout() {
		return layout;
	}

	public EpubBook setLayout(int layout) {
		this.layout = layout;
		return this;
	}

	public String getPurchaseUrl() {
		return purchaseUrl;
	}

	public EpubBook setPurchaseUrl(String purchaseUrl) {
		this.purchaseUrl = purchaseUrl;
		return this;
	}

	public String getSku() {
		return sku;
	}

	public EpubBook setSku(String sku) {
		this.sku = sku;
		return this;
	}

	public int getStatus() {
		return status;
	}

	public EpubBook setStatus(int status) {
		this.status = status;
		return this;
	}

	public String getPercent() {
		return percent;
	}

	public EpubBook setPercent(String percent) {
		this.percent = percent;
		return this;
	}

	public int getDelTime() {
		return delTime;
	}

	public EpubBook setDelTime(int delTime) {
		this.delTime = delTime;
		return this;
	}

	/**
	 * Puts title and purchaseUrl on their own lines, skipping null or empty ones, and prefixes one
	 * more newline when anything is present. Example: title "A" and purchaseUrl "u" give
	 * "\n\nA\nu"; only the title gives "\n\nA"; neither gives "".
	 */
	public String buildTitleBlock() {
		String titleBlock = "";
		titleBlock += (title != null && !title.isEmpty()) ? "\n" + title : "";
		titleBlock += (purchaseUrl != null && !purchaseUrl.isEmpty()) ? "\n" + purchaseUrl : "";
		return titleBlock.isEmpty() ? "" : "\n" + titleBlock;
	}
	
	/**
	 * A book counts as free exactly when it has no purchase URL. This flag is passed to every
	 * createEncryptionCipher and createDecryptionCipher call in the class, so the same cipher
	 * choice is made for writing and reading a file only while purchaseUrl stays unchanged.
	 */
	public boolean isFree() {
		return purchaseUrl == null || purchaseUrl.isEmpty();
	}
	
	// PagePosition object supports this functionality too (it pretends to be a nested data structure
	// in the book object converted to/from JSON)
	public String bookPositionToJson(int currentSpineid, int pageInChapter, int totalPagesInChapter) {
    	// Produces {"pageinfo":{"spine":..,"page":..,"pagesInChapter":..,"bookmark":"..."}}, where
    	// bookmark is a nested object serialized to a string holding the spine item's idref and a
    	// null contentCFI; restoreBookmark accepts exactly this shape. Returns null if a
    	// JSONException occurs.
    	String json = null;
    	
    	try {
            JSONObject jsonObj = new JSONObject();        		
    		
    		JSONObject pageinfo = new JSONObject();
    		pageinfo.put("spine", currentSpineid);
    		pageinfo.put("page", pageInChapter);
    		pageinfo.put("pagesInChapter", totalPagesInChapter);

    		JSONObject bmk = new JSONObject();
   			// spineItems must be loaded and currentSpineid must be a valid index, otherwise this
   			// get throws before any JSON is returned.
   			bmk.put("idref", spineItems.get(currentSpineid).idref);
   			bmk.put("contentCFI", JSONObject.NULL); // put(null) would drop the key
    		// Stored as a string, not as an object, which is why restoreBookmark reads it with
    		// getString and parses it a second time.
    		pageinfo.put("bookmark", bmk.toString());
    		
    		jsonObj.put("pageinfo", pageinfo);
    		
    		CloudLogcat.log("EpubManagerCommon", "bookPositionToJson: " + jsonObj.toString());
    		json = jsonObj.toString();

    	} catch (JSONException e) {
        }
    	
    	return json;
	}

	// restore book attributes lastAccess and bookmark from a JSON string
	// return true if the action was successful
	public boolean restoreBookmark(String json) {
    	// These defaults are never recorded: recordPosition runs only after every key below has
    	// parsed.
    	int spineid = 0;
    	int pageInChapter = 0;
    	int totalPagesInChapter = 1;
   		String bookmark = null;
		boolean status = false;

		if (json != null) {
			try {
				CloudLogcat.log("EpubManagerCommon", "book(" + this.dcIdentifier + "): Updating bookmark in EpubManager instance from " + json);
				// getJSONObject and getInt throw JSONException when "pageinfo" or one of its int
				// keys is missing; the catch then leaves status false and the stored position
				// untouched.
				JSONObject jsonObj = (new JSONObject(json)).getJSONObject("pageinfo");

				spineid = jsonObj.getInt("spine");
				pageInChapter = jsonObj.getInt("page");
				totalPagesInChapter = jsonObj.getInt("pagesInChapter");

				// A pageinfo without a bookmark key, which PagePosition.toJson produces while its
				// bookmark is null, is not restored and yields false even though spine and page
				// were read.
				if (jsonObj.has("bookmark")) {
					bookmark = jsonObj.getString("bookmark");
					JSONObject bmk = new JSONObject(bookmark);
					// has() is true for a key holding JSON null, so the null contentCFI written by
					// bookPositionToJson passes this check.
					if (bmk.has("idref") && bmk.has("contentCFI")) {
						// Also stamps lastAccess with the current time, so a successful restore
						// counts as an access.
						recordPosition(spineid, pageInChapter, totalPagesInChapter, bookmark);
						status = true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return status;
	}
	
	public ArrayList<SpineItem> getSpineItems() { return spineItems; }
	/**
	 * Requires spineItems to be set; before parseEpub or setSpineItems it throws
	 * NullPointerException.
	 */
	public int getSpineCount() { return spineItems.size(); }
	/**
	 * Linear search comparing with equals against the paths buildSpine stored, which are new
	 * File(OPF directory, href).toString(); returns the first match, or null when nothing matches
	 * or no spine is loaded.
	 */
	public SpineItem findSpineItemByFilePath(String filePath) {
		if (spineItems != null) {
			for (SpineItem item : spineItems)
				if (item.getFilePath().equals(filePath))
					return item;
		}
		return null;
	} 
	public EpubBook setSpineItems(ArrayList<SpineItem> spineItems) {
		this.spineItems = spineItems;
		return this;
	}

	/**
	 * Copies the book bytes into the encrypted epub file of this bookId, moving the existing file
	 * aside first. If the copy fails and a previous copy exists, that copy is moved back and the
	 * method returns normally; a BadEpubException reaches the caller only when nothing could be
	 * restored. The unzipped cache is deleted on every path, so unzipEpub must run afterwards.
	 */
	public EpubBook downloadBook(ContentResolver contentResolver, InputStream openedStream, Uri realUri, BookIdListener bidListener)
			throws BadEpubException {
    	// uri records the real URI even when openedStream supplies the bytes.
    	this.uri = realUri.toString();
		CloudLogcat.log("EpubManagerCommon", "downloadBook: URI=" + uri + "< scheme=" + realUri.getScheme() + "<");
		EpubFiles fnames = new EpubFiles(context, bookId);
		
    	// Points fileName, unzippedDir and tocFilePath at this bookId's paths before anything is
    	// written.
    	fnames.applyTo(this);
		CloudLogcat.log("EpubManagerCommon", "epub files will be in " + fnames.getBookDir());
		
		// keep the current epub file as the previous one so it can be restored if the download fails
		if (fnames.getPreviousEpub().exists()) fnames.getPreviousEpub().delete();
		// previousEpub lies in the epubfs root, not in bookDir, so the deleteCachedFiles call
		// below, which removes bookDir, leaves it in place; its name has no book id, so one saved
		// copy is shared by all books.
		if (fnames.getEpubFile().exists()) fnames.getEpubFile().renameTo(fnames.getPreviousEpub());
		// Removes the unzipped cache and bookDir, so no stale extraction or thumbnail survives a
		// new download.
		fnames.deleteCachedFiles();
	
		bidListener.onBookId(bookId);
		// mkdirs returns false both on failure and when the directory already exists, so the
		// result is checked with isDirectory instead.
		fnames.getBookDir().mkdirs();
    	if (!fnames.getBookDir().isDirectory()) {
    		throw new BadEpubException(bookId, R.string.epub_error_epubfiles_dir_existence, fnames.getBookDir().toString());
    	}

    	try {
    		InputStream is;
			// An already opened stream takes precedence over the URI scheme.
			if (openedStream != null) {
				// this is already open
				is = new BufferedInputStream(openedStream, 32768);
			} else if ("http".equals(realUri.getScheme()) || "https".equals(realUri.getScheme())) {
				URL url = new URL(realUri.toString());
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    	
				// getResponseCode sends the request; any status other than 200 becomes a
				// BadEpubException, which the first catch below handles like other failures.
				int rc = conn.getResponseCode();
				if (HttpURLConnection.HTTP_OK != rc) {
					CloudLogcat.log("EpubManagerCommon","Bad response - code = " +  rc + " for URL: " + url.toString());    	
					CloudLogcat.log("EpubManagerCommon", "Bad response - message: " + conn.getResponseMessage());
					throw new BadEpubException(bookId, R.string.epub_error_bad_url, url.toString()+" response code:"+rc);
				}
				is = new BufferedInputStream(conn.getInputStream(), 32768);
			} else if ("file".equals(realUri.getScheme())) { 
				// file URIs are read through a URL connection rather than through a File.
				URL url = new URL(realUri.toString());
				CloudLogcat.log("EpubManagerCommon", "Scheme of URL is '" + url.getProtocol() + "', should be 'file'.");
				is = new BufferedInputStream(url.openConnection().getInputStream(), 32768);
			} else if ("content".equals(realUri.getScheme())) {
				is = new BufferedInputStream(contentResolver.openInputStream(realUri), 32768);
			} else {
				throw new BadEpubException(bookId, R.string.epub_error_unknown_scheme, "Unknown scheme=" + realUri.getScheme()+" for URI="+realUri);
			}
			
			OutputStream out = null;
			try {
				// Written through CipherOutputStream, so the epub file on disk carries the cipher
				// chosen by isFree(), and unzipEpub must decrypt it with the same choice.
				boolean isFree = isFree();
				out = new BufferedOutputStream(new CipherOutputStream(new FileOutputStream(fnames.getEpubFile()),
						CryptFilesManager.getInstance().createEncryptionCipher(isFree)));
				byte data[] = new byte[32768]; 
				// Transfer bytes from the input to the epub file
				int count;
				while ((count = is.read(data, 0, 32768)) != -1) {
					out.write(data, 0, count);
				}
		     	out.flush();
			} finally {
				// Closing out also closes the CipherOutputStream, which writes the final cipher
				// block; without it the stored file would be incomplete.
				if (out != null) { out.close(); }
				if (is != null) { is.close(); }
			}
		} catch (BadEpubException e) { 
			// Failure path: the partial copy is removed together with bookDir and the cache, then
			// the previous copy, if any, is renamed back.
			fnames.deleteCachedFiles();
			// Throw it up again so the next level up can deal with it, unless the previous epub file can be restored
			if (fnames.getPreviousEpub().exists()) {
				// Recreates bookDir, which deleteCachedFiles just removed, so the rename has a
				// target directory.
				fnames.getBookDir().mkdirs();
				fnames.getPreviousEpub().renameTo(fnames.getEpubFile());
			} else {
				throw e;
			}
		} catch (Exception e) { 
			// some other exception
			e.printStackTrace();
			fnames.deleteCachedFiles();
			// Throw it up again so the next level up can deal with it, unless the previous epub file can be restored
			if (fnames.getPreviousEpub().exists()) {
				fnames.getBookDir().mkdirs();
				fnames.getPreviousEpub().renameTo(fnames.getEpubFile());
			} else {
				// Any other exception is wrapped with its toString as detail when no previous copy
				// can be restored.
				throw new BadEpubException(bookId, R.string.epub_error_unknown_exception, e.toString());
			}
		}
		return this;
	}

	/**
	 * True only when the encrypted epub exists and the unzipped directory exists and contains both
	 * mimetype and META-INF/container.xml; invalidateEpub deletes mimetype to make this false for
	 * a book.
	 */
	public boolean isUnzipped() {
    	boolean status = false;
       	EpubFiles fnames = new EpubFiles(context, bookId);
       	
   		CloudLogcat.log("EpubManagerCommon", "EPUB_FNAME="+fnames.getEpubFile()+", Unzipped epub will be in " + fnames.getUnzippedDir());
    	if (fnames.getEpubFile().exists() && fnames.getUnzippedDir().exists() && fnames.getUnzippedDir().isDirectory()) {
    		File mimetypef = new File(fnames.getUnzippedDir(), "mimetype");
    		File containerxml = new File(new File(fnames.getUnzippedDir(), "META-INF"), "container.xml");
    		status = mimetypef.exists() && containerxml.exists();
    		if (status)
    			CloudLogcat.log("EpubManagerCommon", "unzipped directory exists and mimetype+container.xml exist");
    		else
    			CloudLogcat.log("EpubManagerCommon", "mimetype.exists()="+mimetypef.exists()+", container.exists()="+containerxml.exists());
    	}
		return status;
	}
	
	/**
	 * Extracts the encrypted epub into the cache, re-encrypting each entry, then calls parseEpub.
	 * An IOException during extraction makes the next pass swap in previousEpub and try again, and
	 * when no previous copy exists it throws, so a failed extraction is retried once with the
	 * previous copy. A BadEpubException from a directory failure or from parseEpub leaves the loop
	 * at once.
	 */
	public EpubBook unzipEpub(BookIdListener listener)
			throws BadEpubException {
        boolean unzipFailed = false; // false when the previous epub file has to be restored before the next attempt
    	ZipInputStream zipin = null;
    	OutputStream fout = null;

        EpubFiles fnames = new EpubFiles(context, bookId);
        // True when the epub file is present, so the first pass uses it; when it is missing the
        // first pass already falls back to previousEpub.
        unzipFailed = fnames.getEpubFile().exists();
    	do {
            // Each pass starts by clearing cacheDir, including the unzipped tree and booktoc.html
            // from an earlier attempt; bookDir with the epub is left alone.
            CloudLogcat.log("EpubManagerCommon", "Going to start yet another attempt to unzip an epub");
                // Delete the cached files from any previous unzip attempt
        	deleteDirectory(fnames.getCacheDir(), false);
    		listener.onBookId(bookId);

    		if (!unzipFailed) {
    			if (fnames.getPreviousEpub().exists()) {
                    // The rename consumes the previous copy, so a later failure finds none and
                    // throws.
                    fnames.getPreviousEpub().renameTo(fnames.getEpubFile());
                    fnames.getPreviousEpub().delete();
                    CloudLogcat.log("EpubManagerCommon", "Have reverted to previous epub");
    			} else {
                    CloudLogcat.log("EpubManagerCommon", "There is no previous epub to which we can revert");
            		throw new BadEpubException(bookId, R.string.epub_error_failed_to_prepare_for_display, fnames.getEpubFile().toString());
    			}
    		}

            // Because cacheDir was just deleted, mkdirs must create the tree; a false result means
            // it could not, or the old tree survived deletion.
            if (!fnames.getUnzippedDir().mkdirs()) {
            	throw new BadEpubException(bookId, R.string.epub_error_mkdir_failure, fnames.getUnzippedDir().toString());
            }
            
            try {
            	boolean isFree = isFree();
        		// Decrypts the epub on the fly and feeds the plain bytes to ZipInputStream.
        		zipin = new ZipInputStream(new BufferedInputStream(
        				new CipherInputStream(new FileInputStream(fnames.getEpubFile()),
        				CryptFilesManager.getInstance().createDecryptionCipher(isFree)), 32768));
            } catch (FileNotFoundException e) {
            	throw new BadEpubException(bookId, R.string.epub_error_epub_file_disappeared, fnames.getEpubFile().toString());
            }

        	// Directory to unzip the epub archive into
            	String parentDir = fnames.getUnzippedDir().getPath() + File.separator;

    		byte[] buf = new byte[32768];
            try {
                CloudLogcat.log("EpubManagerCommon", "Starting another attempt to unzip epub");
            	ZipEntry entry;
            	// Entries are checked with isInsideDir on canonical paths, which resolve ".." and
            	// links, so an entry such as "../x" that would land outside the unzipped directory
            	// is skipped; an IOException from that check ends the pass as a failed attempt.
            	while((entry = zipin.getNextEntry()) != null){
            		// for each entry to be extracted
             		if (!isInsideDir(fnames.getUnzippedDir(), new File(parentDir + entry.getName()))) {
             			CloudLogcat.log("EpubManagerCommon", "Skipping entry " + entry.getName() + " as it lies outside " + parentDir);
             			continue;
             		}
             		// Zip entry names use "/", which is also File.separatorChar on Android.
             		// Example: "OEBPS/Text/ch1.xhtml" gives lastslash 10 and newDirName parentDir
             		// + "OEBPS/Text"; "mimetype" gives -1 and uses parentDir itself.
             		int lastslash = entry.getName().lastIndexOf(File.separatorChar);
             		String newDirName = parentDir;
             		int read;
             		if (lastslash != -1) newDirName += entry.getName().substring(0, lastslash);
             		
             		File newDir = new File(newDirName);
             		if (!newDir.exists() && !newDir.mkdirs()) {
             			zipin.close();
            			throw new BadEpubException(bookId, R.string.epub_error_unzip_failed_mkdir, newDirName);
             		}
             		
             		// if no filename (but possibly the entry has length?) then there is nothing more to do for this entry
             		if (entry.getName().length() == lastslash + 1) {
             			// Reached for a directory entry: "OEBPS/" has length 6 and lastslash 5, so
             			// only its directory was created and no file is opened.
             			CloudLogcat.log("EpubManagerCommon", "File " + parentDir + entry.getName() + " was not created as it has no filename (its length is " + entry.getSize() +")");
             			continue;
             		}

                    CloudLogcat.log("EpubManagerCommon", "creating file >"+ parentDir + entry.getName() + "<");
                    // Each extracted file is encrypted again with the same isFree() choice, which
                    // is why parseEpub, countChapterChars and the TOC and cover readers decrypt
                    // what they read.
                    boolean isFree = isFree();
             		fout = new CipherOutputStream(new FileOutputStream (parentDir + entry.getName()),
             				CryptFilesManager.getInstance().createEncryptionCipher(isFree));
                    try {
                        // An EOFException inside an entry is caught right below: the partial file
                        // is kept and closed, and extraction continues with the next entry.
                        while ((read = zipin.read(buf, 0, buf.length)) != -1) 
                        	fout.write(buf, 0, read);
                        // BUG!!! if the input is interrupted, incomplete file remains on the file system
                        
                    } 
                    catch (EOFException e) {
                        // the zip entry ended prematurely
                  		CloudLogcat.log("EpubManagerCommon", "Caught EOFException while unzipping EPUB.");
                    }
                    // Closing writes the cipher's final block for this entry.
                    fout.close();
            	}
                // An EOFException from getNextEntry skips this close and still counts as success,
                // so parseEpub runs on whatever was extracted.
                zipin.close();
            }
            catch (EOFException e) {
                // the zip stream ended prematurely
          		CloudLogcat.log("EpubManagerCommon", "Caught EOFException while unzipping EPUB (zipin.getNextEntry()).");
            }
            catch (IOException e) {
            	e.printStackTrace();
            	CloudLogcat.log("EpubManagerCommon", "Failed to properly unzip epub");
            	// Clearing the flag and continuing re-checks the loop condition, so the next pass
            	// restores previousEpub or throws.
            	unzipFailed = false;
            	continue;
            }
            CloudLogcat.log("EpubManagerCommon", "Successful attempt to unzip epub");
            // Set only after extraction succeeded; parseEpub runs next, and its BadEpubException
            // leaves the loop without a retry.
            unzipFailed = true;

            // at this point the unzip did not throw an Exception
            parseEpub(fnames);
    	} while (!unzipFailed);
    	
      	CloudLogcat.log("EpubManagerCommon", "Finishing unzippedEpubDirectory() normally");
  		return this;
    }
    
    /** 
     * Parses the unzipped epub: finds the OPF file through container.xml, reads the book's
     * metadata and cover image, transforms the TOC and builds the spine items.
     */
	public void parseEpub(EpubFiles fnames) throws BadEpubException {
		DocumentBuilderFactory dbf = null;
		DocumentBuilder db = null;
		File f = null;
		// Using factory get an instance of document builder
		Document dom = null;

		CloudLogcat.log("EpubManagerCommon", "Trying to access the epub container file: " + fnames.getContainerXml());
		/**
		 * Get a document builder and parse the container.xml file to
		 * extract the location of the OPF file.
		 */
		try {
			dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true); 
			db = dbf.newDocumentBuilder();
		}
		catch(ParserConfigurationException pce) {
			pce.printStackTrace();
			throw new BadEpubException(bookId, R.string.epub_error_parser_configuration_problem, "container");
		}

		// findOpfFile also stores opfPath, which every later step uses to resolve hrefs relative
		// to the OPF's directory.
		Pair<File, String> fnameAndRelpath = findOpfFile(fnames.getContainerXml().toString(), fnames.getUnzippedDir().toString(), db);
		f = fnameAndRelpath.first;
		String relPathOfOpf = fnameAndRelpath.second;
		
		// Parse the xml source (OPF file) to create the document (dom)
		try {
			boolean isFree = isFree();
			// The OPF was encrypted during unzipping, so it is parsed from a decrypting stream;
			// missing, unreadable and malformed files map to three different error strings.
			dom = db.parse(new CipherInputStream(new FileInputStream(f),
					CryptFilesManager.getInstance().createDecryptionCipher(isFree)));
		} catch (FileNotFoundException e) {
		     throw new BadEpubException(bookId, R.string.epub_error_no_opf, f.toString());
		} catch (IOException e) {
			throw new BadEpubException(bookId, R.string.epub_error_opf_ioerror, f.toString());
		} catch (SAXException e) {
		     throw new BadEpubException(bookId, R.string.epub_error_corrupt_opf, f.toString());
		}
		
		OpfManager o = new OpfManager(context, dom);
		o.validate(bookId);
		
		CloudLogcat.log("EpubManagerCommon", "Will look for dc:identifier for EPUB " + bookId);
		this.dcIdentifier = o.getIdentifier(bookId);
		
		String cvfname = o.getCoverImage(bookId);
		// readCoverOptions returns null when no cover is declared, its file is missing or its
		// bounds cannot be decoded; in each case the drawable resource URI set on the next line
		// stays as the cover.
		BitmapFactory.Options options = readCoverOptions(cvfname, this.opfPath, this.isFree());
		this.coverPicture = "android.resource://" + context.getPackageName() + "/" + R.drawable.default_cover;
		
		if (options != null) {
	    	File cvpfileto = null;	    	

			File cvpfileIn = new File(new File(this.opfPath).getParentFile(), cvfname);
			// The thumbnail goes into bookDir as img_ plus the image's file name, so it survives
			// unzipEpub clearing cacheDir but not deleteCachedFiles.
			cvpfileto = fnames.imageFileFor(cvpfileIn);

			if (cvpfileto != null) {
		       	try {
		       		if (createCoverThumbnail(options, cvpfileIn, cvpfileto, this.isFree())) {
		       			// The default cover is replaced only after a thumbnail file was written.
		       			this.coverPicture = cvpfileto.toURI().toString();
		       			CloudLogcat.log("EpubManagerCommon", "mField_COVER_PICTURE = " + this.coverPicture + ", originally was " + cvpfileIn);
		       		}
		       		else {
		       			CloudLogcat.log("EpubManagerCommon", "Failed to thumbnailize the cover image due to some reason");
		       		}
		       	} catch (IOException e) {
					CloudLogcat.log("EpubManagerCommon", "A runtime error while trying to create a thumbnail image (default image was used): " + e.toString());
		       	}
			} else {
				CloudLogcat.log("EpubManagerCommon", "no real book cover image: cvpfileto==null");
			}
 		}

		this.title = o.getMetaValue("property", "dcterms:title", "title");
		this.publisher = o.getMetaValue("property", "dcterms:publisher", "publisher");
		this.creator = o.getMetaValue("property", "dcterms:creator", "creator");
		this.description = o.getMetaValue("property", "dcterms:description", "description");
		this.modified = o.getMetaValue("property", "dcterms:modified", "modified");

		// direction is read before the TOC is transformed because transformTocs picks the rtl or
		// ltr stylesheet from it.
		this.direction = o.getPageProgressionDirection(bookId);
		
		// Get layout info as declared in the opf file
		this.layout = o.getRenditionLayout();
		// 0 means the OPF declared no layout; this branch then settles on 1 or 2 from the
		// display-options file in META-INF.
		if (this.layout == 0) {
			/*
			 * No layout declared in the opf file: look for the fixed-layout option in
			 * META-INF/com.apple.ibooks.display-options.xml, e.g.
			 *     <display_options>
			 *         <platform name="*">
			 *             <option name="fixed-layout">true</option>
			 *         </platform>
			 *     </display_options>
			 */
			File displayOptionsFile = new File(this.unzippedDir + File.separator + "META-INF" + File.separator + "com.apple.ibooks.display-options.xml");
			// An anonymous class used as a local function. Its file path comes from the
			// unzippedDir field set by EpubFiles.applyTo rather than from fnames. A missing,
			// unreadable or malformed file and an absent option each yield 1 (reflowable); only an
			// option value equal to "true", case-sensitive, yields 2.
			layout = new Object() {
				int readRenditionLayout(DocumentBuilder db, File displayOptionsFile) {
					if (!displayOptionsFile.exists()) {
						CloudLogcat.log("EpubManagerCommon", "getBookRenditionLayout() found \"\" because META-INF/com.apple.ibooks.display-options.xml does not exist");
						return 1;
					}
					Document displayOptions = null;
					try { 
						boolean isFree = isFree();
						// Like every file in the unzipped tree, the options file is encrypted and
						// is decrypted while parsing.
						displayOptions = db.parse(new CipherInputStream(new FileInputStream(displayOptionsFile),
								CryptFilesManager.getInstance().createDecryptionCipher(isFree)));
					} catch (FileNotFoundException e) {
						CloudLogcat.log("EpubManagerCommon", "getBookRenditionLayout/x() found \"\" because META-INF/com.apple.ibooks.display-options.xml was not found when trying to parse it");
						return 1; // missing META-INF/com.apple.ibooks.display-options.xml
					} catch (IOException e) { 
						CloudLogcat.log("EpubManagerCommon", "getBookRenditionLayout/x() found \"\" because META-INF/com.apple.ibooks.display-options.xml got I/O error");
						return 1; // I/O error reading META-INF/com.apple.ibooks.display-options.xml, ignore this source
					} catch (SAXException e) { 
						CloudLogcat.log("EpubManagerCommon", "getBookRenditionLayout/x() found \"\" because META-INF/com.apple.ibooks.display-options.xml caused SAXException");
						return 1;
					}
                   	// A null result means no option named fixed-layout was found.
                   	String optionValue = OpfManager.findMetaValue(displayOptions.getElementsByTagName("option"), "name", "fixed-layout");
                	if (optionValue == null) {
						CloudLogcat.log("EpubManagerCommon", "getBookRenditionLayout/x() found \"\" because META-INF/com.apple.ibooks.display-options.xml has no fixed-layout option");
						return 1;
                	}
                	else {
                		CloudLogcat.log("EpubManagerCommon", "getBookRenditionLayout/x() found Apple optionValue=\"" + optionValue + "\" in META-INF/com.apple.ibooks.display-options.xml");
                		return optionValue.equals("true") ? 2 : 1;
                	}
				}
			}.readRenditionLayout(db, displayOptionsFile);
		}
	
		// Gather the chapter names from the TOC while transforming it
		ChapterNames names = new ChapterNames();
		// The TOC must be transformed first: transformTocs fills names, which buildSpine then
		// reads for each spine item's chapter title.
		transformTocs(fnames, dom, o, names);
		// Build the spine items using the chapter names from the HTML TOC or EPUB2 TOC
		buildSpine(dom, o, names);
	}

	// find the nav file (EPUB3) or toc.ncx file (EPUB2) and use it to transform the found toc item into a local file path at fnames.tocHtml
	// also store the local base URL path to the transformed toc.html file in tocBaseUrl
	private void transformTocs(EpubFiles fnames, Document opfDom, OpfManager o, ChapterNames names) throws BadEpubException {
		// Prefers the EPUB3 nav document; only when the manifest has no nav item does it try the
		// EPUB2 NCX named by the spine's toc attribute. It resets tocFilePath first, so a book
		// without a usable TOC ends with tocFilePath null instead of the path applyTo set.
		String tocFileHrefHtmlEpub3 = findNavTocHref(opfDom); // no file path
		this.tocFilePath = null;
		if (tocFileHrefHtmlEpub3 == null || tocFileHrefHtmlEpub3.isEmpty()) {
			/** find toc.ncx (EPUB2 format)
			 *       <spine ... toc="tocItemId">
			 *       <manifest>
			 *       <item id="tocItemId" href="path/to.toc.ncx" media-type="application/x-dtbncx+xml" />
			 */
			CloudLogcat.log("EpubManagerCommon", "EPUB3 TOC was not found for this book, looking for EPUB2 TOC (toc.ncx).");
			String idTocItem = o.getTocId();
			if (idTocItem != null && !idTocItem.isEmpty()) {
				CloudLogcat.log("EpubManagerCommon", "EPUB2 TOC has ID="+idTocItem);
				Element tociElement = opfDom.getElementById(idTocItem);
				if (tociElement == null) {
					CloudLogcat.log("EpubManagerCommon", "EPUB2 TOC was declared but has no item corresponding to it");
				} else {
					String mt;
					// The media type must match exactly; any other value leaves the book without a
					// TOC.
					if ((mt = tociElement.getAttribute("media-type")).equals("application/x-dtbncx+xml")) {
						String tocHrefEpub2 = tociElement.getAttribute("href");
						if (tocHrefEpub2 == null || tocHrefEpub2.isEmpty()) {
							CloudLogcat.log("EpubManagerCommon", "EPUB2 TOC was declared but the item has no filename declaration");
						} else {
							CloudLogcat.log("EpubManagerCommon", "EPUB2 TOC filename relative to opf's directory: " + tocHrefEpub2);
							// Manifest hrefs are relative to the OPF's directory, so the file is
							// resolved against opfPath's parent.
							File tocFileInEpub2 = new File(new File(this.opfPath).getParentFile(), tocHrefEpub2); 
							if (!tocFileInEpub2.exists()) {
								CloudLogcat.log("EpubManagerCommon", "EPUB2 TOC filename was declared but the file does not exist");
							} else {
								File fTocHtml = fnames.getTocHtml();
								// Passes the href in the OPF-relative form, the same form
								// buildSpine later hands to getChapterName.
								if (transformEpub2TocFile(new File(tocHrefEpub2), tocFileInEpub2, fTocHtml, this.direction, names)) {
									this.tocFilePath = fTocHtml.toString();
									// Same base URL form as the EPUB3 branch: the asset prefix
									// followed by the TOC's OPF-relative href.
									this.tocBaseUrl = "file:///android_asset/TOC/" + tocHrefEpub2;
									CloudLogcat.log("EpubManagerCommon", "Found EPUB2 TOC at " + tocFileInEpub2.toString() +
											" and transformed it into " + this.tocFilePath + ", base URL:" + this.tocBaseUrl);
								} else {
									this.tocFilePath = null; // no TOC
									CloudLogcat.log("EpubManagerCommon", "Failed to transform EPUB2 TOC due to some reason");
								}
							}
						}
					} else {
						CloudLogcat.log("EpubManagerCommon", "item ID=" + idTocItem + " has invalid media-type=" + mt + ", so no TOC");
					}
				}
			} else {
				CloudLogcat.log("EpubManagerCommon", "EPUB2 TOC was not declared for this book");
			}
		} else {
			File tocFileHtmlEpub3 = new File(new File(this.opfPath).getParentFile(), tocFileHrefHtmlEpub3);
			if (!tocFileHtmlEpub3.exists()) {
				CloudLogcat.log("EpubManagerCommon", "EPUB3 TOC filename was declared, but the file was not found");
			} else {
				CloudLogcat.log("EpubManagerCommon", "EPUB3 TOC filename was found, and its full path is: " + tocFileHtmlEpub3.toString());
				File fTocHtml = fnames.getTocHtml();
				if (transformTocFile(new File(tocFileHrefHtmlEpub3), tocFileHtmlEpub3, fTocHtml, this.direction, names)) {
					this.tocFilePath = fTocHtml.toString();
					this.tocBaseUrl = "file:///android_asset/TOC/" + tocFileHrefHtmlEpub3;
					CloudLogcat.log("EpubManagerCommon", "EPUB3 TOC transformed fname:" + this.tocFilePath + ", base URL:" + this.tocBaseUrl);
				} else {
					this.tocFilePath = null;
					this.tocBaseUrl = null;
				}
			}
		}
	}

	/**
	 * Builds one SpineItem per itemref in spine order. An itemref without idref, without a
	 * manifest item or href, or whose chapter file is missing aborts the whole parse with
	 * BadEpubException, and so does an empty spine.
	 */
	private void buildSpine(Document domdoc, OpfManager o, ChapterNames names) throws BadEpubException {
		NodeList itemRefList = o.getItemrefs(this.bookId);
		this.spineItems = new ArrayList<>(itemRefList.getLength());
		CloudLogcat.log("EpubManagerCommon", "Allocated " + itemRefList.getLength() + " SPINEITEMs");
		for (int i = 0; i < itemRefList.getLength(); i++) {
			CloudLogcat.log("EpubManagerCommon", "Processing itemref " + i);
			SpineItem sp = new SpineItem();

			// spineItems.size() equals i here because every pass either adds exactly one item or
			// throws.
			sp.setEpubId(this.bookId).setSpineId(spineItems.size());
			
			String itemRef = ((Element)itemRefList.item(i)).getAttribute("idref");
			if (itemRef == null || itemRef.isEmpty())
	     		throw new BadEpubException(bookId, R.string.epub_error_itemref_without_idref, "");
			else 
				sp.setIdref(itemRef);

			Element e = domdoc.getElementById(itemRef);
			if (e == null)
				throw new BadEpubException(bookId, R.string.epub_error_missing_spine_item, "");

			String spiProps = e.getAttribute("properties");
			// Substring match on the properties list, so "mathml scripted" also gets the MathML
			// head fragment.
			if (spiProps != null && spiProps.contains("mathml")) {
				sp.setHeadAppend(context.getResources().getString(R.string.mathml_support));
			}
			else {
				sp.setHeadAppend("");
			}

			String spinef = e.getAttribute("href");
			if (spinef == null || spinef.isEmpty())
	     		throw new BadEpubException(bookId, R.string.epub_error_missing_spine_item, "missing spine item filename");

			File sfile = new File(new File(this.opfPath).getParentFile(), spinef);
			// The length is the decrypted character count; it weights this chapter in
			// bookPositionInPercent, bookPositionInPageOfPages and bookPositionFromRatio.
			int chars;
			try { chars = countChapterChars(sfile); }
			catch (IOException e1) {
	     		throw new BadEpubException(bookId, R.string.epub_error_cannot_process_spine_file, e1.toString());
			}
			// -1 from countChapterChars means the chapter file was not found.
			if (chars < 0)
	     		throw new BadEpubException(bookId, R.string.epub_error_cannot_process_spine_file, "missing chapter file " + sfile);
			sp.setLength(chars);
			sp.setFilePath(sfile.toString());

    		// Looked up by the OPF-relative href, the key form used when the TOC was read.
    		sp.setChapter(names.getChapterName(spinef));
    		
			CloudLogcat.log("EpubManagerCommon", "spine item: href="+spinef+", spineFileName="+sfile.toString()+", final chapter name="+sp.getChapter());
			
			spineItems.add(sp);
		}
		if (spineItems.size() < 1) {
			throw new BadEpubException(bookId, R.string.epub_error_no_spine_items, "no viewable spine items in the E-book");
		}
		// Only drops spare capacity; the list was sized to the itemref count.
		this.spineItems.trimToSize();
	}
	
	/**
	 * Given the root directory and the container.xml file extract the name of the OPF file.
	 * We step through all the nodes looking for the <rootfile mediatype="application/oebps-package+xml" ...> node.
	 * From this node we get the full-path attribute which is the path to the OPF file.
	 * 
	 * @param container - The path to the container.xml file
	 * @param rootDir - The root directory for the unzipped EPUB file.
	 * @return A pair of File for OPF file and a String with the relative path to the OPF file
	 * @throws BadEpubException 
	 */
	private Pair<File, String> findOpfFile(String container, String rootDir, DocumentBuilder db)
			throws BadEpubException {
		Document dom;
		Element e = null;
		File f = null;
		
		// Use the given document builder to parse and create the document
		// from parsing the container.xml file.
		try {
			boolean isFree = isFree();
        	dom = db.parse(new CipherInputStream(new FileInputStream(container),
        			CryptFilesManager.getInstance().createDecryptionCipher(isFree)));
		} catch (FileNotFoundException e1) {
             throw new BadEpubException(bookId, R.string.epub_error_no_container, container);
		} catch (IOException e2) {
     		throw new BadEpubException(bookId, R.string.epub_error_container_ioerror, container);
		} catch (SAXException e3) {
			throw new BadEpubException(bookId, R.string.epub_error_corrupt_container, container);
		}
		//Get the root element
		NodeList opfNodes = dom.getElementsByTagName("rootfile");
		// Only the first rootfile with the OPF media type is used, and its full-path is relative
		// to the unzipped root. Example: full-path "OEBPS/content.opf" gives opfPath rootDir +
		// "/OEBPS/content.opf".
		String r = null;
		if (opfNodes != null) {
			for (int i = 0; i < opfNodes.getLength(); i++) {
				e = (Element)opfNodes.item(i);
				if ("application/oebps-package+xml".equals(e.getAttribute("media-type"))) {
					r = e.getAttribute("full-path");
					// Stores opfPath on the book as a side effect, before the existence check
					// below.
					opfPath = rootDir + File.separator + r;
					f = new File(opfPath);
					if (f.exists()) {
						CloudLogcat.log("EpubManagerCommon", "The opf file was found at " + opfPath + ", relative path is " + r);
					} else {
						throw new BadEpubException(bookId, R.string.epub_error_missing_opf_file, opfPath);
					}
					break;
				}
			}
		} else {
     		throw new BadEpubException(bookId, R.string.epub_error_bad_meta_inf_container, "");
		}
		if (opfPath == null) {
     		throw new BadEpubException(bookId, R.string.epub_error_no_opf_file, "");
		}
		
		return new Pair<>(f,r);
	}
	
	/**
	 * Get the href value for the TOC item
	 * @return		The href of the NAV file (epub3 TOC), or null if there is none
	 * @throws BadEpubException 
	 */
	protected String findNavTocHref(Document domDoc) throws BadEpubException {
		// Exactly one manifest element is required; zero or several throw.
		NodeList manifesti = domDoc.getElementsByTagName("manifest");
		String tocFileName = null;
		if (manifesti == null || manifesti.getLength() != 1) {
			throw new BadEpubException(bookId, R.string.epub_error_corrupt_opf, "wrong number of <manifest> tags in the epub");
		}
		NodeList items = ((Element)manifesti.item(0)).getElementsByTagName("item");
		if (items != null) {
			for (int i = 0; i < items.getLength(); i++) {
				Element item = (Element)items.item(i);
				// Matches only when properties equals "nav" exactly; the first such item's href is
				// returned, relative to the OPF's directory.
				if ("nav".equals(item.getAttribute("properties"))) {
					tocFileName = item.getAttribute("href");
					CloudLogcat.log("EpubManagerCommon", "Found TOC filename: " + tocFileName);
					return tocFileName;
				}
			}
		}
		return null;
	}

	/**
	 * Parses the EPUB3 nav TOC file and writes an HTML page built from its toc nav element
	 * into outputFile.
	 * 
	 * @param origTocFileRelPath The TOC file path relative to the opf's directory
	 * @param tocFile The TOC file
	 * @param outputFile The name and location of the destination file.
	 * @param direction The reading direction of the text (rtl, ltr)
	 * @param names Collects the chapter names found in the TOC
	 * @return true when the TOC file was written
	 * @throws BadEpubException 
	 */
	private boolean transformTocFile(File origTocFileRelPath, File tocFile, File outputFile, String direction, ChapterNames names) throws BadEpubException {
		String bodyBlock = null;
		DocumentBuilderFactory dbf = null;
		DocumentBuilder docB = null;
		Document tocDoc = null;
	    OutputStream os = null;
		try { 
			/**
			 * Get a document builder and parse the toc file to get the 
			 * toc body block.
			 */
			try {
				dbf = DocumentBuilderFactory.newInstance();
				dbf.setNamespaceAware(true); 
				docB = dbf.newDocumentBuilder();
			}
			catch(ParserConfigurationException pce) {
				pce.printStackTrace();
				throw new BadEpubException(bookId, R.string.epub_error_parser_configuration_problem, "TOC");
			}

			/**
			 * Parse the xml source (TOC file) to create the document (tocDoc)
			 */
			try {
				boolean isFree = isFree();
				tocDoc = docB.parse(new CipherInputStream(new FileInputStream(tocFile),
						CryptFilesManager.getInstance().createDecryptionCipher(isFree)));
			} catch (FileNotFoundException e) {
				throw new BadEpubException(bookId, R.string.epub_error_no_toc_file, tocFile.toString());
			} catch (IOException e) {
				throw new BadEpubException(bookId, R.string.epub_error_toc_file_ioerror, tocFile.toString());
			} catch (SAXException e) {
				throw new BadEpubException(bookId, R.string.epub_error_corrupt_toc_file, tocFile.toString());
			}

			/**
			 * Get the <nav epub:type="toc"> element of the TOC file because that is all we need
			 */		
			int tocNavEi = 0;
			Element e = null;
			NodeList ns = tocDoc.getElementsByTagName("nav");
			// If no nav has epub:type="toc", the loop ends with the index equal to the count,
			// which the next line turns into an exception; otherwise e is the matching nav.
			for (tocNavEi = 0; tocNavEi < ns.getLength(); tocNavEi++) {
				e = (Element) ns.item(tocNavEi);
				// getAttribute matches the qualified name, so the attribute must literally use the
				// prefix "epub".
				if ("toc".equals(e.getAttribute("epub:type"))) {
					break;
				}
			}
			if (tocNavEi == ns.getLength()) throw new BadEpubException(bookId, R.string.epub_error_failed_to_find_toc, "Missing <nav epub:type=\"toc\"> in the TOC file "+tocFile);

			// clean the toc html in this nav
			NodeList cs = e.getElementsByTagName("*");
			// Removes inline style attributes from every element under the nav, leaving the linked
			// toc stylesheet to style the page.
			for (int i = 0; i < cs.getLength(); i++) {
				Node c = cs.item(i);
				if (c.getNodeType() != Node.ELEMENT_NODE) continue;
				String stl = ((Element)c).getAttribute("style");
				if (stl != null && !stl.isEmpty())
					((Element)c).removeAttribute("style");
			}
			NodeList as = e.getElementsByTagName("a");
	    	for (int i = 0; i < as.getLength(); i++) {
		        // Example: href "ch1.xhtml#s2" becomes "TOC?r=ch1.xhtml#s2"; the original value is
		        // appended as is, without encoding.
		        Element a = (Element)as.item(i);
		        // route all TOC links through the TOC handler, passing the original href in the r= parameter
		        a.setAttribute("href", "TOC?r=" + a.getAttribute("href"));
	    	}

	    	/**
			 * Set path to the assets css file of the appropriate direction
			 */	
	    	String cssFileName = "rtl".equals(direction) ? 
	    			"file:///android_asset/www/css/toc-rtl.css" :
	    				"file:///android_asset/www/css/toc-ltr.css";

	    	/**
			 * Get all <li> nodes of the nav element
			 */	
	    	NodeList lis = e.getElementsByTagName("li");
	    	// Runs after the href rewrite above, so the anchors it reads already start with
	    	// "TOC?r=".
	    	names.readHtmlToc(lis, origTocFileRelPath); // gather chapter names from the relative path to each TOC item
			Element lastLeaf = null;
			boolean lastNodeWasFLeaf=false;
			// Classes are set in document order: a li containing li is "nonleaf", the first leaf
			// after a nonleaf is "firstleaf", other leaves "leaf", and the final leaf also gets
			// "verylastleaf". Example: A holding B and C, then D, gives A nonleaf, B firstleaf, C
			// leaf, D "leaf verylastleaf". Setting class replaces any class from the EPUB.
			for (int i = 0; i < lis.getLength(); i++) {
				Node c = lis.item(i);
				if (c.getNodeType() != Node.ELEMENT_NODE) continue;
		        Element li = (Element)c;
	        	NodeList len = li.getElementsByTagName("li");
		        if (len.getLength() == 0) {
		       		if (lastNodeWasFLeaf) {
		       			li.setAttribute("class", "firstleaf");
		       			lastNodeWasFLeaf = false;
		       		}
		       		else li.setAttribute("class", "leaf");
		       		lastLeaf = li;
		        } else {
		        	li.setAttribute("class", "nonleaf");
		        	lastNodeWasFLeaf = true;
		        }
	    	}
	    	if (lastLeaf != null) lastLeaf.setAttribute("class", lastLeaf.getAttribute("class") + " " + "verylastleaf");
	    	
	    	/**
			 * Serialize all the child nodes of the formatted TOC into a piece of HTML code and use it in the template
			 */
	    	try { bodyBlock = serializeChildren(e); } catch (TransformerException e1) { 
	    		e1.printStackTrace();
	    		throw new BadEpubException(bookId, R.string.epub_error_toc_creation_failure, "");
	    	}

			// bodyBlock holds only the nav's children, so the nav element itself is not in the
			// page. It is a format argument, not part of the pattern, so percent signs inside it
			// are copied unchanged.
			String completeHtmlDoc = String.format(Locale.US, this.tocHtmlTemplate, cssFileName, bodyBlock);

			try {
				boolean isFree = isFree();
        		os = new CipherOutputStream(new FileOutputStream(outputFile),
        			CryptFilesManager.getInstance().createEncryptionCipher(isFree)); 
			} catch (FileNotFoundException e1) {
				throw new BadEpubException(bookId, R.string.epub_error_cannot_create_transformed_toc, outputFile.toString());
			}
			try {
				// The page is written as UTF-8 through the encrypting stream, like the rest of the
				// unzipped files.
				os.write(completeHtmlDoc.getBytes(Charset.forName("UTF-8")));
			} catch (IOException e1) {
				e1.printStackTrace();
	     		throw new BadEpubException(bookId, R.string.epub_error_toc_creation_failure, "Cannot write to TOC file");
			}
		} finally {
		    if (os != null) {
		    	try { os.close(); } catch (IOException e) {
		    		e.printStackTrace();
		     		throw new BadEpubException(bookId, R.string.epub_error_toc_creation_failure, "Cannot finish writing to TOC file");
		    	}
			}
		}
		CloudLogcat.log("EpubManagerCommon", "Finishing transformTocFile()");
		// Every normal exit returns true; failures are thrown as BadEpubException.
		return true;
	}
	
    /**
     * Turns the EPUB2 NCX into the same booktoc.html through the bundled, localized XSL stylesheet
     * tocncx2html.xsl, after ChapterNames has read chapter titles from the parsed NCX. Parse,
     * transform and I/O errors become BadEpubException; a normal exit returns true.
     */
    private boolean transformEpub2TocFile(File origTocFileRelPathNcx, File tocFileNcx, File outputFile, String direction, ChapterNames names)
    		throws BadEpubException {
    	CloudLogcat.log("EpubManagerCommon", "Entered transformEpub2TocncxFile"); 
    	try {
			DocumentBuilderFactory dbf = null;
			DocumentBuilder docB = null;
			Document tocDoc = null;
			try {
				dbf = DocumentBuilderFactory.newInstance();
				dbf.setNamespaceAware(true); 
				docB = dbf.newDocumentBuilder();
			}
			catch(ParserConfigurationException pce) {
				pce.printStackTrace();
				throw new BadEpubException(bookId, R.string.epub_error_parser_configuration_problem, "toc.ncx");
			}

			/**
			 * Parse the xml source (TOC file) to create the document (tocDoc)
			 */
			try {
				boolean isFree = isFree();
	        	tocDoc = docB.parse(new CipherInputStream(new FileInputStream(tocFileNcx),
	        			CryptFilesManager.getInstance().createDecryptionCipher(isFree)));
			} catch (FileNotFoundException e) {
				throw new BadEpubException(bookId, R.string.epub_error_no_toc_file, tocFileNcx.toString());
			} catch (IOException e) {
				throw new BadEpubException(bookId, R.string.epub_error_toc_file_ioerror, tocFileNcx.toString());
			} catch (SAXException e) {
				throw new BadEpubException(bookId, R.string.epub_error_corrupt_toc_file, tocFileNcx.toString());
			} 
			CloudLogcat.log("EpubManagerCommon", "Finished building tocncxDoc");
			names.readNcx(tocDoc, origTocFileRelPathNcx);
			
			DOMSource ncxSource = new DOMSource(tocDoc);

			LocalizedAssets.AssetStream assetStream = LocalizedAssets.openLocalizedAsset(context, context.getAssets(),
					"www", "/css/tocncx2html.xsl");
			StreamSource xslSource = new StreamSource(assetStream.stream);
			
			CloudLogcat.log("EpubManagerCommon", "created Source xslSource");
			Transformer transformer = TransformerFactory.newInstance().newTransformer(xslSource);
			// The stylesheet receives the direction-specific toc CSS URL through its cssfile
			// parameter, matching the EPUB3 page.
			transformer.setParameter("cssfile", 
					"rtl".equals(direction) ? "file:///android_asset/www/css/toc-rtl.css" : "file:///android_asset/www/css/toc-ltr.css");
			OutputStream outStrm = null;
			boolean isFree = isFree();
        	outStrm = new CipherOutputStream(new FileOutputStream(outputFile),
        			CryptFilesManager.getInstance().createEncryptionCipher(isFree)); 
			// The output is encrypted like the EPUB3 page; closing outStrm writes the final cipher
			// block.
			transformer.transform(ncxSource, new StreamResult(outStrm));
			outStrm.close();
			assetStream.stream.close();
		} catch (TransformerException e) { 
			e.printStackTrace(); 
     		throw new BadEpubException(bookId, R.string.epub_error_toc_creation_failure, "Cannot transform into TOC (2) file");
		} catch (IOException e2) {
			e2.printStackTrace();
     		throw new BadEpubException(bookId, R.string.epub_error_toc_creation_failure, "problem creating transformed TOC (2) file "+outputFile.toString());
		}
		CloudLogcat.log("EpubManagerCommon", "Finishing transformEpub2TocncxFile()");
		return true;
	}

  /**
   * Counts the characters of a decrypted spine file, reading it as UTF-8.
   * @param finternal the spine file
   * @return the number of characters, or -1 if the file is missing
   * @throws IOException 
   */
  private int countChapterChars(File finternal) throws IOException{
      // Counts are UTF-16 chars of the whole decrypted file, markup included: "é" counts 1
      // although UTF-8 stores it in 2 bytes.
      int
      chars = 0,
      resChars = 0;
      CipherInputStream stream;
      BufferedReader reader;

    try {
    	boolean isFree = isFree();
    	stream = new CipherInputStream(new FileInputStream(finternal),
    			CryptFilesManager.getInstance().createDecryptionCipher(isFree));
	} catch (FileNotFoundException e) {
  		CloudLogcat.log("EpubManagerCommon", "missing chapter: " + finternal.getName());
        return -1;
	}
	
    // StandardCharsets exists from API 19 (KITKAT); older devices look UTF-8 up by name.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    	reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }else {
    	try {
    		reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
    	}
    	catch (UnsupportedEncodingException e) {
    		e.printStackTrace();
    		CloudLogcat.log("EpubManagerCommon",
    				"\"UTF-8\" is unsupported encoding for InputStreamReader");
    		return -1;
    	}
    }
    
    // The buffer is sized from the encrypted file's byte count; it only sets the chunk size, since
    // the loop keeps reading and summing until read returns -1.
    char[] dt = new char[(int)finternal.length()];
    while (true) {
        chars = reader.read(dt, 0, (int)finternal.length());
        if (chars == -1) break;
        resChars += chars;
    }
    CloudLogcat.log("EpubManagerCommon", "spinefile " + finternal.getName() + " is " + resChars + " characters long.");
    return resChars;
  }

  
  /**
   * Stamps lastAccess with the current time in the resource-defined format and updates the shared
   * bookmark object in place.
   */
  public void recordPosition(int currentSpineid, int pageInChapter, int totalPagesInChapter, String bookmark) {
      lastAccess = dateFormat.format(new Date());
      this.bookmark.setPosition(currentSpineid, pageInChapter, totalPagesInChapter, bookmark);
      CloudLogcat.log("EpubManagerCommon", "(BOOKMARK) update: book(" + this.dcIdentifier + "), last access time=" + lastAccess + ", last page read: "
      		+ this.bookmark.toString());
  }

  // replace argument with this.bookmark to get the effect of bookPositionInPercentNow()
  public float bookPositionInPercent(PagePosition pos, SharedPreferences prefs) {
		// Percent of the book's characters that lie before the given position, weighting each
		// chapter by its character length rather than by screen pages.
		float bookPositionInPercent = 0.0f;
        // With pagesInChapter 0 the ratio below would divide by zero, so 0 is returned instead.
        if (spineItems == null || pos.pagesInChapter == 0) return bookPositionInPercent;
        if (pos.spine >= spineItems.size()) { 
      	  	CloudLogcat.log("EpubManagerCommon", "bookPositionInPercent: " +
      	  				"bad currentSpine=" + pos.spine + " (total " + spineItems.size() + " spine items); " +
  	  				"pageInChapter=" + pos.page + "; " +
	  				"totalPagesInChapter=" + pos.pagesInChapter);
      	  	// An out-of-range spine is reported through CloudMsgSendTask with the full toString
      	  	// text as message, and 0 is returned.
      	  	CloudMsgSendTask.send(context, prefs, getDcIdentifier(), 0, "bookPositionInPercent: bad currentSpine/" + toString());
      	  	return bookPositionInPercent;
        }
              
        // this percentage is based on the spine lengths, not on the reader dimensions

        float bookSize = 0.0f;
        float bookSizeBeforeCurrentSpine = 0.0f;
        int si;
        Iterator<SpineItem> iter = spineItems.iterator();
        for (si = 0; iter.hasNext(); si++) {
             SpineItem curr = iter.next();
             bookSize += curr.getLength();
             if (si < pos.spine) bookSizeBeforeCurrentSpine += curr.getLength();
        }
        // Example: lengths 1000, 3000 and 1000 (5000 in all), spine 1, page 2 of 4: (0.5 * 3000 +
        // 1000) * 100 / 5000 = 50. page is used as given, so page equal to pagesInChapter means
        // the end of that chapter.
        float pageInChapterN = (float)pos.page/pos.pagesInChapter;
        bookPositionInPercent = ((pageInChapterN*spineItems.get(pos.spine).getLength()+bookSizeBeforeCurrentSpine)*100.0f)/bookSize;
        return bookPositionInPercent;
    }

  public float bookPositionInPercentNow(SharedPreferences prefs) {
	  return bookPositionInPercent(bookmark, prefs);
  }

  public int[] bookPositionInPageOfPages(int currentSpine, int pageInChapter, int totalPagesInChapter, Activity activity) {
      // Result is {total pages, current page}; it stays {0, 0} when no spine is loaded,
      // totalPagesInChapter is 0 or the current chapter has length 0.
      int[] pagePos = new int[2]; //  pair containing the total pages and the current page
      pagePos[0] = 0;
      pagePos[1] = 0;

      if (spineItems == null || totalPagesInChapter == 0 || spineItems.get(currentSpine).getLength() == 0) return pagePos;

      // The activity's application must be an EpubReaderApplication; its default preferences yield
      // the key of the current display settings.
      EpubReaderApplication app = (EpubReaderApplication)activity.getApplication();
      String preferencesKey = StaticUIFunctions.getDisplaySettingsKey(context, app.getDefaultPreferences());
      int chars = 0, pages = 0;
      // Sums characters and pages over spine items that were paginated under the current key,
      // giving an average characters-per-page.
      for (SpineItem spi : spineItems)
      	if (preferencesKey.equals(spi.getConfig())) {
      		pages += spi.getPages();
      		chars += spi.getLength();
      	}
      // If no item matches, this is 0/0 = NaN, every estimate below casts to 0, and the result is
      // {0, pageInChapter}.
      float pageLength = (float)chars / pages;
      CloudLogcat.log("EpubManagerCommon", "bookPositionInPageOfPages: estimated page length = " + pageLength + " = " + chars + " / " + pages);
      
      int pin = 0, book = 0;
      int sx = 0;
      // Matching items use their real page count, others ceil(length / pageLength). Example: A
      // (2000 chars, 4 pages, matching) and B (3000 chars, other key) give pageLength 500, B
      // estimated at 6, total 10; spine 1, page 2 gives {10, 6}.
      for (SpineItem spi : spineItems) {
      	int p;
      	if (preferencesKey.equals(spi.getConfig())) {
      		p = spi.getPages();
      	} else {
      		p = (int) Math.ceil(spi.getLength() / pageLength);
      	}
      	book += p; 
      	if (sx++ < currentSpine) pin += p;
      }
      
      pagePos[0] = book;
      pagePos[1] = pin + pageInChapter;

      return pagePos; 
  }

  /**
   * Maps a fraction df of the book's characters to {spine, page, pages}. The default {last spine,
   * 999, 1000} is returned for fixed layout and when df reaches past the last chapter; spineItems
   * must be loaded.
   */
  public int[] bookPositionFromRatio(float df, String config) {
      // the position is estimated from the spine lengths; exact pages are only known for spines paginated with the given config
      int[] res = new int[3];
      int bookLength = 0;
      int currentSpineN = 0;
      res [0] = spineItems.size()-1;
      res [1] = 999;
      res [2] = 1000;

      if (layout == 2) return res; // fixed layout

      for (SpineItem sp : spineItems) bookLength += sp.getLength();
      // Example: lengths 1000, 3000 and 1000 with df 0.5 give lengthdiv 2500; spine 0 is consumed,
      // leaving 1500 inside spine 1. df 1.0 consumes all three and returns the default {2, 999,
      // 1000}.
      int lengthdiv = (int) (bookLength * df);
      Iterator<SpineItem> iter = spineItems.iterator();
      while (iter.hasNext()) {
           SpineItem curr = iter.next();
           // ">=" puts a position exactly on a chapter boundary into the next chapter and skips
           // chapters of length 0.
           if (lengthdiv >= curr.getLength()) {
               lengthdiv -= curr.getLength();
               currentSpineN++;              
           }
           else {
        	   if (config.equals(curr.getConfig())) {
        		   res[0] = currentSpineN;
        		   // Continuing the example, spine 1 with 6 pages under this config gives page
        		   // (int)(6 * 1500 / 3000) = 3, so {1, 3, 6}; under another config the result is
        		   // {1, 0, 1}.
        		   res[1] = (int)((float)curr.getPages() * lengthdiv / curr.getLength());
        		   res[2] = curr.getPages();
        	   }
        	   else {  // inexact estimation: fall back to the first page of that chapter
        		   res[0] = currentSpineN;
        		   res[1] = 0;
        		   res[2] = 1;
        	   }
               break;
           }
      }
      CloudLogcat.log("EpubManagerCommon", "reflowable bookPositionFromRatio("+df+") -> spine="+res[0]+", page "+res[1]+" out of "+res[2]+" pages");
      return res;
  }

	public String describe() {
		// One-line summary with id, identifier, modification value and the spine count, or "<empty
		// book>" when no spine is loaded.
		return "_id=" + bookId
				+ ", DC_IDENTIFIER=" + dcIdentifier 
				+ ", DCT_MODIFIED=" + modified + "; "
				+ (spineItems == null ? "<empty book>" : spineItems.size()) + " spine items";
	}

	@Override
	public String toString() {
		// Multi-line dump; a description over 50 chars is cut to 47 plus "...", and the whole text
		// is capped at 16380 chars plus "...". bookPositionInPercent sends this text in its error
		// report.
		StringBuilder sb = new StringBuilder(1024 * 16);
		sb.setLength(0);
		sb.append("_id: ").append(bookId);
		sb.append("\nfname: ").append(fileName);
		sb.append("\nuri: ").append(uri);
		sb.append("\ndc:identifier: ").append(dcIdentifier);
		sb.append("\ncover: ").append(coverPicture);
		sb.append("\ntitle: ").append(title);
		sb.append("\npublisher: ").append(publisher);
		sb.append("\ncreator: ").append(creator);
		sb.append("\nlanguage: ").append(language);
		sb.append("\ndescription: ");
		if (description != null && description.length() > 50) {
			sb.append(description.substring(0, 47)).append("...");
		} else
			sb.append(description);
		sb.append("\nmodified: ").append(modified);
		sb.append("\ndir: ").append(direction);
		sb.append("\nopf: ").append(opfPath);
		sb.append("\naccess: ").append(lastAccess);
		sb.append("\nbookmark: ").append(bookmark);
		sb.append("\nlayout: ").append(layout);
		sb.append("\npurchaseURL: ").append(purchaseUrl);
		if (spineItems == null || spineItems.size() == 0)
			sb.append("\nNo spine items");
		else {
			sb.append("\n").append(spineItems.size()).append(" spine items");
			for (SpineItem spine : spineItems) {
				sb.append("\n--- epubID/spineID: ").append(spine.getEpubId()).append("/").append(spine.getSpineId());
				sb.append("\n    length: ").append(spine.getLength());
				sb.append("\n    head append: ").append(spine.getHeadAppend());
				// The line labelled href prints the spine item's idref.
				sb.append("\n    href: ").append(spine.getIdref());
				sb.append("\n    pages: ").append(spine.getPages()).append(" for config: ").append(spine.getConfig());
				sb.append("\n    chapter: ").append(spine.getChapter());
			}
		}
		
		if (sb.length() > 16380) {
			sb.setLength(16380); sb.append("...");
		}
		return sb.toString();
	}

	/**
	 * Deletes recursively and returns only whether the final delete of the given path succeeded; a
	 * child that cannot be deleted just makes that last delete fail. A plain file is deleted
	 * directly, and a missing path returns false.
	 */
	public static boolean deleteDirectory(File objDirectoryObj, boolean beVerbose) {
		if (objDirectoryObj.exists() && objDirectoryObj.isDirectory()) {
	        File[] files = objDirectoryObj.listFiles();
	        for(int i=0; i<files.length; i++) {
	            if(files[i].isDirectory()) {
	            	if (beVerbose) CloudLogcat.log("EpubManagerCommon", "deleteDirectory: calling deleteDirectory("+files[i]+")");
	                deleteDirectory(files[i], beVerbose);
	            }
	            else {
	            	if (beVerbose) CloudLogcat.log("EpubManagerCommon", "deleteDirectory: deleting file "+files[i]);
	                files[i].delete();
	            }
	        }
		}
	       	if (beVerbose) CloudLogcat.log("EpubManagerCommon", "deleteDirectory: deleting the directory itself: "+objDirectoryObj);
	        return(objDirectoryObj.delete());
	}

	/**
	 * Deletes the cache tree and bookDir, including the encrypted epub and the cover thumbnail;
	 * deleteCachedFiles returns true in every case, so this does too.
	 */
	public boolean clearCache() {
		return new EpubFiles(context, bookId).deleteCachedFiles();
	}

	/**
	 * Called with the current bookId by downloadBook before the copy and by unzipEpub at the start
	 * of each extraction pass.
	 */
	public interface BookIdListener {
		void onBookId(int bookId);
	}

	/**
	 * A reading position: spine index, page within the chapter, pages in that chapter and an
	 * optional bookmark JSON string; defaults are spine 0, page 1 of 1.
	 */
	public static class PagePosition {
	    private int spine = 0;
	    private int page = 1;
	    private int pagesInChapter = 1;
	    private String bookmark = null;

	    public PagePosition() { }

	    public PagePosition setPosition(int spine, int page, int pagesInChapter, String bookmark) {
	    	this.spine = spine;
	    	this.page = page;
	    	this.pagesInChapter = pagesInChapter;
	    	this.bookmark = bookmark;

	    	return this;
	    }

	    /**
	     * Writes the position under column-named keys; a null bookmark is stored as null.
	     */
	    public void writeTo(ContentValues cvs) {
	    	cvs.put("LAST_PAGE_READ_SPINE", spine);
	    	cvs.put("LAST_PAGE_READ_PAGE", page);
	    	cvs.put("LAST_PAGE_READ_PAGES_IN_CHAPTER", pagesInChapter);
	    	cvs.put("LAST_PAGE_READ_BOOKMARK", bookmark);
	    }

		public int getSpine() {
			return spine;
		}


    	public int getPage() {
    		return page;
    	}

    	public int getPagesInChapter() {
    		return pagesInChapter;
    	}

	    /**
	     * Same pageinfo shape as bookPositionToJson, except bookmark is the stored string as is.
	     * org.json's put with a null value removes the key, so a position without bookmark
	     * serializes without it and restoreBookmark rejects the result. Returns null on
	     * JSONException.
	     */
	    public String toJson() {
	    	String json = null;

	    	try {
				JSONObject jsonObj = new JSONObject();

				JSONObject pageinfo = new JSONObject();
				pageinfo.put("spine", this.spine);
				pageinfo.put("page", this.page);
				pageinfo.put("pagesInChapter", this.pagesInChapter);
				pageinfo.put("bookmark", this.bookmark);

				jsonObj.put("pageinfo", pageinfo);
				CloudLogcat.log("EpubManagerCommon", "book -> json object: " + jsonObj.toString());
				json = jsonObj.toString();
	    	} catch (JSONException e) {
				json = null;
			}

	    	return json;
	    }
	    
	    @Override
		public String toString() {
	    	return "spine " + spine + "/page " + page + " out of " + pagesInChapter + " pages; bookmark=" + bookmark;
	    }
	}
	
	/**
	 * One spine entry built by buildSpine: owning book id, index in the spine, decrypted character
	 * length, absolute chapter path, extra head markup, manifest idref and chapter title; pages
	 * and config are filled through their setters by other callers.
	 */
	public static class SpineItem {
		private int epubId = 0;
		private int spineId = 0;
		private int length = -1; // to detect uninitialized reads of length
		private String filePath = null;
		private String headAppend = null;
		private String idref = null;
		private int pages = 1; // even a chapter with a single image has at least 1 page
		/**
		 * The display-settings key under which pages was counted; bookPositionInPageOfPages and
		 * bookPositionFromRatio trust pages only when this equals their key.
		 */
		private String config = null;
		private String chapter = null;
		
		public SpineItem() {
			// nothing to do (buildSpine() uses setter calls)
		}

		public int getEpubId() {
			return epubId;
		}

		public SpineItem setEpubId(int epubId) {
			this.epubId = epubId;
			return this;
		}

		public int getSpineId() {
			return spineId;
		}

		public SpineItem setSpineId(int spineId) {
			this.spineId = spineId;
			return this;
		}
		
		/**
		 * Throws for the -1 sentinel, so a read before setLength fails at once instead of skewing
		 * position sums.
		 */
		public int getLength() {
			if (length < 0) 
				throw new RuntimeException("Field_SPINEITEM_LENGTH was accessed before being initialized for EPUB " + epubId + ", spine " + spineId);
			return length;
		}

		public SpineItem setLength(int length) {
			this.length = length;
			return this;
		}

		public String getFilePath() {
			return filePath;
		}
		
		public SpineItem setFilePath(String filePath) {
			this.filePath = filePath;
			return this;
		}

		/**
		 * This and the other string getters of SpineItem return "" instead of null.
		 */
		public String getHeadAppend() {
			return headAppend == null ? "" : headAppend;
		}

		public SpineItem setHeadAppend(String headAppend) {
			this.headAppend = headAppend;
			return this;
		}

		public String getIdref() {
			return idref == null ? "" : idref;
		}

		public SpineItem setIdref(String idref) {
			this.idref = idref;
			return this;
		}

		public int getPages() {
			return pages;
		}

		public SpineItem setPages(int pages) {
			this.pages = pages;
			return this;
		}

		public String getConfig() {
			return config == null ? "" : config;
		}

		public SpineItem setConfig(String config) {
			this.config = config;
			return this;
		}

		public String getChapter() {
			return chapter == null ? "" : chapter;
		}

		public SpineItem setChapter(String chapter) {
			this.chapter = chapter;
			return this;
		}
		
	}

	/**
	 * Derives every path of one book from the context and bookId and holds nothing else. Example
	 * for bookId 7: epubfs/7/7.epub, cache/epubdir/7/unzipped/META-INF/container.xml,
	 * cache/epubdir/7/booktoc.html and the shared epubfs/previousEpubFile.epub.
	 */
	protected static class EpubFiles {
		private final File bookDir; // epub file(s) -> persistent storage
		private final File epubFile; // actual copy of epub file
		private final File cacheDir; // temporary storage
		private final File unzippedDir;
		private final File containerXml;
		private final File tocHtml;
		private final File previousEpub;

		public EpubFiles(Context context, int bookId) {
			String bookIdStr = String.valueOf(bookId);

			// Context.getDir creates the epubfs directory if needed, so building an EpubFiles
			// creates it; bookDir itself is created by downloadBook.
			bookDir = new File(context.getDir("epubfs", Context.MODE_PRIVATE), bookIdStr);

			epubFile = new File(bookDir, bookIdStr + ".epub");

			cacheDir = new File(new File(context.getCacheDir(), "epubdir"), bookIdStr);

			unzippedDir = new File(cacheDir, "unzipped");

			containerXml = new File(unzippedDir + File.separator + "META-INF" + File.separator + "container.xml");

			tocHtml = new File(cacheDir, "booktoc.html");

			previousEpub = new File(context.getDir("epubfs", Context.MODE_PRIVATE),
					"previousEpubFile.epub");
		}

		public File getBookDir() {
			return bookDir;
		}

		public File getEpubFile() {
			return epubFile;
		}

		public File getCacheDir() {
			return cacheDir;
		}

		public File getUnzippedDir() {
			return unzippedDir;
		}

		public File getContainerXml() {
			return containerXml;
		}

		public File getTocHtml() {
			return tocHtml;
		}

		public File getPreviousEpub() {
			return previousEpub;
		}
		
        /**
         * Deletes both the cache tree and bookDir; failures are only logged and it returns true in
         * every case.
         */
        public boolean deleteCachedFiles() {
        	CloudLogcat.log("EpubManagerCommon", "Deleting cached files");
           	if (!deleteDirectory(cacheDir,true)) {
           		CloudLogcat.log("EpubManagerCommon", "Problem deleting cached files");
           	}
       		CloudLogcat.log("EpubManagerCommon", "Deleting permanent files");
        	if (!deleteDirectory(bookDir,true)) {
        		CloudLogcat.log("EpubManagerCommon", "Problem deleting permanent files");
        	}
        	CloudLogcat.log("EpubManagerCommon", "Finished deleting all EPUB files");
        	return true;
        }
        
        /**
         * Copies the derived paths into the book's string fields, which parseEpub later reads for
         * the display-options file.
         */
        public void applyTo(EpubBook book) {
    		book.setFileName(epubFile.getPath());
    		book.setUnzippedDir(unzippedDir.getPath());
    		book.setTocFilePath(tocHtml.getPath());
        }

        /**
         * Example: a cover at "OEBPS/images/cover.jpg" gives bookDir/img_cover.jpg.
         */
        public File imageFileFor(File inputImageFile) {
        	return new File(bookDir, "img_" + inputImageFile.getName());
        }
	}
	
	/**
	 * Compares canonical paths; requiring base plus the separator keeps a sibling such as
	 * "unzipped2/a" from passing as inside "unzipped". Example: base /c/unzipped and entry "../x"
	 * give /c/x, which returns false.
	 */
	private static boolean isInsideDir(File dir, File target) throws IOException {
		String base = dir.getCanonicalPath();
		String path = target.getCanonicalPath();
		return path.equals(base) || path.startsWith(base + File.separator);
	}

	/**
	 * Deletes only the mimetype file, so isUnzipped returns false for the book; the other
	 * extracted files remain until the next unzip clears cacheDir.
	 */
	public static void invalidateEpub(Context context, int bookId) {
		EpubFiles epubFiles = new EpubFiles(context, bookId);
		File mimeTypeFile = new File(epubFiles.getUnzippedDir(), "mimetype");
		if (mimeTypeFile.exists()) {
			mimeTypeFile.delete();
			CloudLogcat.log("EpubManagerCommon", "Invalidating EPUB " + bookId);
		} else {
			CloudLogcat.log("EpubManagerCommon", "EPUB " + bookId + " is already invalid, no mimetype file found");
		}
	}

	/**
	 * Decodes the decrypted cover at a reduced sample size, rescales it to about 50000 pixels and
	 * writes a PNG without the cipher. Returns false when decoding or scaling yields no bitmap.
	 */
	private static boolean createCoverThumbnail(BitmapFactory.Options opts, File imageIn, File thumbnailOut, boolean isFree) throws IOException {
		InputStream bitmapin = null;
		OutputStream thumbOut = null;
		Bitmap thumbBitmap = null;
		
		try {
			// Opened before decoding, so the output file exists even when the method returns
			// false.
			thumbOut = new FileOutputStream(thumbnailOut);

			// read the image dimensions if the caller did not provide them
			if (opts == null) {
            	opts = new BitmapFactory.Options();
            	opts.inJustDecodeBounds = true;
            	
            	InputStream boundsIn = new CipherInputStream(new FileInputStream(imageIn),CryptFilesManager.getInstance().createDecryptionCipher(isFree));
            	BitmapFactory.decodeStream(boundsIn, null, opts);
            	boundsIn.close();
			}
			if (opts == null) return false;
			
			int scaleRatio = 1;
			// scaleRatio becomes the smallest integer with width * height / ratio² at most 50000.
			// Example: 600 x 800 = 480000 pixels gives 120000 at 2, 53333 at 3 and 30000 at 4, so
			// 4.
			double imgMBytes = opts.outWidth * opts.outHeight * (1.0 / Math.pow(scaleRatio, 2));
		
			// increase the sample size until the decoded image has no more than 50000 pixels
			while (imgMBytes > 50000.0) {
				scaleRatio++;            	
		    	imgMBytes = opts.outWidth * opts.outHeight * (1.0 / Math.pow(scaleRatio, 2));
			}

			CloudLogcat.log("EpubManagerCommon", "scale = " + scaleRatio + ", orig-width: " + opts.outWidth + ", orig-height: " + opts.outHeight);
	
			bitmapin = new CipherInputStream(new FileInputStream(imageIn),CryptFilesManager.getInstance().createDecryptionCipher(isFree));
			if (scaleRatio > 0) {
				opts = new BitmapFactory.Options();
				if (opts == null) return false;
				opts.inSampleSize   = scaleRatio;
				thumbBitmap = BitmapFactory.decodeStream(bitmapin, null, opts);
				if (thumbBitmap != null) {
					int height = thumbBitmap.getHeight();
					int width = thumbBitmap.getWidth();
					CloudLogcat.log("EpubManagerCommon",
							"1th scale (scale=" + scaleRatio + ") operation dimenions - width: " + width + ", height: " + height);
		         
					// scale to about 50000 pixels while keeping the aspect ratio
					double targetHeight = Math.sqrt(50000.0 / ((double)width / height));
					// Example: a decoded 150 x 200 image has aspect 0.75, targetHeight sqrt(50000
					// / 0.75) ≈ 258.2 and width 258.2 / 200 * 150 ≈ 193.6, giving 193 x 258 ≈
					// 49794 pixels; a smaller bitmap is scaled up the same way.
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(thumbBitmap, (int)(targetHeight / height * width),
							(int)targetHeight, true);
					if (scaledBitmap != null) {
						// PNG is lossless, so the quality argument 0 does not affect it.
						scaledBitmap.compress(Bitmap.CompressFormat.PNG, 0, thumbOut);
						CloudLogcat.log("EpubManagerCommon", "scaledBitmap size - width: " + scaledBitmap.getWidth() + ", height: " + scaledBitmap.getHeight());
						return true;
					}
				}
				return false;
			} else {
				thumbBitmap = BitmapFactory.decodeStream(bitmapin);
				if (thumbBitmap != null) {                    
					thumbBitmap.compress(Bitmap.CompressFormat.PNG, 0, thumbOut);                    
					CloudLogcat.log("EpubManagerCommon", "bitmap size - width: " + thumbBitmap.getWidth() + ", height: " + thumbBitmap.getHeight());
					return true;
				}   
				return false;
			}
		} finally {
        	if (bitmapin != null)
        		bitmapin.close();
        	if (thumbOut != null)
        		thumbOut.close();
			if(thumbBitmap != null)
				thumbBitmap.recycle();
			// Runs on every exit: closes both streams, recycles the sampled bitmap and requests a
			// garbage collection.
			System.gc();
		}
    }

	/**
	 * Serializes each child node of the given node separately, text and comments included, with an
	 * identity Transformer that omits the XML declaration, and concatenates the results; the
	 * node's own tag is not included.
	 */
	protected static String serializeChildren(Node tocDoc) throws TransformerException {
		NodeList docChildren = tocDoc.getChildNodes();
		CloudLogcat.log("EpubManagerCommon", "docChildren for TOC has " + docChildren.getLength() + " children.");
		String bodyBlock = "";
		TransformerFactory tf = TransformerFactory.newInstance();
		for (int i = 0; i < docChildren.getLength(); i++) {
			Node nx = docChildren.item(i);
			StringWriter out = new StringWriter();
			StreamResult result = new StreamResult(out);
			DOMSource source = new DOMSource(nx);
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(source, result);
			out.flush();

			bodyBlock += out.toString();
		}
		return bodyBlock;
	}

    /**
     * Decodes only the bounds of the decrypted cover, resolved against the OPF's directory, so no
     * pixel memory is allocated; returns null when no cover name is given, the file is missing or
     * its size cannot be read.
     */
    private static BitmapFactory.Options readCoverOptions(String cvfname, String opfPath, boolean isFreeEpub) {
    	File inputImageFile;
		
		BitmapFactory.Options options = null;
		
    	if (cvfname != null) {
			inputImageFile = new File(new File(opfPath).getParentFile(), cvfname);
	    	if (inputImageFile.exists()) {
	        	options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
		    	CipherInputStream inInp;
		    	try {
		    		inInp = new CipherInputStream(new FileInputStream(inputImageFile.getAbsolutePath()),
		    			CryptFilesManager.getInstance().createDecryptionCipher(isFreeEpub));
				} catch (FileNotFoundException e) {
					Log.e("EpubManagerCommon", "cover picture file not found: "+inputImageFile.getAbsolutePath());
					return null;
				}
		    	// With inJustDecodeBounds set, decodeStream fills outWidth and outHeight and sets
		    	// them to -1 when the data cannot be decoded, which the check below turns into
		    	// null.
		    	BitmapFactory.decodeStream(inInp, null, options);                					
		    	if (options.outWidth == -1 || options.outHeight == -1) {
		    		options = null; // this is a bad picture indeed
		    	}
	    	}
    	}
		return options;
    }
}
