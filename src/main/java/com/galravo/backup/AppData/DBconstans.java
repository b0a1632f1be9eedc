/*
 * Holds the numeric codes the backup data layer uses for contact fields, contact attribute flags,
 * meeting fields and meeting attributes, plus enums whose bitWise values combine into masks.
 * Fields and Attributes read their own public constants by reflection to check a code: Fields by
 * equality and Attributes by bit subset. ContentType is the hub: PimType masks are built from its
 * bits, and MediaType ties each media kind back to one content type. MimeType uses MediaType both
 * to parse "kind/extension" strings and to filter files by extension.
 */
package com.galravo.backup.AppData;

import com.galravo.backup.R;

import java.io.File;
import java.io.FileFilter;
import java.util.Vector;
import java.util.logging.Level;

public final class DBconstans {
    /*       Contact Fields         */
    public static final class Fields {
        /**
         * Field codes are plain ids, not bits. Numbers such as 2, 3, 8 and 9 belong to no
         * constant, so validate rejects them.
         */
        public static final int UNDEF = 0;
        public static final int PHONE = 1;
        public static final int EMAIL = 6;
        public static final int WEB_SITE = 5;
        public static final int NOTE = 4;
        public static final int PTT = 7;
        public static final int IM_AIM = 14;
        public static final int IM_GOOGLE_TALK = 19;
        public static final int IM_ICQ = 10;
        public static final int IM_JABBER = 12;
        public static final int IM_MSN = 13;
        public static final int IM_QQ = 17;
        public static final int IM_SKYPE = 18;
        public static final int IM_YAHOO = 11;
        public static final int ADDRESS = 20;
        public static final int INCOMING_CALLS = 200;
        public static final int ACCOUNT_TYPE = 201;
        public static final int ACCOUNT_NAME = 202;
        public static final int CONTACT_EVENT = 203;

        public static final int DISPLAY_NAME = 30;
        public static final int GIVEN_NAME = 31;
        public static final int FAMILY_NAME = 32;
        public static final int NIK_NAME = 33;
        public static final int BIRTHDAY = 34;
        public static final int PREFIX_NAME = 37;
        public static final int SUFFIX_NAME = 36;
        public static final int ASSISTANT_NAME = 39;
        public static final int CHILDREN_NAME = 40;
        public static final int MIDDLE_NAME = 41;
        public static final int FATHER_NAME = 44;
        public static final int MOTHER_NAME = 45;
        public static final int SISTER_NAME = 46;
        public static final int BROTHER_NAME = 47;
        public static final int FRIEND_NAME = 48;
        public static final int PARENT_NAME = 49;
        public static final int COMPANY = 50;
        public static final int MANAGER_NAME = 58;
        public static final int GROUP_ID = 60;
        public static final int PARTNER_NAME = 59;
        public static final int ANNIVERSARY = 54;
        public static final int SPOUSE_NAME = 53;

        public static final int PHOTO_THUMBNAIL = 99;
        public static final int RINGTONE = 100;

        public static final int PhoneCALLBACK = 120;
        public static final int PhoneTELEX = 121;
        public static final int PhoneTTY_TDD = 122;
        public static final int PhoneMMS = 123;
        public static final int PhoneISDN = 124;

        /* user-defined keys */
        public static final int USER_DEFINED1 = 300;
        public static final int USER_DEFINED2 = 301;
        public static final int USER_DEFINED3 = 302;
        public static final int USER_DEFINED4 = 303;

        /**
         * Walks every public field of Fields by reflection and returns true on the first whose
         * value equals type, so validate(0) is true through UNDEF and validate(2) is false. The
         * argument given to getInt is ignored because each field is static. Any reflection error
         * is swallowed and reported as false.
         */
        public static boolean validate(int type) {
            try {
                int flag = -1;
                for (int i = 0; i < Fields.class.getFields().length; i++) {
                    flag = Fields.class.getFields()[i].getInt(flag);
                    if (flag == type) {
                        return true;
                    }
                }
            } catch (Exception e) {
                //skip
            }
            return false;
        }
    }

