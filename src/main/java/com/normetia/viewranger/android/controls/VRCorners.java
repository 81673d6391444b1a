package com.normetia.viewranger.android.controls;

/**
 * Four corner radii.
 */
@Deprecated
public class VRCorners {
    public int topL=0,topR=0;
    public int btmL=0,btmR=0;
    
    private static final VRCorners sAllZero=new VRCorners();
    
    /**
     * Returns one shared instance, reset to zero on each call because callers may have changed its
     * fields. Do not keep it across calls.
     */
    public static VRCorners allZero() {
        if (sAllZero.topL!=0 || sAllZero.topR!=0 || sAllZero.btmL!=0 || sAllZero.btmR!=0) {
            sAllZero.topL=0;
            sAllZero.topR=0;
            sAllZero.btmL=0;
            sAllZero.btmR=0;
        }
        return sAllZero;
    }
    
    public void setAll(int radius_) {
        topL=radius_;
        topR=radius_;
        btmL=radius_;
        btmR=radius_;
    }
    
    /**
     * The first value sets both top corners, the second both bottom corners.
     */
    public void setTopBtm(int topR_,int btmR_) {
        topL=topR_;
        topR=topR_;
        btmL=btmR_;
        btmR=btmR_;
    }
    
    public void setR(int r_) {
        topR=r_;
        btmR=r_;
    }
    
    public void setL(int l_) {
        topL=l_;
        btmL=l_;
    }
    
    public void setBtmLR(int l_) {
        btmR=l_;
        btmL=l_;
    }
    
    /**
     * Prints the bottom right radius before the bottom left.
     */
    public String toString() {
    	return "[TOPLR "+topL+"."+topR+" BTMRL"+btmR+","+btmL+"]";
    }
}
