/*
 * A command-line tool that reports, installs or removes a license stored in Java Preferences. The
 * public constructor prints a banner, lets parseArguments choose a mode from the arguments, and
 * then runs showLicenseStatus, printSystemInfo, activateFromFile or removeStoredLicense; the last
 * two end the JVM with their return code. Activation loads a properties file into LicenseData and
 * checks it with LicenseManager. After askConfirmation it stores the raw properties in the user or
 * system node picked by the license scope, and writes a properties file on disk instead if storing
 * or reading back fails. All console text and most keys come from decodedStrings, which is filled
 * at class initialization from encodedStrings.
 */
package com.lorsatia.api;

import com.lorsatia.codec.LocatedException;
import com.lorsatia.codec.CodecException;
import com.lorsatia.codec.ProcessorException;
import com.lorsatia.codec.ExpiryException;
import com.lorsatia.codec.TimestampException;
import com.lorsatia.codec.SuffixedException;
import com.lorsatia.codec.UnspecifiedException;
import com.lorsatia.codec.LicenseManager;
import com.lorsatia.codec.ProductInfo;
import com.lorsatia.codec.LicenseData;
import com.lorsatia.codec.PackedText;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;

public class LicenseActivationTool {
	public static final int defaultLimit = 5;
	public static final int defaultCount = 2;
	/**
	 * The mode values are compile-time constants, which lets the constructor's switch use them as
	 * case labels; parseArguments stores one of them in mode, and modeDefault left in place leads
	 * to the usage error.
	 */
	private final int modeDefault = 0;
	private final int modeStatus = 1;
	private final int modeSystemInfo = 2;
	private final int modeActivate = 3;
	private final int modeRemove = 4;


	/**
	 * Only the public constructor sets this to true. An instance made through the protected
	 * constructor keeps it false, so activateFromFile and removeStoredLicense then report almost
	 * entirely through their return value.
	 */
	private boolean verbose = false;
	private int mode = modeDefault;
	private boolean forceOverwrite = false;
	private String filePath = "";
	public static final String emptyText;
	static {
		// Computed at class initialization with the same maskChars/unmaskToString pair that fills
		// decodedStrings; it does not read the table.
		emptyText = unmaskToString(maskChars(""));
	}
	
	public static final String decodedEmptyValue = "";

    protected LicenseActivationTool() 
    {
    }
    
    public LicenseActivationTool(String[] args) {
		verbose = true;
		// Banner lines, printed before any argument is examined, so even a bad command shows them.
		System.out.println(decodedStrings[102]);
		System.out.println(decodedStrings[101]);
		System.out.println(decodedStrings[99]);
		System.out.println();

		parseArguments(args);
		switch(mode) {
		case modeStatus:
			showLicenseStatus();
			break;
		case modeSystemInfo:
			printSystemInfo();
			break;
		case modeActivate:
			// activateFromFile and removeStoredLicense return 0 or 1, and that value becomes the
			// process exit status; System.exit does not return, so the break is never reached.
			System.exit(activateFromFile(filePath));
			break;
		case modeRemove:
			System.exit(removeStoredLicense());
			break;
		default:
			// Reached when parseArguments matched no command and mode is still modeDefault: an
			// error line, then the usage text, then exit status 1.
			System.err.println(decodedStrings[100]);
			printUsage();
			System.exit(1);
		}
	}

    public static final void main(String[] args) {
    	new LicenseActivationTool(args);
    }
    
