/*
 * Thrown when the mod's own data, such as the catalogue, can't be read or makes no sense.
 */
package com.lanvorio.decocraft;

public class DecoException extends RuntimeException {

	public DecoException(String message) {
		super(message);
	}
}
