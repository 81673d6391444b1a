/*
 * Loads a rectangular grid of height samples from the controller's height-map files, either in
 * steps on this background thread or in one synchronous pass on the caller's thread. Callers post
 * a target area through load or requestLoad, which store it in the my_new_* fields under waitLock
 * and set mNeedsLoad. reInitiate copies those values into the current grid fields, resets the
 * sample array and picks which files to read. A file that covers the whole area is preferred;
 * otherwise each intersecting file of the current country is read for its overlapping part. In
 * background mode, run calls loadHeightDataIfNeeded one chunk at a time, drops the work as soon as
 * a newer request arrives, and passes the finished grid to the controller.
 */
package com.normetia.viewranger.map;

import com.normetia.util.VRDebug;
import com.normetia.util.VRRectangle;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.VRVrcFileUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Vector;

public class VRHeightMapLoadThread extends Thread
{
    /**
     * Guards the pending-request fields and mNeedsLoad, and carries the wait/notify handshake
     * between callers and run.
     */
    private Object waitLock = new Object();
    /**
     * Flat grid of my_dim_x * my_dim_y samples stored column by column, at x index times my_dim_y
     * plus y index; cells that no file supplied keep -32000.
     */
    private short my_array[];	    //The height data

    /**
     * Area and spacing of the grid being built now; only reInitiate copies these from the my_new_*
     * fields.
     */
    private int my_start_x;
    private int my_end_x;
    private int my_start_y;
    private int my_end_y;
    private int my_step;
    private int my_dim_x;
    private int my_dim_y;

    /**
     * Latest requested area, written by load or requestLoad while holding waitLock.
     */
    private int my_new_start_x;
    private int my_new_start_y;
    private int my_new_end_x;
    private int my_new_end_y;
    private int my_new_dim_x;
    private int my_new_dim_y;
    private int my_new_step;

    /**
     * Next x line of the open file to decode; loadMoreLines advances it as it consumes lines.
     */
    private int my_part_load_i;
    /**
     * Index in the controller's list of the next map to try for a partial load, or -1 when no map
     * is left.
     */
    private int my_part_load_list_position;
    /**
     * Clipped area in the open map's own grid indices, inclusive at both ends.
     */
    private int my_part_load_x_s;
    private int my_part_load_x_e;
    private int my_part_load_y_s;
    private int my_part_load_y_e;
    /**
     * File offsets where each x line's data starts, read from the table after the header.
     */
    private int my_part_load_row_size_array[];
    /**
     * Open file of the part load in progress; while it is non-null, more lines remain to decode.
     */
    private RandomAccessFile my_part_load_File;
    private VRHeightMap my_part_load_map;

    private VRHeightMapController mHeightMapController;

    /**
     * Cleared by setRunning(false); run returns once it sees this flag false.
     */
    private boolean mRunning;
    /**
     * Set by each new request and cleared when run takes the request; if it is set again during
     * loading, the current load is dropped.
     */
    private boolean mNeedsLoad;

    /**
     * True once the current background load has finished or been dropped; load reads it to decide
     * whether to wake run.
     */
    private boolean mLoadComplete;

    //--------------------------------------------------------------------------
    public VRHeightMapLoadThread(VRHeightMapController controller)
    {
        mHeightMapController = controller;
        my_array = null;
        my_start_x = 0;
        my_end_x = 0;
        my_start_y = 0;
        my_end_y = 0;
        my_step = 0;
        my_dim_x = 0;
        my_dim_y = 0;

        my_new_start_x = 0;
        my_new_start_y = 0;
        my_new_end_x = 0;
        my_new_end_y = 0;
        my_new_dim_x = 0;
        my_new_dim_y = 0;
        my_new_step = 0;

        mRunning = false;
        mNeedsLoad = false;
        mLoadComplete = false;
    }

    @Override
    public void start()
    {
        // Set before the thread starts so that run's loop condition holds on its first check.
        mRunning = true;
        super.start();
    }

    /**
     * Stops the thread from waiting if we tell it to stop running.
     */
    public void setRunning(boolean running)
    {
        mRunning = running;
        synchronized(waitLock)
        {
            waitLock.notify();
        }
    }

