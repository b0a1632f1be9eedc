/*
 * Device-specific configuration that subclasses fill in: storage roots, media folder lists,
 * calendar account values, a date format and a fixed table of known contact account kinds. When a
 * subclass is constructed, the instance initializer records the primary storage path, asks the
 * subclass for the removable path, database constants and folder lists, then extends the image and
 * video lists for one network profile. Subclasses pick which table entries apply by filling two
 * index arrays, and every account lookup reaches the table only through those indices, falling
 * back to the subclass's null record. Other methods create configured folders, match paths against
 * custom folders, compare storage statistics to judge mounting, and delegate SMS inserts and date
 * conversion.
 */
package com.galravo.backup.AppLogic;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Environment;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.network.NetSettings;
import com.galravo.backup.utils.StatFsWrapper;
import com.galravo.backup.utils.Telephony;
import com.galravo.backup.utils.Utils2;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.logging.Level;

public abstract class IConfig {
    /**
     * Kinds of contact account; PHONE and SIM are the only kinds whose table record is returned as
     * is by name/type lookups, the rest get the caller's account name copied into a new record.
     */
    @SuppressWarnings("StaticNonFinalField")
    public static enum AccountDescriptionType {
        NDEF(false), PHONE(true), SIM(true), G_MAIL(false), SYNC_ML(false), EXCHANGE(false), MOTOROLA(false);
        /**
         * Read by the name/type lookup to choose between returning the shared table record and
         * building a new one that keeps the caller's name.
         */
        public final boolean isStaticName;

        AccountDescriptionType(boolean isStaticName) {
            this.isStaticName = isStaticName;
        }
    }

