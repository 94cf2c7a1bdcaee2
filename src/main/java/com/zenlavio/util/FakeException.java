package com.zenlavio.util;

/**
 * A convenient debugging class that records the stack where it gets instantiated but does not do any work.
 */
public class FakeException extends Exception {
	/**
	 * The stack is captured when the object is constructed. The object does not need to be thrown.
	 */
	public FakeException() {
		super("Fake exception to capture stack trace");
	}
}
