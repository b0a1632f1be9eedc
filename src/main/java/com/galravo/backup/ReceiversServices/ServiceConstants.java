package com.galravo.backup.ReceiversServices;

public interface ServiceConstants {

    String EXTRA_BACKUP_ACTION_TYPE = "EXTRA_BACKUP_ACTION_TYPE";
    String EXTRA_ITEMS_BIT_MASKS = "itemsBitwise";
    String EXTRA_WIPE_AND_LOCK = "wipe&Lock";
    String EXTRA_CONTENT_BACKUP_TYPE = "EXTRA_CONTENT_BACKUP_TYPE";
    String EXTRA_IS_FAST_BACKUP = "isFastBackup";
    String EXTRA_BACKUP_IS_AUTO = "isAutoRun";
    String EXTRA_USE_NOTIFICATION_BAR = "useNotificationBar";
    String EXTRA_BACKUP_IS_NORMAL_WAKEUP = "isNormalWakeup";
    String EXTRA_IS_BACKGROUND = "isBackground";
    int NOTIFICATION_ID = 1;
    String EXTRA_PUSH_SYNC_PROFILE = "EXTRA_PUSH_SYNC_PROFILE";
}
