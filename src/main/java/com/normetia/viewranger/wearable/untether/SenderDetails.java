/*
 * Holds the state of one send session (session id, progress against its maximum, title, optional
 * object id and an action code defaulting to 0), with toString giving session, progress/maximum
 * and action on one line.
 */
package com.normetia.viewranger.wearable.untether;

public class SenderDetails
{
    public int sessionId;
    public int progress;
    public int maxProgress;
    public String objectId = null;
    public String title;
    public int action = 0;

    public SenderDetails(int sessionId, int progress, int maxProgress, String title)
    {
        this.sessionId = sessionId;
        this.progress = progress;
        this.maxProgress = maxProgress;
        this.title = title;
    }

    @Override
    public String toString()
    {
        return "Sender " + sessionId + " " + progress + "/" + maxProgress + " action:" + action;
    }
}
