package com.normetia.viewranger.network.compatibility.map_tiles.models;

/**
 * The price and status of one tile, by its centre point x, y. The status is null, "OWNED" or
 * "NOT_AVAILABLE".
 */
public class MapTile {
    private int x;
    private int y;
    private float price;
    private String status;

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
