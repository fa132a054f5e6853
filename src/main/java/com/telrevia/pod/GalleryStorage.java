package com.telrevia.pod;

/**
 * A store that takes a VOEvent submitted from the gallery, together with its gallery image,
 * thumbnail and movie links, and returns where the stored event can be found.
 */
public interface GalleryStorage {

	public String addGalleryEvent(String username, String xml, String movieUrl, String imageUrl, String thumbUrl,
			String galleryId) throws Exception;

	public String addGalleryEvent(String username, String xml, String imageUrl, String thumbUrl, String galleryId)
			throws Exception;
}
