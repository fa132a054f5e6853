package com.telrevia.pod;

/**
 * Thrown when a gallery event could not be stored.
 */
public class GalleryException extends Exception {

	private static final long serialVersionUID = 1L;

	public GalleryException(String message) {
		super(message);
	}
}
