/*
 * Both handlers share two maps keyed by the id taken from the post path. While a post is parsed,
 * its progress listener fills in the percentage. Only the first "file" field is stored, and the
 * answer is written before any later field is read. A post without that field gets 400, as does a
 * GET with a missing or unknown action.
 */
package org.renterio.gwt.habyt.upload.stub;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Stand-in for the upload service, written from the client's calls (DefaultUploader's URLs and
 * UploadForm.readResponse); it keeps the files in memory.
 * <ul>
 * <li>POST /&lt;id&gt;, multipart, field "file": stores the file, answers
 * <code>&lt;div id="&lt;id&gt;" title="&lt;content type&gt;"&gt;&lt;length&gt;&lt;/div&gt;</code>.</li>
 * <li>GET ?action=progress&amp;id=: header X-FileUpload-Progress for an id being received or held.</li>
 * <li>GET ?action=delete&amp;id=: forgets the file. GET ?action=get&amp;id=: the file, 404 if unknown.</li>
 * </ul>
 */
public class UploadService extends HttpServlet {

    record StoredFile(String contentType, byte[] bytes) {
    }

    private final Map<String, Long> progress = new ConcurrentHashMap<>();

    private final Map<String, StoredFile> files = new ConcurrentHashMap<>();

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String id = req.getPathInfo().substring(1);
        ServletFileUpload upload = new ServletFileUpload();
        upload.setProgressListener((read, length, item) -> {
            if (length > 0) {
                progress.put(id, read * 100 / length);
            }
        });
        try {
            FileItemIterator items = upload.getItemIterator(req);
            while (items.hasNext()) {
                FileItemStream item = items.next();
                if ("file".equals(item.getFieldName())) {
                    String type = item.getContentType() == null ? "application/octet-stream" : item.getContentType();
                    StoredFile file = new StoredFile(type, item.openStream().readAllBytes());
                    files.put(id, file);
                    progress.put(id, 100L);
                    resp.setContentType("text/html");
                    resp.getWriter().print("<div id=\"" + id + "\" title=\"" + type + "\">" + file.bytes().length + "</div>");
                    return;
                }
            }
        } catch (FileUploadException e) {
            throw new IOException(e);
        }
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "no file field");
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String id = req.getParameter("id");
        String action = String.valueOf(req.getParameter("action"));
        switch (action) {
            case "progress" -> {
                Long percent = progress.get(id);
                if (percent != null) {
                    resp.setHeader("X-FileUpload-Progress", percent.toString());
                }
            }
            case "delete" -> {
                files.remove(id);
                progress.remove(id);
            }
            case "get" -> {
                StoredFile file = files.get(id);
                if (file == null) {
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                resp.setContentType(file.contentType());
                resp.getOutputStream().write(file.bytes());
            }
            default -> resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "unknown action " + action);
        }
    }

}
