package com.galravo.backup.DispLogic;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.DBconstans.ContentType;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;
import java.util.logging.Level;

import org.xmlpull.v1.XmlPullParser;

/**
 * The rows of the media backup screen, one per media content type, with that type's title and
 * icon. Like MainListAdapter.MenuOption, isEnabled and position come from the config
 * (mediaBackupMenuOptions) and are shared process-wide.
 */
public enum MediaBackupMenuOption {
	IMAGES(ContentType.Image_File, true, 100), AUDIO(ContentType.Audio_File, true, 101), VIDEO(ContentType.Video_File, true, 102);

	public final ContentType contentType;
	public final int stringResourceId, iconResourceId;
	public boolean isEnabled;
	/**
	 * Sort key. The defaults keep declaration order; XDeSerialize sets the attribute's index, so
	 * options named in the XML sort ahead of the others.
	 */
	public int position;

	MediaBackupMenuOption(ContentType contentType, boolean isEnabled, int position) {
		this.contentType = contentType;
		this.stringResourceId = contentType.strRId;
		this.iconResourceId = contentType.imageRId;
		this.isEnabled = isEnabled;
		this.position = position;
	}

	/**
	 * Reads the attributes imagesEnabled, audioEnabled and videoEnabled of the current tag, then
	 * rebuilds MediaBackup2Adapter's list, which was composed from the defaults at class load.
	 */
	public static void XDeSerialize(XmlPullParser parser) {
		String att = null, attVal = null;
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			try {
				att = parser.getAttributeName(i);
				attVal = parser.getAttributeValue(i);

				if (att.equals("imagesEnabled")) {IMAGES.isEnabled = Boolean.parseBoolean(attVal); IMAGES.position = i;}

				if (att.equals("audioEnabled")) {AUDIO.isEnabled = Boolean.parseBoolean(attVal); AUDIO.position = i;}

				if (att.equals("videoEnabled")) {VIDEO.isEnabled = Boolean.parseBoolean(attVal); VIDEO.position = i;}
			} catch (final Exception e) {
				BackupLog.log(Level.SEVERE, MediaBackupMenuOption.class, "XDeSerialize", "Unable to DeSerialize attribute: " + att + " value: " + attVal, e);
			}
		}
		composeMenuOptionVector(MediaBackup2Adapter.menuOptions);
	}

	/**
	 * Clears the list and refills it with the enabled options in ascending position.
	 */
	public static void composeMenuOptionVector(Vector<MediaBackupMenuOption> menuOptions) {
		menuOptions.clear();
		for (final MediaBackupMenuOption mo : values()) {
			if (mo.isEnabled) menuOptions.add(mo);
		}
		Collections.sort(menuOptions, new Comparator<MediaBackupMenuOption>() {
			@Override
			public int compare(final MediaBackupMenuOption m1, final MediaBackupMenuOption m2) {
				return m1.position - m2.position;
			}
		});
	}
}
