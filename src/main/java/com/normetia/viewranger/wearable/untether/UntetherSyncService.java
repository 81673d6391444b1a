/*
 * Runs wearable sync jobs one at a time as a sticky Android service. A START intent builds a route
 * sender from its extras and appends it to a queue. The head of the queue is the running sender
 * and is shown as the foreground notification, while later senders only post a waiting
 * notification. Senders report back through the listener callbacks: updated refreshes a
 * notification, error posts an error notice and then finishes, and finish drops the sender and
 * starts the next one. A STOP intent cancels the running sender or removes a waiting one, and an
 * empty queue stops the service.
 */
package com.normetia.viewranger.wearable.untether;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class UntetherSyncService extends IntentService implements UntetherSender.OnSenderUpdated {

    /**
     * Ordered queue of senders; index 0 is the one being run, and it stays in the list until
     * finish removes it.
     */
    private ArrayList<UntetherSender>   sendersQueue = new ArrayList<UntetherSender>();
    /**
     * Set by nextQueued and cleared to null in finish; STOP compares against it by identity to
     * choose between cancelling and removing.
     */
    private UntetherSender              currentSender;

    public UntetherSyncService (){
        super("Untether Sync Service");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("got start command");
        // A sticky service can be restarted with a null intent, so that case is ignored and the
        // queue is left as it is.
        if (intent == null) return START_STICKY;

        if (intent.getAction() != null && intent.getAction().equals("START")) {
            Bundle extras   = intent.getExtras();
            addToQueue(extras);
        }else if (intent.getAction() != null && intent.getAction().equals("STOP")) {
            // With no stopId extra the id defaults to 0, which matches only a sender whose session
            // id is 0.
            int stopId   = intent.getIntExtra("stopId", 0);
            UntetherSender toRemove = null;
            for (UntetherSender sender : sendersQueue){
                // The running sender is cancelled; a queued one is removed directly.
                if (sender.sessionId == stopId) {
                    if (sender == currentSender) {
                        sender.cancelIndicator.cancel();
                    }else{
                        toRemove = sender;
                    }
                }
            }
            // If several waiting senders share the id, only the last one found is removed and has
            // its notification cancelled. Removal waits until after the loop because removing from
            // the list while iterating it would throw.
            if (toRemove != null){
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(toRemove.sessionId);
                sendersQueue.remove(toRemove);
            }
        }

        return START_STICKY;
    }

    private void addToQueue (Bundle extras){
        // Only type 1 builds a sender. Any other type, or a missing key (which reads as 0), leaves
        // sender null, so the request is logged and dropped.
        int type   = extras.getInt("type");
        UntetherSender sender  = null;
        if (type == 1){
            int sessionId                    = extras.getInt("sessionId");
            String watchId                   = extras.getString("watchId");
            UntetheredRoute route            = (UntetheredRoute) extras.getSerializable("route");
            sender = new UntetherRouteSender(sessionId, watchId, route, this);
        }
        if (sender == null) {
            log("Could not add sender"); return;
        }
        log("created sender: " + sender.sessionId);
        sendersQueue.add(sender);
        // Example: with A running and B just added, the size is 2, so B only gets a waiting
        // notification; with an empty queue B is the sole entry and is started at once.
        if (sendersQueue.size() > 1) {
            log("to notify " + sender.sessionId);
            sender.updateNotification(this);
            setNotification(sender.sessionId,sender);
        }else{
            log("to start " + sender.sessionId);
            nextQueued();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        log("Handle intent-----");
    }

    private void nextQueued (){
        log("Next");
        if (sendersQueue.size() > 0){
            UntetherSender sender = sendersQueue.get(0);
            currentSender = sender;
            sender.updateNotification(this);
            // The session id doubles as the notification id, so the cancel of that id in finish
            // clears the same notification.
            startForeground(sender.sessionId,sender.notification);
            log("start sender " + sender.sessionId);
            sender.send();
        }else{
            log("Empty queue");
            stop();
        }
    }
    
    private void stop (){
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void finish(UntetherSender sender, boolean isError) {
        log("finished sender " + sender.sessionId);
        sendersQueue.remove(sender);
        currentSender = null;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(sender.sessionId);

        nextQueued();
    }

    @Override
    public void updated(UntetherSender sender) {
        sender.updateNotification(this);
        setNotification(sender.sessionId, sender);
    }

    @Override
    public void error(UntetherSender sender, String message) {
        sender.makeErrorNotification(this, message);
        // The error notice uses the fixed id 500 rather than the session id, so the cancel in
        // finish does not clear it unless the session id is also 500.
        setNotification(500, sender);
        finish(sender,false);
    }

    public void setNotification (int id, UntetherSender sender){
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, sender.notification);
    }

    private void log (String text){
    }

}
