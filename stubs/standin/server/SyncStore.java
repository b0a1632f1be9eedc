/* Stand-in backup server, part of BackupServer: the sync transactions (startTrans1, uploadmV2, ChunkFileCommand, check, sync, closeTrans, cancel) and the stored items. */
package standin.server;

import standin.server.Accounts.Account;
import standin.server.BackupServer.Reply;
import standin.server.BackupServer.Request;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import static standin.server.BackupServer.VALID;

final class SyncStore {

    static final int CONTACT = 1, MEETING = 2, TASK = 4, SMS = 8, MMS = 16, EMAIL = 32, IMAGE = 64, AUDIO = 128, VIDEO = 256;
    static final int[] TYPES = {CONTACT, MEETING, TASK, SMS, MMS, EMAIL, IMAGE, AUDIO, VIDEO};
    static final int BACKUP = 1, RESTORE = 2, MEDIA = 3;
    static final int MIN_CHUNK = 64 * 1024, MAX_CHUNK = 1024 * 1024;

    /** Where a content type's hex digit sits in the 64-bit profile masks. */
    static int shift(int type) {
        for (int i = 0; i < TYPES.length; i++) if (TYPES[i] == type) return 56 - 4 * i;
        throw new IllegalArgumentException("content type " + type);
    }

    /** Extension -> MIME type; the first part also tells image, video or audio. */
    static final String[][] MIME = {
            {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"pjpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
            {"bmp", "image/bmp"}, {"tif", "image/tiff"}, {"tiff", "image/tiff"},
            {"mp4", "video/mp4"}, {"m4v", "video/x-m4v"}, {"3gp", "video/3gpp"}, {"3gpp", "video/3gpp"}, {"3gpp2", "video/3gpp2"},
            {"avi", "video/x-msvideo"}, {"wmv", "video/x-ms-wmv"}, {"mkv", "video/x-matroska"}, {"mov", "video/quicktime"},
            {"mp3", "audio/mpeg"}, {"mpeg", "audio/mpeg"}, {"m4a", "audio/mp4"}, {"amr", "audio/amr"}, {"aac", "audio/aac"},
            {"ogg", "audio/ogg"}, {"wav", "audio/wav"}, {"wma", "audio/x-ms-wma"}, {"mid", "audio/midi"}, {"midi", "audio/midi"},
            {"flac", "audio/flac"}, {"3ga", "audio/3gpp"}};

    static String mimeByExt(String name) {
        String ext = name == null ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        for (String[] m : MIME) if (m[0].equals(ext)) return m[1];
        return null;
    }

    /** One stored item. body: the VItem body lines as they arrived (for files FN, FP, FD, MT, FS). */
    static final class Item implements Serializable {
        private static final long serialVersionUID = 1L;
        final long id;
        final int type;
        String key, date, name, path, mime, token, stored = BackupServer.now();
        long size;
        boolean thumb;
        ArrayList<String> body = new ArrayList<>();

        Item(long id, int type) {
            this.id = id; this.type = type;
        }

        boolean file() {
            return type >= IMAGE;
        }

        long bytes() {
            return file() ? size : String.join("\r\n", body).length();
        }
    }

    /** A parsed VItem text record. */
    static final class VItem {
        String cls = "", date, ui;
        int action = -1;
        long id = -1;
        final ArrayList<String> body = new ArrayList<>();
    }

    static final class Trans {
        final String tid, login, device;
        final int mode, pktCount;
        final long profile, pktSize;
        final boolean all;
        final Map<String, String> parts = new HashMap<>();   // partid -> reply, for retries
        final Set<Long> resend = new HashSet<>();            // changed on the phone, sent back on restore
        List<List<Long>> pages;
        boolean open = true;

        Trans(String tid, String login, String device, int mode, long profile, boolean all, int pktCount, long pktSize) {
            this.tid = tid; this.login = login; this.device = device; this.mode = mode; this.profile = profile;
            this.all = all; this.pktCount = pktCount; this.pktSize = pktSize;
        }
    }

    static final class Upload {
        final String fileId, login, device, key;
        final VItem v;
        final int type;
        final byte[] data;
        final long replaceId;
        long filled;

        Upload(String login, String device, VItem v, int type, String key, int total) {
            this.fileId = BackupServer.hex(16); this.login = login; this.device = device; this.v = v; this.type = type;
            this.key = key; this.data = new byte[total]; this.replaceId = v.action == 2 ? v.id : -1;
        }
    }

    private final BackupServer bs;
    private final Map<String, Trans> trans = new HashMap<>();
    private final Map<String, Trans> openByDevice = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();

    SyncStore(BackupServer bs) {
        this.bs = bs;
    }

    // ---- VItem text ----

    static List<VItem> parse(String text) {
        List<VItem> out = new ArrayList<>();
        VItem cur = text.startsWith("--VItmLst_") ? null : new VItem();
        boolean inBody = false;
        for (String line : text.split("\r\n|\n")) {
            if (line.startsWith("--VItmLst_")) {
                if (cur != null) out.add(cur);
                cur = line.endsWith("--") ? null : new VItem();
                inBody = false;
                continue;
            }
            if (cur == null || line.trim().isEmpty()) continue;
            int eq = line.indexOf('=');
            String k = eq < 0 ? line : line.substring(0, eq), v = eq < 0 ? "" : line.substring(eq + 1);
            if (!inBody) {
                try {
                    switch (k) {
                        case "#": cur.cls = v; continue;
                        case "$D": cur.date = v; continue;
                        case "$A": cur.action = Integer.parseInt(v); continue;
                        case "ID": cur.id = Long.parseLong(v); continue;
                        case "UI": cur.ui = v; continue;
                        case "IF": continue;
                        default: break;
                    }
                } catch (NumberFormatException e) {
                    continue;
                }
            }
            inBody = true;
            cur.body.add(line);
        }
        if (cur != null) out.add(cur);
        return out;
    }

    static String field(List<String> lines, String name) {
        for (String l : lines) if (l.startsWith(name + "=")) return l.substring(name.length() + 1);
        return null;
    }

    private static int typeOf(VItem v, Account a) {
        switch (v.cls) {
            case "Contact": return CONTACT;
            case "Meeting": return MEETING;
            case "Task": return TASK;
            case "SMS": return SMS;
            case "File":
                String mt = field(v.body, "MT");
                if (mt == null && a.items.containsKey(v.id)) return a.items.get(v.id).type;
                if (mt == null) mt = mimeByExt(v.ui != null ? v.ui : field(v.body, "FN"));
                return mt == null || mt.startsWith("image/") ? IMAGE : mt.startsWith("audio/") ? AUDIO : mt.startsWith("video/") ? VIDEO : IMAGE;
            default: return 0;
        }
    }

    static String render(Item it) {
        StringBuilder sb = new StringBuilder("#=");
        sb.append(it.type == CONTACT ? "Contact" : it.type == MEETING ? "Meeting" : it.type == TASK ? "Task" : it.type == SMS ? "SMS" : "File").append("\r\n");
        if (it.date != null) sb.append("$D=").append(it.date).append("\r\n");
        sb.append("$A=1\r\nID=").append(it.id).append("\r\n");
        if (it.file()) sb.append("UI=").append(it.key).append("\r\n");
        for (String l : it.body) sb.append(l).append("\r\n");
        return sb.toString();
    }

    private static boolean selected(long profile, int type) {
        return ((profile >>> shift(type)) & 8) != 0;
    }

    private static Reply busy(String why) {
        return Reply.text("#WL_BUSY#\r\n" + why).note(why);
    }

    private static String key(Request q) {
        return q.session.login + "\n" + q.session.device;
    }

    private void finish(Trans t, Account a, boolean done) {
        t.open = false;
        openByDevice.remove(t.login + "\n" + t.device, t);
        if (done && t.mode != RESTORE) a.lastBackup = BackupServer.now();
    }

    /** luids: "remoteId:errorType,..." items the phone could not apply, so it does not hold them. */
    private static void notApplied(Account a, Trans t, String luids) {
        for (String e : luids.split(","))
            try {
                if (!e.isBlank()) a.known(t.device).remove(Long.parseLong(e.split(":")[0].trim()));
            } catch (NumberFormatException ignored) {
            }
    }

    // ---- startTrans1.aspx ----

    Reply start(Request q) {
        Account a = bs.accounts.of(q);
        if (a == null) return busy("not signed in");
        long profile;
        try {
            profile = Long.parseUnsignedLong(q.param("profile").trim(), 16);
        } catch (NumberFormatException e) {
            profile = 0;
        }
        int action = (int) (profile >>> 60) & 3;
        int mode = "2".equals(q.param("advanced")) ? MEDIA : action == 2 ? RESTORE : BACKUP;
        for (int type : TYPES) if (!a.plan().allows(type)) profile &= ~(0xFL << shift(type));
        Trans old = openByDevice.get(key(q));
        if (old != null) finish(old, a, false);
        boolean first = !a.devices.containsKey(q.session.device);
        a.known(q.session.device);
        long cnt = q.num("DnPktItmCnt", 50), size = q.num("DnPktSize", 0);
        Trans t = new Trans("T" + bs.state.nextTid++, a.login, q.session.device, mode, profile, "1".equals(q.param("advanced")),
                (int) (cnt > 0 ? cnt : 50), Math.max(0, size));
        trans.put(t.tid, t);
        openByDevice.put(key(q), t);
        String hex = String.format("%016X", profile);
        return Reply.text(VALID + BackupServer.now() + "\r\n" + hex + "=" + t.tid + "\r\nFS=" + a.free() + "\r\n" + (first ? "1=1" : "0=0") + "\r\n")
                .header("X-CHUNK-LIMITS", MIN_CHUNK + "," + MAX_CHUNK)
                .note("started " + t.tid + " " + (mode == BACKUP ? "backup" : mode == RESTORE ? "restore" : "media backup") + " profile " + hex
                        + (old != null ? ", closed " + old.tid : "") + (first ? ", new device: phone drops its sync cache" : ""));
    }

    // ---- uploadmV2.aspx ----

    Reply upload(Request q) {
        Account a = bs.accounts.of(q);
        if (a == null) return busy("not signed in");
        Trans t = trans.get(q.param("tid"));
        if (t == null || !t.open || !t.login.equals(a.login)) return busy("no open transaction " + q.param("tid"));
        String partId = q.param("partid");
        if (t.parts.containsKey(partId)) return Reply.text(t.parts.get(partId)).note("repeated part " + partId + " answered again");
        List<VItem> vs = parse(new String(BackupServer.b64dec(q.param("file")), StandardCharsets.UTF_8));
        HashSet<Long> known = a.known(t.device);
        List<String> acks = new ArrayList<>();
        int added = 0, changed = 0, deleted = 0, kept = 0;
        for (VItem v : vs) {
            int type = typeOf(v, a);
            String ui = v.ui == null ? "" : v.ui;
            if (type == 0 || v.action < 1 || v.action > 3) continue;
            if (t.mode == RESTORE) {
                // the store stays as it is; changed or deleted items are sent back in the download
                if (v.action > 1 && v.id >= 0) {
                    acks.add(type + ":" + ui + "=" + v.id);
                    if (a.items.containsKey(v.id)) t.resend.add(v.id);
                    kept++;
                }
                continue;
            }
            if (v.action == 3) {
                Item old = a.items.remove(v.id);
                if (old != null) {
                    if (old.file()) bs.deleteBlob(old.id);
                    type = old.type;
                    deleted++;
                }
                known.remove(v.id);
                acks.add(type + ":" + ui + "=" + v.id);
                continue;
            }
            if (type >= IMAGE) continue;   // file contents come through ChunkFileCommand
            Item it = v.action == 2 ? a.items.get(v.id) : null;
            if (it != null && it.type != type) it = null;
            if (it == null && v.action == 1)   // the same item uploaded again after the phone dropped its cache
                for (Item s : a.items.values())
                    if (s.type == type && !known.contains(s.id) && s.body.equals(v.body)) { it = s; break; }
            if (it == null) {
                a.items.put((it = new Item(bs.newId(), type)).id, it);
                added++;
            } else changed++;
            it.key = v.ui;
            it.date = v.date;
            it.body = new ArrayList<>(v.body);
            it.stored = BackupServer.now();
            known.add(it.id);
            acks.add(type + ":" + ui + "=" + it.id);
        }
        String reply = VALID + "-IDS-" + (acks.isEmpty() ? "" : "\r\n" + String.join("\r\n", acks));
        t.parts.put(partId, reply);
        return Reply.text(reply).note(t.tid + ": " + vs.size() + " items, " + (t.mode == RESTORE ? kept + " to send back"
                : added + " new, " + changed + " changed, " + deleted + " deleted"));
    }

    // ---- check.aspx ----

    Reply check(Request q) {
        Account a = bs.accounts.of(q);
        if (a == null) return busy("not signed in");
        Trans t = openByDevice.get(key(q));
        if (t == null) return Reply.text(VALID + "1=0").note("no open transaction");
        if (t.mode == RESTORE) {
            t.pages = plan(a, t);
            int n = 0;
            for (List<Long> p : t.pages) n += p.size();
            if (n > 0) return Reply.text(VALID + "0=" + n).note(t.tid + ": " + n + " items to restore in " + t.pages.size() + " parts");
        }
        finish(t, a, true);
        return Reply.text(VALID + "1=0").note(t.tid + ": nothing to download, closed");
    }

    /** What a restore sends: what the phone doesn't hold, and what it changed or deleted (all of it on advanced restore). */
    private List<List<Long>> plan(Account a, Trans t) {
        HashSet<Long> known = a.known(t.device);
        List<Item> list = new ArrayList<>();
        for (Item it : a.items.values())
            if (selected(t.profile, it.type) && (t.all || !known.contains(it.id) || t.resend.contains(it.id))) list.add(it);
        list.sort(Comparator.comparing(Item::file).thenComparingLong(it -> it.id));
        List<List<Long>> pages = new ArrayList<>();
        List<Long> page = new ArrayList<>();
        long size = 0;
        for (Item it : list) {
            int len = render(it).length();
            if (!page.isEmpty() && (page.size() >= t.pktCount || (t.pktSize > 0 && size + len > t.pktSize))) {
                pages.add(page);
                page = new ArrayList<>();
                size = 0;
            }
            page.add(it.id);
            size += len;
        }
        if (!page.isEmpty()) pages.add(page);
        return pages;
    }

    // ---- sync.aspx ----

    Reply download(Request q) {
        Account a = bs.accounts.of(q);
        if (a == null) return busy("not signed in");
        Trans t = trans.get(q.param("tid"));
        if (t == null || !t.open || !t.login.equals(a.login)) return busy("no open transaction " + q.param("tid"));
        notApplied(a, t, q.param("luids"));
        if (t.pages == null) t.pages = plan(a, t);
        int total = Math.max(1, t.pages.size()), part = (int) q.num("part", 0);
        if (part < 1 || part > total) return busy("no part " + part + " of " + total);
        StringBuilder items = new StringBuilder();
        String cid = Long.toHexString(t.tid.hashCode() & 0xffffffffL) + part;
        int n = 0;
        for (long id : t.pages.isEmpty() ? List.<Long>of() : t.pages.get(part - 1)) {
            Item it = a.items.get(id);
            if (it == null) continue;
            items.append("--VItmLst_").append(cid).append("\r\n").append(render(it));
            a.known(t.device).add(id);
            n++;
        }
        if (n > 0) items.append("--VItmLst_").append(cid).append("--\r\n");
        Map<Integer, Integer> counts = new LinkedHashMap<>();
        for (List<Long> p : t.pages)
            for (long id : p) {
                Item it = a.items.get(id);
                if (it != null) counts.merge(it.type, 1, Integer::sum);
            }
        StringBuilder hdr = new StringBuilder();
        for (Map.Entry<Integer, Integer> e : counts.entrySet()) hdr.append(hdr.length() == 0 ? "" : ":").append(e.getKey()).append('=').append(e.getValue());
        Reply r = Reply.text(VALID + part + "=" + total + "\r\n" + items).note(t.tid + ": part " + part + "/" + total + ", " + n + " items sent");
        return hdr.length() == 0 ? r : r.header("X-ITEMSCOUNT", hdr);
    }

    // ---- closeTrans.aspx, cancel.aspx ----

    Reply close(Request q) {
        Account a = bs.accounts.of(q);
        Trans t = trans.get(q.param("tid"));
        if (a == null || t == null || !t.login.equals(a.login)) return Reply.text(VALID).note("no transaction " + q.param("tid") + " to close");
        notApplied(a, t, q.param("luids"));
        boolean wasOpen = t.open;
        if (wasOpen) finish(t, a, true);
        return Reply.text(VALID).note(t.tid + (wasOpen ? " closed" : " was closed already"));
    }

    Reply cancel(Request q) {
        Account a = bs.accounts.of(q);
        Trans t = a == null ? null : openByDevice.get(key(q));
        if (t != null) finish(t, a, false);
        return Reply.text(VALID + "Cancelled").note(t == null ? "nothing to cancel" : t.tid + " cancelled");
    }

    // ---- ChunkFileCommand.ashx ----

    Reply chunk(Request q) throws java.io.IOException {
        switch (q.header("X-Command")) {
            case "FileUploadInfo": return uploadInfo(q);
            case "FileUploadData": return uploadData(q);
            case "FileDownloadData": return downloadData(q);
            case "FileDownloadFinished": return downloadDone(q);
            default: return fail(null, 4, "unknown command '" + q.header("X-Command") + "'");
        }
    }

    private static Reply ok(Account a) {
        return Reply.text("").header("X-Status", 1).header("X-FreeSpace", a.free());
    }

    /** errorType: 0 critical, 1 temporary (the phone sends again), 2 already stored, 3 session timeout, 4 invalid item. */
    private static Reply fail(Account a, int errorType, String why) {
        return Reply.text("").header("X-Status", 0).header("X-ErrorType", errorType)
                .header("X-ErrorMessage", BackupServer.b64enc(why.getBytes(StandardCharsets.UTF_8)))
                .header("X-FreeSpace", a == null ? 0 : a.free()).note(why);
    }

    private Reply uploadInfo(Request q) throws java.io.IOException {
        Account a = bs.accounts.of(q);
        if (a == null) return fail(null, 3, "not signed in");
        List<VItem> vs = parse(new String(BackupServer.b64dec(q.param("file")), StandardCharsets.UTF_8));
        if (vs.isEmpty() || !"File".equals(vs.get(0).cls)) return fail(a, 4, "no file described");
        VItem v = vs.get(0);
        int type = typeOf(v, a);
        if (!a.plan().allows(type)) return fail(a, 4, "the plan " + a.plan().name + " does not include media");
        long total = q.headerNum("X-TotalSize", -1);
        if (total < 0 || total > Integer.MAX_VALUE) return fail(a, 4, "bad file size " + total);
        String fp = field(v.body, "FP"), fn = field(v.body, "FN");
        String key = v.ui != null ? v.ui : (fp == null ? "/" : fp) + fn;
        for (Item it : a.items.values())
            if (it.type == type && it.size == total && key.equalsIgnoreCase(it.key)) {
                a.known(q.session.device).add(it.id);
                return fail(a, 2, key + " is stored already as " + it.id).header("X-RemoteID", it.id);
            }
        Upload u = new Upload(a.login, q.session.device, v, type, key, (int) total);
        Reply r = ok(a).header("X-FILEID", u.fileId);
        if (total == 0) return r.header("X-RemoteID", commit(u, a).id).note("empty file " + key + " stored");
        uploads.put(u.fileId, u);
        return r.note("upload " + u.fileId + " opened for " + key + ", " + total + " bytes");
    }

    private Reply uploadData(Request q) throws java.io.IOException {
        Upload u = uploads.get(q.header("X-FILEID"));
        Account a = u == null ? null : bs.accounts.get(u.login);
        if (a == null) return fail(null, 0, "no upload '" + q.header("X-FILEID") + "'");
        byte[] b = q.body;
        String crc = q.header("X-CHUNK-CRC");
        CRC32 c = new CRC32();
        c.update(b);
        if (!crc.isEmpty() && !crc.equalsIgnoreCase(String.format("%08X", c.getValue())))
            return fail(a, 1, "chunk CRC " + crc + " does not match " + String.format("%08X", c.getValue()));
        long off = q.headerNum("X-ChunkOffset", -1);
        if (off < 0 || off > u.filled || off + b.length > u.data.length)
            return fail(a, 0, "chunk at " + off + " of " + b.length + " bytes does not fit " + u.filled + "/" + u.data.length);
        System.arraycopy(b, 0, u.data, (int) off, b.length);
        u.filled = Math.max(u.filled, off + b.length);
        if (u.filled < u.data.length) return ok(a).note("upload " + u.fileId + ": " + u.filled + "/" + u.data.length);
        uploads.remove(u.fileId);
        Item it = commit(u, a);
        return ok(a).header("X-RemoteID", it.id).note(u.key + " stored as " + it.id + ", " + it.size + " bytes");
    }

    private Item commit(Upload u, Account a) throws java.io.IOException {
        Item it = u.replaceId >= 0 ? a.items.get(u.replaceId) : null;
        if (it == null || it.type != u.type) a.items.put((it = new Item(bs.newId(), u.type)).id, it);
        it.key = u.key;
        it.date = u.v.date;
        it.body = new ArrayList<>();
        for (String l : u.v.body) if (!l.startsWith("FS=")) it.body.add(l);
        it.body.add("FS=" + u.data.length);
        it.name = field(it.body, "FN") != null ? field(it.body, "FN") : u.key.substring(u.key.lastIndexOf('/') + 1);
        it.path = field(it.body, "FP") != null ? field(it.body, "FP") : u.key.substring(0, u.key.lastIndexOf('/') + 1);
        it.mime = field(it.body, "MT");
        it.size = u.data.length;
        it.stored = BackupServer.now();
        if (it.token == null) it.token = BackupServer.hex(16);
        it.thumb = it.type == IMAGE && Cloud.decodable(u.data);
        bs.writeBlob(it.id, u.data);
        a.known(u.device).add(it.id);
        return it;
    }

    private Reply downloadData(Request q) {
        Account a = bs.accounts.of(q);
        if (a == null) return fail(null, 3, "not signed in");
        long id = q.headerNum("X-RemoteID", -1);
        Item it = a.items.get(id);
        byte[] data = it == null || !it.file() ? null : bs.readBlob(id);
        if (data == null) return fail(a, 4, "no file " + id);
        long off = q.headerNum("X-ChunkOffset", 0), want = q.headerNum("X-ChunkSize", MIN_CHUNK);
        if (off < 0 || off > data.length) return fail(a, 4, "offset " + off + " is outside file " + id);
        int n = (int) Math.min(want > 0 ? want : MIN_CHUNK, data.length - off);
        return Reply.bytes(Arrays.copyOfRange(data, (int) off, (int) off + n), "application/octet-stream")
                .header("X-Status", 1).header("X-ChunkOffset", off).header("X-ChunkSize", n).header("X-TotalSize", data.length).header("X-FreeSpace", a.free())
                .note("file " + id + ": " + n + " bytes at " + off + " of " + data.length);
    }

    private Reply downloadDone(Request q) {
        Account a = bs.accounts.of(q);
        long id = q.headerNum("X-RemoteID", -1);
        boolean stored = "1".equals(q.header("X-Status"));
        if (a != null && !stored) a.known(q.session.device).remove(id);
        String why = q.header("X-ErrorMessage");
        return Reply.text("").header("X-Status", 1).note("phone " + (stored ? "stored file " + id : "failed file " + id
                + (why.isEmpty() ? "" : ": " + new String(BackupServer.b64dec(why), StandardCharsets.UTF_8))));
    }
}
