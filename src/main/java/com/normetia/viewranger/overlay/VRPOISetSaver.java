/*
 * Writes a set of markers to one file and reads marker records back from it. Markers enter through
 * addItem, which indexes every word start of each name (and optionally description) in a prefix
 * trie of VRIndexNode and, when asked, also keeps the marker in a list and a bounds tree.
 * savePoiSet writes a header with zeroed pointer slots, then the marker records, the trie, the
 * bounds tree and a set descriptor, and finally seeks back to fill the slots. loadAll and
 * readObject decode records by the flag bits stored in the header.
 */
package com.normetia.viewranger.overlay;

import com.normetia.util.VRPointTree;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.VRStringUtils;
import com.normetia.viewranger.VRVrcFileUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Vector;

public class VRPOISetSaver {

	/**
	 * Trie node with one child slot per VRStringUtils.charToNumber value from 0 to 37; each marker
	 * is listed at the node where its indexed string ends.
	 */
	private class VRIndexNode {
		VRIndexNode my_array[] = null;
		/**
		 * Items whose indexed string ends at this node; insertItemAtDepth keeps it free of
		 * duplicates.
		 */
		Vector<VRMarker> my_list = new Vector<VRMarker>();
		private String my_name;
		/**
		 * File offset of this node, which the parent writes as its child pointer; set by
		 * setSavePointersFromBase, then reset by saveNodeAndPointers.
		 */
		private int my_save_ptr;

		public VRIndexNode() {
			my_array = new VRIndexNode[38];
			for (int i = 0; i < 38; i++) {
				my_array[i] = null;
			}
			my_save_ptr = 0;
			my_name = null;
		}

		/**
		 * Inserts the flattened string once per word start, each time with the rest of the string
		 * to the end: if flattening leaves "Old Mill Lane" unchanged, "Old Mill Lane", "Mill Lane"
		 * and "Lane" are inserted. Returns true if any insertion added the item.
		 */
		public boolean insertItemWithString(VRMarker item, String itemname) {
			String fullname = (String) VRStringUtils.flattenString(itemname)[0];
			int pos = 0;
			boolean was_added = false;
			// Starting true makes position 0 a word start when it is not a space.
			boolean last_was_space = true;
			// index every word start of the name
			while (pos < fullname.length()) {
				boolean this_char_is_space = fullname.charAt(pos) == ' ';
				if (last_was_space) {
					if (!this_char_is_space) {
						String substring = fullname.substring(pos);
						if (insertItemWithSubName(item, substring)) {
							was_added = true;
						}
					}
				}
				pos++;
				last_was_space = this_char_is_space;
			}
			return was_added;
		}

		public boolean insertItem(VRMarker item, boolean add_word_search_for_description) {
			boolean add_result = insertItemWithString(item, item.getName());

			if (add_word_search_for_description) {
				boolean add_result_description = insertItemWithString(item, item.getDescription());
				return add_result || add_result_description;
			}

			return add_result;
		}

		/**
		 * The whole trimmed remainder is the key, not only its first word. It is skipped when it
		 * is exactly one of these short words or begins with "and " or "the ", so "the Mill" is
		 * not indexed but "theatre" is.
		 */
		public boolean insertItemWithSubName(VRMarker item, String itemName) {
			String ucase_start = itemName.substring(0, Math.min(6, itemName.length()));
			String ucase_start2 = itemName.trim();
			if (ucase_start2.equals("fm") || ucase_start2.equals("ho") || ucase_start2.equals("and") || ucase_start2.equals("the")
					|| ucase_start2.startsWith("and ") || ucase_start2.startsWith("the ")) {
				return false;
			}
			if (!insertItemAtDepth(item, ucase_start2, 0)) {
				return false;
			}
			return true;
		}

		/**
		 * Descends one level per character, creating missing children, until the depth equals the
		 * string length, then lists the item there; "Lane" passes nodes for L, La and Lan and is
		 * listed at the Lane node. Returns false only when the item is already listed, so a
		 * repeated suffix counts as not added.
		 */
		public boolean insertItemAtDepth(VRMarker item, String itemName, int my_depth) {
			if (my_depth == itemName.length()) {
				if (my_list.contains(item)) {
					return false;
				}
				my_list.add(item);
				return true;
			}

			int pos_in_array = VRStringUtils.charToNumber(itemName.charAt(my_depth));

			if (my_array[pos_in_array] == null) {
				my_array[pos_in_array] = new VRIndexNode();
			}

			my_array[pos_in_array].my_name = (my_name == null ? "" : my_name).concat(itemName.substring(my_depth, my_depth + 1));
			return my_array[pos_in_array].insertItemAtDepth(item, itemName, my_depth + 1);
		}

