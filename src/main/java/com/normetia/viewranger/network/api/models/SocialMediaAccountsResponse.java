/*
 * Holds two account strings, in fields named Flickr and Twitter.
 */
package com.normetia.viewranger.network.api.models;

import java.io.Serializable;

public class SocialMediaAccountsResponse implements Serializable {

    public String Flickr;
    public String Twitter;
}