    /**
     * Attributes are single-bit flags meant to be ORed together, as in HOME | MOBILE = 0x21. NONE
     * is the empty set.
     */
    public static final class Attributes {
        /**
         * Place holder for not attributes
         */
        public static final int NONE = 0x00000000;
        /**
         * Attribute for Address, phone numbers, virtual addresses
         */
        public static final int HOME = 0x00000001;
        public static final int WORK = 0x00000002;
        public static final int WORK2 = 0x00000004;
        public static final int OTHER = 0x00000008;
        public static final int PRIMARY = 0x00000010;
        public static final int MOBILE = 0x00000020;

        public static final int FAX = 0x00000040;
        public static final int PAGER = 0x00000080;

        public static final int ASSISTANT = 0x00000100;
        public static final int SMS = 0x00000400;
        public static final int PREFFERED = 0x00000800;
        public static final int COUNTRY = 0x00001000;
        public static final int LOCALITY = 0x00002000;
        public static final int REGION = 0x00004000;
        public static final int CITY = 0x00008000;
        public static final int STREET = 0x00010000;
        public static final int POSTAL_CODE = 0x00020000;
        public static final int EXTRA_ADDRESS = 0x00040000;
        public static final int PO_BOX = 0x00080000;
        public static final int TTY_TDD = 0x10000000;
        public static final int TELEX = 0x08000000;
        public static final int CALLBACK = 0x04000000;
        public static final int AUTO = 0x00000200;
        public static final int CAR = 0x00100000;
        public static final int RADIO = 0x00200000;
        public static final int VOICE = 0x00400000;
        public static final int MMS = 0x20000000;

        public static final int VIDEO = 0x01000000;
        public static final int INTERNET = 0x00800000;
        public static final int ISDN = 0x40000000;
        public static final int IPHONE = 0x02000000;

        /**
         * ORs every public constant into one mask and accepts type only when it sets no bit
         * outside that mask. The constants cover bits 0 through 30, so the mask is 0x7FFFFFFF. Any
         * non-negative value passes, including NONE and 0x300 (ASSISTANT | AUTO). A value with the
         * sign bit set is rejected, logged as a warning and reported as false.
         */
        public static boolean validate(int type) {
            try {
                int flag = 0;
                for (int i = 0; i < Attributes.class.getFields().length; i++) {
                    flag |= Attributes.class.getFields()[i].getInt(null);
                }
                if ((flag & type) != type) {
                    throw new Exception("Value is not part of attribute itemBitwise set");
                }
                return true;
            } catch (Exception e) {
                BackupLog.log(Level.WARNING, Attributes.class, "validate()", "Unable to validate Attribute value", e);
            }
            return false;
        }
    }

    /**
     * Meeting field codes are plain ids like Fields, and 5, 6, 7 and 14 belong to no constant.
     */
    public static final class MeetingFields {
        public static final int SUBJECT = 1;
        public static final int LOCATION = 2;
        public static final int START_DATE = 3;
        public static final int END_DATE = 4;
        public static final int TIME_ZONE = 8;
        public static final int IS_RECURRENT = 9;
        public static final int DESCRIPTION = 10;
        public static final int CATEGORIES = 11;
        public static final int CLASSIFICATION = 12;
        public static final int PRIORITY = 13;
        public static final int CREATION_DATE = 15;
        public static final int REMINDER_TYPE_DEFAULT = 16;
        public static final int REMINDER_TYPE_AUDIO = 17;
        public static final int REMINDER_TYPE_EMAIL = 18;
        public static final int REMINDER_TYPE_PROCEDURE = 19;

        public static final int BODY = 20;
        public static final int ALL_DAY_EVENT = 21;
        public static final int ATTENDEES = 22;
    }