		/**
		 * Bytes this subtree takes in the layout saveNodeAndPointers writes: 1 count byte, 5 bytes
		 * per child (index byte plus int pointer), a 2-byte item count, 4 bytes per item, then
		 * every child subtree. A leaf with 3 items takes 1 + 2 + 12 = 15.
		 */
		public int getSaveSize() {
			int size = 1;
			int i;
			for (i = 0; i < 38; i++) {
				if (my_array[i] != null) {
					byte part_type = 1;
					size += (4 + part_type);
				}
			}
			size += (2 + (my_list.size() * 32 / 8));
			for (i = 0; i < 38; i++) {
				if (my_array[i] != null) {
					size += my_array[i].getSaveSize();
				}
			}
			return size;
		}

		/**
		 * Assigns offsets in the order saveNodeAndPointers writes, depth-first with children by
		 * ascending slot, and returns the offset just past this subtree. This is needed because a
		 * node writes its children's offsets before the children themselves. From base 100, a root
		 * with one child and no items takes 1 + 5 + 2 = 8 bytes, so the child gets 108.
		 */
		public int setSavePointersFromBase(int base_ptr) {
			my_save_ptr = base_ptr;
			int save_ptr = base_ptr;
			int i;
			byte num_pointers = 0;
			for (i = 0; i < 38; i++) {
				if (my_array[i] != null) {
					num_pointers = (byte) (num_pointers + 1);
				}
			}
			byte part_type = 1;
			int size = part_type + 4;
			// count byte, child pointers and item count
			save_ptr += 1 + (num_pointers * size) + 2;
			save_ptr += 4 * my_list.size();
			for (i = 0; i < 38; i++) {
				if (my_array[i] != null) {
					save_ptr = my_array[i].setSavePointersFromBase(save_ptr);
				}
			}
			return save_ptr;
		}

		/**
		 * Child pointers come from the earlier setSavePointersFromBase pass, so that pass must run
		 * first from the current file position.
		 */
		public void saveNodeAndPointers(FileChannel file, ByteBuffer buffer) throws IOException {
			my_save_ptr = (int) file.position();
			int i;
			byte num_pointers = 0;
			for (i = 0; i < 38; i++) {
				if (my_array[i] != null) {
					num_pointers = (byte) (num_pointers + 1);
				}
			}

			VRVrcFileUtils.writeByte(file, buffer, num_pointers);

			for (i = 0; i < 38; i++) {
				if (my_array[i] != null) {
					VRVrcFileUtils.writeByte(file, buffer, (byte) i);
					VRVrcFileUtils.writeInt(file, buffer, my_array[i].my_save_ptr);
				}
			}
			short item_count = (short) my_list.size();

			VRVrcFileUtils.writeShort(file, buffer, item_count);
			for (i = 0; i < my_list.size(); i++) {
				VRMarker userpoint = my_list.elementAt(i);
				// Entries are the markers' getFileLocation values; savePoiSet writes the records
				// before the index.
				int user_point_location = userpoint.getFileLocation();
				VRVrcFileUtils.writeInt(file, buffer, user_point_location);
			}

			for (i = 0; i < 38; i++) {
				if (my_array[i] != null) {
					my_array[i].saveNodeAndPointers(file, buffer);
				}
			}
		}

	}

	private Vector<VRMarker> my_list = new Vector<VRMarker>();
	private VRPointTree my_bounds_tree = new VRPointTree();
	/**
	 * When null, addItem skips indexing and savePoiSet writes 0 as the index pointer.
	 */
	VRIndexNode my_root_node = new VRIndexNode();