	/**
	 * Sets mode, and for activation filePath and forceOverwrite, by comparing the lowercased first
	 * argument with fixed table entries. Unless ProcessingException.debugMode is set, each matched
	 * command returns at once; in debug mode the later comparisons still run and can overwrite
	 * mode.
	 */
	private void parseArguments(String[] args) {
		boolean debugMode = ProcessingException.debugMode;
		
		// With no arguments the tool shows the license status.
		if (args.length == 0) {
			// no arguments? default = print license status
			mode = modeStatus;
			return;
		}
		// check argument 0 ...
		String arg0 = args[0].toLowerCase();
			// Either of two entries selects status mode; extra arguments only produce a warning
			// and are ignored.
			if (arg0.equals(decodedStrings[11]) || arg0.equals(decodedStrings[4])) {
				if (args.length > 1) {
					System.err.println(decodedStrings[2]);
				}
				mode = modeStatus;
				if (!debugMode) {
					return;
				}
			}

			if (arg0.equals(decodedStrings[8])) {
				mode = modeActivate;
				// Activation needs the file path as the second argument; without it the process
				// exits with status 1 before filePath is set.
				if (args.length < 2) {
					System.err.println(decodedStrings[10]);
					printUsage();
					System.exit(1);
				}
				// With three or more arguments a warning naming the file is printed, and the third
				// argument, compared exactly and without lowercasing, can set forceOverwrite.
				if (args.length > 2) {
					System.err.println(decodedStrings[3] + args[1] + decodedStrings[7]);
					if (args[2].equals(decodedStrings[5])) {
						forceOverwrite = true;
					}
				}
				filePath = args[1];
				if (!debugMode) {
					return;
				}
			}

			if (arg0.equals(decodedStrings[1])) {
				mode = modeRemove;
				// For remove, a lone argument returns at once, while extra arguments print a
				// warning and then fall through to the debug check.
				if (args.length > 1) {
					System.err.println(decodedStrings[9]);
				} else {
					return;
				}
				if (!debugMode) {
					return;
				}
			}
		
		// Matched without regard to case; any extra arguments are reported but the mode is still
		// set.
		if (arg0.equalsIgnoreCase(decodedStrings[6])) {
			if (args.length > 1) {
				System.err.println(decodedStrings[0]);
			};
			mode = modeSystemInfo;
		}

	};
	
	// lazily resolved class whose package selects the preferences node
	static Class cachedPrefsClass;