    /**
     * A record's position in this table is its id: accountDescIdSet and accountNotSupportedDescSet
     * hold these positions, so inserting or removing an entry shifts the meaning of every later id
     * in every subclass. Entries with null name and type only hold a position and a kind. Repeated
     * name/type pairs are separate objects, so a HashSet built from them can hold both.
     */
    @SuppressWarnings("MismatchedReadAndWriteOfArray")
    public static final AccountDescriptionRecord[] accountDescriptionArray = {//Consider that few devices supports same Account names and SIM indicators
            new AccountDescriptionRecord("", "com.google", AccountDescriptionType.G_MAIL),            //Gmail
            new AccountDescriptionRecord("", "vnd.android.cursor.item/vnd.sonyericsson.syncml.account", AccountDescriptionType.SYNC_ML),
            new AccountDescriptionRecord("", "com.android.exchange", AccountDescriptionType.EXCHANGE),// Exchange
            new AccountDescriptionRecord(null, null, AccountDescriptionType.NDEF),
            new AccountDescriptionRecord(null, null, AccountDescriptionType.NDEF),
            new AccountDescriptionRecord(null, null, AccountDescriptionType.NDEF),
            new AccountDescriptionRecord(null, null, AccountDescriptionType.NDEF),
            new AccountDescriptionRecord(null, null, AccountDescriptionType.NDEF),
            new AccountDescriptionRecord(null, null, AccountDescriptionType.NDEF),
            new AccountDescriptionRecord(null, null, AccountDescriptionType.NDEF),
            new AccountDescriptionRecord("vnd.sec.contact.phone", "vnd.sec.contact.phone", AccountDescriptionType.PHONE),
            new AccountDescriptionRecord("vnd.sec.contact.sim", "vnd.sec.contact.sim", AccountDescriptionType.SIM),
            new AccountDescriptionRecord(null, null, AccountDescriptionType.PHONE),
            new AccountDescriptionRecord(null, null, AccountDescriptionType.SIM),
            new AccountDescriptionRecord("Phone", "com.mobileleader.sync", AccountDescriptionType.PHONE),
            new AccountDescriptionRecord(null, null, AccountDescriptionType.SIM),
            new AccountDescriptionRecord("Phone contacts", "com.sonyericsson.localcontacts", AccountDescriptionType.PHONE),
            new AccountDescriptionRecord(null, null, AccountDescriptionType.SIM),
            new AccountDescriptionRecord(null, null, AccountDescriptionType.PHONE),
            new AccountDescriptionRecord(null, null, AccountDescriptionType.SIM),
            new AccountDescriptionRecord("LG PC Suite", "com.mobileleader.sync", AccountDescriptionType.PHONE),
            new AccountDescriptionRecord(null, null, AccountDescriptionType.SIM),
            // HTC Account
            new AccountDescriptionRecord("pcsc", "com.htc.android.pcsc", AccountDescriptionType.PHONE),
            new AccountDescriptionRecord("HTC", "DeviceOnly", AccountDescriptionType.PHONE),
            new AccountDescriptionRecord("SIM", "com.anddroid.contacts.sim", AccountDescriptionType.SIM),
            // LG
            new AccountDescriptionRecord("LG PC Suite", "com.mobileleader.sync", AccountDescriptionType.PHONE),
            // Motorola
            new AccountDescriptionRecord("Contacts", "com.motorola.blur.contacts.UNCONNECTED_ACCOUNT", AccountDescriptionType.PHONE),
            new AccountDescriptionRecord("", "com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_TYPE", AccountDescriptionType.MOTOROLA),
            new AccountDescriptionRecord(null, null, AccountDescriptionType.SIM),
            // More LG synchronization
            new AccountDescriptionRecord("Phone", "com.lge.sync", AccountDescriptionType.PHONE),
            new AccountDescriptionRecord("USIM", "com.android.contacts.sim", AccountDescriptionType.SIM),
            // Sony
            new AccountDescriptionRecord("SDN contacts", "com.sonyericsson.sdncontacts", AccountDescriptionType.PHONE),
            new AccountDescriptionRecord("LG Mobile Sync", "com.lge.sync", AccountDescriptionType.PHONE),    //LG phone
            new AccountDescriptionRecord("SIM", "com.android.contacts.sim", AccountDescriptionType.SIM),
            new AccountDescriptionRecord(null, null, AccountDescriptionType.PHONE),
            new AccountDescriptionRecord("Phone", "Local Phone Account", AccountDescriptionType.PHONE),
            new AccountDescriptionRecord("USIM0", "USIM Account", AccountDescriptionType.SIM),
            new AccountDescriptionRecord("local@ztespecial_local.com", "ztespecial_local.com", AccountDescriptionType.PHONE),
            new AccountDescriptionRecord("usim1@ztespecial_usim.com", "ztespecial_usim.com", AccountDescriptionType.SIM),
            new AccountDescriptionRecord("PHONE", "com.android.localphone", AccountDescriptionType.PHONE),
            new AccountDescriptionRecord("SIM", "com.android.sim", AccountDescriptionType.SIM),
            new AccountDescriptionRecord("SIM contacts", "com.sonyericsson.adncontacts", AccountDescriptionType.SIM), //for Sony Erickson
            new AccountDescriptionRecord("Phone", "com.android.huawei.phone", AccountDescriptionType.PHONE),//for Huawei
            new AccountDescriptionRecord("SIM", "com.android.huawei.sim", AccountDescriptionType.SIM),      //for Huawei
            new AccountDescriptionRecord("", "com.google.android.exchange", AccountDescriptionType.EXCHANGE),
            new AccountDescriptionRecord("local@special_local.com", "special_local.com", AccountDescriptionType.PHONE),
            new AccountDescriptionRecord("usim1@special_usim.com", "special_usim.com", AccountDescriptionType.SIM),
            new AccountDescriptionRecord("primary.sim.account_name", "vnd.sec.contact.sim", AccountDescriptionType.SIM),
            new AccountDescriptionRecord("PHONE", "com.android.localphone", AccountDescriptionType.PHONE),
            new AccountDescriptionRecord("SIM", "com.android.sim", AccountDescriptionType.SIM),
            new AccountDescriptionRecord("Phone", "Local Phone Account", AccountDescriptionType.PHONE),
            new AccountDescriptionRecord("USIM0", "USIM Account", AccountDescriptionType.SIM),
            new AccountDescriptionRecord("USIM1", "USIM Account", AccountDescriptionType.SIM),
            new AccountDescriptionRecord("sim1", "com.android.huawei.sim", AccountDescriptionType.SIM),
            new AccountDescriptionRecord("usim2@ztespecial_usim.com", "ztespecial_usim.com", AccountDescriptionType.SIM),
            new AccountDescriptionRecord("SIM", "com.htc.contacts.sim", AccountDescriptionType.SIM),
            new AccountDescriptionRecord("SIM2", "com.android.sim", AccountDescriptionType.SIM),
            new AccountDescriptionRecord("sim2", "com.android.huawei.secondsim", AccountDescriptionType.SIM)
    };
    /**
     * Each media kind has folder paths, which mkFolderTrees creates and the custom-folder checks
     * scan, and roots, which only the getters below read; all six are filled by initFolderInfo and
     * may be extended by initProviderFolderInfo.
     */
    protected String[] videoFilePaths;
    protected String[] videoFileRoots;
    protected String[] imageFilePaths;
    protected String[] imageFileRoots;
    protected String[] audioFilePaths;
    protected String[] audioFileRoots;

