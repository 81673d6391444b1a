/*
 * Server id, local id, version and deletion flag of one synced item.
 */
package com.normetia.viewranger.sync;

public class SynchronizableInfo
{
    public String        serverId;
    public long          localId;
    public int           version;
    public boolean       deleted                = false;
}
