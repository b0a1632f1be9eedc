/*
 * Plays the video at the launching intent's data URI on a full-screen SurfaceView. The player is
 * created and started only once the surface exists, since it needs the holder as its display, and
 * is released when the surface is destroyed.
 */
package com.galravo.backup.DispLogic;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/*
 * Used for localized testing of video preview, involving MediaPlayer
 */

public class VideoPreviewTest extends Activity implements SurfaceHolder.Callback {

	private SurfaceView mSurfaceView = null;
	private SurfaceHolder 	mSurfaceHolder = null;
	private MediaPlayer mPlayer;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		mSurfaceView = new SurfaceView(this);
		mSurfaceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		setContentView(mSurfaceView);

		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mPlayer = new MediaPlayer();
		try {
			// prepare blocks until the source is ready; only IOException is caught and printed,
			// other exceptions from these calls propagate.
			mPlayer.setDataSource(this, getIntent().getData());
			mPlayer.setDisplay(mSurfaceHolder);
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setScreenOnWhilePlaying(true);
			mPlayer.prepare();
			mPlayer.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Size or format changes are ignored; the player keeps the same display.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// The null check lets a repeated destroy pass without a second release.
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}
}
