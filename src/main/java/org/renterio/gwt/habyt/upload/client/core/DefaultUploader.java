package org.renterio.gwt.habyt.upload.client.core;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.RequestTimeoutException;
import com.google.gwt.http.client.Response;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import org.renterio.gwt.habyt.upload.client.FileChanges;
import org.renterio.gwt.habyt.upload.client.FileEvent;
import org.renterio.gwt.habyt.upload.client.FileEventHandler;
import org.renterio.gwt.habyt.upload.client.FileRef;
import org.renterio.gwt.habyt.upload.client.FileWidgetProvider;
import org.renterio.gwt.habyt.upload.client.Uploader;

/**
 * A file uploader implementation.
 * <p>
 * This implementation supports single-file upload or multiple file upload (see {@link #setMultiUpload(boolean)}). Every
 * file is submitted through its own {@link UploadForm}; the forms are queued and submitted one after the other.
 * <p>
 * While a file is being uploaded, {@link #checkProgress(FileRef)} is periodically called to query the upload progress from
 * the service.
 *
 */
public class DefaultUploader extends SimplePanel implements Uploader {

    protected FileChanges changes;

    protected FlowPanel formPanel;

    protected FileWidgetProvider provider;

    /**
     * The queue's polling interval, and the timeout of each progress request.
     */
    protected int progressTimeout = DEFAULT_TIMEOUT;

    protected UploadQueue queue;

    protected String serviceUrl;

    protected HandlerManager handlers;

    /**
     * In multi-upload mode a fresh input form is added as soon as a file is accepted. In single
     * mode the one form stays until removeFile rebuilds it.
     */
    protected boolean isMultiUpload = true;

