package com.normetia.viewranger.network.api.models;

import java.io.Serializable;

/**
 * A HAL link of an API response: {"href": ".."}.
 */
public class Link implements Serializable {

    public String href;
}
