/*
 * Keeps a process-wide list of running tasks and runs each one on one shared single-thread
 * scheduler, so tasks execute one at a time in submission order. run adds the task, schedules a
 * call to its execute and subscribes to its progress, so the task leaves the list once it reports
 * finished or its stream completes. getTask and getTasks read the list under the same lock. The
 * notification service finds tasks by id through them.
 */
package com.normetia.rxrunner;

import com.normetia.viewranger.utils.exceptions.ExposedException;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class TaskRunner
{
    private final ArrayList<Task> tasks = new ArrayList<>();

    private static TaskRunner sInstance;
    public static Scheduler taskScheduler;

    public TaskRunner()
    {
        // One core thread, one maximum thread and an unbounded queue, so queued tasks wait instead
        // of running in parallel.
        taskScheduler = Schedulers.from(new ThreadPoolExecutor(1, 1, 5L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()));
    }

    public static TaskRunner getInstance()
    {
        // Created on first use.
        if (sInstance == null)
        {
            sInstance = new TaskRunner();
        }
        return sInstance;
    }

    public void run(final Task task)
    {
        synchronized (tasks)
        {
            tasks.add(task);
        }

        // Runs on taskScheduler because of subscribeOn below; it emits the task's inner
        // observable, if any, and then completes.
        Observable.create(new Observable.OnSubscribe<Observable<Boolean>>() {
            @Override
            public void call(Subscriber<? super Observable<Boolean>> subscriber)
            {
                try
                {
                    Observable<Boolean> taskObservable = task.execute();
                    // A null observable means execute has nothing left to run, so the task is
                    // marked finished here.
                    if (taskObservable == null)
                    {
                        task.finished = true;
                        task.progressSubject.onCompleted();
                    }
                    else
                    {
                        subscriber.onNext(taskObservable);
                    }
                }
                catch (Exception e)
                {
                    // Only ExposedException messages are recorded; other exceptions leave no error
                    // message but still end the task through notifyFinish.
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

                    e.printStackTrace();
                    task.notifyFinish();
                }

                // Completes in every case, including after an exception.
                subscriber.onCompleted();
            }
        })
                .flatMap(new Func1<Observable<Boolean>, Observable<Void>>() {
                    @Override
                    public Observable<Void> call(Observable<Boolean> booleanObservable)
                    {
                        if (booleanObservable == null)
                        {
                            return Observable.just(null);
                        }
                        else
                        {
                            return booleanObservable
                                    // ignore errors from the inner logic of each task...
                                    .onErrorReturn(new Func1<Throwable, Boolean>() {
                                        @Override
                                        public Boolean call(Throwable throwable)
                                        {
                                            // Turning the error into a null value lets the map
                                            // below still run and finish the task.
                                            return null;
                                        }
                                    })
                                    // mark the task finished and map to void
                                    .map(new Func1<Boolean, Void>() {
                                        @Override
                                        public Void call(Boolean aBoolean)
                                        {
                                            // Runs for each value the inner observable emits; an
                                            // inner observable that completes without a value
                                            // leaves the task unfinished.
                                            task.finished = true;
                                            task.progressSubject.onCompleted();
                                            return null;
                                        }
                                    })
                                    ;
                        }
                    }
                })
                .subscribeOn(taskScheduler)
                .subscribe();

        // remove the task from the runner once it has finished
        task.getProgressObservable().subscribe(new Subscriber<TaskProgress>() {
            @Override
            public void onCompleted()
            {
                // Completion comes from notifyFinish or from the finish paths in run above.
                synchronized (tasks)
                {
                    tasks.remove(task);
                }
            }

            @Override
            public void onError(Throwable throwable)
            {
                // nothing to do here...
            }

            @Override
            public void onNext(TaskProgress taskProgress)
            {
                // Finished events arrive after the 200 ms batching, so removal follows them
                // slightly later; removal on completion covers streams that end without such an
                // event.
                if (taskProgress.finished)
                {
                    synchronized (tasks)
                    {
                        tasks.remove(task);
                    }
                }
            }
        });
    }

    /**
     * A copy taken under the list lock, so callers can loop over it while tasks finish.
     */
    public ArrayList<Task> getTasks()
    {
        synchronized (tasks)
        {
            return new ArrayList<>(tasks);
        }
    }

    public Task getTask(String id)
    {
        synchronized (tasks)
        {
            // Iterates over a copy from getTasks; the outer lock is taken again inside, which Java
            // monitors allow.
            for (Task task : TaskRunner.getInstance().getTasks())
            {
                // A null id matches a task whose id is null; other ids are compared with equals.
                if ((id == null && task.getId() == null) || (task.getId() != null && task.getId().equals(id)))
                {
                    return task;
                }
            }
        }

        return null;
    }
}
