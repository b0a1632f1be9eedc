/* Stand-in backup server, part of BackupServer: accounts, one-time codes, sign-in (provisioning), plans and the other command.ashx commands. */
package standin.server;

import standin.server.BackupServer.Reply;
import standin.server.BackupServer.Request;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import static standin.server.BackupServer.VALID;
import static standin.server.BackupServer.esc;

final class Accounts {

    // provisioning status ids the client acts on
    static final int REGISTERED = 1, UNREGISTERED = 2, FINAL_ERROR = 8, FIRST_TRY = 64, INVALID_LOGIN = 128,
            SHOW_AGREEMENT = 2048, INVALID_PID = 32768;

    /** A class of service. profile: the content types it allows, one hex digit each (8 = allowed), as the client reads it. */
    static final class Plan {
        final String id, name, profile;
        final long capacity;
        final int price;
        final boolean max;

        Plan(String id, String name, String profile, long capacity, int price, boolean max) {
            this.id = id; this.name = name; this.profile = profile; this.capacity = capacity; this.price = price; this.max = max;
        }

        boolean allows(int type) {
            return ((Long.parseUnsignedLong(profile, 16) >>> SyncStore.shift(type)) & 8) != 0;
        }

        String describe() {
            return "Contacts, calendar and messages" + (allows(SyncStore.IMAGE) ? ", photos, videos and music" : " (no media)")
                    + ", " + sizeText(capacity) + " of storage, " + (price == 0 ? "free" : price + ".00 a month");
        }

        String agreement() {
            return "Signing up to " + name + " adds " + price + ".00 a month to your bill from the next month. "
                    + name + " gives you: " + describe() + ". The terms of use of the backup service apply.";
        }
    }

    static final Plan[] PLANS = {
            new Plan("1", "Basic", "0FFFFFF000000000", 1L << 30, 0, false),
            new Plan("2", "Media 5 GB", "0FFFFFFFFF000000", 5L << 30, 0, false),
            new Plan("3", "Media 50 GB", "0FFFFFFFFF000000", 50L << 30, 10, false),
            new Plan("4", "Media 500 GB", "0FFFFFFFFF000000", 500L << 30, 30, true),
    };
    static final String NEW_ACCOUNT_PLAN = "2";

    static Plan plan(String id) {
        for (Plan p : PLANS) if (p.id.equals(id)) return p;
        return null;
    }

    static final class Account implements Serializable {
        private static final long serialVersionUID = 1L;
        final String login;
        final boolean phone;
        final String created = BackupServer.now();
        String password, email, ukey = BackupServer.hex(8), smskey = BackupServer.hex(4), plan = NEW_ACCOUNT_PLAN, pushToken, lastBackup;
        boolean registered;
        int settings = -1;
        final Map<Long, SyncStore.Item> items = new TreeMap<>();
        final Map<String, HashSet<Long>> devices = new HashMap<>();     // X-IMEI -> remote ids that device holds
        final Map<String, ArrayList<Long>> shares = new HashMap<>();   // share token -> item ids

        Account(String login, boolean phone, String password) {
            this.login = login; this.phone = phone; this.password = password;
        }

        Plan plan() {
            Plan p = Accounts.plan(plan);
            return p == null ? PLANS[0] : p;
        }

        long used() {
            long n = 0;
            for (SyncStore.Item it : items.values()) n += it.bytes();
            return n;
        }

        long free() {
            return Math.max(0, plan().capacity - used());
        }

        HashSet<Long> known(String device) {
            return devices.computeIfAbsent(device, d -> new HashSet<>());
        }
    }

    static final class Session implements Serializable {
        private static final long serialVersionUID = 1L;
        final String login, device;

        Session(String login, String device) {
            this.login = login; this.device = device;
        }
    }

    private final BackupServer bs;

    Accounts(BackupServer bs) {
        this.bs = bs;
    }

    Account get(String login) {
        return bs.state.accounts.get(login);
    }

    Account of(Request q) {
        return q.session == null ? null : get(q.session.login);
    }

    /** Session cookie, else the form's mobile/password, else the ukey in X-PID (or X-UKEY). */
    Session auth(Request q) {
        Session s = bs.state.sessions.get(q.cookie("SID"));
        if (s != null && signedUp(s.login)) return s;
        String login = q.param("mobile").trim(), pass = q.param("password");
        Account a = get(login);
        if (a != null && a.registered && !pass.isEmpty() && pass.equals(a.password)) return new Session(login, q.device());
        a = byUkey(pid(q));
        return a == null ? null : new Session(a.login, q.device());
    }

