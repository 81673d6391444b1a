/*
 * Merges nearby compatible premium map files into one new VRC file placed next to the base map.
 * startConsolidateLayer must run first. It collects the union bounds of the qualifying maps, picks
 * an unused file name, checks free space and writes a header whose section pointer table is filled
 * with zeros. doMerge then walks the controller's premium map list again with the same bounds and
 * compatibility tests, appends each map's tiles to the end of the new file and records their
 * positions in my_section_array. Last, the pointer table is overwritten in place, and the
 * controller registers the new map and removes the ones it covers.
 */
package com.normetia.viewranger.map;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRProgressHandler;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.VRVrcFileUtils;
import com.normetia.viewranger.android.VRStringTable;
import com.normetia.viewranger.utils.FileUtils;
import com.normetia.viewranger.utils.TranslationUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

public class VRMapMerger {
	private VRMapController my_controller;
	private VRMapPart my_base_part;
	private VRRectangle my_bounds;
	/**
	 * A square centred on the base map, reaching 12 section sizes from the centre in each
	 * direction. Only maps wholly inside it are merged, and it is used again in doMerge and when
	 * the old maps are removed.
	 */
	private VRRectangle my_maximum_bounds;
	private int my_total_count;
	
	private VRMapPart my_current_part;
	private String my_new_filename;	
	private int my_num_sections_x, my_num_sections_y;
	/**
	 * File offset where the zero-filled pointer table starts, so completeMapAndDeleteOldMaps can
	 * seek back and overwrite it.
	 */
	private int my_section_array_file_loc;
	/**
	 * One entry per merged section, in column-major order (index = x * my_num_sections_y + y).
	 * Zero means no tile; any other value is the file position of that tile's data.
	 */
	private int []my_section_array;
	
	/**
	 * Sections processed so far across all merged maps, reported against my_section_array.length
	 * as the progress total.
	 */
	private int my_count_so_far;

	public VRMapMerger()
	{
		my_controller = null;
		my_base_part = null;
		my_bounds = new VRRectangle();
		my_maximum_bounds = new VRRectangle();
		my_total_count = 0;
		my_new_filename = null;
		my_num_sections_x = 0;
		my_num_sections_y = 0;		
		my_section_array_file_loc = 0;
		my_section_array = null;
	
		my_current_part = null;
		my_count_so_far = 0;
	}
	
