/*
 * Stand-in for the app's backend (not the real server): the TCP push socket (APNS_IP/APNS_PORT), written from the
 * client's tcp/* code (LinkMessageClient, MessageClient, ReceiveThread/ReceivePackage, SendPackage, the handlers
 * and send packages) and the legacy apns/* reader (big-endian lengths).
 *
 * Frame, both ways: [0x05][cmd][opt=0][n] then n times [length: int32 big-endian][length bytes of UTF-8].
 * Client -> server: 0x0B verify (AccessToken...) -> 0xC8, then the offline messages in sections ended by 0x65 (the
 * client asks for the next with 0x66 {startSendTime,pageSize}) and 0x61 when none remain; 0x06 heartbeat -> 0x10;
 * 0x03 message -> 0x0D send receipt {type,msg_id,time,online,success[,content]} and the message (0x03, with send_time
 * and is_read) to the target user or each group/department member who is online, kept for the others until they
 * connect (a copy with a msg_id already delivered only gets its receipt again); msg_type 66 recalls an earlier
 * message of the sender; 0x0D receipt (raw msg_id) for a delivered message;
 * 0x0E read-up-to {msg_id,toType,toId,lastSendTime} -> 0x13 {msg_id} and 0x0E to the user's other devices;
 * 0x14 clears the user's kept messages. A bad token gets 0x63; a verify with Force from another device sends 0xC9
 * {device,time} to the older one and closes it.
 */
package com.quaviro.server;

import com.google.gson.JsonObject;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

final class Push {
    static final int VERIFY = 0x0B, SERVER_OK = 0xC8, HEARTBEAT = 0x06, HEARTBEAT_REPLY = 0x10, MESSAGE = 0x03,
            RECEIPT = 0x0D, READ = 0x0E, READ_ACK = 0x13, OFFLINE_END = 0x61, TOKEN_INVALID = 0x63,
            OFFLINE_SECTION_END = 0x65, OFFLINE_GO_ON = 0x66, CLEAN = 0x14, KICK = 0xC9;
    static final int PAGE_SIZE = 50;

    private final Store store;
    private final ServerSocket serverSocket;
    private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
    /** Messages kept for users who were not online (or did not confirm them), by user id. */
    private final Map<String, List<JsonObject>> offline = new HashMap<String, List<JsonObject>>();
    /** The receipt each delivered message got, by sender and msg_id: a copy the client sends again gets it again. */
    private final Map<String, String> receipts = new HashMap<String, String>();
    /** Read-up-to marks by user id, then by "talkType:talkId". */
    private final Map<String, Map<String, Long>> readMarks = new HashMap<String, Map<String, Long>>();
    private volatile boolean running = true;

    Push(Store store, InetAddress address, int port) throws IOException {
        this.store = store;
        this.serverSocket = new ServerSocket(port, 50, address);
    }

    int port() {
        return serverSocket.getLocalPort();
    }

