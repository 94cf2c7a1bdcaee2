package com.zenlavio.util;

/**
 * Rethrows any Throwable, checked ones included, without declaring or wrapping it. The exception
 * reaches the caller's callers unchanged. Never returns normally.
 */
public class SneakyThrow
{
	private SneakyThrow() {}

	public static void sneakyThrow(Throwable t)
	{
		if(t == null) throw new NullPointerException("sneakyThrow(null)");
		SneakyThrow.<RuntimeException>throwAs(t);
	}

	@SuppressWarnings("unchecked")
	private static <E extends Throwable> void throwAs(Throwable t) throws E
	{
		throw (E) t;
	}
}
