/*
 * Reads one tiled map file: initFromFile parses and checks the header and keeps the bounds,
 * section pointer table and layer flags, and startLoadMapPart later reopens the file for each tile
 * and rebuilds a complete PNG or JPEG byte stream from the stored pieces. loadPartsForRect turns a
 * visible rectangle and display scale into a zoom layer, a load scale and a column/row window of
 * tiles, swaps in a sub tile array sized to that window and queues each missing tile on the load
 * stack. Queued tiles are read on one background thread by loadSubTile, decoded by the supplied
 * image loader and stored through imageLoaded. mLoadChangeFlagLock guards the array, window, zoom
 * and load scale, so a load that finishes after the window moved is dropped. Other methods answer
 * coverage, merge and area questions from the same header data, and reWriteTileWithBase copies a
 * section table into another file with shifted offsets.
 */
package com.normetia.viewranger.map;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRENCoordinate;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.VRStringUtils;
import com.normetia.viewranger.VRVrcFileUtils;
import com.normetia.viewranger.map_new.mapinfo.MapInfo;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.utilsandroid.VRLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rx.Observable;
import rx.subjects.PublishSubject;

public class VRMapPart implements MapInfo
{
    /**
     * Receives the load requests made by loadPartsForRect; when null, no tiles are queued.
     */
    protected VRMapLoadStack            my_map_load_stack;
	/**
	 * Read from the header; it feeds the header checksum, must match for two untied parts to
	 * merge, and is part of getHashId.
	 */
	public int			mSerialNumberPrefix;
	protected short		my_country;
	/**
	 * Header value divided by 1000; pixels times this value divided by 10 give metres, e.g. 1000
	 * pixels at 25 cover 2500 metres.
	 */
	protected int		my_scale;
	private String		my_scale_label;
	private short		my_type;
	private String		my_title;
	private	String		my_product_name;
	private String		my_filename;
	protected VRRectangle	my_bounds;
	private VRRectangle	my_crop_rect;
	/**
	 * Width of one section in pixels at layer 0; every section has its own per-layer tile tables.
	 */
	int		my_section_size;
	/**
	 * Pixel size of one stored tile; at layer zoom a tile spans tile size times 2^zoom layer-0
	 * pixels, capped at one section.
	 */
	int		my_tile_size;
	int		my_num_sections_x;
	int		my_num_sections_y;
	/**
	 * File offset of every section in column-major order, index x * my_num_sections_y + y; a value
	 * of zero or less means the section holds no data.
	 */
	int[]	my_section_pointers;
	boolean	my_is_jpg;
	private boolean	my_single_only;
	/**
	 * Sub tiles for the current window; replaced as a whole by loadPartsForRect and null after
	 * clearBitmapArray.
	 */
	protected VRMapSubTileArray	my_map_tile_array;
	protected int		my_array_zoom;
	protected int		my_array_load_scale;
	/**
	 * Inclusive column and row range held in my_map_tile_array, all -1 after clearBitmapArray;
	 * tile (i, j) sits at index (i - my_x_start_col) * my_array_y_height + (j - my_y_start_col).
	 */
	protected int		my_x_start_col;
	protected int		my_x_end_col;
	protected int		my_y_start_col;
	protected int		my_y_end_col;
	protected int		my_array_y_height;	//Number of entries in my_map_tile_array for each x column
	int		my_number_layers;
	/**
	 * One flag per zoom layer telling whether the file holds it; getZoomForScale falls back to the
	 * nearest present layer.
	 */
	boolean[]	my_layers_used;
	protected VRMapDrawRequestHandler			my_map_draw_request_handler;
	/**
	 * Reset to false by initFromFile; while false, loadPartsForRect loads nothing, isPointCovered
	 * reports false and canMerge refuses.
	 */
	protected boolean	my_licensed;
	private String	my_license;
	protected String	my_copyright;
	protected String    supplierLogo;
	protected String    previewUrl;
	/**
	 * Versions below 2 are rejected; from 3 a PNG tile blob starts with a draw flag byte and the
	 * shared tile header carries its own length, and from 4 a crop rectangle follows the layer
	 * flags.
	 */
	private short my_file_version;
	
	// set when the map file is too old or cannot be read
	public boolean my_unreadable;
	public boolean my_too_old;
	
	/** the imei of the device this map file is tied to, also used to decode the section pointers */
	public String my_tied_imei;

	// For MapInfo
	private Integer mRegistryId;
	/** Cached key describing the map's tiling layout. */
	protected String mCompatibilityKey = null;

	// Guards changes to the sub tile array while sub tiles are being loaded.
	private final Object mLoadChangeFlagLock = new Object();

	// Subject to notify when Map Part has been modified
	PublishSubject<Object> mModificationSubject = PublishSubject.create();

	// XOR key for the encrypted JPEG tile data
	private final byte[] key = VRStringUtils.convertToUTF("KEY_PLACEHOLDER_0000");

	// Loads sub tiles one at a time in the background
	ExecutorService mExecutor = Executors.newFixedThreadPool(1);

	/**
	 * Maps the rectangle onto the section grid and returns true if any overlapped section has a
	 * positive pointer. Start indices are clamped into the grid; end indices are only clamped from
	 * above, since an end below zero was rejected. Example: with 2500 metre sections, rect.left
	 * 6000 metres past my_bounds.left gives section_x_start 2.
	 */
	public boolean anySubTilesInsideRect(VRRectangle rect)
	{
		if (!my_bounds.intersects(rect))
			return false;
			
		int section_metres = getSectionSizeMetres();
		
		int section_x_start = (rect.left - my_bounds.left) / section_metres;
		int section_y_start = (rect.top - my_bounds.top) / section_metres;
		
		int section_x_end = (rect.right - my_bounds.left) / section_metres;
		int section_y_end = (rect.bottom - my_bounds.top) / section_metres;
		
		// A start equal to the section count passes this test and is clamped back to the last
		// section below.
		if ((section_x_start > my_num_sections_x) || section_x_end < 0)
			return false;
		if ((section_y_start > my_num_sections_y) || section_y_end < 0)
			return false;
			
		if (section_x_start >= my_num_sections_x)
			section_x_start = my_num_sections_x - 1;
		else if (section_x_start < 0)
			section_x_start = 0;
		
		if (section_y_start >= my_num_sections_y)
			section_y_start = my_num_sections_y - 1;
		else if (section_y_start < 0)
			section_y_start = 0;		
		
		if (section_x_end >= my_num_sections_x)
			section_x_end = my_num_sections_x - 1;
		if (section_y_end >= my_num_sections_y)
			section_y_end = my_num_sections_y - 1;

		for (int i = section_x_start; i <= section_x_end; i++)
		{
			for (int j = section_y_start; j <= section_y_end; j++)
			{				
				// Column-major index, matching how initFromFile fills my_section_pointers.
				int section_index = i*my_num_sections_y + j;
				if (my_section_pointers[section_index] > 0)
					return true;
			}
		}

		return false;
	}

	/**
	 * Result of isLoadRequired: CANCEL when there is no window or the tile is marked non-existent,
	 * YES while it is still missing, NO when already loaded.
	 */
	public enum LoadRequired { CANCEL, YES, NO }

	/**
	 * Called on the loader thread, under mLoadChangeFlagLock, when a still current request
	 * produced no sub tile.
	 */
	protected interface LoadPartFailedHandler {
		void loadingMapPartFailed(VRMapLoadStack.VRMapStackItem subtile);
	}
	
	//The VRMapPart is empty until you call initFromFile
	public VRMapPart(VRMapLoadStack map_load_stack, VRMapDrawRequestHandler request_handler)
	{
		// Only stores collaborators; bounds, pointers and layer flags stay null until
		// initFromFile, and most methods need that state.
		my_map_load_stack = map_load_stack;
		my_map_draw_request_handler = request_handler;
		my_type = 0;
	}

