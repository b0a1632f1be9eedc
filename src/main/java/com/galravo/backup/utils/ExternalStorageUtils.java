/*
 * Finds a removable SD card mount by reading /proc/mounts line by line, splitting each on spaces
 * into an fstab record and returning the first mount point accepted by one of two validators. The
 * flag picks the fuse validator when true and the sdcardfs one otherwise. Mount points ending in
 * "/emulated" are skipped, and a missing file, no match or any exception while reading gives null.
 */
package com.galravo.backup.utils;

import android.text.TextUtils;

import java.io.File;
import java.util.Scanner;

public class ExternalStorageUtils {
    public static File getExternalRemovableSDCardPath(boolean toUseStickyBitCheck) {

        File file = new File("/proc/mounts");
        ExternalRemovableSDCardValidator externalRemovableSDCardValidator = toUseStickyBitCheck ? fuse : media_rw;
        if (file.exists()) {
            try {
                Scanner mounts = new Scanner(file);
                try {
                    while (mounts.hasNext()) {
                        fstab fstabEntry = new fstab(mounts.nextLine().split(" "));
                        // skip emulated storage
                        if (fstabEntry.getMountPoint().endsWith("/emulated")) {
                            continue;
                        }
                        if (externalRemovableSDCardValidator.isExternalRemovableSDCard(fstabEntry)) {
                            return new File(fstabEntry.getMountPoint());
                        }
                    }
                } finally {
                    mounts.close();
                }
            } catch (Exception e) {
                // Any exception while reading or checking entries ends the search with null rather
                // than skipping the line.
                return null;
            }
        }
        return null;
    }

    interface ExternalRemovableSDCardValidator {
        boolean isSDCardFileSystem(fstab fstabEntry);

        boolean isExternalRemovableSDCard(fstab fstabEntry);
    }

    /**
     * Accepts an sdcardfs mount whose device is /mnt/media_rw/<name> and whose mount point is
     * /storage/<name> with the same name, e.g. device "/mnt/media_rw/ABCD-1234" mounted at
     * "/storage/ABCD-1234".
     */
    private static ExternalRemovableSDCardValidator media_rw = new ExternalRemovableSDCardValidator() {
        @Override
        public boolean isSDCardFileSystem(fstab entry) {
            return "sdcardfs".equals(entry.getFileSystemType());
        }

        @Override
        public boolean isExternalRemovableSDCard(fstab entry) {
            return isSDCardFileSystem(entry) &&
                    entry.getDeviceName().startsWith("/mnt/media_rw/") &&
                    entry.getMountPoint().startsWith("/storage/") &&
                    entry.getDeviceName().replace("/mnt/media_rw/", "").equals(entry.getMountPoint().replace("/storage/", ""));
        }
    };
    /**
     * Accepts any fuse mount of /dev/fuse under /storage/; the name after /storage/ is not
     * checked, so the first such line in /proc/mounts wins.
     */
    private static ExternalRemovableSDCardValidator fuse = new ExternalRemovableSDCardValidator() {
        @Override
        public boolean isSDCardFileSystem(fstab entry) {
            return "fuse".equals(entry.getFileSystemType());
        }

        @Override
        public boolean isExternalRemovableSDCard(fstab entry) {
            return isSDCardFileSystem(entry) &&
                    entry.getDeviceName().equals("/dev/fuse") &&
                    entry.getMountPoint().startsWith("/storage/");
        }
    };

    /**
     * Holds one mount line by field position: device, mount point, type, options, dump frequency
     * and pass number. Fields past the end of a short line stay null or 0.
     */
    static class fstab {
        private String fs_spec;    //device name
        private String fs_file;    //mount point
        private String fs_vfstype;    //file system type
        private String fs_mntops;    //file system mount options
        private int fs_freq;      //used for dump
        private int fs_passno;    //used for fsck

        final String FSTAB_RW = "rw";
        final String FSTAB_RQ = "rq";
        final String FSTAB_RO = "ro";
        final String FSTAB_SW = "sw";
        final String FSTAB_XX = "xx";

        /**
         * Defaults to one empty option so isReadWrite can read options[0] when the options field
         * is missing or empty.
         */
        private String[] options = {""};

        public fstab(String[] mntent) {
            if (mntent.length > 0) {
                fs_spec = mntent[0];
            }
            if (mntent.length > 1) {
                fs_file = mntent[1];
            }
            if (mntent.length > 2) {
                fs_vfstype = mntent[2];
            }
            if (mntent.length > 3) {
                fs_mntops = mntent[3];
                if (!TextUtils.isEmpty(fs_mntops)) {
                    options = fs_mntops.split(",");
                }
            }
            // Non-numeric values fall back to 0 instead of failing the line.
            if (mntent.length > 4) {
                try {
                    fs_freq = Integer.parseInt(mntent[4]);
                } catch (Exception e) {

                    fs_freq = 0;
                }
            }
            if (mntent.length > 5) {
                try {
                    fs_passno = Integer.parseInt(mntent[5]);
                } catch (Exception e) {
                    fs_passno = 0;
                }
            }
        }

        public String getDeviceName() {
            return fs_spec;
        }

        public String getMountPoint() {
            return fs_file;
        }

        public String getFileSystemType() {
            return fs_vfstype;
        }

        public String getMountOptions() {
            return fs_mntops;
        }

        public int getDumpFrequency() {
            return fs_freq;
        }

        public int getPassNumber() {
            return fs_passno;
        }


        @Override
        public String toString() {
            return "fstab{" +
                    "fs_spec='" + fs_spec + '\'' +
                    ", fs_file='" + fs_file + '\'' +
                    ", fs_vfstype='" + fs_vfstype + '\'' +
                    ", fs_mntops='" + fs_mntops + '\'' +
                    ", fs_freq='" + fs_freq + '\'' +
                    ", fs_passno='" + fs_passno + '\'' +
                    '}';
        }


        /**
         * Looks only at the first option: true for "rw" or "rq", false for the empty default.
         */
        public boolean isReadWrite() {
            return FSTAB_RW.equals(options[0]) || FSTAB_RQ.equals(options[0]);
        }
    }
}
