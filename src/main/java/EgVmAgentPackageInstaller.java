/*
 * Installs a downloaded zip upgrade package into a VM agent install directory from the command
 * line. main marks an upgrade as running in the manager ini file. installThePackage then checks
 * the archive, stops the agent service, extracts each entry under the install directory, records
 * the package ID, restarts the agent and clears the running mark. Extraction can be steered by a
 * helper class shipped inside the package and loaded by reflection; without one, built-in pre- and
 * post-processing back up egvmagent.jar and merge entries of the previous jar into the new one. A
 * single isUpgradeSuccessful flag carries the outcome: it is set false by any failing step, and
 * every message goes to an upgrade log that rolls over at one million bytes.
 */
import com.eg.EgManagerObject;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * One instance handles one package; installThePackage drives the other methods in a fixed order
 * and they share the path fields and flags below.
 */
public class EgVmAgentPackageInstaller
{
    String  eGVmInstallDir = "";
    String  absolutePathOfPackage = "";
    String  upgradePackID = "";
    /**
     * Built in the constructor as <installDir>logs<sep>VmAutoUpgradelog.log;
     * writeToVmAgentAutoUpgradeLog appends to it.
     */
    String  egVmAgentAutoUpgradeOut = "";
    /**
     * Built in the constructor as <installDir>logs<sep>error_log; logToErrorFile appends to it.
     */
    String  s_errorlog = "";

    /**
     * Each of the three zip passes (corruption check, helper search, extraction) reopens this file
     * from the start.
     */
    private File    VMAgentPackage = null;
    /**
     * Starts true and is only ever set false, by stopVMAgent, startVmAgent or an extraction error;
     * installThePackage returns it.
     */
    private boolean isUpgradeSuccessful = true;
    /**
     * Cleared when an entry fails to write, so the package file is kept on disk instead of being
     * deleted after extraction.
     */
    private boolean deletePackage  = true;
    private String  fileSeparator = System.getProperty("file.separator");
    private boolean useHelper = true;
    /**
     * Assigned only when the helper class from the package loads and constructs; extractAllFiles
     * calls it only while its local found flag is still true.
     */
    private UpgradeHelper upgradeHelper = null;
    /**
     * Selects which entries of the previous egvmagent.jar updateEgAgentJar carries over; it is
     * false as initialised.
     */
    private boolean isItAFullPackage = false;

    public static void main(String[] args)
    {
		String  absolutePathOfPackage = "";
        String  eGVmInstallDir = "";
        String  upgradePackID = "";
		// Values are read from args[1], args[3] and args[5]; the flag words at the even positions
		// are not checked, so the order must be package path, install dir, then package ID.
		if((args == null) || (args.length < 6))
		{
			System.out.println("Usage : EgVmAgentPackageInstaller -absolutePathOfPackage <path Of upgrade package > -eGVminstallDir <eGVmAgentInstallDir>");
		}
		else
		{
			absolutePathOfPackage = args[(Integer.parseInt("1"))];
			eGVmInstallDir = args[(Integer.parseInt("3"))];
            upgradePackID = args[(Integer.parseInt("5"))];
            // Prefers eg_manager.ini and falls back to eg_managersetup.ini when it is missing;
            // updateManagerIni and updateThreadStatus choose the file the same way.
            String iniFile = eGVmInstallDir + "/lib/eg_manager.ini";
            File tmpIniFile = new File(iniFile);
            if(!tmpIniFile.exists())
                iniFile = eGVmInstallDir + "/lib/eg_managersetup.ini";
            Properties properties = EgManagerObject.loadEgManagerIniFile(iniFile);
            // Marks the upgrade as running before any work; installThePackage sets it back to
            // false through updateThreadStatus on each of its return paths.
            properties.put("UpgradeThreadStarted" , "true");
            EgManagerObject.storeEgManagerIniFile (properties , iniFile);
            properties = null;

            EgVmAgentPackageInstaller ec = new EgVmAgentPackageInstaller(absolutePathOfPackage , eGVmInstallDir , upgradePackID);
            // A false result covers a corrupt package, a failed stop, an extraction error or a
            // failed restart; it is recorded in both the upgrade log and the error log.
            if(!ec.installThePackage())
            {
                ec.writeToVmAgentAutoUpgradeLog("INFO " , "EgVmAgentPackageInstaller : Installation failed" , "");
                ec.logToErrorFile("ERROR" , "EgVmAgentPackageInstaller" , "Installation Failed");
            }
		}
	}