	/**
	 * Serializes the properties in the standard properties text format under the header comment
	 * from entry 98, and stores the bytes as one byte-array value under the key from entry 11.
	 * Preferences caps the encoded length of a value, so an oversized license raises
	 * IllegalArgumentException here.
	 */
	static void saveToPreferences(Properties licenseValues,Preferences preferences ) throws IOException, BackingStoreException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		licenseValues.store(baos, decodedStrings[98]); 
		preferences.putByteArray(decodedStrings[11], baos.toByteArray());
		// flush pushes the change to the backing store, so the read-back in activateFromFile sees
		// the persisted value.
		preferences.flush();
	}

	static Properties loadFromPreferences(Preferences preferences)
		throws IOException 
	{
		// A missing key returns the empty default, and loading an empty stream yields empty
		// Properties, so a node with no stored license gives an empty result rather than an error.
		byte[] bytesFromPrefs = preferences.getByteArray(decodedStrings[11], new byte[0] );
		if (bytesFromPrefs.length == 0) {
		}
		Properties updatedProps = new Properties();
		updatedProps.load(new ByteArrayInputStream(bytesFromPrefs));
		return updatedProps;
	}

	/**
	 * Returns 0 when the license was stored or the user declined, and 1 on any failure. The steps
	 * run in order: open the file, parse it, validate it, check its scope, confirm, store in
	 * Preferences, then write a file if needed.
	 */
	protected int activateFromFile(String filePath) {
		LicenseManager lm = new LicenseManager(new ProductInfo());
		LicenseData ld = new LicenseData();
		
		Properties updateProperties;
		File updateFile = new File(filePath); 
		FileInputStream fis;
		try {
			// A missing or unreadable file ends the method here with 1, before any parsing.
			fis = new FileInputStream(updateFile);
			updateProperties = null;
		} catch (FileNotFoundException e1) {
			if(verbose) {
			System.err.println(decodedStrings[83]);
			System.err.println(decodedStrings[84] + updateFile + decodedStrings[55]);
			System.err.println(decodedStrings[48] + e1.getMessage());
			}
			return 1;
		}

		if(verbose) {
		System.out.println(decodedStrings[50]);
		System.out.println(decodedStrings[77]);
		}
		try {
			updateProperties = new Properties();
			// Both the Properties parse and LicenseData.load run under one catch, so any failure
			// in either, even an unchecked one, returns 1.
			updateProperties.load(fis);
			ld.load(updateProperties);
			if (verbose) {
				ld.dump();
			}
		} catch (Exception e) {
			if(verbose) {
			System.err.println(decodedStrings[95] +filePath + decodedStrings[7]);
			System.err.println(decodedStrings[26] + e.getLocalizedMessage());
			}
			return 1;
		}
		// Boolean.getBoolean reads a system property and is true only when its value equals
		// "true", ignoring case; only then is validation skipped.
		if (!Boolean.getBoolean(decodedStrings[66])) {
			try {
				// Each kind of validation failure prints its own extra detail (timestamp, suffix,
				// or level and processors) when verbose, and returns 1.
				lm.validateLicense(ld);
			} catch (LocatedException e) {
				if(verbose) {
				System.err.println();
				System.err.println(decodedStrings[30]);
				System.err.println(e.getMessage());
				}
				return 1;
			} catch (TimestampException e) {
				if(verbose) {
				System.err.println();
				System.err.println(decodedStrings[30]);
				System.err.println(e.getMessage());
				System.err.println(decodedStrings[56] +e.getTimestamp());
				}
				return 1;
			} catch (ExpiryException e) {
				if(verbose) {
				System.err.println();
				System.err.println(decodedStrings[30]);
				System.err.println(e.getMessage());
				System.err.println(decodedStrings[93]+e.getTimestamp());
				}
				return 1;
			} catch (SuffixedException e) {
				if(verbose) {
				System.err.println();
				System.err.println(decodedStrings[30]);
				System.err.println(decodedStrings[65]+e.buildMessage()+decodedStrings[62]+e.getSuffix());
				}
				return 1;
			} catch (ProcessorException e) {
				if(verbose) {
				System.err.println();
				System.err.println(decodedStrings[30]);
				System.err.println(decodedStrings[73]+e.getLevel()+decodedStrings[78]+e.getProcessors());
				}
				return 1;
			} catch (CodecException e) {
				if(verbose) {
				System.out.println(decodedStrings[81]);
				}
				return 1;
			}
		}
		// Only the two scope values are accepted, so one of the branches that pick a Preferences
		// node below always runs. A null scope would throw NullPointerException here.
		if (!ld.getScope().equals(systemScopeKey) && !ld.getScope().equals(userScopeKey)) {
			if(verbose) {
			System.err.println();
			System.err.println(decodedStrings[51]);
			System.err.println(decodedStrings[47]);
			System.err.println(decodedStrings[71]);
			}
			return 1;
		}

		if(verbose) {
		System.out.println(decodedStrings[85]);
		System.out.println(decodedStrings[87]);
		System.out.println(decodedStrings[91] + System.getProperty(decodedStrings[89]));

		String localHost;
		try {
			// Used for display only; if the host name cannot be resolved, a fixed text from entry
			// 76 is shown instead.
			localHost = InetAddress.getLocalHost().getHostName();        			
		} catch (UnknownHostException e) {
			localHost = decodedStrings[76];
		}
		System.out.println(decodedStrings[80] + localHost);
		System.out.println(decodedStrings[54]);
		System.out.println(decodedStrings[53]);
		}
		if (askConfirmation()) {
			Preferences prefs;
			try {
				prefs = null;
				// Both nodes come from the package of the class named by entry 29, resolved once
				// and kept in cachedPrefsClass for the later calls.
				if (ld.getScope().equals(systemScopeKey)) {
					prefs = Preferences.systemNodeForPackage(cachedPrefsClass != null ? cachedPrefsClass : (cachedPrefsClass = classForName(decodedStrings[29])));
				}
				else if (ld.getScope().equals(userScopeKey)) {
					prefs = Preferences.userNodeForPackage(cachedPrefsClass != null ? cachedPrefsClass : (cachedPrefsClass = classForName(decodedStrings[29])));
				};
				saveToPreferences(updateProperties, prefs);

				// The stored data is synced and read back, and the result must equal the source
				// properties exactly, entry by entry.
				prefs.sync();
				Properties prefsProperties = loadFromPreferences(prefs);

				// check that what we wrote could be loaded back out again...
				if (!prefsProperties.equals(updateProperties)) {
					// A mismatch is raised as an exception so that it takes the same file-based
					// fallback as a storage failure.
					throw new Exception(decodedStrings[63]);
				}
			} catch (Exception e) {
				// The fallback: the same properties are written as a file named by entry 32, in a
				// directory that depends on the scope.
				if(verbose) {
				System.out.println();
				System.out.println(decodedStrings[59]);
				System.out.println(decodedStrings[90]);
				System.out.println(decodedStrings[58]);
				System.out.println(decodedStrings[64]);
				System.out.println(decodedStrings[61]);

				System.err.println(decodedStrings[26] +e.getMessage());
				System.out.println(decodedStrings[74]);
				}	
				if (ld.getScope().equals(systemScopeKey)) {
					// For system scope, the file goes next to the code source of this class, for
					// example the directory that holds the jar.
					URL fileLocation = this.getClass().getProtectionDomain().getCodeSource().getLocation();
					
					String decodedPath;
					try {
						// The code-source URL path is percent-encoded, so "/opt/my%20app/tool.jar"
						// becomes "/opt/my app/tool.jar" and its parent "/opt/my app" is used.
						decodedPath = URLDecoder.decode(fileLocation.getPath(),decodedStrings[34]);
					} catch (UnsupportedEncodingException e1) {
						if(verbose) {
						System.err.println();
						System.err.println(decodedStrings[51]);
						System.err.println(decodedStrings[60]);
						}
						return 1;
					}
					
					File jarDirectory = new File(decodedPath).getParentFile();
					File saveFile = new File(jarDirectory, decodedStrings[32]);
					
					try {
						// The directory must be writable; otherwise, or if the check throws
						// SecurityException, the method returns 1 without trying to write.
						if (!jarDirectory.canWrite()) {
							if(verbose) {
							System.err.println();
							System.err.println(decodedStrings[51]);
							System.err.println(decodedStrings[52] + jarDirectory.getAbsolutePath());
							System.err.println(decodedStrings[57]);
							}
							return 1;
						}
					} catch (SecurityException e1) {
						if(verbose) {
						System.err.println();
						System.err.println(decodedStrings[51]);
						System.err.println(decodedStrings[94]);
						System.err.println(decodedStrings[69]);
						e1.printStackTrace();
						}
						return 1;
					}
					
					try {
						// Creating the stream replaces any existing file of that name.
						FileOutputStream fos = new FileOutputStream(saveFile);
						updateProperties.store(fos, decodedStrings[68]);
						if(verbose) {
						System.out.println();
						System.out.println(decodedStrings[59]);
						System.out.println(decodedStrings[72]);
						System.out.println(decodedStrings[86] + saveFile.getAbsolutePath());
						System.out.println();
						}
					} catch (FileNotFoundException e1) {
						if(verbose) {
						System.err.println();
						System.err.println(decodedStrings[51]);
						System.err.println(decodedStrings[75] + saveFile.getAbsolutePath());
						System.err.println(decodedStrings[92] + e1.getMessage());
						}
						return 1;
					} catch (IOException e1) {
						if(verbose) {
						System.err.println();
						System.err.println(decodedStrings[51]);
						System.err.println(decodedStrings[94]);
						System.err.println(decodedStrings[69]);
						e1.printStackTrace();
						}
						return 1;
					}
				}
				else if (ld.getScope().equals(userScopeKey)) {
					// For user scope, the target directory is taken from the system property named
					// by entry 31.
					File userLicenseDir = new File(System.getProperty(decodedStrings[31]));
					File saveFile = new File(userLicenseDir, decodedStrings[32]);

					try {
						if (!userLicenseDir.canWrite()) {
							if(verbose) {
							System.err.println();
							System.err.println(decodedStrings[51]);
							System.err.println(decodedStrings[82] + userLicenseDir.getAbsolutePath());
							System.err.println(decodedStrings[88]);
							}
							return 1;
						}
					} catch (SecurityException e1) {
						if(verbose) {
						System.err.println();
						System.err.println(decodedStrings[51]);
						System.err.println(decodedStrings[94]);
						System.err.println(decodedStrings[69]);
						e1.printStackTrace();
						}
						return 1;
					}

					try {
						FileOutputStream fos = new FileOutputStream(saveFile);
						updateProperties.store(fos, decodedStrings[79]);
						if(verbose) {
						System.out.println();
						System.out.println(decodedStrings[59]);
						System.out.println(decodedStrings[70]);
						System.out.println(decodedStrings[67] + saveFile.getAbsolutePath());
						}
					} catch (FileNotFoundException e1) {
						if(verbose) {
						System.err.println();
						System.err.println(decodedStrings[51]);
						System.err.println(decodedStrings[75] + saveFile.getAbsolutePath());
						System.err.println(decodedStrings[92] + e1.getMessage());
						}
						return 1;
					} catch (IOException e1) {
						if(verbose) {
						System.err.println();
						System.err.println(decodedStrings[51]);
						System.err.println(decodedStrings[49]);
						System.err.println(decodedStrings[69]);
						}
						return 1;
					}
				};
				// The file fallback succeeded, so the activation still counts as done.
				return 0;
			}
		} else {
			// A declined confirmation is not an error and exits with 0.
			return 0;
		}
		// Reached only when storing in Preferences and the read-back both succeeded.
		return 0;
	}

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, keeping the cause. Being an Error,
	 * it is not caught by the catch (Exception) blocks around its callers.
	 */
	static Class classForName(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException cnfe) {
				NoClassDefFoundError ncdfe = new NoClassDefFoundError();
				ncdfe.initCause(cnfe);
				throw ncdfe;
			}
		}
	
	/**
	 * The two accepted values of LicenseData.getScope(), built by PackedText.toString() from the
	 * packed longs; user scope selects userNodeForPackage and system scope selects
	 * systemNodeForPackage.
	 */
	private static final String userScopeKey = new PackedText(new long[]{2551105885398955841L, -4039793909395932898L, -5818570006355729344L}).toString();
	private static final String systemScopeKey = new PackedText(new long[]{-6242285263278214240L, 2664245870371258693L}).toString();


	/**
	 * After confirmation, removes the stored license key from the user and then the system
	 * Preferences node and deletes both fallback files. It returns 1 only when the Preferences
	 * step throws; a declined confirmation returns 0.
	 */
	protected int removeStoredLicense() {
		if(verbose) {
		System.out.println(decodedStrings[35]);
		}

		if (askConfirmation()) {
			try {
				// nodeExists checks the absolute path in entry 28, while the node edited comes
				// from the package of the class in entry 29; the check guards the edit only when
				// both name the same node.
				if (Preferences.userRoot().nodeExists(decodedStrings[28])){                  
					Preferences prefs = Preferences.userNodeForPackage(cachedPrefsClass != null ? cachedPrefsClass : (cachedPrefsClass = classForName(decodedStrings[29])));
					// The number of keys is compared before and after removal, so the message is
					// printed only when the key was actually present.
					int keysCount = prefs.keys().length;
					prefs.remove(decodedStrings[11]);
					prefs.flush();
					int keysNew = prefs.keys().length;

					if (keysCount != keysNew) {
						if(verbose) {
						System.out.println(decodedStrings[33]);
						}
					};
				}; // end of if user-scope key exists

				// The system node gets the same treatment; access to the system root can throw,
				// and that goes to the outer handler and returns 1.
				if (Preferences.systemRoot().nodeExists(decodedStrings[28])){                  
					Preferences prefs = Preferences.systemNodeForPackage(cachedPrefsClass != null ? cachedPrefsClass : (cachedPrefsClass = classForName(decodedStrings[29])));
					int keysCount = prefs.keys().length;
					prefs.remove(decodedStrings[11]);
					prefs.flush();
					int keysNew = prefs.keys().length;

					if (keysCount != keysNew) {
						if(verbose) {
						System.out.println(decodedStrings[25]);
						}
					};
				}; // end of if system-scope key exists

				// File deletion is best effort. delete() results are ignored and any exception is
				// swallowed, so a leftover file does not change the return value.
				try {
					File userLicenseDir = new File(System.getProperty(decodedStrings[31]));
					File userFile = new File(userLicenseDir, decodedStrings[32]);
					userFile.delete();

					// Remove from local directory
					URL fileLocation = this.getClass().getProtectionDomain().getCodeSource().getLocation();

					String decodedPath = null;
					try {
						decodedPath = URLDecoder.decode(fileLocation.getPath(),decodedStrings[34]);                          
					} catch (UnsupportedEncodingException e1) {
					}

					File jarDirectory = new File(decodedPath).getParentFile();
					File saveFile = new File(jarDirectory, decodedStrings[32]);
					saveFile.delete();
				}
				catch (Exception e) {
				};
			} catch (Exception e) {
				if(verbose) {
				System.err.println();
				System.err.println(decodedStrings[30]);
				System.err.println(decodedStrings[27]);
				System.err.println(decodedStrings[26] + e.getMessage());
				}
				return 1;
			}

		};
		return 0;
	} 

	/**
	 * Returns true without asking when the system property named by entry 44 is "true". Otherwise
	 * it prompts until the lowercased reply equals entry 43 or entry 42, and returns true only for
	 * entry 43.
	 */
	private boolean askConfirmation() {
		boolean debugMode = ProcessingException.debugMode;

		if (Boolean.getBoolean(decodedStrings[44])) {
			// skip questions
			return true;
		}
		System.out.print(decodedStrings[45]);
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		String answer = "";
		while(true) {
			try {
				answer = stdin.readLine();
			} catch (IOException e1) {
				// A read failure counts as a refusal.
				System.err.println(decodedStrings[46]);
				return false;
			}
			if (answer.toLowerCase().equals(decodedStrings[43]) | answer.toLowerCase().equals(decodedStrings[42])) {
				break;
			} else {
				System.out.println(decodedStrings[41]);
				System.out.print(decodedStrings[45]);
				// In debug mode a single unrecognized reply ends the loop, and the final
				// comparison then returns false.
				if (debugMode) {
					break;
				}
			}
		}
		return answer.toLowerCase().equals(decodedStrings[43]);
	}

	/**
	 * Prints the five usage lines followed by a blank line; it is used by the constructor and by
	 * parseArguments on a missing activation file.
	 */
	private void printUsage() {
		System.out.println(decodedStrings[38]);
		System.out.println(decodedStrings[37]);
		System.out.println(decodedStrings[36]);
		System.out.println(decodedStrings[40]);
		System.out.println(decodedStrings[39]);
		System.out.println();
	}

	/**
	 * Prints the header, then asks LicenseManager.releaseLicense for the status.
	 * UnspecifiedException prints its message and exits with 0, and CodecException exits with 1;
	 * if releaseLicense does not throw, the method simply returns.
	 */
	protected void showLicenseStatus() {
		System.out.println(decodedStrings[97]);
		System.out.println();
		System.out.println(decodedStrings[12]);
		String endDate = "";
		// endDate is never null here, so the fallback text in entry 15 is not used.
		System.out.println(decodedStrings[20]+ (endDate != null ? endDate : decodedStrings[15]));
		System.out.println();
		LicenseManager lm = new LicenseManager(new ProductInfo());
		try {
			lm.releaseLicense();
		} catch (UnspecifiedException e) {
			System.out.println();
			System.out.println(e.getMessage());
			System.exit(0);
		} catch (CodecException e) {
			System.err.println();
			System.err.println(decodedStrings[96]);
			System.err.println(e.getMessage());
			System.exit(1);
		};
	}

	private void printSystemInfo() {
		System.out.println(decodedStrings[12]);
		String endDate = "";
		System.out.println(decodedStrings[20] + (endDate != null ? endDate : decodedStrings[15]));
		// Each line prints a label followed by a JVM system property; a property that is not set
		// prints as "null".
		System.out.println(decodedStrings[16] + System.getProperty(decodedStrings[24]));
		System.out.println(decodedStrings[19] + System.getProperty(decodedStrings[21]));
		System.out.println(decodedStrings[13] + System.getProperty(decodedStrings[14]));
		System.out.println(decodedStrings[22] + System.getProperty(decodedStrings[17]));
		try {
			// The class names show which JAXP implementations the factory lookup chose. Throwable
			// is caught because configuration failures are Errors, so one failing factory only
			// prints a stack trace and does not stop the report.
			TransformerFactory tf = TransformerFactory.newInstance();
			System.out.println(decodedStrings[23]+tf.getClass().getName());
		} catch (Throwable t) {
			t.printStackTrace();
		}
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			System.out.println(decodedStrings[18]+spf.getClass().getName());
		} catch (Throwable t) {
			t.printStackTrace();
		}

	}

	/**
	 * Callers address this table by fixed index, with 102 the highest used, so entries must keep
	 * their positions; inserting or removing one shifts every later message and key.
	 */
	private static final String[] encodedStrings = {
			/*  0 */decodedEmptyValue,
			/*  1 */decodedEmptyValue,
			/*  2 */decodedEmptyValue,
			/*  3 */decodedEmptyValue,
			/*  4 */decodedEmptyValue,
			/*  5 */decodedEmptyValue,
			/*  6 */decodedEmptyValue,
			/*  7 */decodedEmptyValue,
			/*  8 */decodedEmptyValue,
			/*  9 */decodedEmptyValue,
			/* 10 */decodedEmptyValue,
			/* 11 */decodedEmptyValue,
			/* 12 */decodedEmptyValue,
			/* 13 */decodedEmptyValue,
			/* 14 */decodedEmptyValue,
			/* 15 */decodedEmptyValue,
			/* 16 */decodedEmptyValue,
			/* 17 */decodedEmptyValue,
			/* 18 */decodedEmptyValue,
			/* 19 */decodedEmptyValue,
			/* 20 */decodedEmptyValue,
			/* 21 */decodedEmptyValue,
			/* 22 */decodedEmptyValue,
			/* 23 */decodedEmptyValue,
			/* 24 */decodedEmptyValue,
			/* 25 */decodedEmptyValue,
			/* 26 */decodedEmptyValue,
			/* 27 */decodedEmptyValue,
			/* 28 */decodedEmptyValue,
			/* 29 */decodedEmptyValue,
			/* 30 */decodedEmptyValue,
			/* 31 */decodedEmptyValue,
			/* 32 */decodedEmptyValue,
			/* 33 */decodedEmptyValue,
			/* 34 */decodedEmptyValue,
			/* 35 */decodedEmptyValue,
			/* 36 */decodedEmptyValue,
			/* 37 */decodedEmptyValue,
			/* 38 */decodedEmptyValue,
			/* 39 */decodedEmptyValue,
			/* 40 */decodedEmptyValue,
			/* 41 */decodedEmptyValue,
			/* 42 */decodedEmptyValue,
			/* 43 */decodedEmptyValue,
			/* 44 */decodedEmptyValue,
			/* 45 */decodedEmptyValue,
			/* 46 */decodedEmptyValue,
			/* 47 */decodedEmptyValue,
			/* 48 */decodedEmptyValue,
			/* 49 */decodedEmptyValue,
			/* 50 */decodedEmptyValue,
			/* 51 */decodedEmptyValue,
			/* 52 */decodedEmptyValue,
			/* 53 */decodedEmptyValue,
			/* 54 */decodedEmptyValue,
			/* 55 */decodedEmptyValue,
			/* 56 */decodedEmptyValue,
			/* 57 */decodedEmptyValue,
			/* 58 */decodedEmptyValue,
			/* 59 */decodedEmptyValue,
			/* 60 */decodedEmptyValue,
			/* 61 */decodedEmptyValue,
			/* 62 */decodedEmptyValue,
			/* 63 */decodedEmptyValue,
			/* 64 */decodedEmptyValue,
			/* 65 */decodedEmptyValue,
			/* 66 */decodedEmptyValue,
			/* 67 */decodedEmptyValue,
			/* 68 */decodedEmptyValue,
			/* 69 */decodedEmptyValue,
			/* 70 */decodedEmptyValue,
			/* 71 */decodedEmptyValue,
			/* 72 */decodedEmptyValue,
			/* 73 */decodedEmptyValue,
			/* 74 */decodedEmptyValue,
			/* 75 */decodedEmptyValue,
			/* 76 */decodedEmptyValue,
			/* 77 */decodedEmptyValue,
			/* 78 */decodedEmptyValue,
			/* 79 */decodedEmptyValue,
			/* 80 */decodedEmptyValue,
			/* 81 */decodedEmptyValue,
			/* 82 */decodedEmptyValue,
			/* 83 */decodedEmptyValue,
			/* 84 */decodedEmptyValue,
			/* 85 */decodedEmptyValue,
			/* 86 */decodedEmptyValue,
			/* 87 */decodedEmptyValue,
			/* 88 */decodedEmptyValue,
			/* 89 */decodedEmptyValue,
			/* 90 */decodedEmptyValue,
			/* 91 */decodedEmptyValue,
			/* 92 */decodedEmptyValue,
			/* 93 */decodedEmptyValue,
			/* 94 */decodedEmptyValue,
			/* 95 */decodedEmptyValue, 
			/* 96 */decodedEmptyValue, 
			/* 97 */decodedEmptyValue, 
			/* 98 */decodedEmptyValue, 
			/* 99 */decodedEmptyValue, 
			/* 100 */decodedEmptyValue, 
			/* 101 */decodedEmptyValue, 
			/* 102 */decodedEmptyValue, 
	};

	/**
	 * This must stay after encodedStrings, because static initializers run in textual order and
	 * the loop below reads encodedStrings.length.
	 */
	private static final String[] decodedStrings = new String[encodedStrings.length];

	static {
		for (int c = 0; c < encodedStrings.length; c++) {
			// Every entry passes through maskChars and then unmaskToString, the same pair used for
			// emptyText.
			decodedStrings[c] = unmaskToString(maskChars(encodedStrings[c]));
		}
	}

	/**
	 * Works on a fresh copy of the characters, which toCharArray returns, and alters the character
	 * only when the string has length 1.
	 */
	private static char[] maskChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
		       chars[0] = (char) (chars[0]^0x10);
		}
		return chars;
	}

	private static String unmaskToString(char[] c) {
		int i = 0;
		for (int len = c.length; i < len; ++i) {
			// Each character is XORed with one of five keys chosen by its position modulo 5, so
			// position 5 reuses the key of position 0. The array is changed in place.
			c[i] = (char) (c[i]^(i%5 == 0 ? 0x46 : i%5 == 1 ? 0x73 : i%5 == 2 ? 0x10 : i%5 == 3 ? 0x62 : 0x10));
		}
		// Interning makes equal results share one String instance.
		return new String(c).intern();
	}

}