    /**
     * Returns the full, server-based URL from the given (server-relative) URL. The resulting URL does not end with '/'.
     * <p>
     * If the url is not server based, returns it as is, however ensure it does not end with '/'.
     *
     * @return the server's URL.
     */
    public static String getServerUrl(String path) {
        String url;
        // Any ':' in the path marks it as absolute. Otherwise the path is joined to the host page
        // base, not the server root. For example, a base ending in "/app/" with path "/upload/"
        // gives ".../app/upload". Only one trailing '/' is stripped, and a null path throws.
        if (path.indexOf(':') == -1) {
            // server URL
            url = GWT.getHostPageBaseURL();
            if (url.endsWith("/")) {
                if (path.startsWith("/")) {
                    url = url.substring(0, url.length() - 1) + path;
                } else {
                    url += path;
                }
            } else {
                if (path.startsWith("/")) {
                    url += path;
                } else {
                    url += '/' + path;
                }
            }
        } else {
            // full URL.
            url = path;
        }
        // remove trailing '/'
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * Default constructor, uploader with the default file input.
     *
     * @param baseUrl the service URL
     */
    public DefaultUploader(String baseUrl) {
        this(baseUrl, null);
    }

    /**
     * CTOR using a widget provider. If it's <code>null</code>, then the default file input is used.
     *
     * @param path the service URL
     * @param fileWidgetProvider the file widget provider
     */
    public DefaultUploader(String path, FileWidgetProvider fileWidgetProvider) {
        setStyleName("upload-form-view");
        formPanel = new FlowPanel();
        setWidget(formPanel);
        changes = new FileChanges();
        handlers = new HandlerManager(this);
        queue = new UploadQueue(this);
        // Must be set before resetForm, because the UploadForm constructor builds its action from
        // getUploadUrl.
        serviceUrl = getServerUrl(path);
        provider = fileWidgetProvider;
        resetForm();
    }

    public void resetForm() {
        formPanel.add(new UploadForm(this, provider));
    }

    protected Panel createFilesPanel() {
        return new VerticalPanel();
    }

    public FileChanges getChanges() {
        return changes;
    }

    @Override
    public HandlerRegistration addFileEventHandler(FileEventHandler handler) {
        return handlers.addHandler(FileEvent.getType(), handler);
    }

    public UploadQueue getUploadQueue() {
        return queue;
    }

    @Override
    public Widget getWidget() {
        return this;
    }

    @Override
    public void setMultiUpload(boolean isMultiUpload) {
        this.isMultiUpload = isMultiUpload;
    }

    @Override
    public boolean isMultiUpload() {
        return isMultiUpload;
    }

    /**
     * Sets the timeout used between two calls to file upload progress.
     *
     * @param progressTimeout the progress timeout (milliseconds)
     */
    public void setProgressTimeout(int progressTimeout) {
        this.progressTimeout = progressTimeout;
        queue.timeout = progressTimeout;
    }

    /**
     * Gets the timeout used between two calls to file upload progress.
     *
     * @return the progress timeout (milliseconds)
     */
    public int getProgressTimeout() {
        return progressTimeout;
    }

    @Override
    public String getUploadUrl(FileRef ref) {
        // The file id becomes a path segment. UploadForm.readResponse expects the server to echo
        // this same id back.
        return serviceUrl + "/" + ref.getId();
    }

    @Override
    public String getRemoveUrl(String id) {
        return serviceUrl + "?action=delete&id=" + id;
    }

    @Override
    public String getViewUrl(String id) {
        return serviceUrl + "?action=get&id=" + id;
    }

    @Override
    public String getProgressUrl(String id) {
        return serviceUrl + "?action=progress&id=" + id;
    }

    @Override
    public FileWidgetProvider getFileWidgetProvider() {
        return provider;
    }

    @Override
    public boolean hasActiveUploads() {
        // False only when nothing is waiting and nothing is being submitted.
        return !queue.isEmpty();
    }

    /**
     * Names are compared exactly (case-sensitive) against queued, running and added files.
     * fileName must not be null.
     */
    public boolean isFileQueuedOrUploaded(String fileName) {
        if (queue.hasFileWithName(fileName)) {
            return true;
        }
        // check uploaded filenames
        for (FileRef file : changes.getAddedFiles()) {
            if (fileName.equals(file.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean addUploadRequest(UploadForm form) {
        FileRef ref = form.getFileRef();
        // A duplicate name discards the chosen form and puts a fresh input in its place, even in
        // single-upload mode.
        if (isFileQueuedOrUploaded(ref.getName())) {
            Window.alert("File already queued");
            form.destroy();
            resetForm();
            return false;
        }
        ref.setProgress(0);
        ref.setStatus(0);
        if (isMultiUpload) {
            // create a new input for the next file
            resetForm();
        }
        // The queued event must fire before queue.add. add may submit at once and fire the status
        // 1 event, and this order keeps handlers seeing events in sequence.
        updateStatus(ref);

        queue.add(form);
        return true;
    }

    @Override
    public boolean onSubmit(UploadForm form) {
        FileRef ref = form.getFileRef();
        ref.setStatus(1);
        updateStatus(ref);
        return true;
    }

    @Override
    public void onSubmitDone(UploadForm form) {
        FileRef ref = form.getFileRef();
        ref.setProgress(100);
        ref.setStatus(2);
        updateStatus(ref);
        // Stopping the task destroys its form and starts the next queued upload before this file
        // is recorded.
        queue.stopCurrentTask();
        changes.getAddedFiles().add(ref);
        // Handlers get a second event here, sent once the file is in getAddedFiles().
        handlers.fireEvent(new FileEvent(ref));
    }

    @Override
    public void onSubmitError(UploadForm form) {
        FileRef ref = form.getFileRef();
        ref.setStatus(4);
        updateStatus(ref);
        queue.stopCurrentTask();
        handlers.fireEvent(new FileEvent(ref));
    }

    @Override
    public void removeFile(FileRef ref) {
        // Files with status 5 are recorded as removals. Any other file is just dropped from the
        // added list.
        boolean isStored = ref.getStatus() == 5;
        boolean isError = ref.getStatus() == 4;
        if (isStored) {
            changes.getRemovedFiles().add(ref);
        } else {
            changes.getAddedFiles().remove(ref);
        }
        ref.setStatus(3);

        // Clearing the panel discards every form in it, so single-upload mode starts again with
        // one new input.
        if (!isMultiUpload) {
            // remove the whole form
            formPanel.clear();
            // reset form
            setVisible(true);
            resetForm();
        }
        // cancel the timer if there is an active task...
        queue.remove(ref);
        // The delete request goes out for every status except 4 and 5, including uploads that
        // already completed.
        if (!isStored && !isError) {
            // delete the file on the server... Just in case it's not finished uploading
            removeFromServer(ref);
        }
        updateStatus(ref);
    }

    public void updateStatus(FileRef ref) {
        handlers.fireEvent(new FileEvent(ref));
    }

    /**
     * Fire-and-forget: the response, errors and a failed send are all ignored.
     */
    public void removeFromServer(FileRef ref) {
        try {
            RequestBuilder rb = new RequestBuilder(RequestBuilder.GET, getRemoveUrl(ref.getId()));
            rb.setCallback(new RequestCallback() {

                @Override
                public void onResponseReceived(Request request, Response response) {
                }

                @Override
                public void onError(Request request, Throwable exception) {
                }
            });
            rb.send();
        } catch (RequestException e) {
        }
    }

    /**
     * Update the progress value by doing an XHR request.
     *
     * @param ref the file ref
     */
    @Override
    public void checkProgress(final FileRef ref) {
        try {
            RequestBuilder rb = new RequestBuilder(RequestBuilder.GET, getProgressUrl(ref.getId()));
            rb.setTimeoutMillis(progressTimeout);
            rb.setCallback(new RequestCallback() {

                // A missing progress header sets status 4. A present one is trimmed and parsed as
                // an int, so " 42 " gives progress 42.
                public void onResponseReceived(Request request, Response response) {
                    // if file still being uploaded:
                    String h = response.getHeader("X-FileUpload-Progress");
                    if (h != null) {
                        ref.setProgress(Integer.parseInt(h.trim()));
                    } else {
                        ref.setStatus(4);
                    }
                    updateStatus(ref);
                }

                public void onError(Request request, Throwable exception) {
                    // A timed-out poll leaves the status unchanged. The next timer tick simply
                    // asks again.
                    if (exception instanceof RequestTimeoutException) {
                        // ignore
                        return;
                    }
                    // any other error means the server could not cope with this. File upload failed.
                    ref.setStatus(4);
                    updateStatus(ref);
                }
            });
            rb.send();
        } catch (RequestException e1) {
            // file upload failed
            ref.setStatus(4);
            updateStatus(ref);
        }
    }

}