    //--------------------------------------------------------------------------
    public void run()
    {
        while (mRunning)
        {
            // Sleeps until a request is posted; a wake-up from setRunning(false) leaves the wait
            // early so the method can return.
            synchronized(waitLock)
            {
                try
                {
                    while (!mNeedsLoad)
                    {
                        waitLock.wait();
                        if (!mRunning)
                        {
                            break;
                        }
                    }
                    // Takes the request; a request posted after this point sets the flag again and
                    // stops the load below.
                    mNeedsLoad = false;
                }
                catch (InterruptedException ie)
                {

                }
            }
            if (!mRunning)
            {
                return;
            }
            mLoadComplete = false;
            // In split mode only the first chunk, at most 26 lines, is decoded here; the loop
            // below reads the rest.
            reInitiate(true);
            while (!mLoadComplete)
            {
                synchronized(waitLock)
                {
                    // A newer request is pending, so this load is dropped unfinished; because
                    // mNeedsLoad is still set, the outer loop then starts the new one without
                    // waiting.
                    if (mNeedsLoad)
                    {
                        mLoadComplete = true;
                        break;
                    }
                }
                if (!mRunning)
                {
                    break;
                }
                // Each call decodes one more chunk, moves on to the next intersecting map, or
                // marks the load complete.
                loadHeightDataIfNeeded();
            }
            if (!mRunning)
            {
                return;
            }
            synchronized(waitLock)
            {
                // A grid is passed on only if no newer request has arrived, so the grid for a
                // dropped area is not handed over.
                if (!mNeedsLoad)
                {
                    mHeightMapController.setHeightData(my_array, my_start_x, my_start_y, my_end_x, my_end_y, my_step, my_dim_x, my_dim_y);
                }
                // Wakes a load call that may be waiting up to 50 ms on waitLock.
                waitLock.notify();
            }
        }
    }
    
    //--------------------------------------------------------------------------
    public int load(int easting, int northing, int width, int height, int step)
    {
        // Synchronous variant: stores the request, stops any background load, then loads the whole
        // area on the calling thread. It returns 1 if some map of the country covers or overlaps
        // the area, 0 if none does or the list is empty, and -1 if the grid can't be allocated.
        synchronized(waitLock)
        {
            my_new_step = step;

            my_new_start_x = easting;
            // Step must be non-zero or this division throws. Example: easting 1000, width 260 and
            // step 50 give dim 5 and end 1250; the +1 below makes 6 samples, from 1000 to 1250,
            // and the leftover 10 units are dropped.
            my_new_dim_x = width / step;
            my_new_end_x = easting + (my_new_dim_x * step);

            my_new_start_y = northing;
            my_new_dim_y = height / step;
            my_new_end_y = northing + (my_new_dim_y * step);

            my_new_dim_x += 1;				//Allow for divideing issures by one extra value
            my_new_dim_y += 1;				//Allow for divideing issures by one extra value
            mNeedsLoad = true;
            // When mLoadComplete is false, setting it true and notifying makes run drop its
            // current load; the wait releases waitLock for at most 50 ms so run can react.
            if (mLoadComplete == false)
            {
                mLoadComplete = true;
                try
                {
                    waitLock.notify();
                    waitLock.wait(50);
                }
                catch (InterruptedException ie)
                {

                }
            }
        }
        // mNeedsLoad stays set, so the background thread also takes up this area afterwards.
        return reInitiate(false);
    }

    public void requestLoad(int easting, int northing, int width, int height, int step)
    {
        synchronized(waitLock)
        {
            my_new_step = step;

            my_new_start_x = easting;
            my_new_dim_x = width / step;
            my_new_end_x = easting + (my_new_dim_x * step);

            my_new_start_y = northing;
            my_new_dim_y = height / step;
            my_new_end_y = northing + (my_new_dim_y * step);

            my_new_dim_x += 1;
            my_new_dim_y += 1;
            // Gives the controller the new bounds with a null array before any data exists; run
            // later supplies the filled grid for the same bounds.
            mHeightMapController.setHeightData(null, my_new_start_x, my_new_start_y, my_new_end_x, my_new_end_y, my_new_step, my_new_dim_x, my_new_dim_y);

            mNeedsLoad = true;
            // Wakes run if it is idle; if it is loading, the set flag makes it drop that load at
            // its next check.
            waitLock.notify();
        }
    }

