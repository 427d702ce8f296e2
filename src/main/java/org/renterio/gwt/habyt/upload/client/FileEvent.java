/*
 * Wraps a file reference in a GWT event: handlers registered under the shared type get each fired
 * event through dispatch, which passes it to their onFileEvent.
 */
package org.renterio.gwt.habyt.upload.client;

import com.google.gwt.event.shared.GwtEvent;

/**
 * A file event. Used by the uploader to notify changes about added / removed files.
 *
 *
 */
public class FileEvent extends GwtEvent<FileEventHandler> {

    private static Type<FileEventHandler> TYPE;

    protected FileRef ref;

    /**
     * The type is built on the first call and then reused, so handler registration and fired
     * events use the same key.
     */
    public static Type<FileEventHandler> getType() {
        if (TYPE == null) {
            TYPE = new Type<FileEventHandler>();
        }
        return TYPE;
    }

    public FileEvent(FileRef ref) {
        this.ref = ref;
    }

    public FileRef getFileRef() {
        return ref;
    }

    @Override
    public Type<FileEventHandler> getAssociatedType() {
        return getType();
    }

    @Override
    protected void dispatch(FileEventHandler handler) {
        handler.onFileEvent(this);
    }

}