	/**
	 * startConsolidateLayer
	 * Given a controller, look at the bounds of all premium maps that can be merged with the base map and lie near it,
	 * find the rectangle which contains them all, choose a file name and write the header of the merged file
	 * 
	 * @param aController The controller object that will be used to find all the premium maps
	 * @param aMergeBase Take this map as the controller for the merge - eg - use the scale, merge limit, etc from this map
	 */
	public boolean startConsolidateLayer(VRMapController aController, VRMapPart aMergeBase) throws IOException
	{		
		FileOutputStream my_file = null;
		boolean result = false;
		my_controller = aController;
		my_base_part = aMergeBase;
		my_current_part = null;
		my_count_so_far = 0;
		
		List<VRMapPart> mapList = aController.getPremiumMapList();
        if(mapList == null)
        	return (false);
		int j;
		VRMapPart map;

	    // Running total of the base file size plus the size of each accepted map, used as the
	    // space estimate checked before writing.
	    long total_bytes = new File(aMergeBase.getFilename()).length();

		// Find the bounding box of all the maps within range
		my_bounds.setRect(aMergeBase.getBounds());
		VRIntegerPoint centerPt = my_bounds.getCenterPoint();
                
		// For example, a section size of 1000 gives dist 12000, so the limit is a 24000-wide
		// square around the centre of the base map's bounds.
		int dist = aMergeBase.getSectionSizeMetres()*12;
        my_maximum_bounds.setRect(centerPt.x - dist, centerPt.y + dist, centerPt.x + dist, centerPt.y - dist);
		
		for (j = 0; j < mapList.size(); j++) {
			map = (VRMapPart) (mapList.get(j));
			if (map == aMergeBase)
				continue;
			if (!aMergeBase.canMerge(map))
				continue;                        
			if (!my_maximum_bounds.containsRect(map.getBounds()))
				continue;
			my_bounds.setToUnionRect(map.getBounds());
			my_total_count++;
		    total_bytes += new File(map.getFilename()).length();
		}
                
		// When no other map qualifies, nothing is written and false is returned.
		if (my_total_count == 0) {
			return (false);
		}
		my_total_count++;     // + one for self

		// Now work out a good file name
		StringBuffer name = new StringBuffer();
		
		String fname = my_base_part.getFilename();
		if (fname == null)
			return (false);
                
                if (name.length() == 0) 
                {
            		// The name prefix is the title's first word. When the title has no space, the
            		// country name from TranslationUtils is used instead, falling back to the
            		// numeric country code when that is null.
            		String mapname = my_base_part.getTitle();
            		int space = mapname.indexOf(' ');
            		if (space > 0) 
                    	name.append(mapname.substring(0, space));
            		else 
            		{     
            			String countryName = TranslationUtils.getNameOfCountry(my_base_part.getCountry());
            			if (countryName != null) 
            				name.append(countryName);
            			else name.append(my_base_part.getCountry());
            		}
            		name.append(' ');
                }
                
                int scale = my_base_part.getScale();
                // For country code 17 only, the stored scale is swapped for a shorter figure in
                // the name: 5120 gives 24, 10240 gives 100 and 81920 gives 500. Any other scale is
                // written as stored.
                if (my_base_part.getCountry() == 17) 
                {
            		if (scale == 5120) scale = 24;            			
            		else if (scale == 10240) scale = 100;
            		else if (scale == 81920) scale = 500;
                }
                name.append(scale);
                name.append(' ');

                name.append(VRStringTable.getString(2));              
                int left = my_bounds.left;
                int right = my_bounds.right;
                int top = my_bounds.top;
                int bottom = my_bounds.bottom;
            
    			if (my_base_part.getCountry() == 17) 
    			{
                	// For country 17 each bound is divided by 524288 before it goes into the name,
                	// with left and right negated. For example, a left of -1048576 becomes 2.
                	// Integer division truncates toward zero.
                	int kmpersquare = 524288;
                	left = -left/kmpersquare;
                	right = -right/kmpersquare;
                	top = top/kmpersquare;
                	bottom = bottom/kmpersquare;
                }
                name.append(left);
                name.append(' ');
                name.append(VRStringTable.getString(3));
                name.append(top);
                name.append(' ');
                name.append(VRStringTable.getString(1));
                name.append(right);
                name.append(' ');
                name.append(VRStringTable.getString(0));
                name.append(bottom);

                StringBuffer fname2 = new StringBuffer();
                // Tries "<dir><name>.VRC", then "<name>_1.VRC", "<name>_2.VRC" and so on until a
                // path that does not exist is found. The directory is everything up to and
                // including the last separator in the base map's file name.
                for (j = 0; ; j++) 
                {
                        // Make sure we don't overwrite an existing map
                	fname2.delete(0, fname2.length());  //empty stringbuffer
                	fname2.append(fname.substring(0,  fname.lastIndexOf(File.separator) + 1));
                	fname2.append(name);
                    if (j != 0)
                    {
                    	fname2.append('_');
                    	fname2.append(j);
                    }
                    fname2.append(".VRC");
                    if (!(new File(fname2.toString())).exists())
                        break;                        
                }
                
                my_new_filename = fname2.toString();

    	        long free_space = FileUtils.getAvailableSpaceOnExternalStorage();
    	        long mbbytes = 1024L*1024L;
    	        // total_bytes is divided by 1024*1024 before the comparison. A shortfall throws
    	        // IOException rather than returning false, so callers must handle both outcomes.
    	        if (free_space < (total_bytes/mbbytes)) {
    	        	throw new IOException("Insufficient Disk Space");
    	        }
    	        
                try
                {
                	my_file = new FileOutputStream(my_new_filename);
                        
                	FileChannel mychannel = my_file.getChannel();
                    ByteBuffer buffer = VRVrcFileUtils.allocateBuffer();
        			
        			// The first int depends on whether the merge base is a JPEG map. The version,
        			// country, two ignored fillers and a fixed short follow it.
        			VRVrcFileUtils.writeInt(mychannel, buffer, aMergeBase.my_is_jpg?30303030:3022718);
        	        
                	short version = (short) 4;
                        
                	VRVrcFileUtils.writeShort(mychannel, buffer, version);
        	        VRVrcFileUtils.writeShort(mychannel, buffer, my_base_part.getCountry());
        	        VRVrcFileUtils.writeShort(mychannel, buffer, (short) 0);	        	// filler: ignored
        	        VRVrcFileUtils.writeShort(mychannel, buffer, (short) 0);	        	// filler: ignored
        	        VRVrcFileUtils.writeShort(mychannel, buffer, (short) 2319);
        	        int serialNum = my_base_part.mSerialNumberPrefix;        			
        			VRVrcFileUtils.writeInt(mychannel, buffer, serialNum);
        	        //VERSION 4:
        	        int extra_strings = 3;
        			if (my_base_part.getProductName() != null) 
        				extra_strings = 4;
        			if (my_base_part.my_tied_imei != null)
        				extra_strings = 6;
        			if (my_base_part.getScaleLabel() != null) 
        				extra_strings = 7;
        				
        			// The extra zero int is present only for IMEI-tied maps and sits before the
        			// string count.
        			if (my_base_part.my_tied_imei != null)
        				VRVrcFileUtils.writeInt(mychannel, buffer, 0);
                    VRVrcFileUtils.writeInt(mychannel, buffer, extra_strings);
                        
                    VRVrcFileUtils.writeString(mychannel, buffer, name.toString());
                    VRVrcFileUtils.writeString(mychannel, buffer, my_base_part.getCopyright());
                    VRVrcFileUtils.writeString(mychannel, buffer, my_base_part.getLicense());
                    if (extra_strings >= 4)
                            VRVrcFileUtils.writeString(mychannel, buffer, my_base_part.getProductName());
                    if (extra_strings >= 5)
                            VRVrcFileUtils.writeString(mychannel, buffer, "");
                    if (extra_strings >= 6)
                            VRVrcFileUtils.writeString(mychannel, buffer, my_base_part.my_tied_imei);
             	    if (extra_strings >= 7)
                            VRVrcFileUtils.writeString(mychannel, buffer, my_base_part.getScaleLabel());
                    // End Version 4
                        
                    VRVrcFileUtils.writeInt(mychannel, buffer, (int) (my_bounds.left));
                    // Bounds are stored in the order left, bottom, right, top. The scale is then
                    // stored multiplied by 1000.
                    VRVrcFileUtils.writeInt(mychannel, buffer, (int) (my_bounds.bottom));
                    VRVrcFileUtils.writeInt(mychannel, buffer, (int) (my_bounds.right));
                    VRVrcFileUtils.writeInt(mychannel, buffer, (int) (my_bounds.top));
                    VRVrcFileUtils.writeInt(mychannel, buffer, (int) (my_base_part.getScale() * 1000));
                    VRVrcFileUtils.writeInt(mychannel, buffer, (int) (my_base_part.my_section_size));
                    VRVrcFileUtils.writeInt(mychannel, buffer, (int) (my_base_part.my_tile_size));
                    VRVrcFileUtils.writeInt(mychannel, buffer, (int) (my_base_part.my_number_layers));
                    // The checksum mixes the serial number with the right and top bounds. For a
                    // tied map, each non-dash IMEI character then adds its char code times
                    // (position + 27), so the first character counts 27 times.
                    int checksum = ((7 * serialNum) + 20871 + (my_bounds.right) + (8*2) - (my_bounds.top)) % 923456;
                    if (my_base_part.my_tied_imei != null) 
                    	for (j = 0; j < my_base_part.my_tied_imei.length(); j++)
                    		if (my_base_part.my_tied_imei.charAt(j) != '-')
                    			checksum += ((my_base_part.my_tied_imei.charAt(j) * (j + 27))); 
                    VRVrcFileUtils.writeInt(mychannel, buffer, checksum);

                    // Grid dimensions come from the merged bounds converted to pixels with the
                    // base map's conversion, divided by the section size and truncated.
                    my_num_sections_x = my_base_part.convertMetresToPixels(my_bounds.width()) / my_base_part.my_section_size;
                    my_num_sections_y = my_base_part.convertMetresToPixels(my_bounds.height()) / my_base_part.my_section_size;
                    VRVrcFileUtils.writeInt(mychannel, buffer, (int) (my_num_sections_x));
                    VRVrcFileUtils.writeInt(mychannel, buffer, (int) (my_num_sections_y));
                    // need to fill the pointers with 0 which will be updated at end
                    my_section_array_file_loc = (int) mychannel.position();
                    int num_sections = my_num_sections_x * my_num_sections_y;


                    my_section_array = new int[num_sections];
                                                
                    for (j = 0; j < num_sections; j++) 
                    {
                    	my_section_array[j] = 0;		// no layers
                        VRVrcFileUtils.writeInt(mychannel, buffer, my_section_array[j]);
                    }

                    // After the pointer table come the layer count, then one byte per layer (1 if
                    // used, 0 if not), then the bounds rectangle.
                    VRVrcFileUtils.writeInt(mychannel, buffer, (int) (my_base_part.my_number_layers));

                    for (j = 0; j < my_base_part.my_number_layers; j++) 
                    {
                        VRVrcFileUtils.writeByte(mychannel, buffer, (byte) (my_base_part.my_layers_used[j] ? 1 : 0));
                    }
        		    // Write out the map bounds
                    VRVrcFileUtils.writeRectangle(mychannel, buffer, my_bounds);
                    result = true;
                } 
                catch (IOException e) 
                {
                	VRDebug.logWarning("Error initialising map merge: " + e.toString());
                	result = false;
                }
                finally
                {
                	// A failure to close is only logged and leaves result unchanged.
                	if (my_file != null)
                	{
                    	try {    			
             			   my_file.close();
             		    } catch (IOException e) {
             		    	VRDebug.logWarning("Error closing file during init of map merge: " + e.toString());                    			
             		    }
                	}
                } 
       	return (result);
	}
	
