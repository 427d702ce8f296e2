package org.renterio.gwt.habyt.upload.client.core;

/**
 * Creates the file input wrapper used with a custom file widget. Made through GWT deferred binding, so a module can
 * replace it with a subclass.
 *
 */
public class HijackStrategy {

    /**
     * Gets a new file input wrapper.
     *
     * @return the wrapper
     */
    public InputFileWrapper getWrapper() {
        return new InputFileWrapper();
    }

}
