/*
 * Plain holder of a boolean flag, a name and a value. The no-argument constructor starts with
 * false and empty strings instead of nulls.
 */
package com.garmetor.liteforex.models;

public class TaggedValue
{
	public boolean flag;
	public String name, value;
	public TaggedValue()
	{
		this.flag = false;
		this.name = "";
		this.value = "";
	}
	
	public TaggedValue(boolean flag, String name, String value)
	{
		this.flag = flag;
		this.name = name;
		this.value = value;
	}
}
