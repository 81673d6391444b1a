package com.normetia.viewranger.map;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * One tile of a tile provider: its column, row and step, and the bitmap once it is loaded.
 * The bitmap is not serialized (tile lists travel in UntetheredRoute without their images).
 */
public class MapTile implements Serializable {
    private static final long serialVersionUID = 1L;

    protected final int x;
    protected final int y;
    protected final int step;
    protected final int tileSizePx;
    private transient volatile Bitmap bitmap;

    public MapTile(Bitmap bitmap, int x, int y, int step, int tileSizePx) {
        this.bitmap = bitmap;
        this.x = x;
        this.y = y;
        this.step = step;
        this.tileSizePx = tileSizePx;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getStep() {
        return step;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public String toString() {
        return "MapTile x=" + x + " y=" + y + " step=" + step + (bitmap != null ? " loaded" : "");
    }
}
