/*
 * Empty interface that declares no methods for implementers to provide.
 */
package com.normetia.viewranger.location;

public interface VRGPSSatelliteListener
   {
   }
