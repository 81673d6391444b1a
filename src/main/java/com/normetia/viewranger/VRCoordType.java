/*
 * Holds one int type code, set by the constructor and read through getType.
 */
package com.normetia.viewranger;

public class VRCoordType
{

    private int mType = 0;

    public VRCoordType( int type )
    {
        mType = type;
    }

    public int getType()
    {
        return mType;
    }
}
