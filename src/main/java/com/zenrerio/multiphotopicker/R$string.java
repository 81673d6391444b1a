/*
 * Holds string resource IDs for the picker's loading text, sort dialog titles and screen title.
 */
package com.zenrerio.multiphotopicker;

public final class R$string
{
  public static final int DI_Loading = 2131886155;
  public static final int text_title_dialog_sort_by_album = 2131888672;
  public static final int text_title_dialog_sort_by_photo = 2131888673;
  public static final int track_select_photos_title = 2131888872;
}
