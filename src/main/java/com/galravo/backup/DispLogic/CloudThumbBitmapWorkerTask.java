/*
 * Loads a cloud item's thumbnail into an ImageView off the UI thread and keeps it current while
 * the server is still preparing it. A Builder configures the task, and execute() starts it.
 * onPreExecute shows a placeholder and claims the view by storing the task as its tag.
 * doInBackground reads the local thumbnail cache or downloads the thumbnail. onPostExecute applies
 * the result only if the view's tag still matches, then may poll item status on a shared static
 * Timer and rebuild the task when the status changes. Tasks are matched by snapshot ID and item
 * ID, so the view's tag decides which task for an item is current.
 */
package com.galravo.backup.DispLogic;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.DBconstans.ContentType;
import com.galravo.backup.AppData.SnapShot.DB_Helper;
import com.galravo.backup.AppData.SnapShot.ItemInfo;
import com.galravo.backup.AppData.SnapShot.SnapItem;
import com.galravo.backup.AppData.SnapShot.SnapShotResponse;
import com.galravo.backup.Protocol.AbstractTransaction;
import com.galravo.backup.Protocol.SnapShot.GetItemInfoTransaction;
import com.galravo.backup.Protocol.SnapShot.GetThumbTransaction;
import com.galravo.backup.Protocol.SnapShot.ServerOperationStatus;
import com.galravo.backup.R;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

public class CloudThumbBitmapWorkerTask extends AsyncTask<Void, Void, Bitmap>
{
	private static final int REST_MIN_TIME = 0;
	private static final int REST_MAX_INCREMENT = 1000;

	/**
	 * Weak references let a recycled or destroyed view be collected while the task or its poll is
	 * still pending; each use must handle get() returning null.
	 */
	private final WeakReference<ImageView> mImageViewRef;
	private WeakReference<ImageView> mStatusViewRef;

	private final String mSnapshotID;
	private final SnapItem mSnapItem;

	private int mDefaultImageResourceID = R.drawable.ico_blank_thumb;

	private int mRequestingHeight = 128;
	private int mRequestingWidth = 128;

	/**
	 * -1 means the size is unknown, which skips the cache read; the cache is written only when the
	 * size is above 0, so a size of 0 is looked up but never stored.
	 */
	private long mFileSize = -1;

	/**
	 * Set only on tasks rebuilt by the poll; onPreExecute reads it once and then clears it.
	 */
	private boolean isToUpdate = false;

	private final Context mContext;

	private static int incrementer = 0;

	/**
	 * Shared by every task's poll; cancelAllBackgroundTasks swaps it for a new Timer, because a
	 * cancelled Timer cannot schedule again.
	 */
	private static Timer mTimerTasks = new Timer("GetItemsTimer");

	private CloudThumbBitmapWorkerTask(Context context, final ImageView imageView, String snapshotID, SnapItem snapItem)
	{
		super();

		if(snapItem.getTransCodeStatus() == ServerOperationStatus.BUSY || 
				snapItem.getThumbStatus() == ServerOperationStatus.BUSY)
			incrementer = (incrementer + REST_MAX_INCREMENT) % REST_MAX_INCREMENT;
		
		mContext = context;

		mImageViewRef = new WeakReference <ImageView> (imageView);

		mSnapshotID = snapshotID;

		mSnapItem = snapItem;
	}

	/**
	 * Chooses a placeholder icon by content type when no bitmap arrived. A video keeps the generic
	 * video icon while transcoding or thumbnailing is busy or complete, and shows the damaged icon
	 * only when neither is. Other types use the icon of the first app that can open the item, or
	 * the default image if no app can.
	 */
	private int resolveResourceIdFromSnapItem(SnapItem snapItem)
	{
		if(mSnapItem == null)
			return 	mDefaultImageResourceID;

		ContentType type = snapItem.getContentType();

		if(type == null)
			type = ContentType.File;

		int res = R.drawable.ico_blank_video_thumb;

		switch (type)
		{
		case Image_File:
			res = R.drawable.ico_blank_image_thumb;
			break;
		case Audio_File:
			res = R.drawable.ico_blank_audio_thumb;
			break;
		case Video_File:
			switch (snapItem.getTransCodeStatus()) {
			case BUSY:
			case COMPLETE:
				break;
			default:
				switch (snapItem.getThumbStatus()) {
				case BUSY:
				case COMPLETE:
					break;

				default:
					res = R.drawable.ico_blank_video_thumb_damaged;
					break;
				}
				break;
			}
			break;

		default:
			List<ResolveInfo> pkgAppsList = CloudActivity.getSupportedApplicationList(mContext, snapItem);
			res = (pkgAppsList.size() > 0) ? pkgAppsList.get(0).getIconResource() : mDefaultImageResourceID;
			break;
		}

		return res;
	}

