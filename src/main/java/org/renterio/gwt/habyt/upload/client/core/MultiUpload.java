package org.renterio.gwt.habyt.upload.client.core;

import org.renterio.gwt.habyt.upload.client.FileRef;
import org.renterio.gwt.habyt.upload.client.FileWidgetProvider;

/**
 * A widget used to upload files.
 *
 */
public class MultiUpload extends AbstractUploadWidget {

    public MultiUpload(String baseUrl) {
        // Same as passing a null file widget provider.
        this(baseUrl, null);
    }

    public MultiUpload(String baseUrl, FileWidgetProvider provider) {
        super(baseUrl, provider);
    }

    /**
     * Adds a file.
     *
     * @param file the file
     */
    public void addFile(FileRef file) {
        files.addFile(file);
    }

}
