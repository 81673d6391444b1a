/*
 * Keeps a lazily built list of height file headers and one in-memory height grid covering the area
 * around the current view or position, and answers height queries from either. loadIfNeeded picks
 * a grid step from the headers and snaps the wanted area to it. When the held grid no longer fits,
 * it drops the grid and passes the area to the loader thread through requestLoad; a new grid is
 * installed through setHeightData, which notifies the observable. calculateHeight interpolates
 * within the held grid, while getHeightFromFile reads single points straight from the files. The
 * grid and its bounds are read and replaced under the controller's lock, so calculateHeight sees a
 * grid together with its own bounds.
 */
package com.normetia.viewranger.map;

import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.util.VRRectangle;
import com.normetia.viewranger.VRAppFolder;
import com.normetia.viewranger.VRAppFolderManager;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.VRVrcFileUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Vector;

import rx.subjects.PublishSubject;

public class VRHeightMapController {
    /**
     * Shared instance, created on the first getHeightMapController call and cleared by
     * destroyInstance.
     */
    private static VRHeightMapController mInstance = null;
    /**
     * Emits one null item each time setHeightData installs a grid.
     */
    private PublishSubject<Void> mHeightLoadFinishedObservable = PublishSubject.create();

    /**
     * Held grid stored column by column: the value for column ix and row iy is at ix * my_dim_y +
     * iy. It is null while no grid is held or a reload is pending.
     */
    private short my_array[] = null;
    /**
     * Null means the files have not been scanned yet; several methods rescan when they find it
     * null.
     */
    private Vector<VRHeightMap> my_list = null;
    private int my_start_x = 0;
    private int my_end_x = 0;
    private int my_start_y = 0;
    private int my_end_y = 0;
    private int my_step = 0;
    private int my_dim_x = 0;
    private int my_dim_y = 0;
    private VRHeightMapLoadThread mHeightLoadThread = new VRHeightMapLoadThread(this);

    /**
     * The loader thread starts here, so each controller built after destroyInstance gets its own
     * running thread.
     */
    private VRHeightMapController() {
        mHeightLoadThread.start();
    }

    public static VRHeightMapController getHeightMapController() {
        if (mInstance == null) {
            mInstance = new VRHeightMapController();
        }
        return mInstance;
    }

    /**
     * Clears the thread's running flag and drops the references, so the next
     * getHeightMapController call builds a fresh controller and thread.
     */
    public static void destroyInstance() {
        if (mInstance != null) {
            mInstance.mHeightLoadThread.setRunning(false);
            mInstance.mHeightLoadThread = null;
            mInstance.my_list = null;
        }
        mInstance = null;
    }

    public PublishSubject<Void> getHeightLoadFinishedObservable() {
        return mHeightLoadFinishedObservable;
    }

    /**
     * Makes the next list, availability or step lookup rescan the height files.
     */
    public void resetData() {
        my_list = null;
    }

    Vector<VRHeightMap> getList() {
        if (my_list == null) {
            readHeightFileHeaders();
        }
        return my_list;
    }

    /**
     * Adds one VRHeightMap for each .vrh file outside the excluded subfolders whose header passes
     * readHeader; files with bad headers are skipped without notice. Returns how many were added.
     */
    private int readHeightFileHeaders() {
        Vector<VRHeightMap> list = my_list;
        if (list == null) {
            list = new Vector<>();
            my_list = list;
        }
        File[] files = VRAppFolderManager.findAllFilesOfType(".vrh", VRAppFolder.subpathsToExcludeForPremiumMapFiles());
        int count = 0;
        for (int i = 0; i < files.length; i++) {
            VRHeightMap map = new VRHeightMap();
            String file = files[i].getAbsolutePath();
            if (map.readHeader(file)) {
                list.add(map);
                count++;
            }
        }
        return count;
    }

