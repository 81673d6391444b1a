/*
 * Holds layout resource IDs for the picker; ImagesAdapter receives such an ID through its
 * constructor.
 */
package com.zenrerio.multiphotopicker;

public final class R$layout
{
  public static final int piclist_activity_album = 2131558798;
  public static final int piclist_item_selected = 2131558799;
  public static final int piclist_row_album = 2131558800;
  public static final int piclist_row_list_album = 2131558801;
}
