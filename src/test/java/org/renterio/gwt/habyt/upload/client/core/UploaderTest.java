package org.renterio.gwt.habyt.upload.client.core;

import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.RootPanel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.renterio.gwt.habyt.upload.client.FileRef;

/**
 * Runs the uploader against the stand-in upload service of stubs/, served at "upload".
 */
public class UploaderTest extends GWTTestCase {

    @Override
    public String getModuleName() {
        return "org.renterio.gwt.habyt.upload.UploadTest";
    }

    static UploadForm lastForm(DefaultUploader uploader) {
        return (UploadForm) uploader.formPanel.getWidget(uploader.formPanel.getWidgetCount() - 1);
    }

    /** Names the file of the uploader's current input and hands its form on, as a pick does. */
    static FileRef pick(DefaultUploader uploader, String name) {
        UploadForm form = lastForm(uploader);
        form.getFileRef().setName(name);
        uploader.addUploadRequest(form);
        return form.getFileRef();
    }

    static DefaultUploader attach(DefaultUploader uploader) {
        RootPanel.get().add(uploader);
        return uploader;
    }

    /** Runs then once done holds, and finishes the test. */
    void await(final BooleanSupplier done, final Runnable then) {
        delayTestFinish(20000);
        new Timer() {

            @Override
            public void run() {
                if (done.getAsBoolean()) {
                    cancel();
                    then.run();
                    finishTest();
                }
            }
        }.scheduleRepeating(50);
    }

    /** The statuses the events of the named file carried, repeats left out. */
    static List<Integer> statuses(DefaultUploader uploader, final String name) {
        final List<Integer> seen = new ArrayList<Integer>();
        uploader.addFileEventHandler(event -> {
            int status = event.getFileRef().getStatus();
            if (name.equals(event.getFileRef().getName()) && (seen.isEmpty() || seen.get(seen.size() - 1) != status)) {
                seen.add(status);
            }
        });
        return seen;
    }

    public void testUploadsQueuedFilesInOrder() {
        final DefaultUploader uploader = attach(new DefaultUploader("upload"));
        final List<Integer> seen = statuses(uploader, "a.txt");
        final FileRef a = pick(uploader, "a.txt");
        final FileRef b = pick(uploader, "b.txt");
        assertEquals("a new input after each pick", 3, uploader.formPanel.getWidgetCount());
        assertEquals(1, a.getStatus());
        assertEquals("waits for the first", 0, b.getStatus());
        await(() -> b.getStatus() == 2, () -> {
            assertEquals(100, a.getProgress());
            assertEquals("application/octet-stream", a.getContentType());
            assertEquals("0", a.getLength());
            assertEquals(Arrays.asList(a, b), uploader.getChanges().getAddedFiles());
            assertEquals(Arrays.asList(0, 1, 2), seen);
        });
    }

    public void testProgressIsReadFromTheService() {
        final DefaultUploader uploader = attach(new DefaultUploader("upload"));
        final FileRef a = pick(uploader, "a.txt");
        final FileRef unknown = new FileRef();
        await(() -> a.getStatus() == 2, () -> {
            a.setProgress(0);
            uploader.checkProgress(a);
            uploader.checkProgress(unknown);
        });
        await(() -> a.getProgress() == 100 && unknown.getStatus() == 4, () -> assertEquals(2, a.getStatus()));
    }

}
