/*
 * Imports annotation lists stored as Java-serialized ArrayList<Annotation> files into the store
 * behind InsightFacade, then refreshes each touched media's annotation parent doc.
 * importAnnotations() walks up to eight configured directory paths in order and hands the first
 * one with neither a .working nor a .done marker to importAnnotationBatch. Each import writes
 * .working first, removes it at the end and leaves .done, so later calls skip that directory while
 * a marker exists. For each annotation, media whose collection id selects nothing from lc are
 * skipped, and older annotations of the source may be deleted once per media id. Each kept
 * annotation is stamped with time, user and source before saving. insight must be set before any
 * import or rebuild runs.
 */
package com.selmevia.insight.core.domain.annotation;

import com.talrabex.insight.server.SimpleDate;
import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.MediaCollectionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AnnotationImporter {

	protected final Log logger = LogFactory.getLog(getClass());

	protected List<MediaCollection> lc = null;
	protected User user = null;
	/**
	 * Candidate import directories, tried in numeric order by importAnnotations(); a null path
	 * means the slot is not configured.
	 */
	protected String annotationDirPath1 = null;
	protected String annotationDirPath2 = null;
	protected String annotationDirPath3 = null;
	protected String annotationDirPath4 = null;
	protected String annotationDirPath5 = null;
	protected String annotationDirPath6 = null;
	protected String annotationDirPath7 = null;
	protected String annotationDirPath8 = null;
	protected String mediaListDirPath = null;
	/**
	 * Passed to FileUtils.listFiles, where extensions are given without the dot, so "annotations"
	 * matches names ending in ".annotations".
	 */
	protected String[] supportedExtensions = {"annotations"};
	/**
	 * Every import and rebuild method calls this without a null check, so setInsight must run
	 * first or a NullPointerException follows.
	 */
	private InsightFacade insight = null;
	/**
	 * When not blank, copied onto each imported annotation; it is also the source whose existing
	 * annotations are deleted if sourceToDelete is blank.
	 */
	protected String source = null;
	/**
	 * Takes precedence over source when choosing which existing annotations to delete; it is never
	 * written onto annotations.
	 */
	protected String sourceToDelete = null;
	/**
	 * Defaults to true, so imports replace existing annotations of the source unless
	 * setReplace(false) is called.
	 */
	protected boolean isReplace = true;

	public AnnotationImporter() {}

	/**
	 * Directory paths and insight are not set here and still need their setters before importing.
	 */
	public AnnotationImporter(List<MediaCollection> lc, String source, User user) {
		this.lc = lc;
		this.source = source;
		this.user = user;
	}

	/**
	 * Updates parent annotation doc for media IDs found in the media list folder
	 */
	public void rebuildParentDocs() {
		// Media list files are found recursively under mediaListDirPath by these extensions.
		String[] ext = {"txt", "csv"};
		// With no media list path configured the method does nothing.
		if(mediaListDirPath != null) {
			Collection<File> files = FileUtils.listFiles(new File(mediaListDirPath), ext, true);
			for(File mediaListFile : files) {
				logger.warn("Opening file: " + mediaListFile);
				try {
					// Each line, trimmed of surrounding whitespace, is taken as one media id whose
					// parent doc is refreshed.
					List<String> lines = FileUtils.readLines(mediaListFile, "UTF-8");
					for(String line : lines) {
						String mediaId = StringUtils.trim(line);
						logger.warn("Updating parent doc for media: " + mediaId);
						insight.updateAnnotationParentDoc(mediaId);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Imports at most one directory per call and returns its imported annotation count. Example:
	 * path1 has .done, path2 is null, path3 has no markers, so path3 is imported and paths 4 to 8
	 * wait for a later call.
	 */
	public int importAnnotations() {
		boolean isRunning = false;
		if(annotationDirPath1 != null) {
			File annotationDir = new File(annotationDirPath1);
			File workingLckFile = new File(annotationDir, ".working");
			File doneLckFile = new File(annotationDir, ".done");
			// A marker of either kind means the directory is in progress or finished; because
			// importAnnotationBatch always leaves .done, a directory stays skipped until that file
			// is removed.
			if(!workingLckFile.exists() && !doneLckFile.exists()) {
				isRunning = true;
				return importAnnotationBatch(annotationDir);
			}
		}

		if(!isRunning && annotationDirPath2 != null) {
			File annotationDir = new File(annotationDirPath2);
			File workingLckFile = new File(annotationDir, ".working");
			File doneLckFile = new File(annotationDir, ".done");
			if(!workingLckFile.exists() && !doneLckFile.exists()) {
				isRunning = true;
				return  importAnnotationBatch(annotationDir);
			}
		}


		if(!isRunning && annotationDirPath3 != null) {
			File annotationDir = new File(annotationDirPath3);
			File workingLckFile = new File(annotationDir, ".working");
			File doneLckFile = new File(annotationDir, ".done");
			if(!workingLckFile.exists() && !doneLckFile.exists()) {
				isRunning = true;
				return importAnnotationBatch(annotationDir);
			}
		}


		if(!isRunning && annotationDirPath4 != null) {
			File annotationDir = new File(annotationDirPath4);
			File workingLckFile = new File(annotationDir, ".working");
			File doneLckFile = new File(annotationDir, ".done");
			if(!workingLckFile.exists() && !doneLckFile.exists()) {
				isRunning = true;
				return importAnnotationBatch(annotationDir);
			}
		}

		if(!isRunning && annotationDirPath5 != null) {
			File annotationDir = new File(annotationDirPath5);
			File workingLckFile = new File(annotationDir, ".working");
			File doneLckFile = new File(annotationDir, ".done");
			if(!workingLckFile.exists() && !doneLckFile.exists()) {
				isRunning = true;
				return importAnnotationBatch(annotationDir);
			}
		}

		if(!isRunning && annotationDirPath6 != null) {
			File annotationDir = new File(annotationDirPath6);
			File workingLckFile = new File(annotationDir, ".working");
			File doneLckFile = new File(annotationDir, ".done");
			if(!workingLckFile.exists() && !doneLckFile.exists()) {
				isRunning = true;
				return importAnnotationBatch(annotationDir);
			}
		}

		if(!isRunning && annotationDirPath7 != null) {
			File annotationDir = new File(annotationDirPath7);
			File workingLckFile = new File(annotationDir, ".working");
			File doneLckFile = new File(annotationDir, ".done");
			if(!workingLckFile.exists() && !doneLckFile.exists()) {
				isRunning = true;
				return importAnnotationBatch(annotationDir);
			}
		}

		if(!isRunning && annotationDirPath8 != null) {
			File annotationDir = new File(annotationDirPath8);
			File workingLckFile = new File(annotationDir, ".working");
			File doneLckFile = new File(annotationDir, ".done");
			if(!workingLckFile.exists() && !doneLckFile.exists()) {
				isRunning = true;
				return importAnnotationBatch(annotationDir);
			}
		}

		// Reached when every slot is null or marked; the caller cannot tell this from a directory
		// that held no annotations.
		return 0;
	}

	/**
	 * Unlike importAnnotationBatch, saves through saveAnnotations in chunks. mediaIdsDeleted spans
	 * the whole directory, so deletion happens once per media across all files. Media ids are
	 * collected before the permission check, so parent docs are also refreshed for skipped media.
	 */
	public int importAnnotations(File annotationDir) {
		int total = 0;
		List<String> folderNameList = new ArrayList<>();
		List<String> mediaIdsDeleted = new ArrayList<>();
		if(annotationDir != null) {
			//create working lock file
			File workingLckFile = new File(annotationDir, ".working");
			try {
				// The marker is written before listing; a write failure is only printed and the
				// import still proceeds.
				FileUtils.write(workingLckFile, "1");
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			Collection<File> files = FileUtils.listFiles(annotationDir, supportedExtensions, true);
			int fileCount = files != null ? files.size() : 0;
			int currentCount = 0;
			logger.info("Total number of annotation list files: " + fileCount);
			for(File annotListFile : files) {
				//track folder processed so far
				String folderName = annotListFile.getParentFile().getName();
				if(!folderNameList.contains(folderName)) {
					folderNameList.add(folderName);
				}
				
				logger.info("Processing: " + ++currentCount + " of " + fileCount + " file: " + annotListFile.getAbsolutePath() + " visited folders: " + Arrays.toString(folderNameList.toArray()));
				List<String> mediaIdList = new ArrayList<String>();
				FileInputStream fis = null;
				try {
					//deserialize the binary file
					fis = new FileInputStream(annotListFile);
					// A file holding some other serialized type fails the cast, and the outer
					// catch then skips that file.
					ArrayList<Annotation> annotList = (ArrayList<Annotation>) SerializationUtils.deserialize(fis);

					//process annotations read
					if(annotList != null) {
						long startTime = System.currentTimeMillis();
						int count = 0;
						List<Annotation> processList = new ArrayList<>();
						for(Annotation a : annotList) {
							//get the collection ID from media ID
							String cid = InsightCoreUtils.getCollectionIdFromLunaMediaId(a.getMediaId());
							if(!mediaIdList.contains(a.getMediaId())) {
								mediaIdList.add(a.getMediaId());
							}

							List<MediaCollection> selectedCollection = MediaCollectionUtils.getSelectedCollections(lc, cid);
							if(selectedCollection.isEmpty()) {
								logger.error("User not allowed to save this annotation: [MediaId:" + a.getMediaId() + " Text:" + a.getAnnotation() + "]");
								continue;
							}

							//delete annotations before importing
							//delete only once per media
							if(isReplace && (StringUtils.isNotBlank(sourceToDelete) || StringUtils.isNotBlank(source)) && !mediaIdsDeleted.contains(a.getMediaId())) {
								mediaIdsDeleted.add(a.getMediaId());
								insight.deleteAnnotationsBySource(a.getMediaId(), StringUtils.isNotBlank(sourceToDelete)?sourceToDelete:source);
							}

							//update modification date, user and source
							SimpleDate now = new SimpleDate(new Date());
							a.setModifiedTimestamp(now.toString());
							if(user != null) {
								a.setUserId(user.getId());
							}
							
							if(StringUtils.isNotBlank(source)) {
								a.setSource(source);
							}

							try {
								processList.add(a);
								count++;
								total++;
								
								// Flushes each full chunk of 1000. Example: 2500 kept annotations
								// are saved as 1000 and 1000 here, with the remaining 500 saved
								// after the loop.
								if(count % 1000 == 0) {
									insight.saveAnnotations(processList, user, false, false);
									processList.clear();
								}

								if(count % 100 == 0) {
									logger.info("Progress: " + count + "/" + annotList.size());
								}
							}
							catch(Exception e) {
								logger.error("Could not save annotation " + a.getId(), e);
							}
						}	
						
						// Saves the last partial chunk, which is left over whenever the kept count
						// is not a multiple of 1000.
						if(processList.size() > 0) {
							insight.saveAnnotations(processList, user, false, false);
						}

						logger.debug("   Time to save: " + (System.currentTimeMillis() - startTime) + "ms. Count: " + count);
					}

					//close input stream
					fis.close();

					//update parent doc of annotation index for each media
					for(String mediaId : mediaIdList) {
						//updating parent doc
						insight.updateAnnotationParentDoc(mediaId);
					}
				}
				catch(Exception e) {
					logger.error("Failed processing " + annotListFile.getAbsolutePath(), e);
				}
				finally {
					IOUtils.closeQuietly(fis);
				}
			}
			// Markers change even if some files failed, so a partly failed directory is still
			// marked done.
			FileUtils.deleteQuietly(workingLckFile);

			//create done lock file
			File doneLckFile = new File(annotationDir, ".done");
			try {
				FileUtils.write(doneLckFile, "1");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return total;
	}

	/**
	 * Saves each file's kept annotations in one saveAnnotationBatch call keyed by the file's first
	 * kept media id. The delete set is reset per file, and only media that passed the permission
	 * check get their parent docs refreshed.
	 */
	public int importAnnotationBatch(File annotationDir) {
		int total = 0;
		List<String> folderNameList = new ArrayList<>();
		if(annotationDir != null) {
			//create working lock file
			File workingLckFile = new File(annotationDir, ".working");
			try {
				FileUtils.write(workingLckFile, "1");
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			Collection<File> files = FileUtils.listFiles(annotationDir, supportedExtensions, true);
			int fileCount = files != null ? files.size() : 0;
			int currentCount = 0;
			logger.info("Total number of annotation list files: " + fileCount);
			for(File annotListFile : files) {
				List<String> mediaIdList = new ArrayList<String>();
				List<String> mediaIdsDeleted = new ArrayList<>();
				//track folder processed so far
				String folderName = annotListFile.getParentFile().getName();
				if(!folderNameList.contains(folderName)) {
					folderNameList.add(folderName);
				}

				logger.info("Processing: " + ++currentCount + " of " + fileCount + " file: " + annotListFile.getAbsolutePath() + " visited folders: " + Arrays.toString(folderNameList.toArray()));
				FileInputStream fis = null;
				try {
					//deserialize the binary file
					fis = new FileInputStream(annotListFile);
					ArrayList<Annotation> annotList = (ArrayList<Annotation>) SerializationUtils.deserialize(fis);

					//process annotations read
					if(annotList != null) {
						long startTime = System.currentTimeMillis();
						int count = 0;
						List<Annotation> processList = new ArrayList<>();
						for(Annotation a : annotList) {
							//get the collection ID from media ID
							String cid = InsightCoreUtils.getCollectionIdFromLunaMediaId(a.getMediaId());

							List<MediaCollection> selectedCollection = MediaCollectionUtils.getSelectedCollections(lc, cid);
							if(selectedCollection.isEmpty()) {
								logger.error("User not allowed to save this annotation: [MediaId:" + a.getMediaId() + " Text:" + a.getAnnotation() + "]");
								continue;
							}

							if(!mediaIdList.contains(a.getMediaId())) {
								mediaIdList.add(a.getMediaId());
							}

							//delete annotations before importing
							//delete only once per media
							if(isReplace && (StringUtils.isNotBlank(sourceToDelete) || StringUtils.isNotBlank(source)) && !mediaIdsDeleted.contains(a.getMediaId())) {
								mediaIdsDeleted.add(a.getMediaId());
								insight.deleteAnnotationsBySource(a.getMediaId(), StringUtils.isNotBlank(sourceToDelete)?sourceToDelete:source);
							}

							//update modification date, user and source
							SimpleDate now = new SimpleDate(new Date());
							a.setModifiedTimestamp(now.toString());
							if(user != null) {
								a.setUserId(user.getId());
							}

							if(StringUtils.isNotBlank(source)) {
								a.setSource(source);
							}

							try {
								processList.add(a);
								count++;
								total++;

								if(count % 100 == 0) {
									logger.info("Progress: " + count + "/" + annotList.size());
								}
							}
							catch(Exception e) {
								logger.error("Could not save annotation " + a.getId(), e);
							}
						}

						if(processList.size() > 0) {
							// mediaIdList is non-empty here, because every annotation in
							// processList added its media id first.
							insight.saveAnnotationBatch(processList, mediaIdList.get(0), user, false, source);
						}

						//a batch is saved under its first media ID only
						if(mediaIdList.size() > 1) {
							logger.error("WARNING There are more than 1 media ID in this batch, please check for errors. [[[[[[[[[[[[[[[[[[[[[[[[[[[]]]]]]]]]]]]]]]");
						}

						long timeToSave = System.currentTimeMillis() - startTime;
						// Guards the per-annotation average against division by zero. Example:
						// 5000 ms for 250 annotations logs 20 ms.
						if(count > 0) {
							logger.debug("   Time to save: " + timeToSave + "ms. Count: " + count + " time/count: " + timeToSave/count + "ms");
						}
						else {
							logger.debug("   Time to save: " + timeToSave + "ms. Count: " + count);
						}
					}
					//close input stream
					fis.close();

					//update parent doc of annotation index for each media
					for(String mediaId : mediaIdList) {
						//updating parent doc
						insight.updateAnnotationParentDoc(mediaId);
					}
				}
				catch(Exception e) {
					// A failure skips the rest of this file only; remaining files and the marker
					// steps still run.
					logger.error("Failed processing " + annotListFile.getAbsolutePath(), e);
				}
				finally {
					IOUtils.closeQuietly(fis);
				}
			}
			// As in importAnnotations(File), .done is written even after failed files, so this
			// directory will not be picked again.
			FileUtils.deleteQuietly(workingLckFile);

			//create done lock file
			File doneLckFile = new File(annotationDir, ".done");
			try {
				FileUtils.write(doneLckFile, "1");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return total;
	}

	/**
	 * Required before any import or rebuild call.
	 */
	public void setInsight(InsightFacade insight) {
		this.insight = insight;
	}

	/**
	 * Give extensions without a leading dot, as FileUtils.listFiles expects.
	 */
	public void setSupportedExtensions(String[] supportedExtensions) {
		this.supportedExtensions = supportedExtensions;
	}

	public void setLc(List<MediaCollection> lc) {
		this.lc = lc;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public boolean isReplace() {
		return isReplace;
	}

	/**
	 * With false, no existing annotations are deleted and imported ones are added alongside them.
	 */
	public void setReplace(boolean isReplace) {
		this.isReplace = isReplace;
	}

	public void setAnnotationDirPath1(String annotationDirPath1) {
		this.annotationDirPath1 = annotationDirPath1;
	}

	public void setAnnotationDirPath2(String annotationDirPath2) {
		this.annotationDirPath2 = annotationDirPath2;
	}

	public void setAnnotationDirPath3(String annotationDirPath3) {
		this.annotationDirPath3 = annotationDirPath3;
	}

	public void setAnnotationDirPath4(String annotationDirPath4) {
		this.annotationDirPath4 = annotationDirPath4;
	}

	public void setAnnotationDirPath5(String annotationDirPath5) {
		this.annotationDirPath5 = annotationDirPath5;
	}

	public void setAnnotationDirPath6(String annotationDirPath6) {
		this.annotationDirPath6 = annotationDirPath6;
	}

	public void setAnnotationDirPath7(String annotationDirPath7) {
		this.annotationDirPath7 = annotationDirPath7;
	}

	public void setAnnotationDirPath8(String annotationDirPath8) {
		this.annotationDirPath8 = annotationDirPath8;
	}

	public void setMediaListDirPath(String mediaListDirPath) {
		this.mediaListDirPath = mediaListDirPath;
	}

	/**
	 * When not blank, overrides source as the source whose annotations are deleted before import.
	 */
	public void setSourceToDelete(String sourceToDelete) {
		this.sourceToDelete = sourceToDelete;
	}

}