	public void loadSubTile(VRMapLoadStack.VRMapStackItem item, VRMapImageLoader loader, LoadPartFailedHandler handler) {
		// Binds the request to the array current at queueing time, so the load is dropped if
		// loadPartsForRect replaces it meanwhile.
		loadSubTile(item, loader, handler, my_map_tile_array);
	}

	private void loadSubTile(final VRMapLoadStack.VRMapStackItem subtile, final VRMapImageLoader image_loader,
			final LoadPartFailedHandler fail_handler, final VRMapSubTileArray array) {
		if (image_loader == null) {
			return;
		}

		Runnable runnable = new Runnable() {
			// the request is stale once the tile array, zoom or load scale have changed
			boolean shouldBail() {
				// The request stays valid only while the same array instance and the zoom and load
				// scale it was made for are still current.
				synchronized (mLoadChangeFlagLock) {
					if (my_map_tile_array == array
							&& my_array_zoom == subtile.zoom
							&& my_array_load_scale == subtile.loadScale) {
						return false;
					}
					return true;
				}
			}

			@Override
			public void run() {
				// Checked before the file read, after it, and again under the lock before
				// committing, because the window can change while the read and decode run off the
				// lock.
				if (shouldBail()) {
					return;
				}

				VRJPGDrawFlags draw_flags = new VRJPGDrawFlags();
				VRMapSubTile sub_tile = null;
				byte[] data;
				try {
					data = startLoadMapPart(subtile.i, subtile.j, subtile.zoom, subtile.loadScale, draw_flags);
				} catch (Exception e) {
					e.printStackTrace();
					data = null;
				}

				if (shouldBail()) {
					return;
				}

				if (data != null) {
					sub_tile = image_loader.decodeImage(VRMapPart.this, subtile.i, subtile.j, subtile.zoom, data,
							subtile.loadScale, draw_flags.byteValue());
				}

				boolean loaded = false;
				// The last check and imageLoaded share one lock hold with loadPartsForRect's array
				// swap, so a tile is only stored while its array is still current.
				synchronized (mLoadChangeFlagLock) {
					if (shouldBail()) {
						return;
					}
					if (sub_tile != null) {
						imageLoaded(sub_tile, subtile.i, subtile.j, subtile.loadScale);
						loaded = true;
					} else if (fail_handler != null) {
						fail_handler.loadingMapPartFailed(subtile);
					}
				}

				// The redraw request is made after the lock is released.
				if (loaded) {
					VRMapDrawRequestHandler request_handler = my_map_draw_request_handler;
					if (request_handler != null) {
						request_handler.requestDraw();
					}
				}
			}
		};

		// mExecutor has a single thread, so loads run one at a time in queue order; if it is null
		// the load runs on the caller's thread.
		ExecutorService executor = mExecutor;
		if (executor != null) {
			executor.execute(runnable);
		} else {
			runnable.run();
		}
	}

	public void setDrawRequestHandler(VRMapDrawRequestHandler drawRequestHandler) {
		this.my_map_draw_request_handler = drawRequestHandler;
	}

	public boolean isLicensed() { return my_licensed; }
	/**
	 * Emits on mModificationSubject only when the value actually changes.
	 */
	public void setLicensed(boolean b) {
		if (my_licensed != b) {
			my_licensed = b;
			mModificationSubject.onNext(null);
		};
	}

	public Integer getRegistryId() { return mRegistryId; }

