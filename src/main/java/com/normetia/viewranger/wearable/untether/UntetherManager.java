/*
 * Lazily creates one shared instance holding a PublishSubject of SenderDetails and starts route
 * transfers. shareRoute picks a random session id below 100000 and starts UntetherSyncService with
 * action START, type 1, and the session, watch id and route as extras.
 */
package com.normetia.viewranger.wearable.untether;

import android.content.Context;
import android.content.Intent;

import java.util.Random;

import rx.subjects.PublishSubject;

public class UntetherManager
{
    private static UntetherManager sInstance;
    private PublishSubject<SenderDetails> publish = PublishSubject.create();

    public static UntetherManager getInstance()
    {
        if (null == sInstance)
        {
            sInstance = new UntetherManager();
        }
        return sInstance;
    }

    public void shareRoute(Context c, String watchId, UntetheredRoute route)
    {
        Random ran = new Random();
        int session = ran.nextInt(100000);

        Intent intent = new Intent(c, UntetherSyncService.class);
        intent.setAction("START");
        intent.putExtra("type", 1);
        intent.putExtra("sessionId", session);
        intent.putExtra("watchId", watchId);
        intent.putExtra("route", route);
        c.startService(intent);
    }

    public PublishSubject<SenderDetails> getSubject()
    {
        return publish;
    }
}
