/*
 * Command-line driver that reads a control file into a list of DocBookProcess definitions, prints
 * them, then runs passes chosen by flag letters. The passes run in a fixed order whatever the
 * letter order: verify, CSS copy, picture copy, transform, upload. Each pass loops over every
 * process, and the first exception ends the whole run, with main printing its stack trace.
 * processes must be loaded by readProcesses before any pass runs.
 */
package com.vallevo.projectutil.docgenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Convert DocBook to HTML documentation for multiple products.
 * <p>
 * The control file consists of blocks between "begin process" and "end process" lines;
 * non-empty lines within a block are passed to the process definition.
 * <p>
 * A line "extend file &lt;path&gt;" loads further definitions from another file,
 * resolved relative to the directory of the current control file.
 */
public class DocumentationProcessor {

	private String processFile;
	private List<DocBookProcess> processes = null;

	public DocumentationProcessor(String processFile) {
		this.processFile = processFile;
	}

	/**
	 * args[0] holds the flag letters and args[1] the control file; any other argument count prints
	 * usage and exits with status 0.
	 */
	public static void main(String[] args) {
		if (args.length!=2) {
			System.out.println("Usage: DocumentationProcessor <flags> <control file>");
			System.out.println(" where flags are;");
			System.out.println("  C - copy CSS files");
			System.out.println("  P - copy picture files");
			System.out.println("  T - transform dokbook");
			System.out.println("  U - upload via FTP");
			System.out.println("  V - verfify only (chack input and output dirs and FTP connections)");
			System.out.println(" example 1, do it all for /home/docs/buildcontrol.txt");
			System.out.println("  CPTU /home/docs/buildcontrol.txt");
			System.out.println(" example 2, verify only for /home/docs/buildcontrol.txt");
			System.out.println("  V /home/docs/buildcontrol.txt");
			System.exit(0);
		}
		DocumentationProcessor processor = new DocumentationProcessor(args[1]);
		try {
			processor.readProcesses();
			processor.printProcesses();
			processor.processAll(args[0]);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

	private void processAll(String flags) throws IOException, ParserConfigurationException, SAXException {
		
		System.out.println("Process, flags = " + flags);
		
		// Any non-empty flag string runs both verify passes first, so "T" alone still prepares and
		// checks every process and its FTP target; "V" stops right after them, and an empty string
		// does nothing.
		if (flags.length()>0) {
			verifyAll();
			verifyFtp();
		}
		if (flags.contains("V")) {
			return;
		}
		if (flags.contains("C")) {
			copyCssForAll();
		}
		if (flags.contains("P")) {
			copyPictsForAll();
		}
		if (flags.contains("T")) {
			transformAll();
		}
		if (flags.contains("U")) {
			uploadAll();
		}		
	}
	
	/**
	 * Each process gets its own DocBookToHtml, which must read its instructions before transform
	 * and saveResult. Times are whole seconds by integer division: 1999 ms prints as 1 s.
	 */
	private void transformAll() throws IOException, ParserConfigurationException, SAXException {
		System.out.println("Transform pass start");		
		for (DocBookProcess process:processes) {
			System.out.println("Processing '" + process.getTitle() + "' into " + process.getBuildDir());
			long t = System.currentTimeMillis();
			DocBookToHtml docBookToHtml = new DocBookToHtml(process.getSrcDocBookFile(), null, process.getInstructionsFile(), process.getBuildDir()); 
			docBookToHtml.readInstructions();
			docBookToHtml.transform();
			docBookToHtml.saveResult();			
			System.out.println("Finished '" + process.getTitle() + "' in " + ((System.currentTimeMillis()-t)/1000) + " s");
		}
		System.out.println("Transform pass ready");
	}	
	
	private void copyPictsForAll() throws IOException {
		System.out.println("Picture pass start");
		for (DocBookProcess process:processes) {
			System.out.println("Copying pictures for '" + process.getTitle() + "'");
			File pictSrc = new File(process.getPictSrcDir());
			File pictDest = new File(process.getBuildDir(), process.getPictDestDir());
			// A null relPath starts at the source root. The filter also applies to directories, so
			// folders whose names start with '.' are skipped along with their contents, and ".db"
			// files are dropped in any letter case.
			int cnt = FileUtilities.recursiveCopy(pictSrc, pictDest, null, new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return !name.startsWith(".") && !name.toLowerCase().endsWith(".db");
				}
			});
			System.out.println("Copied " + cnt + " picture files into " + pictDest);
		}
		System.out.println("Picture pass ready");			
	}

