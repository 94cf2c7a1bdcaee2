package com.zenlavio.util;

/**
 * A mutable box for one value. Anonymous classes and Runnables can only reach final locals, so a
 * final holder carries a result (or an exception, or a flag) out of them.
 */
public class ObjectHolder<T>
{
	private volatile T value;

	public ObjectHolder()
	{
	}

	public ObjectHolder(T value)
	{
		this.value = value;
	}

	public static <T> ObjectHolder<T> create()
	{
		return new ObjectHolder<T>();
	}

	public T get()
	{
		return value;
	}

	public void set(T value)
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		return String.valueOf(value);
	}
}
