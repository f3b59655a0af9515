/*
 * Checked exception that PageReaderThread throws when a loaded PDF reports encryption.
 */
package com.alnenex.pdftospeech;

public class EncryptedPDFNotSupportedYet extends Exception {

	private static final long serialVersionUID = 1L;

}
