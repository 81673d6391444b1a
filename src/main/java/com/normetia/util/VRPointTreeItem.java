package com.normetia.util;

/**
 * Tag interface for items which can be put into VRPointTree.
 */
public interface VRPointTreeItem
{
}
