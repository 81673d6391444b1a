/*
 * Contract for items that report unsaved local edits and a modification time.
 */
package com.normetia.viewranger.sync;

public interface ISynchronizable
{
    boolean isSyncLocallyModified();
    long getSyncModDate();
}
