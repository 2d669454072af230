package com.veltalix.automator.util.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileUtil {
	private static final Logger logger = LogManager.getLogger(FileUtil.class);
	
	/**
	 * Checks if a file exists either in the classpath or in the file system.  If it
	 * exists, its text contents is returned. 
	 * @param filePath An absolute path in the classpath or a relative path in the file system. Can be a .java, .properties, .json, or anything else that might be used.
	 * @return the contents of the file, or null if it was not found
	 * @throws URISyntaxException 
	 * @throws IOException 
	 */
	public static String readFile(final String filePath) throws IOException, URISyntaxException {
		// A classpath resource takes precedence over a file at the same path. A resource inside a
		// jar yields a jar: URI, which is read through its URL like a file: URI.
		URL fileUrl = ClassLoader.getSystemResource(filePath);
		URI fileUri = null;
		if (fileUrl == null) {
			File file = new File(filePath);
			// A missing path or a directory returns null instead of throwing.
			if (file.exists() && file.isFile()) {
				fileUri = file.toURI();
			}
		}
		else {
			fileUri = fileUrl.toURI();
		}
		
		if (fileUri == null) {
			return null;
		}
		logger.debug("Reading contents of {}", fileUri);
		// Decodes as UTF-8 and throws if the bytes are not valid UTF-8.
		try (InputStream in = fileUri.toURL().openStream()) {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(in.readAllBytes())).toString();
		}
	}
	
	/**
	 * Write the data provided to the file, overwriting it if it exists
	 * @param filePath the absolute or relative path where we should store the data
	 * @param bytes the bytes to write to disk
	 * @return null if failed, the absolute path to the file if successful 
	 */
	public static String dumpToFile(final String filePath, final byte[] bytes) {
		// A relative path resolves against the process working directory. The resolved absolute
		// path is used in the logs and as the return value.
		String fullPath =  new File(filePath).getAbsolutePath();		
		// FileOutputStream truncates an existing file before writing.
		try (OutputStream out = new FileOutputStream(filePath)) {
		    out.write(bytes);
		    out.flush();
		    
		} catch (FileNotFoundException ex) {
		    // FileNotFoundException also covers a missing parent folder or a directory at the
		    // path. Both failure kinds are logged and turned into null.
		    logger.error("File not found: Unable to write {} bytes to {}", bytes.length, fullPath, ex);
		    return null;
		} catch (IOException iox) {
		    logger.error("Error while writing {} bytes to {}", bytes.length, fullPath, iox);
		    return null;
		}
		return fullPath;
	}

	/**
	 * Delete the files in the folder
	 * @param folderPath
	 * @throws IllegalArgumentException
	 */
	public static void cleanDirectory(final String folderPath) throws IllegalArgumentException {
		// The IllegalArgumentException thrown below is caught here as well, so callers only see it
		// in the log.
		try {
			File folder = new File(folderPath);
			if (!folder.exists() || !folder.isDirectory()) {
				throw new IllegalArgumentException(folder.getAbsolutePath() + " is not a folder");
			}
			// The count is taken before deleting, so it is the number of entries listed, not the
			// number removed. The delete results are not checked, and a non-empty subfolder stays.
			int numFiles = folder.listFiles().length;
			for (File f: folder.listFiles()) {
				f.delete();
			}
			logger.debug("Removed {} files from {}", numFiles, folder.getAbsolutePath());
		} catch (Exception ex) {
			logger.error("Error while trying to clean {}", folderPath, ex);
		}
	}
}
