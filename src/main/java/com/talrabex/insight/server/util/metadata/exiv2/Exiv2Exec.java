package com.talrabex.insight.server.util.metadata.exiv2;

import com.talrabex.insight.server.Debug;
import com.talrabex.insight.server.util.Exec;
import com.talrabex.insight.server.util.metadata.Exif;
import com.talrabex.insight.server.util.metadata.Iptc;
import com.talrabex.insight.server.util.metadata.Tag;
import com.talrabex.insight.server.util.metadata.tool.MetadataTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Exiv2Exec class  retrieves metadata <key, value, type> triples from image files,
 * adds/removes metadata triples to the image files in the server side by running the exiv2 command.
 */
public class Exiv2Exec implements MetadataTool {

    // --- public static final data members -------------------------------------------
	/**
	 * Message to show when the file path is missing.
	 */
	public static final String CHECK_FILE_PATH   = "Check file path:";

	public static final String READ_EXIF_OPTION = "-pv";

	public static final String READ_IPTC_OPTION = "-pi";

	public static final String DELETE_ALL       = "-da";

	public static final String DELETE_EXIF       = "-de";

	public static final String DELETE_IPTC       = "-di";


	// --- private non static data members
	private Map tagMap = null;

	// --- protected non static data members ------------------------------------------
	protected List tagList = null;

	/**
	 * A current file path that is to be updated.  Set by setFile(String).
	 */
	protected String filePath = null;

	protected Exec exec = null;

	protected String command = null;

	// --- constructors, initializers, and finalizer ----------------------------------
	/*
	 * Constructor
	 */
	public Exiv2Exec() {
		tagList = new ArrayList();
		// Maps each key to the list of tags stored for it, in the order they were added.
		tagMap = new HashMap();
		exec = new Exec();
	}

	/**
	 * @param command e.g., /mypath/exiv2.
	 */
	public Exiv2Exec(String command) {
		// this() runs first so the lists and Exec exist before command is set.
		this();
		this.command = command;
	}

    // --- public non static methods --------------------------------------------------
	public void init() {
		// Empties the list in place, so references returned by getTagList() see it empty.
		tagList.removeAll(tagList);
		filePath = null;
		tagMap.clear();
	}


	public Exec getExec() {
		return exec;
	}

	public void setExec(Exec e) {
		exec = e;
	}

	/**
     * Reads all Exif and Iptc tags from filePathFrom and writes them into filePathTo.
	 * @param filePathFrom Path where tags are to be copied from.
	 * @param filePathTo Path where tags are to be copied to.
	 */
	public boolean copyAllTags(String filePathFrom, String filePathTo) throws Exception {
		// --- local variables
		boolean isSuccessful = false;

		try {
			read("Exif", filePathFrom);
			read("Iptc", filePathFrom);
			// copyTags writes every stored tag, including any left from earlier read or set calls,
			// because read appends. Call init() first to copy only this source's tags.
			isSuccessful = copyTags(filePathTo);
		}catch (Exception e) {
			debugOut("copyAllTags(String, String): "+e.getMessage());
			throw e;
		}
		return isSuccessful;
	}


	/**
	 * Write all tags currently stored into a specified file path.  No tag read out of exec.readExifTags(path)
	 * and exec.readIptcTags(path) is filtered out, in other words, no forced field mapping occurs.
	 * @param filePathTo Path where tags are to be written.
	 */
	public boolean copyTags(String filePathTo) throws Exception {
		// --- local variables
		boolean isCommandSuccessful = false;
		String fileArg = fileArg(filePathTo);

		List list = getTagList();
		if (list == null || list.size() == 0) {
			// Nothing is run when no tags are stored.
			throw new Exception("No tags were read.");
		}

		Iterator it = list.iterator();
		List commandArgs = commandArgs();

		while (it.hasNext()) {
			Tag tag = (Tag)it.next();
			if (tag != null) {
				String key = tag.getKey();
				String type = tag.getType();
				String value = tag.getValue();

				// Tags missing a key, type or value are left out without notice.
				if (key != null && key.length() > 0 && type != null && type.length() > 0
					&& value != null && value.length() > 0) {
						// Each modify command, with its key, type and value, goes to the program
						// as a single argument, e.g. "-Madd Exif.Image.Model Ascii Foo".
						commandArgs.add("-Madd "+key+" "+type+" "+value);

				}
			}
		}
		commandArgs.add(fileArg);
		debugOut("copyTags(String, String, String): commandLine: "+commandArgs);
        isCommandSuccessful = exec.exec(toArray(commandArgs));
		debugOut("copyTags(String, String, String):  isCommandSuccessful: "+isCommandSuccessful);
		return isCommandSuccessful;
	}