    public static final class MeetingAttributes {
        /*  Reminder attributes  */
        public static final int REMINDER_RUN_TIME = 1;
        public static final int REMINDER_SNOOZE_TIME = 2;
        public static final int REMINDER_REPEAT_COUNT = 3;
        public static final int REMINDER_EXTRA_INFO = 4;
        public static final int REMINDER_PARAMS = 5;
        /*  Attendees set attributes */
        public static final int ATTENDEES_REQUIRED = 6;
        public static final int ATTENDEES_OPTIONAL = 7;
    }

    /* PIM type with the mask of content types it may access */
    public enum PimType {
        NDF(0, 0),
        /**
         * PIM's mask is 1|2|4|8|16|32 = 63, the six non-media content types. SMS is ORed in twice,
         * which leaves the value unchanged.
         */
        PIM(1, ContentType.Contact.bitWise | ContentType.Meeting.bitWise | ContentType.Task.bitWise
                | ContentType.SMS.bitWise | ContentType.MMS.bitWise | ContentType.Email.bitWise
                | ContentType.SMS.bitWise),
        /**
         * PIM_MEDIA adds Image_File, Audio_File and Video_File (64|128|256) to PIM's 63, giving
         * 511, the same value as ContentType.getBitMask().
         */
        PIM_MEDIA(2, ContentType.Contact.bitWise | ContentType.Meeting.bitWise | ContentType.Task.bitWise
                | ContentType.SMS.bitWise | ContentType.MMS.bitWise | ContentType.Email.bitWise
                | ContentType.Audio_File.bitWise | ContentType.Image_File.bitWise | ContentType.Video_File.bitWise),
        /**
         * PIM_ALL uses the sign bit as its id and -1, every bit set, as its mask, so it covers any
         * content type bit.
         */
        PIM_ALL(Integer.MIN_VALUE, -1);

        /**
         * bitWise is the id that getById looks up. accessibleMask is the set of ContentType bits
         * this PIM type covers.
         */
        public final int bitWise;
        public final int accessibleMask;

        private PimType(int bitWise, int accessibleMask) {
            this.bitWise = bitWise;
            this.accessibleMask = accessibleMask;
        }

        /**
         * Returns the constant whose id equals id, so getById(2) yields PIM_MEDIA. It returns null
         * when none matches, so callers must handle an unknown id.
         */
        public static PimType getById(int id) {
            for (PimType pt : values()) {
                if (pt.bitWise == id) {
                    return pt;
                }
            }
            return null;
        }
    }

    /*return bit constant*/
    public enum BackupActionType {
        /**
         * Backup and MediaBackup share bit 1, and Restore and MediaRestore share bit 2. A bitWise
         * value alone therefore cannot tell a media action from its plain counterpart; only the
         * enum constants differ.
         */
        Backup(1), Restore(2), MediaBackup(1), MediaRestore(2);
        public static final int shifts = 60;

        public final long bitWise;

        private BackupActionType(long bitsWise) {
            bitWise = bitsWise;
        }

        /**
         * Gives 1 | 2 = 3, since the media actions add no new bits.
         */
        public static long getBitMask() {
            long ret = 0;
            for (BackupActionType ct : values()) {
                ret |= ct.bitWise;
            }
            return ret;
        }

        /**
         * Lists only Backup and Restore, leaving out the two media constants.
         */
        public static BackupActionType[] getProfileContentTypes() {
            return new BackupActionType[]{Backup, Restore};
        }
    }

    public enum OpType {
        /**
         * AUTO and MANUAL use bits 4 and 8, which do not overlap BackupActionType's 1 and 2.
         */
        AUTO(4), MANUAL(8);
        public static final int shifts = 60;

        public final long bitWise;

        private OpType(long bitsWise) {
            bitWise = bitsWise;
        }

        /**
         * Yields 4 | 8 = 12.
         */
        public static long getBitMask() {
            long ret = 0;
            for (OpType at : values()) {
                ret |= at.bitWise;
            }
            return ret;
        }
    }

