/*
 * Binds the "/file" path to a path string and defines FilePayload, a serializable holder for a
 * file's bytes. A FilePayload is built either from a ready byte array or from a File, in which
 * case setFile reads the whole file into memory. getFileContent returns the stored array
 * reference. setFile and setFileContent replace the content after construction.
 */
package com.normetia.viewranger.wearcommunication.requests;

import com.normetia.viewranger.wearcommunication.WearRequest;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;

public class FileWearRequest extends WearRequest<String, FileWearRequest.FilePayload> {
   public static String FILE_REQUEST = "/file";

   /**
    * Passes null for both the path and the argument to WearRequest.
    */
   protected FileWearRequest() {
      super(null, null);
   }

   /**
    * Asks the phone for the file at path (relative to the app folder).
    */
   public FileWearRequest(String path) {
      super(FILE_REQUEST, path);
   }

   public static class FilePayload implements Serializable {
      private static final long serialVersionUID = 1L;

      private byte[] fileData;

      public FilePayload(byte[] fileData) {
         this.fileData = fileData;
      }

      public FilePayload(File file) {
         this.setFile(file);
      }

      public byte[] getFileContent() {
         return fileData;
      }

      public void setFileContent(byte[] fileData) {
         this.fileData = fileData;
      }

      public void setFile(File file) {
         // On any IOException the stack trace is printed and fileData keeps its previous value,
         // which is null when this runs from the File constructor.
         try {
            // The buffer is sized from file.length() before opening, so readFully must fill
            // exactly that many bytes or it throws EOFException.
            byte[] fileData = new byte[(int) file.length()];
            // Try-with-resources closes the whole stream chain even when readFully throws.
            try (DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
               dis.readFully(fileData);
            }
            setFileContent(fileData);
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }
}
