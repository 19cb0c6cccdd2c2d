/*
 * Handles the "epubinfo" debug command, whose one recognised subcommand, "epubdb", reports stored
 * books with a given dc:identifier. execute forwards to a lazily created instance. handleCommand
 * splits the text into subcommand and argument, queries the database, and sends a count message
 * followed by one message per matching record through CloudMsgSendTask. Malformed or unknown
 * subcommands are answered with an error message under "---epubinfo---".
 */
package com.sysalin.library.cloud1;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.sysalin.epub.epubreader.EpubDatabase;
import com.sysalin.epub.epubreader.EpubRecord;
import com.sysalin.epub.epubreader.EpubSQLException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudDebugEpubInfo {
    private static final String TAG = CloudDebugEpubInfo.class.getSimpleName();
    /**
     * At least one whitespace must follow the subcommand: "epubdb" alone does not match, while
     * "epubdb urn:1" gives group 1 "epubdb" and group 2 "urn:1".
     */
    private static final Pattern COMMAND_PATTERN = Pattern.compile("^(\\S+)\\s+(.*)$");     // 0: whole commandline 1: epubinfo subcommand 2: epubinfo subcommand argument
    private static CloudDebugEpubInfo instance = null;

    public static void execute (Context context, SharedPreferences preferences, String epubinfoCmd) {
        Log.d(TAG, "cmd: " + epubinfoCmd);
        if (instance == null) {
            instance = new CloudDebugEpubInfo();
            Log.d (TAG,"constructed a new CloudDebugEpubInfo instance");
        }
        instance.handleCommand(context, preferences, epubinfoCmd);
    }

    public void handleCommand (Context context, SharedPreferences preferences, String cmd) {
        Log.d(TAG, "Received command:>" + cmd + "<");
        Matcher m = COMMAND_PATTERN.matcher(cmd);
        if (! m.find()) {
            CloudMsgSendTask.send(context, preferences, "---epubinfo---", 0, "malformatted eupbinfo command: " + cmd);
        } else {
            String epubinfoCmd = m.group(1);
            String arg = m.group(2);
            if ("epubdb".equals(epubinfoCmd)) {
                // arg contains the dc:identifier value
                EpubDatabase db = EpubDatabase.getInstance(context);
                Cursor cursor = db.queryEpubByDcIdentifier(arg);
                try {
                    // The count message comes first: zero ends the command, and one or many use
                    // different wording, e.g. "There are 3 EPUBs having dc:identifier=urn:1".
                    if (cursor.getCount() == 0) {
                        CloudMsgSendTask.send(context, preferences, "---epubinfo/epubdb---", 0, "no EPUBs having dc:identifier=" + arg);
                        return;
                    }
                    if (cursor.getCount() == 1) {
                        CloudMsgSendTask.send(context, preferences, "---epubinfo/epubdb---", 0, "One EPUB having dc:identifier=" + arg);
                    } else {
                        CloudMsgSendTask.send(context, preferences, "---epubinfo/epubdb---", 0, "There are " + cursor.getCount() + " EPUBs having dc:identifier=" + arg);
                    }

                    // Covers a cursor that cannot move to a first row despite a non-zero count.
                    if (! cursor.moveToFirst()) {
                        CloudMsgSendTask.send (context, preferences, "---epubinfo/epubdb---", 0, "EPUB information has unexpectedly disappeared");
                        return;
                    }

                    do {
                        // Column 0 is used as the local id to reload the full record with "WHERE
                        // _id=?". Each record's text is sent on its own, and an SQL error for one
                        // id is reported while the loop goes on.
                        int epubId = cursor.getInt(0);
                        try {
                            EpubRecord epubRec = EpubDatabase.getInstance(context).loadEpub(new EpubRecord(context), "WHERE _id=?", new String[]{String.valueOf(epubId)});
                            CloudMsgSendTask.send (context, preferences, "---epubinfo/epubdb---", 0, epubRec.toString());
                        } catch (EpubSQLException e) {
                            e.printStackTrace();
                            CloudMsgSendTask.send (context, preferences, "---epubinfo/epubdb---", 0, "EPUB SQL exception for epubId=" + epubId);
                        }
                    } while (cursor.moveToNext());
                } finally {
                    // Runs on every path out of the try, including both early returns, so the
                    // cursor is always closed.
                    cursor.close();
                }
            } else {
                CloudMsgSendTask.send (context, preferences, "---epubinfo---", 0, "unrecognizable eupbinfo subcommand: " + epubinfoCmd);
            }
        }
    }
}