    public EgVmAgentPackageInstaller(String absolutePathOfPackage , String eGVmInstallDir , String upgradePackID)
	{
		this.absolutePathOfPackage = absolutePathOfPackage;
		this.eGVmInstallDir = eGVmInstallDir;
        this.upgradePackID = upgradePackID;
        VMAgentPackage = new File(this.absolutePathOfPackage);
        // Appends a separator so later concatenations such as eGVmInstallDir + "logs" form valid
        // paths; for example C:\egvm becomes C:\egvm\ on Windows.
        if (!eGVmInstallDir.endsWith(fileSeparator)) {
			this.eGVmInstallDir += fileSeparator;
		}
        egVmAgentAutoUpgradeOut = this.eGVmInstallDir + "logs" + fileSeparator
                                + "VmAutoUpgradelog.log";
        s_errorlog = this.eGVmInstallDir + "logs" + fileSeparator + "error_log";
	}

    /**
    * Method installThePackage
    * This is the heart of this class. It calls other methods to do installation.
    */
	public boolean installThePackage()
	{
        writeToVmAgentAutoUpgradeLog("" ,"" ,"==============================================================================");
        writeToVmAgentAutoUpgradeLog("" ,"" ," VM Agent Auto Upgrade " + new Date());
        writeToVmAgentAutoUpgradeLog("" ,"" ,"==============================================================================");

        // Checked before the service is stopped, so a bad download leaves the running agent
        // untouched.
        if(isPackageCorrupted())
        {
            updateThreadStatus();
            return false;
        }

        writeToVmAgentAutoUpgradeLog("" , "" , "************* Installation Process started  ***************");

        // The agent is stopped before any file is replaced; if the stop fails, nothing is
        // extracted.
        if(!stopVMAgent())
        {
            writeToVmAgentAutoUpgradeLog("ERROR" , "EgVmAgentPackageInstaller:installThePackage()" , "Could not stop the Vm agent. Can't upgrade Vm agent");
            logToErrorFile("ERROR" , "EgVmAgentPackageInstaller" , "Could not stop the Vm agent. Can't upgrade Vm agent");
            updateThreadStatus();
            return false;
        }

		// Its return value is ignored; the outcome is read from isUpgradeSuccessful, which this
		// step shares with the stop and start steps.
		extractAllFiles();
        // LastUpgradedID is written only when every step so far succeeded, so a partial install is
        // not recorded under this package ID.
        if(isUpgradeSuccessful)
            updateManagerIni();
        // The agent is restarted even after extraction errors; a failed start also clears
        // isUpgradeSuccessful.
        startVmAgent();
        updateThreadStatus();
		return isUpgradeSuccessful;
	}

    /**
    * Method isPackageCorrupted
    * Returns true if the package is corrupted
    */
    private boolean isPackageCorrupted()
    {
        writeToVmAgentAutoUpgradeLog("" ,"" ,"Checking the downloaded package");

        // File.length returns 0 for a file that does not exist, so a missing package path is also
        // reported as corrupt here.
        if (VMAgentPackage.length() == 0) {
            writeToVmAgentAutoUpgradeLog("" ,"" ,"Package size is 0 bytes. Can't install");
            return true;
        }

        try {
           ZipEntry zipEntry;
           FileInputStream fis = new FileInputStream(VMAgentPackage);
           ZipInputStream zis = new ZipInputStream (fis);
           // Stepping through every entry makes the stream read the whole archive, so malformed or
           // truncated data surfaces as an IOException in the catch below.
           while ((zipEntry = zis.getNextEntry()) != null) {
           }
           zis.closeEntry();
           zis.close();
           fis.close();
        }
        catch (IOException e) {
            writeToVmAgentAutoUpgradeLog("" ,"" ,"Package is corrupt  " + e.toString());
            return true;
        }
        writeToVmAgentAutoUpgradeLog("" ,"" ,"Package is not corrupt");

        return false;
    }

