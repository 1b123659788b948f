/*
 * Starts a per-host agent process: it reads -HomeDir and -ServerPort argument pairs, writes the
 * host's identity (name, FQDN, IP list, Java version) to a properties file under the install
 * directory, probes a Windows feature with dism, and then starts background threads. Whether
 * lib/eg_managersetup.ini exists picks the mode. If it exists, a remote-agent checker and a push
 * helper run while the main thread only sleeps. If it does not, a socket server hands each client
 * to an EgInsideViewWorker, keeping at most workers of them in threads. isToPushData must be set
 * before startEgInsideView runs, because that method reads it.
 */
import com.eg.EgInstallInfo;
import com.egurkha.util.EgUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Properties;

public class EgInsideViewServer {
    
	/**
	 * Cap on tracked workers; once threads holds this many, a new client waits until a slot's
	 * worker is done or no longer alive.
	 */
	static int workers = 5;
	/**
	 * Raw list of EgInsideViewWorker objects, read and changed only by the accept loop in main.
	 */
	static ArrayList threads = new ArrayList();
	static int timeout = 0;

	/**
	 * Set in main from whether the setup file exists; startEgInsideView and the end of main both
	 * branch on it.
	 */
	private static boolean isToPushData = false;
    /**
     * Set true by setDesktopExperiencFeature when dism reports the feature enabled; nothing here
     * resets it to false.
     */
    public static boolean isDesktopExperienceEnabled = false;
	
    public static void main(String []args) throws Exception
    {
        String homeDir = "";
        int port = 60001;
        String arg= "";
        // Arguments are taken as flag/value pairs, so an unknown flag is skipped together with the
        // value after it; a flag given last with no value throws ArrayIndexOutOfBoundsException
        // here.
        for(int i = 0;i < args.length; i+=2)
        {
            arg = args[i];
            System.out.println(arg);
            if(arg.equalsIgnoreCase("-HomeDir")) {
                homeDir = args[i + 1];
				EgInstallInfo.setInstallDir(homeDir);
                System.out.println(homeDir);
            }
            else if(arg.equalsIgnoreCase("-ServerPort")) {
                String portVal = args[i + 1];
                System.out.println(portVal);
                port = 60001;
                // A value that does not parse, such as "abc", leaves the port at 60001.
                try {

                   port = Integer.parseInt(portVal); 

                } catch(Exception e) {
                    
                    port = 60001;

                }
            }

        }	

		System.out.println("eGVmAgent Version: " + EgInstallInfo.version );

		try {

			InetAddress ia = InetAddress.getLocalHost();
			String hostName = ia.getHostName();
			// Host name falls back from the resolver to the COMPUTERNAME and then the HOSTNAME
			// environment variables.
			if(hostName == null || hostName.trim().length() == 0) {

				hostName = System.getenv("COMPUTERNAME");
				if(hostName == null || hostName.trim().length() == 0) {
					
					hostName = System.getenv("HOSTNAME");

				}
			}

			String fqdn = ia.getCanonicalHostName();

			String ips = "";
			if(hostName != null) {

				InetAddress [] inetAddresses = InetAddress.getAllByName(hostName);
				if(inetAddresses != null) {

					for(InetAddress inetAddress : inetAddresses) {

						if(inetAddress != null) {

							if(!inetAddress.isLoopbackAddress() && !inetAddress.isAnyLocalAddress() ) {

								String ipCurrent = inetAddress.getHostAddress();
								if(ipCurrent != null && ipCurrent.trim().length() != 0) {

									if(ips.trim().length() == 0) {
								
										ips = ipCurrent;

									} else {

										ips = ips + "," + ipCurrent;

									}
								}
							}
						}
					}
				}
			}


			// Properties.setProperty rejects null values, so each empty field is stored as "-"
			// instead.
			if(hostName == null || hostName.trim().length() == 0) {
				
				hostName = "-";

			}

			if(fqdn == null || fqdn.trim().length() == 0) {
				
				fqdn = "-";

			}

			if(ips == null || ips.trim().length() == 0) {

				ips = "-";

			}

			System.out.println("JREVersion: " + System.getProperty("java.version"));
			System.out.println("Hostname: " + hostName );
			System.out.println("FQDN: " + fqdn);
			System.out.println("IPAddresses: " + ips);

			Properties vmProps = new Properties();
			vmProps.setProperty("InstallDirectory", homeDir);
			vmProps.setProperty("ServerPort", port + "");
			vmProps.setProperty("eGVmAgentVersion", EgInstallInfo.version );
			vmProps.setProperty("JREVersion", System.getProperty("java.version"));
			vmProps.setProperty("Hostname", hostName);
			vmProps.setProperty("FQDN", fqdn);
			vmProps.setProperty("IPAddresses", ips);

			// The file is rewritten on each start; an IOException, such as a missing lib
			// directory, is printed and startup continues without it.
			File vmAgentSettPropsFile = new File(homeDir + "/lib/egvmagent_settings.properties");
			FileOutputStream fos = new FileOutputStream(vmAgentSettPropsFile);
			vmProps.store(fos, "eGVmAgent Settings");
			fos.close();

		} catch (IOException e) {
        	e.printStackTrace();
		}
        
        setDesktopExperiencFeature();
        
        String remoteAgentSetupFilePath  = homeDir + "/lib/eg_managersetup.ini";
		try {

			// The setup file's presence selects push mode, and only in that mode is the
			// remote-agent checker started.
			File setupFile = new File(remoteAgentSetupFilePath);
			if(setupFile.exists()) {

				startToGetRemoteAgentInfo(homeDir);
				isToPushData = true;

			} else {

				isToPushData = false;
			}

		} catch(Exception ex) {

			ex.printStackTrace();
		}

		startUpgradeThread(homeDir);
        startEgInsideView(homeDir);
        // Only non-push mode opens the listening port; push mode instead keeps main asleep in
        // 15-minute steps with no exit.
        if(!isToPushData) {
        	ServerSocket server = new ServerSocket(port);
        	while(true)
        	{
            	Socket client = server.accept();
            	EgInsideViewWorker current = null;
            	int size = threads.size();
            	// Below the cap, each client gets a new worker appended to the list.
            	if(size < workers)
            	{
                	current = new EgInsideViewWorker(homeDir, client);
                	threads.add(current);
            	} else {
                	// At the cap, the first slot whose worker is done or dead is given a worker
                	// for this client. Every other finished worker is then pruned. If no slot is
                	// free, the loop sleeps 250 ms and rescans, so no further client is accepted
                	// until one frees.
                	while(true)
                	{
                    	boolean loop = false; 
                    	for (int i = 0 ; i < size ; i ++) {
                        	current = (EgInsideViewWorker)threads.get(i);
                        	System.out.println("WS done is " + current.done + " for " + i);
                        	if(!current.done) {
                            	System.out.println("Command is " + current.cmd);
                        	}
                        	if(current == null || current.done || !current.isAlive()){
                            	current = new EgInsideViewWorker(homeDir, client);
                            	threads.set(i, current);
                            	loop = true;
                            	break;
                        	}
                    	}    
                    	if(loop) {
                        	size = threads.size();
                        	for (int i = 0 ; i < size ; i ++) {
                            	current = (EgInsideViewWorker)threads.get(i);
                            	System.out.println("WS done is " + current.done + " for " + i);
                            	if(!current.done) {
                                	System.out.println("WS still working on command  " + current.cmd);
                            	}
                            	if(current == null || current.done || !current.isAlive()) {
                                	// remove shifts later entries left, so i and size step back
                                	// and the shifted entry is checked too.
                                	threads.remove(i);
                                	i--;
                                	size--;
                            	}
                        	} 
                        	break;
                    	}
                
                    	try {
                        	Thread.sleep(250);
                    	} catch(Exception Sleep){}
                	}
            	}
        	}
		} else {
			
			while(1 ==1) {

				try {

					Thread.sleep(15* 60 *1000);

				} catch(Exception ex) {}
			}
		}
    }

