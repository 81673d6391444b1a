/*
 * Tests whether any bit of the flag mask is set in a short value.
 */
package com.normetia.viewranger.map;

public class VRMapDrawFlags
{
    public static boolean isSet(short input, short flag)
    {
        final short result = (short) (input & flag);
        final boolean isSet = result != 0;
        return isSet;
    }
}
