/*
 * Plays the video at the path given in the "PlayVideo" intent extra, starting playback once the
 * player reports prepared and closing the activity when playback completes.
 */
package com.quavator.digitaldiary;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

public class PlayVideo extends BaseClass implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

	private VideoView		mVideoView;
	static final String TAG = "PlayVideo";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video);

		// path of the video we want to play
		String vidPath = getIntent().getStringExtra("PlayVideo");
		if (vidPath == null) {
			Log.e(TAG, "error in video extras");
			// Finishing here leaves mVideoView null, which is why onPrepared and onDestroy check
			// it.
			finish();
			return;
		}

        mVideoView = (VideoView) findViewById(R.id.surface_view);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnPreparedListener(this);
        // Preparation is asynchronous; playback starts only in onPrepared.
        mVideoView.setVideoPath(vidPath);
		// need to manually add a media controller
		mVideoView.setMediaController(new MediaController(this));
        mVideoView.requestFocus();
    }

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		finish();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		if (mVideoView != null) {
			mVideoView.start();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mVideoView != null) {
			// Stops playback when the activity is destroyed, including when it is left before the
			// video ends.
			mVideoView.stopPlayback();
		}
	}
}