    protected String calendarAccountName;
    protected String calendarAccountType;
    protected String calendarDisplayName;

    /**
     * Set only through setSdCardPath here, so it ends with "/" and can be joined directly with a
     * relative folder name.
     */
    protected String sdCardPath;
    /**
     * May stay null or empty; isPathOnExternalRemovableSD and isSDMounted treat both as no
     * removable card.
     */
    protected String externalRemovableSDPath;
    /**
     * Entries are matched as substrings anywhere in a path, not as prefixes; null means no custom
     * folders, which makes every custom-folder check false.
     */
    protected String[] customCreatedFolders;

    protected String token;
    protected int orientation;
    protected boolean isToPerformRtlTextAdjustment;
    protected boolean isExplicitShowOfCustomFoldersDialog;
    protected boolean isToUseSummerTime;
    protected DBconstans.MimeType contactThumbnailMimeType;

    /**
     * Stays null unless a subclass assigns it, and the getter hands back null in that case.
     */
    protected HashMap<String, String> vitemIgnoredFields = null;

    /**
     * Default formatter; processOutDate and processInDate do not use this field directly but the
     * formatter of GProp.platformConfig. SimpleDateFormat keeps parse state, so one instance
     * shared across threads needs outside synchronization.
     */
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Ids into accountDescriptionArray that this configuration searches, in the order given; the
     * first match wins. Null makes every lookup return the null record or -1.
     */
    protected int[] accountDescIdSet = null;
    /**
     * Ids removed from the supported set; an id outside the table is logged and skipped when the
     * unsupported set is built.
     */
    protected int[] accountNotSupportedDescSet = null;

    {
        // This block runs before any subclass field initializer or constructor body, so the
        // abstract init methods called here cannot rely on subclass fields set that way. The
        // storage path is set first because initProviderFolderInfo joins folder names onto it.
        setSdCardPath(Environment.getExternalStorageDirectory().getAbsolutePath());
        setExternalRemovableSDPath();

        initDBConstants();
        initFolderInfo();

        initProviderFolderInfo();
    }

    /**
     * Immutable table row; equals and hashCode are not overridden, so sets compare records by
     * identity.
     */
    public static class AccountDescriptionRecord {
        public final String name;
        public final String type;
        public final AccountDescriptionType descType;

        public AccountDescriptionRecord(String aName, String aType, AccountDescriptionType aDescType) {
            name = aName;
            type = aType;
            descType = aDescType;
        }
    }

    public IConfig() {
    }

    /**
     * Returns the first record among the configured ids whose kind equals descType, ignoring name
     * and type.
     */
    public AccountDescriptionRecord getAccountDescription(AccountDescriptionType descType)
            throws IndexOutOfBoundsException {
        return getAccountDescription(new AccountDescriptionRecord(null, null, descType), true);
    }

