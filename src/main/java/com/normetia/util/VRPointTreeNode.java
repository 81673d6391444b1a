/*
 * Builds an in-memory spatial tree of point items, where each node covers a grid of square tiles,
 * then lays the tree out and writes it to a file channel. addObject routes an item down to the
 * deepest child tile that wholly contains its rectangle, creating children with a finer grid as
 * needed, and keeps items that straddle tiles in the node's own list. minimiseBounds shrinks each
 * node's bounds to its content. setFilePointersFromBase then assigns file offsets depth-first, and
 * storeObjectTree writes records in that same order using those offsets, so it must run after
 * both.
 */
package com.normetia.util;

import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.VRVrcFileUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Vector;

public class VRPointTreeNode
{
		/**
		 * File offset of this node's record; stays 0 until setFilePointersFromBase runs, and
		 * storeObjectTree writes it into the parent's child table.
		 */
		private long my_file_ptr = 0;
		private long my_objects_file_ptr = 0; //Pointer to the set of objects
		private byte my_x_tile_count;
		private byte my_y_tile_count;
		private int my_tile_size;
		/**
		 * Held as a byte; the child grids addObject creates are at most 10 × 10 = 100 tiles.
		 */
		private byte my_total_tiles;

		/**
		 * Items whose rectangle fits no single child tile; the list is created on the first such
		 * item.
		 */
		Vector <VRPointTreeItem> my_list;
		/**
		 * One child per tile, indexed column × y-count + row, allocated on the first item routed
		 * to any child; slots stay null until used.
		 */
		private VRPointTreeNode [] my_arrays;

		VRRectangle	my_bounds;
		VRPointTreeNode my_parent;

		public VRPointTreeNode (int inLeft, int inTop, int inXTileCount, int inYTileCount, int inTileSize, VRPointTreeNode inParent)
		{
				my_x_tile_count = (byte) inXTileCount;
				my_y_tile_count = (byte) inYTileCount;
				my_tile_size = inTileSize;
				my_total_tiles = (byte) (inXTileCount * inYTileCount);

				my_list = null;
				my_arrays = null;

				my_bounds = new VRRectangle();
				my_bounds.left = inLeft;
				my_bounds.top = inTop;
				// Bounds span exactly the grid, e.g. left 0 with 5 tiles of 20000 gives right
				// 100000.
				my_bounds.right = inLeft + inXTileCount * inTileSize;
				my_bounds.bottom = inTop + inYTileCount * inTileSize;

				my_parent = inParent;
		}

		//need file pos base to include in calcs
		public int setFilePointersFromBase (int inFilePointerBase)
		{
				my_file_ptr = inFilePointerBase;
				byte my_used_tiles = countMyUsedTiles ();
				// Header is 22 bytes (bounds, two count bytes and the objects pointer, as
				// storeObjectTree writes them) plus 5 bytes per counted child: an index byte and
				// an int offset. E.g. base 100 with 2 children puts the first child at 132.
				int size = inFilePointerBase + 22 + (my_used_tiles * 5);
				int i;
				int objects_count = 0;

				if (my_arrays != null && my_used_tiles > 0)
				{
						// Children are laid out back to back in index order, each starting where
						// the previous subtree ended, matching the order storeObjectTree writes
						// them.
						for (i = 0; i < my_total_tiles; i++)
						{
								if (my_arrays [i] != null)
								{
										if (my_arrays [i].my_bounds.isRectZero () == false)
										{
												size = my_arrays [i].setFilePointersFromBase (size);
										}
								}
						}
				}

				if (my_list != null)
				{
						objects_count = my_list.size ();
				}

				if (objects_count > 0)
				{
						my_objects_file_ptr = size;
						size += 4;
						// The object list is a 4-byte count plus 4 bytes per item ((n × 32) / 8 =
						// 4n), placed after all children.
						size += ((objects_count * 32) / 8);
				}
				return (size);
		}