    private boolean signedUp(String login) {
        Account a = get(login);
        return a != null && a.registered;
    }

    private Account byUkey(String ukey) {
        if (!ukey.isEmpty())
            for (Account a : bs.state.accounts.values())
                if (a.registered && ukey.equals(a.ukey)) return a;
        return null;
    }

    private static String pid(Request q) {
        return q.header("X-PID").isEmpty() ? q.header("X-UKEY") : q.header("X-PID");
    }

    Reply command(Request q) {
        switch (q.param("cmdID")) {
            case "1": return q.has("get_agr_text") ? provision(q) : sendCode(q);
            case "2": return saveSettings(q);
            case "3": return Reply.text(VALID + "1/1\r\n" + terms()).note("terms of use");
            case "5": return q.has("lang") ? planList() : unsubscribe(q);
            case "6": return signUp(q);
            case "9": return pushToken(q);
            default: return Reply.text("#WL_INVALID_RESPONSE#\r\nUnknown command " + q.param("cmdID")).note("unknown command");
        }
    }

    // ---- cmdID=1 without get_agr_text: one-time code by SMS ----

    private Reply sendCode(Request q) {
        String phone = q.param("mobile").trim();
        if (!phone.matches("\\d{10,}"))
            return Reply.xml("<RESPONSE><STATUS>" + FINAL_ERROR + "</STATUS><MSG>" + esc(phone) + " is not a phone number</MSG></RESPONSE>")
                    .note("no code: bad number " + phone);
        String code = String.format("%06d", BackupServer.RND.nextInt(1_000_000));
        bs.state.codes.put(phone, code);
        bs.state.texted.put(phone, code);
        BackupServer.log("SMS to " + phone + ": your sign-in code is " + code);
        return Reply.xml("<RESPONSE><STATUS>" + REGISTERED + "</STATUS><MSG>A code was sent to " + phone + "</MSG></RESPONSE>")
                .note("code texted to " + phone + (get(phone) == null ? " (new number)" : ""));
    }

    // ---- cmdID=1 with get_agr_text: provisioning, i.e. sign-in ----

    private Reply provision(Request q) {
        String login = q.param("mobile").trim(), pass = q.param("password"), device = q.device();
        boolean otp = "2".equals(q.param("logintype"));
        Account a = get(login);
        if (login.isEmpty()) {
            a = byUkey(pid(q));
            if (a == null) return refused(INVALID_LOGIN, "Sign in with your phone number or e-mail.", "no login given");
        } else if (otp) {
            if (!pass.isEmpty()) {
                if (!pass.equals(bs.state.codes.get(login)))
                    return refused(INVALID_LOGIN, "The code is wrong. Ask for a new code and type the one in the message.", "wrong code for " + login);
            } else if (a == null || !a.registered || !pid(q).equals(a.ukey)) {
                return refused(INVALID_PID, null, "unknown key for " + login + ", sign in again");
            }
            if (a == null) bs.state.accounts.put(login, a = new Account(login, true, null));
        } else if (a == null) {
            if (pass.isEmpty()) return refused(INVALID_LOGIN, "Type your password.", "no password for " + login);
            bs.state.accounts.put(login, a = new Account(login, false, pass));
        } else if (a.phone || !pass.equals(a.password)) {
            return refused(INVALID_LOGIN, "Wrong e-mail or password.", "wrong password for " + login);
        }

        if (!a.registered) {
            if (!"1".equals(q.param("subscribe")))
                return Reply.xml("<provision><statuses>" + status(UNREGISTERED, null)
                        + status(SHOW_AGREEMENT, terms()) + "</statuses></provision>").note(login + " is not registered: agreement asked");
            a.registered = true;
            if (!q.param("email").trim().isEmpty()) a.email = q.param("email").trim();
        }
        if (otp) bs.state.codes.remove(login);

        boolean first = "1".equals(q.param("firstTry")) || !a.devices.containsKey(device);
        if (first) a.devices.put(device, new HashSet<>());
        Iterator<Session> it = bs.state.sessions.values().iterator();
        while (it.hasNext()) {
            Session s = it.next();
            if (s.login.equals(a.login) && s.device.equals(device)) it.remove();
        }
        String sid = BackupServer.hex(12);
        bs.state.sessions.put(sid, q.session = new Session(a.login, device));
        bs.lastSignIn = a.login;

        StringBuilder x = new StringBuilder("<provision><statuses>").append(status(REGISTERED, null));
        if (first) x.append(status(FIRST_TRY, null));
        x.append("</statuses><ukey>").append(a.ukey).append("</ukey><smskey>").append(a.smskey).append("</smskey><msisdn>")
                .append(esc(a.login)).append("</msisdn><freespace>").append(a.free()).append("</freespace><max_file_size>").append(bs.maxFileSize).append("</max_file_size>")
                .append(cos(a.plan()));
        if (a.lastBackup != null) {
            x.append("<stat><lastsync><date>").append(a.lastBackup).append("</date>");
            String[] tags = {"contact", "event", "sms", "image", "audio", "video"};
            int[] types = {SyncStore.CONTACT, SyncStore.MEETING, SyncStore.SMS, SyncStore.IMAGE, SyncStore.AUDIO, SyncStore.VIDEO};
            for (int i = 0; i < tags.length; i++) {
                long n = 0, size = 0;
                for (SyncStore.Item item : a.items.values())
                    if (item.type == types[i]) { n++; size += item.bytes(); }
                x.append('<').append(tags[i]).append(" size=\"").append(size).append("\">").append(n).append("</").append(tags[i]).append('>');
            }
            x.append("</lastsync></stat>");
        }
        return Reply.xml(x.append("</provision>").toString()).header("Set-Cookie", "SID=" + sid + "; Path=/")
                .note("signed in, plan " + a.plan().name + (first ? ", first contact of device '" + device + "'" : ""));
    }

