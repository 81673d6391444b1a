package com.normetia.viewranger.network.api.models;

import java.io.Serializable;

/**
 * A route difficulty as the API embeds it: {"id": .., "name": ..}.
 */
public class Difficulty implements Serializable {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