		private int whichTileContains (VRRectangle inRect)
		{
				// A child made with a divisor of 1 has its parent's tile size; returning -1 makes
				// addObject keep the item in that child's list instead of nesting another
				// identical node.
				if (my_parent != null && my_parent.my_tile_size == my_tile_size)
				{
						return (-1); //to prevent endless loops, if I'm identical to the parent
				}

				if (my_bounds.isPointInRect (inRect.getTopLeft ()) && my_bounds.isPointInRect (inRect.getBottomRight ()))
				{
						// Both edges must land in the same column and the same row, otherwise the
						// item straddles tiles and stays in this node.
						int iLeft = VRMath.safeSubtractDivide (inRect.left, my_bounds.left, my_tile_size);
						int iRight = VRMath.safeSubtractDivide (inRect.right, my_bounds.left, my_tile_size);

						if (iLeft != iRight)
						{
								return (-1);
						}

						int iTop = VRMath.safeSubtractDivide (inRect.top, my_bounds.top, my_tile_size);
						int iBottom = VRMath.safeSubtractDivide (inRect.bottom, my_bounds.top, my_tile_size);

						if (iTop != iBottom)
						{
								return (-1);
						}

						// An index equal to the count is clamped to the last column or row.
						if (iLeft == my_x_tile_count)
						{
								iLeft = my_x_tile_count - 1;
						}

						if (iTop == my_y_tile_count)
						{
								iTop = my_y_tile_count - 1;
						}

						// Column-major index: column 3, row 7 in a 10-row grid gives 37, which
						// addObject splits back with / and %.
						return (iLeft * my_y_tile_count + iTop);
				}
				return (-1);
		}

		public void addObject (VRPointTreeItem inObject, VRRectangle inPos, int inLevel)
		{
				// The root accepts any rectangle; other nodes drop items not wholly inside their
				// bounds.
				if (my_parent != null && containsBounds (inPos) == false)
				{
						return;
				}

				int which = whichTileContains (inPos);

				if (which >= my_total_tiles)
				{
						return;
				}

				if (which >= 0)
				{
						if (my_arrays == null)
						{
								my_arrays = new VRPointTreeNode [my_total_tiles];
								int i;
								for (i = 0; i < my_total_tiles; i++)
								{
										my_arrays [i] = null;
								}
						}

						if (my_arrays [which] == null)
						{
								int which2 = which % my_y_tile_count;
								int which1 = which / my_y_tile_count;

								// Child grid depends on this tile size: 100000 splits into 5 × 5
								// tiles of 20000, 20000 into 5 × 5 of 4000, and 4000 into a 1 × 1
								// child of 4000, which then keeps its items; unlisted sizes split
								// 4 × 4.
								int div = 10;
								// From level 4 on, tiles of 1000000 or more get a 1 × 1 child with
								// the same tile size, which ends further splitting.
								if (inLevel >= 4 && my_tile_size >= 1000000)
								{
										div = 1;
								}
								else
								{
										switch (my_tile_size)
										{
												case 4000:
														div = 1;
														break;
												case 20000:
												case 100000:
														div = 5;
														break;
												case 1000000:
												case 10000000:
												case 100000000:
												case 1000000000:
														div = 10;
														break;
												default:
														div = 4;
														break;
										}
								}
								// The child origin is this node's origin offset by whole tiles, so
								// the child covers exactly tile (which1, which2).
								my_arrays [which] = new VRPointTreeNode (my_bounds.left + (which1 * my_tile_size),
												my_bounds.top + (which2 * my_tile_size), div, div, my_tile_size / div, this);
						}
						if (my_arrays [which] != null)
						{
								my_arrays [which].addObject (inObject, inPos, inLevel + 1);
						}
				}
				else
				{
						// Reached when whichTileContains returns -1: the item spans tiles, lies
						// outside the bounds, or this node matches its parent's tile size.
						if (my_list == null)
						{
								my_list = new Vector <VRPointTreeItem> ();
						}
						my_list.add (inObject);
				}
		}

		public boolean containsBounds (VRRectangle inBounds)
		{
				// Edges are inclusive, so a rectangle equal to the bounds is contained.
				if (inBounds.left < my_bounds.left)
				{
						return (false);
				}
				else if (inBounds.top < my_bounds.top)
				{
						return (false);
				}
				else if (inBounds.bottom > my_bounds.bottom)
				{
						return (false);
				}
				else if (inBounds.right > my_bounds.right)
				{
						return (false);
				}
				return (true);
		}

