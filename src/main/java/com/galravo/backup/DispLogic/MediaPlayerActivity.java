/*
 * Full-screen viewer that takes a media reference from its launching intent, classifies it by MIME
 * prefix, and shows either a still image or a playback screen for audio or video. Images are
 * loaded on an AsyncTask, either downloaded over HTTP into a private temporary file or read from a
 * local URI, then decoded with the screen size as a guide. Playback is handed to an AudioPlayer or
 * VideoPlayer, whose state callbacks arrive through OnMediaStateChanged and drive the controls. A
 * cancelable progress dialog (id 3) is shown at start and dismissed once an image or playback is
 * ready or fails; cancelling it sets isCanceled, which background steps poll before going on. A
 * Handler loop refreshes the time labels and seek bar during playback, and onDestroy stops that
 * loop and releases the player off the UI thread.
 */
package com.galravo.backup.DispLogic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.R;
import com.galravo.backup.utils.PinchToZoomImageView;
import com.galravo.backup.utils.Utils;
import com.galravo.backup.utils.mediaplayer.AudioPlayer;
import com.galravo.backup.utils.mediaplayer.OnMediaStateChangedListener;
import com.galravo.backup.utils.mediaplayer.Player;
import com.galravo.backup.utils.mediaplayer.VideoPlayer;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

/**
 * Acts as the seek bar's listener so dragging drives seeks, and as the player's state listener so
 * readiness, start, completion and errors update the screen.
 */
public class MediaPlayerActivity extends Activity implements SeekBar.OnSeekBarChangeListener, OnMediaStateChangedListener {

    /**
     * Marks a launch that carries the media as intent data with the intent's MIME type; any other
     * action makes onCreate read the path and content type from extras instead.
     */
    public static final String BACKUP_MEDIA_PLAYER_ACTION_VIEW = "com.galravo.backup.media_player.action.VIEW";

    /**
     * Extra keys read in onCreate; EXTRA_INDETERMINATE_DIALOG_TEXT, when present, replaces the
     * default please-wait text of the progress dialog.
     */
    public static final String
            EXTRA_MEDIA_PATH = "media_path",
            EXTRA_MEDIA_TITLE = "media_title",
            EXTRA_SNAPSHOT_ID = "snapshotId",
            EXTRA_ITEM_ID = "localid",
            CONTENT_TYPE = "content_type",
            EXTRA_INDETERMINATE_DIALOG_TEXT = "EXTRA_INDETERMINATE_DIALOG_TEXT";

    /**
     * Created while the activity is constructed on the main thread, so mUpdateTimeTask posted here
     * runs on the UI thread and may touch views.
     */
    private Handler mHandler = new Handler();
    /**
     * Null until previewMediaStream picks an AudioPlayer or VideoPlayer, and it stays null for
     * images, which is why click handlers and the refresh loop check it; onDestroy sets it back to
     * null on its release thread.
     */
    private Player mPlayer;
    private ImageButton btnPlay, btnForward, btnBackward, btnViewMode;
    private SeekBar songProgressBar;
    private TextView songTitleLabel;
    private TextView songCurrentDurationLabel;
    private TextView songTotalDurationLabel;
    private SurfaceView mPreview;
    /**
     * Empty by default, but onCreate may overwrite both with null when the extras are absent; a
     * null title is shown as empty text.
     */
    private String mTitle = "", mPath = "";
    /**
     * Set from the MIME type in onCreate; it picks the preview path and decides whether
     * onConfigurationChanged touches the player views.
     */
    private DBconstans.MediaType mMediaType = DBconstans.MediaType.NOT_SUPPORTED;
    private String mSnapshotId = null;
    private String mItemId = null;
    private String mIndeterminateDialogText = null;
    /**
     * Orientation at creation time, handed to VideoPlayer together with the portrait-based screen
     * size.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Set when the user cancels the progress dialog; the image task and the playback thread check
     * it between steps so work stops once the activity is finishing.
     */
    private boolean isCanceled = false;

    /**
     * Managed-dialog id for the retry or cancel prompt shown when an image cannot be fetched or
     * decoded.
     */
    private static final int
        DIALOG_UNABLE_TO_GET_IMAGE = 1000;

