/*
 * Fetches one EPUB from the cloud service and turns it into a stored, unzipped library book.
 * fetchBook posts a "getbook" request to books.php through
 * CloudStaticFunctions.performCloudTransaction and checks the reply's length and Content-Type. It
 * hands back either the open EPUB stream or an error text in a FetchResult. downloadBook calls
 * fetchBook, inserts a new EpubRecord, feeds it the stream and unzips it, then compares the cloud
 * book id and modification time with the EPUB's own metadata and writes the record back. Progress,
 * errors and cancellation polling all go through an optional DownloadListener.
 */
package com.sysalin.library.cloud1;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import com.sysalin.epub.epubreader.BadEpubException;
import com.sysalin.epub.epubreader.EpubDatabase;
import com.sysalin.epub.epubreader.EpubRecord;
import com.sysalin.epub.epubreader.EpubSQLException;
import com.sysalin.epub.epubreader.EpubSearchRemover;
import com.sysalin.epub.epubreader.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CloudBookDownloader {

    /**
     * Result of fetchBook: every return sets either stream or error and leaves the other null, and
     * downloadBook treats a null stream as a failed fetch.
     */
    public static class FetchResult {
        public final InputStream stream;
        public final String error;

        public FetchResult(final InputStream stream, final String error) {
            this.stream = stream;
            this.error = error;
        }
    }

    /**
     * Callbacks that downloadBook uses to report progress and problems and to poll for
     * cancellation; each use in downloadBook is reached only with a non-null listener.
     */
    public interface DownloadListener {
        /**
         * downloadBook passes -1 when a download starts and the new local book id once the record
         * has been updated.
         */
        void reportProgress(final int bookId);

        /**
         * Free-text detail, sent by downloadBook right after a reportErrorResId call.
         */
        void reportError(final String message);

        void reportErrorResId(final int resId);
        
        /**
         * Per-book problem keyed by the cloud book id, which downloadBook expects to equal the
         * EPUB's dc:identifier.
         */
        void reportBookError(final String dcIdentifier, final String message);

        boolean isCancelled();
    }

    /**
     * Validates the reply in order and stops at the first problem. A null response (transaction
     * failed or cancelled), a negative length, a missing Content-Type header or a header with
     * another name each end the fetch with an error text.
     */
    public static FetchResult fetchBook(final Context context,
                  final SharedPreferences preferences,final String cloudEmail,
                  final String cloudAccessToken, final String bookId, final AsyncTask task) {
        List<NameValuePair> params_list = new ArrayList<NameValuePair>(4);
        params_list.add(new BasicNameValuePair("action", "getbook"));
        params_list.add(new BasicNameValuePair("email", cloudEmail));
        params_list.add(new BasicNameValuePair("token", cloudAccessToken));
        params_list.add(new BasicNameValuePair("bookid", bookId));

        final HttpResponse response =
            CloudStaticFunctions.performCloudTransaction("books.php", params_list, context, preferences, task);

        if (response == null) {
            return new FetchResult(null, "performCloudTransaction failed or cancelled");
        }

        final HttpEntity entity = response.getEntity();
        final long responseLength = entity.getContentLength();
        // HttpEntity reports a negative length when it is unknown, for example for a chunked
        // reply, so such replies are rejected instead of streamed.
        if (responseLength < 0) {
            CloudLogcat.log("CloudDownloadEpubBook", "Bad response length: " + responseLength);
            return new FetchResult(null, "negative responseLength: " + responseLength);
        }

        final Header contentType = entity.getContentType();
        if (contentType == null) {
            CloudLogcat.log("CloudDownloadEpubBook", "null content type header");
            return new FetchResult(null, "null content type header");
        }

        final String headerName = contentType.getName();
        final String headerValue = contentType.getValue();
        if (!headerName.equals("Content-Type")) {
            final String message = "bad header (should be Content-Type): name=" + headerName + ", value=" + headerValue;
            CloudLogcat.log("CloudDownloadEpubBook", message);
            return new FetchResult(null, message);
        }

        try {
            // The stream is opened before the media type is checked, and on the epub+zip path it
            // is handed to the caller still open.
            final InputStream content = entity.getContent();

            if (headerValue.equals("text/plain")) {
                CloudLogcat.log("CloudDownloadEpubBook", "error when trying to download book, so that Content-Type=" + headerValue);

                // the server sent a plain text error message instead of the EPUB
                final BufferedReader reader = new BufferedReader(new InputStreamReader(content),
                    context.getResources().getInteger(R.integer.cloud_max_token_length));
                final StringBuilder s = new StringBuilder();
                String line;
                // Joins all lines with no separator, so a reply of "a" and "b" on two lines is
                // logged as "ab".
                while((line = reader.readLine()) != null) {
                    s.append(line);
                }
                CloudLogcat.log("CloudDownloadEpubBook", "response: " + s.toString());
                // A reply that starts with the cloud_error_201 string resource clears the stored
                // access token before the error is returned.
                if (s.toString().startsWith(context.getResources().getString(R.string.cloud_error_201))) {
                    CloudStaticFunctions.clearAccessToken(context, preferences);
                }

                return new FetchResult(null, "response error 201: " + s.toString());
            }

            // Only this exact value counts as a book; a value that carries parameters, such as
            // "application/epub+zip; charset=x", falls through to the bad-value error below.
            if (headerValue.equals("application/epub+zip")) {
                return new FetchResult(content, null);
            }

            CloudLogcat.log("CloudDownloadEpubBook", "Bad Content-Type value: >" + headerValue + "<");
            return new FetchResult(null, "Bad Content-Type value: >" + headerValue + "<");
        } catch (final IOException e) {
            CloudLogcat.log("CloudDownloadEpubBook", "IOException: " + e.toString());
            return new FetchResult(null, "IOException: " + e.toString());
        }
    }

    /**
     * Downloads an EPUB from the cloud and inserts it to the local database.
     *
     * Returns 0 if the download was cancelled, 1 if the book was skipped
     * because of a problem, and 2 on success.
     *
     * After a successful result, the book has been unzipped and
     * updated in the database.
     */
    public static int downloadBook(final DownloadListener listener, final Context context, final SharedPreferences preferences, final String cloudEmail, final String cloudAccessToken, final EpubDatabase epubDatabase, final CloudBookRetrievalTask.CloudBook cloudTask, final AsyncTask task) {
        // Between the insert and the identifier check, each failure or cancellation deletes the
        // new record again by epubRecord.getBookId(), so no partly imported book stays in the
        // database.
        CloudLogcat.log("CloudDownloadEpubBook", "Trying to retrieve book " + cloudTask.getBookId());

        if (listener != null) {
            listener.reportProgress(-1);
        }

        final FetchResult result = fetchBook(context, preferences, cloudEmail, cloudAccessToken, cloudTask.getBookId(), task);
        // A fetch problem skips just this book (1) instead of signalling cancellation (0).
        if (result.stream == null) {
            CloudLogcat.log("CloudDownloadEpubBook", "Skipping book " + cloudTask.getBookId() + " due to some problem retrieving it: " + result.error);
            if (listener != null)
                listener.reportBookError(cloudTask.getBookId(), "Problem retrieving the EPUB: " + result.error);
            return 1;
        }

        // Checked after the fetch but before any database work, so cancelling at this point needs
        // no cleanup.
        if (listener != null && listener.isCancelled()) {
            return 0;
        }

        CloudLogcat.log("CloudDownloadEpubBook", "Going to download " + cloudTask.getBookId());

        // The record is inserted before the download with the purchase URL, the location as SKU
        // and the deletion time; insertEpub's return value is used only in the log.
        EpubRecord epubRecord = new EpubRecord(context);
        epubRecord.setPurchaseUrl(cloudTask.getBuyUrl());
        epubRecord.setSku(cloudTask.getLocation());
        epubRecord.setDelTime(cloudTask.getDelTime());
        CloudLogcat.log("CloudDownloadEpubBook", "Creating a new epub record, bookIdNum=" + epubDatabase.insertEpub(epubRecord));

        if (listener != null && listener.isCancelled()) {
            try {
                epubDatabase.deleteEpub(new String[]{String.valueOf(epubRecord.getBookId())}, false);
            }
            catch (final EpubSQLException e) {
                listener.reportErrorResId(R.string.epub_error_epub_download_failure);
                listener.reportError(e.toString());
            }

            return 0;
        }

        String cleanupSqlResult; // error text of a failed cleanup, appended to the reported error

        try {
            // The Uri is ":" followed by the cloud book id, e.g. ":abc" for id "abc". A null
            // result counts as a failed download, and a cleanup error on this path is only logged,
            // not reported.
            if (epubRecord.downloadBook(null, result.stream, Uri.parse(":" + cloudTask.getBookId()), EpubSearchRemover.getInstance (context)) == null) {
                try {
                    epubDatabase.deleteEpub(new String[]{String.valueOf(epubRecord.getBookId())}, false);
                } catch (final EpubSQLException e) {
                    CloudLogcat.log("CloudDownloadEpubBook", "Failed to delete the record of a failed download: " + e.toString());
                }
                if (listener != null) {
                    listener.reportErrorResId(R.string.epub_error_epub_download_failure);
                    listener.reportError("Unspecified reason");
                    listener.reportBookError(cloudTask.getBookId(), "Problem downloading the EPUB");
                }
                return 1;
            }
        } catch (final BadEpubException e) {
            try {
                epubDatabase.deleteEpub(new String[]{String.valueOf(epubRecord.getBookId())}, false);
                cleanupSqlResult = "";
            } catch (final EpubSQLException e1) {
                // Leading newline so the SQL error appears on its own line after the EPUB error
                // details.
                cleanupSqlResult = "\n" + e1.toString();
            }

            if (listener != null) {
                listener.reportErrorResId(R.string.epub_error_epub_download_failure);
                listener.reportError(context.getString(e.getErrorMessage()) + "\n" + e.getDetails() + cleanupSqlResult);
                listener.reportBookError(cloudTask.getBookId(), "BadEpubException when downloading the EPUB");
            }
            return 1;
        }

        // Second cancellation check, made after the stream has been consumed; it again deletes the
        // record before returning 0.
        if (listener != null && listener.isCancelled()) {
            try {
                epubDatabase.deleteEpub(new String[]{String.valueOf(epubRecord.getBookId())}, false);
            }
            catch (final EpubSQLException e) {
                listener.reportErrorResId(R.string.epub_error_epub_download_failure);
                listener.reportError(e.toString());
            }

            return 0;
        }

        try {
            // Unzips only when the record is not already unzipped. Any BadEpubException from here
            // through the identifier check is reported with the unzip-failure resource.
            if (! epubRecord.isUnzipped()) {
                epubRecord.unzipEpub(EpubSearchRemover.getInstance(context.getApplicationContext()));
            }

            StringBuilder report = new StringBuilder(128);
            report.setLength(0);
            boolean identifierDiscrepancyFatal = false;
            // The cloud book id must equal the EPUB's dc:identifier; a null or different id, e.g.
            // cloud "urn:x" against EPUB "urn:y", marks the book for rejection.
            if (cloudTask.getBookId() == null || !cloudTask.getBookId().equals(epubRecord.getDcIdentifier())) {
                identifierDiscrepancyFatal = true;
                report.append("dc:identifier discrepancy: cloud=").append(cloudTask.getBookId())
                    .append(", EPUB=").append(epubRecord.getDcIdentifier()).append("\n");
            }
            // A missing or different modification time (compareCloudDate not 0) is only reported;
            // the book is kept.
            if (cloudTask.getModTime() == null || CloudStaticFunctions.compareCloudDate(cloudTask.getModTime(), epubRecord.getModified()) != 0) {
                report.append("dcterms:modified discrepancy: cloud=").append(cloudTask.getModTime())
                    .append(", EPUB=").append(epubRecord.getModified()).append("\n");
            }

            if (report.length() > 0 && listener != null) {
                // One report lists every discrepancy found and ends with whether the EPUB will be
                // rejected, which depends only on the identifier check.
                listener.reportBookError(cloudTask.getBookId(), "Cloud vs. EPUB discrepancy: " + report + "; EPUB will " + (identifierDiscrepancyFatal ? "" : "not ") + "be rejected");
            }

            // A rejected book is removed; if the delete fails, that is reported for the book and 1
            // is still returned.
            if (identifierDiscrepancyFatal) {
                try {
                    epubDatabase.deleteEpub(new String[]{String.valueOf(epubRecord.getBookId())}, false);
                }
                catch (final EpubSQLException e) {
                    if (listener != null)
                        listener.reportBookError(cloudTask.getBookId(), "Exception while trying to clean a rejected EPUB: " + e.toString());
                }

                return 1;
            }
        }
        catch (final BadEpubException e2) {
            try {
                epubDatabase.deleteEpub(new String[]{String.valueOf(epubRecord.getBookId())}, false);
                cleanupSqlResult = "";
            }
            catch (final EpubSQLException e3) {
                cleanupSqlResult = "\n" + e3.toString();
            }

            if (listener != null) {
                // Uses epub_error_unzip_failure instead of the download-failure resource, with the
                // same cleanup-text suffix as the download branch.
                listener.reportErrorResId(R.string.epub_error_unzip_failure);
                listener.reportError(context.getString(e2.getErrorMessage())
                        + "\n" + e2.getDetails() + cleanupSqlResult);
                listener.reportBookError(cloudTask.getBookId(), "BadEpubException when unzipping the EPUB");
            }
            return 1;
        }

        CloudLogcat.log("CloudDownloadEpubBook", "epubmgr after unzipping directory: " + epubRecord.describe() + " (purchase URL=" + cloudTask.getBuyUrl() + ")");

        try {
            // The purchase URL is set again and recordPosition is called with 0, 1, 1 and null
            // before updateEpub writes the record.
            epubRecord.setPurchaseUrl(cloudTask.getBuyUrl());
            epubRecord.recordPosition(0, 1, 1, null);
            epubDatabase.updateEpub(epubRecord, true);
    
            if (listener != null) {
                listener.reportProgress(epubRecord.getBookId());
            }
        }
        catch (final EpubSQLException e) {
            if (listener != null) {
                listener.reportErrorResId(R.string.epub_error_internal_db_error);
                listener.reportError(e.toString());
            }
        }

        CloudLogcat.log("CloudDownloadEpubBook", "Finished downloading " + cloudTask.getBookId());

        // A cancellation that arrives after the update returns 0 without deleting the stored book.
        if (listener != null && listener.isCancelled()) {
            return 0;
        }
        else {
            return 2;
        }
    }
}