    public enum SyncDirection {
        NOT_DEFINED(0),
        /**
         * These values are not single bits: STM is 0b1100, MTS 0b1010 and SYNC_TWO_WAY 0b1001. All
         * three share bit 8, so a direction can only be told apart by comparing the whole value.
         */
        STM(12),
        MTS(10),
        SYNC_TWO_WAY(9);

        public final long bitWise;

        private SyncDirection(long bitsWise) {
            bitWise = bitsWise;
        }

        /**
         * ORs 0, 12, 10 and 9 into 15.
         */
        public static long getBitMask() {
            long ret = 0;
            for (SyncDirection at : values()) {
                ret |= at.bitWise;
            }
            return ret;
        }
    }

    /*return bit constant*/
    public enum ActionType {
        /**
         * Each action is one distinct bit, from Delete at 1 up to Selected at 8.
         */
        Selected(8), /*for PIM selection */
        Insert(4),
        Update(2),
        Delete(1);

        public final long bitWise;

        private ActionType(long bitsWise) {
            bitWise = bitsWise;
        }

        /**
         * Returns 8|4|2|1 = 15.
         */
        public static long getBitMask() {
            long ret = 0;
            for (ActionType at : values()) {
                ret |= at.bitWise;
            }
            return ret;
        }

        public static ActionType[] getProfileContentTypes() {
            return new ActionType[]{Selected, Insert, Update, Delete};
        }
    }

    /*return bit constant*/
    public enum ContentType {
        /**
         * Constructor arguments are bitWise, shifts, orderWeight, the label string, the two report
         * strings, and the enabled and disabled icons. Each single-type constant takes one bit,
         * from 1 to 256.
         */
        Contact(1, 56, 1,
                R.string.Contacts,
                R.string.Report_Contacts,
                R.string.Report_Contacts_NP,
                R.drawable.ico_contacts,
                R.drawable.ico_contacts_disabled
        ),
        Meeting(2, 52, 2,
                R.string.Calendar,
                R.string.Report_CalendarItems,
                R.string.Report_CalendarItems_NP,
                R.drawable.ico_calendar,
                R.drawable.ico_calendar_disabled
        ),
        /**
         * Task reuses Meeting's label and icons, so only its report strings differ from Meeting's.
         */
        Task(4, 48, 3,
                R.string.Calendar,
                R.string.Report_Tasks,
                R.string.Report_Tasks_NP,
                R.drawable.ico_calendar,
                R.drawable.ico_calendar_disabled
        ),
        SMS(8, 44, 4,
                R.string.SMS,
                R.string.Report_SMSs,
                R.string.Report_SMSs_NP,
                R.drawable.ico_sms,
                R.drawable.ico_sms_disabled
        ),
        MMS(16, 40, 5,
                R.string.MMS,
                R.string.Report_MMSs,
                R.string.Report_MMSs_NP,
                R.drawable.ico_mms,
                R.drawable.ico_mms_disabled
        ),
        Email(32, 36, 6,
                R.string.Email,
                R.string.Report_Emails,
                R.string.Report_Emails_NP,
                R.drawable.ico_blank_48x48,
                R.drawable.ico_blank_48x48
        ),
        Image_File(64, 32, 7,
                R.string.Image_files,
                R.string.Report_Image_Files,
                R.string.Report_Image_Files_NP,
                R.drawable.ico_image,
                R.drawable.ico_image_disabled
        ),
        /**
         * Audio_File has orderWeight 9 and Video_File 8, so ordering by weight puts video ahead of
         * audio even though audio is declared first. Both use the same icon for enabled and
         * disabled.
         */
        Audio_File(128, 28, 9,
                R.string.Audio_files,
                R.string.Report_Audio_Files,
                R.string.Report_Audio_Files_NP,
                R.drawable.ico_audio,
                R.drawable.ico_audio
        ),
        Video_File(256, 24, 8,
                R.string.Video_files,
                R.string.Report_Video_Files,
                R.string.Report_Video_Files_NP,
                R.drawable.ico_video,
                R.drawable.ico_video
        ),
        /**
         * File is a composite: 448 = 64 | 128 | 256, the three media bits. getItemContents returns
         * it only when all three are present. Its shifts of 32 equals Image_File's.
         */
        File(448, 32, 10,
                R.string.Report_Media_Files_NP,
                R.string.Report_Media_Files,
                R.string.Report_Media_Files_NP,
                R.drawable.ico_media,
                R.drawable.ico_media_disabled
        ),
        /**
         * Messages is likewise a composite: 56 = 8 | 16 | 32 (SMS, MMS, Email). It shares SMS's
         * shifts of 44.
         */
        Messages(56, 44, 11,
                R.string.MMS,
                R.string.Report_Messages,
                R.string.Report_Messages_NP,
                R.drawable.ico_mms,
                R.drawable.ico_mms_disabled
        );
        public final int bitWise;
        /**
         * shifts and orderWeight are not final, so unlike the other fields they can change at run
         * time. Because each enum constant exists once, any change is seen by every user of that
         * constant.
         */
        public int shifts;
        public final int imageRId,disabledImageRId, strRId, reportStrId,reportNPStrId;
        /**
         * Filled by the static block below in the order audio, image, video. File and Messages are
         * not in it.
         */
        public static final ContentType[] mediaContentTypes = new ContentType[3];
        public int orderWeight;

