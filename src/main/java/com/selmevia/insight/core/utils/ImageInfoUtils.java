/*
 * Fills a LunaMedia from a vector of ImageFile entries. The first five non-null entries set the
 * size URLs, and each one also overwrites the media type. For non-image media, the last entry with
 * resolution at least 2 gives the source URL. Unless the media is a book, the last format-0 entry
 * gives the reference image. For images, the last entry of format 1, 13 or 0 supplies the max
 * level, the size and, for formats 1 and 13, a source URL. Every helper scans the vector from its
 * end.
 */
package com.selmevia.insight.core.utils;

import com.talrabex.insight.server.ImageFile;
import com.selmevia.insight.core.domain.LunaMedia;

import java.awt.Dimension;
import java.util.Vector;

import org.apache.commons.collections.CollectionUtils;

public class ImageInfoUtils {

	public static void populateMediaImageData(LunaMedia media, Vector<ImageFile> imageFiles) {
		if (CollectionUtils.isNotEmpty(imageFiles)) {

			// Use to produce 5 image sizes
			try {
				// With three entries, sizes 0 to 2 are set, then get(3) throws and the catch
				// leaves sizes 3 and 4 unset.
				if (imageFiles.get(0) != null) {
					media.setType(ImageFile.getMediaTypeToString(imageFiles.get(0).getMediaType()));
					media.setUrlSize0(prepareStaticImageUrl(imageFiles.get(0).getUrl()));
				}
				if (imageFiles.get(1) != null) {
					// The type is overwritten by each present entry, so it ends up coming from the
					// highest index reached.
					media.setType(ImageFile.getMediaTypeToString(imageFiles.get(1).getMediaType()));
					media.setUrlSize1(prepareStaticImageUrl(imageFiles.get(1).getUrl()));
				}
				if (imageFiles.get(2) != null) {
					media.setType(ImageFile.getMediaTypeToString(imageFiles.get(2).getMediaType()));
					media.setUrlSize2(prepareStaticImageUrl(imageFiles.get(2).getUrl()));
				}
				if (imageFiles.get(3) != null) {
					media.setType(ImageFile.getMediaTypeToString(imageFiles.get(3).getMediaType()));
					media.setUrlSize3(prepareStaticImageUrl(imageFiles.get(3).getUrl()));
				}
				if (imageFiles.get(4) != null) {
					media.setType(ImageFile.getMediaTypeToString(imageFiles.get(4).getMediaType()));
					media.setUrlSize4(prepareStaticImageUrl(imageFiles.get(4).getUrl()));
				}
			} catch (Exception e) {
				// fewer than 5 sizes available; keep what was set
			}

			if (!media.isImage()) {
				ImageFile nonImageFile = getNonImageFile(imageFiles);
				if (nonImageFile != null) {
					media.setUrlSource(nonImageFile.getUrl());
				}

				if (!media.isBook()) {

					// Scanning backwards means the highest-index format-0 entry becomes the
					// reference image.
					for (int i = imageFiles.size() - 1; i >= 0; i--) {
						if (imageFiles.get(i) != null && imageFiles.get(i).getFormat() == 0) {
							Dimension refImageDim = imageFiles.get(i).getImageSize();
							media.setRefImageDim(refImageDim);
							media.setUrlRefMedia(prepareStaticImageUrl(imageFiles.get(i).getUrl()));
							break;
						}
					}
					return;
				}
			} else {
				ImageFile largestResolution = getLargestResolutionImageFile(imageFiles);
				if (largestResolution != null) {
					media.setMaxLevel(largestResolution.getResolution());
					// A format-0 entry sets level and size but leaves the source URL untouched.
					if (largestResolution.getFormat() == 1 || largestResolution.getFormat() == 13) {
						media.setUrlSource(getSourceUrl(largestResolution.getUrl()));
					}
					if (largestResolution.getImageSize() != null) {
						// The double dimensions are truncated to int by the casts.
						media.setMaxHeight((int) largestResolution.getImageSize().getHeight());
						media.setMaxWidth((int) largestResolution.getImageSize().getWidth());
					}
				}
			}
		}
	}

	/**
	 * This method retrieves the image file with the largest resolution
	 */
	private static ImageFile getLargestResolutionImageFile(Vector<ImageFile> imageFiles) {
		ImageFile imf = null;
		if (CollectionUtils.isNotEmpty(imageFiles)) {
			// last image is the largest
			for (int i = imageFiles.size() - 1; i >= 0 && i < imageFiles.size();) {
				// The post-decrement walks from the end, so the highest-index entry with a
				// matching format is returned.
				imf = imageFiles.get(i--);
				if (imf != null) {
					if (imf.getFormat() == 1 || imf.getFormat() == 13 || imf.getFormat() == 0) {
						return imf;
					}
				}
			}
		}
		return null;
	}

	private static String getSourceUrl(String url) {
		// A null url yields an empty string rather than null.
		String toReturn = "";
		if (url != null) {
			if (url.contains(".sid")) {
				// Everything after the extension is dropped, so "a/b.sid?x=1" gives indexOf 3 plus
				// 4, which is "a/b.sid".
				toReturn = url.substring(0, url.indexOf(".sid") + 4);
			} else {
				toReturn = prepareStaticImageUrl(url);
			}
		}
		return toReturn;
	}

	/**
	 * Hook for adjusting Luna static image urls; currently returns the url unchanged.
	 * 
	 * @param url
	 * @return prepared static image url
	 */
	private static String prepareStaticImageUrl(String url) {
		return url;
	}

	/**
	 * This method rerieves one non image file
	 */
	private static ImageFile getNonImageFile(Vector<ImageFile> imageFiles) {
		ImageFile imf = null;
		if (CollectionUtils.isNotEmpty(imageFiles)) {
			// last image is the largest
			for (int i = imageFiles.size() - 1; i >= 0 && i < imageFiles.size();) {
				imf = imageFiles.get(i--);
				if (imf != null) {
					// The highest-index entry with resolution at least 2 is taken as the non-image
					// file.
					if (imf.getResolution() >= 2) {
						return imf;
					}
				}
			}
		}
		return null;
	}
}
