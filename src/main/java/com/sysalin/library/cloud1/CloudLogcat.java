/*
 * Forwards chosen log messages to the cloud, using one static instance that is set up by text
 * commands of the form "key [regex]". Each command stores a pattern under its key. Then log()
 * sends the message through CloudMsgSendTask when the tag's pattern, or the pattern stored under
 * "*", finds a match, and it writes the message to the Android log in every case. turnOff clears
 * the patterns and the context, so nothing is sent until another command arrives.
 */
package com.sysalin.library.cloud1;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudLogcat {
    /**
     * Group 1 is the first token, and group 2 is the rest after the whitespace. "dbg foo.*" gives
     * key "dbg" and pattern "foo.*"; "dbg" alone gives a null pattern, which matches every message
     * for that key.
     */
    private static final Pattern COMMAND_PATTERN = Pattern.compile("^(\\S+)(?:\\s+(.*))?$");


    private StringBuilder buffer;

    private HashMap<String, Pattern> patternsByKey = null;
    private Context context = null;
    private SharedPreferences preferences = null;

    /**
     * Created lazily by logCommand and never set back to null; turnOff only empties it.
     */
    private static CloudLogcat instance = null;

    public static void turnOff () {
        Log.d("CloudLogcat", "turnOff");
        if ( instance != null )
            instance.reset();
    }


    public static void logCommand ( Context context, SharedPreferences preferences, String cmd ) {
        Log.d("CloudLogcat", "cmd: " + cmd);
        if ( instance == null ) {
            instance = new CloudLogcat();
            Log.d("CloudLogcat", "constructed a new CloudLogcat instance");
        }
        instance.receiveCommand(context, preferences, cmd);
    }

    public static synchronized int log ( String tag, String msg ) {
        if ( instance != null ) {
            return instance.logIfEnabled(tag, msg);
        }
        return Log.d(tag, "no CloudLogcat: " + msg);
    }


    public CloudLogcat () {
        patternsByKey = new HashMap<String, Pattern>(32);
        buffer = new StringBuilder(16484);
    }


    public void reset () {
        patternsByKey.clear();
        context = null;
        preferences = null;
    }


    public void receiveCommand ( Context context, SharedPreferences preferences, String debugcmd ) {
        Log.d("CloudLogcat", "Received command:>" + debugcmd + "<");
        this.context = context;
        this.preferences = preferences;
        Matcher matcher = COMMAND_PATTERN.matcher(debugcmd);
        // An empty command or one with leading whitespace does not match. An invalid regex makes
        // Pattern.compile throw PatternSyntaxException to the caller.
        if ( matcher.find() ) {
            String key = matcher.group(1);
            Pattern regex = ( matcher.group(2) == null ) ?
                    null :
                    Pattern.compile(matcher.group(2));
            // A repeated key replaces its earlier pattern.
            patternsByKey.put(key, regex);
            Log.d("CloudLogcat", "Saved key:" + key + ", pattern:" +
                    ( ( regex == null ) ?
                            "null" :
                            regex.toString() ) );
        } else {
            CloudMsgSendTask.send(this.context, this.preferences, "---logcat/admin---", 0, "unrecognizable command: " +
                    debugcmd);
        }
    }


    // This function does not modify the map it reads.
    private static boolean matchesFilter ( HashMap<String, Pattern> patternMap, String key, String msg ) {
        boolean returnValue;
        if ( patternMap.containsKey(key) ) {
            Pattern regex = patternMap.get(key);
            if ( regex == null ) {
                /* A null pattern matches any key message. */
                returnValue = true;
            } else {
                Matcher matcher = regex.matcher(msg);
                returnValue = matcher.find();
            }
        } else {
            returnValue = false;
        }
        return returnValue;
    }


    public int logIfEnabled ( String key, String msg ) {
        boolean enabled;
        // Before any command, or after turnOff, context is null, so nothing is sent.
        if ( context == null || preferences == null ) {
            enabled = false;
        } else {
            enabled = matchesFilter(patternsByKey, key, msg) ||
                    matchesFilter(patternsByKey, "*", msg);
            ;
        }
        final int returnValue;
        if ( enabled ) {
            buffer.setLength(0);
            buffer.append(key).append(" : Logcat/");
            // Example: a 20000-character message is sent as "..." followed by its last 16384
            // characters.
            if ( msg.length() > 16384 )
                buffer.append("...").append(msg.substring(msg.length() - 16384));
            else
                buffer.append(msg);
            CloudMsgSendTask.send(context, preferences, "---logcat---", 0, buffer.toString());
        }
        returnValue = Log.d(key, msg);
        return returnValue;
    }
}
