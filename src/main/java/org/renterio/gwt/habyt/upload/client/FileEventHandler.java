package org.renterio.gwt.habyt.upload.client;

import com.google.gwt.event.shared.EventHandler;

/**
 * A handler class for file events (clients are notified when a file status changes).
 *
 */
public interface FileEventHandler extends EventHandler {

    /**
     * Called once per fired event. Read the file's current status and progress from the event's
     * FileRef.
     */
    public void onFileEvent(FileEvent event);

}
