/*
 * Reads one column of a CSV file into a list of strings, and writes a list of strings out as a
 * one-column CSV file. Each method opens and closes its own file, so they share no state.
 */
package com.telverix.common.io;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.IOUtils;

public final class CsvUtil {
    private CsvUtil(){
        
    }
	
	/**
	 * colIdx is zero-based. readAll loads every row into memory before any column is picked out.
	 */
	public static List<String> readCsvLines(String csvFileName, int colIdx) throws FileNotFoundException, IOException {
		CSVReader csvReader = null;
        List<String> ids=Lists.newArrayList();
		try{
			csvReader = new CSVReader(new FileReader(new File(csvFileName)));
            for(String[] line:csvReader.readAll()){
            	// A row with fewer than colIdx+1 fields throws ArrayIndexOutOfBoundsException, and
            	// the finally block still closes the reader.
            	ids.add(line[colIdx]);
            }
		}
		finally{
			IOUtils.closeQuietly(csvReader);
		}
		return ids;
	}
	
	public static void writeCsvLines(String csvFileName, List<String> lines) {
		CSVWriter writer = null;
		try {
			writer = new CSVWriter(Files.newWriter(new File(csvFileName),Charsets.UTF_8));
			// Each string becomes a row with one field, so a value that contains a comma stays a
			// single field.
			writer.writeAll(Lists.transform(lines, new Function<String, String[]>() {
				@Override
				public String[] apply(String input) {
					return new String[] { input };
				}
			}));
		} catch (IOException e) {
			throw Throwables.propagate(e);
		} finally {
			IOUtils.closeQuietly(writer);
		}
	}
}
