/*
 * Holds the heading, body, link and button text for a disabled-feature notice as plain strings.
 */
package com.normetia.viewranger.network.api.models;

import java.io.Serializable;

public class DisabledFeatureMessage implements Serializable {
    public String headingText;
    public String bodyText;
    public String url;
    public String buttonText;
}
