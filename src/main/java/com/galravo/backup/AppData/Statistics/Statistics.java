/*
 * Groups three per-content-type collections: monitor counts, upload transfers and download
 * transfers. Upload totals are derived either from monitor results or from item selections.
 * Collections are found by their element class. The upload File slot collects the totals of every
 * content type sharing a bit with File. Reports append the server free space read from the
 * application properties.
 */
package com.galravo.backup.AppData.Statistics;

import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.AppData.Vitems.VItemCollection;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.Protocol.SyncProfile.ProfileItem;
import com.galravo.backup.Protocol.SyncProfile.SyncProfile;
import com.galravo.backup.utils.Utils2;

import java.util.Vector;

public class Statistics {
    private StatCollection[] statCollections = new StatCollection[3];

    public Statistics(int length) {
        statCollections[0] = new StatCollection<MonitorStat>(MonitorStat.class, length);
        statCollections[1] = new StatCollection<UploadStat>(UploadStat.class, length);
        statCollections[2] = new StatCollection<DownloadStat>(DownloadStat.class, length);
    }

    /**
     * Same report as toString, but with a newline after each collection and a labelled free-space
     * line.
     */
    public String toSting() {
        StringBuilder sb = new StringBuilder();
        for (StatCollection sc : statCollections) {
            sb.append(sc.toString());
            sb.append("\n");
        }
        sb.append("Size left: " + Utils2.formatSize(GProp.appProperties.getServerFreeSpace()));
        return sb.toString();
    }

    /**
     * A linear search by exact class equality, so an unknown class returns null.
     */
    public StatCollection getStatCollection(Class<? extends AbstractStat> clazz) {
        for (StatCollection sc : statCollections) {
            if (sc.getElementClass().equals(clazz))
                return sc;
        }
        return null;
    }

    /**
     * For each profile item: with 3 inserts, 2 updates and 1 delete, and only Insert and Delete
     * enabled, the upload total becomes 4. An item not valid for sync sets 0, which
     * setTotalItemsCount raises to the current progress.
     */
    public void setUploadTotalsByMonitor(SyncProfile profile, DBconstans.BackupActionType type) {
        for (ProfileItem profileItem : profile.getAllItems(type)) {
            DBconstans.ContentType contentType = profileItem.getContentType();
            MonitorStat monitorStat = (MonitorStat) getStatCollection(MonitorStat.class).getStat(contentType);
            UploadStat uploadStat = (UploadStat) getStatCollection(UploadStat.class).getStat(contentType);
            int uTotal = 0;
            if (profileItem.isValidForSync()) {
                if (profileItem.isItemStateOn(DBconstans.ActionType.Insert))
                uTotal += monitorStat.insertCounter;
                if (profileItem.isItemStateOn(DBconstans.ActionType.Update))
                    uTotal += monitorStat.updateCounter;
                if (profileItem.isItemStateOn(DBconstans.ActionType.Delete))
                    uTotal += monitorStat.deleteCounter;
            }
            uploadStat.setTotalItemsCount(uTotal);
            if((contentType.bitWise & DBconstans.ContentType.File.bitWise)!=0)
                getStatCollection(UploadStat.class).getStat(DBconstans.ContentType.File).addTotalProgressCount(uploadStat.getTotalItemsCount());
        }

    }

    /**
     * Without a profile, each upload total becomes the monitor's processed count of inserts,
     * updates and deletes, which leaves out unchanged items. Slots that are null in either
     * collection are skipped.
     */
    public void setUploadTotalsByMonitor() {
        StatCollection monitorStats = getStatCollection(MonitorStat.class);
        StatCollection uploadStats = getStatCollection(UploadStat.class);
        for (int i = 0; i < monitorStats.length(); i++) {
            if (monitorStats.stats[i] != null && uploadStats.stats[i] != null)
                uploadStats.stats[i].setTotalItemsCount(monitorStats.stats[i].getProcessedItemsCount());
        }
    }

    /**
     * Sets each preferred type's total to its selected count. File-like types also add that count
     * to the File slot, so collections with 3 and 4 selected add 7 there.
     */
    public void setUploadTotalsBySelection(Vector<VItemCollection> vItemCollectionsList) {
        StatCollection<UploadStat> uploadStats = getStatCollection(UploadStat.class);
        for(VItemCollection vc : vItemCollectionsList){
            uploadStats.getStat(vc.getCollectionPreferredType()).setTotalItemsCount(vc.getSelectedItemCount());
            if((vc.getCollectionPreferredType().bitWise & DBconstans.ContentType.File.bitWise)!=0)
                uploadStats.getStat(DBconstans.ContentType.File).addTotalProgressCount(vc.getSelectedItemCount());
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (StatCollection sc : statCollections) {
            sb.append(sc.toString());
        }
        sb.append(Utils2.formatSize(GProp.appProperties.getServerFreeSpace()));
        return sb.toString();
    }

    static public void main(String[] args) {
    }
}
