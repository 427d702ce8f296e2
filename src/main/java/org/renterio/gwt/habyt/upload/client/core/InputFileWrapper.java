package org.renterio.gwt.habyt.upload.client.core;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;

/**
 * A wrapper for the file upload input, allowing a custom visible widget to be added next to it.
 *
 */
public class InputFileWrapper extends FlowPanel {

    /**
     * The custom visible widget.
     */
    protected Widget widget;

    /**
     * The underlying file upload input.
     */
    protected FileUpload fu;

    /**
     * Factory method retrieving the wrapper from the GWT deferred binding engine.
     */
    public static InputFileWrapper create() {
        // Deferred binding picks the HijackStrategy implementation from the module configuration,
        // so the returned wrapper may be a subclass.
        HijackStrategy hs = GWT.create(HijackStrategy.class);
        return hs.getWrapper();
    }

    public InputFileWrapper() {
        setStyleName("file-input-wrapper");

        fu = new FileUpload();
        // "file" is the multipart field name sent with each upload.
        fu.setName("file");
        add(fu);
    }

    public FileUpload getFileUpload() {
        return fu;
    }

    /**
     * Sets the visible widget to use for this instance.
     *
     * @param visibleWidget the custom widget
     */
    public void setVisibleWidget(Widget visibleWidget) {
        // Each call adds another widget to the panel, but only the last one is kept for
        // getVisibleWidget.
        if (visibleWidget == null) {
            throw new IllegalArgumentException("Custom file widget cannot be null");
        }
        this.widget = visibleWidget;
        add(visibleWidget);
    }

    /**
     * Gets the visible widget, to attach event handlers.
     *
     * @return the visible widget set by {@link #setVisibleWidget(Widget)}, or <code>null</code> if none was set.
     */
    public Widget getVisibleWidget() {
        return widget;
    }

    /**
     * UploadForm calls this before hiding or destroying the form, so subclasses can release their
     * input here.
     */
    public void dispose() {
        // nothing to dispose by default
    }

}
