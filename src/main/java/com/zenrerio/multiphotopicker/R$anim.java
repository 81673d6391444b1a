/*
 * Holds an animation resource ID for lookup through Android resources.
 */
package com.zenrerio.multiphotopicker;

public final class R$anim
{
  public static final int abc_fade_in = 2130771968;
}