    /**
     * Screen size stored as it reads in portrait, whatever the orientation at creation.
     */
    private int widthPixels;
    private int heightPixels;

    /**
     * Points at whichever ImageView is on screen: the zoomable view for images, or the placeholder
     * icon for audio.
     */
    private WeakReference<ImageView> mImageDisplay;

    /**
     * Refreshes the playback time labels and progress bar every 100 ms
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        // Each run reads duration and position from the player, writes both as timer text, sets
        // the seek bar, and posts itself again, so the loop continues until removeCallbacks is
        // called from seek-bar touch handling or onDestroy.
        public void run() {
            // Returns without re-posting once the player is gone, which ends the loop.
            if (mPlayer == null) return;

            long totalDuration = mPlayer.getDuration();
            long currentDuration = mPlayer.getCurrentPosition();

            // Displaying Total Duration time
            songTotalDurationLabel.setText("" + Utils.milliSecondsToTimer(totalDuration));
            // Displaying time completed playing
            songCurrentDurationLabel.setText("" + Utils.milliSecondsToTimer(currentDuration));

            // Updating progress bar
            int progress = Utils.getProgressPercentage(currentDuration, totalDuration);
            // The seek bar's maximum is set to 100 when playback is prepared or started, so this
            // value is applied against that range.
            songProgressBar.setProgress(progress);

            // Running this again after 100 milliseconds
            mHandler.postDelayed(this, 100);
        }
    };

    /**
     * Source for both images and streams; for the extras launch it is a file URI built from the
     * path, or null when no path was given.
     */
    private Uri mUri = null;
    /**
     * Used for classification and, in the local image branch, to decide whether JPEG orientation
     * correction applies.
     */
    private String mMimeType = null;