	/**
	 * Reads tile (i, j) of layer zoom and returns a complete image byte stream, or null. The
	 * global tile index is split into a section and a position inside it; the section's layer
	 * table leads to the tile pointer table, whose two adjacent entries bound the tile's bytes.
	 * Missing sections and tiles are marked non-existent so isLoadRequired cancels them; I/O
	 * errors and OutOfMemoryError just leave the result null. draw_flags receives the flag byte
	 * read from the tile, else 0.
	 */
	public byte[] startLoadMapPart(int i, int j, int zoom, int load_scale, VRJPGDrawFlags draw_flags)
	{
		// Snapshot, so a concurrent swap cannot change which array gets marked.
		VRMapSubTileArray bitmap_array = my_map_tile_array;
		if (my_filename == null || my_section_pointers == null) {
			VRDebug.logWarning(4, "        Map part data missing!");
			return null;
		}

		byte[] header_buffer = new byte[64];
		byte draw_flags_local = 0;
		byte data_local[] = null;
		RandomAccessFile fi = null;
		try {
			fi = new RandomAccessFile(my_filename, "r");

			int tile_width, tile_height, off_start, off_end;

            // Example: 1000 pixel sections with 256 pixel tiles give 4 tiles per section at zoom
            // 0, so tile (9, 2) is tile (1, 2) of section (2, 0).
            int tiles_per_section = getTilesPerSection(zoom);
			int x_s = i/tiles_per_section;
			int y_s = j/tiles_per_section;
			int i_s = i % tiles_per_section;
			int j_s = j % tiles_per_section;
			int section_index = x_s*my_num_sections_y + y_s;

			// section invalid
			if (my_section_pointers == null || section_index < 0 || section_index >= my_section_pointers.length
				|| my_section_pointers[section_index] <= 0) {
				//Missing or zero sized section
				int sub_index = (i-my_x_start_col)*my_array_y_height+(j-my_y_start_col);
				// Marking the window entry non-existent stops further requests for this tile.
				if (bitmap_array != null) bitmap_array.setNonExistent(sub_index);
				return null;
			}
			fi.seek(my_section_pointers[section_index]);

			// A section starts with its layer count, then one 4-byte pointer per layer, so the
			// pointer for layer zoom lies zoom * 4 bytes further on.
			int layers_present = VRVrcFileUtils.readInt(fi, header_buffer);

			// A missing layer only logs and falls through to return null without marking the tile,
			// so it can be requested again.
			if (layers_present <= 0 || zoom > layers_present) {
				VRDebug.logWarning(4, "        Layer not found for zoom: " + zoom + ", " + layers_present + " layers.");
			}
			else {
				long fp = fi.getFilePointer();
				fi.seek(fp + zoom*4);

				int pointer_table_ptr = VRVrcFileUtils.readInt(fi, header_buffer);

				if (pointer_table_ptr > 0) {
					fi.seek(pointer_table_ptr);
					// Layer header of 16 bytes; its first two little-endian ints are the layer's
					// tile columns and rows within this section.
					fi.read(header_buffer, 0, 16);

					tile_width = VRVrcFileUtils.little2big(header_buffer, 0);
					tile_height = VRVrcFileUtils.little2big(header_buffer, 4);
					
					// A position outside the layer's grid, e.g. at the ragged edge of a section,
					// is marked non-existent.
					if (i_s < tile_width && j_s < tile_height) {
						// This int is entry 0 of the tile pointer table, which starts at
						// pointer_table_ptr + 16 and has columns * rows + 1 entries.
						int pointer_table_offset = VRVrcFileUtils.readInt(fi, header_buffer);
						
						fp = fi.getFilePointer();
						// Lands on entry i_s * tile_height + j_s of that table, the -1 making up
						// for entry 0 having just been read; that entry and the next are the
						// tile's start and end offsets.
						fi.seek(fp + (i_s*tile_height + j_s - 1)*4);
						
						fi.read(header_buffer, 0, 8);
						off_start = VRVrcFileUtils.little2big(header_buffer, 0);
						off_end = VRVrcFileUtils.little2big(header_buffer, 4);
						// A zero start or an empty or reversed range means the tile was not
						// stored.
						if (off_start == 0 || off_start >= off_end ) {
							//tile empty
							int sub_index = (i-my_x_start_col)*my_array_y_height+(j-my_y_start_col);
							if (bitmap_array != null) bitmap_array.setNonExistent(sub_index);
							return null;
						}
						
						int num_tiles = tile_width*tile_height + 1;
						if (!my_is_jpg) {
							// PNG: rebuild signature, IHDR, optional PLTE and IEND around the stored data
							int tile_header_start, tile_header_size;

							// The bytes between the end of the pointer table and the tile data
							// hold a header shared by all tiles of this layer, copied into each
							// PNG when its size is non-zero.
							tile_header_start = pointer_table_ptr + 16 + num_tiles*4;
							tile_header_size = pointer_table_offset - tile_header_start;
							if (my_file_version >= 3)
							{ // header size is stored in front of the header from version 3
								fi.seek(tile_header_start);
								tile_header_size = VRVrcFileUtils.readInt(fi, header_buffer);
								tile_header_start = (int)fi.getFilePointer();
							}

							int blob_size = off_end - off_start;
							// The blob must hold the 17 stored IHDR bytes, plus the flag byte from
							// version 3, so image_size below cannot be negative.
							int min_blob_size = (my_file_version >= 3) ? 18 : 17;

							// Sized for the rebuilt stream with one spare byte; computed in long
							// so an oversized value is refused rather than wrapping.
							long data_size = (long) tile_header_size + 20 + blob_size + 12 + 1;
							// A non-zero shared header must contain at least its 4-byte length
							// field, which keeps palette_size below non-negative.
							if ((tile_header_size == 0 || tile_header_size >= 4)
									&& blob_size >= min_blob_size
									&& data_size <= Integer.MAX_VALUE) {
								data_local = new byte[(int) data_size];
							} else {
								data_local = null;
							}
							if (data_local != null) {
								int index;
								index = 0;
								data_local[index] = (byte)0x89; index ++;
								data_local[index] = (byte)0x50; index ++;
								data_local[index] = (byte)0x4E; index ++;
								data_local[index] = (byte)0x47; index ++;
								
								data_local[index] = (byte)0x0D; index ++;
								data_local[index] = (byte)0x0A; index ++;
								data_local[index] = (byte)0x1A; index ++;
								data_local[index] = (byte)0x0A; index ++;
								
								data_local[index] = (byte)0x00; index ++;
								data_local[index] = (byte)0x00; index ++;
								data_local[index] = (byte)0x00; index ++;
								data_local[index] = (byte)0x0D; index ++;
								
								data_local[index] = (byte)0x49; index ++;
								data_local[index] = (byte)0x48; index ++;
								data_local[index] = (byte)0x44; index ++;
								data_local[index] = (byte)0x52; index ++;

								fi.seek(off_start);
								int data_skip;
								if (my_file_version >= 3) {
									// the first byte holds the draw flags
									draw_flags_local = fi.readByte();
									data_skip = 18;
								} else {
									draw_flags_local = 0;
									data_skip = 17;
								}
								// Lands at offsets 16 to 32 after the fixed leading bytes; in
								// version 3 files this starts one byte past off_start because the
								// flag byte was just consumed.
								fi.read(data_local, 16, 17); // IHDR data and CRC

								index = 33;
								if (tile_header_size > 0)
								{
									fi.seek(tile_header_start);
									fi.read(data_local, 33, 4); // PLTE length
									data_local[37] = 0x50; data_local[38] = 0x4C; data_local[39] = 0x54; data_local[40] = 0x45; // PLTE
									// The shared header's first 4 bytes became the chunk length;
									// the rest follows the 4 type bytes from offset 41.
									int palette_size = tile_header_size - 4;
									fi.read(data_local, 41, palette_size);
									index = 41 + palette_size;
								}

								// Skips the flag and IHDR bytes already copied; the remaining blob
								// bytes are the image data.
								fi.seek(off_start + data_skip);
								int image_size = blob_size - data_skip;
								fi.read(data_local, index, image_size);
								index += image_size;

								// IEND chunk
								data_local[index] = (byte)0x00;
								data_local[index + 1] = (byte)0x00;
								data_local[index + 2] = (byte)0x00;
								data_local[index + 3] = (byte)0x00;
								data_local[index + 4] = (byte)0x49;
								data_local[index + 5] = (byte)0x45;
								data_local[index + 6] = (byte)0x4E;
								data_local[index + 7] = (byte)0x44;
								data_local[index + 8] = (byte)0xAE;
								data_local[index + 9] = (byte)0x42;
								data_local[index + 10] = (byte)0x60;
								data_local[index + 11] = (byte)0x82;
								data_local[index + 12] = (byte)0x00;
							}
						}
						else
						{
							// JPEG: encrypted data behind a minimal JFIF header
							int jpg_size = off_end - off_start - 1;
							// In this branch the first blob byte is the draw flags for every file
							// version; jpg_size excludes it.
							fi.seek(off_start);
							draw_flags_local = fi.readByte();

							// 20 header bytes, the stored data, 2 closing marker bytes and one
							// spare byte that ends up zero.
							int data_size = jpg_size + 20 + 2 + 1;
							data_local = new byte[data_size];

							int data_index = 0;
							data_local[data_index] = (byte)0xFF; data_index++;
							data_local[data_index] = (byte)0xD8; data_index++;

							data_local[data_index] = (byte)0xFF; data_index++;
							data_local[data_index] = (byte)0xE0; data_index++;
							data_local[data_index] = (byte)0x00; data_index++;
							data_local[data_index] = (byte)0x10; data_index++;
							data_local[data_index] = (byte)'J';  data_index++;
							data_local[data_index] = (byte)'F'; data_index++;
							data_local[data_index] = (byte)'I'; data_index++;
							data_local[data_index] = (byte)'F'; data_index++; // JFIF
							data_local[data_index] = (byte)0x00; data_index++;
							data_local[data_index] = (byte)0x01; data_index++;
							data_local[data_index] = (byte)0x02; data_index++;
							data_local[data_index] = (byte)0x00; data_index++;
							data_local[data_index] = (byte)0x00; data_index++;
							data_local[data_index] = (byte)0x01; data_index++;
							data_local[data_index] = (byte)0x00; data_index++;
							data_local[data_index] = (byte)0x01; data_index++; // Min JFIF stuff
							data_local[data_index] = (byte)0x00; data_index++;
							data_local[data_index] = (byte)0x00; data_index++;

							// at this point, the number of bytes in the 'data_local' is 20

							fi.read(data_local, 20, jpg_size);
							// decrypt it...
							int curr = 0;
							for (curr = 20; curr < (20 + jpg_size); curr++)
							{
								// Each stored byte is XORed with key[position % 20], where
								// position counts from the start of data_local, so the first data
								// byte at position 20 uses key[0].
								data_local[curr] ^= key[curr % 20];
							}

							// end of image marker
							data_local[curr] = (byte)0xFF;  curr++;
							data_local[curr] = (byte)0xD9;

							// Drops the spare byte from the count and zeroes the last element; the
							// buffer keeps its length of jpg_size + 23.
							data_size--;
							data_local[data_size] = (byte)0x00;
						}
					}
					else
					{
						//tile missing
						int index = (i-my_x_start_col)*my_array_y_height+(j-my_y_start_col);
						if (bitmap_array != null) bitmap_array.setNonExistent(index);
						return null;
					}
				}
				else {
					// A zero layer pointer means this section has no tiles at the layer, so the
					// tile is marked non-existent.
					int sub_index = (i-my_x_start_col)*my_array_y_height+(j-my_y_start_col);
					if (bitmap_array != null) bitmap_array.setNonExistent(sub_index);
					return null;
				}
			}
		}
		catch (FileNotFoundException e)	{
			// ignored
		}
		catch (IOException e) {
			// ignored
		}
		catch (OutOfMemoryError e) {
			// ignored
		} finally {
			// The file is opened again for each tile and closed here on every path.
			if (fi != null) {
				try {
					fi.close();
				} catch(IOException e) {
					VRDebug.logError("Error closing map file: " + e.toString());
				}
			}
		}

		// On failure draw_flags gets 0; on success it gets the flag byte read from the tile, which
		// is 0 for PNG tiles before version 3.
		draw_flags.setFlags(draw_flags_local);
		return data_local;
	}

