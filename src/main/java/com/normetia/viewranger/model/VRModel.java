/*
 * Extends Observable with per-field observer registration and throttled, batched delivery.
 * addObserver files each observer under a field name ("" meaning every field) inside a
 * DelayedObserver. notifyObservers(field) hands the name to the matching wrappers, which collect
 * names and deliver them later on one shared Looper thread, then restarts the outdated-data timer.
 * Once setOutdatedTimer is called, a recurring low-priority check calls onDataOutdated(true)
 * whenever no notification has happened for longer than the set delay.
 */
package com.normetia.viewranger.model;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.normetia.viewranger.android.VRHandlerProvider;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

abstract public class VRModel extends Observable {

    /**
     * A batch goes out no sooner than notifyAfter ms after it is queued and no sooner than
     * notifyEvery ms after the previous delivery; the no-argument form keeps 100 and 800.
     */
    public static class ModelNotificationConfig{
        public long notifyAfter = 100; //ms
        public long notifyEvery = 800; //ms

        public ModelNotificationConfig(long notifyAfter,long notifyEvery){
            this.notifyEvery = notifyEvery;
            this.notifyAfter = notifyAfter;
        }

        public ModelNotificationConfig(){}
    }

    /**
     * Holds its observer only through a WeakReference, so a registration does not keep it alive;
     * changedFields gathers field names until the pending message delivers them.
     */
    private static class DelayedObserver{

        public ModelNotificationConfig notificationConfig;
        public Observable observable;
        private boolean stop = false;
        private Set<String> changedFields = new HashSet<>();
        /**
         * Set while a delivery message is queued, so further updates only add names to
         * changedFields instead of posting more messages.
         */
        AtomicBoolean isWaiting = new AtomicBoolean(false);
        long lastNotificationTimestamp = -1;

        static Handler mHandler = null;

