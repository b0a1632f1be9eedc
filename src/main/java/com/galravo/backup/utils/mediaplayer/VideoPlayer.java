/*
 * Plays a local video URI onto a SurfaceView and sizes the surface to one of three view modes,
 * using the video and screen dimensions. Surface callbacks drive the lifecycle: creating the
 * surface reports READY_FOR_PLAY, and destroying it releases the player, which play() then
 * re-creates. The first non-zero size from onVideoSizeChanged() is stored and triggers FIT
 * scaling. changeViewMode() reuses those stored sizes, swapping the screen size by orientation.
 */
package com.galravo.backup.utils.mediaplayer;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class VideoPlayer extends Player implements MediaPlayer.OnBufferingUpdateListener, SurfaceHolder.Callback,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnErrorListener {
    private SurfaceHolder holder;
    private int mVideoWidth;
    private int mVideoHeight;
    private boolean mIsVideoSizeKnown = false;
    private boolean mIsVideoReadyToBePlayed = false;
    private boolean mIsSurfaceAlive = false;
    /**
     * Screen size as given to the constructor, read as portrait dimensions; changeViewMode() swaps
     * width and height for other orientations.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    private int mOrientation;

    public VideoPlayer(SurfaceView sv,
                       int orientation,
                       int screenWidth,
                       int screenHeight,
                       OnMediaStateChangedListener onMediaStateChangedListener) {
        super(onMediaStateChangedListener);
        mMediaPlayer = new MediaPlayer();
        mOrientation = orientation;
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        holder = sv.getHolder();
        // Registering here is what makes surfaceCreated() and surfaceDestroyed() below run.
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void play(Context ctx, Uri locationPath)
            throws IOException, IllegalArgumentException, IllegalStateException {
        // The player is null after surfaceDestroyed() or cleanAndRelease(), so a new one is made
        // before reuse.
        if (mMediaPlayer == null)
            mMediaPlayer = new MediaPlayer();

        mMediaSource = MediaSource.LOCAL;
        mPath = locationPath.toString();
        // Clearing mIsVideoSizeKnown lets the next onVideoSizeChanged() store the new source's
        // size and apply FIT again.
        mIsVideoReadyToBePlayed = false;
        mIsVideoSizeKnown = false;

        mMediaPlayer.reset();
        mMediaPlayer.setDataSource(ctx, locationPath);
        // The surface is attached before prepare() and start() so that playback draws into it.
        mMediaPlayer.setDisplay(holder);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setScreenOnWhilePlaying(true);
        mMediaPlayer.prepare();
        mMediaPlayer.start();

        // STARTED is sent only after the blocking prepare() and start() both succeed. An exception
        // from either skips it and goes to the caller.
        if (onMediaStateChangedListener != null)
            onMediaStateChangedListener.OnMediaStateChanged(OnMediaStateChangedListener.STARTED, null, null);
    }

    @Override
    protected boolean changeViewMode(ViewMode mode, int orientation) {
        mOrientation = orientation;
        // Any orientation other than ORIENTATION_PORTRAIT swaps the stored width and height.
        int screenWidth = (mOrientation == Configuration.ORIENTATION_PORTRAIT)
                ? mScreenWidth
                : mScreenHeight;
        int screenHeight = (mOrientation == Configuration.ORIENTATION_PORTRAIT)
        		? mScreenHeight
        		: mScreenWidth;        
        // ORIGINAL uses the stored video size, and FULL fills the screen without keeping the
        // aspect ratio.
        if (mode == ViewMode.ORIGINAL)
            holder.setFixedSize(mVideoWidth, mVideoHeight);
        else if (mode == ViewMode.FULL)
            holder.setFixedSize(screenWidth, screenHeight);
        else {
            // FIT shrinks one side to keep the video ratio. A 1920x1080 video (ratio 1.78) on a
            // 1080x1920 portrait screen (ratio 0.56) takes the first branch and gives 1080x607.
            float videoRatio = (float) mVideoWidth / mVideoHeight;
            float screenRatio = screenWidth / (float) screenHeight;

            // keep the video aspect ratio inside the screen bounds
            if (videoRatio > screenRatio)
                screenHeight = (int) ((float) screenWidth / videoRatio);
            else
                screenWidth = (int) ((float) screenHeight * videoRatio);

            holder.setFixedSize(screenWidth, screenHeight);
        }
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int progress) {
        if (onMediaStateChangedListener != null)
            onMediaStateChangedListener.OnMediaStateChanged(OnMediaStateChangedListener.BUFFER_UPDATED, progress, null);
    }

    //Call Back Methods
    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        mIsSurfaceAlive = true;
        if (onMediaStateChangedListener != null)
            onMediaStateChangedListener.OnMediaStateChanged(OnMediaStateChangedListener.READY_FOR_PLAY, null, null);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        mIsSurfaceAlive = false;
        cleanAndRelease();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (onMediaStateChangedListener != null)
            onMediaStateChangedListener.OnMediaStateChanged(OnMediaStateChangedListener.COMPLETED, null, null);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mIsVideoReadyToBePlayed = true;
        if (onMediaStateChangedListener != null)
            onMediaStateChangedListener.OnMediaStateChanged(OnMediaStateChangedListener.PREPARED, null, null);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // A zero width or height is dropped before any report or scaling.
        if (width == 0 || height == 0)
            return;
        if (onMediaStateChangedListener != null)
            onMediaStateChangedListener.OnMediaStateChanged(OnMediaStateChangedListener.SIZE_CHANGED, width, height);

        // Only the first size after play() is stored and fitted. Later changes are still reported
        // to the listener, but the stored size stays the same.
        if (!mIsVideoSizeKnown) {
            mVideoWidth = width;
            mVideoHeight = height;
            setViewMode(ViewMode.FIT, mOrientation);
        }
        mIsVideoSizeKnown = true;
    }

    // only unknown and server-died errors are reported and handled here
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == null)
            return false;

        // Returning true for these codes marks them handled, so MediaPlayer skips onCompletion.
        // Any other code, or a missing listener, returns false and lets onCompletion follow.
        if (onMediaStateChangedListener != null)
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    onMediaStateChangedListener.OnMediaStateChanged(OnMediaStateChangedListener.ERROR, what, extra);
                    return true;
            }
        return false;
    }
}
