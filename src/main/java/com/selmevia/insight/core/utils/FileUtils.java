/*
 * Static helpers for local file work: copying streams, making temp folders, listing and deleting
 * trees, packing and unpacking zips, reading and writing text and properties files, and pulling
 * file names and extensions out of URLs. The pieces build on each other. Deletion walks the lists
 * from fetchFileList and fetchDirectoryList. Zipping streams each listed file through
 * sendInputToOutputStream. Unzipping checks every entry with resolveZipEntry and creates parent
 * folders for file entries with createPathToFile. No state is shared; each method works only on
 * its arguments.
 */
package com.selmevia.insight.core.utils;

import com.talrabex.insight.server.ImageFile;
import com.selmevia.insight.core.domain.Media;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class FileUtils {
	
	/**
	 * Zip entry names use forward slashes on every platform, so backslash separators are rewritten
	 * to this before an entry is created.
	 */
	protected static final String ZIP_CROSS_PLATFORM_FILE_SEPERATOR = "/";
	
	/**
	 * Writes an InputStream to an Outputstream
	 * 
	 * @param in
	 *            - the InputStream
	 * @param out
	 *            - the Outputstream
	 * @throws IOException
	 */
	public static void sendInputToOutputStream(InputStream in, OutputStream out) throws IOException {
		// A 1 MiB buffer is allocated on each call. The loop copies until read returns -1 and
		// neither flushes nor closes either stream, so closing is up to the caller.
		int BUFFER_SIZE = 1024 * 1024;
		byte[] buffer = new byte[BUFFER_SIZE];
		int numRead;

		while ((numRead = in.read(buffer)) != -1) {
			out.write(buffer, 0, numRead);
		}
	}
	/**
	 * Creates a temp folder 
	 * @param baseName
	 * @param location
	 * @return
	 * @throws IOException
	 */
	public static File createTempFolder(String baseName, String location) throws IOException
	{
		// Delegates with an empty suffix, so the folder name ends with the random part that
		// createTempFile adds.
		return FileUtils.createTempFolder(baseName, "", location);
	}
	/**
	 * Creates a temp folder 
	 * @param baseName
	 * @param suffix
	 * @param location
	 * @return
	 * @throws IOException
	 */
	public static File createTempFolder(String baseName, String suffix, String location) throws IOException
	{
		//handle 'too short' prefix exception
		if(baseName.length() < 3){
			// File.createTempFile rejects prefixes shorter than three characters, so a fixed
			// prefix is put in front; for example "ab" becomes "LUNA_ab".
			baseName = "LUNA_" + baseName;
		}
		//remove invalid chars
		baseName = baseName.replaceAll("[\\\\/:*?\"<>|]", "_");
		//handle 'too long' prefix exception
		if(baseName.length() > 100){
			// Caps the prefix at 100 characters; createTempFile appends its random digits and the
			// suffix after it.
			baseName = baseName.substring(0, 100);
		}
		// createTempFile reserves a unique name by creating an empty file. That file is deleted
		// and a directory is made at the same path, so the folder takes over the reserved name.
		File tempFolderFile = File.createTempFile(baseName, suffix, new File(location));
		tempFolderFile.delete();
		File returnFolder = new File(tempFolderFile.getAbsolutePath());
		returnFolder.mkdir();
		return returnFolder;
	}
	
	public static String makeValidFilename(String s, String replacement)
	{
		// Replaces : * ? < > | with the replacement, then any occurrence of the platform path-list
		// separator; slashes are kept, so directory parts survive. Example: "a:b?c" with "-" gives
		// "a-b-c".
		return s.replaceAll("[\\:\\*\\?\\<\\>\\|]", replacement).replace(File.pathSeparator, replacement);
	}
	public static String makeValidFilename(String s)
	{
		return makeValidFilename(s, "-");
	}
	
	public static void createPathToFile(File file)
	{
		if(file != null)
			createPathToFile(file, file.getName());
	}
	
	/**
	 * Recurses up to the first ancestor that exists, then on the way back down makes each missing
	 * directory. A level whose name equals name is skipped, which leaves the leaf file for the
	 * caller to create. For /a/b/c.txt with only /a present, /a/b is made and c.txt is not.
	 */
	public static void createPathToFile(File file, String name)
	{
		if(file != null)
		{
			if(!file.getParentFile().exists())
			{
				createPathToFile(file.getParentFile(), name);
				if(!StringUtils.equals(file.getName(), name))
					file.mkdir();
			}
			else
			{
				// The parent already exists, so only this level may need making, and again not
				// when it is the leaf named name.
				if(!file.exists() && !StringUtils.equals(file.getName(), name))
					file.mkdir();
			}
		}
	}
	
	public static void deleteFolderContent(File folderToRemove)
	{
		deleteFolderRecursive(folderToRemove, true);
	}
	
	public static void deleteFolderRecursive(File folderToRemove)
	{
		deleteFolderRecursive(folderToRemove, false);
	}
	
	/**
	 * Files are deleted first so each directory is empty when its turn comes. Directories are then
	 * deleted in reverse of fetchDirectoryList's pre-order, children before parents. With
	 * deleteContentOnly, the entry equal to the root's absolute path (compared ignoring case) is
	 * spared, which leaves an empty root folder. Results of delete are not checked.
	 */
	protected static void deleteFolderRecursive(File folderToRemove, boolean deleteContentOnly)
	{
		ArrayList<String> fileList = fetchFileList(folderToRemove);
		if(folderToRemove != null)
		{
			for(String s : fileList)
			{
				File f = new File(s);
				f.delete();
			}
			ArrayList<String> dirList = fetchDirectoryList(folderToRemove);
			for(int i = dirList.size() - 1; i>= 0; i--)
			{
				String path = dirList.get(i);
				if(!deleteContentOnly || !StringUtils.equalsIgnoreCase(path, folderToRemove.getAbsolutePath()))
				{
					File f = new File(path);
					f.delete();
				}
			}
		}
	}
	
	public static ArrayList<String> fetchFileList(File f)
	{
		return fetchFileList(f, null, null);
	}
	
	/**
	 * Walks the tree depth first and returns only non-directory paths, in the form File.getPath
	 * builds them, so they are relative when f is. An empty prefix or suffix skips that filter;
	 * otherwise ParsingUtils tests it against the whole path, not just the file name.
	 */
	public static ArrayList<String> fetchFileList(File f, String prefix, String suffix)
	{
		ArrayList<String> fileList = new ArrayList<String>();
		if(f != null)
		{
			// Anything that is not a directory, including a path that does not exist, ends up here
			// and is listed if it passes the filters.
			if(f.isDirectory())
			{
				File[] filesInFolder = f.listFiles();
				for (int i = 0; i < filesInFolder.length; i++) 
					fileList.addAll(fetchFileList(filesInFolder[i], prefix, suffix));
			}
			else
			{
				String path = f.getPath();
				if((StringUtils.isEmpty(prefix) || ParsingUtils.startsWithIgnoreCaseTrim(path, prefix))
						&& (StringUtils.isEmpty(suffix) || ParsingUtils.endsWithIgnoreCaseTrim(path, suffix)))
				{
					fileList.add(path);
				}
			}
		}
		return fileList;
	}
	
	/**
	 * Returns absolute paths in pre-order, each directory before its subdirectories, which
	 * deleteFolderRecursive relies on when it walks the list backwards. Existing regular files add
	 * nothing.
	 */
	public static ArrayList<String> fetchDirectoryList(File f)
	{
		ArrayList<String> dirList = new ArrayList<String>();
		if(f.exists() && f.isDirectory())
		{
			dirList.add(f.getAbsolutePath());
			File[] filesInFolder = f.listFiles();
			for (int i = 0; i < filesInFolder.length; i++) 
				dirList.addAll(fetchDirectoryList(filesInFolder[i]));
		}
		else if(!f.exists() && f.getAbsolutePath().indexOf('.') < 0)
		{
			// A missing path is still listed when its absolute path has no dot anywhere. For
			// example /tmp/x/new is listed, while /tmp/x/new.txt and /tmp/a.b/new are not.
			dirList.add(f.getAbsolutePath());
		}
		return dirList;
	}
	
	public static void writeFilesToZip(File directoryToZip, String relativePath, String rootFolder, ZipOutputStream zipOut) throws FileNotFoundException, IOException
	{
		// fetchFileList lists only non-directories, so empty folders under directoryToZip produce
		// no entries.
		ArrayList<String> fileList = fetchFileList(directoryToZip);
		writeFilesToZip(fileList, relativePath, rootFolder, zipOut);
	}
	/**
	 * relativePath is cut from the front of each listed path by length alone, so every path must
	 * begin with it. Files are placed under rootFolder; directory entries are not, and they get a
	 * trailing slash, which is how zip marks a folder. Example: relativePath /data, rootFolder out
	 * and file /data/img/a.jpg give entry out/img/a.jpg.
	 */
	public static void writeFilesToZip(ArrayList<String> fileList, String relativePath, String rootFolder, ZipOutputStream zipOut) throws FileNotFoundException, IOException
	{
		String zipName=null;
		for(String filename : fileList)
		{
			File f = new File(filename);
			if(f.isDirectory())
			{
				if(filename.equalsIgnoreCase(relativePath))
					zipName = f.getName();
				else
					zipName = filename.substring(relativePath.length());
				if(ParsingUtils.startsWithIgnoreCaseTrim(zipName, File.separator))
					zipName = zipName.substring(1);
				zipName = zipName.replaceAll("\\\\", ZIP_CROSS_PLATFORM_FILE_SEPERATOR);
				ZipEntry zipEntry = new ZipEntry(zipName + ZIP_CROSS_PLATFORM_FILE_SEPERATOR);
				zipOut.putNextEntry(zipEntry);
				zipOut.closeEntry();
			}
			else
			{
				FileInputStream zipFileInput = new FileInputStream(f);
				try
				{
					zipName = filename.substring(relativePath.length());
					if(ParsingUtils.startsWithIgnoreCaseTrim(zipName, File.separator))
						zipName = zipName.substring(1);
					
					zipName = rootFolder + File.separator + zipName;
					// Where File.separator is a backslash, it is rewritten to / so the stored name
					// uses the zip separator.
					zipName = zipName.replaceAll("\\\\", ZIP_CROSS_PLATFORM_FILE_SEPERATOR);
					ZipEntry zipEntry = new ZipEntry(zipName);
					zipOut.putNextEntry(zipEntry);
					sendInputToOutputStream(zipFileInput, zipOut);
				}
				finally
				{
					// The input file is closed even when writing fails; closeEntry runs only after
					// a successful copy.
					zipFileInput.close();
				}
				zipOut.closeEntry();
			}
		}
	}
	
	/**
	 * Each archive is expanded next to itself. The source is deleted only after unzipFile returns,
	 * so an exception ends the loop and leaves that archive and any later ones in place.
	 */
	public static void unzipFiles(File[] files, boolean deleteSource) throws IOException
	{
		if(files != null)
		{
			for(File file : files)
			{
				unzipFile(file);
				if(deleteSource)
					file.delete();
			}
		}
	}
	
	public static void unzipFile(File file) throws IOException
	{
		unzipFile(file, null);
	}
	
	/**
	 * A null expandToDirectory means the archive's own parent folder. Every entry passes through
	 * resolveZipEntry, which throws IOException before anything is written outside the target.
	 * Directory entries use a single-level mkdir, while file entries first get any missing parent
	 * folders from createPathToFile.
	 */
	public static void unzipFile(File file, File expandToDirectory) throws IOException
	{
		ZipFile zipFile = null;
		FileOutputStream fileOut = null;
		BufferedOutputStream bufferedOut = null;
		try
		{
			if(expandToDirectory == null)
				expandToDirectory = file.getParentFile();
			zipFile = new ZipFile(file);
			Enumeration entries = zipFile.entries();
			while(entries.hasMoreElements()) 
			{
				ZipEntry entry = (ZipEntry)entries.nextElement();
				if(entry.isDirectory()) 
				{
					resolveZipEntry(expandToDirectory, entry.getName()).mkdir();
				}
				else 
				{
					File f = resolveZipEntry(expandToDirectory, entry.getName());
					FileUtils.createPathToFile(f);
					fileOut = new FileOutputStream(f);
					bufferedOut = new BufferedOutputStream(fileOut);
					FileUtils.sendInputToOutputStream(zipFile.getInputStream(entry), bufferedOut);
					bufferedOut.flush();
					bufferedOut.close();
					fileOut.flush();
					fileOut.close();
				} 
			}
		}
		finally
		{
			// Releases the archive and, if writing an entry failed partway, that entry's output
			// streams.
			if(zipFile != null)
				zipFile.close();
			if(bufferedOut != null)
			{
				bufferedOut.flush();
				bufferedOut.close();
			}
			if(fileOut != null)
			{
				fileOut.flush();
				fileOut.close();
			}
		}
	}
	
	/**
	 * Builds the target from the directory's absolute path plus the entry name, then compares
	 * canonical forms so that .. segments and symbolic links are resolved first. The target must
	 * equal the base or start with the base plus a separator; the added separator stops /out2 from
	 * passing as inside /out. Example: entry ../x.txt under /out resolves to /x.txt and is
	 * rejected.
	 */
	private static File resolveZipEntry(File directory, String entryName) throws IOException
	{
		File target = new File(directory.getAbsolutePath() + File.separator + entryName);
		String basePath = directory.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if(!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix))
			throw new IOException("Zip entry is outside of the target directory: " + entryName);
		return target;
	}
	
	/**
	 * Returns the text after the last dot, without the dot. It is empty when there is no dot or
	 * the only dot is the first character, so .bashrc has none and a.tar.gz gives gz.
	 */
	public static String getFileExtension(String fileName){
		String extension = "";
		if(StringUtils.isNotEmpty(fileName) && fileName.lastIndexOf(".") > 0)
			extension = fileName.substring(fileName.lastIndexOf(".")+1);
		return extension;
	}
	
	/**
	 * Splits the comma-separated list through ParsingUtils and delegates. A null list returns an
	 * empty string rather than defaultExtension.
	 */
	public static String getMediaFileExtensionFromUrl(String fileName, String supportedFileExtensions, 
			String defaultExtension)
	{
		String toReturn = "";
		if(supportedFileExtensions != null)
		{
			String[] split = ParsingUtils.splitIgnoreCaseTrim(supportedFileExtensions, ",");
			toReturn = getMediaFileExtensionFromUrl(fileName, split, defaultExtension);
		}
		return toReturn;
	}
	
	public static String getMediaFileExtensionFromUrl(String fileName, String[] supportedFileExtensions, 
			String defaultExtension)
	{
		String toReturn = null;
		String extension = "";
		if(StringUtils.isNotEmpty(fileName))
		{
			int index = -1; 
			
			if((index = fileName.indexOf("&")) > 0)
			{
				String mediaFilePart = fileName.substring(0, index);
				if(mediaFilePart != null && (index=mediaFilePart.lastIndexOf("."))>0 && mediaFilePart.length() > (index+1))
					extension = mediaFilePart.substring(index+1);
			}
			else
			{
				index = fileName.lastIndexOf(".");
				if(index >= 0 && fileName.length() > (index+1))
					extension = fileName.substring(index);
			}
			extension = extension.trim().toLowerCase();
			if(StringUtils.isNotEmpty(extension)){
				for(String ext : supportedFileExtensions)
				{
					if(StringUtils.contains(extension, ext))
					{
						toReturn = ext;
						break;
					}
				}
			}
			if(StringUtils.isEmpty(toReturn))
				toReturn=defaultExtension;
		}
		return toReturn;
	}
	
	public static String getMediaFileNameFromUrl(String url, String mediaFileExtension){
		String toReturn = "";
		String tmp="";
		if((StringUtils.isNotEmpty(url)) && (StringUtils.isNotEmpty(mediaFileExtension))){
			if(url.lastIndexOf(mediaFileExtension) > 0){
				tmp = url.substring(0, url.lastIndexOf(mediaFileExtension));
				toReturn = url.substring(tmp.lastIndexOf("/")+1, 
						url.lastIndexOf(mediaFileExtension)) + mediaFileExtension;
			}else if(mediaFileExtension.equalsIgnoreCase(".jpg") && (url.lastIndexOf("jp2") > 0)){
				tmp =url.substring(0, url.lastIndexOf("jp2"));
				toReturn = url.substring(tmp.lastIndexOf("/")+1, url.lastIndexOf("jp2")) + mediaFileExtension;
			}
		}
		return toReturn;
	}
	
	public static String getFullMediaFileNameFromUrl(String url, boolean noExtension)
	{
		String toReturn = "";
		String tmp="";
		String extension="";
		if((StringUtils.isNotEmpty(url)))
		{
			if(url.lastIndexOf(".") > 0)
			{
				extension = url.substring(url.lastIndexOf("."));
			}
			//special handling for urls that contain extra parameters
			int index = extension.indexOf("&");
			int index2 = extension.indexOf("?");
			if(index >= 0 || index2 >= 0)
			{
				// Picks the earlier of the two markers; for example .png&a?b is cut at & and
				// .png?a&b at ?.
				if(index2 >= 0 && (index < 0 || index2 < index))
				{
					index = index2;
				}
				extension = extension.substring(0, index);
			}
			extension = extension.trim();
		}
		if((StringUtils.isNotEmpty(url)) && (StringUtils.isNotEmpty(extension)) && url.lastIndexOf(extension) > 0)
		{
			tmp = url.substring(0, url.lastIndexOf(extension));
			toReturn = url.substring(tmp.lastIndexOf("/")+1, url.lastIndexOf(extension));
			if(!noExtension)
				toReturn += extension;
		}
		return toReturn;
	}
	
	public static String readFile(File f) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		// A null, missing or non-regular file yields an empty string. Each line is ended with \n
		// again, so CRLF input comes back as LF and a final newline is added even if the file had
		// none. FileReader uses the platform default charset.
		if(f != null && f.exists() && f.isFile())
		{
			FileReader reader = null;
			BufferedReader bufferedReader = null;
			try {
					reader = new FileReader(f);
				    bufferedReader = new BufferedReader(reader);
				    
				    String line = bufferedReader.readLine();
				    while(line != null) {
				    	sb.append(line+"\n");
				        line = bufferedReader.readLine();
				    }

			} finally{
				if(bufferedReader != null)
					bufferedReader.close();
				if(reader != null)
					reader.close();
			}
		}
		return sb.toString();
	}
	
	public static Properties readPropertiesFile(File f) throws IOException
	{
		Properties toReturn = new Properties();
		// A null or missing file returns empty Properties rather than failing.
		if(f != null && f.exists())
		{
			FileInputStream inputStream = null;
			try
			{
				inputStream = new FileInputStream(f);
				toReturn.load(inputStream);
			}
			finally{
				if(inputStream != null)
					inputStream.close();
			}
		}
		return toReturn;
	}
	
	public static void storeProperties(Properties props, File f, String comments) throws IOException
	{
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(f);
			// Overwrites f; Properties.store also writes a timestamp comment line after the
			// comments.
			props.store(out, comments);
		}
		finally{
			if(out != null)
				out.close();
		}
	}
	
	public static void writeToFile(File f, String toWrite) throws IOException
	{
		// A null file or null text writes nothing; FileWriter is opened without append, so any
		// existing content is replaced.
		if(f != null && toWrite != null)
		{
			if(!f.exists())
				f.createNewFile();
			FileWriter fw = null;
			try
			{
				fw = new FileWriter(f);
				fw.write(toWrite);
			}
			finally
			{
				if(fw != null)
				{
					fw.flush();
					fw.close();
				}
			}
		}
	}
	
	public static void copyDirectory(File source, File destination) throws IOException{
		// Runs only when both arguments are existing directories. The copy lands in
		// destination/source-name, and copyFile calls back here for subfolders, so the whole tree
		// is reproduced.
		if(source != null && destination != null && destination.isDirectory()
				&& source.isDirectory())
		{
			File newDestination = new File(destination, source.getName());
			newDestination.mkdir();
			for(File f : source.listFiles())
			{
				copyFile(f, newDestination);
			}
		}
	}
	
	public static void copyFile(File source, File destination) throws IOException{
		// destination must be an existing directory or nothing happens. A file is copied to
		// destination/name, replacing any existing one; a directory goes to copyDirectory.
		if(source != null && destination != null && destination.isDirectory())
		{
			if(source.isDirectory())
				FileUtils.copyDirectory(source, destination);
			else if(source.isFile())
			{
				File newFile = new File(destination, source.getName());
				newFile.createNewFile();
				InputStream in = null;
				OutputStream out = null;
				try {
					in = new FileInputStream(source);
					out = new FileOutputStream(newFile);
					
					FileUtils.sendInputToOutputStream(in, out);
				}finally{
					if(in != null)
						in.close();
					if(out != null)
						out.close();
				}
			}
				
		}
	}

	/**
	 * The Media format is first read as a numeric code and mapped to a name by
	 * ImageFile.getFormatTypeToString. If parsing or mapping throws, the plain format string is
	 * used instead. Either one is prefixed with "FILE." so the array overload takes its last-dot
	 * branch.
	 */
	public static String getMediaFileExtensionFromUrl(Media file, String supportedFileExtensions, 
			String defaultExtension){
		String toReturn = "";
		if(supportedFileExtensions != null)
		{
			String[] split = ParsingUtils.splitIgnoreCaseTrim(supportedFileExtensions, ",");
			try{
				int format = Integer.parseInt(file.getFormat());
				toReturn = getMediaFileExtensionFromUrl("FILE." + ImageFile.getFormatTypeToString(format), split, defaultExtension);
			}catch(Exception e){
				toReturn = getMediaFileExtensionFromUrl("FILE." + file.getFormat(), split, defaultExtension);
			}
		}
		return toReturn;
	}

}