    private static Reply refused(int state, String message, String note) {
        return Reply.xml("<provision><statuses>" + status(state, message) + "</statuses></provision>").note(note);
    }

    private static String status(int id, String message) {
        return message == null ? "<status id=\"" + id + "\"/>"
                : "<status id=\"" + id + "\"><message>" + esc(message) + "</message></status>";
    }

    // ---- other commands ----

    private Reply saveSettings(Request q) {
        Account a = of(q);
        long bpm = q.num("bpm", -1);
        if (a == null || bpm < 0)
            return Reply.text("#WL_INVALID_RESPONSE#\r\n" + (a == null ? "Not signed in" : "No selection")).note("settings refused");
        a.settings = (int) bpm;
        return Reply.text(VALID + "Saved").note("backup selection saved: " + bpm);
    }

    private Reply planList() {
        StringBuilder x = new StringBuilder("<response><cos_list>");
        for (Plan p : PLANS) x.append(cos(p));
        return Reply.xml(x.append("</cos_list></response>").toString()).note(PLANS.length + " plans listed");
    }

    private Reply signUp(Request q) {
        Account a = of(q);
        Plan p = plan(q.param("cosid"));
        if (a == null || p == null)
            return Reply.xml("<response><status>0</status><agreement></agreement></response>")
                    .note(a == null ? "sign-up refused: not signed in" : "no plan " + q.param("cosid"));
        if (p.price > 0 && !"1".equals(q.param("subscribe")))
            return Reply.xml("<response><status>0</status><agreement>" + esc(p.agreement()) + "</agreement></response>")
                    .note("plan " + p.name + ": agreement asked");
        if (a.used() > p.capacity)
            return Reply.xml("<response><status>0</status><agreement></agreement></response>")
                    .note("plan " + p.name + " refused: " + a.used() + " bytes stored");
        a.plan = p.id;
        return Reply.xml("<response><SETCOS>" + cos(p) + "</SETCOS><status>1</status><freespace>" + a.free()
                + "</freespace><agreement></agreement></response>").note("signed up to plan " + p.name);
    }

    private Reply unsubscribe(Request q) {
        Account a = of(q);
        if (a == null) return Reply.text("#WL_INVALID_RESPONSE#\r\nNot signed in").note("unsubscribe refused: not signed in");
        for (Long id : a.items.keySet()) bs.deleteBlob(id);
        bs.state.accounts.remove(a.login);
        bs.state.sessions.values().removeIf(s -> s.login.equals(a.login));
        return Reply.text(VALID + "Unsubscribed").note("unsubscribed, account and " + a.items.size() + " items removed");
    }

