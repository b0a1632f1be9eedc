/*
 * Shared constants for analytics values, labels, categories and actions, inherited by every
 * ITracker. Numeric values describe states and clicks, and the strings are the exact texts placed
 * in events. Groups use different casing and spacing, so values must be copied exactly.
 */
package com.galravo.backup.Protocol.GoogleAnalytics;

public interface ITrackerTags {

    long VALUE_TRUE = 1L;
    long VALUE_FALSE = 0L;

    /**
     * VALUE_ON is 0 and VALUE_OFF is 1, the reverse of VALUE_TRUE and VALUE_FALSE, so the two
     * pairs are not interchangeable.
     */
    long VALUE_ON = 0L;
    long VALUE_OFF = 1L;
    /**
     * Click kinds continue the numbering after ON and OFF, so the codes 0 to 4 in this group stay
     * distinct.
     */
    long VALUE_SINGLE_CLICK = 2L;
    long VALUE_DOUBLE_CLICK = 3L;
    long VALUE_LONG_CLICK = 4L;

    // Common labels.
    String LABEL_AUTO = "auto";
    String LABEL_BACKUP = "backup";
    String LABEL_BACKUP_MEDIA = "backup_media";
    String LABEL_CLOUD = "cloud";
    String LABEL_FIRST_RUN = "first run";
    String LABEL_MANUAL = "manual";
    String LABEL_EXPLORE = "explore";
    String LABEL_ON = "on";
    String LABEL_OFF = "off";
    String LABEL_RESTORE = "restore";
    String LABEL_RESTORE_MEDIA = "restore_media";
    String LABEL_SETTINGS = "settings";
    String LABEL_SIZE = "size";
    String LABEL_FIRST_TRY = "first try";
    String LABEL_NOT_FIRST_TRY = "not first try";
    String LABEL_BACKGROUND = "background";
    String LABEL_FOREGROUND = "foreground";
    String LABEL_UPGRADE_COS = "upgrade_cos";

    //Categories.
    String CATEGORY_UI = "ui";
    /**
     * Casing differs between categories ("ui" versus "Sync"), so match these strings exactly.
     */
    String CATEGORY_SYNC = "Sync";
    String CATEGORY_SAVE_SETTINGS = "Save settings";


    // Actions.
    String ACTION_BUTTON_PRESS = "button_pressed";
    String ACTION_COMPOUND_BUTTON_STATE = "compound_button_state_changed";
    String ACTION_LIST_ITEM = "list_item_pressed";

    /**
     * These action names are capitalised with spaces, unlike the lowercase snake-case UI actions
     * above.
     */
    String ACTION_BACKUP = "Backup";
    String ACTION_RESTORE = "Restore";
    String ACTION_MEDIA_BACKUP = "Media Backup";
    String ACTION_MEDIA_RESTORE = "Media Restore";

    String ACTION_SMS = "sms";
    String ACTION_MEETINGS = "meetings";
    String ACTION_CONTACTS = "contacts";
    String ACTION_AUDIO_FILES = "audio files";
    String ACTION_VIDEO_FILES = "video files";
    String ACTION_IMAGE_FILES = "image files";

}