    /**
    * Method extractAllFiles
    * Extracts the files which are inside the downloaded package and install them
    * in the VMManager Install directory.
    */
	private boolean extractAllFiles()
	{
        writeToVmAgentAutoUpgradeLog("" ,"" ,"Installing the package " + VMAgentPackage);

        String fileName = VMAgentPackage.getName();
        // Drops the last four characters: a package named Upgrade42.zip yields the helper name
        // Upgrade42, and the archive is searched for the entry Upgrade42.class.
        String helperClassName = fileName.substring(0 , fileName.length() - 4);
        boolean found = extractHelperClass(helperClassName);

        if(found) {
            try {
                // The helper's class file was just written into eGVmInstallDir, the directory
                // given to this loader. The helper needs a public constructor taking that
                // directory as a String, and the new object must be an UpgradeHelper.
                EgClassLoader classloader = new EgClassLoader(eGVmInstallDir);
                Class cls = classloader.loadClass(helperClassName);
                Class args[] = { Class.forName("java.lang.String") };
                Constructor co = cls.getConstructor(args);
                Object[] params = {eGVmInstallDir};
                upgradeHelper = (UpgradeHelper)co.newInstance(params);

                System.out.println("EgClassLoader has successfully loaded " + helperClassName + ".class");
            }
            catch( ClassNotFoundException e )
            {
                // Any failure to load, construct or cast the helper clears found, so extraction
                // falls back to the built-in preProcessing and postProcessing.
                logToErrorFile("ERROR" , "EgVmAgentPackageInstaller:extractAllFiles()" , e.toString());
                found = false;
            }
            catch( InstantiationException e )
            {
                logToErrorFile("ERROR" , "EgVmAgentPackageInstaller:extractAllFiles()" , e.toString());
                found = false;
            }
            catch(  ClassCastException e )
            {
                logToErrorFile("ERROR" , "EgVmAgentPackageInstaller:extractAllFiles()" , e.toString());
                found = false;
            }
            catch(Exception e)
            {
                logToErrorFile("ERROR" , "EgVmAgentPackageInstaller:extractAllFiles()" , e.toString());
                found = false;
            }
        }

        // Second pass over the package; preInstallProcessing runs once before the first entry and
        // postInstallProcessing once after the last.
        try {
            ZipEntry zipEntry;
            FileInputStream fis = new FileInputStream(VMAgentPackage);
            ZipInputStream zis = new ZipInputStream (fis);
			if(found) {
				upgradeHelper.preInstallProcessing();
			}
            while ((zipEntry = zis.getNextEntry()) != null) {
                writeToVmAgentAutoUpgradeLog("" ,"" ,"--------------------");
                // Backslash-separated entry names are converted to the local separator before
                // being joined with the install directory.
                String extractFileName = recreateFileName(zipEntry.getName());
                String tmpfilePathname = eGVmInstallDir + extractFileName;
                writeToVmAgentAutoUpgradeLog("" ,"" ,tmpfilePathname);
                // Canonical paths resolve .. segments, so an entry whose target lands outside the
                // install directory is skipped and the run is marked failed. The appended
                // separator keeps a sibling such as C:\egvm2 from matching C:\egvm.
                if(!new File(tmpfilePathname).getCanonicalPath().startsWith(new File(eGVmInstallDir).getCanonicalPath() + fileSeparator)) {
                    isUpgradeSuccessful = false;
                    writeToVmAgentAutoUpgradeLog("ERROR" , "EgVmAgentPackageInstaller:extractAllFiles()" , tmpfilePathname + " is outside the install directory; not installed");
                    continue;
                }
                // The manifest entry is never written to disk, and neither processing hook runs
                // for it.
                if(extractFileName.equalsIgnoreCase("eGVmAgent_manifest.xml"))
					continue;

				// One of the helper hook or the built-in preProcessing runs before the entry is
				// written, so egvmagent.jar can be backed up before it is overwritten.
				if(found)
				{
                    System.out.println("Going to call filePreProcessing on " + upgradeHelper.getClass().getName());
                    System.out.println("Calling the upgradeHelper for the file : " + extractFileName);
					upgradeHelper.filePreProcessing(extractFileName);
				}
                else {
                    preProcessing(extractFileName);
                }

                try {
                    // Missing parent directories are created first; the FileOutputStream below
                    // truncates an existing file, so each entry replaces the installed copy.
                    createDirIfNeeded(tmpfilePathname);
                    File file = new File(tmpfilePathname);
                    if (!file.exists()) {
                         file.createNewFile();
                    }
                    BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(file));
                    byte data[] = new byte[1024];
                    int count;
                    // zis.read returns -1 at the end of the current entry, not of the archive, so
                    // this loop copies exactly one file.
                    while ((count = zis.read(data, 0, data.length)) != -1) {
                        dest.write(data, 0, count);
                    }
                    zis.closeEntry();
                    dest.flush();
                    dest.close();

                    writeToVmAgentAutoUpgradeLog("" ,"" ,tmpfilePathname + " has been copied");
                }
                catch(FileNotFoundException e) {
					// A write failure marks the run failed and keeps the package file, but the
					// loop moves on to the next entry; post-processing still runs for the failed
					// entry.
					deletePackage = false;
					isUpgradeSuccessful = false;
					writeToVmAgentAutoUpgradeLog("ERROR" , "EgVmAgentPackageInstaller:extractAllFiles()" , e.toString());
				}
                catch(IOException e) {
					deletePackage = false;
					isUpgradeSuccessful = false;
					writeToVmAgentAutoUpgradeLog("ERROR" , "EgVmAgentPackageInstaller:extractAllFiles()" , e.toString());
				}
                // For egvmagent.jar, the built-in postProcessing merges entries from the backed-up
                // old jar into the newly written one.
                if(found)
                    upgradeHelper.filePostProcessing(extractFileName);
                else
                    postProcessing(extractFileName);
            }

			fis.close();
			zis.close();

			// Both branches delete the package only when no entry failed to write; the helper
			// branch first runs postInstallProcessing.
			if(found)
			{
				upgradeHelper.postInstallProcessing();
                if(deletePackage && VMAgentPackage.exists())
                    writeToVmAgentAutoUpgradeLog("" ,"" ,"Deleted the downloaded Package " + VMAgentPackage.delete());
			}
			else
			{
                if(deletePackage && VMAgentPackage.exists())
                    writeToVmAgentAutoUpgradeLog("" ,"" ,"Deleted the downloaded Package " + VMAgentPackage.delete());
			}
                writeToVmAgentAutoUpgradeLog("" ,"" , "Installed the package");

        }
        catch(FileNotFoundException e) {
        	// Failures opening or reading the archive itself end the loop early and mark the run
        	// failed.
        	isUpgradeSuccessful = false;
        	writeToVmAgentAutoUpgradeLog("ERROR" , "EgVmAgentPackageInstaller:extractAllFiles()" , e.toString());
        }
        catch(IOException e) {
        	isUpgradeSuccessful = false;
        	writeToVmAgentAutoUpgradeLog("ERROR" , "EgVmAgentPackageInstaller:extractAllFiles()" , e.toString());
        }

