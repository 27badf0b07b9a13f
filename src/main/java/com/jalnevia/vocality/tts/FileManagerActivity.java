package com.jalnevia.vocality.tts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileFilter;

/**
 * Lets the user browse folders under external storage and hands a path back to the caller. The
 * path is a full .wav filename under "FILENAME" or a folder under "DIR", depending on the
 * "requestCode" extra.
 */
public class FileManagerActivity extends Activity 
{
    private String currentDirectory = "";
    private String rootDirectory = "";
    private TextView currentDirTxt;
    final Context context = this;
    private ToggleButton saveWordsAsWAVBtn;
    private ToggleButton saveTextasWAVBtn;
    private int requestCode = -1;
    private static final int REQ_WAV_SAVE_FILENAME = 1;
    private static final int REQ_SPLIT_WAV_SAVE_FILENAME = 2;
    
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.activity_file_manager);
        
        // Without the extra this is -1, which matches neither request, so the select button does
        // nothing.
        this.requestCode = this.getIntent().getIntExtra("requestCode", -1);
        
        //get the TextView.
        final TextView currentDirTxt = (TextView)findViewById(R.id.currentDirTextView);
        
        //get the Button
        Button selectDirBtn = (Button) findViewById(R.id.selectDirBtn);
        
        //register the onCLickListener for the selectDir button
        selectDirBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) 
            {
            	if(requestCode == REQ_WAV_SAVE_FILENAME)
            	{
	                //create the dialog box and load it from the file_dialog.xml layout file.
	                final Dialog dialog = new Dialog(context);
	                dialog.setContentView(R.layout.file_dialog);
	                dialog.setTitle("Enter Filename to Save...");
	                
	                //establish access variables to the layouts defined in the file_dialog.xml
	                final EditText text     = (EditText)dialog.findViewById(R.id.filenameTxt);
	                Button saveButton  		= (Button)  dialog.findViewById(R.id.saveBtn);
	                saveButton.setOnClickListener(new View.OnClickListener() 
	                {
	
	                    @Override
	                    public void onClick(View v) 
	                    {
	                        //get the user input
	                        String filename = text.getText().toString();
	                        
	                        //make sure they have actually entered something
	                        if( filename.length() != 0 )
	                        {
	                        	//append .wav extension if nesc
	                        	if(!filename.contains(".wav"))
	                        		filename = filename + ".wav";
	
	                        	//create an intent to return data to the calling activity
	                			Intent resultIntent = new Intent();
	               
	                			// currentDirectory never ends in a separator, so one is inserted:
	                			// "/sdcard/Music" and "song" give "/sdcard/Music/song.wav". Input
	                			// that already contains ".wav" anywhere is kept as typed. Empty
	                			// input leaves the dialog open.
	                			resultIntent.putExtra("FILENAME", currentDirectory + "/" + filename);
	                			
	                			//set this as the result
	                			setResult(Activity.RESULT_OK, resultIntent);
	                			
	                        	//hide the box
	                            dialog.dismiss();
	                            //return back to calling activity
	                            finish();
	                        }
	                    }
	                });
	
	                //display the dialog
	                dialog.show();
            	}
            	else if(requestCode == REQ_SPLIT_WAV_SAVE_FILENAME)
            	{
            		//pick current Dir, return with this as a string out of the Activity
                	//create an intent to return data to the calling activity
        			Intent resultIntent = new Intent();
       
        			// Unlike "FILENAME", this path ends with a separator, so the caller can append
        			// a name directly.
        			resultIntent.putExtra("DIR", currentDirectory + "/");
        			
        			//set this as the result
        			setResult(Activity.RESULT_OK, resultIntent);
        			
                	//return back to calling activity
                    finish();
            	}
            }
        });
        
        
        // The list is filled only when storage is mounted. Otherwise currentDirectory stays "",
        // and a saved name resolves to "/" plus the name.
        String state = Environment.getExternalStorageState();
        
        if (state.equals(Environment.MEDIA_MOUNTED)) 
        {
            // We can read and write the media
            
	        //get the sdcard directory
	        File root =  Environment.getExternalStorageDirectory();
			// rootDirectory is the top of navigation, and "../" is never offered there.
			rootDirectory = root.toString();
	        root.listFiles();
	        
	        //define a FileFilter to only return directories
	        final FileFilter filterDirectoriesOnly = new FileFilter()
			{
				public boolean accept(File file)
				{
					// Only folders are listed, so plain files never appear.
					return file.isDirectory();
				}
			};
			  
	        //get the directories within the root
	        File[] sdDirectories = root.listFiles(filterDirectoriesOnly);
	        
	        //get the list-view, bind it to an ArrayAdapter and set the adapter
	        ListView listView = (ListView)findViewById(R.id.fileListView);
	        final ArrayAdapter<CharSequence> adapter= new ArrayAdapter<CharSequence>(this, R.layout.simple_list_view_layout, android.R.id.text1);
	        listView.setAdapter( adapter );	        
	        
	        //set the onclick listener for listview
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	        {
	            // "../" drops the last path segment, so "/sdcard/Music" becomes "/sdcard". Any
	            // other entry is appended to the current path with a separator.
	            public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
	            {
	            	//the ../ was clicked
	            	if(adapter.getItem(position).toString() == "../" )
	            		currentDirectory = currentDirectory.substring(0, currentDirectory.lastIndexOf("/"));
	            	else
	            		currentDirectory = currentDirectory + "/" + adapter.getItem(position).toString();
	            	
	            	currentDirTxt.setText(currentDirectory);
	                	               	
	                File[] newsdDirectories = new File(currentDirectory).listFiles(filterDirectoriesOnly);
	            	
	               	// Clearing first keeps entries from the previous folder out of the new
	               	// listing.
	               	adapter.clear();	

	            	//add ../
	               	if(!currentDirectory.equals(rootDirectory) )
	               		adapter.add("../");

	            	// listFiles gives null for an unreadable folder, leaving only "../" in the
	            	// list.
	            	if(newsdDirectories != null)
	               	    for (int i = 0; i < newsdDirectories.length; i++) 
	               	    {
	               	    	// Child paths come back in full. Cutting currentDirectory plus its
	               	    	// separator leaves the bare folder name, so "/sdcard/Music/Rock"
	               	    	// becomes "Rock", which the next click appends back onto
	               	    	// currentDirectory.
	               	    	adapter.add(newsdDirectories[i].toString().substring(currentDirectory.length() + 1));
	               	    }  			               	
	            } 
	        }); 
	        
	        //store this as the current directory, might be unnecessary
	        this.currentDirectory = rootDirectory;
	        
	        //set the text in UI
	        currentDirTxt.setText(currentDirectory);
       
	        //go through the folders
	        if(sdDirectories != null)
	        {
	            // currentDirectory equals rootDirectory here, so the same cut leaves names
	            // relative to the root.
	            for (int i = 0; i < sdDirectories.length; i++) 
	            {
	                // Get filename of file or directory
	                adapter.add( sdDirectories[i].toString().substring(currentDirectory.length() + 1) );
	            } 
	        }
        }

    }
    
	@Override
    public void onDestroy()
    {
    	super.onDestroy();
    }
}
