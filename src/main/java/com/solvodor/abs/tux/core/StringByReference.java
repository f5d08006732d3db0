package com.solvodor.abs.tux.core;

import com.sun.jna.Native;
import com.sun.jna.ptr.ByReference;

/**
 * The NUL-terminated bytes an FML32 FLD_STRING or FLD_CARRAY value is passed as; the no-argument
 * form is the empty string.
 */
public class StringByReference extends ByReference {

	public StringByReference() {
		this("");
	}

	public StringByReference(String value) {
		this(Native.toByteArray(value));
	}

	private StringByReference(byte[] bytes) {
		super(bytes.length);
		getPointer().write(0, bytes, 0, bytes.length);
	}

	public String getValue() {
		return getPointer().getString(0);
	}
}
