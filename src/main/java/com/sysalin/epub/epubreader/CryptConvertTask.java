package com.sysalin.epub.epubreader;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.crypto.CipherOutputStream;

/**
 * 
 * Converts unsecured files into secured files.
 * 
 * It doesn't show any progress bar. The task is inserted into the chain of tasks that
 * starts up/runs a book.
 *
 * 
 */
public class CryptConvertTask extends AsyncTask<CryptConvertTask.TaskConfig,Void,Void> {

	/** The configuration for this task */
	TaskConfig config = null;
	
	/**
	 * Configs for running the conversion of unsecured files into a secured set.
	 *
	 */
	static public class TaskConfig {
		
		NextTask nextTask;
		Context context;
		EpubDatabase database;
		
		public TaskConfig(NextTask nextTask, Context context, EpubDatabase database) {
			this.nextTask = nextTask;
			this.context = context;
			this.database = database;
		}

		public NextTask getNextTask() {
			return nextTask;
		}
		
		public Context getContext() {
			return context;
		}
 
		public EpubDatabase getDatabase() {
			return database;
		}
		
		/**
		 * Override this in order to prepare the protected global state/variables before doing any unzipping activities.
		 * If you don't override this, it means the app doesn't need to do any extra preparations compared to the default standard preparatory steps. 
		 */
		public void prepare() {
		}
		
		/**
		 * Override this in order to clean up the protected global state/variables after having done any 
		 * unzipping activities.
		 * If you don't override this, it means the app doesn't need to do any extra cleanup compared to the default standard cleanup steps. 
		 */
		public void finish() {
		}
		
	}
	
	/**
	 * Interface for starting up the next asynctask.
	 *
	 */
	static public interface NextTask {
		void launch();
	}

	/** 
	 * Starts the securing of files
	 * @param params
	 */
	@Override
	protected Void doInBackground(TaskConfig... params) {
		// Runs off the UI thread. The next task is launched from onPostExecute.
		return secureFiles(params);
	}

	@Override
	protected void onCancelled(Void result) {
		onSecuringCancelled(result);
	}

	@Override
	protected void onPostExecute(Void result) {
		onSecuringDone(result);
	}

	
	public CryptConvertTask() {
	}
	