	/**
	 * Reads the header in order: magic value, version, country, music_type, file type, serial
	 * prefix, string count, strings, bounds, scale, sizes, checksum, section grid and pointers,
	 * layer flags and, from version 4, the crop. Returns true only if the checksum matches and the
	 * grid and layer counts are positive. my_unreadable is set for read errors and bad magic
	 * values, not for checksum or count failures. Except on the early returns and
	 * OutOfMemoryError, it resets my_licensed and emits a modification event.
	 */
	public boolean initFromFile(String filename)
	{
		try
		{
			my_filename = filename;
			boolean ok = false;
			FileInputStream inp = null;
			try
			{
				inp = new FileInputStream(filename);
				FileChannel fc = inp.getChannel();

				final ByteBuffer buffer = VRVrcFileUtils.allocateBuffer();

				my_country = -1;

				int tip = VRVrcFileUtils.readInt(fc, buffer);	//4 chars. A validity check!

				my_file_version = VRVrcFileUtils.readShort(fc, buffer);

				my_country = VRVrcFileUtils.readShort(fc, buffer);

				// Country codes 44 and 6 are both stored as 1.
				if (my_country == 44)
				{
					my_country = 1;
				}
				if (my_country == 6)
				{
					my_country = 1;
				}

				VRVrcFileUtils.readShort(fc, buffer);	// not used

				int music_type = VRVrcFileUtils.readShort(fc, buffer);

				// music_type 2 marks the part single-only, which canMerge refuses.
				if (music_type == 2)
				{
					my_single_only = true;
				}

				//get the file type
				int file_type = VRVrcFileUtils.readShort(fc, buffer);

				// A version below 2 is refused before any further field is read.
				if (my_file_version < 2)
				{
					// record that the file is too old
					my_too_old = true;
					my_unreadable = true;
					inp.close();
					return false;
				}

				mSerialNumberPrefix = VRVrcFileUtils.readInt(fc, buffer); // negative if the file is a demo
				int tip2 = VRVrcFileUtils.readInt(fc, buffer);
				
				// A zero string count is skipped and the next int used instead.
				if (tip2 == 0)
					tip2 = VRVrcFileUtils.readInt(fc, buffer);
				
				// accepted magic numbers, 30303030 marks JPEG tiles
				boolean magicNumberMatch = false;
				if (tip == 3022718) magicNumberMatch = true;
				if (!magicNumberMatch && tip == 9332309) magicNumberMatch = true;
				if (!magicNumberMatch && tip == 30303030) {
					magicNumberMatch = true;
					my_is_jpg = true;
				}
				
				if (!magicNumberMatch || tip2 < 3) {
					inp.close();
					my_unreadable = true;
					return false;
				}

				my_title = VRVrcFileUtils.readString(fc, buffer);
				my_copyright = VRVrcFileUtils.readString(fc, buffer);
				my_license = VRVrcFileUtils.readString(fc, buffer);

				if(tip2 >= 4) {
					my_product_name = VRVrcFileUtils.readString(fc, buffer);
				}

				if (tip2 >= 5) {
					String type = VRVrcFileUtils.readString(fc, buffer);
					if (type != null) {
						if (type.equals("Street")) my_type = 1;
						else if (type.equals("Overview")) my_type = 2;
						else if (type.equals("Underground")) my_type = 3;
					}
				}
				
				if (tip2 >= 6) {
					my_tied_imei = VRVrcFileUtils.readString(fc, buffer);
					// An empty tied id counts as none, so the checksum and pointer adjustments for
					// it are skipped.
					if (my_tied_imei!=null && my_tied_imei.length()==0) my_tied_imei = null;
				}
			
				if (tip2 >= 7)
				{
					my_scale_label = VRVrcFileUtils.readString(fc, buffer);
				}

				if (tip2 >= 8) //registry id
				{
					String temp_string = VRVrcFileUtils.readString(fc, buffer);

					// A missing or non-numeric registry id leaves mRegistryId null.
					try { mRegistryId = Integer.parseInt(temp_string); } catch( Exception e) { /* nothing, not a number */};
				}

				if (tip2 > 8) //> because we already read reg id
				{
					// Strings past the eighth are read and discarded to reach the bounds.
					for (int i = 8; i < tip2; i++)//skip the remaining strings
					{
						VRVrcFileUtils.readString(fc, buffer);
					}
				}

				//now the bounds
				
				int b1 = VRVrcFileUtils.readInt(fc, buffer);
				int b2 = VRVrcFileUtils.readInt(fc, buffer);
				int b3 = VRVrcFileUtils.readInt(fc, buffer);
				int b4 = VRVrcFileUtils.readInt(fc, buffer);
				my_bounds = new VRRectangle(b1, b4, b3, b2);

				my_scale = VRVrcFileUtils.readInt(fc, buffer);
				// Integer division, e.g. a stored 25000 becomes 25; getHashId multiplies back by
				// 1000.
				my_scale = my_scale / 1000;
				
				my_section_size = VRVrcFileUtils.readInt(fc, buffer);

				my_tile_size = VRVrcFileUtils.readInt(fc, buffer);

				// Replaced by the count read after the section pointers once the checksum and grid
				// have passed.
				my_number_layers = VRVrcFileUtils.readInt(fc, buffer);

				if (my_file_version >= 2)
				{
					int my_file_checksum = VRVrcFileUtils.readInt(fc, buffer);

					// verify the header checksum
					int our_sum = mSerialNumberPrefix * 7 + file_type * 9 + b3 + my_file_version * my_file_version - b4;
					// Java's % keeps the sign, so a negative sum stays negative and can only match
					// a negative stored value.
					our_sum %= 923456;
					
					// check for imei tied to map
					if (my_tied_imei != null) {
						int len_tip = my_tied_imei.length();
						for (int i = 0; i < len_tip; i++) {
							// Each non-dash character adds its char code times (position + 27),
							// e.g. 'A' (65) at position 0 adds 1755; dashes still advance the
							// position.
							if (my_tied_imei.charAt(i) != '-')
								our_sum += (i + 27) * my_tied_imei.charAt(i);
						}
					}
					
					boolean matchesChecksum = (our_sum == my_file_checksum);
					if (!matchesChecksum) {
							
						// A second formula, with other weights and b1 instead of b4, is accepted
						// when the first does not match.
						int negative_serial_sum = mSerialNumberPrefix * 73 - file_type * 91 + b3 + my_file_version * my_file_version - b1;
						negative_serial_sum %= 923456;

						matchesChecksum = (negative_serial_sum == my_file_checksum);
					}
					ok = matchesChecksum;
				}
				else
				{
					ok = true;
				}

				my_num_sections_x = VRVrcFileUtils.readInt(fc, buffer);
				my_num_sections_y = VRVrcFileUtils.readInt(fc, buffer);

				// Multiplied in long, so a grid too large for an int becomes 0 and fails the file
				// instead of wrapping.
				long total_sub_files_long = (long) my_num_sections_x * my_num_sections_y;
				int total_sub_files = (my_num_sections_x > 0 && my_num_sections_y > 0
						&& total_sub_files_long <= Integer.MAX_VALUE) ? (int) total_sub_files_long : 0;

				if (total_sub_files > 0)
				{
					try {
						my_section_pointers = new int[total_sub_files];
						for (int i = 0; i < total_sub_files; i++)
						{
							int	s1 = VRVrcFileUtils.readInt(fc, buffer);

							my_section_pointers[i] = s1;
						}
						
						// section pointers of tied files are offset by the imei characters
						if (my_tied_imei != null && my_tied_imei.length() > 0) {
							int len_tip = my_tied_imei.length();
							for (int i= 0;i<total_sub_files;i++) {
								// Each pointer is lowered by 100 times the char code at index i
								// modulo the id's length, dashes included; e.g. a char '7' (55)
								// turns a stored 105500 into 100000.
								int ka = (int)my_tied_imei.charAt(i%len_tip);
								int d1 = my_section_pointers[i] - ka*100;
								my_section_pointers[i] = d1;
							}
						}
					}
					catch( OutOfMemoryError e) {
						ok = false;
					}
				}
				else
					ok = false;

				if (ok)
				{
					// Read only when the checksum and grid passed; a zero or negative layer count
					// fails the file.
					my_number_layers = VRVrcFileUtils.readInt(fc, buffer);
					if (my_number_layers > 0)
					{
						my_layers_used = new boolean[my_number_layers];
						for (int i = 0; i < my_number_layers; i++)
						{
							my_layers_used[i] = VRVrcFileUtils.readBoolean(fc, buffer);
						}
					}
					else
						ok = false;
				}

				my_crop_rect = new VRRectangle();

				// The crop is read only when every check passed and the version is 4 or more, its
				// ints passed as ax, by, bx, ay; otherwise it equals the bounds.
				if (ok && my_file_version >= 4) { // get crop
					int ax = VRVrcFileUtils.readInt(fc, buffer);
					int ay = VRVrcFileUtils.readInt(fc, buffer);
					int bx = VRVrcFileUtils.readInt(fc, buffer);
					int by = VRVrcFileUtils.readInt(fc, buffer);
					
					my_crop_rect.setRect(ax, by, bx, ay);
				}
				else {
					my_crop_rect.setRect(my_bounds); // make crop match the bounds...
				}
			}
			catch (FileNotFoundException e)
			{
				my_unreadable = true;
				VRDebug.logWarning("Could not open map file: " + e.toString());
				VRLogger.logex(e);
				ok = false;
			} catch (IOException e) {
				my_unreadable = true;
				VRDebug.logWarning("Error processing map file: " + e.toString());
				VRLogger.logex(e);
				ok = false;
			} finally {
				try {
					if (inp != null) {
						inp.close();
					}
				} catch(IOException e) {
					VRDebug.logWarning("Error closing map file: " + e.toString());
				}
			}

			// Licensing is decided after loading by the caller; listeners are told the part
			// changed.
			my_licensed = false;
			mModificationSubject.onNext(null);
			return ok;
		}
		catch( OutOfMemoryError e ) {
			return false;
		}
	}

