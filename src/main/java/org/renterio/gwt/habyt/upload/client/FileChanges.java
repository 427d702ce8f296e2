package org.renterio.gwt.habyt.upload.client;

import java.util.ArrayList;
import java.util.List;

/**
 * The files added and removed through an uploader.
 *
 */
public class FileChanges {

    protected List<FileRef> addedFiles = new ArrayList<FileRef>();

    protected List<FileRef> removedFiles = new ArrayList<FileRef>();

    /**
     * Gets the files uploaded, in the order they were uploaded.
     *
     * @return the added files
     */
    public List<FileRef> getAddedFiles() {
        return addedFiles;
    }

    /**
     * Gets the stored files that were removed.
     *
     * @return the removed files
     */
    public List<FileRef> getRemovedFiles() {
        return removedFiles;
    }

}