    private Reply pushToken(Request q) {
        Account a = of(q);
        if (a == null || q.param("apntoken").isEmpty())
            return Reply.xml("<RESPONSE><STATUS>" + FINAL_ERROR + "</STATUS><STATUSMSG>" + (a == null ? "Not signed in" : "No token")
                    + "</STATUSMSG></RESPONSE>").note("push token refused");
        a.pushToken = q.param("apntoken");
        return Reply.xml("<RESPONSE><STATUS>1</STATUS><STATUSMSG>Token saved</STATUSMSG></RESPONSE>").note("push token saved");
    }

    /** GET reg.json: the plans as a table, and where the terms are. */
    Reply regulation(Request q) {
        StringBuilder j = new StringBuilder("{\"Header\":{\"Col1\":\"Plan\",\"Col2\":\"What it gives\"},\"Rows\":[");
        for (Plan p : PLANS)
            j.append(p == PLANS[0] ? "" : ",").append("{\"Col1\":\"").append(json(p.name)).append("\",\"Col2\":\"").append(json(p.describe())).append("\"}");
        j.append("],\"AgreementLink\":\"").append(json(q.base() + "/mobile/terms.aspx")).append("\"}");
        Reply r = Reply.text(j.toString()).note("regulation: " + PLANS.length + " plans");
        r.type = "application/json; charset=utf-8";
        return r;
    }

    Reply termsPage(Request q) {
        Reply r = Reply.text("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Terms of use</title></head><body><pre>"
                + esc(terms()) + "</pre></body></html>").note("terms page");
        r.type = "text/html; charset=utf-8";
        return r;
    }

    Reply help(Request q) {
        String[] topics = {"My account", "Plans", "My backup"};
        String key = q.param("key").trim();
        if (key.isEmpty()) {
            StringBuilder m = new StringBuilder(VALID);
            for (int i = 0; i < topics.length; i++) m.append(i == 0 ? "" : "\r\n").append(i + 1).append('=').append(topics[i]);
            return Reply.text(m.toString()).note("help menu");
        }
        Account a = of(q);
        StringBuilder t = new StringBuilder();
        switch (key) {
            case "1":
                if (a == null) t.append("You are not signed in.");
                else t.append("Account: ").append(a.login).append("\nPlan: ").append(a.plan().name).append("\nUsed: ")
                        .append(sizeText(a.used())).append(" of ").append(sizeText(a.plan().capacity)).append("\nLast backup: ")
                        .append(a.lastBackup == null ? "never" : a.lastBackup);
                break;
            case "2":
                for (Plan p : PLANS) t.append(p.name).append(": ").append(p.describe()).append('\n');
                break;
            case "3":
                if (a == null) { t.append("You are not signed in."); break; }
                String[] names = {"Contacts", "Calendar events", "Messages", "Images", "Audio files", "Videos"};
                int[] types = {SyncStore.CONTACT, SyncStore.MEETING, SyncStore.SMS, SyncStore.IMAGE, SyncStore.AUDIO, SyncStore.VIDEO};
                for (int i = 0; i < names.length; i++) {
                    int n = 0;
                    for (SyncStore.Item it : a.items.values()) if (it.type == types[i]) n++;
                    t.append(names[i]).append(": ").append(n).append('\n');
                }
                break;
            default:
                return Reply.text(VALID + "No help on this topic.").note("help: no topic " + key);
        }
        return Reply.text(VALID + t).note("help topic " + key);
    }

    static String terms() {
        StringBuilder t = new StringBuilder("Terms of use of the backup service\n\n")
                .append("1. The service keeps a copy of the contacts, calendar events, messages and media you choose to back up, ")
                .append("and gives them back to your phone when you restore.\n")
                .append("2. What you may keep depends on your plan:\n");
        for (Plan p : PLANS) t.append("   ").append(p.name).append(": ").append(p.describe()).append('\n');
        return t.append("3. A new account starts on the ").append(plan(NEW_ACCOUNT_PLAN).name).append(" plan. ")
                .append("Plans with a monthly charge are billed by your operator.\n")
                .append("4. When you unsubscribe, everything the service keeps for you is deleted.").toString();
    }

    static String cos(Plan p) {
        return "<cos id=\"" + p.id + "\" name=\"" + esc(p.name) + "\" service_profile=\"" + p.profile + "\" capacity=\""
                + p.capacity + "\" is_max=\"" + p.max + "\">" + esc(p.describe()) + "</cos>";
    }

    static String sizeText(long bytes) {
        return bytes >= 1L << 30 ? (bytes >> 30) + " GB" : bytes >= 1L << 20 ? (bytes >> 20) + " MB" : bytes + " bytes";
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
