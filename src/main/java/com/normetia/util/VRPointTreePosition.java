/*
 * Cursor pairing a VRPointTreeNode with a list index; a negative index or a null node means unset.
 */
package com.normetia.util;

public class VRPointTreePosition {
	public int list_pos = -1;
	public VRPointTreeNode node = null; 
	
	public boolean isNull() { return list_pos<0 || node==null; }
	public boolean isNotNull() { return list_pos>=0 && node!=null; }
	
	public void set(VRPointTreePosition p) {
		list_pos = p.list_pos;
		node = p.node;
	}
}
