/*
 * Packs files into a zip archive and extracts one entry of an archive into a single file, using
 * java.util.zip with buffered streams. The single-file zip wraps its arguments in a one-entry map
 * and hands off to the map form. IOExceptions are rethrown unchecked through Throwables.propagate,
 * and streams are closed quietly in finally blocks.
 */
package com.telverix.common.io;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ZipUtil {
    
    private ZipUtil(){
        
    }
    
    private final static Logger LOGGER = LoggerFactory.getLogger(ZipUtil.class);

	public static void zip(String fileName , String zipEntryName, String zippedFileName) {
		// ImmutableMap.of builds the one-entry map, mapping the source path to its entry name.
		zip(ImmutableMap.of(fileName, zipEntryName), zippedFileName);
	}
	
	/**
	 * Keys are source file paths and values are entry names inside the archive. Entries are
	 * written in the map's iteration order.
	 */
	public static void zip(Map<String,String > fileZipEntryNames, String zippedFileName) {
		ZipOutputStream outputStream = null;
		InputStream inputStream = null;
        
		try {
			File zipFile = new File(zippedFileName);
			outputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
			for (String fileName : fileZipEntryNames.keySet()) {
				LOGGER.debug("Zipping file " + fileName + " to file "+ zippedFileName);
				ZipEntry e = new ZipEntry(fileZipEntryNames.get(fileName));
				outputStream.putNextEntry(e);
				try {
					// Each source stream is closed before its entry is closed, so at most one
					// input file is open at a time.
					inputStream = new BufferedInputStream(new FileInputStream(new File(fileName)));
					IOUtils.copy(inputStream, outputStream);
				}
				finally {
					IOUtils.closeQuietly(inputStream);
				}
				outputStream.closeEntry();
			}
		} catch (IOException e) {
			throw Throwables.propagate(e);
		}
		finally {
			IOUtils.closeQuietly(outputStream);
		}
	}
	
	/**
	 * Extracts only the first entry, whatever its name. Any further entries are ignored.
	 */
	public static void unzip(String zipFileName, String extractedFileName) {
		OutputStream out = null;
        ZipInputStream in = null;
		try {
			LOGGER.debug("Unzipping file " + zipFileName + " to file "+ extractedFileName);
			
	        in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFileName)));
	        // This positions the stream at the first entry. If the archive has no entries it
	        // returns null, the copy reads nothing, and an empty output file is written.
	        in.getNextEntry();
	        out = new BufferedOutputStream(new FileOutputStream(extractedFileName));
	        IOUtils.copy(in, out);
		} catch (Exception e) {
			// Every failure is logged with the archive name first. Checked exceptions are then
			// wrapped unchecked, and runtime ones are rethrown as they are.
			LOGGER.error("Error while extracting zip file : " + zipFileName ,e);
			throw Throwables.propagate(e);
		}
		finally{
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
	}

}