    //--------------------------------------------------------------------------
    private synchronized int reInitiate(boolean can_split)
    {
        // Taken before the copy below so that a change in grid size can be detected.
        int old_array_size = (my_dim_x * my_dim_y);
        my_step = my_new_step;
        my_start_x = my_new_start_x;
        my_dim_x = my_new_dim_x;
        my_end_x = my_new_end_x;
        my_start_y = my_new_start_y;
        my_dim_y = my_new_dim_y;
        my_end_y = my_new_end_y;

        // Drops any part load left from an earlier request.
        stopLoadLines();
        // -1 means no partial walk; it is set to 0 below only when partial reading is needed.
        my_part_load_list_position = -1;

        Vector<VRHeightMap> my_list = mHeightMapController.getList();
        // With no maps, the old grid contents are left as they are and 0 is returned.
        if (my_list.size() == 0)
        {
            return 0;
        }

        int array_size = my_dim_x * my_dim_y;

        // An array of the same size is reused and only refilled, so each request does not need a
        // new allocation.
        if ( (my_array != null) && (array_size != old_array_size) )
        {
            freeHeightArray();
        }
        if (my_array == null)
        {
            allocateHeightArray(array_size);
            if (my_array == null)
            {
                return -1;
            }
        }

        int i;
        for (i = 0; i < array_size; i++)
        {
            if (my_array == null)
            {
                return -1;
            }
            my_array[i] = -32000;
        }

        int intersect_count = 0;
        int contained_count = 0;

        VRRectangle bounds = new VRRectangle(my_start_x, my_start_y, my_end_x, my_end_y);
        // Maps of another country are skipped in both the full and the partial search.
        short country = VRMapDocument.getDocument().getCountry();
        //Iterate through list
        for (i = 0; i < my_list.size(); i++)
        {
            VRHeightMap map = my_list.elementAt(i);
            VRRectangle map_bounds = new VRRectangle(map.my_start_x, map.my_start_y, map.my_end_x, map.my_end_y);
            if (country != map.my_country)
            {
                continue;
            }
            // A map that covers the whole area is read alone and the search stops; if its file
            // fails to read, the map is still tested for intersection below.
            if ( (map_bounds.containsRect(bounds) == true) && (readHeightFile(bounds, map, can_split) == true) )
            {
                contained_count++;
                // No partial walk follows a full read; in split mode its remaining lines come from
                // the still-open file.
                my_part_load_list_position = -1;
                break;
            }
            if (map_bounds.intersects(bounds) == true)
            {
                intersect_count++;
            }
        }
        // No single file covers the area, so each intersecting map is read for its overlap,
        // starting from the first list entry.
        if ( (contained_count == 0) && (intersect_count > 0) )
        {
            my_part_load_list_position = 0;
            if (can_split)
            {
                // Only the first part is started here; run reads the rest through
                // loadHeightDataIfNeeded.
                loadNextHeightPart(can_split);
            }
            else
            {
                while (my_part_load_list_position != -1)
                {
                    // Synchronous mode reads each part whole, because loadMoreLines drops the
                    // 26-line limit when can_split is false.
                    loadNextHeightPart(can_split);
                }
            }
        }
        if (!can_split)
        {
            // Synchronous results go straight to the controller; in split mode run passes them on.
            mHeightMapController.setHeightData(my_array, my_start_x, my_start_y, my_end_x, my_end_y, my_step, my_dim_x, my_dim_y);
        }
        return ( (contained_count > 0) || (intersect_count > 0) ) ? 1 : 0;
    }

    private void loadNextHeightPart(boolean can_split)
    {
        boolean started_load = false;
        // Walks the list from the saved position until one map's file starts loading, skipping
        // maps of another country, maps that don't overlap the area and maps whose file fails.
        while ( (my_part_load_list_position > -1) && (!started_load) )
        {
            VRHeightMap map = mHeightMapController.getList().elementAt(my_part_load_list_position);
            VRRectangle map_bounds = new VRRectangle(map.my_start_x, map.my_start_y, map.my_end_x, map.my_end_y);
            VRRectangle bounds = new VRRectangle(my_start_x, my_start_y, my_end_x, my_end_y);
            VRRectangle intersect_rect = new VRRectangle();
            if (VRMapDocument.getDocument().getCountry() == map.my_country)
            {
                if (intersect_rect.setToIntersectRect(bounds, map_bounds))
                {
                    started_load = readHeightFile(intersect_rect, map, can_split);
                }
            }
            // Moves past the map just tried whether or not it loaded; -1 after the last entry ends
            // the walk.
            my_part_load_list_position++;
            if (my_part_load_list_position >= mHeightMapController.getList().size())
            {
                my_part_load_list_position = -1;
            }
        }
    }

