/*
 * Lets a callee set a boolean result in place for its caller.
 */
package com.fenlerel;

/**
 * A mutable boolean that a method can hand back through a parameter.
 */
public class BoolRef
{
	public boolean value;

	public BoolRef(boolean value)
	{
		this.value = value;
	}
}
