/*
 * Adapts the gallery storage interface to the event importer. Both addGalleryEvent overloads pass
 * their arguments straight to one KBVOEventImporter2, built once in the constructor; the only
 * difference between them is whether a movie URL is given.
 */
package com.telrevia.heliokb.ingest;

import com.telrevia.pod.GalleryException;
import com.telrevia.pod.GalleryStorage;

import java.io.IOException;

public class HPKBIngest implements GalleryStorage {
	KBVOEventImporter2 importer = null;
	public HPKBIngest() throws IOException{
		try{ 
			importer = new KBVOEventImporter2();
		}catch(IOException e){
			// Only the message of the original failure carries over, with a prefix added.
			throw new IOException("Failure while initializing importer: "+e.getMessage());
		}
	}
	@Override
	public String addGalleryEvent(String username, String xml, String movieUrl, String imageUrl,
			String thumbUrl, String galleryId) throws GalleryException {
		return importer.addGalleryEvent(username, xml, movieUrl, imageUrl, thumbUrl,galleryId);
	}

	@Override
	public String addGalleryEvent(String username, String xml, String imageUrl, String thumbUrl, String galleryId) throws GalleryException {
		return importer.addGalleryEvent(username, xml, imageUrl, thumbUrl, galleryId);
	}

}
