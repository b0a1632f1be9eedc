/*
 * Loads MediaStore thumbnails for image and video rows on AsyncTask background threads and keeps
 * decoded bitmaps in a soft-referenced cache keyed by file name. loadBitmap checks the cache
 * first. On a miss, loadThumbnail cancels any task already bound to the target ImageView, installs
 * an AsyncDrawable that shows a default resource image and links back to a new BitmapWorkerTask,
 * then runs that task. The task reads the stored thumbnail row, falls back to a MICRO_KIND
 * thumbnail, rotates images if asked, and caches the result. Back on the UI thread it sets the
 * bitmap only if the view still points to that same task.
 */
package com.galravo.backup.DispLogic;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.utils.Utils;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.logging.Level;

public class MediaThumbnailLoader {
/**
 * Soft references let the VM reclaim bitmaps under memory pressure; entries whose bitmap was
 * reclaimed are removed lazily in loadBitmap. Every access synchronizes on this map because worker
 * threads write to it.
 */
private final HashMap<String, SoftReference<Bitmap>> Cache = new HashMap<String, SoftReference<Bitmap>>();
	
	/**
	 * Source of the Resources and ContentResolver used here and by every BitmapWorkerTask, which,
	 * as an inner class, reads it directly.
	 */
	private Activity parentActivity = null;
	
	public MediaThumbnailLoader(Activity act) {
		parentActivity = act;
	}
	