    /**
     * Bilinearly interpolates the held grid at (x, y). Returns -32000.0 outside the held bounds,
     * when no grid is held, or when any of the four surrounding values is -32000. Example: start
     * (0,0), step 10 and my_dim_y 5 put the point (25, 13) in column 2 and row 1, giving index21
     * 11 and index22 16, with fractions 0.5 and 0.3.
     */
    public synchronized double calculateHeight(double x, double y) {
        double interpolated_height = -32000.0;
        int index_x1;
        int index_y1;
        if (x >= ((double) my_start_x) && y >= ((double) my_start_y) && x <= ((double) my_end_x) && y <= ((double) my_end_y) && my_array != null) {
            double fx1;
            double fy1;
            double x_rel = x - ((double) my_start_x);
            double y_rel = y - ((double) my_start_y);
            // Floor followed by integer division gives the column and row of the cell that holds
            // the point.
            int x_ar = ((int) Math.floor(x_rel)) / my_step;
            int y_ar = ((int) Math.floor(y_rel)) / my_step;
            int index21 = (my_dim_y * x_ar) + y_ar;
            int index22 = index21 + my_dim_y;
            double y1 = ((double) my_array[index21]);
            // On the last column or row the neighbour index is reused instead of stepping past the
            // grid, because x == end_x or y == end_y leaves no next column or row.
            if (x == ((double) my_end_x)) {
                fy1 = y1;
            } else {
                fy1 = (double) my_array[index22];
            }
            if (y == ((double) my_end_y)) {
                index_y1 = index21;
            } else {
                index_y1 = index21 + 1;
            }
            double y2 = (double) my_array[index_y1];
            if (x == ((double) my_end_x)) {
                index_x1 = index_y1;
            } else if (y == ((double) my_end_y)) {
                index_x1 = index22;
            } else {
                index_x1 = index22 + 1;
            }
            double x2 = (double) my_array[index_x1];
            // y1 is the (column, row) value, fy1 the next column, y2 the next row and x2 the
            // diagonal neighbour.
            if (!(y1 == -32000.0 || y2 == -32000.0 || fy1 == -32000.0 || x2 == -32000.0)) {
                double x_frac = (x_rel / ((double) my_step)) - ((double) x_ar);
                double y_frac = (y_rel / ((double) my_step)) - ((double) y_ar);
                if (x_frac == 0.0) {
                    fx1 = y1;
                } else {
                    // Interpolates along x on the lower row, then on the upper row (reusing fy1),
                    // then blends the two rows by y_frac. With y_frac 0.3 the lower row weighs
                    // 0.7.
                    fx1 = (y1 * (1.0 - x_frac)) + (fy1 * x_frac);
                }
                if (x_frac == 0.0) {
                    fy1 = y2;
                } else {
                    fy1 = (y2 * (1.0 - x_frac)) + (x2 * x_frac);
                }
                if (y_frac != 0.0) {
                    fx1 = (fy1 * y_frac) + (fx1 * (1.0 - y_frac));
                }
                // Stored values are divided by 3, the same as in readHeightFromMap.
                interpolated_height = fx1 / 3.0;
            }
        }
        return interpolated_height;
    }

    /**
     * Returns true only when it has just asked the loader thread for a new grid. It returns false
     * when there are no height files, no file of the document's country overlaps the bordered
     * area, or the held grid still fits.
     */
    public boolean loadIfNeeded(double pix_size, boolean my_map_mode, int current_scale, VRRectangle visible_area, int max_visible_distance, VRIntegerPoint pos) {
        boolean needs_to_load = false;
        Vector<VRHeightMap> list = getList();
        if (list != null && list.size() != 0) {
            VRMapDocument map_doc = VRMapDocument.getDocument();
            // The bordered area decides what to request and whether it matches the held grid. The
            // unbordered area decides coverage, so a grid is replaced only when the plainly needed
            // area leaves it, and the replacement carries the margin.
            VRRectangle load_area = getDataLoadArea(true, pix_size, my_map_mode, current_scale, visible_area, max_visible_distance, pos);
            int step = chooseStepSize(map_doc.getCountry(), load_area);
            if (step == 0) {
                needs_to_load = false;
            } else {
                // Snaps each edge to a multiple of step: with step 50, 1234 becomes 1200. Integer
                // division truncates toward zero, so -1234 becomes -1200.
                int nl = (load_area.left / step) * step;
                int nt = (load_area.top / step) * step;
                int nr = (load_area.right / step) * step;
                int nb = (load_area.bottom / step) * step;
                if (matchesCurrentArea(nt, nl, nb, nr)) {
                    needs_to_load = false;
                } else {
                    VRRectangle area = getDataLoadArea(false, pix_size, my_map_mode, current_scale, visible_area, max_visible_distance, pos);
                    needs_to_load = needsReload(area, my_map_mode, nt, nl, nb, nr, step);
                }
                if (needs_to_load) {
                    if (step == 0) {
                        needs_to_load = false;
                    } else {
                        // Dropping the old grid first makes calculateHeight return -32000 until
                        // the new grid is installed.
                        releaseHeightArray();
                        mHeightLoadThread.requestLoad(nl, nt, nr - nl, nb - nt, step);
                    }
                }
            }
        }
        return needs_to_load;
    }

