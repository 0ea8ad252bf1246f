/*
 * Shows one recorded track's diary entries one at a time: a photo, video, audio clip, pen drawing
 * or text note, with paging by buttons or horizontal swipes. loadTrackData reads the track's
 * entries from the database into parallel per-type arrays plus itemType, all indexed by gallery
 * position. checkIndex clamps mGalleryIndex, updates the Back and Next buttons and calls
 * setupMiddle, which hides every content view and reveals the one for that entry's type. State
 * survives rotation through the retained InstanceData or the saved Bundle. Audio uses one shared
 * MediaPlayer whose resume or reload choice rides on the Stop button's tag, and editing or
 * deleting hands off to other screens or reloads the track.
 */
package com.quavator.digitaldiary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.samsung.samm.common.SOptionSCanvas;
import com.samsung.spensdk.SCanvasView;
import com.samsung.spensdk.applistener.SCanvasInitializeListener;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class ReviewGallery extends BaseClass implements MediaPlayer.OnCompletionListener,  GestureDetector.OnGestureListener, MediaPlayer.OnPreparedListener
{
	private static final String TAG = "ReviewGallery";
	
	/*
 	 * State kept across configuration changes
 	 */
	private static class InstanceData
	{
		/**
		 * Holds the same database object, so the next instance does not open a new one.
		 */
		Database myTrackDB = null;
		Location mLocation = null;
		int mGallerySize=0;
		/**
		 * Defaults to -1 here, unlike the activity's 0, but it is always overwritten from the
		 * activity before it is handed over.
		 */
		int mGalleryIndex=-1;
		long mGalleryTrack=-1;
		boolean mPlayed = false;
		
		/**
		 * These arrays keep the same references as the activity's, so restoring them skips a new
		 * database query.
		 */
		String[] mPhoto;
		String[] mVideo;
		String[] mAudio;
		String[] mPenFiles;
		String[] mNotes;
		
		int[] itemType;
	}
	
	/**
	 * Intent extra key for the track id; onCreate reads it and controlBtn passes it on to the
	 * editor together with GALLERYINDEX.
	 */
	public static final String TRACK2LOAD = "trackid";
	public static final String GALLERYINDEX = "index";
	/**
	 * Static and rebuilt in each onCreate, so it always reports to the newest instance.
	 */
	static GestureDetector mGD;
	/**
	 * Static animations are reloaded in onCreate; setupMiddle switches the rotations' fill-after
	 * off and on again.
	 */
	static Animation mRightIn,
					mLeftIn,
					mTurnLeft,
					mRightTurn;
	MediaController mMC;
	
	MediaPlayer mPlayer;
	/**
	 * Scratch value in milliseconds for the rewind and fast-forward jumps in playback.
	 */
	private int seek2value;
	
	ImageButton mSaveText,
				mRotateLeft,
				mRotateRight,
				mForwardSound,
				mPlaySound,
				mStopSound,
				mBackSound,
				mAnnotate,
				mReplay,
				mNextB,
				mBackB;
	
	LinearLayout mControlButtons, mPlayButtons;
	
	RelativeLayout mAudioLayout, mGalleryLayout;
	TextView mCounter;
	EditText mTextview;

	ImageView mPhotoView;
	VideoView mVideoView;
	
	SCanvasView mPenLayout = null;
	
	/**
	 * The current photo thumbnail; it is recycled before a new one replaces it.
	 */
	Bitmap photo;
	
	/**
	 * Parallel arrays: slot i in each one belongs to gallery entry i, and usually only one of them
	 * is non-null. Only the first mGallerySize slots hold entries.
	 */
	String[] mPhoto, mVideo, mAudio, mPenFiles, mNotes;
	/**
	 * The Database type constant for each slot; a slot with no value stays 0, which matches no
	 * case in setupMiddle.
	 */
	int[] itemType;
	/**
	 * Reused File for the existence checks before a photo, sound or pen file is shown.
	 */
	File tmp;
	
	/**
	 * Zero-based position of the shown entry; the counter shows it plus one.
	 */
	int mGalleryIndex = 0;
	int mGallerySize;
	
	/**
	 * A negative value makes loadTrackData use the no-argument getTrack() query; after a load it
	 * holds the resolved track id.
	 */
	long mGalleryTrack = -1;
	/**
	 * Set once the audio hint toast has been shown; it is saved with the state so the hint shows
	 * once.
	 */
	boolean mPlayed = false;
	/**
	 * Set true once initSCanvas applies the canvas options; restoreState and the pen edit clear
	 * it.
	 */
	boolean mCanvasInit = false;
	
	/**
	 * Request codes that onActivityResult compares against.
	 */
	public static final int PHOTO_EDIT_REQUEST = 3;
	public static final int PEN_EDIT_REQUEST = 4;
	public static final int TEXT_EDIT_REQUEST = 5;

	/**
	 * Prefix for the counter text; position 2 of 5 entries reads "Showing number 3 of 5".
	 */
	final String mIndexText = "Showing number ";
	
	/**
	 * Runs when the pen canvas has finished its own start-up. Before any data has loaded mPenFiles
	 * is null, so only the play options are set. A pen file is loaded and animated only when the
	 * current entry has one and the canvas is visible.
	 */
	SCanvasInitializeListener scanvasInitializeListener=new SCanvasInitializeListener(){
		@Override
		public void onInitialized(){	
			if( mPenLayout == null )
			{
				Log.e( TAG, "This app is made for Samsung pen devices, do you have a pen?" );
				return;
			}

			if( mPenFiles == null )
				initSCanvas();
			else{
				if( ( mPenFiles[mGalleryIndex] != null ) && ( mPenLayout.getVisibility() == View.VISIBLE ) )
					initSCanvas( mPenLayout, mGalleryIndex );
				else
					initSCanvas();
			}
		}
	};
	
	/**
	 * Looks up every view first, because the restore steps and checkIndex use them.
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState ){
		super.onCreate( savedInstanceState );
		setContentView( R.layout.new_gallery_layout );

		mGD = new GestureDetector( ReviewGallery.this );
		mGalleryLayout = (RelativeLayout) findViewById( R.id.gal_contentView );
		mNextB		= (ImageButton)findViewById( R.id.rv_NextBtn );
		mBackB		= (ImageButton)findViewById( R.id.rv_backBtn );
		
		mAnnotate		= (ImageButton)findViewById( R.id.rv_edit );
		mPlaySound 		= (ImageButton)findViewById( R.id.btn_play );
		mStopSound 		= (ImageButton)findViewById( R.id.btn_stop );
		mForwardSound 	= (ImageButton)findViewById( R.id.btn_ffwd );
		mBackSound 		= (ImageButton)findViewById( R.id.btn_rew );
		// The rewind, stop and fast-forward buttons stay off until Play starts a sound.
		setSoundButtonsAbility( false );
		mVideoView = ( VideoView ) findViewById( R.id.gal_video );
		mVideoView.setOnCompletionListener( this );
		mVideoView.setOnPreparedListener( this );

		mRightIn = AnimationUtils.loadAnimation( ReviewGallery.this, R.anim.in_right );
		mLeftIn = AnimationUtils.loadAnimation( ReviewGallery.this, R.anim.in_left );
		mTurnLeft = AnimationUtils.loadAnimation( ReviewGallery.this, R.anim.rotate_left );
		// Fill-after keeps the photo at its rotated angle when the animation ends.
		mTurnLeft.setFillAfter( true );

		mRightTurn = AnimationUtils.loadAnimation( ReviewGallery.this, R.anim.rotate_right );
		mRightTurn.setFillAfter( true );

		mMC = new MediaController( this );
		mMC.setAnchorView( findViewById( R.id.gallery_layout ) );
		mVideoView.setMediaController( mMC );

		mCounter = (TextView)findViewById( R.id.gal_counter_tv );

		mTextview = (EditText) findViewById( R.id.gal_text );
		mSaveText = (ImageButton ) findViewById( R.id.rv_save_text ); 
		mPhotoView = (ImageView) findViewById( R.id.gal_photo );
		mAudioLayout = (RelativeLayout)findViewById( R.id.gal_audioView );

		mControlButtons = (LinearLayout) findViewById( R.id.gal_control_buttons );
		mPlayButtons = (LinearLayout)findViewById( R.id.gal_playbuttons );
		mReplay = (ImageButton) mControlButtons.findViewById( R.id.btn_replay );
		
		mRotateLeft = (ImageButton) mControlButtons.findViewById( R.id.btn_rotateLft );
		mRotateRight = (ImageButton) mControlButtons.findViewById( R.id.btn_rotateRt );
		mPenLayout = (SCanvasView) findViewById( R.id.gal_penView ).findViewById( R.id.rv_canvas_view );
		mPenLayout.setSCanvasInitializeListener( scanvasInitializeListener );
		// A retained instance from a configuration change takes priority over the saved bundle.
		// The intent's track and index are read only when neither is there, so a rotation keeps
		// the position.
		Object old = getLastNonConfigurationInstance();
		if( old != null )
			restoreNonConfigurationInstance( (InstanceData)old );
		else{
			if( savedInstanceState != null )
				restoreState( savedInstanceState ); // try reloading from saved data
		}
		
		// Only a fresh start whose intent names a track loads here. Restored starts rely on
		// onResume to show the current entry.
		if( old == null && savedInstanceState == null && getIntent().getExtras() != null
				&& getIntent().getExtras().containsKey( TRACK2LOAD ) )
		{
			mGalleryTrack = getIntent().getExtras().getLong( TRACK2LOAD );
			mGalleryIndex = getIntent().getIntExtra( GALLERYINDEX, 0 );
			try {
				// get() blocks the UI thread until the background load is done, so the arrays are
				// filled before checkIndex reads them.
				new loadTrackData().execute().get();
				// With no entries checkIndex is skipped, so no content view is set up.
				if( ( itemType == null ) || ( itemType.length < 1 ) )
					Util.toaster( this, getString( R.string.emptyGallery ) );
				else
					checkIndex();

				mGalleryLayout.invalidate();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		if( mPhoto == null )
		{
			mGalleryIndex = 0;
			mGallerySize = 0;
			try {
				new loadTrackData().execute().get();
				if( ( itemType == null ) || ( itemType.length < 1 ) )
					Util.toaster( this, getString( R.string.emptyGallery ) );
				else
					checkIndex();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			mGalleryLayout.invalidate();
		}
		else
			checkIndex();
	}
	
	/**
	 * Fills the parallel arrays, itemType, mGallerySize and mGalleryTrack from the database. Every
	 * caller waits on it with get(), so nothing reads the fields while they are being changed.
	 */
	class loadTrackData extends AsyncTask<Void, Void, Void>{
		  
		@Override
		protected Void doInBackground( Void... params ) {
			// The queries run only when checkForNullDB() returns true; otherwise every field keeps
			// its value.
			if( checkForNullDB() )
			{
				Cursor c = null;
				
				if( mGalleryTrack < 0 )
					c = myTrackDB.getTrack();
				else
					c = myTrackDB.getTrack( mGalleryTrack );
				
				// A query with no rows leaves all earlier arrays and sizes as they were.
				if( c.getCount() != 0 )
				{
					Database.Track myTrack = myTrackDB.getTrack( c );
					c.close();
					if( myTrack != null )
					{
						c = myTrackDB.getEntries( myTrack.id );
						// Storing the resolved id means later reloads, edits and deletes use this
						// same track even if it was found by the no-argument query.
						mGalleryTrack = myTrack.id;
						
						// Puts the track name in a shared static that other screens read.
						DigiBlog.mTrackName = myTrack.name;
						if ( (c != null) && ( c.getCount() >= 1 ) )
						{
							mGallerySize = c.getCount();
							int counter = 0;
							// The arrays are sized to the row count before empty rows are dropped,
							// so they can be longer than mGallerySize.
							if( c.moveToFirst()){
								
								mPhoto = new String[mGallerySize];
								mVideo = new String[mGallerySize];
								mAudio = new String[mGallerySize];
								mPenFiles = new String[mGallerySize];
								mNotes = new String[mGallerySize];
								
								itemType = new int[mGallerySize];
								
								do{	
									// Columns 5 and 7 to 10 are read by position, so they must
									// match the column order of the getEntries query.
									mPhoto[counter] = c.getString( 5 );
									mVideo[counter] = c.getString( 7 );
									mAudio[counter] = c.getString( 8 );
									mPenFiles[counter] = c.getString( 9 );
									mNotes[counter] = c.getString( 10 );
									
									// if array spot is null, the counter is not incremented and 
									// overwrite the array content on the next loop through

									if( ( mPhoto[counter] != null ) || 
											( mVideo[counter] != null ) ||
											( mAudio[counter] != null ) ||
											( mPenFiles[counter] != null ) ||
											( mNotes[counter] != null ) )
										counter++;

								}while( c.moveToNext() );	
								c.close();
								
								// cast mGallerySize back to the true number of items in the array
								mGallerySize = counter;
								
								// setItemType will check for non-null array elements 
								// and assign them the correct type
								setItemType( mNotes, Database.NOTE );
								setItemType( mPhoto, Database.PHOTO );
								setItemType( mVideo, Database.VIDEO );
								setItemType( mAudio, Database.AUDIO );
								setItemType( mPenFiles, Database.PEN );
							}
						}
						else
						{
							Log.e( TAG, "Last Track was not returned " + c.getCount() );
							// A track without entries, as after its last one is deleted, has nothing
							// left to show.
							mGallerySize = 0;
							// A null itemType makes each caller show the empty-gallery toast.
							itemType = null;
							c.close();
						}
					}
				}
				else
					c.close();
			}
			else
			{
				Log.e( TAG, "check for null db failed" );
			}
			return null;
		}
		
		/* 
		 * setItemType will check for non-null array elements 
		 * and assign them the correct type
		*/
		void setItemType( String[] array, int type){
			// counter is the slot index. It walks the whole array length, including slots past
			// mGallerySize, which only hold nulls.
			int counter = 0;
			for( String item : array )
			{
				if( item != null )
					itemType[counter] = type;
				
				counter++;
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Clearing first keeps the menu from listing its items twice if this runs again.
		menu.clear();
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.review_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
    
	        case R.id.options_edit_track:
	        	// Only a stored track id above zero can be edited; otherwise a toast is shown and
	        	// the menu handling goes on to the superclass.
	        	if( mGalleryTrack > 0 )
	        		DigiBlog.mTrackID = mGalleryTrack;
	        	else {
	        		Util.toaster( this, "error, no track to edit" );
	        		break;
	        	}
	        		
	            checkForNullDB();
	            Cursor c = myTrackDB.getTrack( mGalleryTrack );
	            int col = c.getColumnIndex( "name" );
	            // The track's name is read from its row by the "name" column.
	            DigiBlog.mTrackName = c.getString( col );
	            c.close();
	            // Marks the track as in progress in DigiBlog's shared fields before
	            // RecordingActivity opens. This screen then finishes.
	            DigiBlog.mTrackInProgress = true;
	            
	            Intent intent = new Intent( this, RecordingActivity.class );
	            intent.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
	            startActivity( intent );
	            finish();
	            break;
	        
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	    return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState( Bundle outState ){
		super.onSaveInstanceState( outState );
		// These keys must match the ones restoreState reads back.
		outState.putStringArray( "photo", mPhoto );
		outState.putStringArray( "video", mVideo );
		outState.putStringArray( "audio", mAudio );
		outState.putStringArray( "pen", mPenFiles );
		outState.putStringArray( "notes", mNotes );
		outState.putIntArray( "types", itemType );
		outState.putInt( "galleryDex", mGalleryIndex );
		outState.putBoolean( "soundHint", mPlayed );
		outState.putLong( "galleryTrack", mGalleryTrack );	
		outState.putInt( "gallerySize", mGallerySize );
	}
	
	@Override
	protected void restoreState( Bundle stateBundle ){
		super.restoreState( stateBundle );
		super.onRestoreInstanceState( stateBundle );
		mPhoto = stateBundle.getStringArray( "photo" );
		mVideo = stateBundle.getStringArray( "video" );
		mAudio = stateBundle.getStringArray( "audio" );
		mPenFiles = stateBundle.getStringArray( "pen" );
		mNotes = stateBundle.getStringArray( "notes" );
		itemType = stateBundle.getIntArray( "types" );
		mGalleryIndex = stateBundle.getInt( "galleryDex" );
		mPlayed = stateBundle.getBoolean( "soundHint" );
		mGalleryTrack = stateBundle.getLong( "galleryTrack" );	
		mGallerySize = stateBundle.getInt( "gallerySize" );
		mCanvasInit = false;
	}
	
	@Override
	public Object onRetainNonConfigurationInstance(){
		InstanceData data = new InstanceData();
		data.myTrackDB = myTrackDB;
		data.mLocation = mLocation;
		data.mGallerySize = mGallerySize;
		data.mPhoto = mPhoto;
		data.mVideo = mVideo;
		data.mAudio = mAudio;
		data.mPenFiles = mPenFiles;
		data.mNotes = mNotes;
		data.itemType = itemType;
		data.mGalleryIndex = mGalleryIndex;
		data.mGalleryTrack = mGalleryTrack;
		data.mPlayed = mPlayed;
		return( data );
	}
	
	/**
	 * Mirror of onRetainNonConfigurationInstance; every field it copies must be copied here too.
	 */
	private void restoreNonConfigurationInstance( InstanceData data ){
		myTrackDB = data.myTrackDB;
		mLocation = data.mLocation;
		mGallerySize = data.mGallerySize;
		mPhoto = data.mPhoto;
		mVideo = data.mVideo;
		mAudio = data.mAudio;
		mPenFiles = data.mPenFiles;
		mNotes = data.mNotes;
		itemType = data.itemType;
		mGalleryIndex = data.mGalleryIndex;
		mGalleryTrack = data.mGalleryTrack;
		mPlayed = data.mPlayed;
	}
	
	void setupMiddle( int position ){
		//make sure animations are not in effect
		mPhotoView.setVisibility( View.GONE );
		mPhotoView.clearAnimation();
		// Fill-after is switched off so clearAnimation really drops any earlier rotation. The
		// photo branch switches it back on.
		mRightTurn.setFillAfter( false );
		mTurnLeft.setFillAfter( false );
		mTextview.setVisibility( View.GONE );
		mVideoView.setVisibility( View.GONE );
		mPenLayout.setVisibility( View.GONE );
		mAudioLayout.setVisibility( View.GONE );
		mAnnotate.setVisibility( View.GONE );
		mSaveText.setVisibility( View.GONE );
		mRotateLeft.setVisibility( View.GONE );
		mRotateRight.setVisibility( View.GONE );
		mReplay.setVisibility( View.GONE );
		mCounter.setText( mIndexText + (position+1) + " of " + mGallerySize );
		
		// Checks against itemType.length, the slot count, not mGallerySize.
		if( ( itemType == null ) || ( itemType.length <= 0 ) || ( position < 0 ) || ( position >= itemType.length ) )
		{
			Log.e( TAG, "empty array in Review Gallery" );
			return;
		}
		
		switch( itemType[position] ){
			case Database.PHOTO:
				tmp = new File( mPhoto[position] );
				if( tmp.exists() )
				{
					if( photo != null )
						photo.recycle();
					
					// The thumbnail cached in the database is used first. On a miss a new one is
					// built with Util.imageThumb and stored.
					if( checkForNullDB() )
						photo = myTrackDB.getThumb( mPhoto[position] );
					
					if( photo == null )
					{
						photo = Util.imageThumb( mPhoto[position] );
						myTrackDB.putThumb( photo );
					}
					
					mPhotoView.setImageBitmap( photo );
					mRotateLeft.setVisibility( View.VISIBLE );
					mRotateRight.setVisibility( View.VISIBLE );
					mAnnotate.setVisibility( View.VISIBLE );
				}
				else{
					mPhotoView.setImageResource( R.drawable.no_image );
					Log.e( TAG, "cannot open file " + mPhoto[position] );
					Util.toaster( this, getString( R.string.photoError ) + " " + mPhoto[position] );
				}
				mReplay.setVisibility( View.GONE );
				
				mRightTurn.setFillAfter( true );
				mTurnLeft.setFillAfter( true );
				mPhotoView.setVisibility( View.VISIBLE );
				mPhotoView.invalidate();
				break;
			case Database.VIDEO:
				if( mVideo[position] != null )
				{
					Log.i( TAG, "setting up video content, file location is " + mVideo[position] );
					// Playback starts from the media controller; onPrepared then shows that
					// controller.
					mVideoView.setVideoPath( mVideo[position] );
					mReplay.setVisibility( View.VISIBLE );
					mVideoView.setVisibility( View.VISIBLE );
				}
				else
					Log.e( TAG, "video file string is null" );
				break;
			case Database.AUDIO:
				mAudioLayout.setVisibility( View.VISIBLE );
				ImageView audioImage = (ImageView) mAudioLayout.findViewById( R.id.gal_audio_image );
				audioImage.setImageResource( R.drawable.audio_item_img );
				tmp = new File( mAudio[position] );
				if( tmp.exists() )
				{
					mPlaySound.setEnabled( true );
					// The Play button's tag carries the sound's Uri; playback passes it to
					// initPlayer.
					mPlaySound.setTag( Uri.fromFile( tmp ) );
					if( !mPlayed )
					{
						Util.toaster( this, getString( R.string.audioHint ) );
						mPlayed = true;
					}
					mReplay.setVisibility( View.GONE );
				}
				else
				{
					Util.toaster( this, getString( R.string.sndError ) + " " + mAudio[position] );
					mPlaySound.setEnabled( false );
				}
				break;
			// A loading toast is shown, then the pen file is loaded into the now-visible canvas.
			// The visibility is set first so that initSCanvas starts its animation.
			case Database.PEN:
				Util.toaster( this, getString( R.string.loadWait ) );
				tmp = new File( mPenFiles[position] );
				if( tmp.exists() )
				{
					mPenLayout.setVisibility( View.VISIBLE );
					initSCanvas( mPenLayout, position );
					mReplay.setVisibility( View.VISIBLE );
					mAnnotate.setVisibility( View.VISIBLE );
				}
				else
					Log.e( TAG, "no file to load into pen canvas" );
				break;
			// Notes are edited in place and stored with the save-text button, not the annotate
			// button.
			case Database.NOTE: 
				mAnnotate.setVisibility( View.GONE );
				mSaveText.setVisibility( View.VISIBLE );
				mTextview.setText( mNotes[position] );
				mTextview.setVisibility( View.VISIBLE );
				mReplay.setVisibility( View.GONE );
				break;
		}
		mGalleryLayout.invalidate();
	}

	void loadPenFile(){
		// Repeats setupMiddle's pen branch for the current index; it runs after a pen edit
		// returns.
		tmp = new File( mPenFiles[mGalleryIndex] );
		if( tmp.exists() )
		{
			mPenLayout.setVisibility( View.VISIBLE );
			initSCanvas( mPenLayout, mGalleryIndex );
			mReplay.setVisibility( View.VISIBLE );
			mAnnotate.setVisibility( View.VISIBLE );
		}
		else
			Log.e( TAG, "no file to load into pen canvas" );
	}
	
	void loadPhoto()
	{
		tmp = new File( mPhoto[mGalleryIndex] );
		if( tmp.exists() )
		{
			if( photo != null )
				photo.recycle();
			
			if( checkForNullDB() )
				photo = myTrackDB.getThumb( mPhoto[mGalleryIndex] );
			
			if( photo == null )
			{
				photo = Util.imageThumb( mPhoto[mGalleryIndex] );
				myTrackDB.putThumb( photo );
			}
			
			mPhotoView.setImageBitmap( photo );
			mRotateLeft.setVisibility( View.VISIBLE );
			mRotateRight.setVisibility( View.VISIBLE );
			mAnnotate.setVisibility( View.VISIBLE );
		}
		else{
			mPhotoView.setImageResource( R.drawable.no_image );
			Log.e( TAG, "cannot open file " + mPhoto[mGalleryIndex] );
			Util.toaster( this, getString( R.string.photoError ) + " " + mPhoto[mGalleryIndex] );
		}
		mReplay.setVisibility( View.GONE );
		
		mRightTurn.setFillAfter( true );
		mTurnLeft.setFillAfter( true );
		mPhotoView.setVisibility( View.VISIBLE );
		mPhotoView.invalidate();
	}
	
	/**
	 * Turns on animation playback with background audio and sound effects off. If either volume
	 * setter returns false, the method returns before the options reach the canvas and mCanvasInit
	 * stays false.
	 */
	void initSCanvas(){
		mPenLayout.setAnimationMode( true );
		SOptionSCanvas canvasOption = new SOptionSCanvas();
		canvasOption.mPlayOption.setInvisibleBGImageAnimationOption( false );
		canvasOption.mPlayOption.setPlayBGAudioOption( false );
		canvasOption.mPlayOption.setRepeatBGAudioOption( false );
		canvasOption.mPlayOption.setStopBGAudioOption( false );
		canvasOption.mPlayOption.setSoundEffectOption( false );
		if( !( canvasOption.mPlayOption.setBGAudioVolume( 1.0f ) &&
				canvasOption.mPlayOption.setSoundEffectVolume( 0.7f ) ) )
			return;
		
		if( !canvasOption.mPlayOption.setAnimationSpeed( 2 ) )
			Log.e( TAG, "error setting animation speed" );
		
		if( !mPenLayout.setOption( canvasOption ) )
			Log.e( TAG, "error setting options" );
		
		mCanvasInit = true;
	}
	
	/**
	 * Applies the play options, then loads the pen file for that position. Its animation starts
	 * only if the canvas is visible, so a hidden canvas loads without playing.
	 */
	void initSCanvas( SCanvasView canvasView, int position ){
		initSCanvas();
		canvasView.setAnimationMode( true );
		if( mPenFiles[position] != null )
		{
			if( canvasView.loadSAMMFile( mPenFiles[position], true ) )
			{
				if( mPenLayout.getVisibility() == View.VISIBLE )
					canvasView.doAnimationStart();
			}
			else
				Log.e( TAG, "load failed" );
		}
	}
	
	private void checkIndex()
	{
		if( mGalleryIndex < 0 )			// stay at index zero and skip this screen
			mGalleryIndex = 0;
		else if( mGalleryIndex >= mGallerySize )	// stay on the last item and skip this screen
			mGalleryIndex = mGallerySize - 1;
			
		// The buttons change only at the edges and one step inside them, which assumes moves of
		// one step. Other positions keep their earlier button states.
		if( mGalleryIndex == 0 )
			mBackB.setEnabled( false );
		else if( mGalleryIndex == 1 )
			mBackB.setEnabled( true );
		
		if( mGalleryIndex == ( mGallerySize - 2 ) )
			mNextB.setEnabled( true );
		else if( mGalleryIndex == ( mGallerySize -1 ) )
			mNextB.setEnabled( false );
		
		setupMiddle( mGalleryIndex );
	}
	
	/**
	 * Moves one step in the direction of the pressed button. At an edge it disables that button
	 * and changes nothing else. The slide-in animation starts before the new entry is set up.
	 */
	public void navigate( View view ){
		if( view.getId() == R.id.rv_NextBtn )
		{
			if( mGalleryIndex >= ( mGallerySize-1 ) )
			{
				view.setEnabled( false );
				return;
			}
			else
				mGalleryIndex ++;
			mGalleryLayout.startAnimation( mRightIn );
		}
		else if( view.getId() == R.id.rv_backBtn )
		{
			if( mGalleryIndex == 0 )
			{
				view.setEnabled( false );
				return;
			}
			else
				mGalleryIndex --;
			mGalleryLayout.startAnimation( mLeftIn );
		}
		// Another entry is shown: a Play there loads its own sound, not the paused one.
		setSoundButtonsAbility( false );
		checkIndex();
	}


	@Override
	protected void onDestroy(){
		super.onDestroy();
		// The pen animation is closed and any video or audio is stopped. The shared MediaPlayer is
		// released and set to null so it is not reused.
		mPenLayout.doAnimationClose();
		if( mVideoView != null )
		{
			if ( mVideoView.isPlaying() )
				mVideoView.stopPlayback();
		}
		
		if( mPlayer != null )
		{
			if( mPlayer.isPlaying() )
				mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}

	public void controlBtn( View view ){
		// Which content view is visible decides what gets edited.
		switch( view.getId() ){
			case R.id.rv_edit:
				Intent intent = new Intent( this, AnimationEditor.class );
				if( mPhotoView.getVisibility() == View.VISIBLE )
				{
					// The track and index extras use the keys onCreate reads. This gallery
					// finishes instead of waiting for a result.
					intent.putExtra( "BaseClass", mPhoto[mGalleryIndex] );
					intent.putExtra( TRACK2LOAD, mGalleryTrack );
					intent.putExtra( GALLERYINDEX, mGalleryIndex );
					intent.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
					startActivity( intent );
					finish();
				}
				else if( mTextview.getVisibility() == View.VISIBLE ){
					intent.putExtra( AnimationEditor.TEXTTAG, mNotes[mGalleryIndex] );
					intent.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
					startActivityForResult( intent, TEXT_EDIT_REQUEST );
				}
				else
				{
					intent.putExtra( "BaseClass", mPenFiles[mGalleryIndex] );
					intent.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
					startActivityForResult( intent, PEN_EDIT_REQUEST );
					// Clearing the flag matches the new canvas state; when the pen edit returns
					// OK, onActivityResult clears the canvas and reloads the file.
					mCanvasInit = false;
				}
					
				break;
			case R.id.rv_save_text:
				// This local tmp shadows the File field. The old note row is found by its text and
				// deleted, the array slot is updated, and then a new note row is written for the
				// same track.
				String tmp = mTextview.getText().toString();
				if( checkForNullDB() )
					myTrackDB.deleteEntry( null, null, null, null, mNotes[mGalleryIndex] );
				mNotes[mGalleryIndex] = tmp;
				
				RecordingActivity.send2DB( this, Database.NOTE, tmp, null, mGalleryTrack );
				Util.toaster( this,getString( R.string.updateText ) );
				break;
			case R.id.btn_delete:
				View dialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_confirmation, null);
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setTitle(R.string.deleteConfirmation);
				alertDialog.setView( dialogLayout );
				
				alertDialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Each type deletes by its own path, with the other columns passed as
						// null. A missing path or fewer than one deleted row shows a toast and
						// ends the click without a reload.
						int errorSpot = 0;
						// An empty gallery has no entry to delete.
						if( checkForNullDB() && ( itemType != null ) && ( mGalleryIndex >= 0 ) )
						{
							switch( itemType[mGalleryIndex] ){
								case Database.PHOTO:
									if( mPhoto[mGalleryIndex] == null )
									{
										Util.toaster( getApplicationContext() , getString( R.string.dbError ) );
										return;
									}
									else{
										errorSpot = myTrackDB.deleteEntry( mPhoto[mGalleryIndex], null, 
												null, null, null );
										if( errorSpot < 1 )
										{
											Util.toaster( getApplicationContext(), getString( R.string.dbError ) );
											return;
										}
									}
									break;
								case Database.VIDEO:
									if( mVideo[mGalleryIndex] == null )
									{
										Util.toaster( getApplicationContext(), getString( R.string.dbError ) );
										return;
									}
									else
									{
										errorSpot = myTrackDB.deleteEntry( null, mVideo[mGalleryIndex], 
												null, null, null );
										if( errorSpot < 1 )
										{
											Util.toaster( getApplicationContext(), getString( R.string.dbError ) );
											return;
										}
									}
									break;
								case Database.AUDIO:
									if( mAudio[mGalleryIndex] == null )
									{
										Util.toaster( getApplicationContext(), getString( R.string.dbError ) );
										return;
									}
									else
									{
										errorSpot = myTrackDB.deleteEntry( null, null, 
												mAudio[mGalleryIndex], null, null );
										if( errorSpot < 1 )
										{
											Util.toaster( getApplicationContext(), getString( R.string.dbError ) );
											return;
										}
									}
									break;
								case Database.PEN:
									if( mPenFiles[mGalleryIndex] == null )
									{
										Util.toaster( getApplicationContext(), getString( R.string.dbError ) );
										return;
									}
									else
									{
										errorSpot = myTrackDB.deleteEntry( null, null, 
												null, mPenFiles[mGalleryIndex], null );
										if( errorSpot < 1 )
										{
											Util.toaster( getApplicationContext(), getString( R.string.dbError ) );
											return;
										}
									}
									break;
								case Database.NOTE:
									if( mNotes[mGalleryIndex] == null )
									{
										Util.toaster( getApplicationContext(), getString( R.string.dbError ) );
										return;
									}
									else
									{
										errorSpot = myTrackDB.deleteEntry( null, null, 
												null, null, mNotes[mGalleryIndex] );
										if( errorSpot < 1 )
										{
											Util.toaster( getApplicationContext(), getString( R.string.dbError ) );
											return;
										}
									}
									break;
							}
						}				
						// Steps back one entry before reloading. For example, deleting index 2 of
						// 5 reloads 4 entries and shows index 1. At index 0 navigate only disables
						// Back, so the new first entry is shown.
						navigate( mBackB );
						try {
							new loadTrackData().execute().get();
							if( ( itemType == null ) || ( itemType.length < 1 ) )
								Util.toaster( ReviewGallery.this, getString( R.string.emptyGallery ) );
							// an emptied gallery is drawn again too, so the deleted entry is gone
							checkIndex();
							
							mGalleryLayout.invalidate();
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (ExecutionException e) {
							e.printStackTrace();
						}
					}
				});
			
				alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				alertDialog.show();
				break;
			case R.id.btn_rotateRt:
				// The rotations use fill-after, so the photo stays turned until setupMiddle clears
				// the animation.
				mPhotoView.setAnimation( mRightTurn );
				mPhotoView.invalidate();
				break;
			case R.id.btn_rotateLft:
				mPhotoView.setAnimation( mTurnLeft );
				mPhotoView.invalidate();
				break;
			case R.id.btn_replay:
				// Replay only acts for video and pen entries; other types fall through.
				switch( itemType[mGalleryIndex] ){
					case Database.VIDEO:
						if( mVideoView.isPlaying() )
							mVideoView.stopPlayback();
						// Stopping or finishing frees the player, so the video is opened again.
						mVideoView.setVideoPath( mVideo[mGalleryIndex] );
						mVideoView.start();
						break;
					case Database.PEN:
						mPenLayout.setAnimationMode( true );
						mPenLayout.doAnimationStart();
						break;
				}
				break;
		}
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ){
		super.onActivityResult(requestCode, resultCode, data);
		if( ( requestCode == PHOTO_EDIT_REQUEST ) && ( resultCode == Activity.RESULT_OK ) )
			loadPhoto();
		
		if( ( requestCode == PEN_EDIT_REQUEST ) && ( resultCode == Activity.RESULT_OK ) )
		{
			mPenLayout.clearAll( false );
			loadPenFile();
		}

		if( ( requestCode == TEXT_EDIT_REQUEST ) && ( resultCode == Activity.RESULT_OK ) )
		{
			mPhoto = null; // reset index from 0 on return to gallery
		}
	}
	
	/**
	 * Rewind jumps back a third of the elapsed time, and fast-forward jumps ahead a third of the
	 * remaining time. A jump under 1500 ms stops playback instead. For example, at 9000 ms rewind
	 * goes to 6000 ms, while at 3000 ms the third is 1000 ms, so playback stops.
	 */
	public void playback( View view ){
		switch( view.getId() ){
			case R.id.btn_rew:
				seek2value = mPlayer.getCurrentPosition();
				seek2value = seek2value / 3;
				
				if( seek2value < 1500 )
				{
					setSoundButtonsAbility( false );
					mPlayer.stop();
					break;
				}

				mPlayer.seekTo( mPlayer.getCurrentPosition() - seek2value );
				break;
			case R.id.btn_stop:
				setSoundButtonsAbility( false );
				if( mPlayer.isPlaying() )
				{
					mPlayer.pause();
					// A true tag makes initPlayer resume the paused player instead of reloading the
					// file. setSoundButtonsAbility(false) above has just cleared it.
					mStopSound.setTag( true ); // flag to resume if play pressed again
				}
				break;
			case R.id.btn_play:
				setSoundButtonsAbility( true );
				// setSoundButtonsAbility(true) leaves the tag alone, so after a Stop-pause
				// initPlayer resumes. After any successful start the tag is set true, so later
				// Play presses resume until something clears it.
				mPlayer = initPlayer( this, (Uri)view.getTag() );
				if( mPlayer != null )
					mStopSound.setTag( true );
				break;
			case R.id.btn_ffwd:
				seek2value = mPlayer.getDuration() - mPlayer.getCurrentPosition();
				seek2value = seek2value / 3;
				
				if( seek2value < 1500 )
				{
					setSoundButtonsAbility( false );
					mPlayer.stop();
					break;
				}

				mPlayer.seekTo( mPlayer.getCurrentPosition() + seek2value );
				break;
		}
		
	}
	
	/**
	 * Play is not touched here; setupMiddle enables or disables it for each audio entry. Disabling
	 * also clears the resume flag, so the next Play reloads the file.
	 */
	void setSoundButtonsAbility( boolean value ){
		mBackSound.setEnabled( value );
		mStopSound.setEnabled( value );
		if( !value )
			mStopSound.setTag( false );
		mForwardSound.setEnabled( value );
	}
	
	MediaPlayer initPlayer( Context ctx, Uri sound ){
		// A null Uri means no sound was set for the button.
		if( sound == null )
		{
			Util.toaster( this, getString( R.string.sndError ) );
			Log.e( TAG, "sound is null in initPlayer" );
			return null;
		}
		
		if( mPlayer != null )
		{
			// A true tag resumes the paused player. Otherwise the player is reset, loaded with the
			// new Uri and prepared on this thread before it starts.
			if( ( mStopSound.getTag() != null ) && ( (Boolean)mStopSound.getTag() ) )
			{
				mPlayer.start();
			}
			else{
				try {
					mPlayer.reset();
					mPlayer.setDataSource( ctx.getApplicationContext(), sound );
					mPlayer.prepare();
					mPlayer.start();
				} catch (IOException e1) {
	    			Log.e( TAG, e1.getMessage() );
	    			Util.toaster( ctx, "Sound Player Failure" );
				}
			}
		}
		else
		{
			mPlayer = MediaPlayer.create( ctx.getApplicationContext(), sound );
			// create() gives null for a file that can't be played.
			if( mPlayer == null )
			{
				Util.toaster( ctx, "Sound Player Failure" );
				setSoundButtonsAbility( false );
				return null;
			}
			// When the clip finishes the buttons turn off and the resume flag is cleared, so the
			// next Play reloads the sound from the start.
			mPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer mp) {
					setSoundButtonsAbility( false );
				}
			});
			mPlayer.start();
		}
		
		return mPlayer;
	}

	@Override
	public void onCompletion( MediaPlayer mp ) { mp.reset(); }

	@Override
	public void onPrepared( MediaPlayer mp ) { if( mMC != null ) mMC.show( 0 ); }
	
	@Override
	public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY ){
		boolean retVal = false;
		if( ( Math.abs( velocityX ) > Math.abs( velocityY ) ) && ( Math.abs( velocityX ) > 250 ) )
		{
			//it was a right to left swipe
			if( velocityX < 0 )
			{
				if( mNextB.isEnabled() )
				{
					navigate( mNextB );
					retVal = true;
				}
				else
					Log.e( TAG, "invalid swipe" );
			}
			// it was a left to right swipe
			else if( mBackB.isEnabled() )
			{
				navigate( mBackB );
				retVal = true;
			}
			else
				Log.e( TAG, "invalid swipe" );
		}
		return retVal;
	}

	// Swipes anywhere on the screen go to the gesture detector, and on to the views as before.
	@Override
	public boolean dispatchTouchEvent( MotionEvent ev ){
		mGD.onTouchEvent( ev );
		return super.dispatchTouchEvent( ev );
	}

	@Override
	public boolean onDown(MotionEvent e) { return false; }

	@Override
	public void onLongPress(MotionEvent e) {}

	@Override
	public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }

	@Override
	public void onShowPress(MotionEvent e) {}

	@Override
	public boolean onSingleTapUp(MotionEvent e) { return false; }

}
