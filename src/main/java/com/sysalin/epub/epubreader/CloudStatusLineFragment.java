/*
 * Shows a status line with either a given message or the cloud login state, plus an image that
 * toggles the bookshelf display mode. The mode is read from preferences with a default of 1; mode
 * 1 shows the list icon, and other modes keep the layout's image. The click listener receives the
 * fragment, the current mode and the image view.
 */
package com.sysalin.epub.epubreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class CloudStatusLineFragment extends Fragment {

	public CloudStatusLineFragment() {
		Log.d("CloudStatusLineFragment", "constructing CloudStatusLineFragment");
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	Log.d("CloudStatusLineFragment", "Entered onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_cloud_status_line, container, false);
        ImageView toggleImageView = (ImageView)rootView.findViewById(R.id.imageViewToggleShelfDisplayMode);
        // A missing preference counts as mode 1, so a first launch shows the list icon.
        int mode = ((EpubReaderApplication)getActivity().getApplication()).getPreferences().getInt("csl.bookshelf_display_mode", 1);
        if (mode==1)
        	toggleImageView.setImageResource(R.drawable.listview);
        // The listener gets the mode read at creation time along with the image view it updates.
        toggleImageView.setOnClickListener(new ShelfModeClickListener(this, mode, toggleImageView));
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }
    
    /**
     * Must be called only while the fragment's view exists, since getView() is dereferenced
     * directly.
     */
    public void setStatusLineMessage(String message) {
    	Log.d("CloudStatusLineFragment", "entered setStatusLineMessage");
    	TextView textView = (TextView)getView().findViewById(R.id.cloud_status);
    	// A null message falls back to the login status text.
    	if (message!=null)
    		textView.setText(message);
    	else // show other default status line
    	{
    		SharedPreferences prefs = ((EpubReaderApplication)getActivity().getApplication()).getPreferences();
			if (CloudPrefs.isLoggedIn(prefs)) {
		    	String email = prefs.getString("cloud_email", null);
		    	Log.d("CloudStatusLineFragment", "E-mail for cloud status line message: "+email);
		    	Context context = getActivity().getBaseContext();
		    	// Formats the email into the resource string using the configuration locale.
		    	String connectedAs = String.format(
		    			context.getResources().getConfiguration().locale,
		    			getResources().getString(R.string.cloud_status_connected_as), email);
			    textView.setText(connectedAs);
			}
    		else
    			textView.setText(R.string.cloud_status_not_logged_in);
    	}
    }
}