    void start() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        Socket s = serverSocket.accept();
                        Session session = new Session(s);
                        sessions.add(session);
                        Thread reader = new Thread(session, "stub-push-session");
                        reader.setDaemon(true);
                        reader.start();
                    } catch (IOException e) {
                        if (running) e.printStackTrace();
                    }
                }
            }
        }, "stub-push-accept");
        t.setDaemon(true);
        t.start();
    }

    void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Session s : sessions) s.close();
    }

    boolean isOnline(String userId) {
        for (Session s : sessions) if (s.verified && userId.equals(s.userId)) return true;
        return false;
    }

    // ---- content encoding of Base64Util.ests/dests: UTF-8, every byte inverted, Base64 without wrapping

    static String encode(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) b[i] = (byte) ~b[i];
        return Base64.getEncoder().encodeToString(b);
    }

    static String decode(String s) {
        try {
            byte[] b = Base64.getDecoder().decode(s);
            for (int i = 0; i < b.length; i++) b[i] = (byte) ~b[i];
            return new String(b, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ---- messages the server itself sends (group and system notices from HTTP calls)

    /** A message from the server as the client parses it; content is given plain and sent encoded. */
    JsonObject message(int msgType, String fromId, String fromName, int fromType, String toId, String toName, int toType, String content) {
        return J.obj("msg_id", Store.uuid(), "msg_type", msgType, "from_company", J.s(store.company, "eCode"),
                "from_id", fromId, "from_name", fromName, "from_type", fromType,
                "to_company", J.s(store.company, "eCode"), "to_id", toId, "to_name", toName, "to_type", toType,
                "content", encode(content), "send_time", store.now(), "is_read", 0);
    }

    /** Sends a server message to each user (online now, or kept until they connect); it enters the history too. */
    void deliver(Collection<String> userIds, JsonObject msg) {
        synchronized (store) {
            store.table("messages").add(msg.deepCopy());
            for (String uid : userIds) deliverTo(uid, msg, null);
        }
    }

    // ---- routing

    private void deliverTo(String userId, JsonObject msg, Session except) {
        boolean sent = false;
        for (Session s : sessions) {
            if (s == except || !s.verified || !s.offlineDone || !userId.equals(s.userId)) continue;
            JsonObject copy = msg.deepCopy();
            copy.addProperty("is_read", isRead(userId, copy) ? 1 : 0);
            s.pending.put(J.s(copy, "msg_id"), copy);
            sent |= s.send(MESSAGE, copy.toString());
        }
        if (!sent) keep(userId, msg);
    }

    private void keep(String userId, JsonObject msg) {
        List<JsonObject> list = offline.get(userId);
        if (list == null) {
            list = new ArrayList<JsonObject>();
            offline.put(userId, list);
        }
        String id = J.s(msg, "msg_id");
        for (JsonObject m : list) if (id.equals(J.s(m, "msg_id"))) return;
        list.add(msg.deepCopy());
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(J.l(a, "send_time", 0), J.l(b, "send_time", 0));
            }
        });
    }

    /** The conversation a message belongs to, seen by the given user: "type:id" as the client's talkWith. */
    static String talkKey(String userId, JsonObject m) {
        int toType = J.i(m, "to_type", 1);
        if (toType == 1) {
            String other = userId.equals(J.s(m, "from_id")) ? J.s(m, "to_id") : J.s(m, "from_id");
            return "1:" + other;
        }
        return toType + ":" + J.s(m, "to_id");
    }

    private boolean isRead(String userId, JsonObject m) {
        if (userId.equals(J.s(m, "from_id"))) return true;
        Map<String, Long> marks = readMarks.get(userId);
        Long mark = marks == null ? null : marks.get(talkKey(userId, m));
        return mark != null && J.l(m, "send_time", 0) <= mark;
    }

    /** Who gets a message the sender addressed: null if the target does not exist. */
    private List<String> recipients(String fromId, JsonObject m) {
        int toType = J.i(m, "to_type", 1);
        String toId = J.s(m, "to_id");
        List<String> out = new ArrayList<String>();
        if (toType == 1) {
            if (store.user(toId) == null) return null;
            out.add(toId);
        } else if (toType == 2) {
            if (store.find("groups", "groupId", toId) == null) return null;
            for (JsonObject r : store.groupMembers(toId)) out.add(J.s(r, "userId"));
        } else if (toType == 4) {
            if (store.find("orgs", "orgId", toId) == null) return null;
            out.addAll(store.orgUserIds(toId));
        } else if (toType == 5) {
            if (store.find("accounts", "accountId", toId) == null) return null;
        }
        out.remove(fromId);
        return out;
    }

    private void onMessage(Session s, String payload) {
        JsonObject m = J.parse(payload).getAsJsonObject();
        String msgId = J.s(m, "msg_id");
        // the client sends a message again while its receipt is pending (and a share sends it twice): deliver once
        String again = receipts.get(s.userId + ":" + msgId);
        if (again != null) {
            s.send(RECEIPT, again);
            return;
        }
        long time = store.now();
        JsonObject user = store.user(s.userId);
        m.addProperty("from_id", s.userId);
        if (J.s(m, "from_name") == null) m.addProperty("from_name", J.s(user, "name"));
        m.addProperty("send_time", time);
        m.addProperty("is_read", 0);
        if (J.i(m, "to_type", 1) == 2 && store.membership(J.s(m, "to_id"), s.userId) == null) {
            s.send(RECEIPT, J.obj("type", 1, "msg_id", msgId, "time", time, "online", true, "success", false,
                    "content", "你已不在该群组中，消息未发出").toString());
            return;
        }
        if (J.i(m, "msg_type", 0) == 66 && !recall(s.userId, decode(J.s(m, "content", "")))) {
            s.send(RECEIPT, J.obj("type", 1, "msg_id", msgId, "time", time, "online", true, "success", false,
                    "content", "撤回失败，消息不存在").toString());
            return;
        }
        List<String> to = recipients(s.userId, m);
        if (to == null) {
            s.send(RECEIPT, J.obj("type", 0, "msg_id", msgId, "time", time, "online", false, "success", true).toString());
            return;
        }
        if (J.i(m, "msg_type", 0) != 66) store.table("messages").add(m.deepCopy());
        else m.addProperty("is_count_unread", false); // a recall is passed on as a command: it shows in no conversation
        boolean online = false;
        for (String uid : to) {
            online |= isOnline(uid);
            deliverTo(uid, m, null);
        }
        // the sender's other devices get it as already read
        for (Session other : sessions) {
            if (other != s && other.verified && other.offlineDone && s.userId.equals(other.userId)) {
                JsonObject copy = m.deepCopy();
                copy.addProperty("is_read", 1);
                other.send(MESSAGE, copy.toString());
            }
        }
        String receipt = J.obj("type", 1, "msg_id", msgId, "time", time,
                "online", J.i(m, "to_type", 1) != 1 || online, "success", true).toString();
        receipts.put(s.userId + ":" + msgId, receipt);
        s.send(RECEIPT, receipt);
    }

    /** A recall (msg_type 66, content = the recalled msg_id): only the sender's own messages. */
    private boolean recall(String userId, String msgId) {
        JsonObject original = null;
        for (JsonObject m : store.table("messages")) if (msgId.equals(J.s(m, "msg_id"))) original = m;
        if (original == null || !userId.equals(J.s(original, "from_id"))) return false;
        store.remove("messages", original);
        for (List<JsonObject> list : offline.values())
            for (Iterator<JsonObject> it = list.iterator(); it.hasNext(); ) if (msgId.equals(J.s(it.next(), "msg_id"))) it.remove();
        for (Session s : sessions) s.pending.remove(msgId);
        return true;
    }

    private void onVerify(Session s, String payload) {
        JsonObject v = J.parse(payload).getAsJsonObject();
        JsonObject user = store.userOfAccessToken(J.s(v, "AccessToken"));
        if (user == null || !J.b(user, "isEnable")) {
            s.send(TOKEN_INVALID, J.obj("message", "token invalid").toString());
            return;
        }
        if (s.verified && J.s(user, "userId").equals(s.userId)) {
            // the verify sent again on a socket already verified: confirm it, the offline flow already runs
            s.send(SERVER_OK, J.obj("userId", s.userId, "time", store.now()).toString());
            return;
        }
        s.userId = J.s(user, "userId");
        s.deviceUid = J.s(v, "DeviceUID", "");
        s.deviceName = J.s(v, "DeviceName", "");
        for (Session other : sessions) {
            if (other == s || !s.userId.equals(other.userId)) continue;
            if (s.deviceUid.equals(other.deviceUid)) {
                closed(other); // the same device reconnected; the old socket is stale
            } else if (J.b(v, "Force")) {
                other.send(KICK, J.obj("device", s.deviceName,
                        "time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).toString());
                closed(other);
            }
        }
        s.verified = true;
        s.offlineDone = false;
        s.send(SERVER_OK, J.obj("userId", s.userId, "time", store.now()).toString());
        section(s, -1, PAGE_SIZE);
    }

    /** The next section of kept messages after a send time, ended by 0x65; 0x61 once none remain. */
    private void section(Session s, long after, int pageSize) {
        List<JsonObject> list = offline.get(s.userId);
        int n = 0;
        if (list != null) {
            for (JsonObject m : list) {
                if (J.l(m, "send_time", 0) <= after) continue;
                if (n >= pageSize) break;
                JsonObject copy = m.deepCopy();
                copy.addProperty("is_read", isRead(s.userId, copy) ? 1 : 0);
                s.send(MESSAGE, copy.toString());
                n++;
            }
        }
        if (n == 0) {
            s.offlineDone = true;
            s.send(OFFLINE_END, J.obj("count", 0).toString());
        } else {
            s.send(OFFLINE_SECTION_END, J.obj("count", n).toString());
        }
    }

    private void onReceipt(Session s, String msgId) {
        msgId = msgId.trim();
        s.pending.remove(msgId);
        List<JsonObject> list = offline.get(s.userId);
        if (list == null) return;
        for (Iterator<JsonObject> it = list.iterator(); it.hasNext(); ) if (msgId.equals(J.s(it.next(), "msg_id"))) it.remove();
    }

    private void onRead(Session s, String payload) {
        JsonObject r = J.parse(payload).getAsJsonObject();
        String key = J.i(r, "toType", 1) + ":" + J.s(r, "toId");
        long last = J.l(r, "lastSendTime", 0);
        Map<String, Long> marks = readMarks.get(s.userId);
        if (marks == null) {
            marks = new HashMap<String, Long>();
            readMarks.put(s.userId, marks);
        }
        Long old = marks.get(key);
        if (old == null || old < last) marks.put(key, last);
        s.send(READ_ACK, J.obj("msg_id", J.s(r, "msg_id")).toString());
        String notice = J.obj("toType", J.i(r, "toType", 1), "toId", J.s(r, "toId"), "lastSendTime", last).toString();
        for (Session other : sessions)
            if (other != s && other.verified && s.userId.equals(other.userId)) other.send(READ, notice);
    }

    private void handle(Session s, int cmd, String payload) {
        synchronized (store) {
            if (cmd == VERIFY) {
                onVerify(s, payload == null ? "{}" : payload);
            } else if (cmd == HEARTBEAT) {
                s.send(HEARTBEAT_REPLY, J.obj("time", System.currentTimeMillis()).toString());
            } else if (!s.verified) {
                s.send(TOKEN_INVALID, J.obj("message", "not verified").toString());
            } else if (cmd == MESSAGE && payload != null) {
                onMessage(s, payload);
            } else if (cmd == RECEIPT && payload != null) {
                onReceipt(s, payload);
            } else if (cmd == READ && payload != null) {
                onRead(s, payload);
            } else if (cmd == OFFLINE_GO_ON) {
                JsonObject g = payload == null ? new JsonObject() : J.parse(payload).getAsJsonObject();
                section(s, J.l(g, "startSendTime", -1), Math.max(1, J.i(g, "pageSize", PAGE_SIZE)));
            } else if (cmd == CLEAN) {
                offline.remove(s.userId);
            }
        }
    }

    /** Ends a session; what it was sent but did not confirm is kept for the user's next connect. */
    private void closed(Session s) {
        synchronized (store) {
            s.close();
            sessions.remove(s);
            // delivered but never confirmed: kept for the next connect
            if (s.userId != null) for (JsonObject m : s.pending.values()) keep(s.userId, m);
            s.pending.clear();
        }
    }

    static byte[] frame(int cmd, String payload) {
        byte[] data = payload == null ? null : payload.getBytes(StandardCharsets.UTF_8);
        int len = 4 + (data == null ? 0 : 4 + data.length);
        byte[] out = new byte[len];
        out[0] = 0x05;
        out[1] = (byte) cmd;
        out[2] = 0x00;
        out[3] = (byte) (data == null ? 0 : 1);
        if (data != null) {
            out[4] = (byte) (data.length >>> 24);
            out[5] = (byte) (data.length >>> 16);
            out[6] = (byte) (data.length >>> 8);
            out[7] = (byte) data.length;
            System.arraycopy(data, 0, out, 8, data.length);
        }
        return out;
    }

    final class Session implements Runnable {
        final Socket socket;
        private OutputStream out;
        String userId;
        String deviceUid = "";
        String deviceName = "";
        volatile boolean verified;
        /** True once the offline flow has ended (0x61); live messages wait in the offline list until then. */
        volatile boolean offlineDone;
        /** Live messages sent to this socket and not yet confirmed by 0x0D. */
        final Map<String, JsonObject> pending = new LinkedHashMap<String, JsonObject>();
        private volatile boolean closed;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
            socket.setKeepAlive(true);
        }

        synchronized boolean send(int cmd, String payload) {
            if (closed) return false;
            try {
                out.write(frame(cmd, payload));
                out.flush();
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }

        void close() {
            closed = true;
            verified = false;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (!closed) {
                    int first = in.read();
                    if (first < 0) break;
                    int cmd = first == 0x05 ? in.readUnsignedByte() : first;
                    in.readUnsignedByte(); // opt, always 0
                    int count = in.readByte();
                    String payload = null;
                    for (int i = 0; i < count; i++) {
                        int len = in.readInt();
                        if (len < 0 || len > 64 * 1024 * 1024) throw new IOException("bad length " + len);
                        byte[] data = new byte[len];
                        in.readFully(data);
                        if (i == 0) payload = new String(data, StandardCharsets.UTF_8);
                    }
                    try {
                        handle(this, cmd, payload);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            } catch (EOFException ignored) {
                // client closed
            } catch (IOException e) {
                if (!closed && running) System.err.println("push session: " + e);
            } finally {
                close();
                closed(this);
            }
        }
    }
}
