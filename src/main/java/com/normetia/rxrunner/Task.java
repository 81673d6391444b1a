/*
 * Base unit of work that reports progress through a PublishSubject and can be nested under a
 * parent. Subclasses implement execute and call updateProgress with raw values between min and
 * max; the value is normalized, forwarded to the parent, emitted and kept as the current snapshot.
 * Listeners read the stream through getProgressObservable, which batches events. cancel and
 * notifyFinish emit a final finished event and complete the subject, after which further onNext
 * calls reach no subscriber.
 */
package com.normetia.rxrunner;

import com.normetia.viewranger.CancelIndicator;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public abstract class Task
{
    /**
     * The queue that receives this task's normalized progress; set by TaskQueue.add.
     */
    protected Task parent = null;
    protected String title;
    protected float progress = 0f;
    /**
     * How many expected slots this task counts for when a queue adds it; TaskQueue passes 0.
     */
    protected int expTasksCount = 1;
    protected float max = 0f;
    protected float min = 0f;
    /**
     * This task's share of a parent queue's bar; 1 unless a subclass changes it.
     */
    protected float progressWeight = 1f;
    protected CancelIndicator cancelIndicator = new CancelIndicator();
    protected PublishSubject<TaskProgress> progressSubject = PublishSubject.create();
    /**
     * The last event passed to notifyProgress; null until the first one.
     */
    protected TaskProgress currentProgress = null;
    protected String errorMessage = null;
    /**
     * Set by TaskQueue and TaskRunner when execution ends; the notification service checks it
     * before monitoring.
     */
    protected boolean finished = false;
    private String id;

    public Task(String id, int expTasksCount)
    {
        super();

        this.id = id;
        this.expTasksCount = expTasksCount;
    }

    /**
     * Sets the minimum and maximum progress values for this task.
     * @param min The minimum progress value.
     * @param max The maximum progress value.
     */
    protected void setProgressLimits(float min, float max)
    {
        this.min = min;
        this.max = max;
    }

    /**
     * Called by a subtask, or during execution if this task has it's own progression.
     * @param sourceTask The task that is generating the progress information.
     * @param progress The progress in the range MIN - MAX, not normalized!
     * @param subTitle Any extra information.
     */
    protected void updateProgress(Task sourceTask, float progress, String subTitle)
    {
        // Only the normalized value goes out. For example, limits 0 and 200 with progress 50 give
        // 0.25, and finished is set only at exactly 1.
        this.progress = progress;
        float normalizedProgress = (progress - min) / (max - min);
        if (parent != null)
        {
            parent.updateProgress(this, normalizedProgress, subTitle);
        }
        notifyProgress(new TaskProgress(sourceTask, normalizedProgress, title, normalizedProgress == 1f, false, subTitle));
    }

    /**
     * Executes the task
     */
    public abstract Observable<Boolean> execute() throws Exception;

    public void setParent(Task parent)
    {
        this.parent = parent;
    }

    public Observable<TaskProgress> getProgressObservable()
    {
        // Each call builds a new chain on the shared subject, so a subscriber sees only events
        // emitted after it subscribed.
        return progressSubject
                .buffer(200, TimeUnit.MILLISECONDS) // collect progress updates in 200 ms batches
                .map(new Func1<List<TaskProgress>, TaskProgress>() {
                    @Override
                    public TaskProgress call(List<TaskProgress> taskProgresses)
                    {
                        // Quiet 200 ms windows give empty lists; the null returned here is dropped
                        // by the filter below.
                        if (taskProgresses == null || taskProgresses.isEmpty())
                        {
                            return null;
                        }

                        // look for cancelled or finished taskprogresses - only return that
                        for (TaskProgress taskProgress : taskProgresses)
                        {
                            // For a batch [update, finished, update] the finished event is passed
                            // on, so batching cannot hide the end of a task.
                            if (taskProgress.cancelled || taskProgress.finished)
                            {
                                return taskProgress;
                            }
                        }

                        return taskProgresses.get(taskProgresses.size() - 1);
                    }
                })
                .filter(new Func1<TaskProgress, Boolean>() {
                    @Override
                    public Boolean call(TaskProgress taskProgress)
                    {
                        if (taskProgress == null)
                        {
                            return Boolean.FALSE;
                        }
                        else
                        {
                            return Boolean.TRUE;
                        }
                    }
                });
    }

    public TaskProgress getCurrentProgress()
    {
        return currentProgress;
    }

    public void cancel()
    {
        // Cancels first, so the final event carries cancelled = true.
        cancelIndicator.cancel();
        notifyFinish();
    }

    public void error(String errorMessage)
    {
        // Only records the message; no event is emitted until notifyFinish.
        cancelIndicator.cancel();

        if (errorMessage == null)
        {
            errorMessage = "unknown";
        }
        this.errorMessage = errorMessage;
    }

    public boolean wantsReSchedule()
    {
        return false;
    }

    public boolean isCancelled()
    {
        return cancelIndicator.isCancelled();
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public boolean isError()
    {
        return errorMessage != null;
    }

    public void notifyFinish()
    {
        // The final value is max, not a normalized value; TaskQueue sets max to 1.
        notifyProgress(new TaskProgress(this, max, title, true, isCancelled(), null));
        progressSubject.onCompleted();
    }

    protected void notifyProgress(TaskProgress taskProgress)
    {
        progressSubject.onNext(taskProgress);
        currentProgress = taskProgress;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getTitle()
    {
        return title;
    }

    public TaskUiHints getUiHints()
    {
        return null;
    }
}