        return isUpgradeSuccessful;
	}

    /**
     * Scans the package for an entry named exactly <helperClassName>.class and writes it directly
     * into the install directory, stopping at the first match. It returns false when there is no
     * such entry or when any read or write fails.
     */
    private boolean extractHelperClass(String helperClassName) {
		boolean found = false;
		String fileToBeExtracted = helperClassName + ".class";
        FileInputStream fis = null;
        ZipInputStream zis = null;
        try {
            ZipEntry zipEntry;
			fis = new FileInputStream(VMAgentPackage);
            zis = new ZipInputStream (fis);

            while ((zipEntry = zis.getNextEntry()) != null) {
                // Exact, case-sensitive comparison on the raw entry name, so only a top-level
                // entry with no directory prefix matches.
                if(zipEntry.getName().equals(fileToBeExtracted))
				{
				    String tmpfilePathname = eGVmInstallDir + fileToBeExtracted;
                    File file = new File(tmpfilePathname);
                    BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(file));
                    byte data[] = new byte[1024];
                    int count;
                    while ((count = zis.read(data, 0, data.length)) != -1) {
	                    dest.write(data, 0, count);
                    }
                    zis.closeEntry();
                    dest.flush();
                    dest.close();

                    writeToVmAgentAutoUpgradeLog("" ,"" ,"HelperClass, " + tmpfilePathname + ", has been extracted");
					found = true;
					break;
				}
            }
        }
		catch(FileNotFoundException e) {
        	writeToVmAgentAutoUpgradeLog("ERROR" , "EgVmAgentPackageInstaller:extractHelperClass", e.toString());
        }
        catch(IOException e) {
        	writeToVmAgentAutoUpgradeLog("ERROR" , "EgVmAgentPackageInstaller:extractHelperClass" , e.toString());
        }
        finally {
            // this is here to make sure we at least try to close what needs to be closed.
			try {
                fis.close();
                zis.close();
			}
			catch(Exception ex) { }
        }    
		return found;
	}

    /**
     * Matches only the last path component, so any entry whose file name is egvmagent.jar triggers
     * the backups, which always copy lib/egvmagent.jar.
     */
    private void preProcessing(String fileName)
	{
	    File file = new File(eGVmInstallDir + fileName);
        if(file.getName().equals("egvmagent.jar")) {
			// Both copies are taken from the installed jar before extraction overwrites it;
			// egvmagent_old.jar is the copy updateEgAgentJar reads later.
			saveExistingAgentJar();
            saveExistingAgentJarVersion();
		}
    }
    /**
     * Runs after the entry is written, so updateEgAgentJar sees the newly extracted egvmagent.jar
     * alongside the backup.
     */
    private void postProcessing(String fileName)
	{
	    File file = new File(eGVmInstallDir + fileName);
        if(file.getName().equals("egvmagent.jar")) {
			updateEgAgentJar();
		}
    }

    /**
     * Copies lib/egvmagent.jar byte by byte to egvmagent_jar_eGVmAgent_backup, replacing any
     * earlier backup; returns false on any exception, including a missing source jar.
     */
    private boolean saveExistingAgentJarVersion ()
    {
        String jarFileToRename = eGVmInstallDir + "lib"+ fileSeparator + "egvmagent.jar";
        String oldJarFileName = eGVmInstallDir + "lib"+ fileSeparator + "egvmagent_jar_eGVmAgent_backup";
        FileInputStream in = null;
            File currentJarFile  = null;
            FileOutputStream out = null;
            int c;

            try
            {
                in = new FileInputStream(jarFileToRename);
                currentJarFile = new File(oldJarFileName);

                try {
                     // An existing backup is removed first so the copy starts from an empty file.
                     if(currentJarFile.exists())
                         currentJarFile.delete();
                }
                catch (Exception e) {
                                System.out.println(e.toString());
                }
                out = new FileOutputStream(oldJarFileName);

            while ((c = in.read()) != -1) {
                    out.write(c);
             }

            out.close();
            in.close();

        }

        catch (Exception e)
                {
            e.printStackTrace();

                    try {
                        if (out!=null)
                            out.close();
                        if(in!=null)
                            in.close();
                    } catch (Exception e1)
                    {}

                    return false;
        }
        return true;
    }

    /**
     * Copies lib/egvmagent.jar to egvmagent_old.jar, the input updateEgAgentJar needs; if the copy
     * fails, the merge later finds no old jar, which is why the log warns that IC tests will be
     * lost.
     */
    private boolean  saveExistingAgentJar()
    {
        String jarFileToRename = eGVmInstallDir + "lib"+ fileSeparator + "egvmagent.jar";
        String oldJarFileName = eGVmInstallDir + "lib"+ fileSeparator + "egvmagent_old.jar";

        FileInputStream in = null;
        File currentJarFile  = null;
        FileOutputStream out = null;
        int c;
		try
		{
            in  = new FileInputStream(jarFileToRename);
            currentJarFile  = new File(oldJarFileName);

            // delete the old Eg Agent Jar file if exists
			try {
                 if(currentJarFile.exists())
                     currentJarFile.delete();
		    	}
		    catch (Exception e) {
                System.out.println(e.toString());
		    	}
            out = new FileOutputStream(oldJarFileName);

			while ((c = in.read()) != -1) {
                out.write(c);
 	    }

			out.close();
			in.close();
		}

		catch (Exception e)
		{
			e.printStackTrace();

		    try {
			    if (out!=null)
					out.close();
			    if(in!=null)
					in.close();
		    } catch (Exception e1)
			{}

            writeToVmAgentAutoUpgradeLog("ERROR" , "eGVmAgent:saveExistingAgentJar()" , "      Could not rename the existing egvmagent.jar");
            writeToVmAgentAutoUpgradeLog("ERROR" , "eGVmAgent:saveExistingAgentJar()" , "All IC tests will be lost ");
			return false;
		}
		return true;
	}

    /**
     * Rebuilds egvmagent.jar as a merge of the old and newly extracted jars. The result is written
     * to egvmagent_tmp.jar and then copied over egvmagent.jar. Returns false if egvmagent_old.jar
     * is missing or any step throws.
     */
    private boolean updateEgAgentJar()
	{
		try
		{
            File jarUpdate = new File(eGVmInstallDir + "lib"+ fileSeparator + "egvmagent_tmp.jar");
			if(!jarUpdate.exists())
				jarUpdate.createNewFile();

            File oldJar = new File(eGVmInstallDir + "lib"+ fileSeparator + "egvmagent_old.jar");

			if(!oldJar.exists())
			{
                writeToVmAgentAutoUpgradeLog("ERROR" , "eGVmAgent:updateEgAgentJar()" , "  egvmagent_old.jar does not exist");
				return false;
			}


			//copies the entries of egvmagent.jar into newJarEntries
            JarInputStream jarStr = new JarInputStream(new FileInputStream(eGVmInstallDir + "lib"+ fileSeparator + "egvmagent.jar"));
			JarEntry entry;
			// Used only as a set of names; each entry name is stored as both key and value, and a
			// later lookup tests membership.
			Hashtable newJarEntries = new Hashtable();
			String fileName = null;
			while ((entry = jarStr.getNextJarEntry()) != null) {
				fileName = entry.getName();
				newJarEntries.put(fileName,fileName);
				jarStr.closeEntry();
			}
			jarStr.close();

            jarStr = new JarInputStream(new FileInputStream(eGVmInstallDir + "lib"+ fileSeparator + "egvmagent_old.jar"));
            JarOutputStream jarStrOut = new JarOutputStream(new FileOutputStream(eGVmInstallDir + "lib"+ fileSeparator + "egvmagent_tmp.jar"));

			while ((entry = jarStr.getNextJarEntry()) != null) {
				fileName = entry.getName();

				// && binds tighter than ||. With the flag true, only old entries ending in
				// _ex.class are kept; with it false, each old entry whose name is absent from the
				// new jar is kept. For example, old {A.class, T1_ex.class} and new {A.class} with
				// the flag false keeps only T1_ex.class.
				if(isItAFullPackage && fileName.endsWith("_ex.class") || !isItAFullPackage && newJarEntries.get(fileName) == null)
				{
					jarStrOut.putNextEntry(new JarEntry(fileName));

					byte[] buf = new byte[1024];
					int len;
					while ((len = jarStr.read(buf, 0, buf.length)) != -1) {
						jarStrOut.write(buf, 0, len);
					}
					jarStr.closeEntry();
					jarStrOut.closeEntry();
				}
			}
			jarStr.close();

			// copies all the files from the newly extracted current jar file
            File currentJarFile = new File(eGVmInstallDir + "lib"+ fileSeparator + "egvmagent.jar" );
			//Get the current jar file
            jarStr = new JarInputStream(new FileInputStream(eGVmInstallDir + "lib"+ fileSeparator + "egvmagent.jar"));
			//New cURRENT jarfile will consist + previous classes - old ICtests + new ICTests
			while ((entry = jarStr.getNextJarEntry()) != null) {
				// Every entry of the new jar is appended after the kept old ones, so with the flag
				// false each name appears once in the merged jar.
				fileName = entry.getName();
				jarStrOut.putNextEntry(new JarEntry(fileName));
				byte[] buf = new byte[1024];
				int len;
				while ((len = jarStr.read(buf, 0, buf.length)) != -1) {
					jarStrOut.write(buf, 0, len);
				}
				jarStr.closeEntry();
				jarStrOut.closeEntry();

			}
			jarStr.close();

			jarStrOut.close();
			// The old jar is deleted once the temporary jar is closed, before the copy back; if
			// that copy fails, the merged result survives only as egvmagent_tmp.jar, the file the
			// error message names.
			writeToVmAgentAutoUpgradeLog("" ,"" ,"deleting egvmagent_old.jar file....." + oldJar.delete());			

			FileInputStream in = null;
			FileOutputStream out = null;
			int c;
			try
			{
				in  = new FileInputStream(jarUpdate.toString());

				File oldCurrentJarFile  = new File(currentJarFile.toString());

				// delete the old Eg Agent Jar file if exists
				try {
					 if(oldCurrentJarFile.exists())
					 {
						 oldCurrentJarFile.delete();
					 }
				}
				catch (Exception e) {
					System.out.println(e.toString());
				}

				// Copies the merged jar over egvmagent.jar one byte at a time, then removes
				// egvmagent_tmp.jar.
				out = new FileOutputStream(currentJarFile);

				while ((c = in.read()) != -1) {
					out.write(c);
				}

				out.close();
				in.close();

                // deleting egvmagent_tmp.jar file
				if (jarUpdate.exists())
					jarUpdate.delete();

			}

			catch (Exception e)
			{
				e.printStackTrace();

				try {
					if (out!=null)
					{
						out.close();
					}
					if(in!=null)
					{
						in.close();
					}
				} catch (Exception e1)
				{}

                writeToVmAgentAutoUpgradeLog("ERROR" , "eGVmAgent:updateEgAgentJar()" , "Could not rename existing " + jarUpdate);
                writeToVmAgentAutoUpgradeLog("ERROR" , "eGVmAgent:updateEgAgentJar()" , "Please manually update the file " + jarUpdate);
				return false;
			}
		}
		catch(InterruptedIOException  IOe) {
        	writeToVmAgentAutoUpgradeLog("ERROR" , "eGVmAgent:updateEgAgentJar()" , IOe.toString());
			return false;
		}
		catch(FileNotFoundException e) {
        	writeToVmAgentAutoUpgradeLog("ERROR" , "eGVmAgent:updateEgAgentJar()" , e.toString());
			return false;
		}
		catch(IOException e) {
        	writeToVmAgentAutoUpgradeLog("ERROR" , "eGVmAgent:updateEgAgentJar()" , e.toString());
			return false;
		}
		catch(Exception e) {
        	writeToVmAgentAutoUpgradeLog("ERROR" , "eGVmAgent:updateEgAgentJar()" , e.toString());
			return false;
		}
		return true;
	}

    /*
	Method Name		: recreateFileName
	Input			: ZIP entry name
	Output			: File name
	Description		: splits the input string given on the "\" and joins the parts
					  with the file separator, returning the string thus formed
	*/
    private String recreateFileName(String zipEntryName)
	{
		// Splits on backslashes and rejoins with the local separator: lib\egvmagent.jar becomes
		// lib/egvmagent.jar where the separator is /. Names with forward slashes pass through as
		// one token, and runs of backslashes collapse because StringTokenizer skips empty tokens.
		StringTokenizer stk = new StringTokenizer(zipEntryName, "\\");

		StringBuffer strBuff = new StringBuffer();
		strBuff.append(stk.nextToken());
		while(stk.hasMoreTokens())
		{
			strBuff.append(fileSeparator);
			strBuff.append(stk.nextToken());
		}
		return strBuff.toString();
	}


     /**
    * Method createDirIfNeeded
    * Create dir if there is nt exist
    */
	private boolean createDirIfNeeded(String filePath)
	{
		boolean dirInstalled = true;
        // Takes everything before the last separator: C:\egvm\lib\x.jar gives C:\egvm\lib. Because
        // eGVmInstallDir ends with a separator, one is always found for the paths extractAllFiles
        // passes.
        String dirName = filePath.substring(0,filePath.lastIndexOf(fileSeparator));
		File dir = new File(dirName);
		if(!dir.exists())
		{
			// Returns true when the directory already exists or mkdirs created it.
			dirInstalled = dir.mkdirs();
		}
		return dirInstalled;
	}

    /*
    Method Name : stopVMAgent()
    Input : Void
    Output : true if the stop command was run
             false if anything goes wrong
    Description : runs the service stop command and waits for it to finish
    */
    private boolean stopVMAgent()
    {
        boolean returnValue = false;
        writeToVmAgentAutoUpgradeLog ("" , "" , "stoping eGVMAgent ");

        try
        {
            // The exit code of net stop is not examined, so returnValue becomes true whenever the
            // command runs to completion. The fixed 30-second sleep adds time before files are
            // replaced; an interrupted sleep is only logged.
            Process p = Runtime.getRuntime().exec("cmd.exe /c net stop eGVmAgent");
            p.waitFor();
            try {
                Thread.sleep(30000);
            }
            catch(InterruptedException intexception) {
                writeToVmAgentAutoUpgradeLog ( "ERROR" ,"EgVmAgentPackageInstaller:stopVmAgent()" ,intexception.toString());
            }
            writeToVmAgentAutoUpgradeLog( "" ,"" ,"Stopped the VM agent successfully");
            returnValue = true;
        }
        catch(IOException ioexception){
            writeToVmAgentAutoUpgradeLog( "ERROR" , "AgentPackageInstaller:stopVmAgent()" , ioexception.toString());
            logToErrorFile("ERROR" , "AgentPackageInstaller:stopVmAgent()" , ioexception.toString());
        }
        catch(InterruptedException intexception){
            writeToVmAgentAutoUpgradeLog ("ERROR","EgVmAgentPackageInstaller:stopVmAgent()",intexception.toString());
            logToErrorFile("ERROR" , "EgVmAgentPackageInstaller:stopVmAgent()" , intexception.toString());
        }

        if(!returnValue)
            isUpgradeSuccessful = false;

        return returnValue;

    }

     /*
    Method Name : startVmAgent()
    Input : Void
    Output : true if the service was started successfully
             false if anything goes wrong
    Description : checks the exit value of the process execution
    */
    private boolean startVmAgent()
    {
        boolean returnValue = false;
        String insMsg = null;
        BufferedReader inStream = null;
        BufferedReader errStream = null;

        writeToVmAgentAutoUpgradeLog("" ,"" , "Attempting to start the VM agent");

        try
        {
            // The batch path is passed as one array element, so spaces in the install directory
            // stay in a single argument.
            Process p = Runtime.getRuntime().exec(new String[] {"cmd.exe", "/c", eGVmInstallDir + "/lib/start_vmagent.bat"});
            inStream = new BufferedReader( new InputStreamReader(p.getInputStream()));
            // Standard output is read to its end before the error stream, and waitFor follows
            // both; only exit value 0 counts as a successful start.
            while((insMsg = inStream.readLine()) != null )
                writeToVmAgentAutoUpgradeLog("" ,"" , "InputStream is " + insMsg);
            inStream.close();

            errStream = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            while((insMsg =errStream.readLine())!= null )
                writeToVmAgentAutoUpgradeLog("" ,"" , "errorstream is " + insMsg);
            errStream.close();

            p.waitFor();
            if(p.exitValue() == 0) {
                writeToVmAgentAutoUpgradeLog("" ,"" , "Started the VM agent successfully");
                returnValue = true;
            }
         }
        catch(IOException ioexception) {
            writeToVmAgentAutoUpgradeLog ( "ERROR" ,"EgVmAgentPackageInstaller:startVmAgent()", ioexception.toString());
            logToErrorFile("ERROR" , "EgVmAgentPackageInstaller:startVmAgent()", ioexception.toString());
        }
        catch(Exception ex){
            writeToVmAgentAutoUpgradeLog ( "ERROR" ,"EgVmAgentPackageInstaller:startVmAgent()", ex.toString());
            logToErrorFile("ERROR" , "EgVmAgentPackageInstaller:startVmAgent()", ex.toString());
        }
        finally {
            try {
                if(errStream != null)errStream.close();
                if(inStream != null) inStream.close();
            } catch(Exception e) { }
        }

        // A failed start also clears isUpgradeSuccessful, so installThePackage reports the whole
        // upgrade as failed.
        if(returnValue)
            return returnValue;
        else {
            isUpgradeSuccessful = false;
            return returnValue;
        }

    }

        /**
        * Method <b>writeToVmAgentAutoUpgradeLog</b>
        * Writes the <b> messageToWrite </b> to the file <b> egVmAgentAutoUpgradeOut </b>
        * @param messageType <code> String</code> specifying the type of the message to be written to the file.
        *                      For eg : ERROR , INFO
        * @param screenName <code> String</code> specifying the screen name.
        * @param messageToWrite <code> String</code> specifying the message to append to the file.
        */
    public synchronized void writeToVmAgentAutoUpgradeLog( String messageType , String screenName , String messageToWrite)
    {
        PrintWriter out;
        File logFile = new File(egVmAgentAutoUpgradeOut);
        if(logFile.exists() && logFile.length() >= 1000000)
        {
            EgManagerObject.fileRename(egVmAgentAutoUpgradeOut,egVmAgentAutoUpgradeOut + ".1");
        }
        try{
            out= new PrintWriter(new FileWriter(egVmAgentAutoUpgradeOut , true));
        }
        catch(Exception e) {
            System.err.println("writeToVmAgentAutoUpgradeLog: Cannot open log file ");
            return;
        }
        out.println(new String(messageType + " " + screenName + messageToWrite ));
        out.close();
    }


      /**
    * Method logToErrorFile
    */
    public void logToErrorFile(String errorType ,String screenName ,String error)
    {
        PrintWriter out;
        String today = String.valueOf(new Date());
        File logFile = new File(s_errorlog);
        if(logFile.exists() && logFile.length() >= 1000000)
        {
            EgManagerObject.fileRename(s_errorlog,s_errorlog + ".1");
        }
        try{
            out= new PrintWriter(new FileWriter(s_errorlog , true));
        }
        catch(Exception e) {
            System.err.println("Cannot open log file ");
            return;
        }
        out.println(new String(today + " " + errorType + " "+ screenName + ": " + error ));
        out.close();

    }

      /**
    * Method updateManagerIni
    * Writes a property called "LastUpgradedID" in the
    * eg_manager.ini file whose value is the unique ID of the
    * upgrade package.
    */
    private boolean updateManagerIni()
    {
        String managerIniFile = eGVmInstallDir + "/lib/eg_manager.ini";
        File tmpIniFile = new File(managerIniFile);
        if(!tmpIniFile.exists())
            managerIniFile = eGVmInstallDir + "/lib/eg_managersetup.ini";
        Properties properties = EgManagerObject.loadEgManagerIniFile(managerIniFile);
        properties.put("LastUpgradedID" , upgradePackID);
        EgManagerObject.storeEgManagerIniFile (properties , managerIniFile);
        properties = null;
        return true;
    }

      /**
    * Method updateThreadStatus
    * Writes a property "UpgradeThreadStarted" is the eg_manager.ini file
    * to the value false
    */
    private boolean updateThreadStatus()
    {
        String managerIniFile = eGVmInstallDir + "/lib/eg_manager.ini";
        File tmpIniFile = new File(managerIniFile);
        if(!tmpIniFile.exists())
            managerIniFile = eGVmInstallDir + "/lib/eg_managersetup.ini";
        Properties properties = EgManagerObject.loadEgManagerIniFile(managerIniFile);
        properties.put("UpgradeThreadStarted" , "false");
        EgManagerObject.storeEgManagerIniFile (properties , managerIniFile);
        properties = null;
        return true;
    }


}
