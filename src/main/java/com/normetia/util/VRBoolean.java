package com.normetia.util;

/**
 * A mutable boolean, passed to methods that report a result through it.
 */
public class VRBoolean
{
	private boolean value;

	public VRBoolean()
	{
		this( false );
	}

	public VRBoolean( boolean value )
	{
		this.value = value;
	}

	public boolean getValue()
	{
		return value;
	}

	public void setValue( boolean value )
	{
		this.value = value;
	}
}
