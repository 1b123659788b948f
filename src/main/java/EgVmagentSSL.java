/*
 * Loads the agent's SSL settings from an INI-style text file under the install directory and
 * applies them to JVM-wide state. getInstance builds the single instance. Its constructor parses
 * the file into a table of section names to key/value tables, picks the SUNSSL or IBMSSL section
 * by operating system, and copies that section's values into the public static fields. enableSSL
 * then turns those fields into system properties and a registered security provider. getInstance
 * therefore has to run before enableSSL for the file to have any effect; otherwise the field
 * defaults are used.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.net.ssl.KeyManagerFactory;

/**
 * Reads the SSL settings of the vmagent from lib/eg_vmagent_ssl.txt and
 * applies them to the JVM.
 */

public class EgVmagentSSL {

    /**
     * Full path of the settings file. The constructor sets it and readAndSetValue reads it, so it
     * stays empty until getInstance has run.
     */
    private static String sslfile = "";
    private static String separator = System.getProperty( "file.separator" );
    /**
     * Instance field initializers run before the constructor body, so this is already filled when
     * the constructor builds the file path.
     */
    String installDir = SetManagerDetails.getVmAgentInstallDir();

    /**
     * Stays -1 until enableSSL registers a provider. It then holds what Security.addProvider
     * returned: the provider's position, or -1 if a provider with that name was already installed.
     */
    public static int providerStatus = -1;
    /**
     * The TLS versions enabled
     */
    public static String tlsVersion = "TLSv1,TLSv1.1,TLSv1.2";

    /**
     * The Key Manager Factory
     */
    public static String keyMgrFactory = "Sunx509";

    /**
     * The Security Provider.
     */
    public static String securityProvider = "com.sun.net.ssl.internal.ssl.Provider";

    /**
     * Protocol handler packages specification.
     */
    public static String protocolHandler ="com.sun.net.ssl.internal.www.protocol";
    
    /**
     * The key manager factory
     */
    public static KeyManagerFactory keyManagerFactory = null;
    
    private static EgVmagentSSL egssl = null;
    
    /**
     * Maps a section name to a Hashtable of that section's key/value pairs. readAndSetValue fills
     * it once, during construction.
     */
    private static Hashtable ht_FileContent = new Hashtable();

    private EgVmagentSSL() {
        sslfile = installDir + separator + "lib"+ separator + "eg_vmagent_ssl.txt"; 
        File file = new File( sslfile );
        String osname= System.getProperty("os.name");
        String javaversion   = System.getProperty("java.version");
        int yearDiff = 2014;
        boolean isAIX = false;
        String type = "SUNSSL";
        // On AIX the IBMSSL section is read instead of SUNSSL; os.name must equal "aix" ignoring
        // case.
        if(osname != null && osname.equalsIgnoreCase("aix")) {
            isAIX = true;
            type = "IBMSSL";
        }
        // With no settings file only tlsVersion is adjusted; the key manager factory, provider and
        // protocol handler keep their field defaults.
        if(! file.exists()) {
            // This is a lexicographic string comparison, not a numeric one. "1.8.0_292" and
            // "11.0.2" sort after "1.5", while "1.5" itself compares equal and "1.4.2" sorts
            // before, so both of those fall back to TLSv1.
            if(javaversion.compareTo("1.5") > 0) {
                tlsVersion = "TLSv1,TLSv1.1,TLSv1.2";
                if(isAIX && yearDiff < 2014) {
                   tlsVersion = "TLSv1";
                }
            } else {
                tlsVersion = "TLSv1";
            }
            return;
        }
        readAndSetValue();
        if(javaversion.compareTo("1.5") > 0) {
            // A blank or absent https.protocols entry leaves the current tlsVersion in place.
            String s = getValue(type,"https.protocols");
            if(s != null && s.trim().length() > 0) {
                tlsVersion= s;
            }
        } else {
            tlsVersion = "TLSv1";
        }
        if(isAIX && yearDiff < 2014) {
          tlsVersion = "TLSv1";
        }
        // getValue returns null for a missing key. So when the file exists but lacks one of these
        // entries, the field becomes null and enableSSL skips that setting rather than using the
        // default.
        keyMgrFactory = getValue(type,"KeyManagerFactory");
        securityProvider = getValue(type,"SecurityProvider");
        protocolHandler = getValue(type,"ProtocolHandler");
    }

    /**
     * Creates the instance on the first call, which is when the file is read; later calls return
     * it without rereading the file.
     */
    public static EgVmagentSSL getInstance(){
        if( egssl == null ) {
           egssl = new EgVmagentSSL();    
        }
        return egssl;
    }

