/*
 * Reads binary MARC files with marc4j and either collects every record into a list or rewrites the
 * records as MARCXML in another file. I/O errors are printed rather than thrown, so callers may
 * get a partial or empty list, or a partial output file.
 */
package com.selmevia.orion.editor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.marc4j.MarcReader;
import org.marc4j.MarcStreamReader;
import org.marc4j.MarcWriter;
import org.marc4j.MarcXmlWriter;
import org.marc4j.marc.Record;

public class MarcUtil {

	public static List<Record> getMarcRecords(File f) {
		List<Record> records = new ArrayList<Record>();
		try (InputStream in = new FileInputStream(f)) {
			MarcReader reader = new MarcStreamReader(in);
			while (reader.hasNext()) {
				records.add(reader.next());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return records;
	}

	public static void marc2MarcXml(String inputFilePath, String outputFilePath) {
		try (InputStream input = new FileInputStream(inputFilePath);
				OutputStream output = new FileOutputStream(outputFilePath)) {

			MarcReader reader = new MarcStreamReader(input);
			MarcWriter writer = new MarcXmlWriter(output, true);

			while (reader.hasNext()) {
				writer.write(reader.next());
			}
			// Closing the writer finishes the XML document before try-with-resources closes the
			// streams.
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
