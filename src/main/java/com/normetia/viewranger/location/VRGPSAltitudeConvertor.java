/*
 * Adjusts a GPS altitude by subtracting a height interpolated from a quarter-degree global grid
 * stored in GPSAltitude.DAT. The constructor looks for the file in any app folder and accepts it
 * only at the expected size. When no file is known, the first modifyHeightAt call starts one
 * download per process, and its callback fills in the path later. Lookups cache an 8 by 8 window
 * of grid values, reload it only when a point leaves it, and interpolate bilinearly, returning
 * -32000.0 whenever no window is available.
 */
package com.normetia.viewranger.location;

import com.normetia.viewranger.VRAppFolder;
import com.normetia.viewranger.VRAppFolderManager;
import com.normetia.viewranger.VRVrcFileUtils;
import com.normetia.viewranger.network.file.FileDownloadService;
import com.normetia.viewranger.network.file.models.DownloadEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import rx.Subscriber;

public class VRGPSAltitudeConvertor
{
    private String my_file_path;
    private int my_min_i, my_max_i, my_min_j, my_max_j;
    private double[] my_array;
    
    /**
     * Static and never set back to true, so across all instances at most one download starts per
     * process.
     */
    static boolean canDownloadFile = true;
    
    public VRGPSAltitudeConvertor()
    {
        my_file_path = null;
        my_array = null;
    	String fileSubPath = VRAppFolder.getConfigFileSubPath("GPSAltitude.DAT");

        //check in all app folders
        File file = VRAppFolderManager.getInstance().getExistingFileInAnyFolder(fileSubPath);
        if (file != null) {
            // 2076480 bytes is 721 rows × 1440 columns × 2-byte values, the extent modifyHeightAt
            // reads; files of any other size are deleted.
            if (file.length() == 2076480) {
                my_file_path = file.getAbsolutePath();
            } else {
                file.delete();
            }
        }
    }

    private void downloadFile() {

        canDownloadFile = false;

        VRAppFolderManager.getInstance();
        final VRAppFolder appFolder = VRAppFolderManager.getMainDefault();
        // With no default folder nothing downloads, and because the flag is already false no retry
        // follows.
        if (appFolder == null) {
            return;
        }
        String pathFile = appFolder.getConfigFolderPath() + "/GPSAltitude.DAT";
        FileDownloadService.loadFile("http://maps.example/GPSAltitude.DAT", pathFile).subscribe(new Subscriber<DownloadEvent>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {

            }

            @Override
            public void onNext(DownloadEvent downloadEvent) {
                // Only a finished download is checked; errors are ignored, which leaves the path
                // null and the sentinel in use.
                if (downloadEvent.getEvent() == DownloadEvent.Event.FINISHED) {
                    File file =downloadEvent.getStatus().getFile();
                    if (file != null) {
                        if (file.length() == 2076480) {
                            my_file_path = file.getAbsolutePath();
                        } else {
                            file.delete();
                        }
                    }
                }
            }
        });
    }
    
    public double modifyHeightAt(double lat, double lon, double h) // h is current altitude
    {
        if (my_file_path == null) {
            if (canDownloadFile) {
                canDownloadFile = false;
                downloadFile();
            }

            // Sentinel while no grid file is known; a started download finishes asynchronously.
            return -32000.0;
        }

        // Four cells per degree, with columns from longitude 0 and rows from latitude 90
        // southward: lat 51.5, lon -0.1 gives loni -0.4, i -1, latj 154, j 154.
        double loni = lon * 4.0;
        double latj = (90.0 - lat) * 4.0;
        int i = (int)(Math.floor(loni));
        int j = (int)(Math.floor(latj)); // min of 0

        // Also reloads when i or j is the window's last index, because interpolation needs i+1 and
        // j+1.
        if (my_array == null || j < my_min_j || j >= my_max_j || i < my_min_i || i >= my_max_i) {
            if (my_array == null) {
                my_array = new double[8*8];
            }
            FileChannel file_p = null;
            try {
                file_p = new FileInputStream(new File(my_file_path)).getChannel();
                ByteBuffer buffer = VRVrcFileUtils.allocateBuffer(8);
                // Centres the window on the point; for i -1 it spans columns -5 to 2.
                my_min_i = i - 4;
                my_max_i = my_min_i + 8 - 1;
                my_min_j = j - 4;
                // Clamps rows to 0..720 so the window stays inside the grid.
                if (my_min_j < 0) {
                    my_min_j = 0;
                }
                my_max_j = my_min_j + 8 - 1;
                if (my_max_j > 720) {
                    my_max_j = 720;
                    my_min_j = my_max_j - 8 + 1;
                }
                double[] arr = my_array;
                if (arr != null) 
                    if (file_p != null) {
                    for (int ii = my_min_i; ii <= my_max_i; ii++) {
                        for (int jj = my_min_j; jj <= my_max_j; jj++) {
                            // Column-major window: each column fills 8 consecutive slots, matching
                            // the lookups below.
                            int t = (ii - my_min_i) * 8 + jj - my_min_j;
                            // check / correct bounds of ii
                            int mi = ii;
                            // Wraps across longitude 0, so column -1 reads stored column 1439.
                            if (ii < 0) mi += 1440; else
                            if (ii >= 1440) mi -= 1440;
                            // Each row stores 1440 two-byte values one after another.
                            file_p.position(jj*1440*2 + mi*2);
                            short ss = VRVrcFileUtils.readShort(file_p, buffer);
                            arr[t] = ss;
                        }
                    }
                }
            }
            catch (IOException iox) {
                // A failed read drops the window, so the sentinel is returned and the next call
                // tries again.
                my_array = null;
            }
            finally {
                if (file_p != null) {
                    try {
                        file_p.close();
                    }
                    catch (IOException e) {}
                }
            } 
        }
        double[] arr = my_array;
        if (arr != null) {
            double remx = loni - i;
            double remy = latj - j;
            double one_minus_remx = 1.0 - remx;
            double one_minus_remy = 1.0 - remy;
            int di = i - my_min_i;
            int dj = j - my_min_j;
            double h00 = arr[di*8 + dj];
            double h10 = arr[(di+1)*8 + dj];
            double h01 = arr[di*8 + dj+1];
            double h11 = arr[(di+1)*8 + dj+1];
            // Blends along longitude in both rows, then blends those results along latitude.
            double mid1 = h00*one_minus_remx + h10*remx;
            double mid2 = h01*one_minus_remx + h11*remx;
            double res = one_minus_remy*mid1 + remy*mid2;            
            return h - res;
        }
        else {
            return -32000.0;
        }
    }
}
