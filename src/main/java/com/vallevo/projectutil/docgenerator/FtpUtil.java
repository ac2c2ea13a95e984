/*
 * FTP helpers built on Apache Commons Net. verify connects, logs in and changes directory, then
 * disconnects; upload takes the same steps and then stores one file under its own name. A null or
 * blank host makes both return without connecting, and each refused step becomes an IOException
 * naming the value involved.
 */
package com.vallevo.projectutil.docgenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FtpUtil {

	public static void verify(String targetDir, String targetHost, String targetPassword, String targetUser) throws IOException {
		if (targetHost == null || targetHost.trim().length()==0) {
			System.out.println(" No FTP host set");
			return;			
		}
		System.out.println(" FTP host=" + targetHost + ", dir=" + targetDir + ", user=" + targetUser);
		FTPClient ftp = new FTPClient();
		try {
			ftp.connect(targetHost);
			int connectReply = ftp.getReplyCode();
			// connect does not throw when the server answers with a refusal, so the reply code
			// must be checked.
			if (!FTPReply.isPositiveCompletion(connectReply)) {
				throw new IOException(targetHost+":FTP connection refused");
			}						
			boolean loginSuccess = ftp.login(targetUser, targetPassword);
			if (!loginSuccess) {
				throw new IOException(targetUser+":FTP user login refused");
			}						
			boolean cwdSuccess = ftp.changeWorkingDirectory(targetDir);
			if (!cwdSuccess) {
				throw new IOException(targetDir+":Target dir not accessible");
			}
		} finally {
			// Errors from disconnect are swallowed so they cannot replace an exception already
			// thrown.
			if (ftp.isConnected()) {
				try {
					ftp.disconnect();
				} catch (IOException ioe) {
					// Eat up it
				}
			}
		}
	}
	
	public static void upload(String targetDir, String targetHost, String targetPassword, String targetUser, File file) throws IOException {
		if (targetHost == null || targetHost.trim().length()==0) {
			return;
		}
		System.out.println(" FTP upload, host=" + targetHost + ", dir=" + targetDir + ", user=" + targetUser);
		FileInputStream inputStream = null;
		FTPClient ftp = new FTPClient();
		try {
			ftp.connect(targetHost);
			int connectReply = ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(connectReply)) {
				throw new IOException(targetHost+":FTP connection refused");
			}						
			boolean loginSuccess = ftp.login(targetUser, targetPassword);
			if (!loginSuccess) {
				throw new IOException(targetUser+":FTP user login refused");
			}						
			boolean cwdSuccess = ftp.changeWorkingDirectory(targetDir);
			if (!cwdSuccess) {
				throw new IOException(targetDir+":Target dir not accessible");
			}						
			inputStream = new FileInputStream(file);
			// Binary mode sends the zip bytes unchanged, with no line-ending conversion.
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			// storeFile reports a refused transfer by returning false rather than throwing.
			if (!ftp.storeFile(file.getName(), inputStream)) {
				throw new IOException(file.getName()+":FTP store refused");
			}
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
			if (ftp.isConnected()) {
				try {
					ftp.disconnect();
				} catch (IOException ioe) {
					// Eat up it
				}
			}
		}
	}

}