	/**
	 * Drops every cached entry; bitmaps already set on views stay there. Any exception is
	 * swallowed.
	 */
	public void Clean() {
		try {
			synchronized (Cache) {
				Cache.clear();
			}
		}catch(Exception ex) {}
	}
	
	
	/**
	 * Finds the task bound to a view through its AsyncDrawable placeholder. Returns null for a
	 * null view, for a view showing any other drawable such as a finished bitmap, or when the
	 * weakly held task has been collected.
	 */
	private BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }
	
	/**
	 * Returns the cached bitmap, or null after starting an asynchronous load. On a hit the caller
	 * must set the bitmap on imgThumb itself; on a miss the placeholder and later the loaded
	 * bitmap are set for it. videoThumb may be null; on any hit it is shown, whatever isVideo is.
	 */
	public Bitmap loadBitmap(String fileName, long localID, ImageView imgThumb, ImageView videoThumb, int defImageResource, boolean isVideo, int rotation) {
		Bitmap bitmap = null;
		synchronized (Cache) {
			SoftReference<Bitmap> reference = Cache.get(fileName);
			if (reference != null) {
				bitmap = reference.get();
				// The collector cleared this reference, so the stale entry is dropped and the call
				// proceeds as a miss.
				if (bitmap == null) {
					reference.clear();
					Cache.remove(fileName);
				}
			}
		}
		
		if (bitmap == null) {
			loadThumbnail(fileName, localID, imgThumb, videoThumb, defImageResource, isVideo, rotation);
		}else {
			if(videoThumb != null)
				videoThumb.setVisibility(View.VISIBLE);
		}
    	
    	return bitmap;
    }
	
	private void loadThumbnail(String fileName, long localID, ImageView imgThumb, ImageView videoThumb, int defImageResource, boolean isVideo, int rotation) {
		// cancelPotentialWork returns true in every case, so a new task always starts here once
		// any earlier one on this view has been cancelled.
		if (cancelPotentialWork(fileName, imgThumb)) {
            Bitmap def = null;
            
            try {
            	// decodeResource returns null for non-bitmap resources such as XML drawables,
            	// hence the fallback that renders the Drawable. If both fail, def stays null and
            	// the placeholder shows nothing.
            	def = BitmapFactory.decodeResource(parentActivity.getResources(), defImageResource);
	            if(def == null) {
	            	def = Utils.drawableToBitmap(parentActivity.getResources().getDrawable(defImageResource));
	            }
            }catch(Exception e) {}
            
            BitmapWorkerTask worker = new BitmapWorkerTask(imgThumb, videoThumb);
            AsyncDrawable loader = new AsyncDrawable(parentActivity.getResources(), def, worker);
            // The placeholder must be on the view before execute so that onPostExecute and later
            // cancelPotentialWork can find this worker through the view.
            imgThumb.setImageDrawable(loader);
            // Arguments travel as strings and are parsed back in doInBackground in this order:
            // file name, id, video flag, rotation.
            worker.execute(fileName, localID + "", Boolean.toString(isVideo), Integer.toString(rotation));
        }
	}
	
	private boolean cancelPotentialWork(String fileName, ImageView imgThumb) {
        final BitmapWorkerTask worker = getBitmapWorkerTask(imgThumb);
        if (worker != null) {
            // cancel(true) may interrupt the background thread. The cancelThumbnailRequest calls
            // also ask MediaStore to stop building the pending thumbnail for that id, and their
            // failures are ignored.
            worker.cancel(true);
            if (worker.localID != -1) {
	        	try {
		        	if(worker.isVideo)
		        		MediaStore.Video.Thumbnails.cancelThumbnailRequest(parentActivity.getContentResolver(), worker.localID);
		        	else 
		        		MediaStore.Images.Thumbnails.cancelThumbnailRequest(parentActivity.getContentResolver(), worker.localID);
	        	}catch(Exception e) {}
            }
        }
        return true;
    }
	
	private String escape(String fileName) {
		fileName = fileName.replace("/", "-");
		return fileName.replace(".", "-");
	}
	
	
	
	
	/**
	 * Placeholder that shows the default bitmap and holds its worker weakly, so the binding from
	 * view to task does not keep a task alive.
	 */
	static class AsyncDrawable extends BitmapDrawable {

public AsyncDrawable(Resources res, Bitmap bmp, BitmapWorkerTask worker) {
	super(res, bmp);
	bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(worker);
}
private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

public BitmapWorkerTask getBitmapWorkerTask() {
	return bitmapWorkerTaskReference.get();
}
}
	
	/**
	 * Non-static so it can reach parentActivity and Cache. Views are held weakly, so a pending
	 * load does not keep a recycled or destroyed row alive.
	 */
	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private final WeakReference<ImageView> videoThumb;
		private String fileName;
		private long localID;
		private boolean isVideo = false;
		private int rotation = 0;
		
		public BitmapWorkerTask(ImageView imageView, ImageView videoThumb) {
			// Use a WeakReference to ensure the ImageView can be garbage collected
			imageViewReference = new WeakReference<ImageView>(imageView);
			this.videoThumb = new WeakReference<ImageView>(videoThumb);
	    }
		
		public BitmapWorkerTask(ImageView imageView) {
			this(imageView, null);
	    }
		
		/**
		 * Looks up the stored thumbnail row for the id in the image or video thumbnail table,
		 * takes the lowest _id, and decodes the file at its DATA path with Utils.makeBitmap.
		 * Returns null when there is no row, the path is empty, or any step throws; the cursor is
		 * closed in every case.
		 */
		private Bitmap getThumbBitmap(ContentResolver cr, long localID, boolean isVideo) {
			Bitmap img = null;
			
			String selection = (isVideo ? MediaStore.Video.Thumbnails.VIDEO_ID : MediaStore.Images.Thumbnails.IMAGE_ID) + "=" + localID;
			Cursor cursor = null;
			
			try {
				cursor = cr.query(isVideo ? MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI : MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null, selection, null, "_id ASC");
				if(cursor.moveToFirst()) {
					String uri = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
					if(uri != null && uri.length() > 0) {
						img = Utils.makeBitmap(16384, Uri.parse("file://" + uri), cr);
					}
				}
			}catch(Exception e) {
			}finally {
				if(cursor != null) {
					cursor.close();
				}
			}
			return img;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// params: file name, local id, is video, rotation
			Bitmap img = null;
			fileName = params[0];
			localID = Long.parseLong(params[1]);
			isVideo = Boolean.parseBoolean(params[2]);
			rotation = Integer.parseInt(params[3]);
			
			 try {
				 ContentResolver contentResolver = parentActivity.getContentResolver();
				 // Stops before any query if the load was cancelled or the target view has been
				 // collected.
				 if(isCancelled() || imageViewReference.get() == null) {
		            	return null;
		            } 
				//try to load thumbnail of requested resolution
				 if(isVideo) {
					 img = getThumbBitmap(contentResolver, localID, true);
					 if(img == null) {
						 // The fallback asks MediaStore for a MICRO_KIND thumbnail, which may
						 // block this background thread while one is generated.
						 img = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, localID, MediaStore.Video.Thumbnails.MICRO_KIND, null);
					 }
				 }else { 
					 img = getThumbBitmap(contentResolver, localID, false);
					 if(img == null) {
						 img = MediaStore.Images.Thumbnails.getThumbnail(parentActivity.getContentResolver(), localID, MediaStore.Images.Thumbnails.MICRO_KIND, null);
					 }
					 // Rotation is applied to images only; video thumbnails are cached as
					 // returned.
					 if(img != null && rotation != 0) {
						 img = Utils.rotate(img, rotation);
					 }
				 }
				 if(img != null) {
					 synchronized (Cache) {
						 // The bitmap is cached even if the view has since moved on, so a later
						 // loadBitmap for the same file hits.
						 Cache.put(fileName, new SoftReference<Bitmap>(img));
					 }
				 }
			 }catch(Exception e) {
				 BackupLog.log(Level.SEVERE, "Unable to get thumbnail", e);
			 }
		    return img;
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
		    if (isCancelled()) {
		        bitmap = null;
		    }
		    
		    if(imageViewReference != null && bitmap != null) {
		    	final ImageView imageView = imageViewReference.get();
		    	final BitmapWorkerTask worker = getBitmapWorkerTask(imageView);
		    	// The identity check stops a late result from overwriting a view that has since
		    	// been bound to a newer task, as happens when list rows are recycled.
		    	if (this == worker && imageView != null) {
		    		imageView.setImageBitmap(bitmap);
		        }
		    	if(videoThumb.get() != null) {
		    		videoThumb.get().setVisibility(View.VISIBLE);
		    	}
		    }else {
		    	// With no bitmap to show, the video overlay is hidden.
		    	if(videoThumb.get() != null) {
		    		videoThumb.get().setVisibility(View.GONE);
		    	}
		    }
		}
	}
}
