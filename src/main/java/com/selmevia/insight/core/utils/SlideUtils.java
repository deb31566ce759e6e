/*
 * Turns numbered request parameters into slide media objects and renders slide images as JPEG
 * files in a working directory. constrcutSlideFromRequest reads parameters prefix0, prefix1 and so
 * on until one is missing, splits each into comma-separated fields, looks the media up through the
 * facade and builds a SlideVideo or SlideImage. processImage tries three strategies in turn, all
 * writing under the same file name: the Luna image server, then the media's own URL (resized and
 * cropped around the center point), then a black placeholder. frameImage and subimage both paint
 * onto a black canvas the size of the panel and center the image on any axis where it is smaller.
 * calculateSlideDimensions fits a presentation's proportions into a target canvas.
 */
package com.selmevia.insight.core.utils;

import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.SlideImage;
import com.selmevia.insight.core.domain.SlideImageState;
import com.selmevia.insight.core.domain.SlideMedia;
import com.selmevia.insight.core.domain.SlideVideo;
import com.selmevia.insight.core.domain.logic.InsightFacade;

import ij.ImagePlus;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SlideUtils {

	public static final Log log = LogFactory.getLog(SlideUtils.class);

	/**
	 * Used as a power-of-two exponent by calculateExternalMediaBaseRatio, so a value of 2 gives a
	 * factor of 4.
	 */
	public static final int EXTERNAL_MEDIA_STARTING_LEVEL = 2;
	public static final int EXTERNAL_ADDITIONAL_LEVELS = 2;

	/**
	 * Field layout is slideId, mediaId, x, y, panel width, panel height, workspace width,
	 * workspace height, then for video or audio a start time and optional stack order, and for
	 * images center x, center y, actual width, actual height and optional stack order. Unparsable
	 * numbers become 0 through NumberUtils.
	 */
	public static List<SlideMedia> constrcutSlideFromRequest(HttpServletRequest request, String prefix, String lunaLibraryUrl,
			InsightFacade insight, Authenticable authenticable) {

		List<SlideMedia> toReturn = new ArrayList<SlideMedia>();

		// Non-null so the loop body runs at least once.
		SlideMedia si = new SlideImage();
		Media media = null;
		String mediaId;
		int slideId, index = 0;
		while (si != null) {

			// Cleared on every pass so the loop ends at the first index whose parameter is absent.
			si = null;

			if (request.getParameter(prefix + index) != null) {

				String[] values = request.getParameter(prefix + index).split(",");
				// Advanced before parsing so the next pass reads the following parameter even if
				// this entry is skipped.
				index++;
				// Keeps si non-null, so an entry with unknown media or too few fields is dropped
				// without ending the loop.
				si = new SlideImage();

				slideId = NumberUtils.toInt(values[0]);
				mediaId = values[1];

				// If we are dealing with an external media, make sure to pass
				// the lunaLibraryURL.
				if ("DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId))) {
					// Media whose collection id equals the marker string is fetched as external
					// media, passing only the numeric media id part and the library URL.
					media = insight.getExternalMediaDetails(String.valueOf(InsightCoreUtils.getMediaIdFromLunaMediaId(mediaId)), authenticable.getId(),
							lunaLibraryUrl, true);
				}
				else {
					// All other media are looked up with the caller's credentials.
					media = insight.getMedia(authenticable.getCredentials(), mediaId, false, false);
				}

				if (media != null) {

					// Process Video
					if (media.isVideo() || media.isAudio()) {
						// Video or audio needs at least 9 fields; shorter entries are silently
						// dropped.
						if (values.length >= 9) {
							si = new SlideVideo();
							si.setSlideId(slideId);
							si.setMediaId(mediaId);
							si.setPositionX(NumberUtils.toInt(values[2]));
							si.setPositionY(NumberUtils.toInt(values[3]));
							si.setPanelWidth(NumberUtils.toInt(values[4]));
							si.setPanelHeight(NumberUtils.toInt(values[5]));
							si.setWorkspaceWidth(NumberUtils.toInt(values[6]));
							si.setWorkspaceHeight(NumberUtils.toInt(values[7]));
							((SlideVideo) si).setStartTime(NumberUtils.toDouble(values[8]));
							// Stack order is read only when there are exactly 10 fields, so 11 or
							// more leave it unset.
							if (values.length == 10) {
								si.setStackOrder(NumberUtils.toInt(values[9]));
							}

							// Only external media objects are attached to the slide; for other
							// media the slide keeps just the media id.
							if (media instanceof ExternalMedia) {
								si.setMedia(media);
							}

							toReturn.add(si);
						}
					}
					else if (media.isImage() && values.length >= 12) {
						// Images need at least 12 fields; an image entry with fewer, or media that
						// is neither video, audio nor image, adds nothing.
						si = new SlideImage();
						si.setSlideId(NumberUtils.toInt(values[0]));
						si.setMediaId(values[1]);
						si.setPositionX(NumberUtils.toInt(values[2]));
						si.setPositionY(NumberUtils.toInt(values[3]));
						si.setPanelWidth(NumberUtils.toInt(values[4]));
						si.setPanelHeight(NumberUtils.toInt(values[5]));
						si.setWorkspaceWidth(NumberUtils.toInt(values[6]));
						si.setWorkspaceHeight(NumberUtils.toInt(values[7]));
						((SlideImage) si).setCenterPointX(NumberUtils.toInt(values[8]));
						((SlideImage) si).setCenterPointY(NumberUtils.toInt(values[9]));
						((SlideImage) si).setActualImageSizeWidth(NumberUtils.toInt(values[10]));
						((SlideImage) si).setActualImageSizeHeight(NumberUtils.toInt(values[11]));
						// Any 13th field is read as the stack order.
						if (values.length > 12) {
							si.setStackOrder(NumberUtils.toInt(values[12]));
						}

						if (media instanceof ExternalMedia) {
							si.setMedia(media);
						}

						toReturn.add(si);
					}
				}
				else {
					// A null lookup result is only logged at debug level and the entry is skipped.
					log.debug("PublisherMedia was null: [" + mediaId + "]");
				}
			}
		}

		return toReturn;
	}

	/**
	 * Passes a null file name, so the name is derived from the slide id and media id with a .jpg
	 * extension.
	 */
	public static File processImage(SlideImageState derivedState, File workingDirectory) throws IOException {
		return processImage(derivedState, workingDirectory, null);
	}

	public static File processImage(SlideImageState derivedState, File workingDirectory, String fileName) throws IOException {

		File toReturn = null;

		if (StringUtils.isEmpty(fileName)) {
			// JPG ONLY
			String fileExtension = "jpg";
			fileName = constructImageFileName(derivedState.getSlideImage()) + "." + fileExtension;
		}

		// Without a state, slide image or media the method returns null and writes nothing.
		if (derivedState != null && derivedState.getSlideImage() != null && derivedState.getSlideImage().getMedia() != null) {

			Media media = derivedState.getSlideImage().getMedia();

			// Attempt to get the image from the Luna Image Server;
			// This is the desired means of accessing images
			if (media instanceof LunaMedia && StringUtils.isNotEmpty(((LunaMedia) media).getUrlSource())) {
				// Luna media that carries a URL source goes through the image server first; a null
				// result falls through to the next strategy.
				toReturn = fetchImage((LunaMedia) media, derivedState, workingDirectory, fileName);
			}

			// The above URL method failed for some reason, attempt to grab it
			// directly from the media's information, preferring the size 4 image
			if (toReturn == null) {
				// Prefers the size 4 URL and otherwise takes the largest one the media reports.
				String url = media.getUrlSize4();
				if (StringUtils.isEmpty(url)) {
					url = media.getLargestUrlAvailable();
				}
				toReturn = fetchImage(url, derivedState, workingDirectory, fileName);
			}

			// Ok, tried everything, create a black box to indicate we couldn't
			// process the image
			if (toReturn == null) {
				// Last resort, so a non-null file is returned unless the placeholder write itself
				// fails.
				toReturn = createPlaceHolerImage(derivedState, workingDirectory, fileName);
			}
		}

		return toReturn;
	}

	/**
	 * Writes a solid black JPEG of the panel's width and height; an IOException while writing
	 * yields null instead of propagating.
	 */
	protected static File createPlaceHolerImage(SlideImageState derivedState, File workingDirectory, String fileName) {

		File toReturn = null;

		try {

			toReturn = new File(workingDirectory, fileName);
			BufferedImage bufferedImage = new BufferedImage(derivedState.getPanelDimensions().width, derivedState.getPanelDimensions().height,
					BufferedImage.TYPE_INT_RGB);
			bufferedImage.flush();

			Graphics2D g = bufferedImage.createGraphics();
			g.setColor(Color.BLACK);
			g.setBackground(Color.BLACK);
			g.fillRect(0, 0, derivedState.getPanelDimensions().width, derivedState.getPanelDimensions().height);
			g.dispose();

			ImageIO.write(bufferedImage, "jpg", toReturn);

		}
		catch (IOException e) {
			toReturn = null;
		}

		return toReturn;
	}

	/**
	 * The download URL is built from derivedState alone; media appears only in the error log. The
	 * file is downloaded, read back, framed to the panel size and overwritten in place as JPEG.
	 * Any exception, including a null image from ImageIO.read reaching frameImage, is logged and
	 * returns null so processImage moves on.
	 */
	protected static File fetchImage(LunaMedia media, SlideImageState derivedState, File workingDirectory, String fileName) {

		File toReturn = null;
		String url = null;
		try {

			url = InsightCoreUtils.constructLunaImageSourceUrl(derivedState);
			toReturn = new File(workingDirectory, fileName);
			WebUtils.saveUrlToFile(url, toReturn);

			BufferedImage bufferedImage = ImageIO.read(toReturn);
			bufferedImage = frameImage(bufferedImage, derivedState);

			if (bufferedImage != null) {
				bufferedImage.flush();
			}

			ImageIO.write(bufferedImage, "jpg", toReturn);

		}
		catch (Exception e) {
			log.error("fetchImage: " + media + " ; " + url + " : ", e);
			toReturn = null;
		}

		return toReturn;
	}

	/**
	 * Reads the image straight from the URL, stretches it to the actual image size and crops it
	 * around the center point to the panel size. The written format follows the URL's extension
	 * rather than fileName's, with jp2 written as jpg. If ImageIO has no writer for that format,
	 * write returns false and the result is null.
	 */
	protected static File fetchImage(String url, SlideImageState derivedState, File workingDirectory, String fileName) {

		File toReturn = null;

		try {
			String fileExtension = getFileExtensionFromUrl(url);
			if (fileExtension.equalsIgnoreCase("jp2")) {
				fileExtension = "jpg";
			}

			BufferedImage bufferedImage = ImageIO.read(new URL(url));

			// Resizing happens before cropping, so the center point used by subimage is in the
			// pixel coordinates of the actual image size.
			bufferedImage = resize(bufferedImage, derivedState.getActualImageSize());
			bufferedImage = subimage(bufferedImage, derivedState);

			bufferedImage.flush();
			toReturn = new File(workingDirectory, fileName);
			if (!ImageIO.write(bufferedImage, fileExtension, toReturn)) {
				toReturn = null;
			}
		}
		catch (Exception e) {
			log.error("fetchImage: " + url + ": ", e);
			toReturn = null;
		}

		return toReturn;
	}

	/**
	 * Removes query text left on the extension, e.g. "png?w=4" becomes "png" and "jpg&x=1" becomes
	 * "jpg"; a '?' or '&' at position 0 is not stripped.
	 */
	protected static String getFileExtensionFromUrl(String url) {
		String ext = com.selmevia.insight.core.utils.FileUtils.getFileExtension(url);

		if (StringUtils.isNotEmpty(ext)) {
			if (ext.indexOf("?") > 0) {
				ext = ext.substring(0, ext.indexOf("?"));
			}
			if (ext.indexOf("&") > 0) {
				ext = ext.substring(0, ext.indexOf("&"));
			}
		}

		return ext;
	}

	/**
	 * Return the dimension of this preview image in Pixels
	 */
	public static Dimension calculateSlideDimensions(Presentation p, int targetCanvasWidth, int targetCanvasHeight) {
		// The canvas's longer side fixes which presentation side is divided by which. Example:
		// canvas 800x600, presentation 16x9, ratio 9/16, giving 800x450.
		Dimension toReturn = new Dimension();
		int[] canvas = new int[]{targetCanvasWidth, targetCanvasHeight};
		int[] aspectRatio = new int[]{p.getWidth(), p.getHeight()};
		int[] newSize = new int[2];
		// A square canvas treats the height as the large side.
		int largeSide = (canvas[0] > canvas[1]) ? 0 : 1;
		int smallSide = (largeSide == 0) ? 1 : 0;
		double ratio = (double) aspectRatio[smallSide] / aspectRatio[largeSide];

		// sets the width or height to the maximum
		newSize[largeSide] = canvas[largeSide];

		// calculate the smaller side
		newSize[smallSide] = (int) Math.round((newSize[largeSide] * ratio));

		// When the short side overflows, it is clamped and the long side scaled back. Example:
		// canvas 800x600, presentation 1x1 first gives 800x800, then 600x600.
		if (newSize[smallSide] > canvas[smallSide]) {
			ratio = (double) newSize[largeSide] / newSize[smallSide];
			newSize[smallSide] = canvas[smallSide];
			newSize[largeSide] = (int) Math.round((newSize[smallSide] * ratio));

		}

		toReturn.setSize(newSize[0], newSize[1]);
		return toReturn;
	}

	/**
	 * Scales by independent x and y factors with nearest-neighbour sampling; a null destination
	 * makes filter create a new image.
	 */
	protected static BufferedImage scale(BufferedImage bufferedImage, double scaleX, double scaleY) {
		AffineTransform tx = AffineTransform.getScaleInstance(scaleX, scaleY);
		AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		return op.filter(bufferedImage, null);
	}

	/**
	 * Uses ImageJ's processor to stretch to exactly the given width and height, so proportions are
	 * kept only if newDimension already matches them.
	 */
	public static BufferedImage resize(BufferedImage bufferedImage, Dimension newDimension) {

		BufferedImage toReturn = null;

		ImagePlus source = new ImagePlus(null, bufferedImage);
		ImageProcessor ip = source.getProcessor();

		ImageProcessor ip2 = ip.resize(newDimension.width, newDimension.height);
		toReturn = ip2.getBufferedImage();

		return toReturn;
	}

	/**
	 * An image at least as large as the panel on both axes is returned unchanged and uncropped.
	 * Otherwise it is drawn on a black panel-sized canvas, centered on each axis where it is
	 * smaller and copied from its top-left edge on each axis where it is larger.
	 */
	protected static BufferedImage frameImage(BufferedImage image, SlideImageState derivedState) {
		BufferedImage toReturn = null;

		Dimension boxSize = derivedState.getPanelDimensions();

		if (boxSize.width <= image.getWidth() && boxSize.height <= image.getHeight()) {
			// The image is bigger than the box, no framing is neccessary
			toReturn = image;
		}
		else {
			toReturn = new BufferedImage(boxSize.width, boxSize.height, image.getType());

			Graphics2D g = toReturn.createGraphics();
			g.setColor(Color.BLACK);
			g.setBackground(Color.BLACK);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.fillRect(0, 0, derivedState.getPanelDimensions().width, derivedState.getPanelDimensions().height);

			int destinationX = 0, destinationY = 0, sourceWidth = boxSize.width, sourceHeight = boxSize.height, sourceX = 0, sourceY = 0;

			if (boxSize.width > image.getWidth()) {
				// Example: panel 400 wide and image 200 wide gives destinationX = 200 - 100 = 100,
				// leaving 100 black pixels on each side.
				destinationX = (int) ((boxSize.width / 2.0) - Math.round(image.getWidth() / 2.0));
				sourceWidth = image.getWidth();
				sourceX = 0;
			}

			if (boxSize.height > image.getHeight()) {
				destinationY = (int) ((boxSize.height / 2.0) - Math.round(image.getHeight() / 2.0));
				sourceHeight = image.getHeight();
				sourceY = 0;
			}

			g.drawImage(image, destinationX, destinationY, destinationX + sourceWidth, destinationY + sourceHeight, sourceX, sourceY, sourceX
					+ sourceWidth, sourceY + sourceHeight, null);

			g.dispose();
		}

		return toReturn;
	}

	/**
	 * Copies a panel-sized window centered on the state's center point onto a black canvas; a null
	 * image returns null. Example: panel 400x300, center (500,400) and image 1000x800 copy the
	 * source region from (300,250) to (700,550).
	 */
	protected static BufferedImage subimage(BufferedImage image, SlideImageState derivedState) {

		BufferedImage toReturn = null;

		if (image != null) {

			Dimension boxSize = derivedState.getPanelDimensions();

			toReturn = new BufferedImage(boxSize.width, boxSize.height, image.getType());

			Graphics2D g = toReturn.createGraphics();
			g.setColor(Color.BLACK);
			g.setBackground(Color.BLACK);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.fillRect(0, 0, derivedState.getPanelDimensions().width, derivedState.getPanelDimensions().height);

			// Alright, what portion of the image do we need to use?
			int sourceX = (int) (derivedState.getCenterPoint().x - Math.round(boxSize.width / 2.0)), sourceY = (int) (derivedState.getCenterPoint().y - Math
					.round(boxSize.height / 2.0)), sourceWidth = boxSize.width, sourceHeight = boxSize.height;

			int destinationX = 0, destinationY = 0;
			// When the image is narrower than the panel, the center point is ignored on that axis
			// and the whole width is centered instead; the same applies to height below.
			if (boxSize.width > image.getWidth()) {
				destinationX = (int) ((boxSize.width / 2.0) - Math.round(image.getWidth() / 2.0));
				sourceWidth = image.getWidth();
				sourceX = 0;
			}

			if (boxSize.height > image.getHeight()) {
				destinationY = (int) ((boxSize.height / 2.0) - Math.round(image.getHeight() / 2.0));
				sourceHeight = image.getHeight();
				sourceY = 0;
			}

			g.drawImage(image, destinationX, destinationY, destinationX + sourceWidth, destinationY + sourceHeight, sourceX, sourceY, sourceX
					+ sourceWidth, sourceY + sourceHeight, null);

			g.dispose();
		}

		return toReturn;
	}

	/**
	 * Example: slide id 7 and media id "abc" give "7-abc" before cleaning.
	 */
	protected static String constructImageFileName(SlideMedia si) {
		String imageFileName = si.getId() + "-" + si.getMediaId();

		// Spaces and a few other characters are not good when it comes to
		// sending files through
		// the internet
		// So lets clean up our file name
		imageFileName = FileUtils.makeValidFilename(imageFileName);

		return imageFileName;
	}

	/**
	 * A null canvas size is treated as a 1x1 canvas, which the sizing rounds to a 1x1 result.
	 */
	protected static Dimension calculateSlideDimensions(Presentation p, Dimension targetCanvasSize) {
		if (targetCanvasSize != null) {
			return calculateSlideDimensions(p, targetCanvasSize.width, targetCanvasSize.height);
		}
		else {
			return calculateSlideDimensions(p, 1, 1);
		}
	}

	/**
	 * Scales both sides by 2 to the starting level. Example: 300x200 becomes 1200x800. A
	 * non-positive width or height returns 0x0.
	 */
	public static Dimension calculateExternalMediaBaseRatio(int width, int height) {
		Dimension toReturn = new Dimension();

		if (width > 0 && height > 0) {
			toReturn.width = (int) Math.round(width * Math.pow(2.0, EXTERNAL_MEDIA_STARTING_LEVEL));
			toReturn.height = (int) Math.round((height) * Math.pow(2.0, EXTERNAL_MEDIA_STARTING_LEVEL));
		}

		return toReturn;
	}

}