	/**
	 * Deletes all tags from a file, delete operation does not automatically change tagList.
	 * @param fPath a path, old_path.
	 */
	public boolean deleteAllTags(String fPath) throws Exception {
		// --- local variables
		boolean isCommandSuccessful = false;
		String fileArg = fileArg(fPath);

		List commandArgs = commandArgs();
		commandArgs.add(DELETE_ALL);
		commandArgs.add(fileArg);
		isCommandSuccessful = exec.exec(toArray(commandArgs));
		debugOut("deleteAllTags(String): isCommandSuccessful: "+isCommandSuccessful);
		if (isCommandSuccessful) {
        	String standardOutput = exec.getOutputString();
			debugOut("deleteAllTags(String): standard output: "+ standardOutput);
		} else {
			String standardError = exec.getErrorString();
			debugOut("deleteAllTags(String): errorMessage: "+ standardError);
		}
		return isCommandSuccessful;
	}

	/**
	 * Deletes Exif tags from a file; on success all stored tags are cleared.
	 * @param fPath a path, old_path.
	 */
	public boolean deleteExifTags(String fPath) throws Exception {
		return deleteTags(fPath, DELETE_EXIF);
	}

	/**
	 * Deletes Iptc tags from a file; on success all stored tags are cleared.
	 * @param fPath a path, old_path.
	 */
	public boolean deleteIptcTags(String fPath) throws Exception {
		return deleteTags(fPath, DELETE_IPTC);
	}

	/**
	 *
	 * @param argOption either -de or -di
	 */
	protected boolean deleteTags(String fPath, String argOption) throws Exception {
		// --- local variables
		boolean isCommandSuccessful = false;
		String fileArg = fileArg(fPath);

		List commandArgs = commandArgs();
		commandArgs.add(argOption);
		commandArgs.add(fileArg);
		isCommandSuccessful = exec.exec(toArray(commandArgs));
		debugOut("deleteAllTags(String): isCommandSuccessful: "+isCommandSuccessful);
		if (isCommandSuccessful) {
        	String standardOutput = exec.getOutputString();
			debugOut("deleteTags(String): standard output: "+ standardOutput);
			// Only this path clears the stored tags; deleteAllTags leaves them as they are.
			tagMap.clear();
			tagList.clear();
		} else {
			String standardError = exec.getErrorString();
			debugOut("deleteAllTags(String): errorMessage: "+ standardError);
		}
		return isCommandSuccessful;
	}

	/**
	 * Returns the first tag stored in tagMap for key, null otherwise.
	 */

	public Tag getTag(String key) {
		Tag result = null;
		Object listObj = null;

		listObj = tagMap.get(key);

		if (listObj != null && listObj instanceof List) {
			List list = (List)listObj;
			// Every list in tagMap holds at least one tag, since putTagInTagMap creates it with
			// one, so index 0 exists. The earliest stored tag for the key wins.
			Object tagObj = list.get(0);
			if (tagObj != null && tagObj instanceof Tag) {
				result = (Tag)tagObj;
			}
		}
		return result;
	}

	/**
	 * Returns all tags read in the server side
	 */
	public List getTagList() {
		return tagList;
	}

    /**
     * Returns Type of the Tag associated with key.
	 */
	public String getType(String key) {
		String t = null;
		Tag tag = getTag(key);
		if (tag != null) {
			t = tag.getType();
		}
		return t;
	}

	/**
     * Returns value of the Tag associated with key.
	 */
	public String getValue(String key) {
		String result = null;
		// --- local variable
		Tag tag = getTag(key);

		if (tag != null) {
			result = tag.getValue();
		}
		return result;
	}

