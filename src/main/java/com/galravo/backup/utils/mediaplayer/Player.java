/*
 * Holds one MediaPlayer shared with its subclasses, which create it and implement play() and
 * changeViewMode(). This class wraps the transport controls, seeking and release. The methods that
 * use the player check it for null first. After cleanAndRelease() they do nothing, and the queries
 * return 0 or false until a subclass makes a new player.
 */
package com.galravo.backup.utils.mediaplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.galravo.backup.AppData.BackupLog;

import java.io.IOException;
import java.util.logging.Level;

public abstract class Player {

    public enum MediaSource {LOCAL, STREAM, RESOURCE}

    public enum ViewMode {ORIGINAL, FIT, FULL}

    protected MediaPlayer mMediaPlayer;
    protected MediaSource mMediaSource;
    protected String mPath;
    protected int mResourceId;
    /**
     * FIT is the starting mode; setViewMode() stores any new mode before the subclass applies it.
     */
    protected ViewMode mViewMode = ViewMode.FIT;
    protected OnMediaStateChangedListener onMediaStateChangedListener;
    private int seekForwardTime = 5000; // 5 second
    private int seekBackwardTime = 5000; // 5 second

    /**
     * Package-private, so only subclasses in this package can call it.
     */
    Player(OnMediaStateChangedListener onMediaStateChangedListener) {
        this.onMediaStateChangedListener = onMediaStateChangedListener;
    }

    public abstract void play(Context ctx, Uri locationPath)
            throws IOException, IllegalArgumentException, IllegalStateException;

    public void start() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
            if (onMediaStateChangedListener != null)
                onMediaStateChangedListener.OnMediaStateChanged(OnMediaStateChangedListener.PLAYING, null, null);
        }
    }

    public void pause() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
            if (onMediaStateChangedListener != null)
                onMediaStateChangedListener.OnMediaStateChanged(OnMediaStateChangedListener.PAUSED, null, null);
        }
    }

	/**
	 * Unlike start() and pause(), sends no state change to the listener.
	 */
	public void stop() {
		if(mMediaPlayer != null) {
			mMediaPlayer.stop();
		}
	}

    public boolean setViewMode(ViewMode mode, int orientation) {
        mViewMode = mode;
        // The subclass result is returned as is, and the mode stays stored even when the result is
        // false.
        return changeViewMode(mode, orientation);
    }

    protected abstract boolean changeViewMode(ViewMode mode, int orientation);

    public ViewMode getViewMode() {
        return mViewMode;
    }

    public int getDuration() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getDuration();
        }
        return 0;
    }

    public int getCurrentPosition() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public boolean isPlaying() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.isPlaying();
        }
        return false;
    }

    /**
     * Clamps the target at the duration. At 12000 ms of 15000, 12000 + 5000 exceeds 15000, so it
     * seeks to 15000. Any exception is logged and returns false.
     */
    public boolean seekForward() {
		try {
			// get current song position
			int currentPosition = getCurrentPosition();
			// check if seekForward time is lesser than song duration
			if (currentPosition + seekForwardTime <= getDuration()) {
				// forward song
				currentPosition = currentPosition + seekForwardTime;
			} else {
				// forward to end position
				currentPosition = getDuration();
			}
			// seek to new song position
			seekTo(currentPosition);
			return true;
		} catch (Exception e) {
			BackupLog.log(Level.SEVERE,"seekForward");
		}
		return false;
	}

	/**
	 * Clamps at zero. At 3000 ms, 3000 - 5000 is negative, so it seeks to 0. Failures are logged
	 * and return false.
	 */
	public boolean seekBackward() {
		try {
			// get current song position
			int currentPosition = getCurrentPosition();
			// check if seekBackward time is greater than 0 sec
			if (currentPosition - seekBackwardTime >= 0) {
				// rewind song
				currentPosition = currentPosition - seekBackwardTime;
			} else {
				// backward to starting position
				currentPosition = 0;
			}
			// seek to new song position
			seekTo(currentPosition);
			return true;
		} catch (Exception e) {			
			BackupLog.log(Level.SEVERE,"seekBackward");
		}
		return false;
	}

    public void seekTo(int milieseconds) throws IllegalStateException {
        if (mMediaPlayer != null)
            mMediaPlayer.seekTo(milieseconds);
    }

    /**
     * Nulling the field turns later calls into no-ops and sends RELEASED only once per player.
     * VideoPlayer.play() builds a fresh player after this.
     */
    public void cleanAndRelease() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;

            if (onMediaStateChangedListener != null)
                onMediaStateChangedListener.OnMediaStateChanged(OnMediaStateChangedListener.RELEASED, null, null);
        }
    }
}