    /**
     * Computes a decode subsampling factor from the bounds already held in options: when either
     * side exceeds the request, each side's ratio is rounded and the smaller one wins, otherwise
     * 1. Example: a 4000x3000 image with a 1000x1000 request gives widthRatio 4 and heightRatio 3,
     * so 3 is returned.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / reqHeight);
            final int widthRatio = Math.round((float) width / reqWidth);
            // Take the smaller of the two ratios
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Called by the framework the first time an id is shown; managed dialogs are kept and reused
     * on later shows, so the message set here, including the custom progress text, is fixed after
     * first creation. Unknown ids fall through to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        switch (id) {
            // Cancelable progress dialog shown while media loads.
            case 3:
                d =  new BackupDialog(
                        this,
                        BackupDialog.DialogType.PROGRESS_INDETERMINATE,
                        null);

                d.setCancelable(true);
                CharSequence ds = mIndeterminateDialogText != null ? mIndeterminateDialogText : getText(R.string.Please_wait);
                ((BackupDialog)d).setMessage(ds);

                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The flag is set before finishing so a running download or playback
                        // thread sees it and stops.
                        isCanceled = true;
                        finish();
                    }
                });

                break;

            // Failure dialog for unsupported media types and playback errors; its button and
            // cancelling both close the activity.
            case 8:
                d =  new BackupDialog(
                        this,
                        BackupDialog.DialogType.CRITICAL,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });

                ((BackupDialog)d).setMessage(R.string.Procedure_failure);
                break;

            case DIALOG_UNABLE_TO_GET_IMAGE:
                // Retry prompt: the positive button dismisses it and calls previewImage again with
                // the same URI, which resets the layout and starts a fresh load; the other button
                // or cancelling closes the activity.
                d = new BackupDialog.Builder(DIALOG_UNABLE_TO_GET_IMAGE)
                    .setTitleTextViewData(R.string.MediaPlayer_DIALOG_TITLE_UNABLE_TO_GET_IMAGE)
                    .setBodyTextViewData(R.string.MediaPlayer_DIALOG_MESSAGE_UNABLE_TO_GET_IMAGE)
                    .setPositiveButtonData(R.string.Try_again)
                    .setNegativeButtonData(R.string.Cancel)
                    .setClickListener(new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                              dismissDialogNoThrow(DIALOG_UNABLE_TO_GET_IMAGE);
                              if (which == DialogInterface.BUTTON_POSITIVE) {
                                  previewImage(mUri);
                              }
                              else {
                                  finish();
                              }
                         }
                     }
                )
                .setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissDialogNoThrow(DIALOG_UNABLE_TO_GET_IMAGE);
                        finish();
                    }
                })
                .build(this);

                break;

            default:
                break;
        }
        return d == null ? super.onCreateDialog(id) : d;
    }
    /**
     * Classifies by MIME prefix only, so "video/mp4" gives video and "audio/mpeg" gives audio;
     * null, empty or any other prefix gives NOT_SUPPORTED, which leads onCreate to the failure
     * dialog.
     */
    private DBconstans.MediaType getMediaType(String mimeType) {
        if (mimeType != null && mimeType.length() > 0) {
            if (mimeType.startsWith("image/")) {
                return DBconstans.MediaType.image;
            } else if (mimeType.startsWith("video/")) {
                return DBconstans.MediaType.video;
            } else if (mimeType.startsWith("audio/")) {
                return DBconstans.MediaType.audio;
            }
        }
        return DBconstans.MediaType.NOT_SUPPORTED;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Has to come before any content is set, which happens later in previewImage or
        // previewMediaStream.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        try {
            mIndeterminateDialogText = getIntent().getStringExtra(EXTRA_INDETERMINATE_DIALOG_TEXT);

            // Two launch forms: the VIEW action takes the URI and type from the intent itself,
            // while any other action reads path, title, snapshot id, item id and content type from
            // extras.
            if (getIntent().getAction() != null
                    && getIntent().getAction().equals(BACKUP_MEDIA_PLAYER_ACTION_VIEW)) {
                mUri = getIntent().getData();

                mMimeType = getIntent().getType();
                mMediaType = getMediaType(mMimeType);
                BackupLog.log(Level.INFO, "Processing media link: " + mUri + " mimeType: " + mMediaType);

                mTitle = getIntent().getStringExtra(EXTRA_MEDIA_TITLE);
            }
            else {
                mPath = getIntent().getStringExtra(EXTRA_MEDIA_PATH);
                mTitle = getIntent().getStringExtra(EXTRA_MEDIA_TITLE);
                mSnapshotId = getIntent().getStringExtra(EXTRA_SNAPSHOT_ID);
                mItemId = getIntent().getStringExtra(EXTRA_ITEM_ID);

                String mimeType = getIntent().getStringExtra(CONTENT_TYPE);
                mMediaType = getMediaType(mimeType);
                mMimeType = mimeType;
                // Turns the path into a file URI so both launch forms go on with mUri; a null path
                // leaves mUri null.
                mUri = mPath != null ? Uri.parse("file://" + mPath) : null;
            }

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay()
                              .getMetrics(metrics);

            // Store width and height as seen in portrait orientation
            orientation = getResources().getConfiguration().orientation;
            // For a landscape screen reporting 1920x1080, this stores widthPixels 1080 and
            // heightPixels 1920, the same values as in portrait.
            widthPixels = orientation == Configuration.ORIENTATION_PORTRAIT ? metrics.widthPixels : metrics.heightPixels;
            heightPixels = orientation == Configuration.ORIENTATION_PORTRAIT ? metrics.heightPixels : metrics.widthPixels;

            // The progress dialog goes up before the preview starts; each branch below is in
            // charge of dismissing it.
            showDialogNoThrow(3);

            switch (mMediaType) {
            case image:
                previewImage(mUri);
                break;

            case video:
                previewMediaStream(mUri, true);
                break;

            case audio:
                previewMediaStream(mUri, false);
                break;

            case NOT_SUPPORTED:
            default:
                dismissDialogNoThrow(3);
                showDialogNoThrow(8);
                break;
            }

        } catch (Exception e) {
            // Any failure while reading the intent or starting a preview is only logged, leaving
            // the activity open with whatever was already set up.
            BackupLog.log(Level.SEVERE, "activity creation Exception", e);
        }
    }


    /**
     * Swaps in the full-screen image layout and loads the bitmap on an AsyncTask; the retry dialog
     * calls it again for a new attempt.
     */
    private void previewImage(Uri uriToDownload) {
        setContentView(R.layout.fullscreen_image);

        final PinchToZoomImageView imageView = (PinchToZoomImageView) findViewById(R.id.imgDisplay);
        mImageDisplay = new WeakReference<ImageView>(imageView);

        // On API levels below 5 the layout's zoom buttons are made visible and wired to the image
        // view's zoomIn and zoomOut.
        if(Build.VERSION.SDK_INT < 5) {
            findViewById(R.id.layout_fullscreen_zoom_controls).setVisibility(View.VISIBLE);
            findViewById(R.id.img_fullscreen_zoom_controls_zoomIn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (imageView != null){
                            imageView.zoomIn();
                        }
                    }
                })
            ;

            findViewById(R.id.img_fullscreen_zoom_controls_zoomOut).setOnClickListener(
                 new View.OnClickListener() {
                      @Override
                      public void onClick(View view) {
                          if (imageView != null){
                              imageView.zoomOut();
                          }
                      }
                  })
            ;
        }

        AsyncTask<Uri, Void, Bitmap> task = new AsyncTask<Uri, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Uri... params) {

                if (isCanceled) {
                    return null;
                }

                // A URI without a scheme is treated as local; "http" and "https" both take the
                // download branch because only the prefix is checked.
                String scheme = mUri.getScheme() == null ? "" : mUri.getScheme().toLowerCase();
                if (scheme.startsWith("http")) {
                    HttpURLConnection httpConn = null;
                    try {
                        URL url = new URL(mUri.toString());
                        httpConn = (HttpURLConnection) url.openConnection();

                        httpConn.setDoInput(true);
                        httpConn.connect();

                        if (isCanceled) {
                            return null;
                        }

                        // Any status other than 200 becomes an IOException, caught below, which
                        // returns null and so brings up the retry prompt.
                        int code = httpConn.getResponseCode();
                        if (code != HttpURLConnection.HTTP_OK) {
                            throw new IOException("Server respond with responceCode " + httpConn.getResponseCode());
                        }

                        // If we are here then HTTP request was OK.

                        //Download file
                        // input stream to read file
                        InputStream in = new BufferedInputStream(httpConn.getInputStream());
                        // output stream to write file
                        FileOutputStream out = MediaPlayerActivity.this.openFileOutput("tmpImage.tmp", Context.MODE_PRIVATE);

                        //Bandwidth limit stuff
                        int bufferSize = Utils.getBestSize(
                                GProp.pProvisioning.getNetworkLowMemoryFileBufferSize(),
                                GProp.pProvisioning.getNetworkMinFileBufferSize()
                        );
                        // Buffer size comes from Utils.getBestSize applied to the two provisioning
                        // buffer values.
                        byte[] buffer = new byte[bufferSize];
                        int len = 0;

                        try {
                            // Cancellation is checked after each chunk, so a cancel stops the
                            // download within one buffer read; returning here still runs the
                            // finally block that closes the streams and deletes the temp file.
                            while ((len = in.read(buffer, 0, bufferSize)) != -1) {
                                if(isCanceled) {
                                    return null;
                                }

                                out.write(buffer, 0, len);
                            }

                            if(isCanceled) {
                                return null;
                            }

                            // The temp file is decoded before the finally block deletes it,
                            // because the return value is computed before finally runs.
                            Uri file = Uri.parse("file://" + getFileStreamPath("tmpImage.tmp").getAbsolutePath());
                            return decodeBitmapFromFile(file);
                        }
                        finally {
                            in.close();
                            if(out != null) out.close();

                            // Removes the temporary file on every exit from the download, whether
                            // it completed, was cancelled or failed while writing.
                            MediaPlayerActivity.this.deleteFile("tmpImage.tmp");
                        }

                    }
                    catch (Exception e) {
                        BackupLog.log(Level.WARNING, "Unable to get bitmap", e);
                        return null;
                    }
                    finally {
                        // Disconnects after the inner finally has already closed the streams.
                        if (httpConn != null) httpConn.disconnect();
                    }
                }
                else {
                    // Local URIs are decoded straight from mUri, with no temporary copy.
                    Bitmap b = decodeBitmapFromFile(mUri);

                    // For MIME types found inside the text "image/jpg;image/jpeg", such as
                    // image/jpeg, the EXIF orientation is read from the plain file path and the
                    // bitmap is rotated by the returned degree.
                    if ("image/jpg;image/jpeg".contains(mMimeType)) {
                        String path = mUri.toString().replace("file://", "");
                        int degree = Utils.getRotationFromJPEGOrientation(path, 0);
                        return Utils.rotate(b, degree);
                    }

                    return b;
                }
            }

            // Runs on the UI thread: it always dismisses the progress dialog, then a null result
            // shows the retry prompt even after cancellation, a cancelled load finishes the
            // activity, and otherwise the bitmap goes into the image view.
            @Override
            protected void onPostExecute(Bitmap result) {
                dismissDialogNoThrow(3);
                if (result == null) {
                    showDialogNoThrow(DIALOG_UNABLE_TO_GET_IMAGE);
                }
                else if (isCanceled) {
                    finish();
                }
                else {
                    mImageDisplay.get().setImageBitmap(result);
                }
            }
        };

        task.execute(uriToDownload);
    }

    /**
     * Returns null for a null URI; otherwise passes the screen's pixel count to Utils.makeBitmap
     * with the URI and content resolver, e.g. 1080 x 1920 = 2,073,600.
     */
    public Bitmap decodeBitmapFromFile(Uri fullname) {

        if (fullname == null)
            return null;

        return  Utils.makeBitmap(
            widthPixels * heightPixels,
            fullname,
            getContentResolver()
        );
    }


    /**
     * Builds the player screen, wires its controls, then creates the player for the media kind;
     * playback itself starts only when the player reports READY_FOR_PLAY.
     */
    private void previewMediaStream(Uri uriToDownload, boolean isVideo) {

        setContentView(R.layout.player);

        btnPlay = (ImageButton) findViewById(R.id.btnPlay);
        btnForward = (ImageButton) findViewById(R.id.btnForward);
        btnBackward = (ImageButton) findViewById(R.id.btnBackward);
        btnViewMode = (ImageButton) findViewById(R.id.btnViewMode);

        songProgressBar = (SeekBar) findViewById(R.id.songProgressBar);
        songTitleLabel = (TextView) findViewById(R.id.songTitle);
        songCurrentDurationLabel = (TextView) findViewById(R.id.songCurrentDurationLabel);
        songTotalDurationLabel = (TextView) findViewById(R.id.songTotalDurationLabel);

        // Listeners
        songProgressBar.setOnSeekBarChangeListener(this);

        // Play/pause toggle
        btnPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // check for already playing
                if (mPlayer != null && mPlayer.isPlaying()) {
                    mPlayer.pause();
                    // Changing button image to play button
                    btnPlay.setImageResource(R.drawable.btn_play);
                    btnPlay.setContentDescription(getString(R.string.acc_cd_mediaplayer_play));
                } else {
                    if (mPlayer != null) {
                        // Resume song
                        mPlayer.start();
                        // Changing button image to pause button
                        btnPlay.setImageResource(R.drawable.btn_pause);
                        btnPlay.setContentDescription(getString(R.string.acc_cd_mediaplayer_pause));
                    }
                }

            }
        });

        // Forward button click event
        btnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mPlayer != null) {
                    mPlayer.seekForward();
                }
            }
        });

        // Backward button click event
        btnBackward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                if (mPlayer != null) {
                    mPlayer.seekBackward();
                }
            }
        });

        // Audio shows a placeholder icon in the image view and hides the view-mode button.
        if (isVideo == false) {
            mImageDisplay = new WeakReference<ImageView>((ImageView) findViewById(R.id.audio_surface));
            mImageDisplay.get().setVisibility(View.VISIBLE);
            mImageDisplay.get().setImageResource(R.drawable.ico_type_audio);
            mPlayer = new AudioPlayer(this);
            btnViewMode.setVisibility(View.GONE);
        } else {
            mPreview = (SurfaceView) findViewById(R.id.video_surface);
            mPreview.setVisibility(View.VISIBLE);

            // The player gets the creation orientation and the portrait-based size stored in
            // onCreate.
            mPlayer = new VideoPlayer(mPreview, orientation, widthPixels, heightPixels, this);

            (findViewById(R.id.surfaces_holder)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the video toggles the controls: in portrait the footer and header
                    // follow the footer's current state together, in landscape only the footer
                    // toggles and the header stays hidden.
                    boolean isFooterVisible = findViewById(R.id.player_footer_bg).getVisibility() == View.VISIBLE;
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        findViewById(R.id.player_footer_bg).setVisibility(isFooterVisible ? View.GONE : View.VISIBLE);
                        findViewById(R.id.player_header_bg).setVisibility(isFooterVisible ? View.GONE : View.VISIBLE);
                    }
                    else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        findViewById(R.id.player_footer_bg).setVisibility(isFooterVisible ? View.GONE : View.VISIBLE);
                        findViewById(R.id.player_header_bg).setVisibility(View.GONE);
                    }
                }
            });

            btnViewMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int orientation = getResources().getConfiguration().orientation;
                    // Switches between ORIGINAL and FIT with the current orientation, and sets the
                    // button icon and description to the new mode.
                    if(mPlayer.getViewMode() == Player.ViewMode.ORIGINAL) {
                        mPlayer.setViewMode(Player.ViewMode.FIT, orientation);
                        btnViewMode.setImageResource(R.drawable.btn_view_mode_full);
                        btnViewMode.setContentDescription(getString(R.string.acc_cd_mediaplayer_view_mode_full));
                    }
                    else if(mPlayer.getViewMode() == Player.ViewMode.FIT) {
                        mPlayer.setViewMode(Player.ViewMode.ORIGINAL, orientation);
                        btnViewMode.setImageResource(R.drawable.btn_view_mode_original);
                        btnViewMode.setContentDescription(getString(R.string.acc_cd_mediaplayer_view_mode_original));
                    }
                }
            });
        }
    }

    /**
     * Dispatches player state changes; the UI work is posted through runOnUiThread.
     */
    @Override
    public void OnMediaStateChanged(int playbackState, Object state, Object copy) {
        switch (playbackState) {
            // Play is started on a new background thread, reached by way of the UI thread, so
            // mPlayer.play runs off the UI thread; the thread exits early if loading was
            // cancelled.
            case READY_FOR_PLAY:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Thread() {
                            @Override
                            public void run() {
                                if (isCanceled) return;

                                playMedia(0);
                            }
                        }.start();
                    }
                });
                break;
            // PREPARED and STARTED both reset the controls, start the refresh loop and dismiss the
            // progress dialog on the UI thread.
            case PREPARED:
            case STARTED:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isCanceled) return;

                        // Displaying Song title
                        String songTitle = mTitle == null ? "" : mTitle;
                        songTitleLabel.setText(songTitle);

                        // Changing Button Image to pause image
                        btnPlay.setImageResource(R.drawable.btn_pause);

                        // set Progress bar values
                        songProgressBar.setProgress(0);
                        songProgressBar.setMax(100);

                        // Updating progress bar
                        updateProgressBar();
                        dismissDialogNoThrow(3);
                    }
                });
                break;
            case COMPLETED:
                // Only the play icon changes on completion; the refresh loop keeps posting while
                // the player exists.
                btnPlay.setImageResource(R.drawable.btn_play);
                break;
            // Errors replace the progress dialog with the failure dialog.
            case ERROR:
                dismissDialogNoThrow(3);
                showDialogNoThrow(8);
                break;
        }
    }

    /**
     * Starts playing the current media; the index is not used
     * @param index - unused
     */
    public void playMedia(final int index) {

        // IO and argument failures show the failure dialog through the UI thread, other exceptions
        // are only logged, and in every case finally dismisses the progress dialog on the UI
        // thread.
        try {
            mPlayer.play(this, mUri);
        } catch (IOException e) {
            BackupLog.log(Level.WARNING, "Unable to play media: " + mUri, e);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDialogNoThrow(8);
                }
            });
        } catch (IllegalArgumentException iae) {
            BackupLog.log(Level.WARNING, "Player argument exception", iae);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDialogNoThrow(8);
                }
            });
        } catch (Exception e) {
            BackupLog.log(Level.WARNING, "Player exception!", e);
        } finally {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissDialogNoThrow(3);
                }
            });
        }
    }

    /**
     * Update timer on seekbar
     */
    public void updateProgressBar() {
        // Starts the loop after 100 ms, after which mUpdateTimeTask reschedules itself.
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Pauses refreshes while the user drags, so the loop does not move the thumb under the
        // finger.
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Converts the bar's progress into a position within the total duration, seeks the player
        // there, then restarts the refresh loop.
        mHandler.removeCallbacks(mUpdateTimeTask);
        int totalDuration = mPlayer.getDuration();
        int currentPosition = Utils.progressToTimer(seekBar.getProgress(), totalDuration);

        // forward or backward to certain seconds
        mPlayer.seekTo(currentPosition);

        // update timer progress again
        updateProgressBar();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromTouch) {}

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the refresh loop first so no later tick reads the player.
        if (mHandler != null) {
            mHandler.removeCallbacks(mUpdateTimeTask);
        }

        // Release runs on a Timer thread with zero delay so cleanAndRelease does not block the UI
        // thread; mPlayer is cleared afterwards even if release throws.
        new Timer()
            .schedule(
            new java.util.TimerTask() {
                @Override
                public void run() {
                    try {
                        if (mPlayer != null) {
                            mPlayer.cleanAndRelease();
                        }
                    }
                    catch (Exception e) {
                        BackupLog.log(Level.SEVERE, "Exception on destroy", e);
                    }
                    mPlayer = null;
                }
            }
            , 0
        );

        // Clears the drawable so the view no longer holds the bitmap.
        if (mImageDisplay != null) {
            try {
                mImageDisplay.get().setImageDrawable(null);
            }
            catch (Exception e) {
                BackupLog.log(Level.SEVERE, "Exception on destroy 2", e);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Calls finish after the default back handling.
        finish();
    }

    /**
     * For audio and video, re-applies the current view mode for the new orientation and sets
     * header and footer: landscape hides the header, portrait shows both.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mMediaType != DBconstans.MediaType.image) {
            if (mPlayer != null) {
                mPlayer.setViewMode(mPlayer.getViewMode(), newConfig.orientation);
            }
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                findViewById(R.id.player_header_bg).setVisibility(View.GONE);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                findViewById(R.id.player_footer_bg).setVisibility(View.VISIBLE);
                findViewById(R.id.player_header_bg).setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * A null builder is an error; the builder's dialog is built and shown directly only when its
     * id is below 1, so builders with a positive id are logged but not shown here.
     */
    public void showDialogNoThrow(BackupDialog.Builder builder) {
        if (builder == null) {
            throw new RuntimeException("BackupDialogBuilder must not be null");
        }

        BackupLog.log(Level.INFO, "showing dialog from builder [" + builder.getDialogType() + "]");

        int id = builder.getDialogID();

        if (id < 1) {
            builder.build(this).show();
        }
    }

    /**
     * Wrappers around the managed-dialog calls; dismissDialog, for one, throws when the id was
     * never shown, and these log such exceptions instead of passing them on, which lets callers
     * dismiss id 3 without checking.
     */
    public void showDialogNoThrow(int id) {
        try {
            super.showDialog(id);
        } catch (Exception e) {
            BackupLog.log(Level.SEVERE, "Show dialog throw", e);
        }
    }

    public void removeDialogNoThrow(int id) {
        try {
            super.removeDialog(id);
        } catch (Exception e) {
            BackupLog.log(Level.SEVERE, "Remove dialog throw", e);
        }
    }

    public void dismissDialogNoThrow(int id) {
        try {
            super.dismissDialog(id);
        } catch (Exception e) {
            BackupLog.log(Level.SEVERE, "Dismiss dialog throw", e);
        }
    }
}