        static {
            mediaContentTypes[0] = Audio_File;
            mediaContentTypes[1] = Image_File;
            mediaContentTypes[2] = Video_File;
        }

        private ContentType(int bitsWise, int shifts, int orderWeight, int strId, int reportStrId,int reportNPStrId, int imageRId,int disabledImageRId) {
            this.orderWeight = orderWeight;
            bitWise = bitsWise;
            this.imageRId = imageRId;
            this.disabledImageRId = disabledImageRId;
            this.reportNPStrId = reportNPStrId;
            this.shifts = shifts;
            this.reportStrId = reportStrId;
            this.strRId = strId;
        }

        public int getBitWise() {
            return bitWise;
        }

        /**
         * ORs all bits into 511 (bits 1 to 256). File and Messages add nothing, because their bits
         * are already covered.
         */
        public static int getBitMask() {
            int ret = 0;
            for (ContentType ct : values()) {
                ret |= ct.getBitWise();
            }
            return ret;
        }

        /**
         * Tests identity against mediaContentTypes, so only Audio_File, Image_File and Video_File
         * give true. File itself and null give false.
         */
        public static boolean isMediaContentType(ContentType cType) {
            for (ContentType mediaContentType : mediaContentTypes) {
                if (mediaContentType == cType)
                    return true;
            }
            return false;
        }

        /**
         * Omits the two composite types, File and Messages.
         */
        public static ContentType[] getProfileContentTypes() {
            return new ContentType[]{Contact, Meeting, Task, SMS, MMS, Email, Image_File, Audio_File, Video_File};
        }

        /**
         * Matches by exact value, not by subset. For example, 448 returns File and 56 returns
         * Messages, while 3 (Contact|Meeting) returns null. Every value here is unique, so
         * declaration order matters only if a duplicate is added.
         */
        public static ContentType getContentType(int bitWiseCT) { //returns first found
            for (ContentType ct : values()) {
                if (bitWiseCT == ct.getBitWise()) {
                    return ct;
                }
            }
            return null;
        }

        public static Vector<ContentType> getItemContents(int bitWiseContentItem) {
            // Passes media as true, so File is included whenever all its bits are present.
            return getItemContents(bitWiseContentItem, true);
        }