    //--------------------------------------------------------------------------
    private synchronized boolean readHeightFile(VRRectangle intersect_rect, VRHeightMap map, boolean can_split)
    {
        // Rejects a map with no file, or one whose sample spacing differs from the grid's, since
        // the index arithmetic below assumes both use my_step.
        if (map.my_filename == null)
        {
            return false;
        }
        if (map.my_step != my_step)
        {
            return false;
        }
        my_part_load_map = map;
        // Closes any file left from an earlier part before this one is opened.
        stopLoadLines();
        // Number of x lines in the map, which is also the number of entries in the offset table.
        int array_size = map.my_dim_x;
        if (array_size < 0)
        {
            return false;
        }
        my_part_load_File = null;
        boolean ok = true;
        try
        {
            my_part_load_File = new RandomAccessFile(map.my_filename, "r"); //can throw an exception that will be caught below
            FileChannel channel = my_part_load_File.getChannel();
            // Each table entry takes 4 bytes, so a file shorter than the table is rejected; the
            // long cast keeps the product from overflowing.
            if ((long)array_size * 4 > channel.size())
            {
                throw new IOException("Row count exceeds file size");
            }
            my_part_load_row_size_array = new int[array_size];
            ByteBuffer buffer = VRVrcFileUtils.allocateBuffer();

            //Convert real world coordinates to map coordinates
            my_part_load_x_s = (intersect_rect.left - map.my_start_x) / my_step;
            // Example: map start_x 900, step 50, and a clipped left of 1000 and right of 1250 give
            // x indexes 2 through 7.
            my_part_load_x_e = (intersect_rect.right - map.my_start_x) / my_step;
            my_part_load_y_s = (intersect_rect.top - map.my_start_y) / my_step;
            my_part_load_y_e = (intersect_rect.bottom - map.my_start_y) / my_step;

            // The header length depends on the leading marker value
            int crs_type = VRVrcFileUtils.readInt(channel, buffer);
            if (crs_type == -87654321)
            {
                channel.position(channel.position() + 26);
            }
            else
            {
                channel.position(channel.position() + 16);
            }

            // Table of row start offsets, one 32-bit value per row
            byte array[] = new byte[map.my_dim_x * 32 / 8];
            ByteBuffer size_buffer = ByteBuffer.wrap(array);
            size_buffer.order(ByteOrder.LITTLE_ENDIAN);
            channel.read(size_buffer);

            // Rewinds so that getInt starts at the first entry after the read has moved the
            // buffer's position.
            size_buffer.rewind();
            for (int i = 0; i < map.my_dim_x; i++)
            {
                my_part_load_row_size_array[i] = size_buffer.getInt();
            }
            // Decoding starts at the first x line inside the clipped area; in split mode only the
            // first chunk is read now and the file stays open for the rest.
            my_part_load_i = my_part_load_x_s;
            ok = loadMoreLines(channel, buffer, can_split);
        }
        catch (IOException ioe)
        {
            VRDebug.logWarning(8, "Error reading map height file: " +  ioe.toString());
            ok = false;
        }

        // On any failure the file is closed and the whole grid is dropped; the next loadMoreLines
        // call builds a fresh grid filled with -32000.
        if (ok == false)
        {
            stopLoadLines();
            freeHeightArray();
            return false;
        }
        return true;
    }

    //--------------------------------------------------------------------------
    private boolean getMoreLinesToLoad()
    {
        return (my_part_load_File != null);
    }

