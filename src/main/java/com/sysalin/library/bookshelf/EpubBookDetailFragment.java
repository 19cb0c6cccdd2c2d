/*
 * Shows one shelf book in a WebView, along with its private note, its group name and its action
 * buttons. onCreate loads the book record named by the "item_id" argument. onCreateView then fills
 * an HTML template asset with the book's metadata and wires the note editor and the delete,
 * refresh, group and Facebook buttons; when no book was loaded it shows a placeholder and disables
 * the controls instead. The book, prefs and noteManager set up in these callbacks are shared by
 * the click handlers, by onPause, which saves the note only when noteChanged is set, and by
 * onActivityResult, which reads the group picked in the dialog started with request code 8508.
 * Delete and refresh both remove the local record, notify the cloud side, then reload the two-pane
 * list or finish the host activity.
 */
package com.sysalin.library.bookshelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.sysalin.epub.epubreader.EpubDatabase;
import com.sysalin.epub.epubreader.EpubReaderApplication;
import com.sysalin.epub.epubreader.EpubRecord;
import com.sysalin.epub.epubreader.EpubSQLException;
import com.sysalin.epub.epubreader.FacebookSharer;
import com.sysalin.epub.epubreader.LocalizedAssets;
import com.sysalin.epub.epubreader.R;
import com.sysalin.library.bookmark.BookNoteManager;
import com.sysalin.library.cloud1.CloudBookDeleteTask;
import com.sysalin.library.cloud1.CloudMsgSendTask;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** A fragment representing a single EPUB Shelf item detail screen. */
public class EpubBookDetailFragment extends Fragment {
    /** The book whose details are shown */
    private EpubRecord book = null;
    /** private notes for the viewed book */
    private BookNoteManager noteManager;
    /**
     * Application default preferences, set in onCreateView; they are passed to the note manager,
     * the reading-percent calculation and the cloud tasks, and read for the cloud access token.
     */
    private SharedPreferences prefs;
    /** Text view that shows the group name */
    TextView groupNameView;
    /** Private notes EditText widget */
    EditText noteEdit;
    /** Visibility of the pane with the "refresh" and "delete" buttons */
    private int buttonsVisibility = View.VISIBLE;
    /** Was the text in the note editing area modified? */
    private boolean noteChanged = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * Load the content specified by the fragment arguments. The provider follows the SQLiteDatabase "selectionArgs"
         * approach of using '?' signs rather than literals.
         */
        Bundle args = getArguments();
        // The argument must hold a View visibility constant, because it goes straight to
        // setVisibility on the delete/refresh pane; when it is absent the pane stays VISIBLE.
        if (args.containsKey("show_delete_refresh_buttons")) {
            buttonsVisibility = args.getInt("show_delete_refresh_buttons");
        }
        // A missing or null "item_id" leaves book null, and onCreateView then takes its
        // placeholder branch.
        if (args.containsKey("item_id")
            && args.getString("item_id") != null) {
            // loadEpub receives this empty record and returns the filled one, which replaces it in
            // the field.
            book = new EpubRecord(getActivity().getBaseContext());
            String[] selectionArgs = new String[] { args.getString("item_id") };
            try {
                book = EpubDatabase.getInstance(getActivity().getApplicationContext())
                        .loadEpub(book, "WHERE _id=?", selectionArgs);
            } catch (EpubSQLException e) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.epub_error_internal_db_error).setMessage(e.toString());
                builder.create().show();    // shows a modal error dialog box
                // On a database error the book is reset to null, so the view shows the no-book
                // placeholder rather than a partly loaded record.
                book = null;
            }
        } else {
            book = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("EpubBookDetailFragment", "Entered EpubBookDetailFragment.onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_epubbook_detail, container, false);

        groupNameView = (TextView) rootView.findViewById(R.id.textViewGroupName);
        View groupChangeButton = rootView.findViewById(R.id.buttonChangeGroup);
        View facebookButton = rootView.findViewById(R.id.imageButtonFacebook);
        View deleteButton = rootView.findViewById(R.id.delete_button);
        View refreshButton = rootView.findViewById(R.id.refresh_book_button);
        View buttonContainer = rootView.findViewById(R.id.refresh_button_container);
        View buttonPanel = rootView.findViewById(R.id.delete_refresh_buttons_pane);
        noteEdit = (EditText) rootView.findViewById(R.id.book_private_note);

        buttonPanel.setVisibility(buttonsVisibility);
        // prefs has to be set before the book branch, since the note manager, the reading percent
        // and the refresh-button check all read it.
        prefs = ((EpubReaderApplication)getActivity().getApplication()).getDefaultPreferences();

        if (book != null) {
            // Notes are keyed by the book's dc identifier, not by its database row id.
            noteManager = new BookNoteManager(getActivity().getBaseContext(), prefs, book.getDcIdentifier());

            // Show the EPUB book's details
            String pubHouse = book.getPublisher();
            // Metadata values are HTML-escaped before insertion, while the fallback strings from
            // resources are inserted as they are.
            if (pubHouse == null || pubHouse.isEmpty()) {
                pubHouse = getResources().getString(R.string.unknown_publisher);
            } else {
                pubHouse = TextUtils.htmlEncode(pubHouse);
            }
            String bookDescription = book.getDescription();
            Resources resources = getActivity().getBaseContext().getResources();
            if (bookDescription == null || bookDescription.isEmpty()) {
                bookDescription = resources.getString(R.string.book_has_no_description);
            } else {
                bookDescription = TextUtils.htmlEncode(bookDescription);
            }
            String htmlPattern;
            // This label is blanked below when there is no last-access time, so no last-page text
            // appears next to the never-read message.
            String lastPage = resources.getString(R.string.last_page_read);
            // Parsing and output use Locale.US so that month names and digits do not follow the
            // device language. Last access is parsed with the microsecond format and the
            // modification time with the one without, so each column must be stored in its
            // matching layout; a mismatch falls into the ParseException branch, which shows the
            // raw escaped string.
            SimpleDateFormat dbFormat = new SimpleDateFormat(resources.getString(R.string.iso_date_format), Locale.US);
            SimpleDateFormat dbFormatNoUsec = new SimpleDateFormat(resources.getString(R.string.iso_date_format_no_usec), Locale.US);
            SimpleDateFormat readingFormat = new SimpleDateFormat(resources.getString(R.string.human_readable_date_format), Locale.US);
            String lastAccess;
            try {
                // A null last-access value makes parse throw NullPointerException, and that is
                // taken to mean the book was never read.
                lastAccess = readingFormat.format(dbFormat.parse(book.getLastAccess()));
            } catch (ParseException e) {
                lastAccess = TextUtils.htmlEncode(book.getLastAccess());      // apparently the ISO-8601 date in the DB is not parseable :(
            } catch (NullPointerException e) {
                lastAccess = resources.getString(R.string.book_never_read);
                lastPage = "";
            }
            String modified;
            try {
                modified = readingFormat.format(dbFormatNoUsec.parse(book.getModified()));
            } catch (ParseException e) {
                modified = TextUtils.htmlEncode(book.getModified());      // apparently the ISO-8601 date in the DB is not parseable :(
            } catch (NullPointerException e) {
                modified = resources.getString(R.string.no_book_modification_date);
            }
            try {
                // The template is a localized asset under "www". It is read with a single read
                // into a buffer sized by available() and decoded with the default charset.
                LocalizedAssets.AssetStream inputStream = LocalizedAssets.openLocalizedAsset(getActivity().getBaseContext(), getActivity().getBaseContext().getAssets(), "www", "/html/bookdetails.html");
                byte[] content = new byte[inputStream.stream.available()];
                inputStream.stream.read(content);
                inputStream.stream.close();
                htmlPattern = new String(content);
                String finalHtml = String.format(getActivity().getBaseContext().getResources().getConfiguration().locale,
                        htmlPattern, htmlText(book.getTitle()), book.getDirection(), htmlText(book.getCreator()), pubHouse,
                        bookDescription, lastPage, lastAccess, modified, book.bookPositionInPercentNow(prefs),
                        book.getTextAlign());
                ((WebView) rootView.findViewById(R.id.epubbook_detail)).
                        loadDataWithBaseURL("file:///android_asset/", finalHtml, "text/html", "utf-8", null);
            } catch (IOException e) {
                // An IOException leaves the WebView empty, while the note, group and buttons below
                // are still set up.
                Log.d("EpubBookDetailFragment", "IOException when preparing data for displaying in the book details fragment");
                e.printStackTrace();
            }

            // Start "listening" to the bookmark text area changes to keep track of them
            noteEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    // Any edit, even one that restores the original text, marks the note for
                    // saving in onPause.
                    noteChanged = true;
                }
            });
            // Show EPUB's bookmark text
            noteEdit.setText(noteManager.getBookNoteText());
            // setText fires the watcher attached just above, so the flag is cleared afterwards;
            // without this, every pause would rewrite an unchanged note.
            noteChanged = false;

            // The row id travels on the button tag and is read back as an Integer in the
            // confirmation handler.
            deleteButton.setTag(book.getBookId());
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View button) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.deleting_book).setCancelable(false)
                            .setPositiveButton(R.string.yes_delete_book, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Integer bookToDelete = (Integer) button.getTag();
                                    Log.d("EpubBookDetailFragment", "Going to delete book " + bookToDelete);
                                    dialog.dismiss();
                                    try {
                                        // The dc identifier is read before the local delete. The
                                        // cloud delete task is started only if deleteEpub did not
                                        // throw.
                                        String bookId = book.getDcIdentifier();
                                        EpubDatabase.getInstance(getActivity()
                                                .getApplicationContext())
                                                .deleteEpub(new String[]{String.valueOf(bookToDelete)}, true);
                                        new CloudBookDeleteTask().execute(new CloudBookDeleteTask.CloudBookDeleteParams(getActivity().getBaseContext(), prefs, bookId));
                                    } catch (EpubSQLException e) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle(R.string.epub_error_internal_db_error).setMessage(e.toString());
                                        builder.create().show();    // shows a modal error dialog box
                                    }
                                    // Whatever the outcome, the screen moves on. In the two-pane
                                    // layout the list reloads, which reselects a book or clears
                                    // the detail pane when the shelf is empty; otherwise the host
                                    // activity closes.
                                    EpubBookListFragmentTwoPane listFragment = (EpubBookListFragmentTwoPane) getFragmentManager()
                                            .findFragmentById(R.id.epubbook_list);
                                    if (listFragment != null) {     // we're in tablets mode
                                        listFragment.refreshBooks();
                                    } else {                        // we're in smartphones mode
                                        getActivity().finish();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.no_delete_book, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();
                }
            });

            groupChangeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    Log.d("EpubBookDetailFragment", "Activating GroupNamesDialogActivity");
                    Intent groupIntent = new Intent(getActivity().getApplicationContext(), GroupNamesDialogActivity.class);
                    groupIntent.putExtra("epubDcIdentifier", book.getDcIdentifier());   // used to recognize the current book
                    // 8508 identifies this request in onActivityResult, and the dialog returns the
                    // chosen name in a "groupname" extra.
                    startActivityForResult(groupIntent, 8508);
                }
            });
            String groupName;
            try {
                // If the group lookup fails, the label is left empty instead of aborting view
                // creation.
                groupName = EpubDatabase.getInstance(getActivity().getApplicationContext()).getGroupNameForThisEpubId(book.getDcIdentifier(), 0);
            } catch (EpubSQLException e) {
                e.printStackTrace();
                groupName = "";
            }
            groupNameView.setText(groupName);
            String purchaseUrl = book.getPurchaseUrl();
            String fb_app_id = getString(R.string.facebook_app_id);
            // The Facebook button is active only on API level 15 or higher, with an app id and a purchase URL
            boolean shouldFbButtonBeActive = Build.VERSION.SDK_INT >= 15 &&
                    fb_app_id != null && !fb_app_id.isEmpty() &&
                    purchaseUrl != null && !purchaseUrl.isEmpty();
            facebookButton.setClickable(shouldFbButtonBeActive);
            facebookButton.setVisibility(shouldFbButtonBeActive ? View.VISIBLE : View.GONE);

            if (shouldFbButtonBeActive) {
                facebookButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((EpubReaderApplication)getActivity().getApplication()).getFacebookHelper().shareEpub(getActivity(), book, null,
                                new FacebookSharer.MessageCallback() {
                                    @Override
                                    public void onMessage(String message) {
                                        CloudMsgSendTask.send(getActivity().getBaseContext(), prefs, book.getDcIdentifier(), 2, message);
                                    }
                                });
                    }
                });
            }

            // The refresh button and its container appear only when the book has a purchase URL
            // and a cloud access token is stored; otherwise both are removed from the layout with
            // GONE.
            boolean isPurchaseUrlDefined = purchaseUrl != null && !purchaseUrl.isEmpty();
            String refreshToken = prefs.getString("cloud_access_token", null);
            boolean isRefreshTokenDefined = refreshToken != null && !refreshToken.isEmpty();
            refreshButton.setClickable(isPurchaseUrlDefined && isRefreshTokenDefined);
            refreshButton.setVisibility((isPurchaseUrlDefined && isRefreshTokenDefined)
                ? View.VISIBLE
                : View.GONE);
            buttonContainer.setVisibility((isPurchaseUrlDefined && isRefreshTokenDefined)
                ? View.VISIBLE
                : View.GONE);
            if (isPurchaseUrlDefined && isRefreshTokenDefined) {
                refreshButton.setTag(book.getBookId());
                refreshButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View button) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.refreshing_book).setCancelable(false)
                                .setPositiveButton(R.string.yes_refresh_book, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Refresh first deletes the local copy and then asks the
                                        // cloud sync service for the book by message. If
                                        // deleteEpub throws, no message is sent, but the list
                                        // still reloads or the activity still finishes.
                                        Integer bookToDelete = (Integer) button.getTag();
                                        try {
                                            EpubDatabase.getInstance(getActivity()
                                                    .getApplicationContext())
                                                    .deleteEpub(new String[] { String.valueOf(bookToDelete) }, true);

                                            // Tell the cloud sync service to send a book refresh request
                                            String dcIdentifier = book.getDcIdentifier();
                                            CloudMsgSendTask.send(getActivity().getBaseContext(), prefs,
                                                    dcIdentifier, 2, "Refresh book.");
                                        } catch (EpubSQLException e) {
                                            e.printStackTrace();
                                        }
                                        Log.d("EpubBookDetailFragment", "Going to refresh book " + bookToDelete);
                                        dialog.dismiss();
                                        EpubBookListFragmentTwoPane listFragment = (EpubBookListFragmentTwoPane) getFragmentManager()
                                                .findFragmentById(R.id.epubbook_list);
                                        if (listFragment != null) {     // we're in tablets mode
                                            listFragment.refreshBooks();
                                        } else {                        // we're in smartphones mode
                                            getActivity().finish();
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.no_refresh_book, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        builder.create().show();
                    }
                });
            }
        } else {
            // No book was loaded for the given arguments
            ((WebView) rootView.findViewById(R.id.epubbook_detail)).loadDataWithBaseURL("file:///android_asset/",
                    getActivity().getBaseContext().getString(R.string.no_book_details), "text/html", "utf-8", null);
            // With no book loaded, the controls are made non-clickable and noteManager stays
            // null.
            noteEdit.setClickable(false);
            // No text watcher is attached in this branch, so noteChanged stays false.
            groupChangeButton.setClickable(false);
            facebookButton.setClickable(false);
            facebookButton.setVisibility(View.GONE);
            deleteButton.setClickable(false);
            refreshButton.setClickable(false);
            groupNameView.setText("");
        }
        Log.d("EpubBookDetailFragment", "Finished EpubBookDetailFragment.onCreateView() call");

        return rootView;
    }

    /**
     * Encodes a book metadata value for display as text inside the book details HTML.
     */
    private static String htmlText(String value) {
        // Unlike a bare htmlEncode call, this accepts null and passes it through unchanged to
        // String.format.
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Saves the private note text of the current book (if it was modified).
     */
    @Override
    public void onPause() {
        // noteManager exists only when a book was loaded. It is reached only through
        // noteChanged, which is set only after a book's note was shown.
        if (noteChanged) {
            // The flag is cleared after saving, so a later pause with no new edits does not save
            // again.
            String noteText = noteEdit.getText().toString();
            Log.d("EpubBookDetailFragment", "Saving to DB the text: " + noteText);
            noteManager.saveBookNote(noteText);
            noteChanged = false;
        } else {
            Log.d("EpubBookDetailFragment", "Book note text was not changed - no need to save it to the DB");
        }

        super.onPause();
    }

    /**
     * Called when a dialog box of a secondary activity is closed either by canceling it or choosing a group name for
     * the current book. Other results are passed to the Facebook callback.
     *
     * @param requestCode The call reference you used before
     * @param resultCode Whether the dialog is completed ({@code RESULT_OK}) or not ({@code RESULT_CANCELED})
     * @param data The data being returned
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("EpubBookDetailFragment", "onActivityResult: returning from GroupNamesDialogActivity");
        // Only an OK result for request 8508 updates the label. A canceled group dialog also falls
        // into the else branch and is offered to the Facebook callback manager.
        if (resultCode == Activity.RESULT_OK && requestCode == 8508) {
            if (data.hasExtra("groupname")) {
                groupNameView.setText(data.getExtras().getString("groupname"));
            }
        } else {
            Log.d("EpubBookDetailFragment", "onActivityResult trying Facebook's callback for requestCode=" + requestCode + " and resultCode=" + resultCode);
            // The callback manager's return value is only logged.
            Log.d("EpubBookDetailFragment", "Facebook's callback result = " + ((EpubReaderApplication)getActivity().getApplication())
                    .getFacebookHelper().getCallbackManager().onActivityResult(requestCode, resultCode, data));
        }
    }
}