    private synchronized void releaseHeightArray() {
        my_array = null;
    }

    /**
     * Requires a held grid, so equal bounds without a grid never count as a match.
     */
    private synchronized boolean matchesCurrentArea(int nt, int nl, int nb, int nr) {
        return my_array != null && nl == my_start_x && nr == my_end_x && nt == my_start_y && nb == my_end_y;
    }

    /**
     * Reloads when the unbordered area is not inside the held bounds. Outside map mode it also
     * reloads when the snapped width or height differs from the held one by more than two steps;
     * with step 50, a change of 150 reloads.
     */
    private synchronized boolean needsReload(VRRectangle area, boolean my_map_mode, int nt, int nl, int nb, int nr, int step) {
        boolean needs_to_load;
        if (area.left >= my_start_x && area.right <= my_end_x && area.top >= my_start_y && area.bottom <= my_end_y) {
            needs_to_load = false;
        } else {
            needs_to_load = true;
        }
        if (!needs_to_load && !my_map_mode) {
            int dw = (nr - nl) - (my_end_x - my_start_x);
            int dh = (nb - nt) - (my_end_y - my_start_y);
            if (Math.abs(dw) > step * 2 || Math.abs(dh) > step * 2) {
                needs_to_load = true;
            }
        }
        return needs_to_load;
    }

    /**
     * Installs the grid and its geometry in one locked step, then notifies. dim_x * dim_y must not
     * exceed the buffer length, or calculateHeight indexes past it.
     */
    public synchronized void setHeightData(short[] heightBuffer, int start_x, int start_y, int end_x, int end_y, int step, int dim_x, int dim_y) {
        my_array = heightBuffer;
        my_start_x = start_x;
        my_start_y = start_y;
        my_end_x = end_x;
        my_end_y = end_y;
        my_step = step;
        my_dim_x = dim_x;
        my_dim_y = dim_y;
        mHeightLoadFinishedObservable.onNext(null);
    }

    /**
     * Synchronous counterpart that widens the snapped area by one step on each side: with step 50,
     * left 1234 gives 1150 and right 1299 gives 1300. Returns 1 when the held bounds already cover
     * that area and the thread's load result otherwise. Returns 0 when the scanned list is empty
     * or no step fits; a null list does not stop it, because chooseStepSize scans the files.
     */
    public int loadNowForAreaIfNeeded(VRRectangle rect) {
        int i = 0;
        if (my_list == null || my_list.size() != 0) {
            int step = chooseStepSize(VRMapDocument.getDocument().getCountry(), rect);
            if (step != 0) {
                int nl = ((rect.left / step) - 1) * step;
                int nt = ((rect.top / step) - 1) * step;
                int nr = ((rect.right / step) + 1) * step;
                int nb = ((rect.bottom / step) + 1) * step;
                if (nl >= my_start_x && nr <= my_end_x && nt >= my_start_y && nb <= my_end_y) {
                    return 1;
                }
                return mHeightLoadThread.load(nl, nt, nr - nl, nb - nt, step);
            }
        }
        return 0;
    }