	/**
	 * Read IPTC or/and Exif tags from a file.
	 * @param informationType either "Exif" or "Iptc"
	 */
	public boolean read(String informationType, String fPath) throws Exception {
		boolean isCommandSuccessfull = false;
		String readOption = null;

		if ("Exif".equals(informationType)) {
			// read exif tags
			readOption = READ_EXIF_OPTION;
		} else if ("Iptc".equals(informationType)) {
			// read iptc tags
			readOption = READ_IPTC_OPTION;
		} else {
			throw new Exception("Information Type does not exist: "+informationType);
		}
		String fileArg = fileArg(fPath);

		List cmdArgs = commandArgs();
		cmdArgs.add(readOption);
		cmdArgs.add(fileArg);
		// Success follows Exec: the command wrote nothing to standard error and raised no
		// exception.
		isCommandSuccessfull = exec.exec(toArray(cmdArgs));
		debugOut("read(String, String): "+isCommandSuccessfull);
		if (isCommandSuccessfull) {
        	String standardOutput = exec.getOutputString();
			debugOut("read(String, String): standard output: "+ standardOutput);

			Exiv2CommandOutputParser parser = new Exiv2CommandOutputParser();

			// May be null when no line was parsed, in which case keepTagList adds nothing. Results
			// are appended, so reading the same file twice stores every tag twice. A file without
			// such tags gives no output at all (null), which is nothing to parse.
			List tagList = standardOutput == null ? null : parser.parse(informationType, standardOutput);

			keepTagList(tagList);
		} else {
			String standardError = exec.getErrorString();
			debugOut("read(String, String): errorMessage: "+ standardError);
		}
		return isCommandSuccessfull;
	}


	/**
	 * Read Exif tags from a file.
	 */
	public boolean readExifTags(String fPath) throws Exception {
		return read("Exif", fPath);
	}

	/**
	 * Read IPTC tags from a file.
	 */
	public boolean readIptcTags(String fPath) throws Exception {
		return read("Iptc", fPath);
	}


	/**
	 * Adds a new <key, value, type> triple to the stored tags.
	 */
	public void set(String key, String type, String value) throws Exception {
	    Tag tag = null;

		// check if key and value are actually keyed in
	 	if (key == null) {
			throw new Exception("Key is not specified.");
		}
		if (value == null) {
			throw new Exception("Value is not specified.");
		}

		if (key.startsWith("Exif.")) {
			tag = new Exif();
		} else if (key.startsWith("Iptc.")) {
			tag = new Iptc();
		}
		// Only keys starting with "Exif." or "Iptc." are accepted. type may be null, and such a
		// tag is later skipped by update and copyTags.
		if (tag == null) {
			throw new Exception("No tag found:  "+key);
		}

		tag.setKey(key);
		tag.setType(type);
		tag.setValue(value);

		// Appended even if the key is already stored. getTag still returns the earlier tag, while
		// update emits a -Mset for each one in list order.
		tagList.add(tag);
		putTagInTagMap(tag);
	}