	/**
	 * Returns true on every path that does not throw. After the header slots are filled, the
	 * channel is left at the first record, not at the end of the file.
	 */
	public boolean savePoiSet(FileChannel file, ByteBuffer buffer, VRPOISet set, boolean show_progress) throws IOException {
		VRVrcFileUtils.writeInt(file, buffer, 2257303);
		int version = 1;
		VRVrcFileUtils.writeShort(file, buffer, (short) version);

		int save_flags = set.getFileFlags();
		VRVrcFileUtils.writeInt(file, buffer, save_flags);

		// header pointers, filled in once the positions are known
		int set_desc_pointer_pos = (int) file.position();
		VRVrcFileUtils.writeInt(file, buffer, 0);
		VRVrcFileUtils.writeInt(file, buffer, 0);
		VRVrcFileUtils.writeInt(file, buffer, 0);
		VRVrcFileUtils.writeInt(file, buffer, 0);
		VRVrcFileUtils.writeInt(file, buffer, 0);
		VRVrcFileUtils.writeInt(file, buffer, 0);
		VRVrcFileUtils.writeInt(file, buffer, 0);

		int i;
		int first_object_pos = (int) file.position();
		for (i = 0; i < my_list.size(); i++) {
			VRMarker userpoint = my_list.elementAt(i);
			// Only markers with type value 7 are written. The records run contiguously up to the
			// index, which is how loadAll knows where they stop.
			if (userpoint.getTypeValue() == 7) {
				VRUserMarkerPoint realMarkerPoint = (VRUserMarkerPoint) userpoint;
				realMarkerPoint.saveVRPNameAndData(file, buffer, save_flags);
			}
		}

		int index_pos = 0;
		if (my_root_node != null) {
			index_pos = (int) file.position();
			my_root_node.setSavePointersFromBase(index_pos);
			my_root_node.saveNodeAndPointers(file, buffer);
		}

		int tree_pos = (int) file.position();
		// Same two-pass scheme as the trie: the bounds are minimised, offsets are fixed from the
		// base, then the tree is stored.
		my_bounds_tree.minimiseBounds();
		my_bounds_tree.setFilePointersFromBase(tree_pos);
		my_bounds_tree.storeObjectTree(file, buffer);

		int pos1 = (int) file.position();
		short country = set.getCountry();
		int set_id = set.getSetId();
		VRVrcFileUtils.writeShort(file, buffer, country);
		VRVrcFileUtils.writeRectangle(file, buffer, my_bounds_tree.getBounds());
		VRVrcFileUtils.writeShort(file, buffer, (short) 1);
		VRVrcFileUtils.writeShort(file, buffer, (short) 1);

		VRVrcFileUtils.writeShort(file, buffer, (short) 2320);
		VRVrcFileUtils.writeInt(file, buffer, set_id);
		VRVrcFileUtils.writeInt(file, buffer, 0);

		// Fills the slots in the order loadAll reads them: descriptor, index, first record, 0,
		// tree, 0, 0.
		file.position(set_desc_pointer_pos);
		VRVrcFileUtils.writeInt(file, buffer, pos1); // set_desc_pointer
		VRVrcFileUtils.writeInt(file, buffer, index_pos); // index pointer
		VRVrcFileUtils.writeInt(file, buffer, first_object_pos); // obj location
		VRVrcFileUtils.writeInt(file, buffer, 0);
		VRVrcFileUtils.writeInt(file, buffer, tree_pos);
		VRVrcFileUtils.writeInt(file, buffer, 0);
		VRVrcFileUtils.writeInt(file, buffer, 0);

		return true;
	}

	/**
	 * Sums the parts savePoiSet writes: fixed amounts, record sizes of type-7 markers under the
	 * set's flags, the trie, and the bounds tree after minimiseBounds.
	 */
	public int getSaveSize(VRPOISet set) {
		int save_flags = set.getFileFlags();

		int i;
		int size = 35;

		for (i = 0; i < my_list.size(); i++) {
			VRMarker userpoint = my_list.elementAt(i);
			if (userpoint.getTypeValue() == 7) {
				VRUserMarkerPoint realMarkerPoint = (VRUserMarkerPoint) userpoint;
				size += realMarkerPoint.getVRPSaveSize(save_flags);
			}
		}

		size += (int) (my_root_node != null ? my_root_node.getSaveSize() : 0);
		my_bounds_tree.minimiseBounds();
		size += my_bounds_tree.calculateSaveSize();
		size += 32;

		return size;
	}

