package org.renterio.gwt.habyt.upload.client.core;

import com.google.gwt.user.client.Timer;

import java.util.Iterator;
import java.util.LinkedList;

import org.renterio.gwt.habyt.upload.client.FileRef;
import org.renterio.gwt.habyt.upload.client.Uploader;

/**
 * An upload queue.
 * <p>
 * Upload forms are submitted one at a time; while a form is being submitted, its progress is periodically checked through
 * the uploader.
 *
 */
public class UploadQueue {

    /**
     * The currently executed task
     */
    protected Task currentTask;

    /**
     * Interval in milliseconds between progress checks, taken by each task when it starts.
     */
    protected int timeout;

    protected Uploader uploader;

    /**
     * The tasks waiting to be submitted.
     */
    protected LinkedList<Task> queue;

    protected Task uploadTask;

    /**
     * Creates a new queue, with default timeout.
     *
     * @param uploader the uploader
     */
    public UploadQueue(Uploader uploader) {
        this(uploader, Uploader.DEFAULT_TIMEOUT);
    }

    /**
     * Creates a new queue.
     *
     * @param uploader the uploader
     * @param timeout the pause time between two progress checks
     */
    public UploadQueue(Uploader uploader, int timeout) {
        this.uploader = uploader;
        this.timeout = timeout;
        queue = new LinkedList<Task>();
    }

    protected void startNextTask() {
        // Only one task runs at a time. A started task stays current until stopCurrentTask clears
        // it.
        if (currentTask != null) {
            // already submitted, wait for response
            return;
        }
        if (queue.isEmpty()) {
            // no further pending task
            return;
        }
        // Tasks start in the order they were added.
        currentTask = queue.removeFirst();
        currentTask.start();
    }

    /**
     * Stops the currently executed task, start next one (if any).
     */
    protected void stopCurrentTask() {
        if (currentTask != null) {
            currentTask.dispose();
            currentTask = null;
        }
        // Runs even when nothing was current, so any waiting task gets started.
        startNextTask();
    }

    /**
     * Checks whether there is a file with the given name, in the queue or running.
     *
     * @param name the file name
     * @return true, if there is a file with the same name.
     */
    public boolean hasFileWithName(String name) {
        // name must not be null. A running task counts as well as a waiting one.
        if (currentTask != null && name.equals(currentTask.getFileRef().getName())) {
            return true;
        }
        for (Task task : queue) {
            if (name.equals(task.getFileRef().getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the given form to the queue.
     * @param form the upload form instance
     */
    public void add(UploadForm form) {
        Task task = new Task(form);
        queue.add(task);
        // When nothing is running, the form is submitted here, inside the caller's call.
        startNextTask();
    }

    /**
     * Removes the given file from the queue. If the file is the one being uploaded, the current task is stopped.
     *
     * @param ref the ref
     * @return true, if found/removed.
     */
    public boolean remove(FileRef ref) {
        if (currentTask != null && ref.equals(currentTask.getFileRef())) {
            stopCurrentTask();
            return true;
        }
        for (Iterator<Task> it = queue.iterator(); it.hasNext();) {
            Task task = it.next();
            if (ref.equals(task.getFileRef())) {
                // A waiting task is only unlinked. It was never started, so there is no timer to
                // cancel.
                it.remove();
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {
        return queue.isEmpty() && currentTask == null;
    }

    /**
     * A file upload task.
     *
     */
    class Task {

        protected UploadForm form;

        /**
         * The timer used to check the progress of the current submission.
         */
        protected Timer timer;

        public Task(UploadForm form) {
            this.form = form;
        }

        public void start() {
            // The timer doubles as a started flag, so calling start twice never submits twice.
            if (timer == null) {
                form.submit();
                timer = new Timer() {

                    @Override
                    public void run() {
                        uploader.checkProgress(form.getFileRef());
                    }
                };
                // The first progress check comes one full interval after submit, for example 1500
                // ms with the default.
                timer.scheduleRepeating(timeout);
            }
        }

        public void dispose() {
            if (timer != null) {
                timer.cancel();
                timer = null;
                // Only started tasks destroy their form here.
                form.destroy();
            }
        }

        public boolean isRunning() {
            return timer != null;
        }

        public FileRef getFileRef() {
            return form.getFileRef();
        }
    }

}
