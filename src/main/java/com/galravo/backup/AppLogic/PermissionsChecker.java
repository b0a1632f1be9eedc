/*
 * Works out which Android permission groups the app still lacks, and turns them into request
 * arrays, filtered item-type masks or an exception. ALL_GROUPS is fixed when the class loads. It
 * holds contacts, SMS, phone and calendar, plus either the legacy storage group below SDK 30 or
 * the all-files-access group from SDK 30 on, so NORMAL_GROUP is never checked. Every query funnels
 * into the array overload of listDeniedPermissions, which returns groups sorted by constant name.
 * After a runtime request, removeGrantedGroups narrows the requested list to the groups that still
 * have a denied permission.
 */
package com.galravo.backup.AppLogic;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

public class PermissionsChecker {
    /**
     * Built once at class load, so a running process keeps the storage variant chosen for its SDK
     * level.
     */
    private static final PermissionsGroup[] ALL_GROUPS = PermissionsChecker.permissions();
    /**
     * Orders groups alphabetically by constant name, so CALENDAR_GROUP comes before CONTACT_GROUP;
     * every list this class returns or sorts uses this order.
     */
    private static Comparator<PermissionsGroup> permissionsGroupComparator = new Comparator<PermissionsGroup>() {
        @Override
        public int compare(PermissionsGroup o1, PermissionsGroup o2) {
            return o1.name().compareTo(o2.name());
        }
    };

    private static PermissionsGroup[] permissions() {
        ArrayList<PermissionsGroup> groups = new ArrayList<PermissionsGroup>();
        groups.add(PermissionsGroup.CONTACT_GROUP);
        groups.add(PermissionsGroup.SMS_GROUP);
        groups.add(PermissionsGroup.PHONE_GROUP);
        groups.add(PermissionsGroup.CALENDAR_GROUP);

        // SDK 30 is the split: older releases get the read/write external storage pair, newer ones
        // the all-files-access permission, never both.
        if( Build.VERSION.SDK_INT < 30 ) {
            groups.add(PermissionsGroup.STORAGE_GROUP);
        } else {
            groups.add(PermissionsGroup.STORAGE_GROUP_30);
        }

        return groups.toArray(new PermissionsGroup[0]);
    }

