/*
 * Saves the user's selection of content types on the server as one bitmask under command 2. On a
 * valid response the mask becomes the stored backup selection in app properties and in the current
 * sync profile. It is copied to the restore selection when GProp.isToDuplicateStatesFromBackup is
 * set, then persisted. Each backup item's on or off state is then reported as an analytics event.
 */
package com.galravo.backup.Protocol;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.Protocol.GoogleAnalytics.Event;
import com.galravo.backup.Protocol.GoogleAnalytics.EventsMap;
import com.galravo.backup.Protocol.GoogleAnalytics.ITrackerTags;
import com.galravo.backup.Protocol.GoogleAnalytics.TrackerFactory;
import com.galravo.backup.Protocol.SyncProfile.ProfileItem;
import com.galravo.backup.network.HttpUrlConnectionWrapper;

import java.util.Collection;
import java.util.logging.Level;

public class SaveSettings extends AbstractTransaction implements ITrackerTags {
    /**
     * Both constructors overwrite this, so -1 is never sent.
     */
    private int itemsBitMask = -1;
    private DBconstans.BackupActionType backupActionType;

    public SaveSettings(AbstractTransaction.IConnection connection, DBconstans.BackupActionType backupActionType, int ItemsBitMask) {
            super("mobile/command.ashx", connection);
            itemsBitMask = ItemsBitMask;
            this.backupActionType = backupActionType;
    }

    /**
     * ORs each content type's bit into one mask; for example types with bits 1 and 4 give 5, and
     * an empty collection gives 0.
     */
    public SaveSettings(AbstractTransaction.IConnection connection, DBconstans.BackupActionType backupActionType, Collection<DBconstans.ContentType> itemsToSync) {
            super("mobile/command.ashx", connection);
            int sync_item  = 0;
        for (DBconstans.ContentType contentType:itemsToSync )
            {
                sync_item |= contentType.bitWise;
            }
            itemsBitMask = sync_item;
            this.backupActionType = backupActionType;
    }


    @Override
    public void prepareHeadersAndData(HttpUrlConnectionWrapper httpHelper) {
        super.prepareHeadersAndData(httpHelper);
        httpHelper.setQueryProperty("cmdID", "2");
        httpHelper.setQueryProperty("bpm", Integer.toString(itemsBitMask));
        // Logged in hex, so a mask of 26 appears as 1a.
        BackupLog.log(Level.INFO, "Saving settings [" + Integer.toHexString(itemsBitMask)+"]");
    }

    @Override
    public void postProcessingConnection(HttpUrlConnectionWrapper httpHelper) throws Exception {
        // For any other server response nothing is stored, persisted or reported.
        if(getServerResponse() == ServerResponse.VALID_RESPONCE){
            GProp.appProperties.selectedItemsBitMask_Backup = itemsBitMask;
            GProp.currentSyncProfile.setSelectionFlags(DBconstans.BackupActionType.Backup,itemsBitMask);
            if(GProp.isToDuplicateStatesFromBackup){
                GProp.appProperties.selectedItemsBitMask_Restore = itemsBitMask;
                GProp.currentSyncProfile.setSelectionFlags(DBconstans.BackupActionType.Restore,itemsBitMask);
            }
            GProp.WriteProperties();
            sendSettingsToAnalytics();
            BackupLog.log(Level.INFO, "Saving settings success");
        }
    }

    private void sendSettingsToAnalytics() {
        // CALENDAR, CONTACTS, SMS, PHOTO, VIDEO, AUDIO
        final EventsMap.Builder eventsMap = new EventsMap.Builder();
        // Each item in the current profile's backup selection yields one event named by its
        // content type, with on or off taken from isSelected. Content types outside the six cases
        // below are skipped.
        for (ProfileItem item : GProp.currentSyncProfile.getSelectedItems(DBconstans.BackupActionType.Backup)) {
            String name = null;
            switch (item.getContentType()) {
                case Contact:
                    name = "contacts";
                    break;
                case Meeting:
                    name = "meetings";
                    break;
                case SMS:
                    name = "sms";
                    break;
                case Image_File:
                    name = "image files";
                    break;
                case Audio_File:
                    name = "audio files";
                    break;
                case Video_File:
                    name = "video files";
                    break;
            }
            if (name != null) {
                eventsMap.add(new Event("Save settings", name, (item.isSelected()) ? "on" : "off", null));
            }
        }
        final EventsMap map = eventsMap.build();
        // Nothing is sent when no item produced an event.
        if (map.size() > 0) {
            TrackerFactory.getInstance(GProp.APPLICATION_CONTEXT).send(map);
        }
    }

}
