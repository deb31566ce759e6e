package com.selmevia.orion.editor.repository.paths;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class PairTreePathAlgorithm {

	private static final String SEP = File.separator;

	/**
	 * Builds the pairtree directory for pid and, when mkDirs is set, creates any missing
	 * directories. A failed mkdirs is not reported, so the returned File may not exist.
	 */
	public static File formatToPath(String storePath, int sepLength, String prefix, String pid, boolean mkDirs)
			throws Exception {
		File fl = new File(format(storePath, sepLength, prefix, pid));
		if (mkDirs) {
			fl.mkdirs();
		}
		return fl;

	}

	public static String format(String storePath, int sepLength, String prefix, String pid) throws Exception {
		String pt = to_pairtree(pid, sepLength);
		return storePath + SEP + (StringUtils.isNotEmpty(prefix) ? prefix + SEP : "") + pt + SEP + "obj" + SEP;
	}

	/**
	 * sepLength must be at least 1, because with 0 the loop never advances. Example: "abcde" with
	 * sepLength 2 gives SEP+"ab"+SEP+"cd"+SEP+"e", and a short tail gets no trailing separator.
	 */
	private static String to_pairtree(String s, int sepLength) {
		String pt = SEP;
		int i;
		String src = escape(s);
		for (i = 0; i < src.length(); i += sepLength) {
			try {
				pt = pt + src.substring(i, i + sepLength) + SEP;
			} catch (StringIndexOutOfBoundsException e) {
				pt = pt + src.substring(i);
			}
		}
		if (i < src.length()) {
			pt = pt + src.substring(i);
		}
		return pt;
	}

	private static String escape(String s) {
		// Order matters. "^" is escaped before any "^xx" is inserted, so inserted carets are not
		// escaped again, and "+", "," and "=" are escaped before "/", ":" and "." become "=", "+"
		// and ",", so each id keeps a directory of its own.
		return s.replace("^", "^5e").replace("\"", "^22").replace("+", "^2a").replace("*", "^2b").replace(",", "^2c")
				.replace("<", "^3c").replace("=", "^3d").replace(">", "^3e").replace("?", "^3f").replace("|", "^7c")
				.replace("/", "=").replace(":", "+").replace(".", ",");
	}

}
