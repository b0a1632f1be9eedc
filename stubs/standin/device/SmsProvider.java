/*
 * Stand-in for the phone's SMS provider (Telephony.Sms, authority sms), which Robolectric does
 * not have: one table of messages, with content://sms for all of them and content://sms/inbox,
 * sent, draft, outbox, failed and queued for the boxes, whose type they pin. A message put in
 * without a thread joins the thread of its address, or starts a new one.
 */
package standin.device;

public class SmsProvider extends StandInProvider {

    public static final String AUTHORITY = "sms";

    private static final String[] BOXES = {"inbox", "sent", "draft", "outbox", "failed", "queued"};

    public SmsProvider() {
        super("standin_sms.db",
                "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                        + " date INTEGER DEFAULT (CAST(strftime('%s', 'now') AS INTEGER) * 1000),"
                        + " date_sent INTEGER DEFAULT 0, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
                        + " status INTEGER DEFAULT -1, type INTEGER DEFAULT 1, reply_path_present INTEGER,"
                        + " subject TEXT, body TEXT, service_center TEXT)",
                "CREATE TRIGGER sms_thread AFTER INSERT ON sms WHEN NEW.thread_id IS NULL BEGIN"
                        + " UPDATE sms SET thread_id = IFNULL((SELECT thread_id FROM sms WHERE address = NEW.address"
                        + " AND thread_id IS NOT NULL), (SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms))"
                        + " WHERE _id = NEW._id; END");
        path("", "sms", null);
        for (int i = 0; i < BOXES.length; i++)
            path(BOXES[i], "sms", null, "type", i + 1);
    }
}