	/** Do the work of securing files, without creating a GUI */
	protected Void secureFiles(TaskConfig... params) {

		Log.d(TAG, "Starting to secure files");

		// Only the first config is used, and every later step dereferences it, so one must be
		// passed.
		if (params.length > 0) {
			config = params[0];
		}
		// Parts 1 and 2 run only when the old epubfiles directory has entries. Part 3 always runs.
		if (hasUnsecuredFiles()) {
			// Prepare extra activities before using the files directory
			config.prepare();

			// Delete temporary epub direcotry, so we are sure that there is no
			// conflict between different files
			File tempEpubDirectory = new File(config.getContext().getCacheDir(),
					"epubdir");
			EpubRecord.deleteDirectory(tempEpubDirectory, false);

			final File prevDataDirectory = config.getContext().getDir("epubfiles",
					Context.MODE_PRIVATE);

			// Prefix match: selects records whose file name lies under the old data directory.
			final List<Integer> epubIds = config.getDatabase().getEpubIdsByCriteria("WHERE EPUB_FNAME LIKE ?", 
					new String[] { prevDataDirectory.getPath() + "%" });
			Log.d(TAG, "prevDataDirectory=" + prevDataDirectory.getPath()
					+ " matches " + epubIds.size() + " EPUBs");

			
			// Part1: transfer the book files
			for (int epubId : epubIds) {
				Log.d(TAG, "Processing epub #" + epubId);

				EpubRecord epub;
				try {
					epub = config.getDatabase().loadEpub(new EpubRecord(config.getContext()),
							"WHERE _id=?", new String[] { String.valueOf(epubId) });
				} catch (EpubSQLException e) {
					// TODO Try to rescue book by deleting references?
					Log.d(TAG, "Could not retrieve record for epub #" + epubId);
					e.printStackTrace();
					continue;
				}
				EpubBook.EpubFiles files = new EpubBook.EpubFiles(config.getContext(), epubId);
				Log.d(TAG, "Epub is at " + epub.getFileName()
						+ " and we want to transfer it to "
						+ files.getEpubFile());

				// First of all, delete any files that eventually may be
				// present
				// in this destination directory
				EpubRecord.deleteDirectory(files.getBookDir(), true);
				// Then copy the old epub as the epub to files.getEpubFile()
				try {
					BufferedInputStream from = new BufferedInputStream(
							new FileInputStream(epub.getFileName()), 32768);
					boolean demoModeOn = epub.isFree(); // free books are copied with a null cipher
					files.getBookDir().mkdirs();
					// copyStream closes this chain. Closing the CipherOutputStream writes the
					// final padded block, so the file is incomplete until then.
					BufferedOutputStream to = new BufferedOutputStream(
							new CipherOutputStream(new FileOutputStream(files.getEpubFile()),CryptFilesManager.getInstance().createEncryptionCipher(demoModeOn)));
					copyStream(from, to);
				} catch (FileNotFoundException e) {
					Log.d(TAG, "EPUB " + epub.getFileName()
							+ " has disappeared");
					// On a copy failure the record is not updated and the old directory is kept.
					continue; // next iteration of this for loop
				} catch (IOException e) {
					Log.d(TAG, "IOException while transferring "
							+ epub.getFileName() + " to " + files.getEpubFile());
					continue; // next iteration of this for loop
				}

				// Now change the pointers so that all files will be loaded
				// from the new directory structure
				files.applyTo(epub);

				// Use a bundled icon as the cover picture
				epub.setCoverPicture("android.resource://" + config.getContext().getPackageName() + "/" + R.drawable.pdf);
				try {
					// The record is updated before the old directory is deleted, so a failed
					// update leaves the old copy in place.
					config.getDatabase().updateEpub(epub, false);
				} catch (EpubSQLException e) {
					Log.d(TAG, "Internal DB error when trying to finish securing EPUB #"+epubId);
					e.printStackTrace();
					continue; // next iteration of the for loop
				}

				// Finally, delete the old directory so that we don't leave
				// any thrash
				File oldBookDir = new File(prevDataDirectory, String
						.valueOf(epubId));
				EpubRecord.deleteDirectory(oldBookDir, true);

			}
			
			// Part2: unzip the books that have just been transferred
			for (int epubId : epubIds) {
				Log.d(TAG, "Unzipping epub #" + epubId);
				try {
					EpubRecord selectedEpub = config.getDatabase().loadEpub(
							new EpubRecord(config.getContext()), "WHERE _id=?",
							new String[] { String.valueOf(epubId) });
					
					// perform the unzipping
					
					selectedEpub.unzipEpub(EpubSearchRemover.getInstance(config.getContext()));
					
					// We are here if the book was unzipped ok
					config.getDatabase().updateEpub(selectedEpub, true);
				} catch (EpubSQLException e) {
					// This is a local DB error, can't do anything
					Log.d(TAG, "EpubSQLException while trying to unzip epub #"
							+ epubId);
					e.printStackTrace();
					// Failures here invalidate the book rather than retrying it.
					EpubRecord.invalidateEpub(config.getContext(), epubId);

				} catch (BadEpubException e) {
					// The epub file is broken by definition, can't do anything
					// because we have already converted it
					Log.d(TAG, "BadEpubException while trying to unzip epub #"
							+ epubId);
					e.printStackTrace();
					EpubRecord.invalidateEpub(config.getContext(), epubId);
				}
			}
			
			

		} // end if hasUnsecuredFiles

		
		// Part3: deal with books that are already in the final format, but that perhaps
		// need to be unzipped
		
		final List<Integer> epubIdsPhase2 = config.getDatabase().getEpubIdsByCriteria("WHERE COVER_PICTURE LIKE ?", 
				new String[] { "android.resource://%" });
		
		// Converted books are recognized by their android.resource cover. A run stopped after the
		// update but before unzipping is therefore completed on a later start.
		for (int epubId : epubIdsPhase2) {
			Log.d(TAG, "checking epub #" + epubId + " in case it was not completely unzipped");

			try {
			
				EpubRecord selectedEpub = config.getDatabase().loadEpub(
						new EpubRecord(config.getContext()), "WHERE _id=?",
						new String[] { String.valueOf(epubId) });
				if (!selectedEpub.isUnzipped()) {
					
					// prepare() can run once per book here, and after Part 1 already called it, so
					// overrides must tolerate repeated calls.
					config.prepare();
					
					Log.d(TAG, "Need to unzip epub #" + epubId);

					selectedEpub.unzipEpub(EpubSearchRemover.getInstance(config.getContext()));

					config.getDatabase().updateEpub(selectedEpub, true);
				}
				
			} catch (EpubSQLException e) {
				Log.d(TAG, "Could not retrieve, for checking, record for epub #" + epubId);
				e.printStackTrace();
				continue;
			} catch (BadEpubException e) {
				// if the EPUB is broken, don't change state
				// TODO delete the uninitialized files, epubdir?
				Log.d(TAG, 
						"A problem unzipping/modifying record for epub #"
								+ epubId);
			} 
			
		}

		// finish() runs once at the end, even when prepare() was never called.
		config.finish();
		
		return null;

	}