        /**
         * Started by the first update; mHandler is assigned inside run, so it can still be null
         * just after start.
         */
        private static Thread mLooperThread = new Thread(){
            public void run(){

                Looper.prepare();
                mHandler = new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        DelayedObserver d = (DelayedObserver) msg.obj;
                        d.lastNotificationTimestamp = System.currentTimeMillis();
                        // Cleared before draining so that an update arriving during delivery
                        // queues another message.
                        d.isWaiting.set(false);
                        synchronized (d.changedFields) {
                            Iterator<String> itr = d.changedFields.iterator();
                            while (itr.hasNext()) {
                                String what = itr.next();
                                Observer o = d.observerRef.get();
                                if (o != null) {
                                    o.update(d.observable, what);
                                }
                                itr.remove();
                            }
                        }
                        d.lastNotificationTimestamp = System.currentTimeMillis();
                    }
                };
                Looper.loop();
            }
        };

        private final WeakReference<Observer> observerRef;

        public DelayedObserver(Observer observer){
            this.observerRef = new WeakReference<>(observer);
        }

        public void update(String what){
            synchronized (changedFields){
                changedFields.add(what);
            }
            if(!isWaiting.getAndSet(true)){
                synchronized (mLooperThread) {
                    if(!mLooperThread.isAlive()){
                        mLooperThread.start();
                    }
                }
                if(mHandler != null) {
                    Message msg = new Message();
                    msg.obj = this;

                    long now = System.currentTimeMillis();
                    long delay = notificationConfig.notifyAfter;
                    // With the defaults, if the last delivery was 300 ms ago, delay is max(100,
                    // 800 - 300) = 500 ms; if it was 1000 ms ago, or never happened (timestamp
                    // -1), delay stays 100 ms.
                    if(now - lastNotificationTimestamp < notificationConfig.notifyEvery){
                        delay = Math.max(delay, notificationConfig.notifyEvery - (now-lastNotificationTimestamp));
                    }

                    mHandler.sendMessageDelayed(msg, delay);

                }else{
                    // While the Looper thread's handler does not yet exist, this change goes
                    // straight to the observer on the calling thread.
                    Observer o = observerRef.get();
                    if (o != null) {
                        o.update(observable, what);
                    }
                    isWaiting.set(false);
                    lastNotificationTimestamp = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Maps a field name to its observers; the WeakHashMap keys let an observer be collected
     * without delObserver, and adding the same observer for the same field again replaces its
     * earlier wrapper.
     */
    final HashMap<String, WeakHashMap<Observer, DelayedObserver>> mObservers = new HashMap<>();
    long mLastChangedTimestamp = -1;
    long mOutdatedTimerDelay = -1;
    long mOutdatedTimerFiredTimestamp = -1;

    AtomicBoolean mOutdatedTimerSet = new AtomicBoolean(false);

    @Override
    public void addObserver(Observer observer){
        addObserver(observer,null,"");
    }

    public void addObserver(Observer observer, ModelNotificationConfig notificationConfig){
        addObserver(observer, notificationConfig, "");
    }

    public void addObserver(Observer observer, ModelNotificationConfig notificationConfig, String what) {
        synchronized (mObservers) {
            if (!mObservers.containsKey(what)) {
                mObservers.put(what, new WeakHashMap<Observer, DelayedObserver>());
            }
            DelayedObserver delayedObserver = new DelayedObserver(observer);

            if (notificationConfig == null) {
                notificationConfig = new ModelNotificationConfig();
            }

            delayedObserver.notificationConfig = notificationConfig;
            delayedObserver.observable = this;
            mObservers.get(what).put(observer, delayedObserver);
        }
    }

    /**
     * Removes the observer from every field it was registered for.
     */
    public void delObserver(Observer observer) {
        synchronized (mObservers) {
            for (WeakHashMap<Observer, DelayedObserver> observers : mObservers.values()) {
                observers.remove(observer);
            }
        }
    }

    @Override
    public void notifyObservers() {
        notifyObservers(null);
    }

    @Override
    public void notifyObservers(Object what) {

        // A null argument, including one from notifyObservers(), notifies nobody and leaves the
        // timer state untouched.
        if(what != null) {

            if (!(what instanceof String))
                throw new UnsupportedOperationException("argument must be a String");

            String whatString = (String) what;

            synchronized (mObservers) {
                if (what != null && mObservers.containsKey(whatString)) {
                    Iterator<DelayedObserver> itr = mObservers.get(whatString).values().iterator();

                    while (itr.hasNext()) {
                        itr.next().update(whatString);
                    }
                }

                if (mObservers.containsKey("")) {
                    Iterator<DelayedObserver> itr = mObservers.get("").values().iterator();

                    while (itr.hasNext()) {
                        itr.next().update(whatString);
                    }
                }
            }
            entryRefreshed(true);
        }
    }




    /**
     * Records the change time that the outdated check measures quiet periods from, then makes sure
     * a check is scheduled.
     */
    protected void entryRefreshed(boolean completed){
        mLastChangedTimestamp = System.currentTimeMillis();
        handleOutdatedTimer();
    }

    /**
     * A value of -1 stops new checks from being scheduled; one already posted still runs once.
     */
    protected void setOutdatedTimer(long milliseconds){
        mOutdatedTimerDelay = milliseconds;
        handleOutdatedTimer();
    }

    protected void onDataOutdated(boolean nearExpiry){

    }

    private void handleOutdatedTimer(){

        if(mOutdatedTimerDelay != -1){

            final long now = System.currentTimeMillis();

            // With a 1000 ms delay and the last firing 400 ms ago, the next check runs in 600 ms;
            // before any firing the timestamp is -1, so it runs after the full 1000 ms.
            if(!mOutdatedTimerSet.getAndSet(true)){

                long delay;

                if(now - mOutdatedTimerFiredTimestamp < mOutdatedTimerDelay){
                    delay = mOutdatedTimerDelay - (now-mOutdatedTimerFiredTimestamp);
                }else{
                    delay = mOutdatedTimerDelay;
                }

                VRHandlerProvider.getLowPriorityHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        long now = System.currentTimeMillis();

                        // Fires only when strictly more than the delay has passed since the last
                        // change: a change at 5000 ms with a delay of 1000 and a check at 6500
                        // gives 6000 < 6500, so it fires.
                        if (mLastChangedTimestamp + mOutdatedTimerDelay < now){
                            mOutdatedTimerFiredTimestamp = now;
                            VRModel.this.onDataOutdated(true);
                        }

                        // Clearing the flag and re-entering reschedules the check, so it repeats
                        // for as long as the delay is not -1.
                        mOutdatedTimerSet.set(false);
                        handleOutdatedTimer();
                    }
                }, delay);
            }
        }
    }
}
