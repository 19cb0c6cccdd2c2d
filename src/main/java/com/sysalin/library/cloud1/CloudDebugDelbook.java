/*
 * Deletes every local book whose dc:identifier equals the argument of a "delbook" debug command.
 * executeDelbook wraps the whole argument as the single query parameter and hands it to a lazily
 * created instance, which looks up the matching ids and deletes each one.
 */
package com.sysalin.library.cloud1;

import android.content.Context;

import com.sysalin.epub.epubreader.EpubDatabase;
import com.sysalin.epub.epubreader.EpubSQLException;

import java.util.Arrays;
import java.util.List;

public class CloudDebugDelbook {

    private static CloudDebugDelbook instance = null;

    public static void executeDelbook(Context context, String cmd) {
        String[] lArray = new String[1];

        lArray[0] = cmd;
        CloudLogcat.log("CloudDebugDelbook", "cmd: " + Arrays.toString(lArray));
        if (instance == null) {
            instance = new CloudDebugDelbook();
            CloudLogcat.log("CloudDebugDelbook","constructed a new CloudDebugDelbook instance");
        }
        instance.deleteBooks(context, lArray);
    }

    public void deleteBooks( Context context, String[] cmdArguments) {
        CloudLogcat.log("CloudDebugDelbook", "delbook command , dcIdentifier: " + Arrays.toString(cmdArguments));

        // The array binds the single "?" placeholder, so the whole argument, spaces included, must
        // equal the identifier exactly.
        List<Integer> epubIdNums = EpubDatabase.getInstance(context).getEpubIdsByCriteria("WHERE DC_IDENTIFIER = ?", cmdArguments);

        if (epubIdNums != null ){
            try {
                // The try encloses the whole loop, so an SQL error stops the remaining deletions
                // and is only printed.
                for (Integer id : epubIdNums ) {
                    EpubDatabase.getInstance(context).deleteEpub(new String[]{String.valueOf(id.intValue())}, false);
                }

            } catch (EpubSQLException e){
                e.printStackTrace();
            }
        }
    }

}
