/*
 * Plays the media at the path of the intent's data URI through a MediaPlayer drawing on a
 * SurfaceView. onCreate sets up the player and starts playback, and onDestroy releases it. Any
 * failure during setup is logged and closes the activity.
 */
package com.galravo.backup.DispLogic;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.R;

import java.io.IOException;
import java.util.logging.Level;

public class Image_Previewer extends AbstractActivity{
	private Bitmap bitmap = null;
	private MediaPlayer md = null;

	   
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    try{
			Intent mIntent = getIntent();
			Uri imageUri = mIntent.getData();
			setContentView(R.layout.image_previewer);

			md = new MediaPlayer();
			SurfaceView s = (SurfaceView)findViewById(R.id.surface_previewer);
			SurfaceHolder h = s.getHolder();
			try {
				// Only the URI's path is used, so the URI must name a local file; a null data URI
				// throws and is caught by the outer handler.
				md.setDataSource(imageUri.getPath());
				md.setDisplay(h);
				// prepare is synchronous and blocks the UI thread until the player is ready.
				md.prepare();
				// Fixes the surface buffer at 200 by 300 whatever the view's size.
				h.setFixedSize(200, 300);
				md.start();
				
			} catch (IOException e) {
				BackupLog.log(Level.SEVERE, "!!!!!", e);
				this.finish();
			}
			
	    }catch (Exception e) {
			BackupLog.log(Level.SEVERE, "Exception upon creation",e);
			this.finish();
		}
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		bitmap = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (md != null) {
			// Releasing frees the player's native resources; nulling the field keeps a later call
			// from releasing it twice.
			md.release();
			md = null;
		}
	}
}
