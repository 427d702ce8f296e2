package org.renterio.gwt.habyt.upload.client;

import com.google.gwt.user.client.ui.Widget;

/**
 * A factory used to create new file widgets.
 *
 */
public interface FileWidgetProvider {

    /**
     * Gets a widget for a file input.
     *
     * @return the file widget.
     */
    public Widget getFileWidget();

}
