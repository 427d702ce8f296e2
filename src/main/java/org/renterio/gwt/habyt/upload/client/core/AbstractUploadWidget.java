/*
 * Puts a DefaultUploader and a FileList into one FlowPanel. The FileList registers as the
 * uploader's file-event handler and keeps one FileRow per FileRef: it creates the row on the first
 * event or addFile call, refreshes it on later ones, and drops it once the status is 3 (removed).
 * A row's remove link only passes its FileRef to uploader.removeFile, so rows follow the uploader
 * through its events.
 */
package org.renterio.gwt.habyt.upload.client.core;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;

import java.util.HashMap;
import java.util.Map;

import org.renterio.gwt.habyt.upload.client.FileEvent;
import org.renterio.gwt.habyt.upload.client.FileEventHandler;
import org.renterio.gwt.habyt.upload.client.FileRef;
import org.renterio.gwt.habyt.upload.client.FileWidgetProvider;

/**
 * Base of the upload widgets: an uploader and the list of its files.
 *
 */
public abstract class AbstractUploadWidget extends Composite {

    protected DefaultUploader uploader;

    protected FileList files;

    public AbstractUploadWidget(String baseUrl, FileWidgetProvider provider) {
        // The uploader must be assigned before the FileList is built, because the FileList's field
        // initializer calls uploader.createFilesPanel() and its constructor registers on the
        // uploader.
        uploader = new DefaultUploader(baseUrl, provider);
        files = new FileList();
        FlowPanel panel = new FlowPanel();
        panel.add(uploader);
        panel.add(files);
        initWidget(panel);
    }

    /**
     * The file list: one row per file, updated on the uploader's file events. A removed file's row goes.
     *
     */
    protected class FileList extends Composite implements FileEventHandler {

        protected Panel panel = uploader.createFilesPanel();

        /**
         * Keyed by FileRef instance: FileRef does not override equals or hashCode, so two refs
         * with the same id get separate rows.
         */
        protected Map<FileRef, FileRow> rows = new HashMap<FileRef, FileRow>();

        public FileList() {
            initWidget(panel);
            setStyleName("upload-files");
            uploader.addFileEventHandler(this);
        }

        /**
         * Lists the given file.
         *
         * @param ref the file
         */
        public void addFile(FileRef ref) {
            update(ref);
        }

        @Override
        public void onFileEvent(FileEvent event) {
            update(event.getFileRef());
        }

        protected void update(FileRef ref) {
            FileRow row = rows.get(ref);
            // Returning here means a ref that is removed before it was ever listed never gets a
            // row.
            if (ref.getStatus() == 3) {
                if (row != null) {
                    rows.remove(ref);
                    row.removeFromParent();
                }
                return;
            }
            if (row == null) {
                row = new FileRow(ref);
                rows.put(ref, row);
                panel.add(row);
            }
            row.update();
        }
    }

    /**
     * A row of the file list: name, status or progress, and a remove link.
     *
     */
    protected class FileRow extends HorizontalPanel {

        protected FileRef ref;

        protected Anchor name = new Anchor();

        protected Label status = new Label();

        public FileRow(final FileRef ref) {
            this.ref = ref;
            setStyleName("upload-file");
            setSpacing(4);
            name.setTarget("_blank");
            add(name);
            add(status);
            Anchor remove = new Anchor("remove");
            add(remove);
            remove.addClickHandler(new ClickHandler() {

                @Override
                public void onClick(ClickEvent event) {
                    // The row is not taken down here; it goes when the resulting status-3 event
                    // reaches FileList.update.
                    uploader.removeFile(ref);
                }
            });
        }

        public void update() {
            name.setText(ref.getName());
            // The link is set only for uploaded (2) and stored (5) files, so a queued or uploading
            // file's name links nowhere.
            if (ref.getStatus() == 2 || ref.getStatus() == 5) {
                name.setHref(uploader.getViewUrl(ref.getId()));
            }
            // Indexed by the status code, so status 1 shows the progress: progress 40 gives "40%".
            // The array is rebuilt on each update so the percentage is current.
            String[] labels = { "queued", ref.getProgress() + "%", "uploaded", "removed", "error", "stored" };
            status.setText(labels[ref.getStatus()]);
        }
    }

}