    /**
     * Enable SSL support to the application.
     */
    public static void enableSSL() {

        try {
            // Sets the comma-separated protocol list used for HTTPS connections, e.g.
            // "TLSv1,TLSv1.1,TLSv1.2".
            if( tlsVersion != null && tlsVersion.length() > 0 ) {
                System.setProperty( "https.protocols", tlsVersion );
            }

            // Custom provider to be plugged in.
            if( securityProvider != null && securityProvider.length() > 0 ) {
                // Loads the provider class by name and calls its public no-argument constructor.
                // Any failure is caught below, and the exception also skips setting the protocol
                // handler property.
                providerStatus = Security.addProvider(
                        (Provider) Class.forName( securityProvider )
                            .getConstructor().newInstance()
                );
            }
            if( protocolHandler != null && protocolHandler.length() > 0 ) {
                System.setProperty( "java.protocol.handler.pkgs", protocolHandler );
            }
        }
         catch( Exception e ) {
             e.printStackTrace();
        }
    }
    
    /**
     * Enable SSL support to the application without setting the https protocols.
     */
    public static void enableSSL(String jversion) {

        try {
            // Same steps as enableSSL except that https.protocols is left untouched; the jversion
            // argument is not read.
            if( securityProvider != null && securityProvider.length() > 0 ) {
                providerStatus = Security.addProvider(
                        (Provider) Class.forName( securityProvider )
                            .getConstructor().newInstance()
                );
            }
            if( protocolHandler != null && protocolHandler.length() > 0 ) {
                System.setProperty( "java.protocol.handler.pkgs", protocolHandler );
            }
        }
         catch( Exception e ) {
             e.printStackTrace();
        }
    }

    public static void main(String args[]) {
        EgVmagentSSL commObj = getInstance();
        // Prints the effective settings before applying them; a setting cleared by a missing file
        // entry shows as "null".
        System.out.println(tlsVersion+" " +securityProvider+" "+protocolHandler);
        commObj.enableSSL();
    }
    
    /**
     * Returns null when either the section or the key is absent.
     */
    private String getValue(String subject, String key) {
        String value = null;
        if(ht_FileContent.containsKey(subject)) {
            Hashtable ht = (Hashtable) ht_FileContent.get(subject);
            if(ht != null && ht.containsKey(key)) {
                value = (String) ht.get(key);
            }
        }
        return value;
    }
    /**
     * Reads every line of sslfile as UTF-8, trims each one, and parses them. A line starting with
     * '[' opens a section named by the text between its first and last characters, so "[SUNSSL]"
     * yields SUNSSL. Other lines are split at the first '=', so "a=b=c" gives key "a" and value
     * "b=c". Lines with no '=' or starting with '=' are ignored, text around the '=' is not
     * trimmed, and entries before any section go under the empty name.
     */
    private void readAndSetValue() {
        ArrayList content = new ArrayList();
        BufferedReader bufferedreader = null;
        try {
          bufferedreader = new BufferedReader(
          new InputStreamReader( new FileInputStream( sslfile), "UTF-8") );
          if( bufferedreader == null ) {
              return;
          }
          String s = bufferedreader.readLine();
          while( s != null ) {
               content.add( s.trim());
               s = bufferedreader.readLine();
          }
          bufferedreader.close();
          bufferedreader = null;
       }
       catch( Exception exception ) {
           if( bufferedreader != null ) {
               try {
                    bufferedreader.close();
               }
               catch( Exception e ) {}
           }
       }
       if(content == null || content.size() <= 0) {
           return;
       }
       int len = content.size();
       String subject = "";
       for(int i=0;i<len;i++) {
           String line = (String) content.get(i);
           if(line == null || line.length() == 0) {
               continue;
           }
           line= line.trim();
           if(isaSubject(line)) {
               subject = line.substring(1,line.length()-1);
           } else if(line.indexOf("=") > 0) {
               int indx   = line.indexOf("=");
               String key = line.substring(0,indx);
               String val = line.substring(indx+1);
               // A section that appears twice merges into the same table rather than replacing it;
               // a repeated key overwrites the earlier value.
               if(ht_FileContent.containsKey(subject)) {
                   Hashtable ht = (Hashtable) ht_FileContent.get(subject);
                   if(ht == null) {
                       ht = new Hashtable();
                   }
                   if(key != null && val != null) {
                       ht.put(key,val);
                   }
                   ht_FileContent.put(subject,ht);
               } else {
                   Hashtable ht = new Hashtable();
                   if(key != null && val != null) {
                       ht.put(key,val);
                   }
                   ht_FileContent.put(subject,ht);
               }
           }
       }
    }
    /**
     * Only the first character is checked. charAt throws on an empty string, and that case is
     * reported as not a section.
     */
    private boolean isaSubject(String line) {
        boolean flag = false;
        try {
            if(line.charAt(0) == '[') {
                flag = true;
            }
        }catch(Exception e) {
            flag = false;
        }
        return flag;
    }
}
