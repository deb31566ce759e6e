package com.selmevia.insight.web.servlet.view;

import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaResult;
import com.selmevia.insight.core.utils.FileUtils;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.core.utils.WebUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Allows multiple images to be zipped up and downloaded as a collection
 * e.g. search results.
 *
 */
public class MediaExportView extends CompressedFolderView {

	protected String tempFolder = "C:/projects/luna/lunaWorkFolder/";
	protected String[] supportedFileExtensions;
	protected String defaultExtension;
	/**
	 * Byte limit for one export; 0 or less means no limit.
	 */
	protected long maxExportBytes = 0;
	
	public void setTempFolder(String folder) {
		tempFolder = folder;
	}

	public String getTempFolder(String folder) {
		return folder;
	}

	
	/**
	 * Default Constructor
	 */
	public MediaExportView() {
		setContentType("application/zip");
	}

	
	/**
	 * This saves the images and data from the media list to a temporary folder for compression.
	 */
	@Override
	protected String fetchFolder(Map model, HttpServletRequest request, HttpServletResponse response) {
		
		// entries may be Media or LuceneMediaResult items
		List mediaList = (List) model.get("mediaList");

		// Read in step with mediaList: the i-th URL is taken to belong to the i-th media item.
		List<String> exportUrlList = (List<String>) model.get("exportUrlList");
		
		// Returns "" when there is nothing to export or the temp folder cannot be created.
		if (mediaList == null || mediaList.size() == 0) {
			return "";
		}
		
		
		String displayName = (String) model.get("displayName");
		
		// Names shorter than 6 characters fall back to "images". Longer names are cut to 50
		// characters before invalid characters are replaced.
		if (displayName == null || displayName.length() < 6) {
			displayName = "images";
		}
		
		if (displayName.length() > 50) {
			displayName = displayName.substring(0, 50);
		}
		
		// make sure there are no invalid characters
		displayName = FileUtils.makeValidFilename(displayName, "_");
		
		// create a temporary folder for storing the images
		File saveFolder = null;
		try {
			saveFolder = FileUtils.createTempFolder(displayName, tempFolder);
		} catch (IOException e) {
			log.error("FileUtils.createTempFolder(): " + e);
			return "";
		}
		
		
		long currentByteCount = 0;
		int exportCount = 0;
		for(String url: exportUrlList) {
			// A failed download returns 0 bytes but still counts toward exportCount.
			long byteCount = saveMediaToFolder(url, saveFolder);
			currentByteCount += byteCount;
			
			exportCount++;
			
			// The file that brings the total to the limit or past it is deleted, and the loop
			// stops. For example, with a limit of 100 and files of 40, 50 and 30, the first two
			// are kept and "2 of 3" is reported.
			if (maxExportBytes <=0 || currentByteCount < maxExportBytes) {
				continue;
			}
			
			// This must build the name exactly as saveMediaToFolder(String, File) does to find the
			// file just written.
			String name = FileUtils.getFullMediaFileNameFromUrl(url, true) + FileUtils.getMediaFileExtensionFromUrl(url, supportedFileExtensions, defaultExtension);
			
			File toDelete = new File(saveFolder, name);
			
			if (toDelete.exists()) {
				toDelete.delete();
			}
			
			String msg = "This export may not be complete because the total size exceeds: " + 
					org.apache.commons.io.FileUtils.byteCountToDisplaySize(maxExportBytes);
			
			log.error(msg);
			// All three messages are appended to the same _ERROR.txt.
			saveTextFileToFolder(msg, saveFolder, "_ERROR.txt");
			
			msg = name + " and any subsequent files were deleted because the file size exceeded the limit.";
			
			log.error(msg);
			saveTextFileToFolder(msg, saveFolder, "_ERROR.txt");
			
			// Takes the deleted file back out of the count.
			exportCount--;
			
			msg = exportCount + " of " + exportUrlList.size() + " files exported.";
			
			log.error(msg);
			saveTextFileToFolder(msg, saveFolder, "_ERROR.txt");
			
			break;			
		}
		
		// save meta data for each media
		for(int i = 0; i < mediaList.size() && i < exportCount; i++) {
			Object obj = mediaList.get(i);
			
			if (obj instanceof Media) {
				Media m = (Media) obj;
				// get the file name for this media without the file extension (start with medium size)
				String fn = m.getUrlSize2();
				
				// try to use the source URL
				if (m instanceof LunaMedia && ((LunaMedia) m).getUrlSource() != null) {
					fn = ((LunaMedia) m).getUrlSource();
				} else if(m.getUrlSize0() != null) {
					fn = m.getUrlSize0();
				}
				
				saveDataFileToFolder(m.getFieldValues(), saveFolder, FileUtils.getFullMediaFileNameFromUrl(fn, true) + ".txt");
			} else if (obj instanceof LuceneMediaResult) {
				LuceneMediaResult lmr = (LuceneMediaResult) obj;
				
				String fn = lmr.getUrlSize2();
				
				if (lmr.getUrlSource() != null) {
					fn = lmr.getUrlSource();
				} else if(lmr.getUrlSize0() != null) {
					fn = lmr.getUrlSize0();
				}
				
				saveDataFileToFolder(lmr.getFieldValues(), saveFolder, FileUtils.getFullMediaFileNameFromUrl(fn, true) + ".txt");
			}
		}
		
		return saveFolder.getAbsolutePath();
	}

	
	/**
	 * Not used because we just want to download the file here.
	 */
	@Override
	protected boolean validateHTTPMethod(HttpServletRequest request, HttpServletResponse response) {
		return true;
	}

	
	/**
	 * Pad a string to a specified width on the end with a specified character
	 * 
	 * @param String s - string to pad
	 * @param char padChar - character to pad with
	 * @param int width - width to return
	 * @return
	 */
	private String padToWidth(String s, char padChar, int width) {
		// Never truncates; a string already at or over width comes back unchanged.
		StringBuffer sb = new StringBuffer(s);
		
		while (sb.length() < width) {
			sb.append(padChar);
		}
		
		return sb.toString();
	}
	
	
	/**
	 * Saves a media item to the temporary folder
	 * 
	 * @param urlString - URL of the media to save to disk
	 * @param folder - folder to save to
	 * @return number of bytes saved, 0 on failure
	 */
	public long saveMediaToFolder(String urlString, File folder) {
		try {
			// The file name is the URL's media name plus an extension taken from
			// supportedFileExtensions, or defaultExtension when none matches.
			File file = new File(folder.getAbsolutePath(),  FileUtils.getFullMediaFileNameFromUrl(urlString, true) + FileUtils.getMediaFileExtensionFromUrl(urlString, supportedFileExtensions, defaultExtension));
			
			return WebUtils.saveUrlToFile(urlString, file);
			
		} catch (Exception e) {
			log.error("saveMediaToFolder(): " + e + " (url: " + urlString + ")");
			return 0;
		}
	}
	
	
	/**
	 * Saves the data from a Media or LuceneMediaResult item to a text file
	 * 
	 * @param fieldValueList
	 * @param folder
	 * @param filename
	 */
	public void saveDataFileToFolder(List<MediaFieldValue> fieldValueList, File folder, String filename) {
		// create a text file
		File txtFile = new File(folder, filename);
		// Overwrites any existing file, writing one tab-separated "display name, value" line per
		// field, each ending in \n.
		try {
			// specify UTF-8 encoding explicitly so data from international scripts ends up in the final text file
			Writer writer = new OutputStreamWriter(new FileOutputStream(txtFile), Charset.forName("UTF-8").newEncoder());
			try {
				for (MediaFieldValue fv : fieldValueList) {
					writer.write(fv.getField().getDisplayName() + "\t" + fv.getValue() + "\n");
				}
			} finally {
				writer.close();
			}
			
		} catch (IOException e) {
			// TODO make this more bulletproof because if we can't write the image and the data here we need to notify somebody
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Add a line to a text file
	 * 
	 * @param text
	 * @param folder
	 * @param filename
	 */
	public void saveTextFileToFolder(String text, File folder, String filename) {
		// create a text file
		File txtFile = new File(folder, filename);
		try {
			// specify UTF-8 encoding explicitly so data from international scripts ends up in the final text file
			Writer writer = new OutputStreamWriter(new FileOutputStream(txtFile, true), Charset.forName("UTF-8").newEncoder());
			try {
				writer.write(text + "\r\n");
			} finally {
				writer.close();
			}
			
		} catch (IOException e) {
			// TODO make this more bulletproof because if we can't write the image and the data here we need to notify somebody
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Get the URL to download the largest available size
	 * Might return null.
	 * @param m - media
	 * @return String url
	 */
	protected String getLargestSizeUrl(Media m) {
		return m.getLargestUrlAvailable();
	}

	
	/**
	 * Strip the parameters from a URL
	 *  
	 * @param url
	 * @return String url parameters stripped off
	 */
	protected String stripParameters(String url) {
		int index = StringUtils.indexOf(url, '?');
		
		String toReturn = url;
		
		// A '?' at index 0 leaves the URL unchanged. For example, "a/b.jpg?w=1" gives "a/b.jpg",
		// and null comes back as null.
		if (index > 0) {
			toReturn = StringUtils.substring(url, 0, index);
		}
		
		return toReturn;
	}
	
	
	/**
	 * Allows us to parse the file extensions we want to allow when saving images.
	 * 
	 * @param sfe - String that looks like "tif,jpg,jpeg,png"
	 */
	public void setSupportedFileExtensions(String sfe) {
		// A null argument keeps the previous list.
		if (sfe != null) {
			supportedFileExtensions = ParsingUtils.splitIgnoreCaseTrim(sfe, ",");
		}
	}
	
	
	/**
	 * Set the file extension we will use if the url used to download doesn't match the filter.
	 * @param e = extension without the dot, e.g. "tif" instead of ".tif" *
	 */
	public void setDefaultExtension(String e) {
		defaultExtension = e;
	}
	
	
	/**
	 * Set the maximum number of bytes we will allow in a single download.
	 * @param bytes - maximum number of bytes to allow (default value is 0 = no limit)
	 */
	public void setMaxExportBytes(long bytes) {
		this.maxExportBytes = bytes;
	}
	
}