	@Override
	protected void onPreExecute()
	{
		// The status view is optional; its reference is null unless the Builder set one.
		final  ImageView imageView = mImageViewRef.get();
		final ImageView statusView = (mStatusViewRef == null) ? null : mStatusViewRef.get();

		try {
			// A tag that is not a task throws ClassCastException, and a null view throws
			// NullPointerException; both are logged by the catch below and the task carries on.
			final CloudThumbBitmapWorkerTask taskRef = (CloudThumbBitmapWorkerTask) imageView.getTag();

			// On a fresh load, if the view already belongs to a task for the same item, this task
			// yields by cancelling itself and leaves the tag alone. A task for a different item
			// still running is cancelled. Rebuilt update tasks skip this so they can replace the
			// equal task that created them.
			if (imageView.getTag() != null  && !isToUpdate)
				if(this.equals(taskRef))
				{
					cancel(true);
					return;
				}
				else if(taskRef.getStatus() != Status.FINISHED)
					taskRef.cancel(true);
		}
		catch (Exception e) {
			BackupLog.log(Level.WARNING, "Processing cloudBitmapTask result with exception", e);
		}
		
		// Update tasks keep the current image and marker; only fresh loads reset to the
		// placeholder.
		if (!isToUpdate)
		{
			if (statusView != null) {
				// The marker appears only for videos, unless both transcoding and thumbnailing
				// failed.
				if(mSnapItem.getContentType() != ContentType.Video_File || 
						(mSnapItem.getTransCodeStatus() == ServerOperationStatus.FAILED && 
						mSnapItem.getThumbStatus() == ServerOperationStatus.FAILED))
					statusView.setVisibility(View.INVISIBLE);
				else
				{
					statusView.setVisibility(View.VISIBLE);
					statusView.setImageResource(mSnapItem.getTransCodeStatus().videoMarkerResourceId);
				}
			}

			imageView.setImageResource(mDefaultImageResourceID);
		}

		// Claims the view; onPostExecute and the poll compare against this tag to tell whether
		// they are still current.
		imageView.setTag(this);

		isToUpdate = false;
	}

	/**
	 * Proccessing the request to get the bitmap
	 */
	@Override
	protected Bitmap doInBackground(Void... aVoid)
	{
		// A task cancelled in onPreExecute still reaches here, so it stops before touching the
		// cache or network.
		if(isCancelled())
		{
			BackupLog.log(Level.WARNING, "Thumb loading task was canceled");
			return null;
		}

		if (mSnapItem.getThumbStatus() != ServerOperationStatus.COMPLETE)
			return null;

		// A one-element array lets the anonymous connection callback hand the bitmap back to this
		// method; the value returned is whatever onConnectionEnd stored by the time connect
		// returns.
		final Bitmap[] bOut = new Bitmap[] { null };

		// The cache lookup is serialized across all instances through the class lock.
		synchronized (CloudThumbBitmapWorkerTask.class) 
		{
			if(mFileSize != -1)
			{
				bOut[0] = DB_Helper.getInstance(mContext).getThumbnail(mSnapshotID,
						mSnapItem.getID(), mFileSize);

				if(bOut[0] != null)
					return bOut[0];
			}
		}

		// in case no in cache
		if (bOut[0] == null && mSnapItem.getThumbStatus() == ServerOperationStatus.COMPLETE)
		{
			try
			{
				final GetThumbTransaction transaction = new GetThumbTransaction(
						new AbstractTransaction.IConnection<GetThumbTransaction>() {

							@Override
							public void onConnectionStart(GetThumbTransaction tran) {

							}

							@Override
							public void onConnectionError(GetThumbTransaction tran, Exception error) {
								BackupLog.log(Level.WARNING, "Unable to load item thumbnail snapshotID " + mSnapshotID + " itemId "
										+ mSnapItem.getID(), error);
							}

							@Override
							public void onConnectionEnd(GetThumbTransaction tran) {
								bOut[0] = tran.getThumbBitmap();
								// Only a known positive file size is cached, recompressed as JPEG
								// at quality 75 and keyed by snapshot, item and size.
								if (bOut[0] != null && mFileSize > 0) {									
									ByteArrayOutputStream stream = new ByteArrayOutputStream();
									bOut[0].compress(Bitmap.CompressFormat.JPEG, 75, stream);

									DB_Helper.getInstance(mContext).putThumbnailExternal(mSnapshotID, mSnapItem.getID(), mFileSize, stream.toByteArray());
								}
							}

							@Override
							public void onConnectionAborted(GetThumbTransaction tran) {
								BackupLog.log(Level.WARNING, "Loading bitmap snapshotID " + mSnapshotID + " itemId "
										+ mSnapItem.getID() + " has been aborted");
							}
						}, mSnapshotID, mSnapItem.getID(), mRequestingHeight, mRequestingWidth);
				transaction.connect(false);
			}
			catch (Exception e)
			{
				BackupLog.log(Level.SEVERE, "Catching exception here!", e);
			}
		}

		return bOut[0];
	}