	private void copyCssForAll() throws IOException {
		System.out.println("CSS pass start");
		for (DocBookProcess process:processes) {
			System.out.println("Copying CSS for '" + process.getTitle() + "'");
			File cssSrc = new File(process.getCssSrcDir());
			File cssDst = new File(process.getBuildDir(), process.getCssDestDir());
			int i=0;
			// Only the top level of cssSrc is copied; listFiles gives null when cssSrc is not a
			// readable directory, and the loop then throws NullPointerException.
			File[] cssFiles = cssSrc.listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String name) {
							return name.toLowerCase().endsWith(".css");
						}
					});
			for (File cssFile:cssFiles) {				
				FileUtilities.copy(cssFile, new File(cssDst, cssFile.getName()));
				i++;
			}
			System.out.println("Copied " + i + " CSS files into " + cssDst);
		}
		System.out.println("CSS pass ready");			
	}
	
	private void verifyAll() throws IOException {
		System.out.println("Verify pass start");
		for (DocBookProcess process:processes) {
			System.out.print("Preparing and verifying '" + process.getTitle() + "' process ... ");
			process.prepareAndVerify();
			System.out.println("OK");
		}
		System.out.println("Verify pass ready");		
	}
	
	private void uploadAll() throws IOException {
		System.out.println("Upload pass start");
		for (DocBookProcess process:processes) {
			
			String buildDir = process.getBuildDir();
			
			System.out.println("Uploading '" + process.getTitle() + "' from " + buildDir);

			File buildDirFile = new File(buildDir);
			// The zip sits beside the build directory and is named after it, so /out/prodA becomes
			// /out/prodA.zip, which lies outside the tree being zipped.
			File zipFile = new File(buildDirFile.getParent(), buildDirFile.getName()+".zip");
			
			int cnt = FileUtilities.recursiveZip(buildDirFile, zipFile, null);
			
			System.out.println(" Zipped " + cnt + " entries into " + zipFile + ", starting upload");			
			long t = System.currentTimeMillis();
			
			// The parameter order is directory, host, password, user; a blank host makes the
			// upload return quietly.
			FtpUtil.upload(process.getTargetDir(), process.getTargetHost(), 
					process.getTargetPassword(), process.getTargetUser(),  zipFile);
			
			System.out.println(" Finished upload in " + ((System.currentTimeMillis()-t)/1000) + " s");
		}
		System.out.println("Upload pass ready");		
	}
		
	private void verifyFtp() throws IOException {
		System.out.println("Verify FTP pass start");
		for (DocBookProcess process:processes) {
			System.out.println("Verifying FTP connections for '" + process.getTitle() + "' process");
			process.verifyFtp();
			System.out.println("OK");
		}
		System.out.println("Verify FTP pass ready");		
	}
	
	private void printProcesses() {
		for (DocBookProcess process:processes) {
			System.out.println(process);
		}		
	}

	private void readProcesses() throws IOException {
		processes = new ArrayList<DocBookProcess>();
		// Starting from the control file itself lets nested "extend file" paths resolve against
		// each file's own directory.
		readProcesses(new File(this.processFile), "");
	}

	/**
	 * currentProcess is non-null only between "begin process" and "end process"; lines outside a
	 * block are ignored. It is local to this call, so an "extend file" line inside a block leaves
	 * that block open and still appending after the included file is read. The count printed is
	 * the running total of processes, not this file's share.
	 */
	private void readProcesses(File src, String indent) throws IOException {
		System.out.println(indent + "Loading processes from:" + src);
		FileReader fileReader = new FileReader(src);
		BufferedReader reader = new BufferedReader(fileReader);
		try {
			DocBookProcess currentProcess = null;
			while (true) {
				String s = reader.readLine();
				if (s == null) {
					break;
				}
				String line = s.trim();
				if (line.length()==0) {
					continue;
				}
				if (line.startsWith("extend file")) {
					extendProcesses(line, src, indent);
				} else if ("begin process".equals(line)) {
					currentProcess = new DocBookProcess();
					// Inserting at index 0 reverses the order of reading: blocks A then B give [B,
					// A], and every later pass follows that order.
					processes.add(0, currentProcess);
				} else if ("end process".equals(line)) {
					currentProcess = null;
				} else if (currentProcess != null) {
					currentProcess.append(line);
				}
			}
		} finally {
			reader.close();
		}
		System.out.println(indent + processes.size() + " processes loaded");
	}

	/**
	 * The line is split on whitespace and the third token is the path, so "extend file common.txt"
	 * reads common.txt from the current file's directory. Further tokens are ignored, and a path
	 * containing a space is cut at the first space.
	 */
	private void extendProcesses(String line, File src, String indent) throws IOException {
		int i = 0;
		StringTokenizer t = new StringTokenizer(line);
		while (t.hasMoreTokens()) {
			String token = t.nextToken();
			if (i == 2) {
				readProcesses(new File(src.getParentFile(), token), indent + "    ");
			}
			i++;
		}
	}

}
