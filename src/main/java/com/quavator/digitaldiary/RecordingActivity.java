/*
 * Runs the capture screen for a diary track. Each button in recordingButton either starts a
 * camera, video, sound recorder or speech recogniser for a result, or opens a typing dialog.
 * onActivityResult turns each returned item into a file path or text and passes it to send2DB
 * under the matching Database type. Photo capture shares the static mFoto with the result handler,
 * which falls back on it when the camera returns no data. The open track is read from
 * DigiBlog.mTrackID: onResume shows it through setIdText and calls startRecording whenever it is
 * zero or less.
 */
package com.quavator.digitaldiary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * mLocation, restoreState, startRecording, send2DB and getLocation are not declared here and are
 * used as inherited members.
 */
public class RecordingActivity extends BaseClass   {

	 /**
	  * Request code of the speech recogniser, whose result onActivityResult reads under it.
	  */
	 static final int SPEECH = 9;
	/**
	 * Shows the open track's name and ID, or a no-track message; it is looked up once in onCreate
	 * and rewritten by setIdText on every resume.
	 */
	private TextView idText;
	
	
	static final String TAG = "RecordingActivity";
	
	static MediaRecorder mRecorder = null;
		static MediaPlayer mPlayer;
		static Animation mFlash = null;
		/**
		 * Static, so the camera target Uri chosen in recordingButton outlives this activity
		 * instance if it is recreated while the camera runs; onActivityResult reads it back when
		 * the camera returns no data Uri.
		 */
		private static Uri mFoto = null;
		private static Uri mVideo = null;
		
	
		 /** Called when the activity is first created. */
	    @Override
	    public void onCreate(Bundle savedInstanceState) {    	
	        super.onCreate(savedInstanceState);
	   	
	        setContentView(R.layout.recording_screen);
	        
	        // Check availability of Speech to Text Intent
	        PackageManager packageManager = getPackageManager();
	        // Any installed activity that answers ACTION_RECOGNIZE_SPEECH counts; with none, the
	        // speech button is disabled and a toast explains why, so startVoiceRecognitionActivity
	        // is only reached through the button when a recogniser exists.
	        List<ResolveInfo> activities = packageManager.queryIntentActivities(
	                new Intent(
	                        RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
	        if (activities.size() == 0) {
	            ImageButton speakButton = (ImageButton) findViewById(R.id.rscreen_speech_btn);
	            speakButton.setEnabled(false);
	            Util.toaster(this,getString(R.string.speechError));
	        }
	        else {   // We have speech to text, enable the button	        	
	            ImageButton speakButton = (ImageButton) findViewById(R.id.rscreen_speech_btn);
	            speakButton.setEnabled(true);
	        }
	        idText = (TextView) findViewById(R.id.rscreen_id_text);
	        
	        // A retained object exists only after a configuration change and holds the Location
	        // returned by onRetainNonConfigurationInstance; it takes precedence, and the saved
	        // Bundle is read only when no such object came back.
	        Object obj = this.getLastNonConfigurationInstance();
	        if (obj!=null) {
	        	mLocation = (Location) obj; 
	        }
	        else {
				if (savedInstanceState != null) {
					restoreState( savedInstanceState);
				}
			}
	    }
	   
	    
	    @Override
	    protected  void onResume() {
	    	super.onResume();
	    	setIdText();
	    	
	    	// An ID of zero or less means no track is open yet, so every resume in that state
	    	// calls startRecording; setIdText runs first and so shows the no-track text for that
	    	// pass.
	    	if (DigiBlog.mTrackID <= 0) {
	    		startRecording();
	    	}	
	    }
	    
	   
	    
	    @Override
	    public Object onRetainNonConfigurationInstance() {
	    	// The current location is handed to the next instance as is and cast back to Location
	    	// in onCreate.
	    	return mLocation;
	    }

		@Override
		protected void onActivityResult(int requestCode, 
                int resultCode, Intent i) { 
			// The request codes are tested by separate if blocks rather than else-if, so SPEECH
			// must differ from every Database request code or one result would be handled twice.
			if(requestCode == Database.VIDEO) {	
				if((resultCode == RESULT_OK) && (i != null)) { 
					Util.toaster(this,"Video Saved");
								
					Log.i(TAG, "saved a video file to track "+ DigiBlog.mTrackID);
					mVideo = i.getData();
					send2DB(Database.VIDEO, getFileFromMediaStore(mVideo,false));
				}
				else {
					Log.i(TAG, "returned from video recording without data" );
					// This early return also skips the super.onActivityResult call at the end of
					// the method.
					return;
				}
			}
				
			if (requestCode == Database.PHOTO) {		   
				if (resultCode == RESULT_OK) {
					// A data Uri from the camera is resolved to a file name through the media
					// store; without one, the camera is taken to have written to the EXTRA_OUTPUT
					// file set in recordingButton, which must exist before its path is stored.
					if (i != null && i.getData() != null) {
						Util.toaster(this,"Saved");
						Log.i(TAG, "saved a image file using data returned to track "+ DigiBlog.mTrackID);
						mFoto = i.getData();
						send2DB(Database.PHOTO, getPhotoFromMediaStore(mFoto));   // send name not uri
					}
					else {
						File tmp = new File(mFoto.getEncodedPath());
						if(!tmp .exists()) {
							Log.e(TAG, "error returning photo");
						}
						else {
							Util.toaster(this,"Got a picture!");
							Log.i(TAG, "saved a photo file to this track using extra sent with intent");
							send2DB(Database.PHOTO, mFoto.getPath());
						}
					}
				} 
			}

			// Audio is accepted on any result code as long as a data Uri comes back; a missing
			// Intent is ignored silently.
			if (requestCode == Database.AUDIO) {	
				if(i != null) {
					Uri beepUri = i.getData();
					if (beepUri != null) {
						File sndFile = new File(getFileFromMediaStore(beepUri,true));
						// Move the recorded audio file to the app's own folder
						File newFile = Util.getFile("DigiAudio" + System.currentTimeMillis() +".3ga");
						newFile.setWritable(true);
						// renameTo moves the file rather than copying it and returns false on
						// failure, for instance when source and target lie on different file
						// systems; only a successful move is stored.
						boolean copyComplete = sndFile.renameTo(newFile);
						if (copyComplete == false) {
							Util.toaster(this,getString(R.string.sndError));
		  					Log.e(TAG, "audio file rename/copy failed");
						}
						else {
							Log.i(TAG, "audio file "+newFile.getName()+" saved to Track " + DigiBlog.mTrackID);
							send2DB(Database.AUDIO, newFile.getPath());
						}
					}
					else {
						Log.i(TAG, "audio recording returned empty" );
					}
				}
			}
			
			if (requestCode == SPEECH){						
				if (resultCode == RESULT_OK) {  	        
					// Populate a list of matches
					ArrayList<String> matches = i
							.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					// matches is the result of voice input. It is a list of what the 
					//   speech engine thinks the user said.
					String[] dialogList = matches.toArray(new String[matches.size()]);
					// The recogniser returns its matches best first, at most five as requested in
					// startVoiceRecognitionActivity, and editSpeechResult shows only the first.
					editSpeechResult(dialogList);
					matches.clear();
				}
				else 	{					
					Log.e(TAG, "error with speech to text");
				}
			}
			super.onActivityResult(requestCode, resultCode, i); 
	    }

		
		/**
		 * Resolves a content URI to the file path in the DATA column. Returns null when the query
		 * has no rows. The cursor is released from the activity and closed here only when a row was
		 * found; otherwise managedQuery leaves it to the activity lifecycle.
		 */
		public String getPhotoFromMediaStore(Uri uri) {
		    String[] proj = { MediaStore.Images.Media.DATA };
		    String filenamereturn=null;
		    
		    Cursor cursor = managedQuery(uri, proj, null, null, null);
		    int column_index = cursor
		            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		    if (cursor.moveToFirst()) {
		    	filenamereturn = cursor.getString(column_index);
		    	stopManagingCursor(cursor);
		    	cursor.close();
		    }
		    return filenamereturn;
		}
		
		/**
		 * Same lookup as getPhotoFromMediaStore, picking the Audio or Video DATA column by the
		 * flag; it returns null when the Uri matches no row, and the cursor is closed here only on
		 * a hit.
		 */
		public String getFileFromMediaStore(Uri uri,boolean audio) {
			Cursor cursor;
			int column_index; 
			if (audio) {
		    	String[] proj = { MediaStore.Audio.Media.DATA };	    	
		    	cursor = managedQuery(uri, proj, null, null, null);
		    	column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
			}
			else { // video
		    	String[] proj = { MediaStore.Video.Media.DATA };
			    cursor = managedQuery(uri, proj, null, null, null);
			    column_index =  cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);			    
			}
			String filenamereturn=null;
	    	if (cursor.moveToFirst()) {
	    		filenamereturn = cursor.getString(column_index);
	    		stopManagingCursor(cursor);
	    		cursor.close();
	    	}

		    Log.d(TAG,"filename is: "+ filenamereturn);
		    return filenamereturn;
		}
	
		
		//
		//  Show the first speech result in an editable dialog and save it as a note
		//
		private void editSpeechResult (String[] textFromSpeech) {
			LayoutInflater inflater = LayoutInflater.from(this);
			
			// Uses the same typewriter_item layout as the typing dialog in recordingButton, and
			// both dialogs store their text through send2DB as a NOTE with the current location.
			final View alertView = inflater.inflate(R.layout.typewriter_item, null);
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			
			alertDialog.setTitle(R.string.speech_alert_title);
            alertDialog.setView(alertView);
            
            final EditText editText = (EditText) alertView.findViewById(R.id.editText);
               
            
            // Requires at least one element; the best match is placed in the box so the user can
            // correct it before saving.
            editText.setText(textFromSpeech[0]);
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
			// The keyboard is forced open before the dialog shows; both buttons hide it again,
			// except that saving empty text leaves it open.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			alertDialog.setPositiveButton(R.string.save,
            	new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog, int whichButton) { 
					Editable value = editText.getText();
					String editValue = value.toString(); 					
					// Empty text is not stored; only a toast reports it, and the dialog closes as
					// for any button press.
					if (editValue.length() == 0) {
						Toast.makeText(getApplicationContext(), getString(R.string.nothingtosave), Toast.LENGTH_SHORT).show();
					}
					else {
						send2DB(Database.NOTE,editValue,getLocation());
						InputMethodManager imm = (InputMethodManager)getSystemService(
						      INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(editText .getWindowToken(), 0);
						Toast.makeText(getApplicationContext(), getString(R.string.savedspeechText), Toast.LENGTH_SHORT).show();
					}				
            		}
            	}).setNegativeButton(R.string.cancel,
        			new DialogInterface.OnClickListener() {
        				@Override
        				public void onClick(DialogInterface dialog, int whichButton) {
        					InputMethodManager imm = (InputMethodManager)getSystemService(
        						      INPUT_METHOD_SERVICE);
        						imm.hideSoftInputFromWindow(editText .getWindowToken(), 0);

        				}
        			});
            alertDialog.show();
		}
		
		
		//
		// Start the speech to text intent and let the user
		//  talk into the phone and see what the recognizer thinks is correct
		private void startVoiceRecognitionActivity() {
		    // Asks for free-form recognition with up to five candidates and names this package as
		    // the caller; the result arrives in onActivityResult under SPEECH.
		    Intent tnt = new Intent(
		    			RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			tnt.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
			    			getClass().getPackage().getName());
			tnt.putExtra(RecognizerIntent.EXTRA_PROMPT,"Speech recorded as typed text");		
			tnt.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
			    			RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);		
			tnt.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);		
			startActivityForResult(tnt, SPEECH); 							
		 }
	    
	    
	    // handles clicks on the recording buttons
	    public void recordingButton(View v) {
	    	// Dispatches on the id of the tapped view; ids not listed fall through the switch and
	    	// do nothing.
	    	switch(v.getId()) {
	        case R.id.rscreen_pen_btn:	        	
	        		Intent tnt2 = new Intent(RecordingActivity.this, AnimationEditor.class);

	        		// REORDER_TO_FRONT brings an existing AnimationEditor forward instead of
	        		// stacking a second one on top.
	        		tnt2.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);		
					startActivity(tnt2);	        	
	            break;
	        case R.id.rscreen_photo_btn:	        		   
	               Intent tnt = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	               
	               // Create filename and location for photo
	               mFoto = Uri.fromFile(Util.getFile("DigiPhoto" + System.currentTimeMillis() + ".jpg"));
	               
	               // mFoto is assigned just before this, so the camera writes to a new DigiPhoto
	               // file named by the current time and onActivityResult can fall back on the same
	               // Uri.
	               tnt.putExtra(MediaStore.EXTRA_OUTPUT, mFoto);
	               tnt.putExtra("android.intent.extra.showActionIcons", true);
	               tnt.putExtra("android.intent.extra.finishOnCompletion", true);
	               startActivityForResult(tnt,Database.PHOTO);
	            break;
	             
	        case R.id.rscreen_video_btn: 
	        	Intent i = new Intent( MediaStore.ACTION_VIDEO_CAPTURE);
	        	// Quality 1 asks the camera for its high-quality setting; 0 would ask for low
	        	// quality.
	        	i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,1);
	    	    i.putExtra("android.intent.extra.showActionIcons",true);
	        	startActivityForResult(i, Database.VIDEO);
	        
	        	break;
	        case R.id.rscreen_audio_btn:
	        		Intent intent = new Intent(android.provider.MediaStore.Audio.Media.RECORD_SOUND_ACTION);
	          		// The recorder's result is handled in the AUDIO branch of onActivityResult,
	          		// which renames the file before storing its path.
	          		startActivityForResult(intent,Database.AUDIO);      	
	            break;

	        case R.id.rscreen_text_btn:
	    			LayoutInflater inflater = LayoutInflater.from(this);	
	    			View alertView = inflater.inflate(R.layout.typewriter_item, null); 
	            	  
	    			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);   
	            
	    			final  EditText editText = (EditText) alertView.findViewById(R.id.editText);
	    			editText.setFocusable(true);
	    			// Focus is requested and the keyboard forced open before the dialog is built,
	    			// so typing can start as soon as it shows.
	    			editText.requestFocus();     
	    			
	    			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
	    			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	    		
	    			alertDialog.setTitle(R.string.type_alert_title);
	    			alertDialog.setView(alertView);

	        		alertDialog.setPositiveButton(R.string.save,
	            		new DialogInterface.OnClickListener() {
	                		@Override
	                		public void onClick(DialogInterface dialog, int whichButton) { 
	    					Editable value = editText.getText();
	    					String editValue = value.toString(); 
	    					// Same empty-text rule as in editSpeechResult; only the confirmation
	    					// toast differs.
	    					if (editValue.length() == 0) {
	    						Toast.makeText(getApplicationContext(), getString(R.string.nothingtosave), Toast.LENGTH_SHORT).show();
	    					}
	    					else {
	    						send2DB(Database.NOTE,editValue,getLocation());
	    						InputMethodManager imm = (InputMethodManager)getSystemService(
	    							      INPUT_METHOD_SERVICE);
	    							imm.hideSoftInputFromWindow(editText .getWindowToken(), 0);
	    						Toast.makeText(getApplicationContext(), getString(R.string.savedNote), Toast.LENGTH_SHORT).show();
	    					}
	    					
	    				}
	            	}).setNegativeButton(R.string.cancel,
	            		new DialogInterface.OnClickListener() {
	            			@Override
	            			public void onClick(DialogInterface dialog, int whichButton) {
	            				InputMethodManager imm = (InputMethodManager)getSystemService(
	            					      INPUT_METHOD_SERVICE);
	            					imm.hideSoftInputFromWindow(editText .getWindowToken(), 0);

	            			}
	            		});
	    			alertDialog.show();
	            break;	         
	        case R.id.rscreen_speech_btn:  
					startVoiceRecognitionActivity();		
	         break;
	     
	    	}
	    }
	    
	   
	   	    
		@Override
		protected void setIdText() {   
			// Follows the rule in onResume that only an ID above zero counts as an open track; the
			// text is the creating string, a space, the name, a colon and the ID, so track 3 named
			// Walk ends in Walk:3.
			if (DigiBlog.mTrackID > 0) {
				idText.setText(getString(R.string.creating)+" "+ DigiBlog.mTrackName+":" + DigiBlog.mTrackID);
				idText.invalidate();
			}
			else  
				idText.setText(R.string.noTrackYet);
				
		}
		 
	}
