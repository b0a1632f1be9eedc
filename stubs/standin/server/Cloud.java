/* Stand-in backup server, part of BackupServer: the cloud views (snapshots, items, thumbnails, links it serves, shares, delete, the messages page). */
package standin.server;

import standin.server.Accounts.Account;
import standin.server.BackupServer.Reply;
import standin.server.BackupServer.Request;
import standin.server.SyncStore.Item;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import static standin.server.BackupServer.esc;
import static standin.server.SyncStore.AUDIO;
import static standin.server.SyncStore.IMAGE;
import static standin.server.SyncStore.SMS;
import static standin.server.SyncStore.VIDEO;

final class Cloud {

    /** Each account has one snapshot: the phone's (type 1, MOBILE), with folders Image, Video and Audio. */
    static final String SNAPSHOT = "1";
    private static final String OK = "<response><status>0</status><statusmsg></statusmsg>";

    private final BackupServer bs;

    Cloud(BackupServer bs) {
        this.bs = bs;
    }

    private static Reply failed(String why) {
        return Reply.xml("<response><status>1</status><statusmsg>" + esc(why) + "</statusmsg></response>").note(why);
    }

    static boolean decodable(byte[] data) {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            return in != null && ImageIO.getImageReaders(in).hasNext();
        } catch (IOException e) {
            return false;
        }
    }

    static String mime(Item it) {
        if (it.type == SMS) return "text/plain";
        String major = it.type == IMAGE ? "image" : it.type == VIDEO ? "video" : "audio";
        String m = SyncStore.mimeByExt(it.name);
        if (m == null && it.mime != null) m = SyncStore.mimeByExt("." + it.mime.substring(it.mime.indexOf('/') + 1));
        return m == null ? major + "/" + (it.mime == null ? "octet-stream" : it.mime.substring(it.mime.indexOf('/') + 1))
                : major + m.substring(m.indexOf('/'));
    }

    private static String lastmod(Item it) {
        String d = it.type == SMS ? SyncStore.field(it.body, "MD") : it.date;
        return d != null && d.matches("\\d{14}") ? d : it.stored;
    }

    private static String name(Item it) {
        if (it.type != SMS) return it.name;
        String from = SyncStore.field(it.body, "AF");
        return from != null && !from.isEmpty() ? from : String.valueOf(SyncStore.field(it.body, "AT"));
    }

    /** An item the cloud shows: a media file or an SMS. */
    private static Item find(Account a, String id) {
        try {
            Item it = a.items.get(Long.parseLong(id.trim()));
            return it != null && (it.file() || it.type == SMS) ? it : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static List<Item> ofType(Account a, int type) {
        List<Item> out = new ArrayList<>();
        for (Item it : a.items.values()) if (it.type == type) out.add(it);
        out.sort(Comparator.comparing(Cloud::lastmod).thenComparingLong(it -> it.id).reversed());
        return out;
    }

    // ---- snapshots.aspx ----

    Reply snapshots(Request q) {
        Account a = bs.accounts.of(q);
        if (a == null) return failed("not signed in");
        boolean empty = true;
        for (Item it : a.items.values()) empty &= !(it.file() || it.type == SMS);
        return Reply.xml(OK + "<snapshots><snapshot id=\"" + SNAPSHOT + "\" type=\"1\" date=\"" + (a.lastBackup != null ? a.lastBackup : a.created)
                + "\">" + esc(a.login) + "</snapshot>" + (empty ? "<empty_snapshot_msg_1>Nothing from this phone is backed up yet</empty_snapshot_msg_1>" : "")
                + "</snapshots></response>").note("1 snapshot" + (empty ? ", empty" : ""));
    }

    // ---- snapshotItems.aspx ----

    Reply items(Request q) {
        Account a = bs.accounts.of(q);
        if (a == null) return failed("not signed in");
        if (!SNAPSHOT.equals(q.param("snapshotid"))) return failed("no snapshot " + q.param("snapshotid"));
        String parent = q.param("parent");
        int type = !q.param("typefilter").isEmpty() ? (int) q.num("typefilter", -1)
                : parent.isEmpty() || parent.equals(SNAPSHOT) ? 0 : parent.equals("Image") ? IMAGE : parent.equals("Video") ? VIDEO
                : parent.equals("Audio") ? AUDIO : -1;
        StringBuilder x = new StringBuilder(OK);
        if (type == 0) {
            x.append("<count>3</count><streaming enabled=\"1\"/><items>");
            String[][] folders = {{"Image", "Images"}, {"Video", "Videos"}, {"Audio", "Audio"}};
            int[] types = {IMAGE, VIDEO, AUDIO};
            for (int i = 0; i < 3; i++) {
                List<Item> in = ofType(a, types[i]);
                long size = 0;
                for (Item it : in) size += it.size;
                x.append("<item type=\"1\" subtype=\"").append(types[i]).append("\" size=\"").append(size).append("\"><id>").append(folders[i][0])
                        .append("</id><name>").append(folders[i][1]).append("</name><lastmod>").append(in.isEmpty() ? a.created : lastmod(in.get(0)))
                        .append("</lastmod></item>");
            }
            return Reply.xml(x.append("</items></response>").toString()).note("folders Image, Video, Audio");
        }
        if (type != IMAGE && type != VIDEO && type != AUDIO && type != SMS) return failed("no folder '" + parent + "'");
        List<Item> all = ofType(a, type);
        String year = q.param("yearfilter"), month = q.param("monthfilter");
        if (!year.isEmpty()) all.removeIf(it -> !lastmod(it).startsWith(year));
        if (!month.isEmpty()) all.removeIf(it -> Integer.parseInt(lastmod(it).substring(4, 6)) != (int) q.num("monthfilter", 0));
        int size = (int) q.num("page_size", 0), page = (int) Math.max(1, q.num("page", 1));
        int from = size > 0 ? Math.min(all.size(), (page - 1) * size) : 0, to = size > 0 ? Math.min(all.size(), from + size) : all.size();
        x.append("<parent>").append(esc(parent.isEmpty() ? SNAPSHOT : parent)).append("</parent><count>").append(all.size())
                .append("</count><streaming enabled=\"1\"/><items>");
        for (Item it : all.subList(from, to)) {
            x.append("<item type=\"2\" subtype=\"").append(it.type).append("\" size=\"").append(it.bytes()).append("\"><id>").append(it.id)
                    .append("</id><name>").append(esc(name(it))).append("</name><lastmod>").append(lastmod(it)).append("</lastmod><mimetype>")
                    .append(mime(it)).append("</mimetype>");
            if (it.file()) x.append("<clientpath>").append(esc(it.key)).append("</clientpath>");
            x.append("<thumbnail>").append(it.thumb ? 2 : 5).append("</thumbnail><transcode>2</transcode></item>");
        }
        return Reply.xml(x.append("</items></response>").toString()).note((to - from) + " of " + all.size() + " items of type " + type);
    }

    // ---- getiteminfo.aspx ----

    Reply itemInfo(Request q) {
        Account a = bs.accounts.of(q);
        if (a == null) return failed("not signed in");
        Item it = find(a, q.param("Localid"));
        return Reply.xml(OK + "<item><status>" + (it == null ? 1 : 0) + "</status><thumbnail>" + (it != null && it.thumb ? 2 : 5)
                + "</thumbnail><transcode>2</transcode></item></response>").note(it == null ? "no item " + q.param("Localid") : "item " + it.id);
    }

    // ---- getitem.aspx: a link it serves, or the bytes ----

    Reply getItem(Request q) {
        Account a = bs.accounts.of(q);
        Item it = a == null ? null : find(a, q.param("localid"));
        byte[] data = it == null || !it.file() ? null : bs.readBlob(it.id);
        if (data == null) return Reply.notFound(a == null ? "not signed in" : "no file " + q.param("localid"));
        if ("1".equals(q.param("link"))) {
            String link = q.base() + "/mobile/file/" + it.token + "/" + URLEncoder.encode(it.name, StandardCharsets.UTF_8).replace("+", "%20");
            return Reply.text(link).header("X-TRANSCODE", 2).note("link to " + it.id);
        }
        if ("1".equals(q.param("info"))) return Reply.text("").header("X-TRANSCODE", 2).note("info on " + it.id);
        return Reply.bytes(data, mime(it)).header("X-VFILESIZE", data.length).note("file " + it.id + ", " + data.length + " bytes");
    }

    /** GET file/<token>/<name>: the link getitem gave; the token in the path is the credential. */
    Reply served(Request q, String rest) {
        String token = rest.split("/")[0];
        for (Account a : bs.state.accounts.values())
            for (Item it : a.items.values())
                if (token.equals(it.token)) return ranged(q, bs.readBlob(it.id), mime(it)).note("served file " + it.id);
        return Reply.notFound("no file behind this link");
    }

    private static Reply ranged(Request q, byte[] data, String type) {
        if (data == null) return Reply.notFound("file is gone");
        String range = q.header("Range");
        Reply r = Reply.bytes(data, type);
        if (range.startsWith("bytes=")) {
            String[] se = range.substring(6).split(",")[0].trim().split("-", 2);
            long len = data.length, start, end;
            try {
                start = se[0].isEmpty() ? len - Long.parseLong(se[1]) : Long.parseLong(se[0]);
                end = se[0].isEmpty() || se[1].isEmpty() ? len - 1 : Math.min(Long.parseLong(se[1]), len - 1);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                start = 0;
                end = len - 1;
            }
            start = Math.max(0, start);
            if (start > end) {
                r = Reply.text("");
                r.status = 416;
                return r.header("Content-Range", "bytes */" + len);
            }
            r = Reply.bytes(Arrays.copyOfRange(data, (int) start, (int) end + 1), type);
            r.status = 206;
            r.header("Content-Range", "bytes " + start + "-" + end + "/" + len);
        }
        return r.header("Accept-Ranges", "bytes");
    }

    // ---- thumbnail.aspx: scaled from the stored image ----

    Reply thumbnail(Request q) throws IOException {
        Account a = bs.accounts.of(q);
        Item it = a == null ? null : find(a, q.param("itemid"));
        byte[] data = it == null || !it.thumb ? null : bs.readBlob(it.id);
        BufferedImage src = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
        if (src == null) return Reply.bytes(new byte[0], "image/jpeg").note("no thumbnail for " + q.param("itemid"));
        int w = (int) q.num("thumb_width", 128), h = (int) q.num("thumb_height", 128);
        double s = Math.min((double) Math.max(1, w) / src.getWidth(), (double) Math.max(1, h) / src.getHeight());
        int tw = Math.max(1, (int) Math.round(src.getWidth() * s)), th = Math.max(1, (int) Math.round(src.getHeight() * s));
        BufferedImage dst = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, tw, th);
        g.drawImage(src, 0, 0, tw, th, null);
        g.dispose();
        boolean png = q.param("thumb_mimetype").contains("png");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(dst, png ? "png" : "jpg", out);
        return Reply.bytes(out.toByteArray(), png ? "image/png" : "image/jpeg").note("thumbnail of " + it.id + ", " + tw + "x" + th);
    }

    // ---- createshare.aspx and the share page ----

    Reply share(Request q) {
        Account a = bs.accounts.of(q);
        if (a == null) return failed("not signed in");
        ArrayList<Long> ids = new ArrayList<>();
        for (String id : q.param("ids").split(",")) {
            Item it = find(a, id);
            if (it != null && it.file()) ids.add(it.id);
        }
        if (ids.isEmpty()) return failed("nothing to share in '" + q.param("ids") + "'");
        String token = BackupServer.hex(12);
        a.shares.put(token, ids);
        String link = q.base() + "/mobile/share/" + token;
        return Reply.xml(OK + "<link>" + esc(link) + "</link><subject>" + esc(a.login + " shared " + ids.size() + " file(s) with you")
                + "</subject><message>" + esc("Open the link to see the files " + a.login + " shared:") + "</message></response>")
                .note("shared " + ids + " as " + token);
    }

    /** GET share/<token> lists the shared files; share/<token>/<id>/<name> serves one. */
    Reply sharePage(Request q, String rest) {
        String[] parts = rest.split("/");
        for (Account a : bs.state.accounts.values()) {
            List<Long> ids = a.shares.get(parts[0]);
            if (ids == null) continue;
            if (parts.length > 1) {
                Item it = find(a, parts[1]);
                return it == null || !ids.contains(it.id) ? Reply.notFound("not in this share") : ranged(q, bs.readBlob(it.id), mime(it)).note("served shared file " + it.id);
            }
            StringBuilder h = new StringBuilder("<h1>Files shared by ").append(esc(a.login)).append("</h1><ul>");
            int n = 0;
            for (long id : ids) {
                Item it = a.items.get(id);
                if (it == null) continue;
                String url = "/mobile/share/" + parts[0] + "/" + id + "/" + URLEncoder.encode(it.name, StandardCharsets.UTF_8).replace("+", "%20");
                h.append("<li><a href=\"").append(url).append("\">").append(esc(it.name)).append("</a> (").append(Accounts.sizeText(it.size)).append(")</li>");
                n++;
            }
            return page("Shared files", h.append("</ul>").append(n == 0 ? "<p>These files were deleted.</p>" : "").toString(), "en")
                    .note("share page, " + n + " files");
        }
        return Reply.notFound("no such share");
    }

    // ---- deleteitems.aspx ----

    Reply delete(Request q) {
        Account a = bs.accounts.of(q);
        if (a == null) return failed("not signed in");
        StringBuilder failedIds = new StringBuilder();
        List<Long> done = new ArrayList<>();
        for (String id : q.param("ids").split(",")) {
            if (id.isBlank()) continue;
            Item it = find(a, id);
            if (it == null) {
                failedIds.append("<item>").append(esc(id.trim())).append("</item>");
                continue;
            }
            a.items.remove(it.id);
            if (it.file()) bs.deleteBlob(it.id);
            for (java.util.Set<Long> known : a.devices.values()) known.remove(it.id);
            done.add(it.id);
        }
        return Reply.xml(OK + "<failed_items>" + failedIds + "</failed_items></response>")
                .note("deleted " + done + (failedIds.length() > 0 ? ", not found: " + failedIds.toString().replaceAll("</?item>", " ").trim() : ""));
    }

    // ---- the messages page SmsCloudWebViewActivity loads ----

    Reply messages(Request q) {
        Account a = bs.accounts.of(q);
        String lang = q.param("lang").isEmpty() ? "en" : q.param("lang");
        if (a == null) return page("Messages", "<p>Sign in to the app to see your messages.</p>", lang).note("messages page: not signed in");
        List<Item> sms = ofType(a, SMS);
        StringBuilder h = new StringBuilder("<h1>Messages (").append(sms.size()).append(")</h1>");
        for (Item it : sms) {
            String folder = String.valueOf(SyncStore.field(it.body, "FL")), d = lastmod(it);
            boolean in = folder.equals("Inbox");
            String who = in ? SyncStore.field(it.body, "AF") : SyncStore.field(it.body, "AT");
            if (who == null || who.isEmpty()) who = name(it);
            h.append("<div class=\"msg\"><b>").append(in ? "From " : "To ").append(esc(who)).append("</b> <small>")
                    .append(d, 0, 4).append('-').append(d, 4, 6).append('-').append(d, 6, 8).append(' ').append(d, 8, 10).append(':').append(d, 10, 12)
                    .append(in ? "" : " (" + esc(folder) + ")").append("</small><p>")
                    .append(esc(unescape(SyncStore.field(it.body, "BD"))).replace("\r\n", "<br>").replace("\n", "<br>")).append("</p></div>");
        }
        return page("Messages", h.toString(), lang).note("messages page, " + sms.size() + " messages");
    }

    /** Undoes the VItem value escaping (%0D, %0A, %3C, %3E, %09, %25). */
    static String unescape(String v) {
        if (v == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '%' && i + 2 < v.length()) {
                try {
                    sb.append((char) Integer.parseInt(v.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (NumberFormatException ignored) {
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static Reply page(String title, String body, String lang) {
        Reply r = Reply.text("<!DOCTYPE html><html lang=\"" + esc(lang) + "\"" + (lang.startsWith("he") || lang.startsWith("ar") ? " dir=\"rtl\"" : "") + "><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width\"><title>" + esc(title) + "</title></head><body>" + body + "</body></html>");
        r.type = "text/html; charset=utf-8";
        return r;
    }
}