        /**
         * Collects, in declaration order, every type whose bits all appear in bitWiseContentItem.
         * Input 448 gives Image_File, Audio_File, Video_File and File, and 56 gives SMS, MMS,
         * Email and Messages. Input 0 gives an empty vector, because no type has zero bits.
         */
        public static Vector<ContentType> getItemContents(int bitWiseContentItem, boolean media) {
            Vector<ContentType> rItems = new Vector<ContentType>(1);
            for (ContentType ct : ContentType.values()) {
                // With media false, a type is skipped only if it carries all three of File's bits,
                // which among these constants is File alone. The single media types still pass the
                // subset test.
                if ((media || (ct.getBitWise() & File.getBitWise()) != File.getBitWise()) && ((ct.getBitWise() & bitWiseContentItem) == ct.getBitWise())) {
                    rItems.addElement(ct);
                }
            }

            return rItems;
        }
    }

    /**
     * Each constant pairs a MediaType with a lowercase extension, except NOT_SUPPORTED's "NONE".
     * One extension may appear under two media types, as 3gpp does for audio and video.
     */
    public static enum MimeType {
        NOT_SUPPORTED(MediaType.NOT_SUPPORTED, "NONE"),
        a_3gpp(MediaType.audio, "3gpp"),
        a_3gpp2(MediaType.audio, "3gpp2"),
        a_m4a(MediaType.audio, "m4a"),
        a_3gp(MediaType.audio, "3gp"),
        a_3ga(MediaType.audio, "3ga"),
        a_mp3(MediaType.audio, "mp3"),
        a_mid(MediaType.audio, "mid"),
        a_xmf(MediaType.audio, "xmf"),
        a_rtttl(MediaType.audio, "rtttl"),
        a_rtx(MediaType.audio, "rtx"),
        a_ota(MediaType.audio, "ota"),
        a_imy(MediaType.audio, "imy"),
        a_ogg(MediaType.audio, "ogg"),
        a_wav(MediaType.audio, "wav"),
        a_mpeg(MediaType.audio, "mpeg"),
        a_amr(MediaType.audio, "amr"),
        a_aac(MediaType.audio, "aac"),
        a_wma(MediaType.audio, "wma"),
        a_midi(MediaType.audio, "midi"),
        a_flac(MediaType.audio, "flac"),
        i_jpeg(MediaType.image, "jpeg"),
        i_pjpeg(MediaType.image, "pjpeg"),
        i_jpg(MediaType.image, "jpg"),
        i_gif(MediaType.image, "gif"),
        i_png(MediaType.image, "png"),
        i_bmp(MediaType.image, "bmp"),
        i_tif(MediaType.image, "tif"),
        i_tiff(MediaType.image, "tiff"),
        v_3gpp(MediaType.video, "3gpp"),
        v_3gpp2(MediaType.video, "3gpp2"),
        v_3gp(MediaType.video, "3gp"),
        v_m4v(MediaType.video, "m4v"),
        v_mp4(MediaType.video, "mp4"),
        v_avi(MediaType.video, "avi"),
        v_wmv(MediaType.video, "wmv"),
        v_mkv(MediaType.video, "mkv"),
        v_mov(MediaType.video, "mov");

        private final MediaType mediaType;
        private final String strExtension;

        @Override
        public String toString() {
            // Builds strings such as "audio/mp3" or "NOT_SUPPORTED/NONE", the form that getValueOf
            // parses back.
            return mediaType.name() + "/" + strExtension;
        }

        private MimeType(MediaType mediaType, String strExtension) {
            this.mediaType = mediaType;
            this.strExtension = strExtension;
        }

        public MediaType getType() {
            return this.mediaType;
        }

        public String getExtension() {
            return strExtension;
        }

