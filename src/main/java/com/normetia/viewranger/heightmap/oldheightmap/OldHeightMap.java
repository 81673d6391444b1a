/*
 * Holds the header of one old ".vrh" height file. readHeader reads the file's grid bounds, step
 * and country, and records the file name only once they pass a basic check. OldHeightMapController
 * then uses these fields to pick the best file for an area.
 */
package com.normetia.viewranger.heightmap.oldheightmap;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRVrcFileUtils;
import com.normetia.viewranger.settings.MapSettings;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class OldHeightMap
{
	String my_filename = null;

	int   my_start_x = 0;
	int   my_end_x = 0;
	int   my_start_y = 0;
	int   my_end_y = 0;
	int   my_step = 0;
	int   my_dim_x = 0;

    short my_country = MapSettings.getInstance().getCountry();

	public OldHeightMap(  )
	{
	}

	public boolean									readHeader( String filename )
	{
		if( filename == null )
        {
            VRDebug.logWarning( "Attempt to read null height file." );
            return false;
        }
		// Each instance reads at most one header successfully; after that, further calls return
		// false.
		if( my_filename != null )
        {
            VRDebug.logWarning( "Attempt to read non-matching height file: " + filename + " != " + my_filename );
            return false;
        }
		
		boolean ok = true;

		FileInputStream fileInput = null;
		try {
	        fileInput = new FileInputStream( filename );

	        FileChannel fc = fileInput.getChannel();

	        ByteBuffer readInt = VRVrcFileUtils.allocateBuffer(4);
	        my_start_x = VRVrcFileUtils.readInt(fc, readInt);

	        // Files without the extended header get country 1, replacing the value taken from
	        // MapSettings.
	        my_country = 1; // default for old heightmaps

	        // marker value: extended header with country follows
	        if (my_start_x == -87654321) {
	        	// The int after the marker is read and discarded, then the country short is read,
	        	// then the real start x.
	        	VRVrcFileUtils.readInt(fc, readInt);
	        	my_country = VRVrcFileUtils.readShort(fc, readInt);
	        	my_start_x = VRVrcFileUtils.readInt(fc, readInt);
	        }

	        my_end_x = VRVrcFileUtils.readInt(fc, readInt);
	        my_start_y = VRVrcFileUtils.readInt(fc, readInt);
	        my_end_y = VRVrcFileUtils.readInt(fc, readInt);
	        my_step = VRVrcFileUtils.readInt(fc, readInt);
		} catch( IOException e ) {
            VRDebug.logWarning( "Error reading height file: " + e.toString() );
            ok = false;
		} finally {
			// make sure to close fileInput
			if( fileInput != null ) {
				try {
					fileInput.close();
				} catch( IOException e2 ) {
				}
			}
		}

		// basic check for the height header
		if( ok ) {
			// A non-positive step or reversed bounds rejects the file, which also keeps step
			// usable as a nonzero divisor below.
			if(	(my_step <= 0) ||
				(my_start_x > my_end_x) ||
				(my_start_y > my_end_y) ) {
					ok = false;
			}
		}

		if( ok ) {
			// Counts grid columns including both ends: start 0, end 1000 and step 50 give 21.
			my_dim_x = (my_end_x - my_start_x) / my_step + 1;
	        int my_dim_y = (my_end_y - my_start_y) / my_step;
			this.my_filename = filename;
		}

		return ok;
	}
}
