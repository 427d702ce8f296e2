package org.renterio.gwt.habyt.upload.client;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Widget;

import org.renterio.gwt.habyt.upload.client.core.UploadForm;

/**
 * Uploader interface.
 * <p>
 * Files are submitted to the server through upload forms. Registered file event handlers are notified of every file status
 * change.
 *
 */
public interface Uploader {

    /**
     * In DefaultUploader, onSubmitDone and onSubmitError are what advance the upload queue. An
     * implementation must call exactly one of them for each submitted form, or every later upload
     * waits forever. Progress is polled at DEFAULT_TIMEOUT intervals unless set otherwise.
     */
    public static final String UPLOADED_FILE_ID_PREFIX = "gwt_";

    /**
     * Default timeout for the progress notification loop (milliseconds).
     */
    public static final int DEFAULT_TIMEOUT = 1500;

    /**
     * Gets the upload URL for the given file.
     *
     * @param ref the file ref
     * @return the upload url
     */
    public String getUploadUrl(FileRef ref);

    /**
     * Gets the remove URL for the given file id.
     *
     * @param id the file id
     * @return the remove url
     */
    public String getRemoveUrl(String id);

    /**
     * Gets the view URL for the given file id.
     *
     * @param id the file id
     * @return the view url
     */
    public String getViewUrl(String id);

    /**
     * Gets the progress URL for the given file id.
     *
     * @param id the file id
     * @return the progress url
     */
    public String getProgressUrl(String id);

    /**
     * Gets the file widget provider.
     *
     * @return the provider
     */
    public FileWidgetProvider getFileWidgetProvider();

    /**
     * Adds a new file event handler.
     *
     * @param handler the handler
     * @return the handler registration
     */
    public HandlerRegistration addFileEventHandler(FileEventHandler handler);

    /**
     * Fired when a file starts being uploaded.
     *
     * @param form the form
     * @return true, if successful
     */
    public boolean onSubmit(UploadForm form);

    /**
     * Fired when a file is fully uploaded.
     *
     * @param form the form
     */
    public void onSubmitDone(UploadForm form);

    /**
     * Fired when a file upload fails.
     *
     * @param form the form
     */
    public void onSubmitError(UploadForm form);

    /**
     * Tests whether this uploader has active uploads.
     *
     * @return true, if there are active uploads.
     */
    public boolean hasActiveUploads();

    /**
     * Executed when the file upload progress service is called.
     *
     * @param ref the ref
     */
    public void checkProgress(FileRef ref);

    /**
     * Checks whether to accept the given upload request and queues it.
     *
     * @param form the form
     * @return true, if successful
     */
    public boolean addUploadRequest(UploadForm form);

    /**
     * Removes an existing file from the list of files. If file upload is in progress, also cancels it.
     *
     * @param ref the ref
     */
    public void removeFile(FileRef ref);

    /**
     * Sets the flag indicating that many files can be uploaded.
     *
     * @param isMultiUpload
     */
    public void setMultiUpload(boolean isMultiUpload);

    /**
     * Indicates whether many files can be uploaded.
     *
     * @return true, if many files can be uploaded
     */
    public boolean isMultiUpload();

    /**
     * Returns the widget. This can be added somewhere else.
     *
     * @return the widget
     */
    public Widget getWidget();

}