    public boolean isHeightDataAvailable() {
        if (my_list == null) {
            readHeightFileHeaders();
        }
        if (my_list == null || my_list.size() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * True when any file of the given country has bounds intersecting bounds; scans the files
     * first if the list is null.
     */
    public boolean isHeightDataAvailable(short country, VRRectangle bounds) {
        if (my_list == null) {
            readHeightFileHeaders();
        }
        VRRectangle map_rect = new VRRectangle();
        for (int i = 0; i < my_list.size(); i++) {
            VRHeightMap map = my_list.elementAt(i);
            if (map.my_country == country) {
                map_rect.setRect(map.my_start_x, map.my_end_y, map.my_end_x, map.my_start_y);
                if (map_rect.intersects(bounds)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the step of the same-country file whose overlap with rect has the largest area, with
     * ties going to the finer step, or 0 when none overlaps. The first overlapping file is always
     * taken, because best_step starts at 0.
     */
    private int chooseStepSize(short country, VRRectangle rect) {
        int best_step = 0;
        if (my_list == null) {
            readHeightFileHeaders();
        }
        Vector<VRHeightMap> list = my_list;
        if (list != null) {
            double best_area = 0.0;
            VRRectangle intersect_rect = new VRRectangle();
            VRRectangle map_rect = new VRRectangle();
            for (int i = 0; i < list.size(); i++) {
                VRHeightMap map = list.elementAt(i);
                if (map.my_country == country) {
                    map_rect.setRect(map.my_start_x, map.my_end_y, map.my_end_x, map.my_start_y);
                    if (intersect_rect.setToIntersectRect(map_rect, rect)) {
                        double area = intersect_rect.getArea();
                        if (best_step == 0 || area > best_area || (area == best_area && map.my_step < best_step)) {
                            best_area = area;
                            best_step = map.my_step;
                        }
                    }
                }
            }
        }
        return best_step;
    }

    /**
     * Reads the stored value for the grid point nearest (x, y) straight from the map's file and
     * divides it by 3. Returns -32000 when the point is off the grid, not found or unreadable; the
     * file is opened and closed on each call.
     */
    private double readHeightFromMap(int x, int y, VRHeightMap map) {
        double h = -32000.0;
        int step = map.my_step;
        int map_start_x = map.my_start_x;
        int map_start_y = map.my_start_y;
        // Rounds to the nearest column: with step 50, an offset of 130 gives 2 and a remainder of
        // 30, which exceeds 25, so 3. A remainder of exactly 25 stays at 2, and rounding never
        // moves past the last column.
        int ix = (x - map_start_x) / step;
        if ((x - map_start_x) % step > step / 2 && ix < map.my_dim_x - 1) {
            ix++;
        }
        if (ix < 0 || ix >= map.my_dim_x) {
            h = -32000.0;
        } else {
            int iy = (y - map_start_y) / step;
            if ((y - map_start_y) % step > step / 2 && iy < map.my_dim_y - 1) {
                iy++;
            }
            if (iy < 0 || iy >= map.my_dim_y) {
                h = -32000.0;
            } else {
                RandomAccessFile rFile = null;
                boolean found_point = false;
                try {
                    rFile = new RandomAccessFile(map.my_filename, "r");
                    FileChannel fileChannel = rFile.getChannel();
                    ByteBuffer bb = VRVrcFileUtils.allocateBuffer(4);
                    int start_x = VRVrcFileUtils.readInt(fileChannel, bb);
                    // skip the rest of the header
                    if (start_x == -87654321) {
                        // The marker form is the marker, an unused int, a short country and five
                        // ints, 30 bytes, so 26 more follow the first int. The plain form is five
                        // ints, 20 bytes, so 16 more follow.
                        fileChannel.position(fileChannel.position() + 26);
                    } else {
                        fileChannel.position(fileChannel.position() + 16);
                    }
                    // A table of 4-byte column start offsets follows the header. ((ix*4)*8)/8
                    // equals ix*4, so column 3 lies 12 bytes into the table.
                    fileChannel.position((((ix * 4) * 8) / 8) + fileChannel.position());
                    int line_start = VRVrcFileUtils.readInt(fileChannel, bb);
                    if (ix < map.my_dim_x - 1) {
                        VRVrcFileUtils.readInt(fileChannel, bb);
                    }
                    // The table entry is an absolute file position.
                    fileChannel.position(line_start);
                    int i = 0;
                    // Walks the column's entries from row 0, with i as the first row the next
                    // entry covers, until an entry covers iy.
                    while (true) {
                        if (i <= iy) {
                            short val = VRVrcFileUtils.readShort(fileChannel, bb);
                            // run-length encoded values
                            if (val == -30500 || val == -30600) {
                                // A marker is followed by an int run length. -30500 then carries a
                                // short value, while -30600 carries none and its run reads as 0. A
                                // run at row 2 with length 5 covers rows 2 to 6.
                                int run_len = VRVrcFileUtils.readInt(fileChannel, bb);
                                short run_val = (short) 0;
                                if (val != -30600) {
                                    run_val = VRVrcFileUtils.readShort(fileChannel, bb);
                                }
                                if (i + run_len - 1 >= iy) {
                                    found_point = true;
                                    h = (double) run_val;
                                    if (rFile != null) {
                                        try {
                                            rFile.close();
                                            break;
                                        } catch (IOException e) {
                                            break;
                                        }
                                    }
                                } else {
                                    // Skips past the run: i becomes i + run_len.
                                    i += (run_len - 1) + 1;
                                }
                            } else if (i == iy) {
                                found_point = true;
                                h = (double) val;
                                if (rFile != null) {
                                    try {
                                        rFile.close();
                                        break;
                                    } catch (IOException e2) {
                                        break;
                                    }
                                }
                            } else {
                                i++;
                            }
                        } else {
                            if (rFile != null) {
                                try {
                                    rFile.close();
                                } catch (IOException e6) {
                                }
                            }
                            break;
                        }
                    }
                } catch (IOException e3) {
                    found_point = false;
                    h = -32000.0;
                    if (rFile != null) {
                        try {
                            rFile.close();
                        } catch (IOException e4) {
                        }
                    }
                } catch (Throwable th) {
                    if (rFile != null) {
                        try {
                            rFile.close();
                        } catch (IOException e5) {
                        }
                    }
                    throw th;
                }
                // Only real values are divided, so -32000 keeps its meaning for callers.
                if (found_point) {
                    if (h != -32000.0) {
                        h /= 3.0;
                    }
                }
            }
        }
        return h;
    }

    /**
     * Tries, in list order, each header of the document's country whose inclusive bounds contain
     * the point, and returns the first value other than -32000. Unlike the other lookups it does
     * not scan when the list is null; it returns -32000.
     */
    public double getHeightFromFile(int x, int y) {
        double h = -32000.0;
        Vector<VRHeightMap> list = my_list;
        if (list == null) {
            return -32000.0;
        }
        short country = VRMapDocument.getDocument().getCountry();
        for (int i = 0; i < list.size(); i++) {
            VRHeightMap map = list.elementAt(i);
            if (country == map.my_country && x >= map.my_start_x && x <= map.my_end_x && y >= map.my_start_y && y <= map.my_end_y) {
                h = readHeightFromMap(x, y, map);
                if (h != -32000.0) {
                    return h;
                }
            }
        }
        return h;
    }

    /**
     * Returns the area to hold heights for, or a default rectangle when nothing should be loaded.
     * In map mode the half width is min(5000 / pix_size, 6 × visible half width), plus
     * getHeightDataMaxLoadRadius when with_border. Pix_size 10 and width 400 give min(500, 1200) =
     * 500, plus 3240 = 3740, so inflateRect receives 3540. Otherwise the area is a square around
     * pos with half side max_visible_distance plus any border.
     */
    private VRRectangle getDataLoadArea(boolean with_border, double pix_size, boolean my_map_mode, int current_scale, VRRectangle visible_area, int max_visible_distance, VRIntegerPoint pos) {
        VRRectangle rect = new VRRectangle();
        if (my_map_mode) {
            int tolerance = 2000;
            if (pix_size != 0.0) {
                tolerance = (int) (((double) 2000) / pix_size);
            }
            // Beyond a scale of 2000 / pix_size (2000 when pix_size is 0), and with no single set
            // shown, nothing is loaded.
            if (current_scale > tolerance && VRMapDocument.getDocument().getShownSingleSet() == null) {
                return rect;
            }
            rect.setRect(visible_area);
            int max_radius = 5000;
            if (pix_size != 0.0) {
                max_radius = (int) (((double) 5000) / pix_size);
            }
            int rect_radius = rect.width() / 2;
            int radius = Math.min(max_radius, rect_radius * 6);
            if (with_border) {
                radius += getHeightDataMaxLoadRadius(pix_size);
            }
            // Without the border the rectangle changes only when its half width exceeds radius,
            // and then by a negative amount.
            if (with_border || rect_radius > radius) {
                rect.inflateRect(radius - rect_radius, radius - (rect.height() / 2));
            }
            return rect;
        } else if (pos == null || (pos.x == -1 && pos.y == -1)) {
            return rect;
        } else {
            int radius2 = max_visible_distance;
            if (with_border) {
                radius2 += getHeightDataMaxLoadRadius(pix_size);
            }
            int right = pos.x + radius2;
            rect.setRect(pos.x - radius2, pos.y - radius2, right, pos.y + radius2);
            return rect;
        }
    }

    /**
     * 32400 divided by pix_size and truncated, so pix_size 10 gives 3240; a pix_size of 0 gives
     * 32400.
     */
    public static int getHeightDataMaxLoadRadius(double pix_size) {
        int ret = 32400;
        if (pix_size != 0.0) {
            ret = (int) (((double) 32400) / pix_size);
        }
        return ret;
    }

    /**
     * Built from the held bounds, which releaseHeightArray leaves unchanged.
     */
    public VRRectangle getBounds() {
        return new VRRectangle(my_start_x, my_start_y, my_end_x, my_end_y);
    }
}
