/*
 * Parses command-line options and signs one PDF, every PDF in a folder, or each line of a batch
 * file, printing a success or error line. main collects the options into locals and calls sign,
 * which resolves the output path and configuration file, runs the license check and hands
 * everything to PdfSignatureConfig.signPdf. sign switches to signFolder when the input is a
 * directory, and signFolder calls sign again for each file. The static bulkMode flag and the
 * AppConfig and LicenseChecker state are shared across these recursive calls, and results travel
 * as SigningResult objects whose negative result code marks failure.
 */
package com.fenvonor.pdf;

import com.fenvonor.keystore.Pkcs11KeyStore;
import com.fenvonor.license.AppConfig;
import com.fenvonor.license.DebugLog;
import com.fenvonor.license.LicenseChecker;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Command {
	/**
	 * Set on the first -b so that the recursive main calls made for each batch line skip -b and
	 * its file name instead of reading the batch file again.
	 */
	private static boolean bulkMode = false;
	
	public static void main(String[] args) {
        String filepathin = "", filepathout = "", location = "", reason = "", contact = "";
        String title = "", author = "", subject = "", keywords = "", configfile = "";
        boolean certify = false, visible = false, timestamp = false;
    	// Reset on each call, so in bulk mode a password given on one batch line does not carry
    	// over to the next line unless -p is also in the original arguments.
    	AppConfig.pdfPassword = "";
		AppConfig.cliMode = true;
        
    	// Check arguments
    	for (int i = 0, len = args.length; i < len; i++) {
    		// Options match case-insensitively and value options consume the following argument;
    		// when an option repeats, the later value wins, which is what lets batch-line values
    		// override the shared command-line ones.
    		if (args[i].equalsIgnoreCase("-i")) {
    			filepathin = args[++i];
    		} else if (args[i].equalsIgnoreCase("-o")) {
    			filepathout = args[++i];
    		} else if (args[i].equalsIgnoreCase("-l")) {
    			location = args[++i];
    		} else if (args[i].equalsIgnoreCase("-r")) {
    			reason = args[++i];
    		} else if (args[i].equalsIgnoreCase("-n")) {
    			contact = args[++i];
    		} else if (args[i].equalsIgnoreCase("-c")) {
    			certify = true;
    		} else if (args[i].equalsIgnoreCase("-v")) {
    			visible = true;
    		} else if (args[i].equalsIgnoreCase("-q")) {
    			timestamp = true;
    		} else if (args[i].equalsIgnoreCase("-t")) {
    			title = args[++i];
    		} else if (args[i].equalsIgnoreCase("-a")) {
    			author = args[++i];
    		} else if (args[i].equalsIgnoreCase("-s")) {
    			subject = args [++i];
    		} else if (args[i].equalsIgnoreCase("-k")) {
    			keywords = args[++i];
    		} else if (args[i].equalsIgnoreCase("-z")) {
    			configfile = args[++i];
    		} else if (args[i].equalsIgnoreCase("-p")) {
    			AppConfig.pdfPassword = args[++i];
    		} else if (args[i].equalsIgnoreCase("-debug")) {
    			DebugLog.enableDebug();
    		} else if (args[i].equalsIgnoreCase("-b") && !bulkMode) {
    			bulkMode = true;
    			String batchfilename = args[++i];

    			try {
    				FileInputStream fstream = new FileInputStream(batchfilename);
    				DataInputStream in = new DataInputStream(fstream);
    				BufferedReader br = new BufferedReader(new InputStreamReader(in));
    				String strLine;

    				try {
    					while ((strLine = br.readLine()) != null) {
    						String[] cmdarray = splitArguments(strLine);
    						// Each line's tokens go after the original arguments, e.g. args [-b,
    						// list.txt, -c] with the line "-i a.pdf" give [-b, list.txt, -c, -i,
    						// a.pdf], so the recursive main skips -b list.txt, applies -c and
    						// signs a.pdf.
    						String[] newargs = new String[args.length + cmdarray.length];
    						System.arraycopy(args, 0, newargs, 0, args.length);
    						System.arraycopy(cmdarray, 0, newargs, args.length, cmdarray.length);
    						// a line that fails is reported and the next lines are still signed
    						try {
    							main(newargs);
    						} catch (Exception e) {
    							DebugLog.logException(e);
    							System.out.println("Error: " + e.getMessage());
    						}
    					}
    				} finally {
    					in.close();
    				}
    				// Returns after the last line so the outer call neither parses further options
    				// nor signs anything itself.
    				return;
    			} catch (Exception e) {
    				DebugLog.logException(e);
    				System.out.println("Error: " + e.getMessage());
    				return;
    			}
    		} else if (args[i].equalsIgnoreCase("-b") && bulkMode) {
    			// Skips the batch file name that the outer call already consumed.
    			i++;    			
    		} else {
        		// Any unrecognised argument prints usage and stops without signing.
        		printUsage();
        		return;    			
    		}
    	}
		
    	if (filepathin.isEmpty()) {
    		printUsage();
    		return;
    	}

    	SigningResult result = (SigningResult)sign(filepathin, filepathout, location, reason, contact, certify, visible, title, author, subject, keywords, configfile, timestamp);
    	
		if (result.result < 0) {
			System.out.println("Error: " + result.message);
		} else {
			System.out.println("Success: " + result.message);
		}
	}
	
	private static void printUsage() {
		// Command is different on Windows and Unix based systems
		String os = System.getProperty("os.name");
		String myCommand  = "MyPDFSigner-CLI";
		if (!os.startsWith("Windows")) {
		  myCommand = myCommand.toLowerCase();
		}
		System.out.println("MyPDFSigner by ExampleSoft, " + AppConfig.version + ", (c) www.pdfsigner.example, 2011");
		System.out.println("Usage:");
		System.out.println(myCommand + " -i input.pdf -o output.pdf -z mypdfsigner.conf -l \"location\" -r \"reason\""
				+ " -n \"contact\" -c (certify) -v (visible) -q (timestamp) -t \"title\" -a \"author\" -s \"subject\" -k \"keywords\" -p \"password\" -b \"listofcommands.txt\"");
		System.out.println("");
		System.out.println("Only -i is required. If -o is missing the output file is the same as the input file with \"-signed\" appended. "
				+ "If -i and -o are directories all PDF files in the input directory are signed and placed in the output directory, "
				+ "if not there yet.");
		System.out.println("If -z is not provided the mypdfsigner.conf file in the installation directory, if present, or the "
				+ ".mypdfsigner file in the user home directory is used instead.");
		System.out.println("The password is the PDF password, needed if the document is protected.");
		System.out.println("Bulk signing can be done by placing the commands in a file, one line per file to sign, and using -b.");
	}

	public static Object sign(String filepathin, String filepathout, String location, String reason, String contact, boolean certify, boolean visible,
			String title, String author, String subject, String keywords, String configfile) {
		return sign(filepathin, filepathout, location, reason, contact, certify, visible, title, author, subject, keywords, configfile, false);
	}
	
	public static Object sign(String filepathin, String filepathout, String location, String reason, String contact, boolean certify, boolean visible,
			String title, String author, String subject, String keywords, String configfile, boolean timestamp) {
		String os = System.getProperty("os.name");
		final String confWinLinux = "mypdfsigner.conf";
		String config = "";
		String licensepath = "";
        
        // Check if folder signing required
        File file;
    	// Only inputs not ending in .pdf or .PDF are tested for being a directory; a directory
    	// goes to signFolder with the same options.
    	if ((!filepathin.endsWith(".pdf")) && (!filepathin.endsWith(".PDF"))) {
			file = new File(filepathin);
			if (file.isDirectory()) {
				return signFolder(filepathin, filepathout, location, reason, contact, certify, visible, title, author, subject, keywords, configfile, timestamp);
			}
		}
    	
		if (filepathout.isEmpty()) {
			// Inserts "-signed" before the last four characters, e.g. "report.pdf" becomes
			// "report-signed.pdf".
			filepathout = filepathin.substring(0, filepathin.length() - 4) + "-signed" + filepathin.subSequence(filepathin.length() - 4, filepathin.length());
		}
		// An output that is an existing directory gets the input's file name, e.g. -i /in/x.pdf -o
		// /out gives /out/x.pdf.
		if ((!filepathout.endsWith(".pdf")) && (!filepathout.endsWith(".PDF"))) {
			File dir = new File(filepathout);
			if (dir.isDirectory()) {
				File f = new File(filepathin);
				filepathout = dir.getPath() + File.separator + f.getName();
			}
		}
		file = new File(filepathout);
		// An existing output is reported with result 0 and left untouched, so rerunning a batch or
		// folder skips documents already signed.
		if (file.exists()) {
			return new SigningResult(0, "Signed document " + filepathout + " already exists");
		}
        
        if (os.startsWith("Linux")) {
        	licensepath = "/usr/local/mypdfsigner/";
        } else if (os.startsWith("Mac OS X")) {
        	licensepath = "/Applications/MyPDFSigner.app/Contents/Resources/Java/";
        }
        
		// Without -z, the default config name is looked for under the fixed install path on Linux
		// and Mac OS X and relative to the working directory elsewhere; it is used only if that
		// file exists.
		if (configfile.isEmpty()) {
			config = confWinLinux;
			if (os.startsWith("Linux")) {
        		config = "/usr/local/mypdfsigner/" + config;
			} else if (os.startsWith("Mac OS X")) {
				config = "/Applications/MyPDFSigner.app/Contents/Resources/Java/" + config;
			}
			file = new File(config);
			if (file.exists()) {
				configfile = config;
			}
		}

    	// Loading the configuration and checking the license happen only while LicenseChecker
    	// reports no check done; later calls from batch or folder signing reuse whatever state
    	// that left.
    	if (!LicenseChecker.isChecked()) {
    		AppConfig.loadConfig(configfile);
    		
    		if (LicenseChecker.checkLicenseAt(licensepath) &&
    			(LicenseChecker.getLicenseType().equals("Time") ||
    			 LicenseChecker.getLicenseType().equals("Transaction") ||
    			 LicenseChecker.getLicenseType().equals("Server"))) {
    			if (LicenseChecker.getLicenseType().equals("Transaction")) {
    				System.out.println("License Type: " + LicenseChecker.getLicenseType() + "; Signatures: " + LicenseChecker.getSignaturesLeft());
    			} else if (LicenseChecker.getLicenseType().equals("Time")) {
    				System.out.println("License Type: " + LicenseChecker.getLicenseType() + "; Licensee: " + LicenseChecker.getLicenseHolder() + "; Expires: " + LicenseChecker.getExpiryDate());
    			} else {
    				// Server license
    				System.out.println("License Type: " + LicenseChecker.getLicenseType() + "; Licensee: " + LicenseChecker.getLicenseHolder());    				
    			}
    		} else {
    			if (!LicenseChecker.isServer()) {
    				System.out.println("Note: Running without a valid license.");
    			}
    		}
    	}

    	// Without a valid license fixed evaluation values are used
    	if (!LicenseChecker.isServer()) {
    		location = "Lisbon, Portugal";
    		reason = "Evaluating MyPDFSigner";
    		visible = true;
    		title = "Evaluating MyPDFSigner";
    		author = "ExampleSoft";
    		subject = "Evaluating MyPDFSigner";
    		keywords = "http://www.pdfsigner.example";
    	}

        try {
			// Check configuration file
			if (!AppConfig.configFound) {
				throw new Exception("Configuration file not found");
			}
			
        	PdfSignatureConfig.signPdf(filepathin, filepathout, location, reason,
        			contact, certify, visible, title, author, subject, keywords, timestamp);
        	return new SigningResult(0, "Document " + filepathin + " signed");
        } catch (Exception e) {
        	// Any signing failure becomes a -1 result carrying the exception message, which main
        	// prints after "Error: ".
        	return new SigningResult(-1, e.getMessage());
        }
	}

	private static Object signFolder(String dir, String filepathout, String location, String reason, String contact, boolean certify, boolean visible,
			String title, String author, String subject, String keywords, String configfile, boolean timestamp) {
		File folder = new File(dir);
		File[] listOfFiles = folder.listFiles(); 
		boolean signedOne = false;
		SigningResult result = null;
		
		for (int i = 0; i < listOfFiles.length; i++) {
			// Only regular files ending in .pdf in any letter case are signed, and names ending in
			// -signed.pdf are skipped so earlier outputs in the same folder are not signed again.
			if (listOfFiles[i].isFile() &&
				listOfFiles[i].getName().toLowerCase().endsWith(".pdf") &&
				!listOfFiles[i].getName().toLowerCase().endsWith("-signed.pdf")) {
				signedOne = true;
				String filepathin = listOfFiles[i].getAbsolutePath();
				// For a PKCS11 device using the opensc library or a PIN callback,
				// Pkcs11KeyStore.relogin runs before each file.
				if (AppConfig.storeName.equals("PKCS11 SECURITY DEVICE") &&
					(AppConfig.pkcs11Library.contains("opensc-pkcs11") || AppConfig.usePinCallback)) {
					Pkcs11KeyStore.relogin();
				}
				result = (SigningResult)sign(filepathin, filepathout, location, reason, contact, certify, visible, title, author, subject, keywords, configfile, timestamp);
				// The first failing file stops the folder and its result is returned; files signed
				// before it keep their outputs.
				if (result.result < 0) {
					return result;
				}
				
				System.out.println(result.message);
			}
		}
		if (signedOne) {
			return new SigningResult(0, "Folder documents signed");
		}
		
		// A folder with no qualifying PDF is reported as an error.
		return new SigningResult(-1, "No documents to sign found");
    }

    private static String[] splitArguments(String args) {
        List<String> matchList = new ArrayList<String>();
        
        // Matches a run of characters without whitespace or quotes, a double-quoted text, or a
        // single-quoted text; groups 1 and 2 hold the quoted contents without their quotes.
        Pattern regex = Pattern.compile("[^\\s\"']+|\"([^\"]*)\"|'([^']*)'");
        Matcher regexMatcher = regex.matcher(args);
        
        while (regexMatcher.find()) {
        	if (regexMatcher.group(1) != null) {
        		matchList.add(regexMatcher.group(1));
        	} else if (regexMatcher.group(2) != null) {
        		matchList.add(regexMatcher.group(2));
        	} else {
        		matchList.add(regexMatcher.group());
        	}
        }
        
        // E.g. -i "my file.pdf" -r 'ok' splits into -i, my file.pdf, -r, ok.
        return matchList.toArray(new String[matchList.size()]);
    }
}
