/*
 * Dispatches text debug commands by their first word. handleDebugCommand matches the leading
 * non-space word and passes the rest of the string to CloudLogcat, CloudDebugEpubInfo or
 * CloudDebugDelbook, or it turns logging off or stores a server time. An empty or unknown command
 * is reported back through CloudMsgSendTask under the "---debug---" label.
 */
package com.sysalin.library.cloud1;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudDebugControl {
    private Context context;
    private SharedPreferences preferences;
    /**
     * m.end() also covers the whitespace after the command word, so for "  logcat  on" the handler
     * receives "on".
     */
    private static final Pattern COMMAND_PATTERN = Pattern.compile("^\\s*(\\S+)\\s*");     // 0: whole commandline 1: command word
    private static CloudDebugControl instance = null;

    public CloudDebugControl (Context context, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    public static void handleDebugCommand (Context context, String debugCommand) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Lazily created instance that keeps the first context and preferences; handleDebugCommand
        // itself uses the preferences it fetched on this call.
        if (instance == null) {
            instance = new CloudDebugControl (context, preferences);
        }
        Log.d ("CloudDebugControl", "String debugCommand: " + debugCommand);
        Matcher m = COMMAND_PATTERN.matcher(debugCommand);
        if (! m.find()) {
            CloudMsgSendTask.send(context, preferences, "---debug---", 0, "no command: " + debugCommand);
        } else if ("off".equals(m.group(1))) {
            CloudLogcat.turnOff();
        } else if ("logcat".equals(m.group(1))) {
            CloudLogcat.logCommand(context, preferences, debugCommand.substring(m.end()));
        } else if ("epubinfo".equals(m.group(1))) {
            CloudDebugEpubInfo.execute(context, preferences, debugCommand.substring(m.end()));
        } else if ("delbook".equals(m.group(1))) {
            CloudDebugDelbook.executeDelbook(context, debugCommand.substring(m.end()));
        } else if ("ServerTime".equals(m.group(1))){
            // The argument is the server's unix time in seconds. The stored offset is server minus
            // local seconds, e.g. 1000 against a local 990 gives 10.
            long serverTime = Long.parseLong(debugCommand.substring(m.end()));
            long serverTimeOffset = serverTime - System.currentTimeMillis()/1000;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("server_time", serverTime);
            editor.putLong("server_time_offset", serverTimeOffset);
            // commit writes synchronously, and a failed write is only logged.
            boolean success = editor.commit();
            Log.d("CloudDebugControl", "Current time from server in unix time: "  + serverTime + ", offset from local time: " + serverTimeOffset);
            if (!success) {
                Log.d("CloudDebugControl", "Failed while trying to update server time preferences");
            }

        } else {
            CloudMsgSendTask.send (context, preferences, "---debug---", 0, "unknown command: " + m.group(1));
        }
    }
}
