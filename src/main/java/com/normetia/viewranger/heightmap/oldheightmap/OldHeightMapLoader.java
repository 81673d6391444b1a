/*
 * Builds a HeightTile of terrain heights over a grid of cells from the old-format height files
 * listed by the controller. load stores the requested grid in the my_new_* fields, and
 * generateTile copies them into the my_* fields under the object lock. It then fills a short
 * array, column by column with my_dim_y entries per column. It first tries one file that contains
 * the whole area, and otherwise reads the overlapping part of each matching file. readHeightFile
 * opens a file, reads its table of column byte offsets and hands the column range to
 * loadMoreLines, which decodes run-length encoded columns into the array; stopLoadLines closes the
 * file and drops that table.
 */
package com.normetia.viewranger.heightmap.oldheightmap;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.VRVrcFileUtils;
import com.normetia.viewranger.heightmap.HeightTile;
import com.normetia.viewranger.settings.MapSettings;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class OldHeightMapLoader {
    private OldHeightMapController mHeightMapController;
    private int my_start_x;
    private int my_end_x;
    private int my_start_y;
    private int my_end_y;
    private int my_dim_x;
    private int my_dim_y;
    private int my_step;
    /**
     * The grid most recently requested through load, held here until generateTile copies it into
     * the my_start, my_end, my_dim and my_step fields used while filling the array.
     */
    private int my_new_start_x;
    private int my_new_start_y;
    private int my_new_end_x;
    private int my_new_end_y;
    private int my_new_dim_x;
    private int my_new_dim_y;
    private int my_new_step;
    /**
     * Next column of the open file that loadMoreLines will decode; it starts at my_part_load_x_s
     * and counts up past my_part_load_x_e.
     */
    private int my_part_load_i;
    /**
     * Index into the controller list of the next file to try in the multi-file path; -1 means
     * there are no more files to try.
     */
    private int my_part_load_list_position;
    private OldHeightMap my_part_load_map;
    private RandomAccessFile my_part_load_File;
    /**
     * Column range (x) and row range (y) of the open file, as indices within that file, that
     * overlap the tile.
     */
    private int my_part_load_x_s;
    private int my_part_load_x_e;
    private int my_part_load_y_s;
    private int my_part_load_y_e;
    /**
     * Byte offset in the file of each column's data, one entry per file column, read from the
     * table after the header.
     */
    private int[] my_part_load_row_size_array;
    /**
     * Set to true by the first load call, and the constructor is the only place that sets it
     * false, so only the first call notifies waitLock and waits up to 50 ms.
     */
    private boolean mLoadComplete;
    private Object waitLock = new Object();

    public OldHeightMapLoader(OldHeightMapController heightMapController) {
        this.mHeightMapController = heightMapController;
        this.my_start_x = 0;
        this.my_end_x = 0;
        this.my_start_y = 0;
        this.my_end_y = 0;
        this.my_step = 0;
        this.my_dim_x = 0;
        this.my_dim_y = 0;
        this.my_new_start_x = 0;
        this.my_new_start_y = 0;
        this.my_new_end_x = 0;
        this.my_new_end_y = 0;
        this.my_new_dim_x = 0;
        this.my_new_dim_y = 0;
        this.my_new_step = 0;
        this.mLoadComplete = false;
    }

    public synchronized HeightTile load(int new_start_x, int new_start_y, int dim_x, int dim_y, int step, short country, double latitude, double longitude) {
        synchronized (waitLock) {
            this.my_new_step = step;
            this.my_new_start_x = new_start_x;
            // dim_x and dim_y are spans in grid units, so dividing by step gives whole intervals.
            // Example: start_x 1000, dim_x 250, step 50 gives 5 intervals and end_x 1250; the
            // count then becomes 6 columns. A step of zero throws ArithmeticException.
            this.my_new_dim_x = dim_x / this.my_new_step;
            this.my_new_end_x = this.my_new_start_x + (this.my_new_step * this.my_new_dim_x);
            this.my_new_start_y = new_start_y;
            this.my_new_dim_y = dim_y / this.my_new_step;
            this.my_new_end_y = this.my_new_start_y + (this.my_new_step * this.my_new_dim_y);
            // Incremented only after the end is computed, so the end stays start plus step times
            // intervals while the dim fields count grid points including both edges.
            this.my_new_dim_x++;
            this.my_new_dim_y++;
            if (!this.mLoadComplete) {
                this.mLoadComplete = true;
                try {
                    waitLock.notify();
                    waitLock.wait(50);
                } catch (InterruptedException e) {
                }
            }
        }
        // Runs outside waitLock but still under this object's lock, which load already holds.
        return generateTile(country, latitude, longitude);
    }

    private HeightTile generateTile(short country, double latitude, double longitude) {
        synchronized (this) {
            // Snapshot the staged request so the rest of the fill works on one consistent grid.
            this.my_step = this.my_new_step;
            this.my_start_x = this.my_new_start_x;
            this.my_dim_x = this.my_new_dim_x;
            this.my_end_x = this.my_new_end_x;
            this.my_start_y = this.my_new_start_y;
            this.my_dim_y = this.my_new_dim_y;
            this.my_end_y = this.my_new_end_y;
            // Stays empty unless a single file covers the whole area; the value is passed to the
            // tile.
            String validHeightMap = "";
            Vector<OldHeightMap> list = this.mHeightMapController.getList();
            if (list == null || list.size() == 0) {
                return null;
            }
            int size = this.my_dim_x * this.my_dim_y;
            // allocateHeightArray returns null for a size of 0 or over 40,000,000 and on
            // out-of-memory; the loop below then returns null as soon as it runs.
            short[] heightData = allocateHeightArray(size);
            // -32000 marks cells without height data
            for (int i = 0; i < size; i++) {
                if (heightData == null) {
                    return null;
                }
                heightData[i] = -32000;
            }
            VRRectangle bounds = new VRRectangle(my_start_x, my_start_y, my_end_x, my_end_y);
            boolean contained = false;
            int intersectCount = 0;
            // Only files whose country matches the request are used. The first file that contains
            // the area and reads without error ends the search; a file that only overlaps is
            // counted for the multi-file path.
            for (int i = 0; i < list.size(); i++) {
                OldHeightMap oldHeightMap = list.elementAt(i);
                VRRectangle mapBounds = new VRRectangle(oldHeightMap.my_start_x, oldHeightMap.my_start_y, oldHeightMap.my_end_x, oldHeightMap.my_end_y);
                if (country == oldHeightMap.my_country) {
                    if (mapBounds.containsRect(bounds) && readHeightFile(bounds, oldHeightMap, heightData)) {
                        // Marks that no part loading is pending.
                        this.my_part_load_list_position = -1;
                        contained = true;
                        validHeightMap = oldHeightMap.my_filename;
                        break;
                    } else if (mapBounds.intersects(bounds)) {
                        intersectCount++;
                    }
                }
            }
            // No single file covers the area: assemble it from the intersecting parts
            if (!contained && intersectCount > 0) {
                // Starts the part loop at the head of the list; each call reads at most one
                // overlapping file and moves the position, which becomes -1 at the end of the
                // list.
                this.my_part_load_list_position = 0;
                while (this.my_part_load_list_position != -1) {
                    loadNextHeightPart(heightData);
                }
                // If any cell was not written by some file, the area is not fully covered and no
                // tile is returned.
                for (int i = 0; i < size; i++) {
                    if (heightData == null || heightData[i] == -32000) {
                        return null;
                    }
                }
            }
            try {
                // Describes the grid of the height array: both axes use the same step, and
                // coordinates are grid units rather than GPS positions.
                JSONObject metadata = new JSONObject();
                metadata.put("start_x", this.my_start_x);
                metadata.put("start_y", this.my_start_y);
                metadata.put("end_x", this.my_end_x);
                metadata.put("end_y", this.my_end_y);
                metadata.put("step_x", this.my_step);
                metadata.put("step_y", this.my_step);
                metadata.put("country", country);
                metadata.put("uses_gps_coordinates", false);
                if (heightData == null) {
                    return null;
                }
                return new HeightTileOld(validHeightMap, latitude, longitude, heightData, this.my_dim_x, this.my_dim_y, metadata);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * The country test here reads MapSettings rather than the country passed to load. A file whose
     * read fails does not end the loop, so the next overlapping file is tried in the same call.
     */
    private void loadNextHeightPart(short[] heightData) {
        boolean startedLoad = false;
        while (this.my_part_load_list_position > -1 && !startedLoad) {
            OldHeightMap oldHeightMap = this.mHeightMapController.getList().elementAt(this.my_part_load_list_position);
            VRRectangle mapBounds = new VRRectangle(oldHeightMap.my_start_x, oldHeightMap.my_start_y, oldHeightMap.my_end_x, oldHeightMap.my_end_y);
            VRRectangle bounds = new VRRectangle(this.my_start_x, this.my_start_y, this.my_end_x, this.my_end_y);
            VRRectangle intersectRect = new VRRectangle();
            // setToIntersectRect fills intersectRect with the overlap of the tile and the file,
            // and its result gates the read.
            if (MapSettings.getInstance().getCountry() == oldHeightMap.my_country && intersectRect.setToIntersectRect(bounds, mapBounds)) {
                startedLoad = readHeightFile(intersectRect, oldHeightMap, heightData);
            }
            this.my_part_load_list_position++;
            if (this.my_part_load_list_position >= this.mHeightMapController.getList().size()) {
                this.my_part_load_list_position = -1;
            }
        }
    }

    private synchronized boolean readHeightFile(VRRectangle intersectRect, OldHeightMap oldHeightMap, short[] heightData) {
        if (oldHeightMap.my_filename == null) {
            return false;
        }
        // The file grid must match the tile step, or the column and row indices below would not
        // line up.
        if (oldHeightMap.my_step != this.my_step) {
            return false;
        }
        this.my_part_load_map = oldHeightMap;
        // Closes any file left open by an earlier read before this one is opened.
        stopLoadLines();
        if (this.my_part_load_map.my_dim_x < 0) {
            return false;
        }
        this.my_part_load_row_size_array = new int[this.my_part_load_map.my_dim_x];
        if (this.my_part_load_row_size_array == null) {
            return false;
        }
        this.my_part_load_File = null;
        boolean ok = true;
        try {
            this.my_part_load_File = new RandomAccessFile(this.my_part_load_map.my_filename, "r");
            FileChannel channel = this.my_part_load_File.getChannel();
            ByteBuffer buffer = VRVrcFileUtils.allocateBuffer();
            // Converts the overlap into column and row indices within this file. Example: file
            // start_x 900, step 50, overlap left 1050 gives column 3.
            this.my_part_load_x_s = (intersectRect.left - this.my_part_load_map.my_start_x) / this.my_step;
            this.my_part_load_x_e = (intersectRect.right - this.my_part_load_map.my_start_x) / this.my_step;
            this.my_part_load_y_s = (intersectRect.top - this.my_part_load_map.my_start_y) / this.my_step;
            this.my_part_load_y_e = (intersectRect.bottom - this.my_part_load_map.my_start_y) / this.my_step;
            // Header length depends on the leading marker value
            if (VRVrcFileUtils.readInt(channel, buffer) == -87654321) {
                // The first int has been read, so these skips are counted from after it.
                channel.position(channel.position() + 26);
            } else {
                channel.position(channel.position() + 16);
            }
            // The offset table holds one 32-bit little-endian int per file column, so a file of
            // 200 columns has an 800-byte table.
            ByteBuffer sizeBuffer = ByteBuffer.wrap(new byte[(this.my_part_load_map.my_dim_x * 32) / 8]);
            sizeBuffer.order(ByteOrder.LITTLE_ENDIAN);
            channel.read(sizeBuffer);
            ((Buffer) sizeBuffer).rewind();
            for (int i = 0; i < this.my_part_load_map.my_dim_x; i++) {
                this.my_part_load_row_size_array[i] = sizeBuffer.getInt();
            }
            // Decoding begins at the first column that overlaps the tile.
            this.my_part_load_i = this.my_part_load_x_s;
            ok = loadMoreLines(channel, buffer, heightData);
        } catch (IOException e) {
            VRDebug.logWarning(8, "Error reading map height file: " + e.toString());
            ok = false;
        }
        // On any failure the file is closed and the offset table dropped before reporting false.
        if (!ok) {
            stopLoadLines();
            return false;
        }
        return true;
    }

    /**
     * Reads every needed column in one direct buffer, spanning from the offset of the first column
     * to the offset of the column after the last one, then decodes each column in turn. It returns
     * true only when every column up to my_part_load_x_e has been written.
     */
    private synchronized boolean loadMoreLines(FileChannel fileChannel, ByteBuffer byteBuffer, short[] heightData) throws IOException {
        ByteBuffer lineBuffer;
        int end = this.my_part_load_x_e;
        boolean ok = false;
        if (heightData == null) {
            int arraySize = this.my_dim_x * this.my_dim_y;
            allocateHeightArray(arraySize);
            if (heightData == null) {
                return false;
            }
            for (int i = 0; i < arraySize; i++) {
                try {
                    heightData[i] = -32000;
                } catch (NullPointerException e) {
                    VRDebug.logWarning(8, "Thread conflict in height controller.");
                    return false;
                }
            }
        }
        int[] rowSizeArray = this.my_part_load_row_size_array;
        if (rowSizeArray == null) {
            return false;
        }
        int startPosition = rowSizeArray[this.my_part_load_i];
        // When the range ends at the file's last column there is no next offset, so the file size
        // closes the span. Example: offsets 100, 400, 700 with end 1 give bytes 100 to 700; with
        // end 2 they run to the end of the file.
        int bufferEnd = end >= rowSizeArray.length - 1 ? (int) fileChannel.size() : rowSizeArray[end + 1];
        int bufferSize = bufferEnd - startPosition;
        try {
            lineBuffer = ByteBuffer.allocateDirect(bufferSize);
        } catch (IllegalArgumentException e) {
            VRDebug.logError(8, "Out of memory while loading height data: " + e.toString());
            lineBuffer = null;
        } catch (OutOfMemoryError e) {
            VRDebug.logError(8, "Out of memory while loading height data: " + e.toString());
            lineBuffer = null;
        }
        if (lineBuffer == null) {
            return false;
        }
        lineBuffer.order(ByteOrder.LITTLE_ENDIAN);
        if (fileChannel.position() >= fileChannel.size() - 1) {
            return false;
        }
        // Moves to the first column's offset even though the header and table reads left the
        // position elsewhere.
        fileChannel.position(startPosition);
        fileChannel.read(lineBuffer);
        ((Buffer) lineBuffer).rewind();
        try {
            while (true) {
                if (this.my_part_load_i <= end) {
                    // A column whose offset falls outside the bytes just read stops decoding with
                    // false.
                    if (this.my_part_load_row_size_array[this.my_part_load_i] - startPosition <= lineBuffer.limit() && this.my_part_load_row_size_array[this.my_part_load_i] - startPosition >= 0) {
                        ((Buffer) lineBuffer).position(this.my_part_load_row_size_array[this.my_part_load_i] - startPosition);
                        OldHeightMap oldHeightMap = this.my_part_load_map;
                        // Index of this column's first wanted row in the tile array. Example: tile
                        // start 1000,2000, step 50, dim_y 6; file start 900,1900, column 3 and y_s
                        // 2 give x 1050, tile column 1, y 2000, row 0, so offset 6.
                        int arrayOffset = ((((oldHeightMap.my_start_x + (this.my_part_load_i * this.my_step)) - this.my_start_x) / this.my_step) * this.my_dim_y) + (((oldHeightMap.my_start_y + (this.my_part_load_y_s * this.my_step)) - this.my_start_y) / this.my_step);
                        // j counts rows from the top of the file column, so rows before y_s are
                        // decoded and skipped. Decoding stops once row y_e is passed, which leaves
                        // later rows unread.
                        for (int j = 0; j <= this.my_part_load_y_e; j++) {
                            short val = lineBuffer.getShort();
                            if (val == -30500 || val == -30600) {
                                // Run-length encoded block: count, then value (-30600 means a run of zeros)
                                int runLength = lineBuffer.getInt();
                                if (val == -30600) {
                                    val = 0;
                                } else {
                                    val = lineBuffer.getShort();
                                }
                                // Only the part of the run inside y_s..y_e is written, so a run
                                // can straddle the edge of the overlap.
                                for (int k = j; k < j + runLength; k++) {
                                    if (k >= this.my_part_load_y_s && k <= this.my_part_load_y_e) {
                                        try {
                                            heightData[arrayOffset] = val;
                                            arrayOffset++;
                                        } catch (NullPointerException e) {
                                            VRDebug.logWarning(8, "Thread conflict in height controller.");
                                            return false;
                                        }
                                    }
                                }
                                // Skips past the rest of the run; the minus one offsets the loop's
                                // own increment.
                                j += runLength - 1;
                            } else {
                                if (j >= this.my_part_load_y_s && j <= this.my_part_load_y_e) {
                                    try {
                                        heightData[arrayOffset] = val;
                                        arrayOffset++;
                                    } catch (NullPointerException e) {
                                        VRDebug.logWarning(8, "Thread conflict in height controller.");
                                        return false;
                                    }
                                }
                            }
                        }
                        this.my_part_load_i++;
                    } else {
                        return false;
                    }
                } else {
                    // Every column in the range has been decoded.
                    ok = true;
                    break;
                }
            }
        } catch (BufferUnderflowException e) {
            // A truncated column leaves ok false, so the read is reported as failed and the file is
            // closed below.
            VRDebug.logWarning(8, "Underflow error reading height map file " + this.my_part_load_map.my_filename + ": " + e.toString());
        }
        if (this.my_part_load_i >= this.my_part_load_x_e || !ok) {
            stopLoadLines();
        }
        return ok;
    }

    /**
     * Clearing the offset table and the file handle lets the next readHeightFile start from
     * nothing; a failure to close is ignored.
     */
    private void stopLoadLines() {
        this.my_part_load_row_size_array = null;
        if (this.my_part_load_File != null) {
            try {
                this.my_part_load_File.close();
            } catch (IOException e) {
            }
        }
        this.my_part_load_File = null;
    }

    private short[] allocateHeightArray(int size) {
        // A zero size and sizes over 40,000,000 entries both give null, the same result as running
        // out of memory.
        if (size == 0 || size > 40000000) {
            return null;
        }
        try {
            return new short[size];
        } catch (OutOfMemoryError e) {
            VRDebug.logError(8, "Out of memory reading Height Data");
            return null;
        }
    }
}