		public boolean storeObjectTree (FileChannel inFileChannel, ByteBuffer inBuffer) throws IOException
		{
				boolean	result = true;

				VRVrcFileUtils.writeRectangle (inFileChannel, inBuffer, my_bounds);
				VRVrcFileUtils.writeByte (inFileChannel, inBuffer, my_total_tiles); //count ever available

				byte my_used_tiles;

				my_used_tiles = countMyUsedTiles ();
				VRVrcFileUtils.writeByte (inFileChannel, inBuffer, my_used_tiles); //count in use
				VRVrcFileUtils.writeInt (inFileChannel, inBuffer, (int) my_objects_file_ptr);

				// A positive count implies my_arrays is non-null, since countMyUsedTiles returns 0
				// otherwise.
				if (my_used_tiles > 0)
				{
						// First a table of (index byte, child offset) pairs, then the child
						// records in the same order, so the offsets from setFilePointersFromBase
						// match where each child lands.
						for (int i = 0; i < my_total_tiles; i++)
						{
								if (my_arrays [i] != null)
								{
										if (my_arrays [i].my_bounds.isRectZero () == false)
										{
												VRVrcFileUtils.writeByte (inFileChannel, inBuffer, (byte) i);
												VRVrcFileUtils.writeInt (inFileChannel, inBuffer, (int) my_arrays [i].my_file_ptr);
										}
								}
						}

						for (int i = 0; i < my_total_tiles; i++)
						{
								if (my_arrays [i] != null)
								{
										if (my_arrays [i].my_bounds.isRectZero () == false)
										{
												// On a child failure, writing stops, this node's
												// item list is skipped and false goes back to the
												// caller.
												if (my_arrays [i].storeObjectTree (inFileChannel, inBuffer) == false)
												{
														result = false;
														break;
												}
										}
								}
						}
				}

				int objects_count = 0;
				if (my_list != null)
				{
						objects_count = my_list.size ();
				}

				if (result && objects_count > 0)
				{
						VRVrcFileUtils.writeInt (inFileChannel, inBuffer, objects_count);

						VRPointTreeItem oItem;
						for (int i = 0; i < objects_count; i++)
						{
								oItem = my_list.elementAt (i);
								// Each item is written only as its file location, cast to int.
								VRVrcFileUtils.writeInt (inFileChannel, inBuffer,
												(int) oItem.getFileLocation ());
						}
				}

				return (result);
		}

		private byte countMyUsedTiles ()
		{
				int i;
				// Counts non-null slots, including children whose bounds are zero.
				byte total = 0;
				if (my_arrays != null)
				{
						for (i = 0; i < my_total_tiles; i++)
						{
								if (my_arrays [i] != null)
								{
										total++;
								}
						}
				}
				return (total);
		}

		//recursively calculate save size of me plus my children
		public int calculateSaveSize ()
		{
				int i;
				byte my_used_tiles = countMyUsedTiles ();
				// Uses the same sizes as setFilePointersFromBase without an offset, so for any
				// base b this equals setFilePointersFromBase(b) − b.
				int size = 22 + (my_used_tiles * 5);
				int objects_count = 0;

				if (my_arrays != null && my_total_tiles > 0)
				{
						for (i = 0; i < my_total_tiles; i++)
						{
								if (my_arrays [i] != null)
								{
										if (my_arrays [i].my_bounds.isRectZero () == false)
										{
												size += my_arrays [i].calculateSaveSize ();
										}
								}
						}
				}

				if (my_list != null)
				{
						objects_count = my_list.size ();
				}

				if (objects_count > 0)
				{
						size += 4;
						size += ((objects_count * 32) / 8);
				}
				return (size);
		}

		//	Go through and create bounds around actual objects
		public void minimiseBounds ()
		{
				int i;
				boolean first = true;
				// Stays a fresh default rectangle when the node has no non-zero child and no
				// items.
				VRRectangle box = new VRRectangle ();
				int objects_count = 0;

				if (my_arrays != null && my_total_tiles > 0)
				{
						for (i = 0; i < my_total_tiles; i++)
						{
								if (my_arrays [i] != null)
								{
										// Children shrink first, so this node's box is the union
										// of their final bounds.
										my_arrays [i].minimiseBounds ();
										if (my_arrays [i].my_bounds.isRectZero () == false)
										{
												if (first)
												{
														first = false;
														// Fields are copied so box is a separate object from
														// the child's bounds.
														box.left = my_arrays [i].my_bounds.left;
														box.top = my_arrays [i].my_bounds.top;
														box.right = my_arrays [i].my_bounds.right;
														box.bottom = my_arrays [i].my_bounds.bottom;
												}
												else
												{
														box.setToUnionRect (my_arrays [i].my_bounds);
												}
										}
								}
						}
				}

				if (my_list != null)
				{
						objects_count = my_list.size ();
						VRPointTreeItem oItem;

						for (i = 0; i < objects_count; i++)
						{
								oItem = my_list.elementAt (i);
								if (first)
								{
										first = false;
										box = new VRRectangle (oItem.getRect ());
								}
								else
								{
										box.setToUnionRect (oItem.getRect ());
								}
						}
				}
				// Bounds can now be smaller than the tile grid; layout and storing skip children
				// whose bounds came out zero.
				my_bounds = box;
		}
}
