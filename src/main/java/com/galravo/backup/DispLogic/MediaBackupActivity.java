package com.galravo.backup.DispLogic;

/**
 * The media backup screen of the profiles without the media grid: MediaBackup2Activity with the
 * list file selector, MediaFileSelectorActivity.
 */
public class MediaBackupActivity extends MediaBackup2Activity {

	@Override
	protected Class<?> getFileSelectorClass() {
		return MediaFileSelectorActivity.class;
	}
}