	public String getTitle() {
		return my_title;
	}

	public String getLicense() {
		return my_license;
	}
	public String getCopyright() {
		return my_copyright;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}
	public String getSupplierLogo() {
		return supplierLogo;
	}

	/**
	 * Returns {zoom, load_scale}. zoom counts halvings of scale / my_scale down to 1: my_scale 25
	 * and scale 200 give 8, so zoom 3. Past the last layer, zoom stops there and load_scale
	 * doubles per extra step from 2 up to 64; with 3 layers the example gives zoom 2, load_scale
	 * 2. Needs a non-zero my_scale and filled my_layers_used.
	 */
	protected int[] getZoomForScale(int scale)
	{
		int zoom = 0;
		
		int b = scale/my_scale;
		
		while (b > 1)
		{
			b /= 2;
			zoom++;
		}
		
		int load_scale = 1;
		
		if (zoom >= my_number_layers)
		{
			b = zoom - my_number_layers;
			
			zoom = my_number_layers - 1;
			
			switch (b)
			{
				case 0:	
					load_scale = 2;
					break;
				case 1: 
					load_scale = 4;
					break;
				case 2: 
					load_scale = 8;
					break;
				case 3: 
					load_scale = 16;
					break;
				case 4: 
					load_scale = 32;
					break;
				default:
					load_scale = 64;
			}
		}
		
		// the layer is not in the file, use the nearest lower one, else the nearest higher one
		if (!my_layers_used[zoom])
		{
			int new_zoom;
			for (new_zoom = zoom - 1; new_zoom >= 0; new_zoom--)
			{
				if (my_layers_used[new_zoom])
				{
					// The fallback load_scale is 2 to the number of layers skipped, capped at 64,
					// and replaces any value chosen above; falling from layer 3 to layer 1 gives
					// 4.
					load_scale = Math.min(64, VRMath.pow2(zoom - new_zoom));
					zoom = new_zoom;
					break;
				}
			}
			
			// A higher layer is searched only when no lower one exists and is loaded at load_scale
			// 1; if none exists either, the missing layer is returned.
			if (new_zoom < 0)
			{
				for (int i = zoom + 1; i < my_number_layers; i++) 
				{
					if (my_layers_used[i])
					{
						zoom = i;
						load_scale = 1;
						break;
					}
				}
			}
		}
		
		if (load_scale < 1) {
			load_scale = 1;
		}
		return new int[] { zoom, load_scale };
	}

	/**
	 * Drops every sub tile; with the array null, isLoadRequired cancels queued requests and
	 * shouldBail drops loads in flight. loadPartsForRect calls it under mLoadChangeFlagLock.
	 */
	public void clearBitmapArray()
	{
		if (my_map_tile_array != null)
		{
			my_map_tile_array.releaseImageResources();
		}
		my_map_tile_array = null;
		my_x_start_col = -1;
		my_x_end_col = -1;
		my_y_start_col = -1;
		my_y_end_col = -1;
		my_array_y_height = 0;

	}

