/*
 * Static file helpers: byte copies, recursive directory copy and zip, reading properties stored
 * inside a jar, and writing text to a file. The recursive methods walk a tree by passing down a
 * relative path, made by stripping the root's path and one separator from each child's path. They
 * return the number of files they copied or zipped.
 */
package com.vallevo.projectutil.docgenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class FileUtilities {

	/**
	 * An existing dest is overwritten; in the finally block the output stream is closed before the
	 * input stream.
	 */
	public static void copy(File src, File dest) throws IOException {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			byte[] buffer = new byte[8192];
			inputStream = new FileInputStream(src);
			outputStream = new FileOutputStream(dest);
			while (true) {
				int len = inputStream.read(buffer);
				if (len < 0) {
					break;
				}
				outputStream.write(buffer, 0, len);
			}
		} finally {
			if (outputStream != null) {
				outputStream.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}

	/**
	 * FileWriter uses the platform default encoding, unlike the UTF-8 table-of-contents pages.
	 */
	public static void writeHtmlFile(StringBuilder target, File file) throws IOException {
		Writer writer = null;
		try {
			writer = new FileWriter(file);
			writer.write(target.toString());
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	/**
	 * "versioninfo.txt" is tried before "info/version.properties", and missing both throws; the
	 * properties are loaded before the zip closes, so the returned object still holds the values.
	 */
	public static Properties getVersionInfo(File jarFile) throws IOException {
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(jarFile);
			ZipEntry entry = zipFile.getEntry("versioninfo.txt");
			if (entry == null) {
				entry = zipFile.getEntry("info/version.properties");
			}
			if (entry == null) {
				throw new IOException(jarFile+":Version info missing");
			}
			Properties versionProperties = new Properties();
			versionProperties.load(zipFile.getInputStream(entry));
			return versionProperties;
		} finally {
			if (zipFile!=null) {
				zipFile.close();
			}
		}
	}
	
	/**
	 * require chooses between throwing and returning null when "info/service.properties" is
	 * absent.
	 */
	public static Properties getServiceInfo(File file, boolean require) throws IOException {
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(file);
			ZipEntry entry = zipFile.getEntry("info/service.properties");
			if (entry == null) {
				if (require) {
					throw new IOException(file+":Service info missing");
				} else {
					return null;
				}
			}
			Properties serviceProperties = new Properties();
			serviceProperties.load(zipFile.getInputStream(entry));
			return serviceProperties;
		} finally {
			if (zipFile!=null) {
				zipFile.close();
			}			
		}
	}
	
	/**
	 * With srcDir "/a/src", the child "/a/src/img/x.png" becomes relPath "img/x.png" and is copied
	 * to targetDir/img/x.png, with missing parent folders created. A path that is neither file nor
	 * directory adds 0.
	 */
	public static int recursiveCopy(File srcDir, File targetDir, String relPath, FilenameFilter filter) throws IOException {
		int count = 0;
		File src = relPath == null ? srcDir : new File(srcDir, relPath);
		if (src.isDirectory()) {
			for (File currentFile:src.listFiles(filter)) {
				count += recursiveCopy(srcDir, targetDir, currentFile.getPath().substring(srcDir.getPath().length()+1), filter);
			}
		} else if (src.isFile()) {
			File dest = new File(targetDir, relPath);
			dest.getParentFile().mkdirs();
			FileUtilities.copy(src, dest);
			count++;
		}
		return count;
	}
	
	public static int recursiveZip(File srcDir, File targetFile, FilenameFilter filter) throws IOException {
		int count = 0;
		// The absolute form gives a parent even for a bare name such as "out.zip".
		targetFile.getAbsoluteFile().getParentFile().mkdirs();
		ZipOutputStream zipOutputStream = null;
		try {
			zipOutputStream = new ZipOutputStream(new FileOutputStream(targetFile));
			count = recursiveZip(srcDir, zipOutputStream, null, filter);
		} finally {
			if (zipOutputStream != null) {
				zipOutputStream.close();
			}
		}
		return count;
	}
	
	/**
	 * Only files become entries, named by their path relative to srcDir with '/' separators. Empty
	 * directories produce no entry.
	 */
	private static int recursiveZip(File srcDir, ZipOutputStream zipOutputStream, String relPath, FilenameFilter filter) throws IOException {
		int count = 0;
		File src = relPath == null ? srcDir : new File(srcDir, relPath);
		if (src.isDirectory()) {
			for (File currentFile:src.listFiles()) {
				count += recursiveZip(srcDir, zipOutputStream, currentFile.getPath().substring(srcDir.getPath().length()+1), filter);
			}
		} else if (src.isFile()) {
			InputStream inputStream = null;
			try {
				byte[] buffer = new byte[8192];
				inputStream = new FileInputStream(src);							
				// Zip entry names use '/' whatever the platform, so "img\x.png" on Windows is
				// stored as "img/x.png".
				zipOutputStream.putNextEntry(new ZipEntry(relPath.replace(File.separatorChar, '/')));		
				while (true) {
					int len = inputStream.read(buffer);
					if (len < 0) {
						break;
					}
					zipOutputStream.write(buffer, 0, len);
				}
				zipOutputStream.closeEntry();
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
			}
			count++;
		}
		return count;
	}
}