    public static void setDesktopExperiencFeature() {
        
        // /english makes dism print English text, so the "state" and "enabled" checks below do not
        // depend on the system language.
        final String cmdFeatureinfo = "dism /english /online /get-featureinfo /featurename:DesktopExperience";
        try {
            EgUtilities egUtil = EgUtilities.createInstance();
            ArrayList featureList = egUtil.getExecOutputLines(cmdFeatureinfo);
            System.out.println("[EgInsideViewServer] featureList " + featureList );
            // With two or more entries, the first element is taken to be the list of output lines
            // and replaces the outer list.
            if(featureList != null && featureList.size() >= 2) {
                featureList = (ArrayList)featureList.get(0);
            }
            
            if(featureList == null) {
                featureList = new ArrayList();
            }
            int nLen = featureList.size();
            for(int i = 0; i < nLen; i++) {
                String feature = (String) featureList.get(i);
                if(feature == null || feature.trim().length() == 0) {
                    continue;
                }
                feature = feature.trim().toLowerCase();
                // A line such as "State : Enabled" sets the flag; "State : Disabled" does not,
                // because "disabled" does not contain "enabled".
                if(feature.indexOf("state") >= 0) {
                    if(feature.indexOf("enabled") >= 0) {
                        isDesktopExperienceEnabled = true;
                        break;
                    }
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        System.out.println("[EgInsideViewServer] isDesktopExperienceEnabled " + isDesktopExperienceEnabled );
    }

	public static void startUpgradeThread(String homeDir) {

		EgCheckUpgradeThread egCheckUThread = new EgCheckUpgradeThread(homeDir);
		egCheckUThread.start();

	}

    /**
     * Must run after isToPushData is set: true starts EgInsideViewPushHelper, false starts
     * EgInsideViewHelper.
     */
    public static void startEgInsideView(String homeDir) {

		if(isToPushData) {

			System.out.println("This vmagent will push data to remote agent. ");
			EgInsideViewPushHelper helper = new EgInsideViewPushHelper(homeDir);
			helper.start();

		} else {


			EgInsideViewHelper helper = new EgInsideViewHelper(homeDir);
			helper.start();
		}
    }

	public static void startToGetRemoteAgentInfo(String homeDir) {

		EgCheckRemoteAgent iainfohelper = new EgCheckRemoteAgent(homeDir);
		iainfohelper.start();

	}
}