	/**
	 * Rebuilds the tile window for a view: picks layer and load scale from scale, turns bounds
	 * into an inclusive column/row range, moves reusable tiles into a new array and queues
	 * requests for the rest. A non-zero required_scale other than my_scale, or bounds that miss
	 * the map, clear the window and requests. Runs under mLoadChangeFlagLock so loader threads see
	 * either the old or the new window.
	 */
	public void loadPartsForRect(VRRectangle bounds, int scale, int required_scale) {

		if (!my_licensed) {
			return;
		}

		synchronized (mLoadChangeFlagLock) {
			if( !bounds.intersects(my_bounds) || required_scale!=0 && required_scale!=my_scale ) {
				clearBitmapArray();
				clearLoadRequests();
				return;
			}

			int[] zoom_ray = getZoomForScale(scale);
			int zoom = zoom_ray[0];
			int load_scale = zoom_ray[1];

			// load_scale is halved until it divides the sub tile pixel size; 200 pixel sub tiles
			// with load_scale 16 end at 8, since 200 % 16 is 8 and 200 % 8 is 0.
			if( load_scale>1 ) {
				int sub_tile_size = getSubTileSizeForZoomPixels(zoom);

				while (load_scale>1) {
					if( sub_tile_size%load_scale==0 )
						break;
					load_scale /= 2;
				}

			}

			// Ground size of one tile at this layer in metres, which is also the width of a column
			// and a row.
			int scale_m = getTileSizeForZoomMap(zoom);

			int start_x, end_x;
			start_x = (bounds.left - my_bounds.left)/scale_m;
			end_x = (bounds.right - my_bounds.left)/scale_m;
			int start_y, end_y;
			start_y = (bounds.top - my_bounds.top)/scale_m;
			end_y = (bounds.bottom - my_bounds.top)/scale_m;

			// Highest column index: a 5000 metre wide map with 1000 metre tiles has columns 0 to
			// 4, so 5 is lowered to 4.
			int max_x = (my_bounds.width())/scale_m;
			if (my_bounds.width() % scale_m == 0)
			{
				max_x--; // last column starts exactly on the edge
			}

			int max_y = (my_bounds.height())/scale_m;
			if (my_bounds.height() % scale_m == 0)
			{
				max_y--; // last row starts exactly on the edge
			}

			// A range wholly off one side of the map, or inverted, shows nothing; the window is
			// emptied but queued requests are kept.
			if( (start_x<0 && end_x<0)
				|| (start_y<0 && end_y<0)
				|| (start_x>max_x && end_x>max_x)
				|| (start_y>max_y && end_y>max_y)
				|| start_x>end_x
				|| start_y>end_y ) {
				clearBitmapArray();
				return;
			}

			if( start_x<0 ) start_x = 0;
			else if( start_x>max_x ) start_x = max_x;
			if( end_x<0 ) end_x = 0;
			else if( end_x>max_x ) end_x = max_x;
			if( start_y<0 ) start_y = 0;
			else if( start_y>max_y ) start_y = max_y;
			if( end_y<0 ) end_y = 0;
			else if( end_y>max_y ) end_y = max_y;
			int array_y_height = end_y - start_y + 1;

			int array_size = (end_x - start_x + 1)*array_y_height;
			VRMapSubTileArray bitmap_array = new VRMapSubTileArray(array_size);
			VRMapSubTileArray old_bitmap_array = my_map_tile_array;

			// Tiles are reused only when zoom and load scale are unchanged; those inside both
			// ranges move to their new index and are removed from the old array before it is
			// released.
			if( old_bitmap_array!=null && zoom==my_array_zoom && load_scale==my_array_load_scale ) {
				//We can copy all the old stuff into the new array
				for( int i=my_x_start_col; i<=my_x_end_col; ++i ) {
					if( i<start_x || i>end_x ) continue;
					for( int j=my_y_start_col; j<=my_y_end_col; ++j ) {
						if( j<start_y || j>end_y ) continue;

						int index = (i-my_x_start_col)*my_array_y_height+(j-my_y_start_col);

						bitmap_array.transposeSubTile((i-start_x)*array_y_height + (j-start_y), old_bitmap_array, index);

						old_bitmap_array.removeSubTile(index);
					}
				}
			}

			clearBitmapArray();		//Clear it AFTER we worked on old_bitmap_array

			my_map_tile_array = bitmap_array;
			my_x_start_col = start_x;
			my_x_end_col = end_x;
			my_y_start_col = start_y;
			my_y_end_col = end_y;
			my_array_y_height = array_y_height;
			my_array_zoom = zoom;
			my_array_load_scale = load_scale;

			VRRectangle req_bounds = new VRRectangle();
			
			// Queues only tiles neither loaded nor marked non-existent, each with its grid square
			// cut to the view, the view's centre and my_scale.
			if ((my_map_tile_array == null) || (my_map_load_stack == null)) {
			} else {
				for( int i=my_x_start_col; i<=my_x_end_col; ++i ) {
					for( int j=my_y_start_col; j<=my_y_end_col; ++j ) {
						int index = (i-my_x_start_col)*my_array_y_height+(j-my_y_start_col);
						if( !my_map_tile_array.isSubTileLoaded(index) && !my_map_tile_array.isSubTileNonExistent(index) ) {
							int left, top;
							left = (int) (my_bounds.left + i * scale_m);
							top = (int) (my_bounds.top + j * scale_m);
							int right, bottom;
							right = left + scale_m;
							bottom = top + scale_m;
							req_bounds.setRect(left,top,right,bottom);
							req_bounds.setToIntersectRect(req_bounds, bounds);
							int load_scale2;
							if( load_scale<1 ) {
								load_scale2=1;
							}
							else
								load_scale2 = load_scale;

							my_map_load_stack.addLoadRequest(this,i,j,zoom,load_scale2,my_scale,bounds.getCenterPoint(),req_bounds);
						}
					}
				}
			}
		}
	}

	/**
	 * Only i and j take part, placed within the current window; zoom and load_scale are not
	 * compared.
	 */
	public LoadRequired isLoadRequired(int i, int j, int zoom, int load_scale) {
		VRMapSubTileArray bitmap_array = my_map_tile_array;

		if (bitmap_array == null) return LoadRequired.CANCEL;
		else {
			int index = (i-my_x_start_col)*my_array_y_height+(j-my_y_start_col);
			if( bitmap_array.isSubTileNonExistent(index) ) return LoadRequired.CANCEL;
			else if( !bitmap_array.isSubTileLoaded(index) ) return LoadRequired.YES;
			else return LoadRequired.NO;
		}
	}

	/**
	 * Builds a view rectangle of w_pix by h_pix pixels at the base scale, centred on EN; 480
	 * pixels at scale 25 are 1200 metres wide. It counts only if it meets the crop bounds and at
	 * least one section with data.
	 */
	public boolean mapVisibleAt100Zoom(VRIntegerPoint EN, int w_pix, int h_pix)
	{
		int w_m = (w_pix * my_scale);
		int h_m = (h_pix * my_scale);

		w_m /=10;
		h_m /=10;

		VRRectangle test_bounds = new VRRectangle(
				EN.x - (w_m/2),
				EN.y - (h_m/2),
				EN.x + (w_m/2),
				EN.y + (h_m/2) );

		if ((getCropBounds() != null) && (getCropBounds().intersects(test_bounds)))
		{
			return anySubTilesInsideRect(test_bounds);
		}


		return false;
	}

	/**
	 * Returns the array's own result, or 0 when no window is loaded.
	 */
	public int drawSubTiles(VRMapViewState view_state, VRMapDrawer map_drawer) {
		VRMapSubTileArray bitmap_array = my_map_tile_array;

		if (bitmap_array != null) {
			return bitmap_array.drawSubTiles(view_state, map_drawer);
		} else {
			return 0;
		}
	}

	public VRRectangle getCropBounds()
	{
		if (my_crop_rect != null)
			return my_crop_rect;
		else
			return my_bounds;
	}

	/**
	 * Pixel size of one sub tile image at a layer: the section shrunk by 2^zoom and rounded up,
	 * capped at the tile size; 1000 pixel sections at zoom 3 give 125, under a tile size of 256.
	 */
	protected int getSubTileSizeForZoomPixels( int zoom ) {
		int divisor = VRMath.pow2(zoom);
		int max_size = VRMath.divideRoundUp(my_section_size, divisor);
		int sub_tile_size = Math.min(max_size, my_tile_size);
		return sub_tile_size;
	}

	/**
	 * Tiles across one section at a layer, rounded up: 1000 pixel sections with 256 pixel tiles
	 * give 4 at zoom 0, 2 at zoom 1 and 1 from zoom 2, where a tile's 1024 pixels are capped at
	 * the section.
	 */
	private int getTilesPerSection( int zoom ) {
		int factor = VRMath.pow2(zoom);
		int tile_size = Math.min(my_section_size, my_tile_size * factor);
		return VRMath.divideRoundUp(my_section_size, tile_size);
	}

	/**
	 * Ground size in metres of one tile at a layer, rounded up: 256 pixel tiles at zoom 0 and
	 * scale 25 give 640, capped at the section's 2500 from zoom 2.
	 */
	protected int getTileSizeForZoomMap( int zoom ) {
		int factor = VRMath.pow2(zoom);
		int tile_size = my_tile_size * factor;
		return VRMath.divideRoundUp(Math.min(my_section_size, tile_size) * my_scale, 10);
	}

