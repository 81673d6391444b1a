package com.normetia.viewranger.location;

import com.normetia.viewranger.VRVrcFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public abstract class GPSAltitudeCorrection {
	// The correction file is a grid of shorts in quarter-degree steps.
	// Each line holds 1440 values, one per quarter degree of longitude;
	// lines run in quarter degrees of latitude from the north pole (line 0) to the south pole (line 720).

	protected String my_file_path = null;
	private double my_array[] = null;
	private int my_min_i,my_min_j,my_max_i,my_max_j;
	
	static boolean canDownloadFile = true;

	public double correctAltitude(double latitude, double longitude, double altitude) {
		// Only an 8x8 block of the grid around the requested position is held in memory.

		if (null == my_file_path) {
			// The static flag allows one download attempt per process. Until the path is set,
			// altitude is returned unchanged.
			if (canDownloadFile == true) {
				canDownloadFile = false;
				downloadFile();
			}
			return altitude;
		}
        // Both axes are scaled to quarter degrees, with lines counted down from 90 north. Latitude
        // 51.5 and longitude -0.12 give j = 154 and i = -1.
        double long_in_half_degs = longitude * 4;
        double lat_in_eighth_degs = (90.0-latitude) * 4;
        // Get coordinates rounded down to nearest point
        int i = (int)Math.floor(long_in_half_degs);
        int j = (int) Math.floor(lat_in_eighth_degs);

        // Reload the block if the position lies outside the one held in memory
        if (null == my_array || lat_in_eighth_degs < my_min_j || lat_in_eighth_degs >= my_max_j
                || long_in_half_degs < my_min_i || long_in_half_degs >= my_max_i) {
            if (null == my_array) {
                my_array = new double[8 * 8];
            }
            FileChannel file_channel = null;
            try {
                try {
                    file_channel = new FileInputStream(new File(my_file_path)).getChannel();

                    final int MAX_I = 8;
                    final int MAX_J = 8;
                    ByteBuffer shortbuf = VRVrcFileUtils.allocateBuffer(8);

                    // Columns wrap around; they are mapped into the file's 1440 columns when read.
                    my_min_i = i - MAX_I / 2;
                    my_max_i = my_min_i + MAX_I - 1;

                    // Lines are clamped to the file's latitude range.
                    my_min_j = j - MAX_J / 2;
                    if (my_min_j < 0) my_min_j = 0;
                    my_max_j = my_min_j + MAX_J - 1;
                    if (my_max_j > 720) {
                        my_max_j = 720;
                        my_min_j = my_max_j - MAX_J + 1;
                    }

                    // Work through vertical lines. This reads vertical lines along my_array.
                    if (my_array != null && file_channel != null) {
                        for (int col = my_min_i; col <= my_max_i; col++) {
                            for (int line = my_min_j; line <= my_max_j; line++) {
                                int array_index = (col - my_min_i) * MAX_J + (line - my_min_j);
                                int actual_col = col;
                                // Column -1 reads column 1439, and column 1440 reads column 0.
                                if (actual_col >= 1440) actual_col -= 1440;
                                else if (actual_col < 0) actual_col += 1440;
                                long file_index = line * 1440*2 + actual_col * 2;
                                file_channel.position(file_index);
                                my_array[array_index] = VRVrcFileUtils.readShort(file_channel, shortbuf);
                            }
                        }
                    }

                } catch (IOException e) {
                    // A read failure clears the block, so NaN is returned and the next call
                    // reloads.
                    my_array = null;
                }

            } finally {
                if (null != file_channel) {
                    try {
                        file_channel.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        if (null != my_array) {
            // do linear interpolation on square
            double long_offset = long_in_half_degs - i;
            double lat_offset = lat_in_eighth_degs - j;
            double a = 1.0 - long_offset;
            double b = 1.0 - lat_offset;

            int idx = (i - my_min_i);
            int jdx = (j - my_min_j);
            idx *= 8;
            idx += jdx;

            // The index is the column offset times 8 plus the line offset. A position that falls
            // outside the block gives NaN.
            if (idx >= 0 && idx < my_array.length) {
                // For bilinear interpolation, a and long_offset weight columns i and i+1, and b
                // and lat_offset weight lines j and j+1. The interpolated value is subtracted from
                // the altitude.
                double alt2000 = a * my_array[idx] + long_offset * my_array[idx + 8];
                double alt3400 = a * my_array[idx + 1] + long_offset * my_array[idx + 8 + 1];
                altitude -= b * alt2000 + lat_offset * alt3400;
            } else {
                altitude = Double.NaN;
            }
        } else {
            altitude = Double.NaN;
        }
		return altitude;
	}

	protected abstract void downloadFile();
}
