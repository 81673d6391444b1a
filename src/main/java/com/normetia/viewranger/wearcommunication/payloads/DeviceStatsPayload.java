/*
 * Holds a WearDevice in a public field so it can be serialized; toString delegates to that field,
 * so stats must be set before toString is called.
 */
package com.normetia.viewranger.wearcommunication.payloads;

import com.normetia.viewranger.wearcommunication.WearDevice;

import java.io.Serializable;

public class DeviceStatsPayload implements Serializable {
   private static final long serialVersionUID = -2601639936500925655L;

   public WearDevice stats;

   public DeviceStatsPayload() {
   }

   public DeviceStatsPayload(WearDevice stats) {
      this.stats = stats;
   }

   @Override
   public String toString() {
      return stats.toString();
   }
}
