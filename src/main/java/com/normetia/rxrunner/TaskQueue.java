/*
 * Runs its subtasks one after another on the calling thread and combines their progress into one
 * bar. execute walks the list by index and checks the size on every pass, so tasks added while it
 * runs are still reached; afterwards it tries mFinishTask. Subtasks report through updateProgress,
 * which weights each one by progressWeight and counts each expected task that is not yet added as
 * weight 1. add records the current progress as a protected baseline, so the bar continues from
 * where it stood when work is added.
 */
package com.normetia.rxrunner;

import com.normetia.viewranger.utils.exceptions.ExposedException;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class TaskQueue extends Task
{
    /**
     * Index of the task execute is running; add also copies it as the baseline index.
     */
    private int currentTaskIndex = 0;
    /**
     * Tasks counted but not yet added; each adds 1 to the weight sum.
     */
    private int expectedAdditionalTasks = 0;
    /**
     * Baseline index from the last add; progress from tasks before it is ignored.
     */
    private int protectedProgressTaskIndex = -1;
    /**
     * Queue progress at the last add; later progress is scaled into the remaining range above it.
     */
    private float protectedProgressValue = 0f;
    /**
     * Run in the pass after the last list entry when set; null skips that pass.
     */
    private Task mFinishTask = null;
    protected TaskUiHints uiHints = null;
    private final ArrayList<Task> taskList = new ArrayList<>();

    @Override
    public Observable<Boolean> execute() throws Exception
    {
        // Using <= gives one extra pass for the finish task.
        while (currentTaskIndex <= taskList.size())
        {
            Task task;
            if (currentTaskIndex == taskList.size())
            {
                task = mFinishTask;
            }
            else
            {
                synchronized (taskList)
                {
                    task = taskList.get(currentTaskIndex);
                }
            }

            // Missing or cancelled tasks are skipped: they are neither marked finished nor
            // notified.
            if (task != null && !task.isCancelled())
            {
                // A null result means there is no observable to wait on.
                Observable<Boolean> taskObs = task.execute();
                if (taskObs != null)
                {
                    try
                    {
                        // Subscribes on a new thread and blocks this one until the subtask's
                        // observable completes; its values are discarded and its errors are
                        // rethrown into the catch.
                        taskObs
                                .subscribeOn(Schedulers.newThread())
                                .toBlocking()
                                .lastOrDefault(null);
                    }
                    catch (Exception e)
                    {
                        // ExposedException, directly or as the cause of a RuntimeException,
                        // records its message. Any other exception records an unknown error.
                        if (e instanceof ExposedException)
                        {
                            task.error(((ExposedException) e).getErrorMessage(null));
                        }
                        if (e instanceof RuntimeException)
                        {
                            if (e.getCause() instanceof ExposedException)
                            {
                                task.error(((ExposedException) e.getCause()).getErrorMessage(null));
                            }
                        }
                        if (!task.isError())
                        {
                            task.error(null);
                        }
                    }
                }

                // Reached after both success and failure, so getFinishedTasks also lists failed
                // tasks.
                task.finished = true;
                task.notifyFinish();
            }
            currentTaskIndex = currentTaskIndex + 1;
        }

        // Emits the queue's final event and completes its stream; the null return then tells
        // TaskRunner or a parent queue that there is nothing to wait on.
        notifyFinish();
        return null;
    }

    public TaskQueue(String id)
    {
        // expTasksCount 0 keeps a nested queue from adding an expected slot to its parent; the
        // upper limit of 1 makes its final event report 1.
        super(id, 0);

        setProgressLimits(0f, 1f);
    }

    public void add(Task task)
    {
        // The parent is set before the task enters the list, so the task's progress reaches this
        // queue.
        task.setParent(this);
        synchronized (taskList)
        {
            taskList.add(task);
        }

        // protect existing progress
        protectedProgressValue = progress;
        protectedProgressTaskIndex = currentTaskIndex;

        // Each added task with expTasksCount above 0 raises the expected count; a plain task adds
        // 1.
        int taskCount = task.expTasksCount;
        if (taskCount > 0)
        {
            this.expectedAdditionalTasks += taskCount;
        }

        // if the task is also a queue, listen for title updates so that we can juggle them
        if (task instanceof TaskQueue)
        {
            // Keeps this queue's title in step with the nested queue, whose title follows its
            // running subtask.
            task.getProgressObservable().subscribe(new Action1<TaskProgress>() {
                @Override
                public void call(TaskProgress taskProgress)
                {
                    title = taskProgress.title;
                }
            });
        }
    }

    public void addExpectedTask(Task task)
    {
        // Decrements before add adds the task's own count back: with expTasksCount 1, an expected
        // count of 3 goes to 2 and back to 3.
        expectedAdditionalTasks--;
        add(task);
    }

    @Override
    protected void updateProgress(Task sourceTask, float subProgress, String subTitle)
    {
        float weightsSum = getTasksWeightsSum(protectedProgressTaskIndex); // protectedProgressTaskIndex changes when we modify the queue while running

        // A source not in the list gives -1 and is dropped by the check below once add has run.
        int taskIndex = taskList.indexOf(sourceTask);

        // before the protect task index? The protected value is the thing that counts here, we skip displaying as we are already ahead
        if (taskIndex < protectedProgressTaskIndex)
        {
            return;
        }

        // calculate the value of the preceding tasks
        float previousValues = 0f;
        // Each task from the baseline index up to the source counts as done at its full weight.
        for (int i = protectedProgressTaskIndex; i < taskIndex; i++)
        {
            Task task = taskList.get(i);
            previousValues += task.progressWeight;
        }

        // calculate the progress inside the current task, then add onto the finished progress value of previous tasks
        float subTaskProgress = previousValues + sourceTask.progressWeight * subProgress;

        // now add onto the protected progress value
        float combinedProgress = protectedProgressValue + (1f - protectedProgressValue) * (subTaskProgress / weightsSum);

        // Example: two weight-1 tasks added through addExpectedTask keep the expected count at 0,
        // so the sum is 2, and the second task at 0.5 gives (1 + 0.5) / 2 = 0.75. With a baseline
        // of 0.4 at index 1, the same event gives 0.4 + 0.6 × 0.5 = 0.7.
        progress = combinedProgress;
        // The queue's title follows whichever subtask reported last.
        title = sourceTask.title;
        if (parent != null)
        {
            parent.updateProgress(this, combinedProgress, subTitle);
        }
        // Progress events from here are never marked finished; only notifyFinish ends the stream.
        notifyProgress(new TaskProgress(sourceTask, combinedProgress, title, false, false, subTitle));
    }

    public int size()
    {
        synchronized (taskList)
        {
            return taskList.size();
        }
    }

    @Override
    public void cancel()
    {
        // The queue's own cancelled event goes out before its subtasks are cancelled.
        super.cancel();
        synchronized (taskList)
        {
            for (Task task : taskList)
            {
                task.cancel();
            }
        }
    }

    public ArrayList<Task> tasks()
    {
        // Returns the live list, not a copy; the other methods lock on it while reading.
        return taskList;
    }

    private float getTasksWeightsSum(int startIndex)
    {
        float weights = 0f;
        for (int i = startIndex; i < taskList.size(); i++)
        {
            Task task = taskList.get(i);
            weights += task.progressWeight;
        }
        // Each expected task that is not yet added counts as weight 1.
        return weights + expectedAdditionalTasks;
    }

    public ArrayList<Task> getErrorTasks()
    {
        ArrayList<Task> errorTasks = new ArrayList<>();

        synchronized (taskList)
        {
            for (Task task : taskList)
            {
                if (task.isError())
                {
                    errorTasks.add(task);
                }
            }
        }

        return errorTasks;
    }

    /**
     * Returns the own error message, otherwise only the first error message of the subtasks!
     */
    @Override
    public String getErrorMessage()
    {
        if (errorMessage != null)
        {
            return errorMessage;
        }

        ArrayList<Task> errorTasks = getErrorTasks();
        if (errorTasks == null || errorTasks.isEmpty())
        {
            return null;
        }
        else
        {
            return errorTasks.get(0).getErrorMessage();
        }
    }

    @Override
    public boolean isError()
    {
        // Looks only at subtasks; a message passed to error() on the queue itself leaves this
        // false.
        return getErrorTasks() != null && !getErrorTasks().isEmpty();
    }

    public List<Task> getFinishedTasks()
    {
        ArrayList<Task> finishedTasks = new ArrayList<>();

        synchronized (taskList)
        {
            for (Task task : taskList)
            {
                // execute sets finished after each run, including failed ones.
                if (task.finished)
                {
                    finishedTasks.add(task);
                }
            }
        }

        return finishedTasks;
    }

    public void setUiHints(TaskUiHints uiHints)
    {
        this.uiHints = uiHints;
    }

    @Override
    public TaskUiHints getUiHints()
    {
        // Returns the hints set on this queue for the notification service, instead of the base
        // class's null.
        return uiHints;
    }
}
