package org.renterio.gwt.habyt.upload.example.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.ui.RootPanel;

import org.renterio.gwt.habyt.upload.client.core.MultiUpload;

/**
 * The example page: a MultiUpload bound to the upload service at "upload".
 */
public class Example implements EntryPoint {

    @Override
    public void onModuleLoad() {
        RootPanel.get().add(new MultiUpload("upload"));
    }

}
