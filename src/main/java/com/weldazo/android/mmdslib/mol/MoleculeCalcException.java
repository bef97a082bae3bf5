/*
 * Unchecked exception for failed molecule calculations, taking a message and optionally the
 * underlying cause.
 */
package com.weldazo.android.mmdslib.mol;

public class MoleculeCalcException extends RuntimeException {

    static final long serialVersionUID = 1L;

    public MoleculeCalcException(String message) {
        super(message);
    }

    public MoleculeCalcException(String message, Throwable cause) {
        super(message, cause);
    }
}
