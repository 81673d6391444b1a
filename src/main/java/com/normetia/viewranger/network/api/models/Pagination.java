/*
 * Holds four private Link fields: first, last, next and self.
 */
package com.normetia.viewranger.network.api.models;

import java.io.Serializable;

public class Pagination implements Serializable {

    private Link first;
    private Link last;
    private Link next;
    private Link self;
}
