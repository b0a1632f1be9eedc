/*
 * Stand-in for the phone's contacts provider (ContactsContract, authority com.android.contacts),
 * which Robolectric does not have: raw contacts, their data rows, and the raw-contact entity view
 * that joins the two. Each raw contact is its own aggregate contact (contact_id = _id), and
 * deleting a raw contact deletes its data rows.
 */
package standin.device;

public class ContactsProvider extends StandInProvider {

    public static final String AUTHORITY = "com.android.contacts";

    private static final String DATA_COLUMNS = "data1, data2, data3, data4, data5, data6, data7,"
            + " data8, data9, data10, data11, data12, data13, data14, data15";

    public ContactsProvider() {
        super("standin_contacts.db",
                "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_name TEXT, account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0,"
                        + " custom_ringtone TEXT, aggregation_mode INTEGER NOT NULL DEFAULT 0)",
                "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                        + " mimetype TEXT, is_primary INTEGER NOT NULL DEFAULT 0,"
                        + " is_super_primary INTEGER NOT NULL DEFAULT 0, data1 TEXT, data2 TEXT, data3 TEXT,"
                        + " data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT,"
                        + " data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB)",
                "CREATE VIEW raw_contact_entities AS SELECT r._id AS _id, r.contact_id AS contact_id,"
                        + " r.account_name AS account_name, r.account_type AS account_type,"
                        + " r.deleted AS deleted, r.custom_ringtone AS custom_ringtone, d._id AS data_id,"
                        + " d.mimetype AS mimetype, d.is_primary AS is_primary,"
                        + " d.is_super_primary AS is_super_primary, " + DATA_COLUMNS
                        + " FROM raw_contacts r LEFT JOIN data d ON d.raw_contact_id = r._id",
                "CREATE TRIGGER raw_contact_own_contact AFTER INSERT ON raw_contacts WHEN NEW.contact_id IS NULL"
                        + " BEGIN UPDATE raw_contacts SET contact_id = NEW._id WHERE _id = NEW._id; END",
                "CREATE TRIGGER raw_contact_deleted AFTER DELETE ON raw_contacts"
                        + " BEGIN DELETE FROM data WHERE raw_contact_id = OLD._id; END");
        path("raw_contacts", "raw_contacts", null);
        path("data", "data", null);
        path("raw_contact_entities", "raw_contact_entities", null);
    }
}
