/*
 * Stand-in for the maker's fork of the old Dropbox Android SDK (com.dropbox.client2), written from the app's calls
 * (uitl/DiskUtil, module/DiskApi, the old disk screens and image loaders). It talks HTTP to the disk server the
 * session names (DISK_URL + "/openapi"): version "1", then the call, then the root the API is switched to -
 * "dropbox" (the user's own disk) or "groupbox" (a group's disk, its id sent in the "groupId" header).
 * Paths travel as parameters:
 *   GET  1/account/info                          GET  1/metadata/<root>?path&file_limit&list[&hash][&rev]
 *   GET  1/files/<root>?path[&rev]               POST 1/files_put/<root>?path&overwrite=true (multipart "file")
 *   GET  1/thumbnails/<root>?copy_ref|path&size&format   GET 1/getfilebyref/<root>?copy_ref
 *   POST 1/fileops/create_folder|delete {root,path}      POST 1/fileops/copy {root,from_copy_ref,to_path}
 *   POST 1/copy_ref/<root> {path,targetId,targetType[,share]} -> {copy_ref,expires}
 *   streamRequest: 1/<url> with the given name/value pairs (e.g. "search", "diskindex")
 * Entries are Dropbox-style JSON: {path,is_dir,bytes,modified,contents:[..]}; errors {"error":..} with an error status.
 */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DropboxAPI<SESS_T extends Session> {
    public static final String VERSION = "1";
    private static final String ROOT_USER = "dropbox";
    private static final String ROOT_GROUP = "groupbox";

    protected final SESS_T session;
    private String root = ROOT_USER;
    private String groupId;

    public DropboxAPI(SESS_T session) {
        if (session == null) throw new IllegalArgumentException("session must not be null");
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /** Later calls go to the user's own disk. */
    public void SwitchToDiskOne() {
        root = ROOT_USER;
        groupId = null;
    }

    /** Later calls go to the disk of the group (or other box) with this id. */
    public void SwitchToGroupBox(String id) {
        root = ROOT_GROUP;
        groupId = id;
    }

    // ---- the calls

    /** Checks the session against the server (the app only calls it for that). */
    public Account accountInfo() throws DropboxException {
        json(get(session.getAPIServer(), "account/info", false));
        return new Account();
    }

    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        List<NameValuePair> p = params("path", path, "file_limit", String.valueOf(fileLimit), "list", String.valueOf(list));
        add(p, "hash", hash);
        add(p, "rev", rev);
        return new Entry(json(get(session.getAPIServer(), "metadata", true, p)));
    }

    public DropboxInputStream getFileStream(String path, String rev) throws DropboxException {
        List<NameValuePair> p = params("path", path);
        add(p, "rev", rev);
        return stream(get(session.getContentServer(), "files", true, p));
    }

    /** Stores the bytes at path, replacing a file of the same name (callers take a copy ref of that same path next). */
    public Entry putFile(String path, InputStream is, long length, String parentRev, ProgressListener listener)
            throws DropboxException {
        List<NameValuePair> p = params("path", path, "overwrite", "true");
        add(p, "parent_rev", parentRev);
        HttpPost post = new HttpPost(url(session.getContentServer(), "files_put", true, p));
        post.setEntity(new ProgressEntity(path.substring(path.lastIndexOf('/') + 1), is, length, listener));
        return new Entry(json(execute(post)));
    }

    public Entry createFolder(String path) throws DropboxException {
        return new Entry(json(post(session.getAPIServer(), "fileops/create_folder", params("root", root, "path", path))));
    }

    public void delete(String path) throws DropboxException {
        consume(post(session.getAPIServer(), "fileops/delete", params("root", root, "path", path)));
    }

    /** Copies the file a copy ref names to targetPath; a path ending in "/" is a folder and keeps the file's name. */
    public Entry copy_byref(String sourceCopyRef, String targetPath) throws DropboxException {
        return new Entry(json(post(session.getAPIServer(), "fileops/copy",
                params("root", root, "from_copy_ref", sourceCopyRef, "to_path", targetPath))));
    }

    /** A reference to the file at path that the target (a user or a group) may fetch and copy. */
    public CreatedCopyRef createCopyRef(String path, String targetId, String targetType) throws DropboxException {
        return createCopyRef(path, targetId, targetType, false);
    }

    /** With share, the target also sees the file among the files shared with it. */
    public CreatedCopyRef createCopyRef(String path, String targetId, String targetType, boolean share)
            throws DropboxException {
        List<NameValuePair> p = params("path", path, "share", String.valueOf(share));
        add(p, "targetId", targetId);
        add(p, "targetType", targetType);
        HttpPost post = new HttpPost(url(session.getAPIServer(), "copy_ref", true, null));
        post.setEntity(form(p));
        return new CreatedCopyRef(json(execute(post)));
    }

    public DropboxFileInfo getFileByCopyRef(String copyRef, OutputStream os, ProgressListener listener)
            throws DropboxException {
        return copy(get(session.getContentServer(), "getfilebyref", true, params("copy_ref", copyRef)), os, listener);
    }

    public DropboxInputStream getStreamByCopyRef(String copyRef) throws DropboxException {
        return stream(get(session.getContentServer(), "getfilebyref", true, params("copy_ref", copyRef)));
    }

    public String buildStreamUrlByCopyRef(String copyRef) {
        return url(session.getContentServer(), "getfilebyref", true, params("copy_ref", copyRef));
    }

    /** The thumbnail of the file a copy ref names. */
    public DropboxFileInfo getThumbnail(String copyRef, OutputStream os, ThumbSize size, ThumbFormat format,
            ProgressListener listener) throws DropboxException {
        return copy(get(session.getContentServer(), "thumbnails", true, thumbParams("copy_ref", copyRef, size, format)),
                os, listener);
    }

    public DropboxInputStream getThumbnailStream(String copyRef, ThumbSize size, ThumbFormat format)
            throws DropboxException {
        return stream(get(session.getContentServer(), "thumbnails", true, thumbParams("copy_ref", copyRef, size, format)));
    }

    /** The address of the thumbnail of the file at a path of the current root. */
    public String buildThumbnailStreamUrl(String path, ThumbSize size, ThumbFormat format) {
        return url(session.getContentServer(), "thumbnails", true, thumbParams("path", path, size, format));
    }

    /** A call by its name below the API server's version folder; params are name/value pairs. The answer is unread. */
    public RequestAndResponse streamRequest(RESTUtility.RequestMethod method, String url, String[] params)
            throws DropboxException {
        List<NameValuePair> p = new ArrayList<NameValuePair>();
        if (params != null)
            for (int i = 0; i + 1 < params.length; i += 2) add(p, params[i], params[i + 1]);
        // GET is the only method the app asks for
        return new RequestAndResponse(execute(new HttpGet(url(session.getAPIServer(), url, false, p))));
    }

    // ---- HTTP

    private String url(String server, String call, boolean withRoot, List<NameValuePair> params) {
        String base = server == null ? "" : server;
        if (!base.endsWith("/")) base += "/";
        String u = base + VERSION + "/" + call + (withRoot ? "/" + root : "");
        if (params != null && !params.isEmpty()) u += "?" + URLEncodedUtils.format(params, "UTF-8");
        return u;
    }

    private HttpResponse get(String server, String call, boolean withRoot, List<NameValuePair> params) throws DropboxException {
        return execute(new HttpGet(url(server, call, withRoot, params)));
    }

    private HttpResponse get(String server, String call, boolean withRoot) throws DropboxException {
        return get(server, call, withRoot, null);
    }

    private HttpResponse post(String server, String call, List<NameValuePair> form) throws DropboxException {
        HttpPost post = new HttpPost(url(server, call, false, null));
        post.setEntity(form(form));
        return execute(post);
    }

    /**
     * Signs and sends the request. An answer the session drops (the app's session drops a 401 after refreshing the
     * token and re-signing) is sent again once; an error status becomes a DropboxException.
     */
    private HttpResponse execute(HttpUriRequest request) throws DropboxException {
        session.sign(request);
        if (groupId != null) request.setHeader("groupId", groupId);
        for (int attempt = 0; ; attempt++) {
            HttpResponse response;
            try {
                response = new DefaultHttpClient().execute(request);
            } catch (IOException e) {
                throw new DropboxException(e);
            }
            HttpResponse seen = session.handleResponseBefore(session, request, response);
            if (seen != null) {
                int status = seen.getStatusLine().getStatusCode();
                if (status >= 300) throw new DropboxException(errorText(seen));
                return seen;
            }
            consume(response);
            boolean resendable = !(request instanceof HttpPost) || ((HttpPost) request).getEntity() == null
                    || ((HttpPost) request).getEntity().isRepeatable();
            if (attempt > 0 || !resendable) throw new DropboxException("401 - unauthorized");
        }
    }

    private static String errorText(HttpResponse response) {
        int status = response.getStatusLine().getStatusCode();
        String text = "";
        try {
            text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
            String error = new JSONObject(text).optString("error", "");
            if (error.length() > 0) text = error;
        } catch (Exception e) {
            // not JSON: the raw text is the message
        }
        return status + " - " + text;
    }

    private static JSONObject json(HttpResponse response) throws DropboxException {
        try {
            return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
        } catch (Exception e) {
            throw new DropboxException(e);
        }
    }

    private static void consume(HttpResponse response) {
        try {
            if (response.getEntity() != null) EntityUtils.consume(response.getEntity());
        } catch (IOException e) {
            // nothing left to read
        }
    }

    private static DropboxInputStream stream(HttpResponse response) throws DropboxException {
        try {
            return new DropboxInputStream(response);
        } catch (IOException e) {
            throw new DropboxException(e);
        }
    }

    private static DropboxFileInfo copy(HttpResponse response, OutputStream os, ProgressListener listener)
            throws DropboxException {
        DropboxFileInfo info = new DropboxFileInfo(response);
        InputStream in = null;
        try {
            in = response.getEntity().getContent();
            byte[] buf = new byte[8192];
            long done = 0;
            long last = 0;
            long reported = -1;
            int n;
            while ((n = in.read(buf)) != -1) {
                os.write(buf, 0, n);
                done += n;
                if (listener != null) {
                    long now = System.currentTimeMillis();
                    if (now - last > listener.progressInterval()) {
                        listener.onProgress(done, info.fileSize);
                        last = now;
                        reported = done;
                    }
                }
            }
            os.flush();
            if (listener != null && reported != done) listener.onProgress(done, info.fileSize);
            return info;
        } catch (IOException e) {
            throw new DropboxException(e);
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
                // already failed or finished
            }
        }
    }

    private static List<NameValuePair> params(String... kv) {
        List<NameValuePair> p = new ArrayList<NameValuePair>();
        for (int i = 0; i + 1 < kv.length; i += 2) add(p, kv[i], kv[i + 1]);
        return p;
    }

    private static void add(List<NameValuePair> p, String name, String value) {
        if (value != null) p.add(new BasicNameValuePair(name, value));
    }

    private static List<NameValuePair> thumbParams(String key, String value, ThumbSize size, ThumbFormat format) {
        return params(key, value, "size", size == null ? null : size.size, "format", format == null ? null : format.name().toLowerCase());
    }

    private static UrlEncodedFormEntity form(List<NameValuePair> p) {
        try {
            return new UrlEncodedFormEntity(p, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An upload as a multipart form with one part "file", reporting to the listener as the bytes are written. */
    private static final class ProgressEntity extends AbstractHttpEntity {
        private final InputStream in;
        private final long length;
        private final ProgressListener listener;
        private final byte[] head;
        private final byte[] tail;

        ProgressEntity(String fileName, InputStream in, long length, ProgressListener listener) {
            this.in = in;
            this.length = length;
            this.listener = listener;
            String boundary = "----client2" + Long.toHexString(System.nanoTime());
            setContentType("multipart/form-data; boundary=" + boundary);
            try {
                head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                        + fileName.replace("\"", "") + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
                tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }

        public boolean isRepeatable() {
            return false;
        }

        public long getContentLength() {
            return head.length + length + tail.length;
        }

        public InputStream getContent() {
            return in;
        }

        public boolean isStreaming() {
            return true;
        }

        public void writeTo(OutputStream out) throws IOException {
            byte[] buf = new byte[8192];
            long done = 0;
            long last = 0;
            long reported = -1;
            int n;
            try {
                out.write(head);
                while (done < length && (n = in.read(buf, 0, (int) Math.min(buf.length, length - done))) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    if (listener != null) {
                        long now = System.currentTimeMillis();
                        if (now - last > listener.progressInterval()) {
                            listener.onProgress(done, length);
                            last = now;
                            reported = done;
                        }
                    }
                }
                out.write(tail);
                out.flush();
                if (listener != null && reported != done) listener.onProgress(done, length);
            } finally {
                in.close();
            }
        }
    }

    // ---- what the calls give back

    public static class Account {
    }

    public static class CreatedCopyRef {
        public final String copyRef;

        CreatedCopyRef(JSONObject o) {
            copyRef = o.optString("copy_ref", null);
        }
    }

    /** What a download to a stream fetched: its size (-1 if the server did not say). */
    public static class DropboxFileInfo {
        public final long fileSize;

        DropboxFileInfo(HttpResponse response) {
            HttpEntity e = response.getEntity();
            fileSize = e == null ? -1 : e.getContentLength();
        }
    }

    /** A file's bytes as they arrive; closing it lets the connection go. */
    public static class DropboxInputStream extends FilterInputStream {
        DropboxInputStream(HttpResponse response) throws IOException {
            super(response.getEntity().getContent());
        }
    }

    public static class Entry {
        public long bytes;
        public boolean isDir;
        public String modified;
        public String path;
        public List<Entry> contents;

        public Entry(JSONObject o) {
            bytes = o.optLong("bytes", 0);
            isDir = o.optBoolean("is_dir", false);
            modified = o.optString("modified", null);
            path = o.optString("path", null);
            JSONArray a = o.optJSONArray("contents");
            if (a != null) {
                contents = new ArrayList<Entry>();
                for (int i = 0; i < a.length(); i++) contents.add(new Entry(a.optJSONObject(i)));
            }
        }

        /** The last part of the path: "b.txt" for "/a/b.txt", "" for the root. */
        public String fileName() {
            int i = path.lastIndexOf('/');
            return i < 0 ? path : path.substring(i + 1);
        }

        /** The folder holding this entry, with a trailing slash: "/a/" for "/a/b.txt", "" for the root. */
        public String parentPath() {
            if (path.equals("/")) return "";
            int i = path.lastIndexOf('/');
            return path.substring(0, i + 1);
        }

        /** The entry's path (callers take a non-empty text as success). */
        public String toString() {
            return path;
        }
    }

    public static class RequestAndResponse {
        public final HttpResponse response;

        RequestAndResponse(HttpResponse response) {
            this.response = response;
        }
    }

    public enum ThumbSize {
        ICON_0x400("0x400");

        public final String size;

        ThumbSize(String size) {
            this.size = size;
        }
    }

    public enum ThumbFormat {
        JPEG, PNG
    }
}