        /**
         * Parses "kind/extension". The kind must match a MediaType name exactly, case included,
         * while the extension ignores case, so "audio/MP3" gives a_mp3 but "Audio/mp3" gives
         * NOT_SUPPORTED. Null, an unknown kind, or a string that does not split into two parts,
         * such as "audio/" or "a/b/c", also gives NOT_SUPPORTED, never null.
         */
        public static MimeType getValueOf(String mimeString) {
            if (mimeString == null)
                return NOT_SUPPORTED;

            String slices[] = mimeString.split("/");
            if (slices.length != 2) return NOT_SUPPORTED;

            try {
                // valueOf throws IllegalArgumentException for an unknown kind, which is caught
                // below and turned into NOT_SUPPORTED.
                MediaType m = MediaType.valueOf(slices[0]);
                if (m == null) return NOT_SUPPORTED;

                for (MimeType mt : MimeType.values()) {
                    if (m.equals(mt.getType()) && slices[1].equalsIgnoreCase(mt.strExtension))
                        return mt;
                }
            } catch (IllegalArgumentException e) {
            }
            return NOT_SUPPORTED;
        }

        /**
         * Unlike getValueOf, this returns null when nothing matches. The media type is compared by
         * identity and the extension ignoring case, so (video, "3GPP") gives v_3gpp.
         */
        public static MimeType getMimeTypeByExtension(MediaType mType, String extension) {
            for (MimeType mt : MimeType.values()) {
                if (mt.getType() == mType && mt.getExtension().compareToIgnoreCase(extension) == 0)
                    return mt;
            }
            return null;
        }

        /**
         * Maps the content type through MediaType.getMediaType first. A non-media type such as
         * Contact maps to NOT_SUPPORTED, where only "none" can match.
         */
        public static MimeType getMimeTypeByExtension(ContentType cType, String extension) {
            return getMimeTypeByExtension(MediaType.getMediaType(cType), extension);
        }

        /**
         * Lowercases the input and checks whether it ends with any known extension, so "Photo.JPG"
         * and a bare "mp3" both pass. No dot is required, so any name ending in, say, "png"
         * passes. NOT_SUPPORTED's uppercase "NONE" can never match a lowercased string.
         */
        public static boolean isValidExtension(String extension) {
            if (extension == null)
                return false;
            for (MimeType type : MimeType.values()) {
                if (extension.toLowerCase().endsWith(type.getExtension()))
                    return true;
            }
            return false;
        }

        public static final FileFilter MIMEfileFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Directories are accepted whatever their name.
                if (pathname.isDirectory()) return true;
                String fName = pathname.getName();
                String extension;
                // The split is at the last dot, so "a.b.mp3" gives "mp3". Names
                // without a dot, or ending in one, are rejected, while ".mp3" passes.
                int index = fName.lastIndexOf(".");
                if (index == -1 || index >= fName.length() - 1)
                    return false;
                // extension without the leading dot, as stored in the enum
                extension = fName.substring(index + 1);
                for (MimeType mt : MimeType.values()) {
                    // The comparison ignores case, so "IMG.JPG" is accepted.
                    if (mt.getExtension().compareToIgnoreCase(extension) == 0)
                        return true;
                }
                return false;
            }
        };
    }

    /**
     * Constant names double as the kind part of a MIME string, so MimeType.getValueOf depends on
     * their exact lowercase spelling.
     */
    public static enum MediaType {
        NOT_SUPPORTED(ContentType.File), audio(ContentType.Audio_File), image(ContentType.Image_File), video(ContentType.Video_File);
        /**
         * Holds the one content type each media kind stands for. NOT_SUPPORTED points at the
         * composite File.
         */
        final ContentType associatedCType;

        private MediaType(ContentType associatedCType) {
            this.associatedCType = associatedCType;
        }

        /**
         * Finds the kind whose associated type is cType, by identity. File maps back to
         * NOT_SUPPORTED, and any non-media type or null falls through to NOT_SUPPORTED as well.
         */
        public static MediaType getMediaType(ContentType cType) {
            for (MediaType m : MediaType.values()) {
                if (m.associatedCType == cType) return m;
            }
            return NOT_SUPPORTED;
        }
    }
}