    //--------------------------------------------------------------------------
    private synchronized boolean loadMoreLines(FileChannel channel, ByteBuffer buffer, boolean can_split) throws IOException
    {
        boolean ok;
        int i;
        int j;

        ok = true;
        int end;
        if (can_split)
        {
            end = Math.min(my_part_load_i + 25, my_part_load_x_e);
        }
        else
        {
            end = my_part_load_x_e;
        }
        int array_size = my_dim_x * my_dim_y;
        // The grid may be null here, for instance after a failed read dropped it; it is rebuilt
        // with every cell at -32000 before any line is decoded.
        if (my_array == null)
        {
            allocateHeightArray(array_size);
            if (my_array == null)
            {
                return false;
            }
            i = 0;
            while (i < array_size)
            {
                try
                {
                    my_array[i] = -32000;
                    i++;
                }
                catch (NullPointerException ne)
                {
                    VRDebug.logWarning(8, "Thread conflict in height controller.");
                    return false;
                }
            }
        }
        if (my_part_load_row_size_array == null)
        {
            return false;
        }
        if ( (my_part_load_i < 0) || (my_part_load_i >= my_part_load_row_size_array.length) )
        {
            stopLoadLines();
            return false;
        }
        int start_position = my_part_load_row_size_array[my_part_load_i];
        if (start_position < 0)
        {
            stopLoadLines();
            return false;
        }
        int buffer_size;
        // When the chunk reaches the map's last line, the read runs to the end of the file;
        // otherwise it stops where the line after the chunk begins.
        if (end >= my_part_load_row_size_array.length - 1)
        {
            buffer_size = (int)channel.size();
        }
        else
        {
            buffer_size = my_part_load_row_size_array[end + 1];
        }
        // A negative length makes allocateDirect throw IllegalArgumentException, which is logged
        // like a failed allocation and ends the part load.
        buffer_size -= start_position;
        ByteBuffer line_buffer = null;
        try
        {
            line_buffer = ByteBuffer.allocateDirect(buffer_size);
        }
        catch (java.lang.IllegalArgumentException ex)
        {
            VRDebug.logError(8, "Out of memory while loading height data: " + ex.toString());
        }
        catch (OutOfMemoryError ex)
        {
            VRDebug.logError(8, "Out of memory while loading height data: " + ex.toString());
        }
        if (line_buffer == null)
        {
            stopLoadLines();
            return false;
        }
        line_buffer.order(ByteOrder.LITTLE_ENDIAN);
        if (channel.position() >= (channel.size() - 1))
        {
            stopLoadLines();
            return false;
        }
        // All lines in the chunk come from one positioned read; each line is then found at its
        // table offset minus start_position.
        channel.position(start_position);
        channel.read(line_buffer);
        line_buffer.rewind();
        try
        {
            read_rows:
            while (my_part_load_i <= end)
            {
                if (my_part_load_i >= my_part_load_row_size_array.length)
                {
                    ok = false;
                    break;
                }
                // A line offset outside the bytes read stops decoding as a failure.
                if ( (my_part_load_row_size_array[my_part_load_i] - start_position > line_buffer.limit()) ||
                     (my_part_load_row_size_array[my_part_load_i] - start_position < 0) )
                {
                    ok = false;
                    break read_rows;
                }
                line_buffer.position(my_part_load_row_size_array[my_part_load_i] - start_position);

                //Calculate the position in the array to write to
                int array_offset = ((my_part_load_map.my_start_x + (my_part_load_i * my_step) - my_start_x) / my_step) * my_dim_y
                                 + ((my_part_load_map.my_start_y + (my_part_load_y_s * my_step) - my_start_y) / my_step);
                for (j = 0; j <= my_part_load_y_e; j++)
                {
                    // Two values are run markers, each followed by a 32-bit count; any other value
                    // is a single sample.
                    short val = line_buffer.getShort();
                    switch (val)
                    {
                        case -30500:
                        case -30600:
                            //Repeated value e.g. flat area; -30600 repeats zero
                            int runlen = line_buffer.getInt();
                            if (runlen < 0)
                            {
                                ok = false;
                                break read_rows;
                            }
                            short run_val;
                            if (val == -30600)
                            {
                                run_val = 0;
                            }
                            else
                            {
                                run_val = line_buffer.getShort();
                            }
                            int k;
                            // The run is clipped to the end of the wanted range; long arithmetic
                            // keeps a huge count from wrapping.
                            long run_end = Math.min((long)j + runlen, (long)my_part_load_y_e + 1);
                            for (k = j; (k < run_end); k++)
                            {
                                // Run samples before y_s are skipped but still counted, so later
                                // samples keep their positions.
                                if ( (k >= my_part_load_y_s) && (k <= my_part_load_y_e) )
                                {
                                    try
                                    {
                                        if ( (array_offset < 0) || (array_offset >= my_array.length) )
                                        {
                                            ok = false;
                                            break read_rows;
                                        }
                                        my_array[array_offset] = run_val;
                                        array_offset++;
                                    }
                                    catch (NullPointerException ne)
                                    {
                                        VRDebug.logWarning(8, "Thread conflict in height controller.");
                                        return false;
                                    }
                                }
                            }
                            // Moves j to the run's last sample so that the loop's j++ lands just
                            // after it; for example, j = 3 with a count of 4 fills 3 to 6 and
                            // resumes at 7.
                            j = (int)Math.min((long)j + runlen - 1, (long)my_part_load_y_e);
                            break;
                        default:
                            if ((j >= my_part_load_y_s) && (j <= my_part_load_y_e))
                            {
                                try
                                {
                                    // Each write is bounds-checked; an offset outside the grid
                                    // stops decoding as a failure.
                                    if ( (array_offset < 0) || (array_offset >= my_array.length) )
                                    {
                                        ok = false;
                                        break read_rows;
                                    }
                                    my_array[array_offset] = val;
                                    array_offset++;
                                }
                                catch (NullPointerException ne)
                                {
                                    VRDebug.logWarning(8, "Thread conflict in height controller.");
                                    return false;
                                }
                            }
                            break;
                    }
                }
                // array_offset is recomputed for each line, so each x line fills its own column of
                // the grid.
                my_part_load_i++;
            }
        }
        catch (BufferUnderflowException bue)
        {
            // Data shorter than the offset table implies ends the load as a failure.
            VRDebug.logWarning(8, "Underflow error reading height map file " + my_part_load_map.my_filename + ": " + bue.toString());
            ok = false;
        }

        // The file is closed when every line of the part is done or on failure; otherwise it stays
        // open for the next call.
        if ( (my_part_load_i > my_part_load_x_e) || (ok == false) )
        {
            stopLoadLines();
        }

        return ok;
    }