	/**
	 * Runs on the UI thread, and only on normal completion. After a cancel the next task is not
	 * launched.
	 */
	protected void onSecuringDone(Void result) {
		// Here: launch the next task
		if (config.getNextTask() != null) {
			Log.d(TAG, "Finished to secure files, will launch the next task");
			config.getNextTask().launch();
		}
		Log.d(TAG, "Finished to secure files and launched the next task if any");
		
	}

	protected void onSecuringCancelled(Void result) {
		Log.d(TAG, "File securing was cancelled");
		
	}
	
	
	/**
	 * Any entry left in the old epubfiles directory means conversion is still pending.
	 */
	private boolean hasUnsecuredFiles() {
		File dataDirectory = config.getContext().getDir("epubfiles", Context.MODE_PRIVATE);
		File[] oldestDirectories = dataDirectory.listFiles();

		for (File oldestDirectory : oldestDirectories) {
			Log.d(TAG,
					"unsecuredFilesExist: contents of the previous data directory - file/directory "
							+ oldestDirectory.toString());
		}
		return (oldestDirectories.length != 0);
	}
	
	
	/**
	 * Closes both streams once the copy ends. Callers rely on this to finish the cipher output.
	 */
	private static void copyStream(InputStream is, OutputStream os)
			throws IOException {
		final int BUF_SIZE = 32768;
		byte[] buf = new byte[BUF_SIZE];
		int bytes_read;
		while ((bytes_read = is.read(buf)) > 0) {
			os.write(buf, 0, bytes_read);
		}
		is.close();
		os.close();
	}

	/**
	 * Actually perform the encryption of a book view that is unsecured.
	 * 
	 * @param context
	 * @param bookView
	 * @param database
	 */
	public static boolean secureEpub(Context context, EpubRecord bookView, EpubDatabase database) {

		// Returns true only when the encrypted file has replaced the original and the record is
		// saved.
		try {
			// first of all, open the original epub
			
			EpubRecord.invalidateEpub(context, bookView.getBookId());
			
			BufferedInputStream from = new BufferedInputStream(
					new FileInputStream(bookView.getFileName()), 32768);
			
			// also, create a temp file that we will then turn into 
			// a properly encrypted file, so that the temp file is not
			// the very file we read from.
			File epubFname = new File(bookView.getFileName());
			
			// The temp name is fixed, so two conversions in the same directory must not run at the
			// same time.
			File encryptedFname = new File(epubFname.getParentFile(),"tmpepub");

			Log.d(TAG,"Creating encrypted epub: epubFname="+epubFname+", encrypted="+
					encryptedFname);
			
			BufferedOutputStream to = new BufferedOutputStream(
					new CipherOutputStream(new FileOutputStream(encryptedFname),CryptFilesManager.getInstance().createEncryptionCipher(false)));
			// The temp file is complete only after copyStream closes it, so the original is
			// replaced after this call.
			copyStream(from, to);
					
			// then, rename temp file to the old name containing the 
			// encrypted file
			
			if (epubFname.delete() && encryptedFname.renameTo(epubFname)) {
			
				Log.d(TAG,"Renamed encrypted into the original EPUB");
				
				// and save the record in the database
			
				database.updateEpub(bookView, false);
				return true;
			} else {
			
				return false;
			}
		} catch (IOException ie) {
			Log.d(TAG,"IOException while trying to secure EPUB "+bookView.getFileName());
			ie.printStackTrace();
			return false;
		} catch (EpubSQLException sqle) { 
			Log.d(TAG,"EpubSQLException while trying to secure EPUB "+bookView.getFileName());
			sqle.printStackTrace();
			return false;
		}

	}

	protected static final String TAG="CryptConvertTask";

}
