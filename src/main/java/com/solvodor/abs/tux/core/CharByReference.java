package com.solvodor.abs.tux.core;

import com.sun.jna.ptr.ByReference;

/**
 * The single byte of an FML32 FLD_CHAR value, passed to and filled by the native field calls.
 */
public class CharByReference extends ByReference {

	public CharByReference() {
		this((char) 0);
	}

	public CharByReference(char value) {
		super(1);
		getPointer().setByte(0, (byte) value);
	}

	public String getValue() {
		return String.valueOf((char) (getPointer().getByte(0) & 0xFF));
	}
}