	/**
	 * Sets filePath for subsequent update operation.
	 * @param filePath a path, old_path.
	 */
	public void setFile(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * Update operation updates metadata on a file which has been set by setFile(String) method.  Note that it assumes tagList
	 * has all metadata tags for the file in it since it can't delete all other metadata tags before updating.
	 * Before using this method, user should call setFile(String) method to set a filePath.   User had better call
	 * read(String, String) before making changes for update because metadata tags in a file may not be
	 * the file that user thinks.
	 * @return true if the update command succeeded.
	 *
	 */
	public boolean update() throws Exception {
		boolean isCommandSuccessful = false;
		if (filePath == null) {
			throw new Exception(CHECK_FILE_PATH);
		}
		String fileArg = fileArg(filePath);

		// tagList is set in the constructor. An empty list still runs the command with just the
		// file argument.
		if (tagList == null) {
			throw new Exception("No tag(s) specified.");
		}
		Iterator it = tagList.iterator();
		List commandArgs = commandArgs();

		while (it.hasNext()) {
			Tag tag = (Tag)it.next();
			if (tag != null) {
				String key = tag.getKey();
				String type = tag.getType();
				String value = tag.getValue();

				if (key != null && key.length() > 0 && type != null && type.length() > 0
					&& value != null && value.length() > 0) {
					commandArgs.add("-Mset "+key+" "+type+" "+value);
				}
			}
			debugOut("update(): "+commandArgs);
		}
		commandArgs.add(fileArg);
        isCommandSuccessful = exec.exec(toArray(commandArgs));
		debugOut("update(): isCommandSuccessful "+isCommandSuccessful);
		return isCommandSuccessful;
	}

	public void setCommand(String c) {
		command = c;
	}

	public String getCommand() {
		return command;
	}

	/**
	 * Save tags parsed - meta data tag list.
	 */
	protected void keepTagList(List tags) throws Exception {
		if (tagList == null || tags == null) {
			return;
		}
		Iterator it = tags.iterator();
		while (it.hasNext()) {
			Tag tag = null;
			Object obj = it.next();
			if (obj != null && obj instanceof Tag) {
				tag = (Tag)obj;
				tagList.add(tag);
				putTagInTagMap(tag);
			}
		}
	}

	/**
	 * Map a tag into metadata tag map.  One map can have multiple same keys - the keys are the same but
	 * values differ.
	 */
	protected void putTagInTagMap(Tag tag) {
		String key = tag.getKey();
		Object listObj = tagMap.get(key);

		if (listObj == null) {
			List sameKeyTagList = new ArrayList();
			sameKeyTagList.add(tag);
			tagMap.put(key, sameKeyTagList);
			debugOut("putTagInTagMap(Tag): Adding tag, key: "+key+" value: "+ tag.getValue());
		} else {
			((List)listObj).add(tag);
		}
	}

	/**
	 * A command line may have special characters that must be escaped or whose outcome differs without enclosing
	 * the value in quotations - it can't be guaranteed that the value doesn't have any such special characters.
	 * A path may end up with char like '(' which should be quoted at least.
	 */
	protected String adjustFilePath(String fPath) throws Exception {
		String adjustedFilePath = fPath;

		if (fPath == null) {
			throw new Exception(CHECK_FILE_PATH);
		}
		// A null path throws, and a path already starting with a quote is left as is. E.g. /img/a
		// (1).jpg becomes "/img/a (1).jpg".
		if (!fPath.startsWith("\"")) {
			adjustedFilePath = "\""+fPath+"\"";
		}
		return adjustedFilePath;
	}

	/**
	 * Returns the file path as a single command argument, without enclosing quotations.
	 */
	private String fileArg(String fPath) throws Exception {
		String adjustedFilePath = adjustFilePath(fPath);
		// Arguments reach the program as an array without a shell, so surrounding quotes would be
		// passed literally; they are stripped again here. A path that starts with a quote but does
		// not end with one keeps its quote.
		if (adjustedFilePath.length() >= 2 && adjustedFilePath.startsWith("\"") && adjustedFilePath.endsWith("\"")) {
			adjustedFilePath = adjustedFilePath.substring(1, adjustedFilePath.length() - 1);
		}
		return adjustedFilePath;
	}

	/**
	 * Returns a new list holding the words of the command.
	 */
	private List commandArgs() {
		List args = new ArrayList();
		// The command is split on whitespace, so a program path with spaces becomes several words.
		// An unset command becomes the single word "null" through String.valueOf.
		StringTokenizer st = new StringTokenizer(String.valueOf(getCommand()));
		while (st.hasMoreTokens()) {
			args.add(st.nextToken());
		}
		return args;
	}

	private static String[] toArray(List args) {
		// Typed array so the result can be passed to Runtime.exec(String[]).
		return (String[])args.toArray(new String[args.size()]);
	}

	public static String escapeDoubleQuote(String value) {
		String escapedValue = null;

		if (value != null) {
			// The replacement string turns each " into \", e.g. a"b becomes a\"b.
			escapedValue = value.replaceAll("\"", "\\\\\"");
		}
		return escapedValue;
	}

	protected void debugOut(String s) {
		Debug.debugOut("Exiv2Exec: "+s);
	}
}
