/*
 * Defines integer codes for contact, calendar and message fields and their attributes, with each
 * enum constant holding its code in a private final field set by its constructor. Only
 * ContactFields maps between codes and constants. getContactFields picks the constants whose code
 * shares a bit with a mask, and getContactField finds the constant with an exact code.
 */
package com.galravo.backup.utils;

import java.util.Vector;

public class FA_convertor {
    public static enum ContactFields {
        UserDefined(0), Phone(1), Note(4), Web(5), EmailAddress(6), PTT(7), IP(8), IM(9), IM_ICQ(10), IM_Yahoo(11), IM_Jabber(12), IM_MSN(13), IM_AIM(14),
        IM_ServiceName(15), IM_ServiceKey(16), Address(20), DisplayName(30), FirstName(31), LastName(32), Nick(33), BirthDay(34), Role(35), SuffixName(36),
        PrefixName(37), OtherName(38), AssistantName(39), Children(40), Middlename(41), PIN(42), Gender(43), FatherName(44), MotherName(45), SisterName(46),
        BrotherName(47), FriendName(48), ParentName(49), Company(50), JobTitle(51), Spouse(53), Department(52), Anniversary(54), SIP(55), SIPShareView(56),
        CompanyMainPhone(57), ManagerName(58), PartnerName(59), RingTone(100), User1(200), User2(201), User3(202), User4(203);

        private final int val;
        private ContactFields(int val) {
            this.val = val;
        }

        /**
         * The code is tested with bitwise AND, not equality, so a code counts as a bit pattern.
         * Mask 4 selects Note(4), Web(5), EmailAddress(6), PTT(7) and every other constant with
         * that bit set. UserDefined(0) can never be selected, and mask 0 gives an empty vector.
         * Results follow declaration order, and the constant this is called on plays no part.
         */
        public Vector<ContactFields> getContactFields(int mask) {
            Vector<ContactFields> vector = new Vector<ContactFields>(values().length);
            for (ContactFields value: values()) {
                if ((value.val & mask) != 0 ) {
                    vector.add(value);
                }
            }
            return vector;
        }

        /**
         * Scans in declaration order and returns the first exact match. An unknown code and code 0
         * both return UserDefined, so a caller cannot tell them apart.
         */
        public ContactFields getContactField(int value) {
            for (ContactFields field: values()) {
                if (field.val == value) {
                    return field;
                }
            }
            return UserDefined;
        }
    }

    /**
     * From Home onward each code is a single bit, so attributes can be OR-ed into one int. For
     * example, Home|Mobile = 1|32 = 33, and None(0) stands for no attribute.
     */
    public static enum ContactFieldAttribute {
        None(0), Home(1), Business(2), Business2(1<<2), Other(1 << 3), Primary(1 << 4), Mobile(1 << 5), Fax(1 << 6), Pager(1 << 7),
        Assistant(1 << 8), Auto(1 << 9), SMS(1 << 10), Preffered(1 << 11), Country(1 << 12), Locality(1<<13), Region(1<<14), City(1<<15),
        Street(1<<16), PostalCode(1<<17), ExtraAddress(1<<18), POBox(1<<19), Car(1<<20), Radio(1<<21), Voice(1<<22), Internet(1<<23),
        Video(1<<24), IPhone(1 << 25);

        private final int value;

        private ContactFieldAttribute(int value) {
            this.value = value;
        }
    }

    /**
     * Codes are fixed integers rather than ordinals, so reordering the constants does not change a
     * code.
     */
    public static enum CalendarFieldType {
        Subject(1), Location(2), StartDate(3), EndDate(4), DueDate(5), CompleteDate(6), TimeZone(8),
        IsRecurred(9),Description(10),Categories(11),Classification(12),Priority(13),Status(14),
        CreationDate(15),ReminderTypeDisplay(16),ReminderTypeAudio(17),ReminderTypeMail(18), ReminderTypeProcedure(19),
        Body(20), AllDayEvent(21), Attendees(22);

        private final int value;

        private CalendarFieldType(int value) {
            this.value = value;
        }
    }

    public static enum CalendarFieldAttribute {
        ReminderRunTime(1), ReminderSnoozeTime(2), ReminderRepeatCount(3), ReminderExtraInfo(4), ReminderParams(5), Required(6), Optional(7);

        private final int value;

        private CalendarFieldAttribute(int value) {
            this.value = value;
        }
    }

    public static enum MessageFieldType {
        FolderType(1), Sender(2), Recipient(3), Body(4), Flags(5), MsgDate(6), Subject(7), MsgType(8), Attachment(9), Priority(10);

        private final int value;

        private MessageFieldType(int value) {
            this.value = value;
        }
    }
}
