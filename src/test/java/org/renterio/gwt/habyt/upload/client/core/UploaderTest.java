/*
 * Runs DefaultUploader in a GWT test module against the upload service served at "upload". A pick
 * is simulated by naming the FileRef of the uploader's newest form and passing that form to
 * addUploadRequest. Because uploads finish asynchronously, await polls a condition every 50 ms
 * while delayTestFinish keeps the test open. events records each file event as name plus status,
 * so a test can check which states each file went through. The tests cover the upload order,
 * progress polling, failures, duplicate names, removal, single-upload mode, a custom file widget,
 * and the MultiUpload file list.
 */
package org.renterio.gwt.habyt.upload.client.core;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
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
        // The newest form is always the last widget, because a new input form is appended after
        // each accepted pick in multi-upload mode.
        return (UploadForm) uploader.formPanel.getWidget(uploader.formPanel.getWidgetCount() - 1);
    }

    /** Names the file of the uploader's current input. */
    static UploadForm named(DefaultUploader uploader, String name) {
        UploadForm form = lastForm(uploader);
        // No real file is chosen, so the posted file field is empty and the service reports a
        // length of "0".
        form.getFileRef().setName(name);
        return form;
    }

    /** Names the file of the uploader's current input and hands its form on, as a pick does. */
    static FileRef pick(DefaultUploader uploader, String name) {
        UploadForm form = named(uploader, name);
        // Returns false for a refused pick, such as a duplicate name, which the duplicate test
        // relies on.
        assertTrue(uploader.addUploadRequest(form));
        return form.getFileRef();
    }

    static DefaultUploader attach(DefaultUploader uploader) {
        RootPanel.get().add(uploader);
        return uploader;
    }

    /** Runs then once done holds. */
    void await(final BooleanSupplier done, final Runnable then) {
        // Fails the test if finishTest is not reached within 20 s. A nested await calls this
        // again, which restarts the window for the inner wait.
        delayTestFinish(20000);
        new Timer() {

            @Override
            public void run() {
                if (done.getAsBoolean()) {
                    // The timer is cancelled before then runs, so then runs once even if it takes
                    // longer than the 50 ms period.
                    cancel();
                    then.run();
                }
            }
        }.scheduleRepeating(50);
    }

    /** Each event's file name and status, repeats in a row left out. */
    static List<String> events(DefaultUploader uploader) {
        final List<String> seen = new ArrayList<String>();
        uploader.addFileEventHandler(event -> {
            String entry = event.getFileRef().getName() + event.getFileRef().getStatus();
            // Progress events repeat a status, so a.txt1 seen several times in a row is kept once.
            // Repeats that are not adjacent stay in the list.
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(entry)) {
                seen.add(entry);
            }
        });
        return seen;
    }

    /** Sends a GET of the url, after a pause, and keeps the answer's status code in code[0]. */
    static void get(final String url, final int[] code) {
        new Timer() {

            @Override
            public void run() {
                try {
                    new RequestBuilder(RequestBuilder.GET, url).sendRequest(null, new RequestCallback() {

                        @Override
                        public void onResponseReceived(Request request, Response response) {
                            // onError leaves code[0] unchanged, so an await on the code keeps
                            // waiting until the test times out.
                            code[0] = response.getStatusCode();
                        }

                        @Override
                        public void onError(Request request, Throwable exception) {
                        }
                    });
                } catch (RequestException e) {
                    throw new RuntimeException(e);
                }
            }
        }.schedule(300);
    }

    public void testUploadsQueuedFilesInOrder() {
        final DefaultUploader uploader = attach(new DefaultUploader("upload"));
        final List<String> seen = events(uploader);
        final FileRef a = pick(uploader, "a.txt");
        final FileRef b = pick(uploader, "b.txt");
        assertEquals("a new input after each pick", 3, uploader.formPanel.getWidgetCount());
        // Only one file is sent at a time: a starts at once (1) and b stays queued (0).
        assertEquals(1, a.getStatus());
        assertEquals("waits for the first", 0, b.getStatus());
        // b only starts after a finishes, so waiting for b also covers a.
        await(() -> b.getStatus() == 2, () -> {
            assertEquals(100, a.getProgress());
            assertEquals("application/octet-stream", a.getContentType());
            assertEquals("0", a.getLength());
            assertEquals(Arrays.asList(a, b), uploader.getChanges().getAddedFiles());
            seen.removeIf(entry -> entry.startsWith("b"));
            // b's entries are dropped because they interleave with a's. The LinkedHashSet then
            // removes non-adjacent repeats while keeping the order in which each status was first
            // seen.
            assertEquals(Arrays.asList("a.txt0", "a.txt1", "a.txt2"), new ArrayList<String>(new LinkedHashSet<String>(seen)));
            finishTest();
        });
    }

    public void testProgressIsReadFromTheService() {
        final DefaultUploader uploader = attach(new DefaultUploader("upload"));
        final FileRef a = pick(uploader, "a.txt");
        final FileRef unknown = new FileRef();
        await(() -> a.getStatus() == 2, () -> {
            a.setProgress(0);
            uploader.checkProgress(a);
            // The service never received this fresh ref, so it sends no progress header, and the
            // test expects the uploader to set status 4.
            uploader.checkProgress(unknown);
            await(() -> a.getProgress() == 100 && unknown.getStatus() == 4, () -> finishTest());
        });
    }

    public void testProgressTimeoutSetsThePollingInterval() {
        final int[] polls = { 0 };
        final DefaultUploader uploader = attach(new DefaultUploader("upload") {

            // checkProgress is overridden to count calls only. With a 20 ms timeout, about 50
            // polls would fit into the 1000 ms wait, so 10 is a loose lower bound.
            @Override
            public boolean onSubmit(UploadForm form) {
                // vetoed, so the file is never sent and its task polls until it is removed
                return false;
            }

            @Override
            public void checkProgress(FileRef ref) {
                polls[0]++;
            }
        });
        uploader.setProgressTimeout(20);
        final FileRef a = pick(uploader, "a.txt");
        final long start = System.currentTimeMillis();
        await(() -> System.currentTimeMillis() - start > 1000, () -> {
            assertTrue("polls: " + polls[0], polls[0] >= 10);
            uploader.removeFile(a);
            finishTest();
        });
    }

    public void testFailedUploadGoesOnWithTheNext() {
        final DefaultUploader uploader = attach(new DefaultUploader("upload"));
        // the service answers with the id of the path it was sent to
        lastForm(uploader).setAction(uploader.serviceUrl + "/elsewhere");
        // The service answers with a div whose id is "elsewhere", not this file's id, and the test
        // expects status 4.
        final FileRef failed = pick(uploader, "failed.txt");
        // a plain text answer gives no results to read
        lastForm(uploader).setAction(GWT.getModuleBaseURL() + "compilation-mappings.txt");
        final FileRef unread = pick(uploader, "unread.txt");
        // Both failures must still let the queue move on, so next is uploaded and is the only
        // added file.
        final FileRef next = pick(uploader, "next.txt");
        await(() -> next.getStatus() == 2, () -> {
            assertEquals(4, failed.getStatus());
            assertEquals(4, unread.getStatus());
            assertEquals(Arrays.asList(next), uploader.getChanges().getAddedFiles());
            finishTest();
        });
    }

    public void testRefusesDuplicateNames() {
        final DefaultUploader uploader = attach(new DefaultUploader("upload"));
        final List<String> seen = events(uploader);
        final FileRef running = pick(uploader, "a.txt");
        final FileRef queued = pick(uploader, "b.txt");
        for (String name : new String[] { "a.txt", "b.txt" }) {
            // A name is refused whether its file is running or only queued, and the refused form
            // is replaced by a fresh input whose FileRef has no name.
            assertFalse(uploader.addUploadRequest(named(uploader, name)));
            assertNull("a fresh input", lastForm(uploader).getFileRef().getName());
        }
        await(() -> queued.getStatus() == 2, () -> {
            assertFalse("uploaded", uploader.addUploadRequest(named(uploader, "a.txt")));
            assertEquals(Arrays.asList(running, queued), uploader.getChanges().getAddedFiles());
            // Set equality shows that the refused picks added no events beyond states 0 to 2 of
            // the two accepted files.
            assertEquals(new HashSet<String>(Arrays.asList("a.txt0", "a.txt1", "a.txt2", "b.txt0", "b.txt1", "b.txt2")),
                    new HashSet<String>(seen));
            finishTest();
        });
    }

    public void testRemovesQueuedUploadedAndStoredFiles() {
        final DefaultUploader uploader = attach(new DefaultUploader("upload"));
        final List<String> seen = events(uploader);
        final FileRef uploaded = pick(uploader, "a.txt");
        final FileRef queued = pick(uploader, "b.txt");
        // Removing a queued file takes it out of the queue before it starts, so no status 1 is
        // ever seen for b.
        uploader.removeFile(queued);
        assertFalse(uploader.getUploadQueue().hasFileWithName("b.txt"));
        final int[] code = { 0 };
        await(() -> uploaded.getStatus() == 2, () -> {
            assertFalse("the queued file is never sent", uploader.hasActiveUploads() || seen.contains("b.txt1"));
            // the same file, listed as stored: no delete request goes out
            FileRef stored = new FileRef(uploaded.getId(), "stored.txt");
            // The ref has status 5 and only shares the uploaded file's id. It is recorded as
            // removed, and the file stays readable on the server (200).
            uploader.removeFile(stored);
            assertEquals(Arrays.asList(stored), uploader.getChanges().getRemovedFiles());
            get(uploader.getViewUrl(uploaded.getId()), code);
            await(() -> code[0] == 200, () -> {
                // Removing the uploaded file itself takes it out of the added files and deletes it
                // on the server, so the next GET gives 404. code[0] still holds 200 here, so the
                // inner await waits for the new answer.
                uploader.removeFile(uploaded);
                assertTrue(uploader.getChanges().getAddedFiles().isEmpty());
                get(uploader.getViewUrl(uploaded.getId()), code);
                await(() -> code[0] == 404, () -> {
                    assertTrue(seen.containsAll(Arrays.asList("b.txt3", "stored.txt3", "a.txt3")));
                    finishTest();
                });
            });
        });
    }

    public void testSingleUploadMode() {
        final DefaultUploader uploader = attach(new DefaultUploader("upload"));
        uploader.setMultiUpload(false);
        final FileRef a = pick(uploader, "a.txt");
        // In single mode, no new form is appended after a pick.
        assertEquals("no new input", 1, uploader.formPanel.getWidgetCount());
        await(() -> a.getStatus() == 2, () -> {
            uploader.removeFile(a);
            // After the removal the single form is reused with a new FileRef rather than a second
            // form being added.
            assertEquals(1, uploader.formPanel.getWidgetCount());
            assertNotSame(a, lastForm(uploader).getFileRef());
            finishTest();
        });
    }

    public void testCustomFileWidget() {
        final Label browse = new Label("Browse");
        DefaultUploader uploader = attach(new DefaultUploader("upload", () -> browse));
        InputFileWrapper input = lastForm(uploader).getInput();
        // The widget from the provider becomes the wrapper's visible part and its child.
        assertSame(browse, input.getVisibleWidget());
        assertSame(input, browse.getParent());
    }

    public void testMultiUploadListsFiles() {
        final MultiUpload upload = new MultiUpload("upload");
        RootPanel.get().add(upload);
        final DefaultUploader uploader = upload.uploader;
        FileRef stored = new FileRef("stored_1", "stored.txt");
        upload.addFile(stored);
        // A stored ref (status 5) gets its view link as soon as it is listed, without any upload.
        assertEquals(uploader.getViewUrl("stored_1"), upload.files.rows.get(stored).name.getHref());
        final FileRef a = pick(uploader, "a.txt");
        await(() -> a.getStatus() == 2, () -> {
            AbstractUploadWidget.FileRow row = upload.files.rows.get(a);
            assertEquals("uploaded", row.status.getText());
            assertEquals(uploader.getViewUrl(a.getId()), row.name.getHref());
            // Child 2 of a row is the remove anchor, after the name and the status.
            DomEvent.fireNativeEvent(Document.get().createClickEvent(0, 0, 0, 0, 0, false, false, false, false),
                    row.getWidget(2));
            assertEquals(3, a.getStatus());
            assertNull(row.getParent());
            assertEquals(1, upload.files.rows.size());
            finishTest();
        });
    }

}