	/**
	 * doMerge
	 * Carry out the merging operation for all the map layers the merge was ordered for
	 */
	public void doMerge(VRProgressHandler pHandler)
	{
		int j;
		// Must follow a successful startConsolidateLayer, because it uses my_section_array,
		// my_new_filename and my_maximum_bounds from that call.
		List<VRMapPart> aMapList = my_controller.getPremiumMapList();
		boolean ok = true;
		pHandler.reportProgress(0, my_section_array.length);
		// The loop stops after the first map whose copy returns false. The pointer table is still
		// completed with whatever positions were recorded.
		for (j = 0; ok && j < aMapList.size(); j++) {
			my_current_part = (VRMapPart) (aMapList.get(j));
			// Same filters as in startConsolidateLayer, except that the base part is not skipped
			// by identity here. Whether the base part's tiles are copied therefore depends only on
			// canMerge and the bounds test.
			if (!my_current_part.canMerge(my_base_part))
				continue;
	        if (!my_maximum_bounds.containsRect(my_current_part.getBounds())) 
                {
                    continue;
                }
			ok = writeNextTile(pHandler);
		}
		completeMapAndDeleteOldMaps();
	}
	
	/**
	 * Copies each present section of my_current_part to the end of the new file, translating its
	 * grid position into the merged grid.
	 */
	private boolean writeNextTile(VRProgressHandler pHandler)
    {
        if (my_current_part == null)
            return (false);
        RandomAccessFile in1 = null;
        RandomAccessFile out = null;
        boolean result = false;
        try
        {
            in1 = new RandomAccessFile(my_current_part.getFilename(), "r");

            try
            {
                out = new RandomAccessFile(my_new_filename, "rw");

                ByteBuffer buffer = VRVrcFileUtils.allocateBuffer();

                // Source sections are also column-major: k = x * rows + y, where a pointer of zero
                // or less means the section is empty.
                int count = my_current_part.my_num_sections_x * my_current_part.my_num_sections_y;
                for (int k = 0; k < count; k++)
                {
                    if (my_current_part.my_section_pointers[k] > 0)
                    {
                        // For example, with 4 source rows, k = 9 gives i = 2 and j = 1. If the
                        // part's left edge lies 2 sections right of the merged left edge and its
                        // top matches, i becomes 4 and offset = 4 * my_num_sections_y + 1.
                        int i = k / my_current_part.my_num_sections_y;
                        int j = k % my_current_part.my_num_sections_y;
                        i += my_current_part.convertMetresToPixels(my_current_part.getBounds().left - my_bounds.left) / my_base_part.my_section_size;
                        j += my_current_part.convertMetresToPixels(my_current_part.getBounds().top - my_bounds.top) / my_base_part.my_section_size;
                        int offset = i * my_num_sections_y + j;
                        in1.seek(my_current_part.my_section_pointers[k]);
                        // Each tile is appended at the current end of the file, and its start
                        // position becomes the pointer stored for its merged section.
                        out.seek(out.length());
                        int posn = (int)out.getFilePointer();
                        result = my_current_part.reWriteTileWithBase(out.getChannel(), in1.getChannel(), buffer, posn);
                        // On a failed copy, the section's pointer is not recorded and the
                        // remaining sections of this part are skipped.
                        if (!result)
                            break;
                        my_section_array[offset] = posn;
                    }
                    // Progress advances for every source section, empty or not.
                    pHandler.reportProgress(++my_count_so_far, my_section_array.length);
                }
            }
            catch (Exception e)
            {
            	result = false;
            	VRDebug.logWarning("Error writing tile " + my_current_part.getTitle() + ": " + e.toString());
            }
            finally
            {
                try
                {
                    if (in1 != null)
                    	in1.close();
                    if (out != null)
                    	out.close();
                }
                catch (IOException er)
                {
                	VRDebug.logWarning("Error closing files after writing tile " + my_current_part.getTitle() + ": " + er.toString());
                }
            }
        }
        catch (Exception e)
        {
        	VRDebug.logWarning("Error writing tile " + my_current_part.getTitle() + ": " + e.toString());
        } 
        // Holds the result of the last tile copied, so a part with no present sections returns
        // false and ends doMerge's loop.
        return (result);
    }

