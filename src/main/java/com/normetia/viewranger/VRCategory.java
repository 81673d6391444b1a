/*
 * Models a tree of categories through parent links fixed at construction, plus a child list that
 * only nodes built with a positive capacity get. Links are not made both ways: addSubCatgeory does
 * not set the child's parent, so a caller passes the same parent to the child's constructor.
 * isAChildOf and getParentClassId follow only the parent links.
 */
package com.normetia.viewranger;

import java.util.ArrayList;

public class VRCategory {
    /**
     * Stays null when the capacity was 0 or less; addSubCatgeory and canAddChildren both test that
     * null.
     */
    private ArrayList<VRCategory> my_array;
    private boolean my_enabled;
    private int my_id;
    private String my_name;
    private VRCategory my_parent;
    private String my_icon_name;

    public VRCategory(VRCategory my_parent,String my_name,int my_id)
    {
        this.my_parent = my_parent;
        this.my_name = my_name;
        this.my_id = my_id;
        this.my_enabled=true;
        this.my_icon_name = null;
    }

    public VRCategory(VRCategory my_parent,String my_name,int my_id,int capacity)
    {
        this(my_parent,my_name,my_id);

        // Capacity only sizes the list at first; it still grows past it.
        if (capacity>0)
            my_array = new ArrayList<VRCategory>(capacity);
    }

    public String getName()
    {
        return this.my_name;
    }

    public int getId() {
        return this.my_id;
    }

    public boolean isEnabled() {
        return this.my_enabled;
    }

    public void setEnabled(boolean enabled) {
        this.my_enabled = enabled;
    }

    public boolean addSubCatgeory(VRCategory category) {
        if (this.my_array==null) {
            return false;
        }
        this.my_array.add(category);
        return true;
    }

    public boolean canAddChildren() {
        return this.my_array!=null;
    }

    public VRCategory getParent() {
        return this.my_parent;
    }

    public int getParentClassId() {
        return this.my_parent!=null ? this.my_parent.getId() : 0;
    }

    public String getIconName() {
        return this.my_icon_name;
    }

    public void setIconName(String iconName) {
        this.my_icon_name = iconName;
    }

    /**
     * Matches the node's own id as well as any ancestor's. No setter changes a parent, and a
     * parent exists before its child, so the upward walk always ends.
     */
    public boolean isAChildOf(int my_id) {
        if (this.my_id == my_id) {
            return true;
        }
        return this.my_parent!=null ? this.my_parent.isAChildOf(my_id) : false;
    }
}
