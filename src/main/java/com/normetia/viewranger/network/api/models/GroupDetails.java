/*
 * Holds a group's id, name, image and route count behind read-only getters. The author sits in a
 * nested Embedded that getAuthor unwraps, returning null if the wrapper is absent.
 */
package com.normetia.viewranger.network.api.models;

import java.io.Serializable;

public class GroupDetails implements Serializable {
    private String id;
    private String name;
    private String image;
    private int numberOfRoutes ;

    private Embedded _embedded = new Embedded();

    static class Embedded implements Serializable {
        public User author;
    }

    public User getAuthor(){
        if(_embedded==null) return null;
        return _embedded.author;
    }

    public String getImage() {
        return image;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getNumberOfRoutes() {
        return numberOfRoutes;
    }
}
