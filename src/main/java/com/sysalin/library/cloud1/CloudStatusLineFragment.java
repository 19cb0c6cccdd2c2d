/*
 * Builds the status line shown above the bookshelf. onCreate loads the preferences and checks free
 * storage once, keeping the result in lowMemory; onCreateView then uses both to set up the
 * memory-warning icon and the display-mode toggle. Tapping the toggle flips the stored mode
 * between 0 and 1, finishes the hosting activity and starts the bookshelf activity again so it is
 * drawn in the new mode. setStatusLineMessage needs the fragment's view and shows either a given
 * text or the login state. The storage check also sends the free amount to the cloud when an email
 * is stored.
 */
package com.sysalin.library.cloud1;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import com.sysalin.epub.epubreader.EpubReaderApplication;
import com.sysalin.epub.epubreader.R;
import com.sysalin.library.bookshelf.EpubBookListActivity;

/**
 * Status line fragment showing the cloud login state, a low memory warning
 * and the bookshelf display mode toggle.
 */
public class CloudStatusLineFragment extends Fragment {
	
	SharedPreferences prefs;
	/**
	 * Set once in onCreate; recreating the view does not recheck storage.
	 */
	public boolean lowMemory;
	
	
	public CloudStatusLineFragment() {
		CloudLogcat.log("CloudStatusLineFragment", "constructing CloudStatusLineFragment"); 
	}  

	@Override  
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getActivity() is non-null here because onCreate runs only after the fragment is
		// attached.
		prefs = ((EpubReaderApplication) getActivity().getApplication()).getDefaultPreferences(); 
		lowMemory = isMemoryLow(prefs);
	} 
	   
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("CloudStatusLineFragment", "Entered onCreateView");
		View root = inflater.inflate(R.layout.fragment_cloud_status_line, container, false);
		ImageView imageMemorywarning = (ImageView) root.findViewById(R.id.memory_warning);
		
		final ImageView imageToggleDisplayMode = (ImageView) root.findViewById(R.id.imageViewToggleShelfDisplayMode);

		// A mode that was never stored counts as 1. Only mode 1 swaps in the list icon; any other
		// value keeps the layout's own icon.
		final int displayMode = prefs.getInt("csl.bookshelf_display_mode", 1);
		if (displayMode == 1) imageToggleDisplayMode.setImageResource(R.drawable.listview);
			

		/** Show or hide the memory warning icon according to memory status**/
		if(lowMemory){
			imageMemorywarning.setVisibility(View.VISIBLE);
			Log.d("CloudStatusLineFragment", "Memory state: true/show");

		}else{
			imageMemorywarning.setVisibility(View.GONE);
			Log.d("CloudStatusLineFragment", "Memory state: false/hide");
		}

		imageToggleDisplayMode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = prefs.edit();
				int newDisplayMode = 0;
				// Uses the mode read when the view was built: stored 0 becomes 1 with the list
				// icon, while 1 or any other value becomes 0 with the thumbnail icon.
				switch (displayMode) {
				case 0:
					newDisplayMode = 1;
					imageToggleDisplayMode.setImageResource(R.drawable.listview);
					break;
				default:
					newDisplayMode = 0;
					imageToggleDisplayMode.setImageResource(R.drawable.thumbnailview);
					break;
				}
				
				editor.putInt("csl.bookshelf_display_mode", newDisplayMode);
				// commit() writes synchronously, so the restarted bookshelf already sees the new
				// mode.
				editor.commit();
				
				// restart the bookshelf so it is shown in the new display mode
				getActivity().finish();
				// Replaces the finish animation with a fade.
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				Intent intent = new Intent(getActivity(), EpubBookListActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getActivity().startActivity(intent);
			}
		});
		
		imageMemorywarning.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Integer division truncates bytes to whole megabytes, e.g. 157286400 bytes
				// becomes 150.
				String freeMemory  = String.valueOf(getFreeMemory()/1024/1024);
				Log.d("CloudStatusLineFragment", "onClick on memory warning button");
				String memoryWarningMsg = getResources().getString(R.string.low_memory_warning);
				Toast.makeText(getActivity().getBaseContext(), memoryWarningMsg+" ("+freeMemory+"Mb)",Toast.LENGTH_LONG).show();

			}
		});


		return root;
	}
	
	public void setStatusLineMessage(String message) {
		CloudLogcat.log("CloudStatusLineFragment", "entered setStatusLineMessage");
		// getView() is null before onCreateView or after the view is destroyed, so callers must
		// wait until the view exists.
		View fragmentView = this.getView();
		TextView cloudStatus = (TextView) fragmentView.findViewById(R.id.cloud_status);
		// A non-null message replaces the status text; null falls back to showing the login state.
		if (message != null)
			cloudStatus.setText(message);
		else {
			if (CloudStaticFunctions.isLoggedIn(prefs)) {
				String email = prefs.getString("cloud_email", null);
				CloudLogcat.log("CloudStatusLineFragment", "E-mail for cloud status line message: " + email);
				cloudStatus.setText(String.format(getActivity().getBaseContext().getResources().getConfiguration().locale, getResources().getString(R.string.cloud_status_connected_as), email));
			}
			else {
				cloudStatus.setText(R.string.cloud_status_not_logged_in);
			}
		}
	}
	/** Checks whether the amount of available memory is at or below
	 *  the configured minimum and reports it to the cloud when a user is logged in.
	 * **/
	public boolean isMemoryLow(SharedPreferences prefs){
		boolean is_Low =false;
		/** get the minimum free memory defined **/
		int min_free_memory = getResources().getInteger(R.integer.min_free_memory);

		// The configured minimum is in megabytes; 100 becomes 104857600 bytes.
		int memory_check = min_free_memory*1024*1024;
		long memory = getFreeMemory();

		// The check is inclusive: free space exactly equal to the minimum still counts as low.
		boolean memory_status = (memory <= memory_check);
		int memory_mB = (int)(memory/1024/1024);

		if(memory_status){
			is_Low = true;
			CloudLogcat.log("CloudStatusLineFragment", "User free memory: "+ String.valueOf(memory_mB)+"Mb Status: Invalid");
			String email = prefs.getString("cloud_email", null);
			// Only a non-empty stored email triggers a send, and this runs each time onCreate
			// runs.
			if(email!= null && !email.isEmpty()){ 
				String message = "Memory: "+ String.valueOf(memory_mB);
				CloudMsgSendTask.send(getActivity().getBaseContext(), prefs, "--message--", 0, message);
				CloudLogcat.log("CloudStatusLineFragment", "Message send to cloud , " +email+" | "+memory_mB+"Mb");

			}
			else{
				CloudLogcat.log("CloudStatusLineFragment", "No login user");
			}
		}else{
			CloudLogcat.log("CloudStatusLineFragment", "User free memory: "+ String.valueOf(memory_mB)+"Mb Status: Normal");
		}
		return is_Low;
	}
	/** calculate the currently free memory 
	 * **/
	public long getFreeMemory(){
		// Measures available space on the filesystem holding the app's data (and its books), not RAM.
		File path = Environment.getDataDirectory();
		// Queries the filesystem that holds the data directory.
		StatFs stat = new StatFs(path.getAbsolutePath());
		int availBlockCount =  stat.getAvailableBlocks();
		// The cast to long comes before the multiply: 1000000 blocks of 4096 bytes is 4096000000,
		// which would overflow an int.
		long freeByte = (long) availBlockCount*stat.getBlockSize();

		return freeByte ;

	}
    
}
