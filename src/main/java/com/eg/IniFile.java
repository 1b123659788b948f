/*
 * Loads an INI-style text file into a list of section names and, for each section, a table of keys
 * to values. The constructor converts backslashes to slashes, creates an empty file if none
 * exists, and then loads and parses it. Calling loadFile again clears the previous state and
 * reloads. Section lookup is case-insensitive in getVariables but exact in getValue.
 */
package com.eg;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class IniFile
{
    String fileName = "";
    /**
     * Raw file lines; this stays null if the constructor could not create a missing file.
     */
    Vector lines;
    /**
     * Section names in file order, duplicates included, including sections that hold no keys.
     */
    ArrayList sub_list = new ArrayList();
    /**
     * Maps a section name to a Hashtable of key to value; sections without keys are left out.
     */
    Hashtable sub_var = new Hashtable();
    private static boolean firstTime = true;
    private static String syncString3 = new String("IniFile3");

    public IniFile(String inifile)
    {	
		// For example "C:\x\a.ini" becomes "C:/x/a.ini", which java.io.File accepts on Windows.
		inifile = replace(inifile,"\\","/");
		fileName  = inifile;	
		
		File f = new File(fileName);
		
		if(f != null && f.exists() == false) {
			if(createFile() == false) {
				// When creation fails, nothing is loaded and lines stays null.
				return;
			}
		}
		loadFile();
    }
    
    
    protected synchronized boolean createFile()
    {
    	boolean flag = false;
    	DataOutputStream dos = null;
    	try {
    		dos = new DataOutputStream(new FileOutputStream(fileName));
    		dos.close();
    		dos = null;
    		flag = true;
    	}
    	catch(Exception e) {e.printStackTrace();}
    	finally {
    		if(dos != null) { try{dos.close();}catch(Exception er){} }
    	}
    	return flag;
    }

    public void loadFile()
    {
		boolean flag = true;
		// Cleared first so that a reload does not mix in sections from the previous contents.
		lines = new Vector();
		sub_list.clear();
		sub_var.clear();
		File file = new File(fileName);
		String line = "";
		BufferedReader dis = null;	
		try
		{
    		if(file.exists()) {
    			dis = new BufferedReader(new FileReader(file));
    			line = dis.readLine();
    			while(line!=null)
    			{	lines.add(line); 	line = dis.readLine();}
    		}
		}catch(Exception e) { flag = false; e.printStackTrace();}
		finally
		{
			try{ if(dis!=null) dis.close();}catch(Exception e) {}			
		}
	
		// A read error skips parsing and leaves the sections empty.
		if(flag) parseLines();
    }
    
    public void parseLines()
    {
		String subject = "";
		Hashtable var = null;
	
		if(lines == null || lines.size() <= 0) return;
	
		for(int i=0;i<lines.size();i++)
		{
			/* If subject... */
			String str = (String)lines.get(i);
	
			// A header is a trimmed line starting with "[" that also contains "]", so "  [db] "
			// gives "db". Lines before the first header are ignored because var is still null. A
			// repeated section name replaces the earlier table in sub_var.
			if(str.trim().startsWith("[") && str.indexOf("]") > 0)
			{
			/* Add previous variables to existing subject... */
			if(var!=null && var.size() > 0)
				sub_var.put(subject,var);
			str = str.substring(str.indexOf("[")+1,str.indexOf("]"));
			subject = str;
			sub_list.add(str);
			var = new Hashtable();
			}

			/* Add variables to subject... */
			if(var != null && str.indexOf("=") >= 0)
			{
				// Splits at the first "=" with no trimming, so "port = 80" stores key "port " and
				// value " 80"; a later duplicate key overwrites the earlier one.
				var.put(str.substring(0,str.indexOf("=")),str.substring(str.indexOf("=")+1));
			}
		}
		/* put last var object with corresponding subject */
		if(var!=null && var.size() > 0)	sub_var.put(subject,var);	
    }
    
    public String[] getSubjects()
    {
		String[] sub = null;
		try
		{
			// Returns null, not an empty array, when there are no sections.
			if(sub_list == null || sub_list.size() <= 0) return sub;
				sub = new String[sub_list.size()];
			
			for(int i=0;i<sub_list.size();i++)
			{	sub[i] = (String)sub_list.get(i);	}
		}
		catch(Exception e) {e.printStackTrace();}
	
		return sub;
    }
    
    public String[] getVariables(String subject)
    {
		String[] variables = null;
		
		try
		{
		    if(sub_var != null && sub_var.size() > 0) 
			{
				for(Iterator itr = sub_var.keySet().iterator();itr.hasNext();)
				{
				String sub = (String)itr.next();
				// Matches the section ignoring case and returns its keys in Hashtable order, which
				// is unspecified; null if no section matches or the section has no keys.
				if(sub.equalsIgnoreCase(subject))
				{
					Hashtable var = (Hashtable)sub_var.get(sub);
	
					variables = new String[var.size()];
		    
					int i=0;
	
					for(Iterator itr2 = var.keySet().iterator();itr2.hasNext();)
					{	
					variables[i] = (String)itr2.next();	
					i++;	
					}
				
					break;
				}
				}
			}
		}
		catch(Exception e) {e.printStackTrace();}
	
		return variables;
    }
    
    public String getValue(String subject,String var_name)
    {
	String value = "";
	try
	{
	    // The section and key must match exactly, including case; a missing one gives an empty
	    // string.
	    if(sub_var == null || sub_var.size() <= 0 || !sub_var.containsKey(subject)) return value;
	
	    Hashtable var = (Hashtable)sub_var.get(subject);
	
	if(var.containsKey(var_name))
	    value = (String)var.get(var_name);
	}
	catch(Exception e) {e.printStackTrace(); value = "";}
    
	return value;
    } 
    public static String replace(String s_line, String findstr, String replacestr)
    {
		// Works like EgInstallInfo.replace: every occurrence is replaced by rescanning, and
		// findstr must be non-empty and absent from replacestr.
		int idx = 0;
		StringBuffer sb = null;
		do {
	        idx = s_line.indexOf(findstr);
	    	if (idx >= 0) {
				sb = new StringBuffer(2048);
				synchronized (sb) {
		    		sb.append(s_line.substring(0, idx));
		    		sb.append(replacestr);
		    		sb.append(s_line.substring(idx + findstr.length()));
				}
				s_line = sb.toString();
			}
		}while(idx >= 0);
		return s_line;
    }

	public static void main (String args[]) {
		String str = "C:/eGVmAgent/lib/eg_managers.ini";
		// Only constructs the object, which creates the file if it is missing and parses it.
		new IniFile(str);		
	}
}
