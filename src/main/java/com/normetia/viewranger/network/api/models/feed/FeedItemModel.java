/*
 * Represents one feed card with its id, date, type, action, body and header, plus a change signal.
 * Code that renders the card subscribes through observable(), and code that changes the card calls
 * updated() so that those subscribers refresh.
 */
package com.normetia.viewranger.network.api.models.feed;

import java.util.Date;

import rx.Observable;
import rx.subjects.PublishSubject;

public class FeedItemModel {

    private String cardId;
    private Date cardDate;
    private String cardType;
    private String cardAction;
    private FeedItemBody cardBody;
    private FeedItemHeader cardHeader;

    /**
     * The subject is marked transient, so serializers that honour the keyword skip it, and field
     * initialization gives every instance its own subject.
     */
    public transient PublishSubject<Void> subject = PublishSubject.create();

    public String getCardId() {
        return this.cardId;
    }

    public String getCardType() {
        return cardType;
    }

    public String getCardAction() {return this.cardAction;}

    public Date getCardDate() {
        return this.cardDate;
    }

    public FeedItemBody getCardBody() {
        return this.cardBody;
    }

    public FeedItemHeader getCardHeader() {
        return this.cardHeader;
    }

    public Observable<Void> observable() {
        return this.subject.asObservable();
    }

    /**
     * Emits a null value to current subscribers; a PublishSubject does not replay, so anyone
     * subscribing after this call misses the emission.
     */
    public void updated(){
        this.subject.onNext(null);
    }
}
