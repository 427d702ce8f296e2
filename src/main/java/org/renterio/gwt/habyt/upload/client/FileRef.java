package org.renterio.gwt.habyt.upload.client;

/**
 * A reference to a file handled by the uploader.
 * <p>
 * Status: 0 queued, 1 uploading, 2 uploaded, 3 removed, 4 error, 5 stored on the server.
 *
 */
public class FileRef {

    /**
     * Counter making the ids of new files unique in the page.
     */
    private static int counter;

    protected String id;

    protected String name;

    protected int status;

    protected int progress;

    protected String contentType;

    protected String length;

    /**
     * A new file, with a fresh id.
     */
    public FileRef() {
        id = Uploader.UPLOADED_FILE_ID_PREFIX + (++counter);
    }

    /**
     * A file already stored on the server under the given id.
     *
     * @param id the file id
     * @param name the file name
     */
    public FileRef(String id, String name) {
        this.id = id;
        this.name = name;
        status = 5;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

}