    /**
     * Matches on account name or account type; the NDEF kind passed here is ignored because
     * matching does not look at the kind.
     */
    public AccountDescriptionRecord getAccountDescription(String name, String type)
            throws IndexOutOfBoundsException {
        return getAccountDescription(new AccountDescriptionRecord(name, type, AccountDescriptionType.NDEF), false);
    }

    /**
     * Shared search for both public lookups: ByDescType compares only kinds, otherwise a row
     * matches when its name equals rec.name or its type equals rec.type, either one being enough.
     */
    public AccountDescriptionRecord getAccountDescription(AccountDescriptionRecord rec, boolean ByDescType)
            throws IndexOutOfBoundsException {
        // Without configured ids there is nothing to search, so the subclass's null record stands
        // in for "not found".
        if (accountDescIdSet == null) {
            return getAccountNullRecord();
        }

        try {
            for (int index : accountDescIdSet) {
                if (ByDescType) {
                    if (accountDescriptionArray[index].descType == rec.descType) {
                        return accountDescriptionArray[index];
                    }
                } else {
                    // Example: looking up name "a@b" with type "com.google" when id 0 is
                    // configured matches row 0 by type even though the names differ.
                    if (accountDescriptionArray[index].name.equals(rec.name)
                            || accountDescriptionArray[index].type.equals(rec.type)) {
                        // Continuing the example, G_MAIL is not a static-name kind, so the result
                        // is a new record with name "a@b", type "com.google" and kind G_MAIL; a
                        // PHONE or SIM row would be returned itself, with the table's name.
                        if (accountDescriptionArray[index].descType.isStaticName) {
                            return accountDescriptionArray[index];
                        } else {
                            return new AccountDescriptionRecord(rec.name,
                                    accountDescriptionArray[index].type,
                                    accountDescriptionArray[index].descType);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception during the scan ends the search; the method then falls through to the
            // null record instead of throwing.
            BackupLog.log(Level.SEVERE, "Unable to get account description", e);
        }

        return getAccountNullRecord();
    }

    /**
     * Same name-or-type rule as the lookup, but returns the table position, or -1 when ids are
     * null, nothing matches or the scan throws.
     */
    public int getAccountDescriptionIndex(String name, String type)
            throws IndexOutOfBoundsException {

        if (accountDescIdSet == null) {
            return -1;
        }

        try {
            for (int index : accountDescIdSet) {
                if (accountDescriptionArray[index].name.equals(name)
                        || accountDescriptionArray[index].type.equals(type)) {
                    return index;
                }
            }
        } catch (Exception e) {
            BackupLog.log(Level.SEVERE, "Unable to get account description", e);
        }

        return -1;
    }

    /**
     * Builds a fresh set on each call, so callers may modify it; null ids give an empty set.
     */
    public HashSet<AccountDescriptionRecord> getAccountNotSupportedDescriptionSet() {
        if (accountNotSupportedDescSet == null) {
            return new HashSet<>(0);
        }

        HashSet<AccountDescriptionRecord> destSet = new HashSet<>(accountNotSupportedDescSet.length);

        for (int index : accountNotSupportedDescSet) {
            try {
                // A bad id is logged and skipped while the rest of the ids are still added.
                destSet.add(accountDescriptionArray[index]);
            } catch (Exception e) {
                BackupLog.log(Level.SEVERE, "Unable to add description to an unsupported set", e);
            }
        }

        return destSet;
    }

    /**
     * Configured ids minus the unsupported ones, plus the null record, optionally narrowed to
     * PHONE rows. The capacity expression only sizes the set's initial table.
     */
    public HashSet<AccountDescriptionRecord> getAccountSupportedDescriptionSet(boolean isToIncludePhoneOnly) {
        HashSet<AccountDescriptionRecord> destSet = new HashSet<>(
                (accountNotSupportedDescSet != null)
                        ? accountNotSupportedDescSet.length + 1 : 1);

        // Added before any filtering, so the null record is present even when ids are null or
        // every id is excluded or isToIncludePhoneOnly filters all rows out.
        destSet.add(getAccountNullRecord());

        if (accountDescIdSet == null) {
            return destSet;
        }

        for (int index : accountDescIdSet) {
            // Linear scan of the unsupported ids for each configured id, cost grows with the
            // product of both lengths.
            if (isInNotSupportedSet(index)) {
                continue;
            }

            // With isToIncludePhoneOnly set, SIM, G_MAIL and every other non-PHONE kind is
            // dropped.
            if (isToIncludePhoneOnly) {
                if (accountDescriptionArray[index].descType == AccountDescriptionType.PHONE) {
                    destSet.add(accountDescriptionArray[index]);
                }
            } else {
                destSet.add(accountDescriptionArray[index]);
            }
        }

        return destSet;
    }

    /**
     * True when oneId appears in accountNotSupportedDescSet; null counts as an empty list.
     */
    private boolean isInNotSupportedSet(int oneId) {
        if (accountNotSupportedDescSet == null) {
            return false;
        }
        for (int index : accountNotSupportedDescSet) {
            if (oneId == index) {
                return true;
            }
        }

        return false;
    }

    /**
     * Adds extra camera folders only when NetSettings.profile is this one profile; other profiles
     * keep the lists from initFolderInfo unchanged.
     */
    private void initProviderFolderInfo() {
        if (NetSettings.profile == NetSettings.ProfileName.ORANGE) {
            imageFileRoots = appendPaths(imageFileRoots, new String[]{getSdCardPath()});
            // sdCardPath already ends with "/", so with "/sdcard/" the new path is
            // "/sdcard/UIUSuit/UIUGallery/UIUCamera/Pictures/".
            imageFilePaths = appendPaths(imageFilePaths, new String[]{getSdCardPath() + "UIUSuit/UIUGallery/UIUCamera/Pictures/"});

            videoFileRoots = appendPaths(videoFileRoots, new String[]{getSdCardPath()});
            videoFilePaths = appendPaths(videoFilePaths, new String[]{getSdCardPath() + "UIUSuit/UIUGallery/UIUCamera/Videos/"});

            // The removable card gets the same folders, joined directly onto
            // externalRemovableSDPath with no separator added.
            if (externalRemovableSDPath != null) {
                imageFileRoots = appendPaths(imageFileRoots, new String[]{externalRemovableSDPath});
                imageFilePaths = appendPaths(imageFilePaths, new String[]{externalRemovableSDPath + "UIUSuit/UIUGallery/UIUCamera/Pictures/"});

                videoFileRoots = appendPaths(videoFileRoots, new String[]{externalRemovableSDPath});
                videoFilePaths = appendPaths(videoFilePaths, new String[]{externalRemovableSDPath + "UIUSuit/UIUGallery/UIUCamera/Videos/"});
            }
        }
    }

    /**
     * Normalizes to one trailing slash: "/sdcard" becomes "/sdcard/", while "/sdcard/" is kept as
     * is.
     */
    protected void setSdCardPath(String fullPath) {
        sdCardPath = fullPath.endsWith("/") ? fullPath : fullPath + "/";
    }

    public String getToken() {
        return token;
    }

    public String getSdCardPath() {
        return sdCardPath;
    }

    public String getExternalRemovableSDPath() {
        return externalRemovableSDPath;
    }

    /**
     * Returns the field itself, which may be null; writes into the array change this
     * configuration.
     */
    public String[] getCustomCreatedFolders() {
        return customCreatedFolders;
    }

    public String getExternalStorageState() {
        return Environment.getExternalStorageState();
    }

    /**
     * True only when every path contains at least one custom folder string; an empty fullPaths
     * array gives true, a null custom list gives false.
     */
    public boolean isOnlyCustomFoldersExist(String[] fullPaths) {
        if (null == customCreatedFolders) {
            return false;
        }

        for (String path : fullPaths) {
            boolean flag = false;
            for (String strung : customCreatedFolders) {
                if (path.indexOf(strung) == -1) {
                    continue;
                }
                flag = true;
                break;
            }
            if (!flag) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns how many folders were created across the image, audio and video path lists, in that
     * order.
     */
    public int mkFolderTrees(boolean isOnlyForCustomFolders) {
        int count = 0;
        for (String[] paths : getAllFilePaths()) {
            if (paths == null) {
                continue;
            }
            count += mkFolderTrees(paths, isOnlyForCustomFolders);
        }
        return count;
    }

    /**
     * Only missing folders are attempted, so existing folders and folders for which
     * Utils2.altMkdirs reports false add nothing to the count; null entries are skipped.
     */
    public int mkFolderTrees(String[] fullPaths, boolean isOnlyForCustomFolders) {
        int count = 0;
        for (String path : fullPaths) {
            if (path == null) {
                continue;
            }
            // With the flag set, only paths that contain a custom folder string are created.
            if (isOnlyForCustomFolders) {
                if (!isCustomCreatedFolder(path)) {
                    continue;
                }
            }
            File file = new File(path);
            if (!file.exists()) {
                if (Utils2.altMkdirs(file)) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * Substring test: with custom folder "Backup", both "/sdcard/Backup/" and
     * "/sdcard/MyBackupOld/" count as custom.
     */
    public boolean isCustomCreatedFolder(String fullPath) {
        if (customCreatedFolders == null || fullPath == null)
            return false;

        for (String strung : customCreatedFolders)
            if (fullPath.contains(strung))
                return true;

        return false;
    }

    /**
     * True as soon as any one path is custom; an empty array gives false.
     */
    public boolean isCustomCreatedFolderInTheSet(String[] paths) {
        for (String path : paths) {
            if (isCustomCreatedFolder(path)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Null or the plain File type checks all three media lists; other types sharing File's bit are
     * routed through getFilePaths; every other type throws.
     */
    public boolean isCustomCreatedFolderInTheSet(DBconstans.ContentType aType) {
        if (aType == null || aType == DBconstans.ContentType.File) {
            return isCustomCreatedFolderInTheSet(getAudioFilePaths())
                    || isCustomCreatedFolderInTheSet(getVideoFilePaths())
                    || isCustomCreatedFolderInTheSet(getImageFilePaths());
        } else if ((aType.bitWise & DBconstans.ContentType.File.bitWise) != 0) {
            // getFilePaths maps only the image, video and audio file types, so another type
            // carrying File's bit yields null and therefore false.
            String[] paths = getFilePaths(aType);
            if (paths == null) return false;

            for (String path : paths) {
                if (isCustomCreatedFolder(path)) {
                    return true;
                }
            }

            return false;
        }

        throw new IllegalArgumentException("Content type: " + aType.toString() + " is not supported");
    }

    /**
     * Null for a null type or any type other than the three media file types, unlike the per-kind
     * getters which never return null.
     */
    public String[] getFilePaths(DBconstans.ContentType aType) {
        if (aType == null) {
            return null;
        }

        switch (aType) {
            case Image_File:
                return getImageFilePaths();
            case Video_File:
                return getVideoFilePaths();
            case Audio_File:
                return getAudioFilePaths();
            default:
                return null;
        }
    }

    /**
     * The root and path getters return an empty array in place of null, but otherwise hand out the
     * field array itself.
     */
    public String[] getImageFileRoots() {
        return imageFileRoots == null ? new String[0] : imageFileRoots;
    }

    public String[] getImageFilePaths() {
        return imageFilePaths == null ? new String[0] : imageFilePaths;
    }

    public String[] getAudioFileRoots() {
        return audioFileRoots == null ? new String[0] : audioFileRoots;
    }

    public String[] getAudioFilePaths() {
        return audioFilePaths == null ? new String[0] : audioFilePaths;
    }

    public String[] getVideoFileRoots() {
        return videoFileRoots == null ? new String[0] : videoFileRoots;
    }

    public String[] getVideoFilePaths() {
        return videoFilePaths == null ? new String[0] : videoFilePaths;
    }

    /**
     * Fixed order image, audio, video; none of the inner arrays is null because each getter
     * substitutes an empty array.
     */
    public String[][] getAllFilePaths() {
        return new String[][]{getImageFilePaths(), getAudioFilePaths(), getVideoFilePaths()};
    }

    /**
     * Case-insensitive prefix test: with removable path "/storage/ext", "/STORAGE/EXT/a.jpg" gives
     * true.
     */
    public boolean isPathOnExternalRemovableSD(String path) {
        if (externalRemovableSDPath == null || externalRemovableSDPath.length() <= 0 ||
                path == null || path.length() <= 0) return false;

        if (path.toLowerCase().startsWith(externalRemovableSDPath.toLowerCase())) return true;

        return false;
    }

    /**
     * isInternal picks which stored path is checked and which one it is compared against; the
     * other path serves only to detect that both point to the same storage.
     */
    protected boolean isSDMounted(boolean isInternal) {
        String primaryPath = externalRemovableSDPath;
        String secondaryPath = getSdCardPath();
        if (isInternal) {
            primaryPath = getSdCardPath();// this is the internal sdcard
            secondaryPath = externalRemovableSDPath;// this is an external sdcard
        }

        // An empty or null path to check is reported as mounted rather than missing.
        if (primaryPath == null || primaryPath.length() <= 0) {
            return true;// no sd card found
        }

        try {
            File F = new File(primaryPath);
            if (!F.exists()) {
                return false;
            }

            // A storage that exists but reports zero blocks is treated as not mounted.
            StatFsWrapper stat = new StatFsWrapper(primaryPath);
            if (stat.getBlockCount() == 0) {
                return false;
            }

            // When the comparison path does not exist, the checked storage cannot be a duplicate
            // of it, so it counts as mounted.
            F = new File(secondaryPath);
            if (!F.exists()) {
                return true;
            }

            // The same statistics on both paths mean they point to the same storage
            StatFsWrapper stat2 = new StatFsWrapper(secondaryPath);
            if (stat2.getBlockCount() != stat.getBlockCount()
                    || stat2.getBlockSize() != stat.getBlockSize()
                    || stat2.getFreeBlocks() != stat.getFreeBlocks()) {
                return true;
            }

            // All three statistics equal means both paths resolve to one storage, so the checked
            // card is reported as not mounted.
            return false;
        } catch (Exception ex) {
            // Errors while reading statistics are logged and the card is then reported as mounted.
            BackupLog.log(Level.SEVERE, "Unable to check sd.", ex);
        }

        return true;
    }

    public boolean isInternalSDMounted() {
        return isSDMounted(true);
    }

    public boolean isExternalRemovableSDMounted() {
        return isSDMounted(false);
    }

    /**
     * Always returns a new array; null arrays count as empty, null entries of oldPaths are dropped
     * silently.
     */
    public static String[] appendPaths(String[] oldPaths, String... newPaths) {
        int oldCount = oldPaths == null ? 0 : oldPaths.length;
        int newCount = newPaths == null ? 0 : newPaths.length;
        Vector<String> vector = new Vector<String>(oldCount + newCount);

        for (int i = 0; i < oldCount; ++i) {
            if (oldPaths[i] == null) continue;
            vector.add(oldPaths[i]);
        }

        for (int i = 0; i < newCount; ++i) {
            // Joining a null root with a folder name yields text such as "nullUIUSuit/...", which
            // this check rejects with a warning instead of adding.
            if (newPaths[i] == null || newPaths[i].startsWith("null")) {
                BackupLog.log(Level.WARNING, "Unable to append path: " + newPaths[i]);
                continue;
            }
            vector.add(newPaths[i]);
        }

        return vector.toArray(new String[0]);
    }

    public boolean isToPerformRtlTextAdjustment() {
        return isToPerformRtlTextAdjustment;
    }

    public boolean isExplicitShowOfCustomFoldersDialog() {
        return isExplicitShowOfCustomFoldersDialog;
    }

    public int getOrientation() {
        return orientation;
    }

    public DBconstans.MimeType getContactThumbnailMimeType() {
        return contactThumbnailMimeType;
    }

    /**
     * Default for subclasses; when false, callers are expected not to pair thread ids with SMS
     * ids.
     */
    public boolean isToUseThreadIDWithSMSID() {
        return false;
    }

    public Uri addMessageToUri(ContentResolver resolver,
                               Uri uri, String address, String body, String subject, long date, boolean read,
                               boolean deliveryReport, long threadId) throws Exception {
        // A negative threadId selects the overload without a thread id; zero or more is passed
        // through.
        return (threadId < 0) ? Telephony.Sms.addMessageToUri(resolver, uri, address, body, subject, date, read, deliveryReport) : Telephony.Sms.addMessageToUri(resolver, uri, address, body, subject, date, read, deliveryReport, threadId);
    }

    /**
     * Parses with the formatter of GProp.platformConfig, which may be another configuration than
     * this one; a text that does not fit throws ParseException to the caller.
     */
    public Date processOutDate(String dateText) throws ParseException {
        return GProp.platformConfig.getDateFormatter().parse(dateText);
    }

    /**
     * Formats with the same global formatter used by processOutDate, so both directions share one
     * pattern.
     */
    public String processInDate(Date date) {
        return GProp.platformConfig.getDateFormatter().format(date);
    }

    public SimpleDateFormat getDateFormatter() {
        return dateFormat;
    }

    public boolean isToUseSummerTime() {
        return isToUseSummerTime;
    }

    public String getCalendarAccountName() {
        return calendarAccountName;
    }

    public String getCalendarAccountType() {
        return calendarAccountType;
    }

    public abstract boolean isNeedToOvercomeCalendarBug();

    public abstract boolean isAllowRunInBootUp();

    public abstract boolean isForceUseConfigDefinedCalendar();

    public abstract boolean isToUseLocalNullAccountType();

    public abstract String getOverrideConfig();

    public abstract String getPhoneContactOwnerMimeType();

    /**
     * Fallback returned by both account lookups and always a member of the supported set, so it
     * must not be null.
     */
    public abstract AccountDescriptionRecord getAccountNullRecord();

    public abstract boolean isCanWorkWithoutExtSD();

    /**
     * Default of null; subclasses may name a column that marks SIM contacts.
     */
    public String getSimIndicateColumnName() {
        return null;
    }

    public String getCalendarDisplayName() {
        return calendarDisplayName;
    }

    public abstract boolean isToForceMediaScan();

    public abstract boolean isToUseKeepAliveInFiles();

    /**
     * Default thumbnail settings; width and height are returned as text, 300 each.
     */
    public String getThumbnailImageFileType() {
        return "JPEG";
    }

    public String getThumbnailImageMaxWidth() {
        return "300";
    }

    public String getThumbnailImageMaxHeight() {
        return "300";
    }

    public abstract boolean reInitFolders();

    public abstract boolean isToHideCalendarUntilThereAccount();

    public abstract boolean isToShowCalendarInformAlert();

    public abstract boolean isToVerifyPermissions();

    public abstract boolean isCarPhone();

    public HashMap<String, String> getVitemIgnoredFields() {
        return vitemIgnoredFields;
    }

    public abstract boolean isTablet();

    /**
     * Called from the instance initializer right after the primary storage path is set and before
     * folder lists are built.
     */
    protected abstract void setExternalRemovableSDPath();

    /**
     * Also called from the instance initializer; must fill the folder arrays, since
     * initProviderFolderInfo only appends to whatever this leaves.
     */
    protected abstract void initFolderInfo();

    /**
     * Runs first among the subclass init calls, before the folder lists exist.
     */
    protected abstract void initDBConstants();

    /**
     * Empty hook; subclasses may override it for profile-specific setup.
     */
    public void doStuffRelatedToProviderProfile() {
    }

    public abstract boolean isEmailCustomFieldIssue();
}
