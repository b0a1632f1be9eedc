/*
 * Keeps a profile's per-content settings as a two-dimensional grid of ProfileItem objects, with
 * one row per profile action type (indexed by its ordinal) and one column per profile content
 * type. The grid can be filled from maps, from XML read with a pull parser, from preset items, or
 * from packed 64-bit state words. It can also be packed back into such words. In a packed word
 * each content type owns a 4-bit field at its shifts offset, and the bits above 60 carry the
 * action and operation type. Nearly every accessor first passes the action through
 * alignBackupActionType, so MediaBackup reads and writes the Backup row.
 */
package com.galravo.backup.Protocol.SyncProfile;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.AppData.DBconstans.ActionType;
import com.galravo.backup.AppData.DBconstans.BackupActionType;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class SyncProfile implements Serializable {
    public static String XmlTAG = "profile";
    /**
     * Rows are indexed by BackupActionType.ordinal(), not by position in this array, so every
     * action used with the grid must have an ordinal below this array's length.
     */
    private static final DBconstans.BackupActionType[] syncActions = DBconstans.BackupActionType.getProfileContentTypes();
    private static final DBconstans.ContentType[] contentTypes = DBconstans.ContentType.getProfileContentTypes();
    private DBconstans.OpType operationType;
    private DBconstans.PimType pimType;
    @SuppressWarnings("unused")
	private int selectedItemsBitMask;
    /**
     * Cells start out null. Only the fillEmptyProfile constructor, setAllProfiles, the compose
     * methods and the setProfileItem overloads fill them. Most readers dereference cells without a
     * null check.
     */
    private ProfileItem[][] profileItems = new ProfileItem[syncActions.length][contentTypes.length];

    /**
     * The complement already turns on every bit except those of Selected, so each entry is all
     * ones apart from Selected's bits. The ORed Insert, Update and Delete flags change the result
     * only if they share bits with Selected.
     */
    public static long defaultItemState[] = {
            ~ActionType.Selected.bitWise | ActionType.Insert.bitWise | ActionType.Update.bitWise | ActionType.Delete.bitWise,
            ~ActionType.Selected.bitWise | ActionType.Insert.bitWise | ActionType.Update.bitWise | ActionType.Delete.bitWise};
    public static DBconstans.SyncDirection defaultSyncDirection = DBconstans.SyncDirection.SYNC_TWO_WAY;

    /**
     * Leaves the grid empty. Callers such as composeProfile and composeFullProfile must fill every
     * cell before any accessor runs.
     */
    private SyncProfile() {
        this.operationType = DBconstans.OpType.MANUAL; //default type of operation
        this.pimType = DBconstans.PimType.PIM_ALL; //defaulst PIM type
    }

    /**
     * With true, every cell gets a blank item with state 0 and direction NOT_DEFINED, so later
     * setters such as those in XDeSerialize never meet a null cell. With false, the grid stays
     * null-filled.
     */
    protected SyncProfile(boolean fillEmptyProfile) {
        this.operationType = DBconstans.OpType.MANUAL;
        this.pimType = DBconstans.PimType.PIM_ALL; //defaulst PIM type
        if (!fillEmptyProfile) return;
        for (DBconstans.BackupActionType actionType : syncActions) {
            for (DBconstans.ContentType type : contentTypes) {
                this.profileItems[actionType.ordinal()][type.ordinal()] = new ProfileItem(type
                        , 0L, DBconstans.SyncDirection.NOT_DEFINED);
            }
        }
    }

    /**
     * The array is indexed by action ordinal, and each map supplies the items for that row.
     */
    public SyncProfile(HashMap<DBconstans.ContentType, ProfileItem>[] profiles) { 
        this();
        this.setAllProfiles(profiles);        
    }

    public SyncProfile(HashMap<DBconstans.ContentType, ProfileItem>[] profiles, DBconstans.OpType opType) {
        this();
        this.setAllProfiles(profiles);
        this.setOperationType(opType);
    }

    protected SyncProfile(DBconstans.OpType opType) {
        this();
        this.setOperationType(opType);
    }
    
    public DBconstans.OpType getOperationType() {
        return operationType;
    }

    public void setOperationType(DBconstans.OpType opType) {
        this.operationType = opType;
    }

    /**
     * profiles needs a non-null map at the ordinal of every profile action, or this throws. Absent
     * entries become blank items. setProfileItem replaces any supplied File item with a blank one.
     */
    public void setAllProfiles(HashMap<DBconstans.ContentType, ProfileItem>[] profiles){
         for (DBconstans.BackupActionType type : syncActions) {
            for (DBconstans.ContentType cType: contentTypes){
                ProfileItem item = profiles[type.ordinal()].get(cType);
                if (item != null) setProfileItem(cType, type, item);
                else setProfileItem(cType, type, new ProfileItem());
            }
        }
    }

    /**
     * Compose global profile
     * @param profileStates
     * @throws ProfileException
     */
    public void setProfileStates(long profileStates) throws ProfileException {
        // The shift keeps the top 4 bits, sign-extended when bit 63 is set. Backup is tested
        // before Restore, so a word with both bits set is treated as Backup.
        long actionType = profileStates >> 60;
        if ((actionType & DBconstans.BackupActionType.Backup.bitWise) != 0L)
            this.setProfileStates(profileStates, DBconstans.BackupActionType.Backup);
        else if ((actionType & DBconstans.BackupActionType.Restore.bitWise) != 0L)
            this.setProfileStates(profileStates, DBconstans.BackupActionType.Restore);
        else throw new ProfileException("Action type " + actionType + " is not supported");
    }



    /**
     * Uses the same decoding as setProfileStates, but returns null instead of throwing when
     * neither bit is present.
     */
    public static DBconstans.BackupActionType getActionType(long profile) {
        long actionType = profile >> 60;
        if ((actionType & DBconstans.BackupActionType.Backup.bitWise) != 0L)
            return DBconstans.BackupActionType.Backup;
        else if ((actionType & DBconstans.BackupActionType.Restore.bitWise) != 0L)
            return DBconstans.BackupActionType.Restore;
        else return null;
    }


    /**
     * Compose profile for provided action type
     * @param profileStates long bitmask for profile
     * @param actionType BackupActionType
     */
    public void setProfileStates(long profileStates, DBconstans.BackupActionType actionType) {

        actionType = alignBackupActionType(actionType);

        for (DBconstans.ContentType type : contentTypes) {
            // Each type's 4-bit field is moved down to bit 0. Its 8 bit is the enabled flag, and
            // the whole field becomes the item states. For example, a field of 0xA gives enabled
            // true and states 0xA, while 0x7 gives enabled false. The row's cells must already
            // exist.
            this.profileItems[actionType.ordinal()][type.ordinal()].setEnabled(((profileStates >> type.shifts) & 8L) != 0L);
            this.profileItems[actionType.ordinal()][type.ordinal()].setItemStates((profileStates >> type.shifts) & 0xfL);
        }
    }



    /**
     * And current profile with given parameter
     * @param profileStates long bitmask for profile
     * @param actionType BackupActionType
     */
    public void andProfileStates(long profileStates, DBconstans.BackupActionType actionType) {
        actionType = alignBackupActionType(actionType);

        for (DBconstans.ContentType type : contentTypes) {
            // Only narrows the existing states: each item keeps just the bits that are also set in
            // its own 4-bit field of profileStates.
            this.profileItems[actionType.ordinal()][type.ordinal()].andItemStates((profileStates >> type.shifts) & 0xfL);
        }
    }

    /**
     * Set profile item for provided action type and content
     * @param cType ContentType
     * @param actionType BackupActionType
     * @param pItemValue ProfileItem
     */
    public void setProfileItem(DBconstans.ContentType cType, DBconstans.BackupActionType actionType, ProfileItem pItemValue) {
        // The passed item is stamped with cType even when it is then discarded. For File a fresh
        // blank item is stored instead, because getProfileItem builds File on demand from the
        // image, audio and video cells.
        pItemValue.contentType = cType;
        actionType = alignBackupActionType(actionType);
        this.profileItems[actionType.ordinal()][cType.ordinal()] = (cType == DBconstans.ContentType.File) ? new ProfileItem() : pItemValue;
    }


    /**
     * Set profile item for contentTypes[capacity] index
     * @param capacity - base on capacity of contentTypes
     * @param actionType BackupActionType
     * @param pItemValue ProfileItem
     */

    public void setProfileItem(int capacity, DBconstans.BackupActionType actionType, ProfileItem pItemValue) {
        actionType = alignBackupActionType(actionType);
        // The column index decides the content type stored on the item, so index and type cannot
        // disagree. Unlike the ContentType overload, File gets no special handling here.
        pItemValue.contentType = contentTypes[capacity];
        this.profileItems[actionType.ordinal()][capacity] = pItemValue;
    }

     /**
     * Compose and retrieve requested ContentType and related it's permissions values
     * @param cType ContentType
     * @param actionType BackupActionType
     * @return ProfileItem
     */
    public ProfileItem getProfileItem(DBconstans.ContentType cType, DBconstans.BackupActionType actionType) {
        actionType = alignBackupActionType(actionType);
        ProfileItem rval;
        // Every non-File type returns the stored object itself, so changes made by the caller go
        // straight into the profile.
        if (cType != DBconstans.ContentType.File)
            rval = this.profileItems[actionType.ordinal()][cType.ordinal()];
        else {
            long states;
            try {
                // Each media item's raw states sit at its own field offset, so the unsigned shift
                // brings them down to bit 0 before they are ORed. For example, image 0x3 and audio
                // 0x8 give File states 0xB.
                long iFileState = this.profileItems[actionType.ordinal()][DBconstans.ContentType.Image_File.ordinal()].getRawItemStates() >>> DBconstans.ContentType.Image_File.shifts;
                long aFileState = this.profileItems[actionType.ordinal()][DBconstans.ContentType.Audio_File.ordinal()].getRawItemStates() >>> DBconstans.ContentType.Audio_File.shifts;
                long vFileState = this.profileItems[actionType.ordinal()][DBconstans.ContentType.Video_File.ordinal()].getRawItemStates() >>> DBconstans.ContentType.Video_File.shifts;
                states = iFileState | aFileState | vFileState;
                // The returned item is a new object on every call. Changes made to it are not
                // stored in the grid.
                rval = new ProfileItem(states, DBconstans.SyncDirection.SYNC_TWO_WAY.bitWise, DBconstans.ContentType.File);
            } catch (ProfileException e) {
                // A ProfileException from any media cell is logged, and the caller gets null
                // rather than an exception.
                rval = null;
                BackupLog.log(Level.SEVERE, "Unable to compose File profile", e);
            }
        }
        return rval;
    }


    /**
     * Retrieve ProfileItem based on content type ordinal, such as contentTypes[capacity]
     * @param capacity - based on capicity of contentTypes
     * @param actionType BackupActionType
     * @return ProfileItem
     */
    public ProfileItem getProfileItem(int capacity, DBconstans.BackupActionType actionType) {
        actionType = alignBackupActionType(actionType);
		// Returns the live stored item with no bounds or null check. XDeSerialize relies on this
		// to edit cells in place.
		return this.profileItems[actionType.ordinal()][capacity];
    }


    /**
     * Retrieve vector of all profile items for the action type
     * @param actionType BackupActionType
     * @return Vector containing ProfileItem
     */
    public Vector<ProfileItem> getSelectedItems(DBconstans.BackupActionType actionType) {
        actionType = alignBackupActionType(actionType);
        Vector<ProfileItem> rval = new Vector<ProfileItem>(contentTypes.length);
        // Every cell of the row is copied in content-type order, nulls included. No filtering by
        // selection happens here.
        for (ProfileItem item : this.profileItems[actionType.ordinal()]) {
            rval.addElement(item);
        }
        return rval;
    }

    /**
     * Retrieve all visible items for specified op type, sorted by priority
     */
    public Vector<ProfileItem> getVisibleItems(DBconstans.BackupActionType actionType) {
        actionType = alignBackupActionType(actionType);
        Vector<ProfileItem> rval = new Vector<ProfileItem>(contentTypes.length);
        // Null cells are skipped, and only items reporting isVisible are kept.
        for (ProfileItem item : this.profileItems[actionType.ordinal()]) {
            if (item == null) {
                continue;
            }
            if (item.isVisible()) {
                rval.addElement(item);
            }
        }

        // Sorts by ascending priority. Collections.sort is stable, so items with equal priority
        // keep their content-type order.
        Collections.sort(
            rval,
            new Comparator<ProfileItem>() {
                @Override
                public int compare(ProfileItem o1, ProfileItem o2) {
                    int order = 0;
                    int p1 = o1 == null? 0 : o1.getPriority();
                    int p2 = o2 == null? 0 : o2.getPriority();
                    if (p1 > p2) {
                        order = 1;
                    } else if (p1 != p2) {
                        order = -1;
                    }
                    return order;
                }
            }
        );
        
        return rval;
    }

    public Vector<ProfileItem> getEnabledItems(DBconstans.BackupActionType actionType) {
        actionType = alignBackupActionType(actionType);
        Vector<ProfileItem> rval = new Vector<ProfileItem>(contentTypes.length);
        // Same walk as getVisibleItems, but filtered on isEnabled and left in content-type order.
        for (ProfileItem item : this.profileItems[actionType.ordinal()]) {
            if (item == null) {
                continue;
            }
            if (item.isEnabled()) {
                rval.addElement(item);
            }
        }
        return rval;
    }

    public boolean isItemEnabled(DBconstans.BackupActionType actionType, DBconstans.ContentType contentType) {
        // Scans only the enabled items of the aligned row and returns true on the first one whose
        // content type matches.
        for (ProfileItem item: getEnabledItems(actionType))
            if (item.contentType == contentType && item.isEnabled())
                return true;
        return false;
    }

    /**
     * Retrieve all content types for the action method
     * @param actionType BackupActionType
     * @return Vector containing ProfileItem
     */
    public Vector<ProfileItem> getAllItems(DBconstans.BackupActionType actionType) {
        actionType = alignBackupActionType(actionType);
        Vector<ProfileItem> rval = new Vector<ProfileItem>(contentTypes.length);
        for (ProfileItem item : this.profileItems[actionType.ordinal()]) {
            rval.addElement(item);
        }
        return rval;
    }

    /**
     * Set selection flags to SyncProfile
     * @param actionType BackupActionType
     */
    public void setSelectionFlags(DBconstans.BackupActionType actionType, int selectFlags) {
        actionType = alignBackupActionType(actionType);
        for (int i = 0; i < contentTypes.length; i++) {
            // A cell is selected only when all of its content type's bits are present in
            // selectFlags. For example, type bits 0x4 with flags 0x6 select it, and with flags 0x2
            // they clear it.
            this.profileItems[actionType.ordinal()][i].setSelected((contentTypes[i].bitWise & selectFlags) == contentTypes[i].bitWise);
        }
    }

    public long getRawItemStates(DBconstans.BackupActionType actionType) throws ProfileException {
        DBconstans.ContentType cType = null;
        // Operation and action bits are shifted into the same top field and ORed. composeProfile
        // later separates them with each enum's bit mask.
        long opTypeVal = operationType.bitWise << 60;
        long actionTypeVal = actionType.bitWise << 60;
        long rval = opTypeVal | actionTypeVal;
        // Alignment happens after the top bits are built, so MediaBackup keeps its own action bits
        // while its item states come from the Backup row.
        actionType = alignBackupActionType(actionType);
        try {
            for (DBconstans.ContentType contentType : contentTypes) {
                cType = contentType;
                rval |= this.profileItems[actionType.ordinal()][cType.ordinal()].getRawItemStates();
            }
        } catch (NullPointerException e) {
            // A null cell is reported with the action and content type that were being read when
            // it failed.
            throw new NullPointerException("ProfileName item BackupActionType="
                    + actionType + " ContentType=" + cType + " is NULL");
        }
        return rval;
    }

    public long getRawSyncStates(DBconstans.BackupActionType actionType) throws ProfileException {
        DBconstans.ContentType cType = null;
        long opTypeVal = operationType.bitWise << 60;
        long actionTypeVal = actionType.bitWise << 60;
        long rval = opTypeVal | actionTypeVal;
        actionType = alignBackupActionType(actionType);
        for (DBconstans.ContentType contentType : contentTypes) {
            cType = contentType;
            // Mirrors getRawItemStates but ORs each cell's packed sync direction. A null cell here
            // raises a plain NullPointerException.
            rval |= this.profileItems[actionType.ordinal()][cType.ordinal()].getRawSyncDirection();
        }
        return rval;
    }

    public int getRawSelectedItems(DBconstans.BackupActionType actionType) {
        int rval = 0;
        actionType = alignBackupActionType(actionType);
        for (ProfileItem item : this.profileItems[actionType.ordinal()]) {
            // Builds the content-type bit mask of selected items, for example Contact | Meeting
            // when just those two are selected.
            rval |= (item.isSelected() ? item.contentType.bitWise : 0);
        }
        return rval;
    }

    public int getRawSyncValidItems(DBconstans.BackupActionType actionType) {
        int rval = 0;
        // Indexes the row by the given action's ordinal without the MediaBackup redirect.
        for (ProfileItem item : this.profileItems[actionType.ordinal()]) {
            rval |= (item.isValidForSync() ? item.contentType.bitWise : 0);
        }
        return rval;
    }

    public void setRawSelectedItems(DBconstans.BackupActionType actionType, int selected) {
        for (ProfileItem item : this.profileItems[actionType.ordinal()]) {
            // Any overlap between the type's bits and selected marks the cell selected, unlike
            // setSelectionFlags, which needs all of the bits.
            item.setSelected((item.contentType.bitWise & selected) != 0);
        }
    }
                                                
    public void setRawPimAvailableItems(DBconstans.BackupActionType actionType, int pimavailable) {
        for (ProfileItem item : this.profileItems[actionType.ordinal()]) {
            // A cell counts as PIM-restricted unless every one of its type's bits is present in
            // pimavailable.
            item.setPimRestricted((item.getContentType().bitWise & pimavailable) != item.getContentType().bitWise);
        }
    }

    public void setSelectedItems(SyncProfile copyFrom) {
        for (int i = 0; i < syncActions.length; i++) {
            for (int j = 0; j < contentTypes.length; j++) {
                // Copies only the selected flag, cell by cell at the same array positions. Both
                // profiles must have every cell filled.
                this.profileItems[i][j].setSelected(copyFrom.profileItems[i][j].isSelected());
            }

        }
    }

    /**
     * Maps MediaBackup onto Backup so both share one row; every other action is returned
     * unchanged.
     */
    private DBconstans.BackupActionType alignBackupActionType(DBconstans.BackupActionType actionType) {
        return actionType == DBconstans.BackupActionType.MediaBackup ? DBconstans.BackupActionType.Backup : actionType;
    }


    public void setPimType(DBconstans.PimType pim) {
        for (DBconstans.BackupActionType actionType : syncActions) {
            for (DBconstans.ContentType contentType : contentTypes) {
                // Here a cell is restricted only when its type shares no bit with the PIM's
                // accessible mask. This test applies to every row.
                this.profileItems[actionType.ordinal()][contentType.ordinal()].setPimRestricted((contentType.bitWise & pim.accessibleMask) == 0);
            }
        }

        this.pimType = pim;
    }

    public DBconstans.PimType getPimType() {
        return pimType;
    }

    @Override
    public synchronized SyncProfile clone() {
        // A JSON round trip through Gson gives an independent copy of every field Gson serializes,
        // including the grid of items. Static fields are not part of the copy.
        Gson gson = new GsonBuilder().create();
        String str = gson.toJson(this);
        return new Gson().fromJson(str, SyncProfile.class);
    }

    public static SyncProfile merge(SyncProfile source, SyncProfile imports) {
        // Everything comes from a copy of source except the operation type, the PIM type and the
        // selection flags, which come from imports. setPimType also recomputes the restriction
        // flag on every cell.
        SyncProfile rval = source.clone();
        rval.setOperationType(imports.operationType);
        rval.setPimType(imports.pimType);
        rval.setSelectedItems(imports);

        return rval;
    }

    public static SyncProfile composeProfile(long profileStates, long syncStates
        , SyncProfile defaultProfile)
        throws ProfileException {
        SyncProfile profile = new SyncProfile();

        BackupActionType composeActionType = null;
        profile.operationType = null;
        
        // action type and operation type are both read from the top bits
        long typeBits = (profileStates & syncStates) >> 60;
        long actionType = typeBits & BackupActionType.getBitMask();
        // Needs an exact match with one action's bitWise. A field holding extra bits inside the
        // action mask resolves to nothing and throws below.
        for (BackupActionType action : syncActions) {
            if (action.bitWise == actionType) {
                composeActionType = action;
            }
        }
        if (composeActionType == null) {
            throw new ProfileException(
                    "Unable to resolve action type for bitmaps: itemStates=" + profileStates 
                    + "syncDirection=" + syncStates);
        }

        long optionType = typeBits & DBconstans.OpType.getBitMask();
        for (DBconstans.OpType op : DBconstans.OpType.values()) {
            if (op.bitWise == optionType) {
                profile.operationType = op;
            }
        }
        
        if (profile.operationType == null) {
			throw new ProfileException(
					"Unable to resolve option type for bitmaps: itemStates="
							+ profileStates + "syncDirection=" + syncStates);
		}

        // pimType stays at the PIM_ALL default from the private constructor.
        for (int i = 0; i < syncActions.length; i++) {
            for (int j = 0; j < contentTypes.length; j++) {
                if (syncActions[i] == composeActionType) {
                    // Only the decoded action's row is built from the two words, with one 4-bit
                    // field per content type for states and direction.
                    profile.profileItems[i][j] = new ProfileItem(
							(profileStates >> contentTypes[j].shifts)
									& 0xfL,
							(syncStates >> contentTypes[j].shifts)
									& 0xfL,
							contentTypes[j]);
                } else {
                    // Other rows share the defaultProfile's ProfileItem objects by reference, so
                    // later edits to either profile show in both. defaultProfile must not be null.
                    profile.profileItems[i][j] = defaultProfile.profileItems[i][j];
                }
            }
        }
        return profile;
    }

    public static SyncProfile composeFullProfile() {
        SyncProfile rval = new SyncProfile();
        // Goes through setProfileItem, so every File cell ends up as a blank item rather than the
        // full preset.
        for (BackupActionType type: syncActions)
            for (DBconstans.ContentType content: SyncProfile.contentTypes)
                rval.setProfileItem(content, type, ProfileItem.composeFullProfile());
        return rval;
    }

    public static SyncProfile composeDefaultProfile() {
        SyncProfile rval = new SyncProfile();
        // Each row gets the preset ProfileItem.composeDefaultProfile gives for that action type.
        for (BackupActionType type: syncActions)
            for (DBconstans.ContentType content: SyncProfile.contentTypes)
                rval.setProfileItem(content, type, ProfileItem.composeDefaultProfile(type));
        return rval;
    }


    @Override
    public String toString() {
        StringBuilder rval = new StringBuilder();

        rval.append("Sync ProfileName: ");
        rval.append("OperationType: ");
        rval.append(operationType);
        rval.append("\n");
        // Prints each row's packed item and sync words as 16-digit hex. A ProfileException is
        // printed inline, but a NullPointerException from an empty cell still propagates.
        for (DBconstans.BackupActionType actionType : syncActions) {
            rval.append("Action Type: ");
            rval.append(actionType);
            rval.append("\n");

            try {
                rval.append("Raw Item States: ");
                rval.append(String.format("0x%016X", getRawItemStates(actionType)));
                rval.append("\n");
                rval.append("Raw Sync States: ");
                rval.append(String.format("0x%016X", getRawSyncStates(actionType)));
                rval.append("\n");
            } catch (ProfileException e) {
                rval.append("Error: ");
                rval.append(e);
                rval.append("\n\n");
            }
        }

        return rval.toString();
    }

    /**
     * Builds profiles from two sample maps (rows for action ordinals 0 and 1), applies PIM and
     * selection settings, then prints a full profile with a Contact override for Backup.
     */
    public static void main(String[] args) {
        HashMap<DBconstans.ContentType, ProfileItem>[] hashMaps;
        hashMaps = new HashMap[2];

        hashMaps[0] = new HashMap<DBconstans.ContentType, ProfileItem>();
        hashMaps[0].put(DBconstans.ContentType.Contact
                , new ProfileItem(ActionType.Selected.bitWise | ActionType.Insert.bitWise
        , DBconstans.SyncDirection.MTS));
        hashMaps[0].put(DBconstans.ContentType.Meeting
            , new ProfileItem(ActionType.Selected.bitWise | ActionType.Update.bitWise 
                | ActionType.Delete.bitWise
            , DBconstans.SyncDirection.STM));
        hashMaps[0].put(DBconstans.ContentType.Image_File
            , new ProfileItem(ActionType.Selected.bitWise |  ActionType.Delete.bitWise
            , DBconstans.SyncDirection.SYNC_TWO_WAY));

        hashMaps[1] = new HashMap<DBconstans.ContentType, ProfileItem>();
        hashMaps[1].put(DBconstans.ContentType.Image_File
                , new ProfileItem(ActionType.Selected.bitWise | ActionType.Insert.bitWise
        , DBconstans.SyncDirection.MTS));
        hashMaps[1].put(DBconstans.ContentType.Meeting
            , new ProfileItem(ActionType.Selected.bitWise | ActionType.Update.bitWise
                | ActionType.Delete.bitWise
            , DBconstans.SyncDirection.STM));
        hashMaps[1].put(DBconstans.ContentType.Contact
            , new ProfileItem(ActionType.Selected.bitWise | ActionType.Delete.bitWise
            , DBconstans.SyncDirection.NOT_DEFINED));


        SyncProfile psi = new SyncProfile(hashMaps, DBconstans.OpType.MANUAL);
        psi.setPimType(DBconstans.PimType.PIM_MEDIA);
        new SyncProfile(hashMaps, DBconstans.OpType.MANUAL);
        psi.setPimType(DBconstans.PimType.PIM_MEDIA);

        psi.setSelectionFlags(DBconstans.BackupActionType.Backup, 
            DBconstans.ContentType.Contact.bitWise | DBconstans.ContentType.Meeting.bitWise 
            | DBconstans.ContentType.Image_File.bitWise);
        psi.setRawSelectedItems(DBconstans.BackupActionType.Backup, 
            DBconstans.ContentType.Contact.bitWise | DBconstans.ContentType.Meeting.bitWise 
            | DBconstans.ContentType.Image_File.bitWise);

        SyncProfile sp = SyncProfile.composeFullProfile();
        sp.setOperationType(DBconstans.OpType.MANUAL);

            sp.setProfileItem(DBconstans.ContentType.Contact, DBconstans.BackupActionType.Backup
                    , new ProfileItem(ActionType.Selected.bitWise | ActionType.Insert.bitWise 
                        | ActionType.Update.bitWise
                    , DBconstans.SyncDirection.SYNC_TWO_WAY));

            System.out.println(sp);
    }

    public int getSelectedItemsBitMask(BackupActionType backupActionType, boolean checkValid) {
        int mask = 0;
        int action = backupActionType.ordinal();
        for (int i = 0; i < contentTypes.length; i++) {
            // With checkValid, selection is read from the Selected bit in the item states;
            // otherwise it is read from the item's selected flag. The row index is not aligned.
            mask |= (checkValid 
                ? ( this.profileItems[action][i].isItemStateOn(ActionType.Selected) 
                    ? contentTypes[i].bitWise : 0 )
                : ( this.profileItems[action][i].isSelected() 
                    ? contentTypes[i].bitWise : 0 ));
        }
        
        return mask;
    }
    
    public void duplicateSelectionList(BackupActionType backupActionType) {
        // Backup's selection is copied to Restore. Any other action copies onto its own aligned
        // row, so MediaBackup copies Backup onto itself.
        BackupActionType dst = backupActionType == BackupActionType.Backup?
            BackupActionType.Restore : backupActionType;
        // getRawSelectedItems returns exact type bits, so the all-bits test in setSelectionFlags
        // reproduces the same selection.
        setSelectionFlags(dst, getRawSelectedItems(backupActionType));
    }

    public static SyncProfile XDeSerialize(SyncProfile profile, XmlPullParser qConfigDoc){
        // A missing profile is created with blank cells so that every later setter has an item to
        // write into.
        if (profile == null) profile = new SyncProfile(true);
        try {
            if (!(qConfigDoc.getEventType() == XmlPullParser.START_TAG || qConfigDoc.getName().equals(XmlTAG)))
                throw new Exception("Parser must be placed on 'profile' tag");

            for (int i=0; i<qConfigDoc.getAttributeCount(); i++){
                if (qConfigDoc.getAttributeName(i).equals("OpType"))
                    profile.setOperationType(DBconstans.OpType.valueOf(DBconstans.OpType.class, qConfigDoc.getAttributeValue(i)));
                else if (qConfigDoc.getAttributeName(i).equals("PimType"))
                    profile.setPimType(DBconstans.PimType.valueOf(DBconstans.PimType.class, qConfigDoc.getAttributeValue(i)));
            }
            // nextTag skips whitespace and moves to the next start or end tag. Non-whitespace text
            // makes it throw, which ends the loop through the outer catch.
            int evtType = qConfigDoc.nextTag();
            DBconstans.BackupActionType ba = null;
            DBconstans.ContentType ca = null;
            // "DEFAULT" as typeName applies the attributes to every content type
            boolean forwholeCT=false;
            do{
                if (evtType==XmlPullParser.START_TAG && qConfigDoc.getName().equals("contentSet")){
                    // Sets the row used by every following contentType tag until the next
                    // contentSet.
                    ba = DBconstans.BackupActionType.valueOf(DBconstans.BackupActionType.class, qConfigDoc.getAttributeValue(null, "BackupActionType"));
                } else if (evtType==XmlPullParser.START_TAG && qConfigDoc.getName().equals("contentType")){
                    for (int i=0; i<qConfigDoc.getAttributeCount(); i++){
                        if (qConfigDoc.getAttributeName(i).equals("typeName")){
                            forwholeCT = qConfigDoc.getAttributeValue(i).equalsIgnoreCase("DEFAULT");
                            // An unknown typeName makes valueOf throw outside the inner try, so
                            // parsing stops there and the partly filled profile is returned.
                            if (!forwholeCT) ca = DBconstans.ContentType.valueOf(qConfigDoc.getAttributeValue(i));
                        }else if (qConfigDoc.getAttributeName(i).equals("SyncDirection")){
                            if (forwholeCT) for(int j=0; j<SyncProfile.contentTypes.length; j++){
                                profile.getProfileItem(j, ba).setDirection(DBconstans.SyncDirection.valueOf(DBconstans.SyncDirection.class, qConfigDoc.getAttributeValue(i)));
                            } else profile.getProfileItem(ca, ba).setDirection(DBconstans.SyncDirection.valueOf(DBconstans.SyncDirection.class, qConfigDoc.getAttributeValue(i)));
                        } else if (qConfigDoc.getAttributeName(i).equals("isEnabled")){
                            if (forwholeCT) for(int j=0; j<SyncProfile.contentTypes.length; j++)
                                profile.getProfileItem(j, ba).setEnabled(Boolean.parseBoolean(qConfigDoc.getAttributeValue(i)));
                            else profile.getProfileItem(ca, ba).setEnabled(Boolean.parseBoolean(qConfigDoc.getAttributeValue(i)));
                        } else if (qConfigDoc.getAttributeName(i).equals("userInteractionEnabled")){
                            if (forwholeCT) for(int j=0; j<SyncProfile.contentTypes.length; j++)
                                profile.getProfileItem(j, ba).setUserInteraction(Boolean.parseBoolean(qConfigDoc.getAttributeValue(i)));
                            else profile.getProfileItem(ca, ba).setUserInteraction(Boolean.parseBoolean(qConfigDoc.getAttributeValue(i)));
                        } else if (qConfigDoc.getAttributeName(i).equals("priority")){
                            if (forwholeCT) for(int j=0; j<SyncProfile.contentTypes.length; j++)
                                profile.getProfileItem(j, ba).setPriority(Integer.parseInt(qConfigDoc.getAttributeValue(i)));
                            else profile.getProfileItem(ca, ba).setPriority(Integer.parseInt(qConfigDoc.getAttributeValue(i)));
                        } else try{
                            // Any remaining attribute name is treated as an ActionType flag, and
                            // the value is parsed as a boolean. Anything but "true", ignoring
                            // case, clears the flag.
                            ActionType acTp = ActionType.valueOf(ActionType.class, qConfigDoc.getAttributeName(i));
                            if (forwholeCT) for(int j=0; j<SyncProfile.contentTypes.length; j++)
                                profile.getProfileItem(j, ba).setItemState(acTp, Boolean.parseBoolean(qConfigDoc.getAttributeValue(i)));
                            else profile.getProfileItem(ca, ba).setItemState(acTp, Boolean.parseBoolean(qConfigDoc.getAttributeValue(i)));
                        } catch(java.lang.IllegalArgumentException e){
                            // An unrecognized attribute is logged and skipped, and parsing
                            // continues with the next attribute.
                            BackupLog.log(Level.WARNING, SyncProfile.class, "XDeSerialize", "not recognized attribute name ["+qConfigDoc.getAttributeName(i)+"] of tag 'contentType'");
                        }
                    }
                }
                evtType = qConfigDoc.nextTag();
            } while (!(evtType==XmlPullParser.END_TAG && qConfigDoc.getName().equals(XmlTAG)));
        } catch (Exception e) {
            // Any failure is only logged. The caller still gets the profile with whatever was
            // applied before the failure.
            BackupLog.log(Level.SEVERE, SyncProfile.class, "XDeSerialize", "Unable to DeSerialize", e);
        }
        return profile;
    }

    public static void XSerialize(SyncProfile profile, XmlSerializer qConfigDoc){
        throw new java.lang.UnsupportedOperationException("Not implemented yet");
    }
}
