package com.weldazo.android.mmdslib.io;

import java.io.IOException;

/** Failure to read or write a molecule. */
public class MoleculeIOException extends IOException {
	/**
	 * Throwable is Serializable; a fixed ID keeps the serialised form stable.
	 */
	static final long serialVersionUID = 1L;

	public MoleculeIOException(String message) {
		super(message);
	}

	public MoleculeIOException(String message, Exception cause) {
		super(message, cause);
	}
}
