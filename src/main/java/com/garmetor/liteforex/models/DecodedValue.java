/*
 * Result of an encrypt or decrypt step: the text and whether the step worked. It starts empty and
 * invalid.
 */
package com.garmetor.liteforex.models;

public class DecodedValue
{
	public String value;
	public boolean valid;
	
	public DecodedValue()
	{
		this.value = "";
		this.valid = false;
	}
}
