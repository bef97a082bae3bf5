package com.weldazo.android.mmdslib.io;

import java.io.IOException;

/** Failure to read or write a data sheet. */
public class DataSheetIOException extends IOException {
	/**
	 * Throwable is Serializable; a fixed ID keeps the serialised form stable.
	 */
	static final long serialVersionUID = 1L;

	public DataSheetIOException(String message) {
		super(message);
	}

	public DataSheetIOException(String message, Exception cause) {
		super(message, cause);
	}
}
