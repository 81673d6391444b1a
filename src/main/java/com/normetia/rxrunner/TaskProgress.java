/*
 * Carries one progress snapshot through a task's subject: the source task, a value (normalized in
 * Task, max on finish), the titles and the finished and cancelled flags that the notification
 * service reads.
 */
package com.normetia.rxrunner;

/**
 * Holds general task progress for use by the observable
 */
public class TaskProgress
{
    public Task currentTask;
    public boolean finished;
    public boolean cancelled;
    public Float progress;
    public String title;
    public String subTitle;

    public TaskProgress(Task currentTask, float progress, String title, boolean finished, boolean cancelled, String subTitle)
    {
        this.currentTask = currentTask;
        this.finished = finished;
        this.progress = progress;
        this.title = title;
        this.cancelled = cancelled;
        this.subTitle = subTitle;
    }

}