    //--------------------------------------------------------------------------
    private synchronized void loadHeightDataIfNeeded()
    {
        // One unit of background work per call: the next chunk of the open file, else the next
        // intersecting map, else the load is done.
        if (getMoreLinesToLoad())
        {
            try
            {
                loadMoreLines(my_part_load_File.getChannel(), VRVrcFileUtils.allocateBuffer(4), true);
            }
            catch (IOException ioe)
            {
                VRDebug.logWarning(8, "Error reading height data: " + ioe.toString());
                // A read error ends the whole background load; run still passes on whatever was
                // decoded.
                mLoadComplete = true;
            }
        }
        else if (my_part_load_list_position > -1)
        {
            loadNextHeightPart(true);
        }
        else
        {
            mLoadComplete = true;
        }
    }

    //--------------------------------------------------------------------------
    private void stopLoadLines()
    {
        // Clearing the file reference makes getMoreLinesToLoad return false, which is how run's
        // loop learns this part is finished; close errors are ignored.
        my_part_load_row_size_array = null;
        if (my_part_load_File != null)
        {
            try
            {
                my_part_load_File.close();
            }
            catch (IOException e)
            {
            }
        }
        my_part_load_File = null;
    }

    //--------------------------------------------------------------------------
    private boolean allocateHeightArray(int array_size)
    {
        if (my_array != null)
        {
            freeHeightArray();
        }
        // Sizes of 0 or above 40,000,000 samples (80 MB of shorts) are refused; the old array was
        // already dropped, so my_array stays null and callers check for that.
        if ( (array_size == 0) || (array_size > 40000000) )
        {
            return false;
        }
        try
        {
            my_array = new short[array_size];
        }
        catch(OutOfMemoryError le)
        {
            VRDebug.logError(8, "Out of memory reading Height Data");
            my_array = null;
        }
        if (my_array == null)
        {
            return false;
        }
        return true;
    }

    //--------------------------------------------------------------------------
    private void freeHeightArray()
    {
        // Only drops this thread's reference; an array already passed to the controller is not
        // touched here.
        my_array = null;
    }
}
