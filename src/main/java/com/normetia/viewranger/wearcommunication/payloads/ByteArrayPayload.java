/*
 * Wraps a byte array in a Serializable holder; getData returns the same array reference the
 * constructor stored, not a copy.
 */
package com.normetia.viewranger.wearcommunication.payloads;

import java.io.Serializable;

public class ByteArrayPayload implements Serializable
{
   private static final long serialVersionUID = 756989994157066929L;
   private byte[] data;

   public ByteArrayPayload(byte[] data)
   {
      this.data = data;
   }

   public byte[] getData()
   {
      return data;
   }
}