	/**
	 * From loadSubTile it runs under mLoadChangeFlagLock. Clips the tile to its grid square, sets
	 * its scale to 2^zoom * my_scale * load_scale and stores it at its window index.
	 */
	protected void imageLoaded(VRMapSubTile subTile, int i, int j, int load_scale) {
		VRMapSubTileArray bitmap_array = my_map_tile_array;
		if (bitmap_array == null || subTile == null) {
			return;
		}

		int index = (i-my_x_start_col)*my_array_y_height+(j-my_y_start_col);

		VRRectangle other_rect = ijToRect(i,j, getTileSizeForZoomMap(subTile.getZoom()));

		// With draw flags 0 the clip is trimmed so it does not reach past the map's bottom or
		// right edge; tiles carrying flags keep the full square.
		if (subTile.getDrawFlags() == 0) {
			if (other_rect.top > my_bounds.bottom) other_rect.top = my_bounds.bottom;
		}

		if (subTile.getDrawFlags() == 0) {
			if (other_rect.right > my_bounds.right) other_rect.right = my_bounds.right;
		}

		subTile.setClip(other_rect);
		int layerScale = getScaleForLayer(subTile.getZoom());
		subTile.setScale(layerScale * load_scale);
		bitmap_array.setSubTileLoaded(index, subTile);
	}

	protected VRRectangle ijToRect( int i, int j, int gridSquareSize ) {
		int left = my_bounds.left + i * gridSquareSize;
		int top = my_bounds.top + j * gridSquareSize;
		return new VRRectangle(left, top + gridSquareSize, left + gridSquareSize, top);
	}

	public int getSectionSizeMetres() {
		// In long so the product cannot overflow before the division: 1000 pixels at scale 25 give
		// 2500 metres.
		long a = (long) my_section_size * my_scale;
		a /= 10;
		return (int) a;
	}

	public VRRectangle getBounds()	{
		return my_bounds;
	}

	public VRCoordinateRect getCoordinateBounds() {
		VRRectangle bounds = getBounds();
		VRENCoordinate topLeft = new VRENCoordinate(bounds.left, bounds.top, my_country);
		VRENCoordinate bottomRight = new VRENCoordinate(bounds.right, bounds.bottom, my_country);
		return new VRCoordinateRect(topLeft, bottomRight);
	}

	public VRCoordinateRect getZoomBounds() {
		return getCoordinateBounds();
	}

	private int getScaleForLayer(int zoom) {
		int factor = VRMath.pow2(zoom);
		return factor * my_scale;
	}

	public int getCountNonNullTiles() {
		int total = 0;
		if (my_section_pointers != null) {
			// Counts sections whose pointer is positive, i.e. that hold data.
			for (int i = 0; i < my_num_sections_x * my_num_sections_y; i++) {
				if (my_section_pointers[i] > 0) {
					total++;
				}
			}
		}
		return total;
	}

	// Returns the approximate number of square metres covered by the map
	public double getMapArea() {
		// Side of one section in kilometres, since metres are section size * scale / 10; both
		// estimates below are in square kilometres of coordinate units and the smaller is kept,
		// e.g. 2.5 km sections give 6.25 per section.
		double tileSize = my_scale * my_section_size / 10000.0;
		double mapSizeFromTiles = tileSize * tileSize * getCountNonNullTiles();
		VRRectangle cropBounds = getCropBounds();
		double mapSizeFromBounds = ((double) cropBounds.height() * cropBounds.width()) / 1000000.0;
		double mapSizeMetres;
		if (mapSizeFromBounds < mapSizeFromTiles) {
			mapSizeMetres = mapSizeFromBounds;
		} else {
			mapSizeMetres = mapSizeFromTiles;
		}

		// Get map area on the ground,
		// Compensate for distortion effect of EN coordinate system
		// to match users intuition of what a square metre of ground is.
		double pixelSizeMetres = UserSettings.getInstance().getCoordConvertor()
				.getPixelSizeMetresForNorthing(cropBounds.getCenterPoint().y, my_country);
		// Scales by the square of the ground size per coordinate unit at the crop centre, only
		// when the convertor returns a positive value.
		if (pixelSizeMetres > 0) {
			mapSizeMetres *= pixelSizeMetres * pixelSizeMetres;
		}
		return mapSizeMetres;
	}

	public boolean isPointCovered(VRCoordinate coord) {
		com.normetia.viewranger.VRDoublePoint enCoordinate = coord.getEN(my_country);
		VRIntegerPoint point = enCoordinate.asIntegerPoint();
		return isPointCovered(point);
	}