	/**
	 * Once the image is processed, associates it to the imageView
	 */
	@Override
	protected void onPostExecute(Bitmap bitmap)
	{
		// A cleared view or a tag now held by another item's task means the result is stale, so it
		// is discarded.
		if (mImageViewRef.get() != null) {
			CloudThumbBitmapWorkerTask mAsyncWTRef = (CloudThumbBitmapWorkerTask) mImageViewRef.get().getTag();

			if (!this.equals(mAsyncWTRef)) {
				this.cancel(true);
				return;
			}
		}
		else
		{
			this.cancel(true);
			return;
		}

		// The marker rule matches onPreExecute, re-applied because the item's statuses may have
		// changed through a poll.
		final ImageView statusView = (mStatusViewRef == null) ? null : mStatusViewRef.get();
		final  ImageView imageView = mImageViewRef.get();

		if (statusView != null) {
			if(mSnapItem.getContentType() != ContentType.Video_File || (mSnapItem.getThumbStatus() == ServerOperationStatus.FAILED && 
					mSnapItem.getTransCodeStatus() == ServerOperationStatus.FAILED))
				statusView.setVisibility(View.INVISIBLE);
			else
			{
				statusView.setVisibility(View.VISIBLE);
				statusView.setImageResource(mSnapItem.getTransCodeStatus().videoMarkerResourceId);
			}
		}

		if (imageView != null) {
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
			else {
				imageView.setImageResource(resolveResourceIdFromSnapItem(mSnapItem));
			}
		}

		// Polling starts when the thumb should exist but did not load, or when the server is still
		// busy. It runs every 1000 ms, starting at once while the server is busy and after 1000 ms
		// when a thumb that should exist did not load, which the poll then loads again.
		final boolean isThumbMissing = mSnapItem.getThumbStatus() == ServerOperationStatus.COMPLETE && bitmap == null;
		if (isThumbMissing ||
				mSnapItem.getTransCodeStatus() == ServerOperationStatus.BUSY || 
				mSnapItem.getThumbStatus() == ServerOperationStatus.BUSY)
		{
			// Created on the UI thread, where onPostExecute runs, so the rebuilt task below is
			// started from the UI thread as AsyncTask requires.
			final Handler handler = new Handler();

			mTimerTasks.schedule(new TimerTask() {
				@Override
				public void run() 
				{
					final ImageView polledView = mImageViewRef.get();
					// Each tick first checks that the view still exists and is still tagged with
					// this item's task, and otherwise stops only this TimerTask.
					if(polledView == null || 
							!CloudThumbBitmapWorkerTask.this.equals((CloudThumbBitmapWorkerTask)polledView.getTag())) 
					{
						this.cancel();
						return;
					}

					try
					{
						GetItemInfoTransaction trans = new GetItemInfoTransaction(mSnapshotID, mSnapItem.getID());
						if(mImageViewRef.get() == null || 
								!CloudThumbBitmapWorkerTask.this.equals((CloudThumbBitmapWorkerTask)mImageViewRef.get().getTag())) 
						{
							this.cancel();
							return;
						}

						ItemInfo itemInfo = trans.getItemInfo();
						// A rebuild fires when the server reports success and either status
						// differs from the cached item, or the thumb is now complete but this task
						// got no bitmap. For example, a thumb status going from BUSY to COMPLETE
						// updates mSnapItem and starts a new load.
						if(itemInfo.getStatus() == SnapShotResponse.Status.SUCCESS &&
								(itemInfo.getTranscodeStatus() != mSnapItem.getTransCodeStatus() ||
								itemInfo.getThumbStatus() != mSnapItem.getThumbStatus() ||
								(bitmap == null && itemInfo.getThumbStatus() == ServerOperationStatus.COMPLETE)))
						{
							mSnapItem.setTransCodeStatus(itemInfo.getTranscodeStatus());
							mSnapItem.setThumbStatus(itemInfo.getThumbStatus());

							handler.post(new Runnable() {
								public void run() {
									try {
										// The private Builder copies this task's settings, and
										// setUpdate(true) makes the new task replace this one
										// without a reset; a NullPointerException during the
										// rebuild is dropped.
										new CloudThumbBitmapWorkerTask.Builder(CloudThumbBitmapWorkerTask.this).setUpdate(true).execute();
									}catch (NullPointerException e) {
									}
								}
							});

							// The poll stops after the first status change or reload; the new task
							// polls again if still needed.
							this.cancel();
						}
					}
					catch (Exception e) {
						BackupLog.log(Level.WARNING, "Unable to get item statuses");
					}
				}
			}, isThumbMissing ? 1000 : 0, 1000);
		}
	}