    /**
     * True from SDK 23 (M) on, or on one brand matched case-insensitively; when false,
     * verifyPermissionGroups skips all checks.
     */
    public static boolean isToCheckPermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || "GiONEE".equalsIgnoreCase(Build.BRAND);
    }

    @NonNull
    public static ArrayList<PermissionsGroup> listDeniedPermissions(Context context, boolean requestableOnly) {
        return listDeniedPermissions(context, ALL_GROUPS, requestableOnly);
    }

    /**
     * Keeps the groups whose itemTypes share at least one bit with the mask. With mask 8 only
     * SMS_GROUP qualifies: CONTACT 1, CALENDAR 6 and STORAGE 448 lack bit 8. PHONE_GROUP, with 0,
     * matches no mask.
     */
    @NonNull
    public ArrayList<PermissionsGroup> listDeniedPermissions(Context context, int itemTypesMask, boolean requestableOnly) {
        PermissionsGroup[] permissionsGroups;
        {
            ArrayList<PermissionsGroup> groups = new ArrayList<PermissionsGroup>();
            for (PermissionsGroup permissionsGroup : ALL_GROUPS) {
                if ((permissionsGroup.getItemTypes() & itemTypesMask) != 0) {
                    groups.add(permissionsGroup);
                }
            }
            permissionsGroups = groups.toArray(new PermissionsGroup[groups.size()]);
        }
        return listDeniedPermissions(context, permissionsGroups, requestableOnly);
    }

    /**
     * Clears from itemsTypes the item-type bits of every denied group, and non-requestable
     * permissions count here. Example: 9 (1|8) with contacts denied gives 9 & ~1 = 8. A zero mask
     * returns at once, with no permission queries.
     */
    public int filterDeniedPermissions(final Context context, final int itemsTypes) {
        if (itemsTypes == 0)
            return 0;

        final ArrayList<PermissionsGroup> deniedGroups = listDeniedPermissions(context, itemsTypes, false);
        int filteredItemsTypes = itemsTypes;
        for (PermissionsGroup group : deniedGroups) {
            filteredItemsTypes &= ~group.getItemTypes();
        }
        return filteredItemsTypes;
    }

    /**
     * Names go through a HashSet, so a name shared by two groups appears once and the array order
     * is undefined. With requestableOnly set, the all-files-access permission is left out, so the
     * SDK 30+ storage group adds nothing.
     */
    public static String[] toPermissionsArray(ArrayList<PermissionsGroup> groups, boolean requestableOnly) {
        Set<String> permissionNames = new HashSet<String>();

        for (PermissionsGroup group : groups) {
            for (Permission p : group.getPermissions()) {
                if (!requestableOnly || p.isRequestable()) {
                    permissionNames.add(p.getName());
                }
            }
        }

        return permissionNames.toArray(new String[0]);
    }

    /**
     * Each group is added at most once, at its first denied permission, because of the break. A
     * null array yields an empty list. A group with no permissions, such as SMS_GROUP when the
     * manifest requests neither SMS permission, is never reported.
     */
    @NonNull
    public static ArrayList<PermissionsGroup> listDeniedPermissions(Context context, PermissionsGroup[] groups, boolean requestableOnly) {
        ArrayList<PermissionsGroup> result = new ArrayList<PermissionsGroup>();
        if (groups != null) {
            for (PermissionsGroup group : groups) {
                for (Permission p : group.getPermissions()) {
                    if ((!requestableOnly || p.isRequestable()) && p.isDenied(context)) {
                        result.add(group);
                        break;
                    }
                }
            }
        }
        Collections.sort(result, permissionsGroupComparator);
        return result;
    }

    /**
     * True only when no permission of the group is denied; the requestable flag is ignored here,
     * so the all-files-access group counts too.
     */
    public boolean hasPermission(Context context, PermissionsGroup group) {
        return PermissionsChecker.listDeniedPermissions(context, new PermissionsGroup[]{group}, false).size() <= 0;
    }

    public static void verifyPermissions(Context context) throws PermissionDeniedException {
        verifyPermissionGroups(context, ALL_GROUPS);
    }

    /**
     * Returns silently when isToCheckPermissions is false. Otherwise it throws with the sorted
     * list of denied groups, and non-requestable permissions are checked as well.
     */
    public static void verifyPermissionGroups(Context context, PermissionsGroup[] permissionGroups) throws PermissionDeniedException {
        if (!isToCheckPermissions())
            return;

        ArrayList<PermissionsGroup> deniedGroups = PermissionsChecker.listDeniedPermissions(context, permissionGroups, false);
        if (deniedGroups.size() > 0) {
            throw new PermissionDeniedException("Permission denied!", deniedGroups);
        }
    }

    /**
     * Reads permissions and grantResults as parallel arrays, so grantResults must be at least as
     * long. The passed list is changed in place and returned. If nothing was denied, the list is
     * emptied. Otherwise a group stays only when one of its permission names is among the denied
     * ones, so a group absent from the request is dropped. Example: CONTACT and STORAGE with only
     * READ_CONTACTS denied leaves CONTACT.
     */
    public static ArrayList<PermissionsGroup> removeGrantedGroups(ArrayList<PermissionsGroup> groups, String[] permissions, int[] grantResults) {
        ArrayList<String> deniedPermissions = new ArrayList<>(permissions.length);
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                deniedPermissions.add(permissions[i]);
            }
        }

        if (deniedPermissions.size() == 0) {
            groups.clear();
        } else {
            // The index advances only when the group is kept, because remove shifts the next group
            // into position i.
            for (int i = 0; i < groups.size() && deniedPermissions.size() > 0; ) {
                PermissionsChecker.Permission[] curGroupPermissions = groups.get(i).permissions;
                boolean isGroupDenied = false;
                for (PermissionsChecker.Permission p : curGroupPermissions) {
                    // toString returns the permission name, which is what the request's string
                    // array holds.
                    final String pName = p.toString();
                    if (deniedPermissions.indexOf(pName) != -1) {
                        isGroupDenied = true;
                    }
                }
                if (!isGroupDenied) {
                    groups.remove(i);
                } else {
                    i++;
                }
            }
        }

        Collections.sort(groups, permissionsGroupComparator);
        return groups;
    }

    /**
     * Sorts both lists in place as a side effect, then compares constant names position by
     * position. Either list being null, or a size mismatch, gives false.
     */
    public boolean isEqualGroups(ArrayList<PermissionsGroup> g1, Vector<PermissionsGroup> g2) {
        if (g1 == null || g2 == null) return false;
        if (g1.size() != g2.size()) return false;

        Collections.sort(g2, permissionsGroupComparator);
        Collections.sort(g1, permissionsGroupComparator);

        for (int i = 0; i < g1.size(); i++) {
            PermissionsGroup gr1 = g1.get(i);
            PermissionsGroup gr2 = g2.get(i);
            if (!gr1.name().equals(gr2.name())) return false;
        }
        return true;
    }

    /**
     * Carries the denied groups to the caller; every constructor stores the list reference as
     * given.
     */
    public static class PermissionDeniedException extends Exception {

        private final ArrayList<PermissionsGroup> deniedPermissionsGroups;


        public PermissionDeniedException(ArrayList<PermissionsGroup> deniedPermissionsGroups) {
            super();
            this.deniedPermissionsGroups = deniedPermissionsGroups;
        }

        public PermissionDeniedException(String detailMessage, ArrayList<PermissionsGroup> deniedPermissionsGroups) {
            super(detailMessage);
            this.deniedPermissionsGroups = deniedPermissionsGroups;
        }

        public PermissionDeniedException(String detailMessage, Throwable throwable, ArrayList<PermissionsGroup> deniedPermissionsGroups) {
            super(detailMessage, throwable);
            this.deniedPermissionsGroups = deniedPermissionsGroups;
        }

        public PermissionDeniedException(Throwable throwable, ArrayList<PermissionsGroup> deniedPermissionsGroups) {
            super(throwable);
            this.deniedPermissionsGroups = deniedPermissionsGroups;
        }

        public ArrayList<PermissionsGroup> getDeniedPermissionsGroups() {
            return deniedPermissionsGroups;
        }
    }

    /**
     * Each constant holds a distinct power-of-two group id from 1 to 64, an item-type bitmask read
     * by the mask queries, a display string resource and the permissions it covers.
     */
    public enum PermissionsGroup {
        NORMAL_GROUP(1, 0, R.string.permission_group_normal, new Permission[]{
                new NormalPermission("android.permission.ACCESS_WIFI_STATE"),
                new NormalPermission("android.permission.CHANGE_WIFI_STATE"),
                new NormalPermission("android.permission.WAKE_LOCK"),
                new NormalPermission("android.permission.ACCESS_NETWORK_STATE"),
                new NormalPermission("com.google.android.c2dm.permission.RECEIVE")
        }),
        CONTACT_GROUP(2, 1, R.string.permission_group_contacts, new Permission[]{
                new SensitivePermission("android.permission.READ_CONTACTS"),
                new SensitivePermission("android.permission.WRITE_CONTACTS")
        }),
        /**
         * The list depends on what the app's manifest requests when the enum loads: both SMS
         * permissions, either one alone, or an empty array, and an empty array never counts as
         * denied.
         */
        SMS_GROUP(4, 8, R.string.permission_group_sms, isRequestedPermission("android.permission.READ_SMS") && isRequestedPermission("android.permission.WRITE_SMS") ? new Permission[]{
                new SensitivePermission("android.permission.READ_SMS"),
                new SensitivePermission("android.permission.WRITE_SMS")
        } : isRequestedPermission("android.permission.READ_SMS") ? new Permission[]{
                new SensitivePermission("android.permission.READ_SMS")
        } : isRequestedPermission("android.permission.WRITE_SMS") ? new Permission[]{
                new SensitivePermission("android.permission.WRITE_SMS")
        } : new Permission[]{}),
        PHONE_GROUP(8, 0, R.string.permission_group_phone, new Permission[]{
                new SensitivePermission("android.permission.READ_PHONE_STATE")
        }),
        CALENDAR_GROUP(16, 6, R.string.permission_group_calendar, new Permission[]{
                new SensitivePermission("android.permission.READ_CALENDAR"),
                new SensitivePermission("android.permission.WRITE_CALENDAR")
        }),
        STORAGE_GROUP(32, 448, R.string.permission_group_storage, new Permission[]{
                new SensitivePermission("android.permission.READ_EXTERNAL_STORAGE"),
                new SensitivePermission("android.permission.WRITE_EXTERNAL_STORAGE")
        }),

        /**
         * Shares itemTypes 448 and the string resource with STORAGE_GROUP; only one of the two is
         * in ALL_GROUPS for a given SDK level.
         */
        STORAGE_GROUP_30(64, 448, R.string.permission_group_storage, new Permission[]{
                new ExternalStorageManagerPermission()
        });

        private final int group;
        private final int itemTypes;
        private final Permission[] permissions;
        private int resID;

        /**
         * Scans the app's own requested permissions from its package info; any exception is logged
         * and counts as not requested.
         */
        private static boolean isRequestedPermission(String permissionName) {
            try {
                for( String declaredPermission : GProp.APPLICATION_CONTEXT.getPackageManager().getPackageInfo(GProp.APPLICATION_CONTEXT.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions ) {
                    if( TextUtils.equals( declaredPermission, permissionName ) ) {
                        return true;
                    }
                }
            } catch ( Exception e ) {
                BackupLog.log(Level.SEVERE, "Unable to resolve requested permission", e);
            }
            return false;
        }

        PermissionsGroup(int group, int itemTypes, int resourceID, Permission[] permissions) {
            this.group = group;
            this.itemTypes = itemTypes;
            this.resID = resourceID;
            this.permissions = permissions;
        }

        /**
         * Linear search over all constants by group id; returns null when no constant has that id.
         */
        public PermissionsGroup valueOf(int group) {
            for (PermissionsGroup g : PermissionsGroup.values()) {
                if (g.group == group) return g;
            }
            return null;
        }

        public int getResID() {
            return resID;
        }

        public int getItemTypes() {
            return itemTypes;
        }

        public Permission[] getPermissions() {
            return permissions;
        }
    }

    /**
     * Equality and hash use only the name, so instances with the same name are equal whatever
     * their subclass. Permissions are requestable unless a subclass overrides isRequestable.
     */
    public static abstract class Permission {
        final String name;

        public Permission(String name) {
            this.name = name;
        }

        public abstract boolean isDenied(Context context);

        public abstract boolean isGranted(Context context);

        public boolean isRequestable() {
            return true;
        }

        public String toString() {
            return this.name;
        }

        public String getName() {
            return this.name;
        }

        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Permission)) return false;
            Permission that = (Permission) o;
            return name.equals(that.name);
        }

        public int hashCode() {
            return name.hashCode();
        }
    }

    public static class NormalPermission extends Permission {

        public NormalPermission(String name) {
            super(name);
        }

        @Override
        public boolean isDenied(Context context) {
            // isDenied and isGranted each make their own checkSelfPermission call, so the two can
            // be asked separately.
            return ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_DENIED;
        }

        @Override
        public boolean isGranted(Context context) {
            return ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Checks exactly as NormalPermission does; the two differ only by type.
     */
    public static class SensitivePermission extends Permission {
        public SensitivePermission(String name) {
            super(name);
        }

        @Override
        public boolean isDenied(Context context) {
            return ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_DENIED;
        }

        @Override
        public boolean isGranted(Context context) {
            return ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * All-files access is read from Environment rather than checkSelfPermission. It is not
     * requestable, so every requestableOnly query skips it.
     */
    public static class ExternalStorageManagerPermission extends Permission {

        public ExternalStorageManagerPermission() {
            super(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        }

        @Override
        public boolean isDenied(Context context) {
            // Below SDK 30 this permission does not exist, so it always counts as denied and never
            // as granted.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {
                return !Environment.isExternalStorageManager();
            }
            return true;
        }

        @Override
        public boolean isGranted(Context context) {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {
                return Environment.isExternalStorageManager();
            }
            return false;
        }

        public boolean isRequestable() {
            return false;
        }

    }
}
