package com.normetia.viewranger.store;

import java.util.List;

/**
 * Callback interface through which a list of store fields is delivered.
 */
public interface VRStoreFieldsReceiver
   {
   public void gotStoreFields(List<VRStoreField> fields);
   }
