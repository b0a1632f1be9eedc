/*
 * Carries one item's sync bookkeeping: local and remote ids, a content hash, the pending action, a
 * synced flag, an optional media file path, and start and end dates used by meetings. All
 * constructors funnel into the full one, defaulting the path to null and both dates to -1, which
 * isInInterval treats as an open bound. Items are ordered by localID.
 */
package com.galravo.backup.AppData;

import com.galravo.backup.AppData.Vitems.VItem;

public class DbItem implements Comparable<DbItem> {
    protected long localID;
    protected long remoteID;
    protected long hash;
    /**
     * Starts true and no constructor changes it, so each new item carries the mark until
     * setDeleteMark(false) is called.
     */
    protected boolean deleteMark = true;
    protected DBconstans.ActionType action;
    protected boolean synced;

    // media file path
    protected String filePath = null;

    /**
     * -1 means no date. The VItem constructor fills both dates from a meeting body.
     */
    protected long sDate = -1;  //Start date , Meetings
    protected long eDate = -1;  //End date , Meetings


    public DbItem(long localID, long remoteID, long hash, DBconstans.ActionType action, boolean synced, String filePath, long sDate, long eDate) {
        this.localID = localID;
        this.remoteID = remoteID;
        this.filePath = filePath;
        this.hash = hash;
        this.action = action;
        this.synced = synced;
        this.sDate = sDate;
        this.eDate = eDate;
    }

    public DbItem(long localID, long remoteID, long hash, DBconstans.ActionType action, boolean synced) {
        this(localID, remoteID, hash, action, synced, null, -1, -1);
    }

    /**
     * Stores the string as filePath and sets localID to -1, for items identified by a file path
     * instead of a local id.
     */
    public DbItem(String fileID, long remoteID, long hash, DBconstans.ActionType action, boolean synced) {
        this(-1, remoteID, hash, action, synced, fileID, -1, -1);
    }


    public DbItem(VItem m) {
        this(m.getLocalID(), m.getRemoteID(), m.getHash(), m.getActionType(), m.isSynced(), m.getFileID(), -1, -1);
        // Dates stay -1 unless the body token is a VItem.Meeting, whose start and end dates are
        // then copied in through getTime.
        if (m.getBodyToken() instanceof VItem.Meeting) {
            VItem.Meeting meeting = (VItem.Meeting) m.getBodyToken();
            sDate = meeting.startDate.getTime();
            eDate = meeting.endDate.getTime();
        }
    }

    public void setActionType(DBconstans.ActionType type) {
        action = type;
    }

    public DBconstans.ActionType getActionType() {
        return action;
    }

    @Override
    public int compareTo(DbItem o) {
        // Maps the sign of the id difference to -1, 0 or 1, so sorting orders items by localID
        // alone. Two items with equal localID compare as equal whatever their other fields.
        long cRes = localID - o.localID;
        return (cRes == 0) ? 0 : (cRes < 0) ? -1 : 1;
    }

    public long getLocalID() {
        return localID;
    }

    public void setLocalID(long localID) {
        this.localID = localID;
    }

    public long getRemoteID() {
        return remoteID;
    }

    public void setRemoteID(long remoteID) {
        this.remoteID = remoteID;
    }

    public long getHash() {
        return hash;
    }

    public void setHash(long hash) {
        this.hash = hash;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public boolean isDeleteMark() {
        return deleteMark;
    }

    public void setDeleteMark(boolean deleteMark) {
        this.deleteMark = deleteMark;
    }

    public boolean getSynced() {
        return synced;
    }

    public String getFilePath() {
        // Returns an empty string in place of null.
        return (filePath == null) ? "" : filePath;
    }

    public void setFilePath(String fileID) {
        this.filePath = fileID;
    }

    public long getSDate() {
        return sDate;
    }

    public void setSDate(long date) {
        this.sDate = date;
    }

    public long getEDate() {
        return eDate;
    }

    public void setEDate(long date) {
        this.eDate = date;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        // Shows f_id when a non-empty path is set, otherwise l_id. In that case l_id is printed
        // twice.
        str.append("DbItem:\t").append((!(filePath == null || filePath.equals(""))) ? "f_id: " + getFilePath() : "l_id: " + getLocalID()).append(" r_id: ")
                .append(getRemoteID()).append(" l_id: ").append(getLocalID()).append(" hash: ").append(getHash())
                .append(" aType: ").append(getActionType().name()).append(" synced: ").append(getSynced());
        return str.toString();
    }

    /**
     * -1 on either bound means unbounded, and both bounds at -1 accept everything. With bounds
     * 100..200, an item 120..180 passes, 120 with no end passes, and 50..150 fails. With only the
     * minimum 100 set, 120..500 passes through the last clause.
     */
    public boolean isInInterval(long minDate, long maxDate) {
        return ((minDate == -1 && maxDate == -1) || (sDate >= minDate
                && eDate <= maxDate) || (eDate == -1 && sDate >= minDate)
                || (sDate == -1 && eDate <= maxDate)
                || (maxDate == -1 && sDate >= minDate));

    }
}
