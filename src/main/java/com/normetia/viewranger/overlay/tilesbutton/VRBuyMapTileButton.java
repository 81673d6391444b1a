/*
 * Represents one purchasable tile area of a map layer on the map overlay and tracks its purchase
 * and download state. That state is checked against a static credit balance shared by every
 * button, and getState re-derives BUY_ME or NEED_CREDIT from credit, price and trial on each read.
 * setState makes OWNED sticky. Drawing is handed to a VRBuyMapTileButtonDrawer, and downloading to
 * a VRBuyMapTileButtonDownloader created by downloadTiles.
 */
package com.normetia.viewranger.overlay.tilesbutton;

import android.content.Context;

import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.content.VRMapSearchItem;
import com.normetia.viewranger.map.VRMapViewState;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRObjectDrawer;

import java.util.HashMap;

public class VRBuyMapTileButton extends VRBaseObject {

    private VRBuyMapTileButtonDownloader mDownloader;

    /**
     * A forced refresh wins unless a download is running; otherwise only buttons not yet checked
     * (NONE or WAITING_FOR_CHECK) ask the API. Reading the state through getState may itself move
     * the state first.
     */
    public boolean shouldGetDataFromApi() {

        if (mEnforceRefreshFromApi && getState() != STATE.DOWNLOADING) {
            return true;
        }
        return getState() == STATE.NONE || getState() == STATE.WAITING_FOR_CHECK;
    }

    /**
     * The flag stays set until this is called again with false; nothing in this class clears it.
     */
    public void pleaseReloadFromApi(boolean reset) {
        mEnforceRefreshFromApi = reset;
    }

    public boolean shouldRefreshUi() {
        return mEnforceRefreshUi;
    }

    public void pleaseRefreshUi(boolean reset) {
        mEnforceRefreshUi = reset;
    }

    public boolean dontRemoveFromCache() {
        return getState() == STATE.DOWNLOADING;
    }

    public VRBuyMapTileButton(VRRectangle srcRect, VRMapSearchItem mapLayer) {
        super(srcRect);
        // The original rectangle is kept apart from m_position, which setCorrectedRect may later
        // replace; downloads always use the original.
        m_positionOriginal = srcRect;
        mMapLayer = mapLayer;
        my_name = null;

        mAdjacent = new HashMap<>();
        mDrawer = new VRBuyMapTileButtonDrawer(this);
    }

    @Override
    public void drawInto(VRObjectDrawer objectDrawer, VRMapViewState msvs, VRRectangle view,
                         VRBaseObject objectLabel) {
        mDrawer.draw(objectDrawer, msvs, view, objectLabel);
    }

    private boolean mEnforceRefreshFromApi = false;
    private boolean mEnforceRefreshUi = false;

    private STATE mState = STATE.NONE;
    // -1 until the credit is known
    private static double sCredit = -1;
    /**
     * Stays -1 until setDataFromApi runs; with credit also -1, getState sees -1 >= -1 and treats
     * the credit as enough.
     */
    private float mPrice = -1;
    private boolean mOwned;
    private int mProgress;

    public float getPrice() {
        return mPrice;
    }

    /**
     * Under virtual credits the passed credit is ignored, so the balance reported during a
     * download is not overwritten. Example: credit 5 and price 3 give BUY_ME; credit 2, price 3
     * and no trial give NEED_CREDIT; any trial gives BUY_ME.
     */
    public void setDataFromApi(float price, double credit, String trial) {
        mTrial = trial;
        mPrice = price;
        long now = System.currentTimeMillis();
        if (!VRBuyMapTileButtonDownloader.isVirtualCredits()) {
            sCredit = credit;
        }
        if (sCredit >= mPrice || mTrial != null) {
            setState(STATE.BUY_ME);
        } else {
            setState(STATE.NEED_CREDIT);
        }
    }

    private String mTrial;
    private HashMap<Direction, Boolean> mAdjacent;
    private VRBuyMapTileButtonDrawer mDrawer;
    private VRMapSearchItem mMapLayer;

    public boolean hasMapTo(Direction direction) {
        Boolean ownA = mAdjacent.get(direction);
        // A direction never set, or set to false or null, counts as having no map.
        if (ownA == null || ownA == false) {
            return false;
        }
        return true;
    }

    public void setHasMapTo(Direction direction, Boolean owned) {
        mAdjacent.put(direction, owned);
    }

    public VRMapSearchItem getMapLayer() {
        return mMapLayer;
    }

    /**
     * Reconciles on every read. Example with price 3: credit rising from 2 to 5 turns NEED_CREDIT
     * into BUY_ME, and credit falling turns BUY_ME into NEED_CREDIT. The trial check runs last, so
     * a trial always ends in BUY_ME. Other states are returned unchanged.
     */
    public STATE getState() {
        if ((mState == STATE.NEED_CREDIT || mState == STATE.CHECKING_CREDITS)
                && (sCredit >= mPrice)) {
            setState(STATE.BUY_ME);
        }
        if (mState == STATE.BUY_ME && sCredit < mPrice) {
            setState(STATE.NEED_CREDIT);
        }
        if ((mState == STATE.NEED_CREDIT || mState == STATE.CHECKING_CREDITS)
                && (mTrial != null)) {
            setState(STATE.BUY_ME);
        }
        return mState;
    }

    public void setState(STATE state) {
        // Once OWNED has been set, mOwned stays true, so any later BUY_ME request, including from
        // getState or cancelDownload, becomes OWNED.
        if (state == STATE.OWNED) {
            mOwned = true;
        }
        mState = state == STATE.BUY_ME && mOwned ? STATE.OWNED : state;
    }

    public void setCorrectedRect(VRRectangle rect) {
        m_position = rect;
    }

    public VRRectangle getCorrectedRect() {
        return m_position;
    }

    public String getTrial() {
        return mTrial;
    }

    public static void setCredit(double credit) {
        VRBuyMapTileButton.sCredit = credit;
    }

    public static double getCredit() {
        return sCredit;
    }

    public enum STATE {NONE, INVISIBLE, WAITING_FOR_CHECK, CHECKING_API, CHECKING_CREDITS, BUY_ME, NEED_CREDIT, OWNED, ERROR_CHECKING, DOWNLOADING}

    public enum Direction {TOP, BOTTOM, RIGHT, Gravity, LEFT}

    /**
     * Each call replaces the downloader. cancelDownload works on the latest one, so it needs
     * downloadTiles to have run first.
     */
    public void downloadTiles(VRBuyMapTileButtonDownloader.OnCreditsListener listener, Context context) {
        (mDownloader = new VRBuyMapTileButtonDownloader(this)).downloadTiles(listener, context);
    }

    public void cancelDownload() {
        mDownloader.cancelDownload();
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * Holds 0 to 100, as scaled by the downloader.
     */
    public void setProgress(int progress) {
        mProgress = progress;
    }

}