	/**
	 * Needs a licensed part; the point must lie inside the bounds and in a section with a positive
	 * pointer.
	 */
	public boolean isPointCovered(VRIntegerPoint en) {
		if (!my_licensed) {
			return false;
		}

		if( !my_bounds.isPointInRect(en) ) {
			return false;
		}

		int section_size_metres = getSectionSizeMetres();
		int section_x = (en.x - my_bounds.left) / section_size_metres;
		int section_y = (en.y - my_bounds.top) / section_size_metres;
		// A point on the far edge can give an index equal to the section count, which is rejected
		// here.
		if( section_x<0 || section_x>=my_num_sections_x ) {
			return false;
		}
		if( section_y<0 || section_y>=my_num_sections_y ) {
			return false;
		}
		int section_index = section_x*my_num_sections_y + section_y;
		if (my_section_pointers[section_index] > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True only when both parts share country, scale, section and tile size, are untyped and not
	 * single-only, use the same tile format, are licensed and readable, have bounds and an origin
	 * offset that are whole sections in pixels, share the tied id or (untied) the serial prefix,
	 * and have identical layer flags.
	 */
	public boolean canMerge(VRMapPart b) {

		if (b.my_country != my_country) {
			return false;
		}

		if (b.my_scale != my_scale) {
			return false;
		}

		if (b.my_section_size != my_section_size) {
			return false;
		}


		if (b.my_single_only || my_single_only) {
			return false;
		}

		if (b.my_tile_size != my_tile_size)	{
			return false;
		}

		if (my_type != 0 || b.my_type != 0) {
			return false;
		}

		if (my_is_jpg != b.my_is_jpg) {
			return false;
		}

		if (b.isHybridOnlineMap() || isHybridOnlineMap()) {
			return false;
		}

		if (!b.my_licensed || b.my_too_old || b.my_unreadable) {
			return false;
		}

		if (!my_licensed || my_too_old || my_unreadable) {
			return false;
		}

		//Must be integer aligned...
		if (convertMetresToPixels(my_bounds.width()) % my_section_size != 0) {
			return false;
		}

		if (convertMetresToPixels(my_bounds.height()) % my_section_size != 0) {
			return false;
		}

		if (convertMetresToPixels(b.my_bounds.width()) % my_section_size != 0) {
			return false;
		}

		if (convertMetresToPixels(b.my_bounds.height()) % my_section_size != 0) {
			return false;
		}

		int offset_x = my_bounds.left - b.my_bounds.left;
		int offset_y = my_bounds.top - b.my_bounds.top;

		if (convertMetresToPixels(offset_x) % my_section_size != 0
		) {
			return false;
		}

		if (convertMetresToPixels(offset_y) % my_section_size != 0
		) {
			return false;
		}

		if ((my_tied_imei != null) && (b.my_tied_imei == null)) {
			return false;
		}

		if ((my_tied_imei == null) && (b.my_tied_imei != null)) {
			return false;
		}

		if (my_tied_imei != null && b.my_tied_imei != null) {
			if (!my_tied_imei.equals(b.my_tied_imei)) {
				return false;
			}
		} else {	
			if (mSerialNumberPrefix != b.mSerialNumberPrefix) {
				return false;
			}
		}

		if (b.my_number_layers != my_number_layers) {
			return false;
		}

		for (int i = 0; i < my_number_layers; i++) {
			if (my_layers_used[i] != b.my_layers_used[i]) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Integer division truncates, and 10 * len is computed in int.
	 */
	public int convertMetresToPixels(int len) {
		return 10*len/ my_scale;
	}

	// Copies a section table and its layers from in_channel to out_channel, shifting all pointers
	public boolean reWriteTileWithBase(FileChannel out_channel, FileChannel in_channel, ByteBuffer buffer, int in_offset) throws Exception
	{
		// shift applied to every non zero pointer copied from the in file
		int in_tile_offset = (int)(in_offset - in_channel.position());
		// The shift is in_offset minus the input position at the table; a table at 200 and
		// in_offset 1000 move each non-zero pointer by 800.
		int in_table_count = VRVrcFileUtils.readInt(in_channel, buffer);

		if (in_table_count < 0)
			return false;

		// write that to out
		VRVrcFileUtils.writeInt(out_channel, buffer, in_table_count);

		int[] in_tile_pointers = new int[in_table_count];
		int[] out_tile_pointers = new int[in_table_count];

		// The shifted section pointers written now are placeholders, overwritten at the end with
		// the positions where each section actually lands in out_channel.
		final long out_table_start = out_channel.position();

		//get each tile pointer, applying the offset as we go
		for (int i = 0; i<in_table_count; i++)
		{
			in_tile_pointers[i] = VRVrcFileUtils.readInt(in_channel, buffer);

			out_tile_pointers[i] = in_tile_pointers[i];
			if (out_tile_pointers[i] != 0)	//don't shift the pointers that are zero (cut out tiles)
				out_tile_pointers[i] = in_tile_pointers[i] + in_tile_offset;

			VRVrcFileUtils.writeInt(out_channel, buffer, out_tile_pointers[i]);
		}

		for (int i = 0; i< in_table_count; i++)
		{
			if (in_tile_pointers[i] == 0)
				continue;	//no layers in this section

			in_channel.position(in_tile_pointers[i]);
			// the section now starts here in the out file
			out_tile_pointers[i] = (int)out_channel.position();

			int layer_tile_width, layer_tile_height;
			int layer_table_ptr, layer_extra;

			layer_tile_width = VRVrcFileUtils.readInt(in_channel, buffer);
			layer_tile_height = VRVrcFileUtils.readInt(in_channel, buffer);
			layer_table_ptr = VRVrcFileUtils.readInt(in_channel, buffer);
			layer_extra = VRVrcFileUtils.readInt(in_channel, buffer);

			VRVrcFileUtils.writeInt(out_channel, buffer, layer_tile_width);
			VRVrcFileUtils.writeInt(out_channel, buffer, layer_tile_height);
			VRVrcFileUtils.writeInt(out_channel, buffer, layer_table_ptr);
			VRVrcFileUtils.writeInt(out_channel, buffer, layer_extra);

			//check for valid layer
			if (layer_tile_width <= 0 || layer_tile_height <= 0 || layer_table_ptr <= 0 || layer_extra <= 0)
				continue;

			int n_jpg_ptrs = layer_tile_width*layer_tile_height + 1;
			// More than 1000000 entries, or a product that went negative, aborts the rewrite.
			if (n_jpg_ptrs < 0 || n_jpg_ptrs > 1000000)
				return false;

			int[] in_jpg_ptrs = new int[n_jpg_ptrs];
			for (int j = 0;j<n_jpg_ptrs;j++)
				in_jpg_ptrs[j] = VRVrcFileUtils.readInt(in_channel, buffer);

			long last_tip_position = 0;

			int[] out_jpg_ptrs = new int[n_jpg_ptrs];

			for (int j = 0; j<n_jpg_ptrs; j++)
			{
				if (in_jpg_ptrs[j] != 0)
				{
					out_jpg_ptrs[j] = in_jpg_ptrs[j] + in_tile_offset;
				}
				else
				{
					out_jpg_ptrs[j] = 0;
				}

				// The largest pointer marks the end of the layer's tile data, since the table
				// holds one more entry than there are tiles.
				if (in_jpg_ptrs[j] > last_tip_position)
					last_tip_position = in_jpg_ptrs[j];

				VRVrcFileUtils.writeInt(out_channel, buffer, out_jpg_ptrs[j]);
			}

			// copy the tile data up to the last tile pointer
			long n_bytes = last_tip_position-in_channel.position();
			while (n_bytes > 0) {
				buffer.clear();
				buffer.limit((int) (n_bytes > buffer.capacity() ? buffer.capacity() : n_bytes));
				int x = in_channel.read(buffer);
				buffer.rewind();
				buffer.limit(x);
				int written = 0;
				while (written < x) {
					int c = out_channel.write(buffer);
					written += c;
				}
				n_bytes -= written;
			}
		}

		// Remembers the end of the output so appending continues after the table is patched.
		int pos = (int) out_channel.position();

		//Go back and write the section table

		out_channel.position(out_table_start);

		for (int j = 0; j<in_table_count; j++)
		{
			VRVrcFileUtils.writeInt(out_channel, buffer, out_tile_pointers[j]);
		}

		out_channel.position(pos);

		return true;

	}

	/**
	 * True exactly when the file carried a non-empty tied id.
	 */
	public boolean isMapTile() {
		if( my_tied_imei!=null ) {
			return true;
		}
		else {
			return false;
		}
	}

	public boolean isHybridOnlineMap() {
		return false;
	}

	/**
	 * Needs serial prefix 0 and a large base scale; country code 17 uses a far higher threshold
	 * than the 200 used for all others.
	 */
	public boolean isOverviewMap()
	{
		short mat = my_country;

		if (mat == 17)
			return mSerialNumberPrefix == 0 && my_scale > 20000000;
		else
			return mSerialNumberPrefix == 0 && my_scale >= 200;
	}

	public int getTileSize() {
		return my_tile_size;
	}

	public boolean[] getLayers() {
		return my_layers_used;
	}

	public int getBaseScale() {
		return my_scale;
	}

	public int getSectionSize() {
		return my_section_size;
	}

	/**
	 * Built on first call and cached: country, scale, section metres, layer count, left edge
	 * offset within a section and tile size, joined by dashes, e.g. 1-25-2500-5-0-256.
	 */
	public String getCompatibilityKey() {
		if (mCompatibilityKey == null) {
			mCompatibilityKey = String.format("%s-%s-%s-%s-%s-%s",
					getCountry(), getScale(),
					getSectionSizeMetres(),
					getLayers().length,
					getBounds().left % getSectionSizeMetres(),
					getTileSize()
			);
		}
		return mCompatibilityKey;
	}

	@Override
	public String getName() {
		return getTitle();
	}

	@Override
	public String getCountryId() {
		return String.valueOf(my_country);
	}

	public short getCountry() { return my_country; }
	public int getScale() { return my_scale; }
	public boolean isSingleOnly() { return my_single_only; }
	public boolean isDemo() { return mSerialNumberPrefix<0; }
	public String getProductName() { return my_product_name; }
	public String getScaleLabel() { return my_scale_label; }
	public String getFilename() { return my_filename; }
	// Attention! Returns 0 if file does not exists
	public long getFileSize() {
		String path = getFilename();
		return path == null ? 0 : new File(path).length();
	}

	/**
	 * Prefix 12, title Hills, country 1 and scale 25 give 12:Hills:1:25000 with the scale and
	 * 12:Hills:1 without it.
	 */
	public String getHashId(boolean withScale) {
		return mSerialNumberPrefix + ":" + getTitle() + ":" + my_country + (withScale ? ":" + my_scale * 1000 : "");
	}

	@Override
	public Observable<Object> getModificationObservable() {
		return mModificationSubject.asObservable();
	}

	@Override
	public String getId() {
		return null;
	}

	public void clearLoadRequests() { }
}