	/**
	 * The item is listed and added to the bounds tree only if the trie added it somewhere, or if
	 * there is no root. A marker whose word starts were all stop words or already indexed returns
	 * false.
	 */
	public boolean addItem(VRMarker item, boolean adding_to_list, boolean add_descriptions) {
		if ((my_root_node == null) || (my_root_node.insertItem(item, add_descriptions))) {
			if (adding_to_list) {
				my_list.add(item);
				my_bounds_tree.addObject(item);
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns false without reading further when the first int isn't the identifier savePoiSet
	 * writes. Otherwise it seeks to the first record and decodes records until the index offset or
	 * the end of the file.
	 */
	public boolean loadAll(FileChannel file, ByteBuffer buffer, Vector<VRMarker> result, int poi_set_id) throws IOException {
		int file_id = 2257303;

		int field_id = VRVrcFileUtils.readInt(file, buffer);

		if (field_id != file_id) {
			return false;
		}

		short version = VRVrcFileUtils.readShort(file, buffer);
		int save_flags = VRVrcFileUtils.readInt(file, buffer);
		VRVrcFileUtils.readInt(file, buffer);
		int index_pointer = VRVrcFileUtils.readInt(file, buffer);
		int obj_list_pointer = VRVrcFileUtils.readInt(file, buffer);
		VRVrcFileUtils.readInt(file, buffer);
		VRVrcFileUtils.readInt(file, buffer);
		VRVrcFileUtils.readInt(file, buffer);
		VRVrcFileUtils.readInt(file, buffer);

		file.position(obj_list_pointer);

		while ((file.position() != index_pointer) && (file.position() < file.size())) {
			// With a null rectangle, readObject never returns null here.
			VRMarker object = readObject(file, buffer, null, version, poi_set_id, save_flags);
			result.add(object);
		}

		return true;
	}

	/**
	 * Fields follow a fixed order, and each appears only when its flag bit is set, so save_flags
	 * must be the value the record was written under. When rect is given and misses the position,
	 * null is returned right after the coordinates, leaving the channel inside the record.
	 */
	public static VRMarker readObject(FileChannel file, ByteBuffer buffer, VRRectangle rect, int version, int poi_set_id, long save_flags) throws IOException {
		VRUserMarkerPoint point;
		// Flag 8 stores a four-int rectangle whose center becomes the point; here the filter tests
		// intersection rather than containment.
		if ((save_flags & 8) != 0) {
			VRRectangle point_rect = new VRRectangle();
			point_rect.left = VRVrcFileUtils.readInt(file, buffer);
			point_rect.top = VRVrcFileUtils.readInt(file, buffer);
			point_rect.right = VRVrcFileUtils.readInt(file, buffer);
			point_rect.bottom = VRVrcFileUtils.readInt(file, buffer);

			if (rect != null) {
				if (!rect.intersects(point_rect)) {
					return null;
				}
			}
			point = new VRUserMarkerPoint(point_rect.getCenterPoint());
		} else {
			VRIntegerPoint int_point = new VRIntegerPoint();
			int_point.x = VRVrcFileUtils.readInt(file, buffer);
			int_point.y = VRVrcFileUtils.readInt(file, buffer);
			if (rect != null) {
				if (!rect.isPointInRect(int_point)) {
					return null;
				}
			}

			point = new VRUserMarkerPoint(int_point);
		}

		point.setPOISetId(poi_set_id);
		// Flag 1 adds a classification, read as an int when flag 32 is also set and as a byte
		// otherwise.
		if ((save_flags & 1) != 0) {
			if ((save_flags & 32) != 0) {
				point.setClassification(VRVrcFileUtils.readInt(file, buffer));
			} else {
				point.setClassification(VRVrcFileUtils.readByte(file, buffer));
			}
		}

		String name = VRVrcFileUtils.readIndexString(file, buffer);
		point.setName(name);

		if ((save_flags & 4096) != 0) {
			point.setFlags(VRVrcFileUtils.readByte(file, buffer));
		}

		if ((save_flags & 256) != 0) {
			String description = VRVrcFileUtils.readShortString(file, buffer);
			if (description != null) {
				point.setDescription(description);
			}
		}

		if ((save_flags & 2048) != 0) {
			point.setPOIID(VRVrcFileUtils.readInt(file, buffer));
		}

		if ((save_flags & 64) != 0) {
			int icon_id = VRVrcFileUtils.readInt(file, buffer);
			point.setIconName(VRIcons.getIconName(icon_id));
		}

		// With flags 64 and 128 both set, a non-null name read here replaces the one from the icon
		// id.
		if ((save_flags & 128) != 0) {
			String icon_name = VRVrcFileUtils.readIndexString(file, buffer);
			if (icon_name != null) {
				point.setIconName(icon_name);
			}
		}

		if ((save_flags & 512) != 0) {
			String link = VRVrcFileUtils.readShortString(file, buffer);
			if (link != null) {
				point.setLink(link);
			}
		}

		if ((save_flags & 1024) != 0) {
			// Seconds are converted to milliseconds, so 60 becomes 60000; for zero or negative
			// values, setCreateTime is not called.
			int timestamp = VRVrcFileUtils.readInt(file, buffer);
			if (timestamp > 0) {
				point.setCreateTime(timestamp * 1000L);
			}
		}

		return point;
	}

}
