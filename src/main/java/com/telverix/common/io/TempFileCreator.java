/*
 * Creates temporary files inside a directory fixed at construction.
 */
package com.telverix.common.io;

import java.io.File;
import java.io.IOException;

public class TempFileCreator {
    
	private final File tempFileDir;
    
    public TempFileCreator(File tempFileDir) {
        this.tempFileDir=tempFileDir;
    }
    
    public File createTempFile(String prefix,String suffix) throws IOException{
        // A null directory falls back to the system temp directory. A prefix shorter than three
        // characters throws IllegalArgumentException.
        return File.createTempFile(prefix, suffix,tempFileDir);
    }
	
}
