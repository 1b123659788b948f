/*
 * Restarts the VM agent Windows service in a fixed order: main stores the install directory,
 * builds the instance (which derives the error-log path from it), stops the service, and starts it
 * again only if the stop step reports success. Each step appends its progress to the error log
 * under the install directory and rotates that log once it reaches about one megabyte.
 */
import com.eg.EgManagerObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Date;

/**
 * This class is used to restart the vm agent
 * Usage: java EgVmAgentRestart <installDir>
 *
 */
public class EgVmAgentRestart {
	
    /**
     * Must be set before the constructor runs, because the constructor builds the log path from
     * it.
     */
    public static String installDir=null;
    private static String errorLogLoc = "";
    
    /**
     * Returns an VM Agent Restart
     */
    public EgVmAgentRestart() {
    	
        this.errorLogLoc=installDir+"/logs/error_log";
    }
    
    /**
     * main method of the VM Agent Restart
     */
    public static void main(String []a_args) {
        
    	// The install directory is the only argument and is required.
    	installDir = a_args[0];
            EgVmAgentRestart egVmAgentRestart=new EgVmAgentRestart();
            if (egVmAgentRestart.stopVMAgent()){
            	egVmAgentRestart.startVmAgent();
            }
        }

    private boolean stopVMAgent(){
    	writeToErrorLog("", "", "Stoping the VM Agent");
    	try{
    		// The command's exit status is not checked; only an exception from exec or waitFor
    		// makes this step fail.
    		Process stopProc = Runtime.getRuntime().exec("cmd.exe /c net stop eGVmAgent");
    		stopProc.waitFor();
    		try {
        		// Waits 30 seconds after the stop command returns; an interrupted sleep is logged
        		// but still counts as a successful stop.
        		Thread.sleep(30000);
        	}catch (InterruptedException ie){
        		writeToErrorLog("ERROR", "EgVmAgentRestart:stopVmAgent()", ie.toString());
        	}
    		writeToErrorLog("", "", "Stopped the VM agent Successfully");
    		System.out.println (new Date()+" VM Agent Stopped Successfully");
    		return true;
    	}catch(IOException ie){
    		writeToErrorLog("ERROR", "EgVmAgentRestart:stopVmAgent()", ie.toString());
    	}catch (InterruptedException ie){
    		writeToErrorLog("ERROR", "EgVmAgentRestart:stopVmAgent()", ie.toString());
    	}
    	return false;
    }
    private boolean startVmAgent(){
    	BufferedReader r = null;
    	BufferedReader r1 = null;
    	writeToErrorLog("", "", "Attempting to Start the VM Agent");
    	try{
    		// The error stream is merged into the standard output, so reading the output alone
    		// drains everything the script prints.
    		Process startProc = new ProcessBuilder("cmd.exe", "/c", installDir+"/lib/start_vmagent.bat").redirectErrorStream(true).start();
    		// Drain the process output so it does not block
    		r = new BufferedReader(new InputStreamReader(startProc.getInputStream()));
    		String str = null;
    		// The output is read to the end before waitFor so that the script cannot stall on a
    		// full output pipe.
    		while ((str = r.readLine()) != null){
    		}
    		r.close();
    		
    		r1 = new BufferedReader(new InputStreamReader(startProc.getErrorStream()));
    		String str1 = null;
    		while ((str1 = r1.readLine()) != null){
    		}
    		r1.close();
    	
    		startProc.waitFor();
    	
    		// Only an exit code of 0 counts as a successful start.
    		if(startProc.exitValue()==0) {
    	
    			writeToErrorLog("", "", "Started the VM Agent Successfully");
    			System.out.println (new Date()+" VM Agent started successfully");
    			return true;
    		}
    	}catch(IOException ie){
    		writeToErrorLog("ERROR", "EgVmAgentRestart:startVmAgent()", ie.toString());
    	}catch (Exception ie){
    		writeToErrorLog("ERROR", "EgVmAgentRestart:startVmAgent()", ie.toString());
    	}
    	finally{
    		try {
    			if (r1 != null)
    				r1.close();

    			if (r != null)
    				r.close();
    		}catch (Exception e){
    	
    		}
    	}
    	return false;
    
    }
    
    /**
     * Writes the logged messages to the Error-log
     */
    private synchronized void writeToErrorLog(String errorLevel, String addInfo, String errorMsg) {
		PrintWriter printWriter = null;
		File errFile = new File(errorLogLoc);
		// Once the log reaches 1,000,000 bytes it is passed to EgManagerObject.fileRename with a
		// ".1" suffix before the new line is appended.
		if (errFile.exists() && errFile.length() >= 1000000)
		{
			EgManagerObject.fileRename(errorLogLoc, errorLogLoc + ".1");
		}
		try{
			printWriter = new PrintWriter(new FileWriter(errorLogLoc, true));			
			// addInfo is placed directly before the message with no separator.
			printWriter.println(new String(new java.util.Date() + " " + errorLevel + " " + addInfo + errorMsg));
		}catch(Exception e){
			System.err.println("writeToErrorLog: Cannot open log file ");
		} finally {
			try { 
				if (printWriter != null) printWriter.close();
			} catch (Exception e1) {
			
			}
		}
    	
    }
    
    
}
