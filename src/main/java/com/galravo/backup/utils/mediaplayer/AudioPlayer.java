/*
 * Plays a local audio URI through one Android MediaPlayer and passes its prepared, error,
 * buffering and completion callbacks to the listener as integer state codes. The constructor
 * builds the player, and play() resets and reuses it for each new URI. Release and the transport
 * controls come from Player.
 */
package com.galravo.backup.utils.mediaplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public class AudioPlayer extends Player implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener {

    /**
     * Reports READY_FOR_PLAY at once, since audio needs no surface before play() can be called.
     */
    public AudioPlayer(OnMediaStateChangedListener onMediaStateChangedListener) {
        super(onMediaStateChangedListener);
        mMediaPlayer = new MediaPlayer();
        if (onMediaStateChangedListener != null)
            onMediaStateChangedListener.OnMediaStateChanged(
                    OnMediaStateChangedListener.READY_FOR_PLAY, null, null);        
    }

    @Override
	public void play(Context context, Uri uri)
        throws IOException, IllegalArgumentException, IllegalStateException {
        mMediaSource = MediaSource.LOCAL;
        mPath = uri.toString();
        mMediaPlayer.reset();
        mMediaPlayer.setDataSource(context, uri);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // prepare() blocks until the source is ready, so start() can follow directly. The
        // listeners are attached only after prepare() returns.
        mMediaPlayer.prepare();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.start();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
        if (onMediaStateChangedListener != null)
            onMediaStateChangedListener.OnMediaStateChanged(OnMediaStateChangedListener.PREPARED, null, null);
	}

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (onMediaStateChangedListener != null)
            onMediaStateChangedListener.OnMediaStateChanged(OnMediaStateChangedListener.ERROR, what, extra);
        // Returning false tells MediaPlayer the error was not handled, so it goes on to call
        // onCompletion as well.
        return false;
    }


    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (onMediaStateChangedListener != null)
            onMediaStateChangedListener.OnMediaStateChanged(OnMediaStateChangedListener.BUFFER_UPDATED, percent, null);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (onMediaStateChangedListener != null)
            onMediaStateChangedListener.OnMediaStateChanged(OnMediaStateChangedListener.COMPLETED, null, null);        
    }

    /**
     * Audio has no view to resize, so setViewMode() stores the mode but returns false.
     */
    @Override
	protected boolean changeViewMode(ViewMode mode, int orientation) {
		return false;
	}
}
