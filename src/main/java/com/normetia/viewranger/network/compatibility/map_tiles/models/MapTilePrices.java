/*
 * Plain data holder for a map tile price result: a credit amount, a tile array, an error message
 * and code, and a trial string, each read and set without checks. Fields left unset keep their
 * Java defaults, so errorCode reads 0, credit reads 0.0 and the rest read null.
 */
package com.normetia.viewranger.network.compatibility.map_tiles.models;

public class MapTilePrices {
    private float credit;
    private MapTile[] tiles;

    private String errorMessage;

    private int errorCode;

    private String trial;

    public float getCredit() {
        return credit;
    }

    public void setCredit(float credit) {
        this.credit = credit;
    }

    public MapTile[] getTiles() {
        return tiles;
    }

    public void setTiles(MapTile[] tiles) {
        this.tiles = tiles;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }
    public void setErrorMessage(String message)
    {
        this.errorMessage = message;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
    public void setErrorCode(int code)
    {
        this.errorCode = code;
    }
    public String getTrial() {
        return trial;
    }

    public void setTrial(String trial) {
        this.trial = trial;
    }
}
