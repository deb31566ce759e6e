package com.talrabex.las.export;

/**
 * Something that reads LAS documents and hands what it reads to an Exporter.
 */
public interface ExportHandler {

	public void setExporter(Exporter exporter);

	public Exporter getExporter();
}
