/*
 * Defines the attribute id array for the percent layout's layout parameters and the index of each
 * attribute within it. A styled-attributes lookup on PercentLayout_Layout can read, say,
 * widthPercent at index 9.
 */
package androidx.percentlayout;

public final class R$styleable
{
    /**
     * Filled in the static block below, in the order given by the index constants.
     */
    public static final int[] PercentLayout_Layout;
    public static final int PercentLayout_Layout_layout_aspectRatio = 0;
    public static final int PercentLayout_Layout_layout_heightPercent = 1;
    public static final int PercentLayout_Layout_layout_marginBottomPercent = 2;
    public static final int PercentLayout_Layout_layout_marginEndPercent = 3;
    public static final int PercentLayout_Layout_layout_marginLeftPercent = 4;
    public static final int PercentLayout_Layout_layout_marginPercent = 5;
    public static final int PercentLayout_Layout_layout_marginRightPercent = 6;
    public static final int PercentLayout_Layout_layout_marginStartPercent = 7;
    public static final int PercentLayout_Layout_layout_marginTopPercent = 8;
    public static final int PercentLayout_Layout_layout_widthPercent = 9;

    static {
        PercentLayout_Layout = new int[]{
                2130968999, 2130969058, 2130969062, 2130969064, 2130969065, 2130969067, 2130969068,
                2130969071, 2130969072, 2130969084
        };
    }
}
