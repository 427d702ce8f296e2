package org.renterio.gwt.habyt.upload.client.core;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.DeferredCommand;
import com.google.gwt.user.client.ui.FormPanel;

import org.renterio.gwt.habyt.upload.client.FileRef;
import org.renterio.gwt.habyt.upload.client.FileWidgetProvider;
import org.renterio.gwt.habyt.upload.client.Uploader;

/**
 * An upload form. These forms are GWT form panels which submit a single file to the {@link Uploader}'s upload URL and
 * notify the uploader of the submission steps.
 * <p>
 * The server response is read as HTML: its first element carries the file id as its <em>id</em> attribute, the content
 * type as its <em>title</em> attribute and the file length as its text.
 */
public class UploadForm extends FormPanel implements ChangeHandler, FormPanel.SubmitHandler,
        FormPanel.SubmitCompleteHandler {

    protected InputFileWrapper input;

    protected Uploader uploader;

    protected FileRef ref;

    public UploadForm(Uploader uploader) {
        this(uploader, null);
    }

    /**
     * CTOR allowing to use a custom widget.
     *
     * @param provider
     */
    public UploadForm(Uploader uploader, FileWidgetProvider provider) {
        this.uploader = uploader;
        if (provider != null) {
            input = InputFileWrapper.create();
            input.setVisibleWidget(provider.getFileWidget());
        } else {
            input = new InputFileWrapper();
        }
        input.getFileUpload().addChangeHandler(this);

        addSubmitCompleteHandler(this);
        addSubmitHandler(this);

        // The action URL is built from this ref's id, so the ref has to exist before setAction.
        ref = new FileRef();

        setMethod(METHOD_POST);
        setEncoding(ENCODING_MULTIPART);
        setAction(uploader.getUploadUrl(ref));

        setWidget(input);
    }

    public InputFileWrapper getInput() {
        return input;
    }

    public FileRef getFileRef() {
        return ref;
    }

    @Override
    public void onChange(ChangeEvent event) {
        ref.setName(input.getFileUpload().getFilename());
        // addUploadRequest may reject and destroy this form, or submit it right away. Either way
        // the form is then hidden, since its removal is deferred.
        uploader.addUploadRequest(this);
        hide();
    }

    @Override
    public void onSubmit(SubmitEvent event) {
        // The uploader can veto the submission. DefaultUploader always accepts.
        if (!uploader.onSubmit(this)) {
            event.cancel();
            return;
        }
    }

    @Override
    public void onSubmitComplete(SubmitCompleteEvent event) {
        // The results are null when the answer cannot be read, e.g. from another origin.
        String results = event.getResults();
        if (results != null && readResponse(results.trim())) {
            uploader.onSubmitDone(this);
        } else {
            // file could not be uploaded
            uploader.onSubmitError(this);
        }
        destroy();
    }

    /**
     * Read the given server response.
     * <p>
     * The first child element is the one we are interested in: if both IDs match, we read values from it, and return true.
     *
     * @param result the server response
     * @return true, if successful upload.
     */
    public boolean readResponse(String result) {
        Element el = Document.get().createDivElement();
        el.setInnerHTML(result);
        // Only the first element counts, and leading text is skipped. For example, <div id="ID"
        // title="text/plain">120</div> gives content type "text/plain" and length "120".
        el = el.getFirstChildElement();
        if (el != null) {
            String id = el.getId();
            String title = el.getTitle();
            String text = el.getInnerText();
            // An empty response or a different id leaves the ref unchanged.
            if (ref.getId().equals(id)) {
                ref.setContentType(title);
                ref.setLength(text);
                return true;
            }
        }
        return false;
    }

    /**
     * Destroys the request by disposing the inner file input and removing the form from its parent. The removal is done in
     * a deferred command.
     */
    public void destroy() {
        // don't removeFromParent under the current call stack
        input.dispose();
        // Deferred so the form is not detached while its own submit-complete handler is still
        // running.
        DeferredCommand.addCommand(new Command() {

            @Override
            public void execute() {
                removeFromParent();
            }
        });
    }

    /**
     * Disposes the inner file input and moves the form out of the visible page area.
     */
    public void hide() {
        // remove the file input
        input.dispose();
        // and move the form out of sight
        getElement().getStyle().setPosition(Style.Position.ABSOLUTE);
        // Moved off-screen instead of removed, so a form still being submitted stays in the
        // document.
        getElement().getStyle().setLeft(-10000, Style.Unit.PX);
    }

}
