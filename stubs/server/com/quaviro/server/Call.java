/*
 * Stand-in for the app's backend (not the real server): one HTTP request as the stand-in's handlers see it.
 * Written from the app's calls: query strings, JSON bodies (HttpType.POST/PUT), url-encoded forms (Retrofit
 * @FormUrlEncoded, SSO posts) and multipart forms (FormEntity, OkHttp file storage) all end up in one parameter map.
 */
package com.quaviro.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Call {
    /** A multipart part that carried a file name or raw bytes. */
    static final class Part {
        final String name;
        final String fileName;
        final String contentType;
        final byte[] data;

        Part(String name, String fileName, String contentType, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    final HttpExchange ex;
    final String method;
    /** The area the path prefix names: sso, uam, disk, fs or update. */
    final String base;
    /** The path below the area prefix, without leading slash, e.g. "odata/$query". */
    final String path;
    final Map<String, String> params = new LinkedHashMap<String, String>();
    final Map<String, Part> files = new LinkedHashMap<String, Part>();
    final byte[] body;
    /** The user the bearer token names, or null. */
    JsonObject user;
    String token;
    boolean sent;

    Call(HttpExchange ex, String base, String path) throws IOException {
        this.ex = ex;
        this.method = ex.getRequestMethod().toUpperCase();
        this.base = base;
        this.path = path;
        HeaderNames.install(ex.getResponseHeaders());
        parseQuery(ex.getRequestURI().getRawQuery(), params);
        this.body = readAll(ex.getRequestBody());
        parseBody();
    }

    String header(String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    String p(String k) {
        return params.get(k);
    }

    String p(String k, String def) {
        String v = params.get(k);
        return v == null ? def : v;
    }

    /** A required parameter: a missing one fails the call with a readable message. */
    String need(String k) {
        String v = params.get(k);
        if (v == null || v.isEmpty()) throw new Fail("缺少参数: " + k);
        return v;
    }

    int i(String k, int def) {
        try {
            String v = params.get(k);
            return v == null || v.isEmpty() ? def : (int) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    long l(String k, long def) {
        try {
            String v = params.get(k);
            return v == null || v.isEmpty() || "null".equals(v) ? def : Long.parseLong(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    boolean b(String k) {
        String v = params.get(k);
        return "true".equalsIgnoreCase(v) || "1".equals(v);
    }

    /** A parameter whose value is itself JSON text (e.g. group:"{...}"), or null. */
    JsonElement json(String k) {
        String v = params.get(k);
        if (v == null || v.trim().isEmpty()) return null;
        return J.parse(v);
    }

    String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    void send(int status, String contentType, byte[] data, String... headers) throws IOException {
        Headers h = ex.getResponseHeaders();
        if (contentType != null) h.set("Content-Type", contentType);
        for (int i = 0; i + 1 < headers.length; i += 2) {
            HeaderNames.SPELLING.put(headers[i].toLowerCase(Locale.ROOT), headers[i]);
            h.set(headers[i], headers[i + 1]);
        }
        sent = true;
        boolean noBody = data == null || status == 304 || "HEAD".equals(method);
        ex.sendResponseHeaders(status, noBody ? -1 : data.length);
        if (!noBody) {
            OutputStream out = ex.getResponseBody();
            out.write(data);
            out.close();
        }
        ex.close();
    }

    void json(int status, JsonElement e, String... headers) throws IOException {
        send(status, "application/json; charset=utf-8", J.GSON.toJson(e).getBytes(StandardCharsets.UTF_8), headers);
    }

    void text(int status, String s) throws IOException {
        send(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private void parseBody() throws IOException {
        if (body.length == 0) return;
        String ct = header("Content-Type");
        String lct = ct == null ? "" : ct.toLowerCase();
        if (lct.startsWith("multipart/")) {
            parseMultipart(ct);
        } else if (lct.startsWith("application/x-www-form-urlencoded")) {
            parseQuery(new String(body, StandardCharsets.ISO_8859_1), params);
        } else {
            String t = bodyText().trim();
            if (t.startsWith("{")) {
                try {
                    JsonObject o = J.parse(t).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                        JsonElement v = e.getValue();
                        params.put(e.getKey(), v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString());
                    }
                } catch (RuntimeException ignored) {
                    // not JSON after all: the handler can still read bodyText()
                }
            } else if (t.contains("=") && !t.startsWith("[") && !t.startsWith("\"")) {
                parseQuery(t, params);
            }
        }
    }

    static void parseQuery(String q, Map<String, String> into) throws IOException {
        if (q == null || q.isEmpty()) return;
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private void parseMultipart(String ct) throws IOException {
        String boundary = null;
        for (String seg : ct.split(";")) {
            seg = seg.trim();
            if (seg.toLowerCase().startsWith("boundary=")) {
                boundary = seg.substring(9);
                if (boundary.startsWith("\"")) boundary = boundary.substring(1, boundary.length() - 1);
            }
        }
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int next = indexOf(body, delim, headerEnd + 4);
            if (next < 0) break;
            int dataEnd = next - 2; // CRLF before the next delimiter
            byte[] data = new byte[Math.max(0, dataEnd - (headerEnd + 4))];
            System.arraycopy(body, headerEnd + 4, data, 0, data.length);
            String name = null, fileName = null, partType = null;
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = attr(line, "name");
                    fileName = attr(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    partType = line.substring(13).trim();
                }
            }
            if (name != null) {
                // every part is kept as bytes (OkHttp's file part may lack a file name); plain ones are parameters too
                files.put(name, new Part(name, fileName, partType, data));
                if (fileName == null && (partType == null || partType.toLowerCase().startsWith("text/plain")))
                    params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String line, String key) {
        for (String seg : line.split(";")) {
            seg = seg.trim();
            if (seg.toLowerCase().startsWith(key + "=")) {
                String v = seg.substring(key.length() + 1);
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /**
     * The response headers' names as real servers send them. The JDK server stores every name as "Content-type",
     * "Etag", and writes its own "Content-length"; the app looks headers up by exact name ("Content-Type",
     * "Content-Length", "ETag", "Content-Range", "Location"). This map, put in place of the response headers' own,
     * keeps each name as a handler gave it to send() (or ETag), else with each word capitalised ("Content-Length",
     * "Set-Cookie", "Date"), so every response, the JDK's own headers included, carries those names.
     */
    static final class HeaderNames extends HashMap<String, List<String>> {
        static final Map<String, String> SPELLING = new ConcurrentHashMap<String, String>();
        private static final Object UNSAFE;
        private static final long MAP_OFFSET;

        static {
            SPELLING.put("etag", "ETag");
            Object unsafe = null;
            long offset = -1;
            try {
                Class<?> u = Class.forName("sun.misc.Unsafe");
                Field f = u.getDeclaredField("theUnsafe");
                f.setAccessible(true);
                unsafe = f.get(null);
                offset = (Long) u.getMethod("objectFieldOffset", Field.class).invoke(unsafe, Headers.class.getDeclaredField("map"));
            } catch (Throwable t) {
                throw new IllegalStateException("cannot reach the JDK server's header map", t);
            }
            UNSAFE = unsafe;
            MAP_OFFSET = offset;
        }

        static void install(Headers h) {
            try {
                UNSAFE.getClass().getMethod("putObject", Object.class, long.class, Object.class)
                        .invoke(UNSAFE, h, MAP_OFFSET, new HeaderNames());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        static String name(Object key) {
            String k = String.valueOf(key);
            String given = SPELLING.get(k.toLowerCase(Locale.ROOT));
            if (given != null) return given;
            char[] c = k.toLowerCase(Locale.ROOT).toCharArray();
            for (int i = 0; i < c.length; i++) if (i == 0 || c[i - 1] == '-') c[i] = Character.toUpperCase(c[i]);
            return new String(c);
        }

        @Override
        public List<String> get(Object key) {
            return super.get(name(key));
        }

        @Override
        public boolean containsKey(Object key) {
            return super.containsKey(name(key));
        }

        @Override
        public List<String> put(String key, List<String> value) {
            return super.put(name(key), value);
        }

        @Override
        public void putAll(Map<? extends String, ? extends List<String>> m) {
            for (Map.Entry<? extends String, ? extends List<String>> e : m.entrySet()) put(e.getKey(), e.getValue());
        }

        @Override
        public List<String> remove(Object key) {
            return super.remove(name(key));
        }
    }
}