	/**
	 * Writes the final pointer table and, only if that succeeds, hands the new file to the
	 * controller.
	 */
	private void completeMapAndDeleteOldMaps()
	{
        boolean complete = false;
        if (my_section_array != null)
        {
            int num_sections = my_num_sections_x * my_num_sections_y;

            // Evade certain jailbreaks...
            if (my_base_part.my_tied_imei != null) 
            {
                int tlen = my_base_part.my_tied_imei.length();
                for (int j = 0; j < num_sections; j++) 
                {
                	int offset = j % tlen;
                    my_section_array[j] += (my_base_part.my_tied_imei.charAt(offset) * 100);
                }
            }

        	RandomAccessFile my_file = null;

        	try
            {
                my_file = new RandomAccessFile(my_new_filename, "rw");
                FileChannel mychannel = my_file.getChannel();
                    
                ByteBuffer buffer = VRVrcFileUtils.allocateBuffer();            			

                // Seeks back to the table offset recorded while the header was written, replacing
                // the zero placeholders.
                mychannel.position(my_section_array_file_loc);                
                for (int j = 0; j < num_sections; j++) 
                	VRVrcFileUtils.writeInt(mychannel, buffer, my_section_array[j]);
                complete = true;
            }
            catch (IOException e)
            {
            	VRDebug.logWarning("Error completing map merge: " + e.toString());
            }
            finally
            {
            	if (my_file != null)
            	{
            		try {    			
            			my_file.close();
            		} catch (IOException e) {
            			VRDebug.logWarning("Error closing file during completion of map merge: " + e.toString());                			
            		}
            	}
            }
        }
        // Only after the table is written: pending load requests are cleared, the new file is
        // registered, and maps matching it within the maximum bounds are removed.
        if (complete) 
        {
            my_controller.clearLoadRequestStack();
            VRMapPart map = my_controller.addedMap(my_new_filename);
            my_controller.removeMapsMatching(map, my_maximum_bounds);
        }
	}
}
