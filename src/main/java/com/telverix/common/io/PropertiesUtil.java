/*
 * Loads a Properties object from a resource on the classpath through Spring's ClassPathResource.
 */
package com.telverix.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

public final class PropertiesUtil {
    
    private PropertiesUtil(){
        
    }
    
	public static Properties loadPropertiesFromClasspath(final String propertiesPath) throws IOException {
		final Properties localProperties = new Properties();
		Resource resource = new ClassPathResource(propertiesPath);
		InputStream inputStream = null;
		try {
			// A missing resource makes getInputStream throw an IOException, which reaches the
			// caller unwrapped.
			inputStream = resource.getInputStream();
			localProperties.load(inputStream);
			return localProperties;
		} finally {
			// closeQuietly ignores null, so this is also safe when opening the stream failed.
			IOUtils.closeQuietly(inputStream);
		}
	}
}