	/**
	 * Identity is snapshot ID plus item ID, so two tasks for the same item are interchangeable in
	 * every tag check.
	 */
	@Override
	public boolean equals(Object other)
	{
		if(other instanceof CloudThumbBitmapWorkerTask)
		{
			CloudThumbBitmapWorkerTask ref = (CloudThumbBitmapWorkerTask)other;

			return (mSnapshotID.equals(ref.mSnapshotID) && mSnapItem.getID().equals(ref.mSnapItem.getID()));
		}
		else
			return false;
	}

	/**
	 * Clearing the tag before cancelling makes any running task or poll for the view see a
	 * mismatch and stop. Returns false when the tag held no task, because the cast or the cancel
	 * threw.
	 */
	private static boolean cancelWorkIfExist(ImageView imageView)
	{
		boolean res = true;

		try {
			CloudThumbBitmapWorkerTask mAsyncWT = (CloudThumbBitmapWorkerTask) imageView.getTag();
			imageView.setTag(null);
			mAsyncWT.cancel(true);
		}
		catch (Exception e) 
		{
			res = false;
		}

		return res;
	}

	/**
	 * Using this method instead of ImageView.SetImageResource method
	 * for canceling old tasks
	 * @param imageView	targeted image view to set resource
	 * @param resId		resource id of the image
	 */
	public static void setImageResource(final ImageView imageView, int resId) {
		if (imageView == null)
			return;

		cancelWorkIfExist(imageView);

		imageView.setImageResource(resId);
	}

	public static void setImageDrawable(ImageView imageView, Drawable drawable) {
		if (imageView == null)
			return;

		cancelWorkIfExist(imageView);

		imageView.setImageDrawable(drawable);
	}	

	public static void setImageBitmap(ImageView imageView, Bitmap thumbBitmap) {
		if (imageView == null)
			return;

		cancelWorkIfExist(imageView);

		imageView.setImageBitmap(thumbBitmap);
	}

	/**
	 * Stops every pending poll of every task at once, then installs a fresh Timer so later tasks
	 * can still schedule.
	 */
	public static void cancelAllBackgroundTasks()
	{
		mTimerTasks.cancel();
		mTimerTasks.purge();

		mTimerTasks = new Timer("GetItemsTimer");
	}

	public static class Builder
	{
		private final CloudThumbBitmapWorkerTask mTaskRef;

		/**
		 * Rebuilds a task from an existing one with the same view, item, sizes, default image and
		 * status view.
		 */
		private Builder(CloudThumbBitmapWorkerTask taskRef) throws NullPointerException
		{
			this( 		
					taskRef.mContext,
					taskRef.mImageViewRef.get(),
					taskRef.mSnapshotID,
					taskRef.mSnapItem
					);

			setDefaultImageResourceID(taskRef.mDefaultImageResourceID);
			setFileSize(taskRef.mFileSize);
			setRequestingImageHeight(taskRef.mRequestingHeight);
			setRequestingImageWidth(taskRef.mRequestingWidth);
			if (taskRef.mStatusViewRef != null)
				setStatusView(taskRef.mStatusViewRef.get());
		}

		public Builder(final Context context, final ImageView imageView, String snapshotID, SnapItem snapItem)
		{
			mTaskRef = new CloudThumbBitmapWorkerTask(context, imageView, snapshotID, snapItem);
		}

		public Builder setDefaultImageResourceID(int defaultImageResourceID) {
			mTaskRef.mDefaultImageResourceID = defaultImageResourceID;

			return this;
		}

		public Builder setFileSize(long fileSize) {
			mTaskRef.mFileSize = fileSize;

			return this;
		}

		public Builder setRequestingImageHeight(int requestingHeight) {
			mTaskRef.mRequestingHeight =  requestingHeight;

			return this;
		}

		public Builder setRequestingImageWidth(int requestingWidth) {
			mTaskRef.mRequestingWidth = requestingWidth;

			return this;
		}

		public Builder setStatusView(ImageView statusView) {
			mTaskRef.mStatusViewRef = new WeakReference <ImageView> (statusView);

			return this;
		}

		private Builder setUpdate(boolean toUpdate)
		{
			mTaskRef.isToUpdate = toUpdate;

			return this;
		}

		/**
		 * Errors from starting the task, such as executing an AsyncTask twice, are logged and the
		 * task is cancelled instead of being thrown to the caller.
		 */
		public void execute()
		{
			try {
				mTaskRef.execute();
			}
			catch (Exception e)
			{
				BackupLog.log(Level.SEVERE, "Unable to execute async bitmap work", e);
				mTaskRef.cancel(true);
			}
		}
	}
}
