/*
 * Holds integer attribute-id arrays for two map views, with index constants into them; each int
 * constant gives a position in the array that shares its name prefix, so code reading styled
 * attributes looks a value up by that position.
 */
package com.normetia.viewranger.map;

public final class R$styleable
{
  /**
   * Four entries, filled in the static block; the bounds, pan, touch and zoom constants below
   * index positions 0 to 3.
   */
  public static final int[] InteractiveMapView;
  public static final int InteractiveMapView_bounds_enabled = 0;
  public static final int InteractiveMapView_pan_enabled = 1;
  public static final int InteractiveMapView_touch_enabled = 2;
  public static final int InteractiveMapView_zoom_enabled = 3;
  /**
   * Sixteen entries; the constants below name positions 0, 1 and 4 to 15, leaving positions 2 and
   * 3 without a named index here.
   */
  public static final int[] MapView;
  public static final int MapView_attribution_drawable = 0;
  public static final int MapView_attribution_enabled = 1;
  public static final int MapView_legend_background = 4;
  public static final int MapView_legend_bottom = 5;
  public static final int MapView_legend_enabled = 6;
  public static final int MapView_legend_left = 7;
  public static final int MapView_legend_padding = 8;
  public static final int MapView_legend_right = 9;
  public static final int MapView_legend_shadowColor = 10;
  public static final int MapView_legend_textColor = 11;
  public static final int MapView_legend_text_size = 12;
  public static final int MapView_legend_top = 13;
  public static final int MapView_preloadX = 14;
  public static final int MapView_preloadY = 15;
  
  static
  {
    int[] attrs = new int[4];
    attrs[0] = 2130968674;
    attrs[1] = 2130969229;
    attrs[2] = 2130969468;
    attrs[3] = 2130969501;
    InteractiveMapView = attrs;
    attrs = new int[16];
    attrs[0] = 2130968628;
    attrs[1] = 2130968629;
    attrs[2] = 2130968630;
    attrs[3] = 2130968631;
    attrs[4] = 2130969087;
    attrs[5] = 2130969088;
    attrs[6] = 2130969089;
    attrs[7] = 2130969090;
    attrs[8] = 2130969091;
    attrs[9] = 2130969092;
    attrs[10] = 2130969093;
    attrs[11] = 2130969094;
    attrs[12] = 2130969095;
    attrs[13] = 2130969096;
    attrs[14] = 2130969260;
    attrs[15] = 2130969261;
    MapView = attrs;
  }
}
