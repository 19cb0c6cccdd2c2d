package com.sysalin.library.bookshelf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.sysalin.library.read.ReadActivity;

/**
 * Opens the book with the given _id in ReadActivity (extra "epub") and then dismisses the
 * progress dialog that EpubBookListActivity.openBook showed.
 */
public class OpenBookTask extends AsyncTask<Void, Void, Void> {
	private final ProgressDialog progressDialog;
	private final Context context;
	private final int bookId;

	public OpenBookTask(ProgressDialog progressDialog, Context context, int bookId) {
		this.progressDialog = progressDialog;
		this.context = context;
		this.bookId = bookId;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		Intent intent = new Intent(context, ReadActivity.class);
		intent.putExtra("epub", bookId);
		context.startActivity(intent);
		progressDialog.dismiss();
	}
}
