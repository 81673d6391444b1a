/*
 * Reads the header of one height grid file and keeps its extent, grid step, country code and
 * number of grid points per axis for later lookups. readHeader fills the fields from the file
 * through one shared 4-byte buffer and rejects bad values. It stores the path last, so a non-null
 * my_filename marks an accepted header.
 */
package com.normetia.viewranger.map;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.VRVrcFileUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class VRHeightMap {
    String my_filename = null;
    int my_start_x = 0;
    int my_end_x = 0;
    int my_start_y = 0;
    int my_end_y = 0;
    int my_step = 0;
    int my_dim_x = 0;
    int my_dim_y = 0;
    /**
     * Starts as the document's country, but readHeader overwrites it as soon as it opens a file.
     */
    short my_country = VRMapDocument.getDocument().getCountry();

    public boolean readHeader(String file) {
        boolean ok = false;
        if (file == null) {
            VRDebug.logWarning("Attempt to read null height file.");
        } else if (my_filename != null) {
            VRDebug.logWarning("Attempt to read non-matching height file: " + file + " != " + my_filename);
        } else {
            ok = true;
            InputStream input = null;
            try {
                FileInputStream fileInputStream = new FileInputStream(file);
                input = fileInputStream;
                FileChannel fileChannel = fileInputStream.getChannel();
                ByteBuffer bb = VRVrcFileUtils.allocateBuffer(4);
                my_start_x = VRVrcFileUtils.readInt(fileChannel, bb);
                // Without the marker value the header is five ints and the country is 1. With the
                // marker, an unused int and a short country come before the same five ints.
                my_country = (short) 1;
                // extended header carrying a country code
                if (my_start_x == -87654321) {
                    VRVrcFileUtils.readInt(fileChannel, bb); // skip unused value
                    my_country = VRVrcFileUtils.readShort(fileChannel, bb);
                    my_start_x = VRVrcFileUtils.readInt(fileChannel, bb);
                }
                my_end_x = VRVrcFileUtils.readInt(fileChannel, bb);
                my_start_y = VRVrcFileUtils.readInt(fileChannel, bb);
                my_end_y = VRVrcFileUtils.readInt(fileChannel, bb);
                my_step = VRVrcFileUtils.readInt(fileChannel, bb);
            } catch (IOException ex) {
                VRDebug.logWarning("Error reading height file: " + ex.toString());
                ok = false;
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ex2) {
                        //	nowt to worry about - file should close when it gets gc'd!
                    }
                }
            }
            // The step must be positive and each start no greater than its end. Otherwise the
            // fields keep the values read, but the path stays null and false is returned.
            if (ok && my_step <= 0) {
                ok = false;
            }
            if (ok && (my_start_x > my_end_x || my_start_y > my_end_y)) {
                ok = false;
            }
            if (ok) {
                // Points per axis, counting both ends: start 100, end 400 and step 50 give 7.
                my_dim_x = ((my_end_x - my_start_x) / my_step) + 1;
                my_dim_y = ((my_end_y - my_start_y) / my_step) + 1;
                my_filename = file;
                return true;
            }
        }
        return false;
    }
}
