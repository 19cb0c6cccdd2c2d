/*
 * Two hooks for install and activation events; each only writes one debug log line and leaves the
 * application argument unused.
 */
package com.sysalin.epub.epubreader;

import android.util.Log;

public class RemarketingFacade {

	public static void logInstall(EpubReaderApplication app) {
		Log.d("RemarketingFacade", "Remarketing install/helicon");
	}
	
	public static void logActivation(EpubReaderApplication app) {
		Log.d("RemarketingFacade", "Remarketing activation/helicon");
	}
}
