/*
 * Lets a callee set an integer result in place; the field is a long even though the constructor
 * takes an int.
 */
package com.fenlerel;

/**
 * A mutable integer that a method can hand back through a parameter.
 */
public class IntRef
{
	public long value;

	public IntRef()
	{
	}

	public IntRef(int value)
	{
		this.value = value;
	}
}
