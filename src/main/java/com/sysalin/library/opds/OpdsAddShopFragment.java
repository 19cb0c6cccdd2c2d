/*
 * Lets the user enter an OPDS feed URL, downloads the feed in an AsyncTask, takes the title of its
 * root feed element and stores URL and title as a new shop. On any problem the background step
 * records a message in errorMessage and cancels the task. On the UI thread either onPostExecute
 * saves the shop and refreshes the list, or onCancelled shows an alert with that message. addShop
 * is called from OpdsShopsListActivity's add button. When the task finishes, the fragment's view,
 * its activity and the list fragment with id opdsshops_list must all exist.
 */
package com.sysalin.library.opds;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The fragment which allows to add a new bookshop identified by its OPDS feed.
 */
public class OpdsAddShopFragment extends Fragment {

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("OpdsAddShopFragment", "Entered OpdsAddShopFragment.onCreateView");
        return inflater.inflate(OpdsResources.LayoutRes.fragment_opds_addbookshop, container, false);
    }

    /**
     * Add a new shop given its feed URL as entered by the user.
     */
    public void addShop( View view ) {
        // The URL is read from this fragment's own edit field, whichever view was clicked.
        EditText et = (EditText) getView().findViewById(OpdsResources.IdRes.edit_new_opdsshop_url);
        String url = et.getText().toString();
        // Only the empty string is rejected, and only with a log line. Text consisting of spaces
        // goes on to URL parsing.
        if( url.length() > 0 ) {
            Log.d("OpdsAddShopFragment", "Entered new shop feed URL = " + url);
            ShopFeedTask task = new ShopFeedTask();
            task.execute(url);
        } else {
            Log.d("OpdsAddShopFragment", "Tried to create a new shop feed URL with empty string");
        };
    }

    /**
     * Takes one URL string and yields the shop title. feedUrl is set on the worker thread and read
     * later by saveShop on the UI thread.
     */
    private class ShopFeedTask extends AsyncTask<String, Void, String> {
        private String feedUrl;
        private int errorResId = 0;
        private String errorMessage = null;

        @Override
        protected String doInBackground(String... urls) {
            return fetchFeedTitle(urls);
        }

        @Override
        protected void onCancelled( String errorMessage ) {
            showError(errorMessage);
        }

        @Override
        protected void onPostExecute(String shopTitle) {
            // Runs only when the task was not cancelled, and then the title is non-null because it
            // falls back to the feed URL.
            saveShop(shopTitle);
        }

        /**
         * Fetches XML OPDS feed from given URL and retrieves the root feed's title from it.
         *
         * @param arrayOfUrls - a one-element array containing the feed URL
         * @return the OPDS feed title
         */
        protected String fetchFeedTitle(String... arrayOfUrls) {
            InputStream input;
            HttpURLConnection connection;
            URL url;
            String root_feed_title = null;
            // Stored before any parsing so that error messages and saveShop can refer to the
            // entered URL.
            feedUrl = arrayOfUrls[0];

            try {
                url = new URL(arrayOfUrls[0]);
            } catch (MalformedURLException e1) {
                errorMessage = String.format( getActivity().getResources()
                                .getConfiguration().locale,
                        getString(OpdsResources.StringRes.opds_error_malformed_url),
                        feedUrl );
                // Cancelling before returning makes AsyncTask call onCancelled instead of
                // onPostExecute, which is how every error reaches the alert.
                cancel(true);
                return null;
            }
            try {
                connection = (HttpURLConnection) url.openConnection();
                int response_code = connection.getResponseCode();
                // Only 200 is accepted. A 404, for example, puts the download failure message
                // formatted with 404 into errorMessage.
                if (HttpURLConnection.HTTP_OK != response_code) {
                    errorMessage = String.format( getActivity().getResources()
                                    .getConfiguration().locale,
                            getString(OpdsResources.StringRes.opds_error_main_shop_feed_download_failure),
                            response_code );
                    cancel(true);
                    return null;
               }
                // These checks stop work between steps if the task was cancelled from outside;
                // cancel is not called again because it already took effect.
                if (isCancelled()) {
                    errorMessage = getString(OpdsResources.StringRes.opds_error_feed_download_was_cancelled);
                    return null;
                }

                DocumentBuilderFactory documentBuilderFactory;
                DocumentBuilder documentBuilder;
                try {
                    documentBuilderFactory = DocumentBuilderFactory.newInstance();
                    // Element lookups below use the qualified names "feed" and "title" exactly as
                    // they appear in the document.
                    documentBuilderFactory.setNamespaceAware(true);
                    documentBuilder = documentBuilderFactory.newDocumentBuilder();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                    errorMessage = getString(OpdsResources.StringRes.epub_error_parser_configuration_problem);
                    cancel(true);
                    return null;
                }
                if (isCancelled()) {
                    errorMessage = getString(OpdsResources.StringRes.opds_error_feed_download_was_cancelled);
                    return null;
                }

                Document document;
                try {
                    input = connection.getInputStream();
                    // A stream read failure here is an IOException and reaches the outer catch,
                    // while malformed XML gives a SAXException.
                    document = documentBuilder.parse(input);
                } catch (SAXException e) {
                    errorMessage = getString(OpdsResources.StringRes.opds_error_malformed_feed1);
                    cancel(true);
                    return null;
                }

                if (isCancelled()) {
                    errorMessage = getString(OpdsResources.StringRes.opds_error_feed_download_was_cancelled);
                    return null;
                }
                // getElementsByTagName searches the whole document, so a feed element nested
                // anywhere counts too. A file with two feed elements is rejected as malformed.
                NodeList feedRootElements = document.getElementsByTagName("feed");

                if (feedRootElements.getLength() == 1) {
                    Element feedRootElement = (Element) feedRootElements.item(0);
                    NodeList feedRootNodes = feedRootElement.getChildNodes();
                    // Only direct children of the root feed are scanned, so entry titles are never
                    // taken and the first title element wins.
                    for (int item_index = 0; item_index < feedRootNodes.getLength(); item_index++) {
                        Node item_node = feedRootNodes.item(item_index);

                        if (item_node.getNodeType() == Node.ELEMENT_NODE &&
                                "title".equals(((Element) item_node).getTagName())) {
                            // getTextContent joins the text of all descendants of the title
                            // element.
                            root_feed_title = ((Element) item_node).getTextContent();
                            break;
                        }
                    }
                    // Without a title element, the feed URL is used as the title
                    if( root_feed_title == null ) { root_feed_title = feedUrl; }
                } else {
                    errorMessage = getString(OpdsResources.StringRes.opds_error_malformed_feed2);
                    cancel(true);
                    return null;
                }
            } catch (IOException e) {
                errorMessage = getString(OpdsResources.StringRes.opds_error_ioerror);
                cancel(true);
                return null;
            }
            return root_feed_title;
        }

        protected void saveShop(String title) {
            Log.d("OpdsAddShopFragment", "For feed URL=" + feedUrl + ", retrieved shop title=" + title);
            // If the insert fails, an alert is shown and the method returns early, so the URL
            // stays in the field and the list is not refreshed.
            try {
                OpdsShopsDatabase db = OpdsShopsDatabase.getInstance(getActivity().getBaseContext());
                db.addShop(feedUrl, title);
            } catch(OpdsShopsDatabase.OpdsShopsSQLException e) {
                errorResId = OpdsResources.StringRes.opds_error_catalog_download_problem;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(OpdsResources.StringRes.opdsshops_error_db_error)
                        .setMessage(getString(OpdsResources.StringRes.opds_error_db_error_probably_duplicate));
                builder.create().show();
                return;
            };
            // After a successful insert the field is cleared and IME_ACTION_NEXT moves focus on.
            // The list fragment then reloads so the new row appears; it must be present in the
            // same activity.
            EditText et = (EditText) getView().findViewById(OpdsResources.IdRes.edit_new_opdsshop_url);
            et.setText("");
            et.onEditorAction(EditorInfo.IME_ACTION_NEXT);
            OpdsShopsListFragment fragment = (OpdsShopsListFragment) getActivity().getSupportFragmentManager().findFragmentById(OpdsResources.IdRes.opdsshops_list);
            fragment.refreshCursorData();
        }

        protected void showError( String errorMessage ) {
            // The alert appears only when a failure path has recorded a message.
            if (this.errorMessage != null) {
                errorResId = OpdsResources.StringRes.opds_error_catalog_download_problem;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(errorResId).setMessage(this.errorMessage);
                builder.create().show();
            }
        }
    }
}
