/*
 * Runs as a background thread that repeatedly executes a set of local commands and ships their
 * outputs to a remote agent over a socket. On first use it builds a shared schedule mapping each
 * command line to its next run time (epoch ms), from the programs in installDir/bin, a fixed list
 * and a domain time check. Each pass of run() sorts that schedule, runs the commands at most three
 * at a time through EgInsideViewPushThread, collects outputs into one Hashtable, and reschedules
 * each command randomly within five minutes. Commands with empty output are skipped for an hour.
 * The table, sometimes extended with logon and Horizon data, is serialized to the agent whose
 * address EgCheckRemoteAgent holds.
 */
import com.eg.EgCrypt;
import com.egurkha.util.EgUtilities;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

@SuppressWarnings("all")
public class EgInsideViewPushHelper extends Thread
{

	/**
	 * Start time (epoch ms) of the last applaunch.exe run, stored under the key
	 * "vmgapplaunch.exe"; checkAppLaunchEnabled clears it once it is older than 15 minutes.
	 */
	public static Hashtable appLaunch= new Hashtable();

	/**
	 * Static, so every instance shares the value the most recent constructor set; it is used both
	 * to list the bin folder and to build full paths for wrapped commands.
	 */
	private static String installDir = "";
	/**
	 * Prefix of the header that sendOutputs encrypts, followed by the component name, "^#~" and
	 * the VM name.
	 */
	private String messageHeader="eGVmAgent:";
	/**
	 * First output line last seen from ts_users.exe or horizonviewclientdetails.exe; when a new
	 * value differs from it, failedCmds is emptied.
	 */
	private String previousTsUserOutput = "";
	/**
	 * Schedule shared by all instances: command line to Long next-run time in epoch ms; built once
	 * by setAndGetExecutionFiles and rewritten as each command finishes or times out.
	 */
	private static Hashtable ht_commandsNextExectionTime = null;

	 /**
	  * Always scheduled in addition to whatever is found in the bin folder; null entries are
	  * skipped.
	  */
	 private static String[] listOfCmds = {
		 "netstat /s"
		 ,"wmic path win32_process get processid,commandline /format:csv"
		 ,"C:/Progra~1/NVIDIA~1/NVSMI/nvidia-smi.exe -q"
	 };

	/**
	 * firstTime and the sync lock make the schedule be built only once, even if several helpers
	 * call setAndGetExecutionFiles.
	 */
	private static boolean firstTime = true;
	 private static String sync = new String("sync");
	 /**
	  * Upper bound on command threads tracked in vmlist at once; run() waits for a free slot
	  * before starting another.
	  */
	 private static int maxCmdThreads = 3;
	 /**
	  * A command thread running longer than this (20 s) is interrupted and reported with an empty
	  * output list.
	  */
	 public static int commandTimeOut = 20 * 1000;

	 /**
	  * Base interval for rescheduling after a run: the next run falls between 46% and 100% of five
	  * minutes later.
	  */
	 private static long measurePeriod = 5*60*1000;

	 private Socket client;
	 /**
	  * Socket read timeout for the reply; connectToRemoteAgent raises any value below 1000 ms to
	  * 1000 ms.
	  */
	 public int timeout = 90 * 1000;
	 /**
	  * Earliest next-run time among commands rescheduled so far; -1 means none, in which case
	  * run() does not sleep at the top of the pass.
	  */
	 private long lowNextRunTime = -1;
	 private ObjectOutputStream clientToServer;
	 private ObjectInputStream serverToClient;
	 /**
	  * Command line to the time (epoch ms) its output was judged empty; such commands are skipped
	  * until failedCmdsRecheckTime has passed or a user-session change clears the table.
	  */
	 private Hashtable failedCmds = new Hashtable();
	 /**
	  * One hour in ms.
	  */
	 private long failedCmdsRecheckTime = 60 * 60 * 1000;

	/**
	 * Writes the static installDir, so constructing a second helper changes the folder used by all
	 * instances.
	 */
	public EgInsideViewPushHelper(String installDir)
	{
		this.installDir = installDir;
	}

	/**
	 * Builds the shared schedule: bin-folder programs, then listOfCmds, then a w32tm monitor
	 * command when a user domain is known. Each entry gets a first run 55.2–120 s from now, and
	 * lowNextRunTime tracks the earliest of them.
	 */
	private void setAndGetExecutionFiles()
	{
		 if(firstTime)
		 {
			 synchronized (sync)
			{
				// Rechecked inside the lock so a caller that waited on sync does not rebuild the
				// table after another caller has finished.
				if(firstTime)
				{
					ht_commandsNextExectionTime = getFileList(installDir);
					long nextRunTime = 0;

					for(int i=0;i<listOfCmds.length;i++)
					{
                        if(listOfCmds[i] != null)
						{
							// With diff = 120000 ms, the delay lies between 0.46 × 120000 = 55200
							// ms and just under 120000 ms.
							nextRunTime = getNextRunTime(2 * 60 *1000);

							if(lowNextRunTime < 0)
							{
								lowNextRunTime = nextRunTime;
							}
							else if(lowNextRunTime > nextRunTime)
							{
								lowNextRunTime = nextRunTime;
							}

							ht_commandsNextExectionTime.put(listOfCmds[i],new Long(nextRunTime)) ;
						}
					}
					// If the environment lacks USERDOMAIN, the shell is asked to expand
					// %userdomain% and the first non-empty line of its output is used instead.
					String userDomain = System.getenv("USERDOMAIN");

					if(userDomain == null)
					{
						EgUtilities egUtil = EgUtilities.createInstance();
						ArrayList outputs = egUtil.getExecOutputLines("echo %userdomain%");

						// The code reads element 0 of the returned list as the list of output
						// lines and requires at least two elements before looking at it.
						if(outputs != null && outputs .size() >= 2)
						{
							ArrayList oneOutputs = (ArrayList)outputs.get(0);

							if(oneOutputs != null && oneOutputs.size() > 0)
							{
								String str = "";

								// first non-empty line is the domain name
								for(int i=0;i < oneOutputs.size();i++)
								{
									str = (String)oneOutputs.get(i);

									if(str != null && str.length() > 0)
									{
										userDomain = str;
										break;
									}
								}
							}
						}
					}

					if(userDomain != null && userDomain.length() > 0)
					{
						// Without a domain no time-check command is scheduled.
						String w32tmCmd = "w32tm /monitor /domain:" + userDomain +"";
						nextRunTime = getNextRunTime(2 * 60 *1000);

						if(lowNextRunTime < 0)
						{
							lowNextRunTime = nextRunTime;
						}
						else if(lowNextRunTime > nextRunTime)
						{
							lowNextRunTime = nextRunTime;
						}

						ht_commandsNextExectionTime.put(w32tmCmd,new Long(nextRunTime)) ;
					}

					// Set only after all entries are in place, so an unsynchronized reader of
					// firstTime sees false only once the table is complete.
					firstTime = false;
				}
			}
		 }
	  }

	  /**
	   * Lists installDir/bin and returns a table of runnable command lines to first-run times. It
	   * skips config, dll and txt files and the helper programs, and appends fixed arguments or a
	   * wrapper program to some names. Returns null when any exception occurs, and an empty table
	   * when the folder is missing or empty.
	   */
	  private Hashtable getFileList(String installDir)
	{
		try
		{
			Hashtable commands = new Hashtable();
			String path = installDir+"/bin";
			File folder = new File(path);
			long nextRunTime = 0;
			String[] files = folder.list();


			if(files!=null && files.length>0)
			{
				for(int i=0; i < files.length; i++)
				{
					// These checks run on the untrimmed, original-case name; indexOf > 0 means a
					// name that starts with the extension is not skipped.
					if(files[i] == null || files[i].indexOf(".exe.config") > 0 || files[i].indexOf(".dll") > 0 || files[i].indexOf(".txt") > 0) continue;
					// Names are lowercased here, so the schedule keys are lowercase. The
					// equalsIgnoreCase tests below still match mixed-case literals.
					files[i]=files[i].trim().toLowerCase();

					// Wrapper and helper programs are used only inside other command lines and are
					// never scheduled on their own.
					if( files[i].equalsIgnoreCase("insessionhelper.exe") || files[i].equalsIgnoreCase("processstarter.exe")
						|| files[i].equalsIgnoreCase("gpuperprocess.exe") || files[i].equalsIgnoreCase("ipdetails.vbs")
						|| files[i].equalsIgnoreCase("runcmdinsession.exe") || files[i].equalsIgnoreCase("vmgwinupdatetest.vbs")
					)
					{
						continue;
					}

					// Some programs get fixed arguments, e.g. "ts_users.exe" becomes the key
					// "ts_users.exe rdp" and "vmgblasttest.exe" becomes "vmgblasttest.exe 1 1".
					if(files[i].equalsIgnoreCase("ts_users.exe"))
					{
						files[i] = files[i] + " rdp";
					}
					else if(files[i].equalsIgnoreCase("VmgICASessionTest.exe"))
					{
						files[i] = files[i] + " " + 1 + " " + 1;
					}
					else if(files[i].equalsIgnoreCase("VmgPvDiskTest.vbs"))
					{
						files[i] = files[i] + "  //Nologo";
					}
					else if(files[i].equalsIgnoreCase("VmgCtxProfileMgmt.exe"))
					{
						files[i] = files[i] + " " + 1 + " " + 1;
					}
					else if(files[i].equalsIgnoreCase("VmgGPUTest.exe"))
					{
						files[i] = files[i] + " " + 1 + " " + 1;
					}
					else if(files[i].equalsIgnoreCase("VmgApplicationTest.vbs"))
					{
						files[i] = files[i] + "  //Nologo";
					}
					else if(files[i].equalsIgnoreCase("VmgBlastTest.exe"))
					{
						files[i] = files[i] + " " + 1 + " " + 1;
					}
					else if(files[i].equalsIgnoreCase("BrowserUtil.exe"))
					{
						// The full path depends on installDir, so getCommandName later maps this
						// command line back to a fixed output key.
						files[i] ="processstarter.exe " + EgInsideViewPushHelper.installDir +"/bin/" + "browserutil.exe";
					}
					else if(files[i].equalsIgnoreCase("useridletime.exe"))
					{
						files[i] ="runcmdinsession.exe 0 " + EgInsideViewPushHelper.installDir +"/bin/" + "useridletime.exe";
					}

					// Each file gets its own random first-run time, spreading the initial commands
					// over roughly 55–120 s.
					nextRunTime = getNextRunTime(2 * 60 *1000);
					if(lowNextRunTime < 0)
					{
						lowNextRunTime = nextRunTime;
					}
					else if(lowNextRunTime > nextRunTime)
					{
						lowNextRunTime = nextRunTime;
					}

					commands.put(files[i],new Long(nextRunTime)) ;
				}
			}
			return commands;

		}

		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * If applaunch.exe was started more than 15 minutes ago, force-kills every AppLaunch.exe
	 * process tree, resets VmgAppLaunchTestThread.isThreadStarted and empties appLaunch. Any
	 * exception from the kill or reset is ignored, and the entry stays for the next check.
	 */
	public void checkAppLaunchEnabled()
	{
		if(appLaunch == null || appLaunch.size() <=0 || !appLaunch.containsKey( "vmgapplaunch.exe"))
			return;
			Long releaseTime = (Long)appLaunch.get( "vmgapplaunch.exe");
			// The difference is in ms, so 15 × 60 × 1000 = 900000; a launch recorded at t = 0 is
			// cleaned up on the first check after t = 900000.
			if(System.currentTimeMillis() - releaseTime > 15 * 60 * 1000)
			{
				try
				{
					EgUtilities egUtil = EgUtilities.createInstance();
					egUtil.getExecOutputLines("TASKKILL.EXE /F /T /IM " + "AppLaunch.exe");
					
					VmgAppLaunchTestThread.isThreadStarted = false;
					appLaunch = new Hashtable();
				}
				catch(Exception ce)
				{
				}
			}
				
			}
	  
/**
 * Main loop. It waits until a remote agent address exists and builds the schedule once. Then, in
 * each pass, it runs every scheduled command in order of its due time, harvests results, and
 * pushes the collected table to the agent.
 */
public void run()
{
    ArrayList vmlist=null;
    ArrayList outputs = null;

	 // Polls every 5 s; nothing is scheduled or run before an agent address is known.
	 while(EgCheckRemoteAgent.remoteAgentIpAddr == null)
	{
		System.out.println("[EgInsideViewPushHelper] not found remote agent. so going to sleep for few secs");
		suspendForPeriod(5 * 1000);
	}
	setAndGetExecutionFiles();

	long currTime = 0;

	Hashtable oneCollectedOutputs = null;
	String tmpCmd = "";
	Map sortMap = null;
		Long nextExecution;
		EgInsideViewPushThread aquireAgentThread = null;

	while(true)
	 {
		 if(EgCheckRemoteAgent.remoteAgentIpAddr != null && EgCheckRemoteAgent.remoteAgentIpAddr.length() != 0)
		 {
			// A fresh table per pass, so each push carries only results gathered in that pass.
			oneCollectedOutputs = new Hashtable();
			if(ht_commandsNextExectionTime != null && ht_commandsNextExectionTime.size() > 0)
			{
				// Sorted snapshot ascending by next-run time. Updates to the schedule during the
				// pass apply from the next pass on.
				sortMap = sortTable(ht_commandsNextExectionTime);
				
				currTime = System.currentTimeMillis();
				// Sleeps until the earliest rescheduled time from the previous pass; every command
				// in the snapshot is still visited below.
				if(lowNextRunTime > currTime)
				{
					suspendForPeriod(lowNextRunTime - currTime);
				}
				vmlist = new ArrayList();
				if(sortMap != null)
				{
					// Reset so this pass recomputes the earliest next-run time from the commands
					// it reschedules.
					lowNextRunTime = -1;
					Iterator keys = sortMap.keySet().iterator();

					checkAppLaunchEnabled();
					while (keys.hasNext())
					{
							tmpCmd = (String)keys.next();
							if(tmpCmd != null && tmpCmd.length()!=0) {
								
								// applaunch.exe runs synchronously on this thread, and its start
								// time is recorded for checkAppLaunchEnabled. Its output goes
								// straight into the table, and its schedule entry is left
								// unchanged.
								if(tmpCmd.trim().equalsIgnoreCase("applaunch.exe")){
									
									long launchStartTime = System.currentTimeMillis();                  
									appLaunch.put( "vmgapplaunch.exe", new Long(launchStartTime) );                                    
									EgInsideViewAppLaunch appthread = new EgInsideViewAppLaunch(installDir);
									ArrayList appoutput = appthread.execute();
									if(appoutput == null)
										appoutput = new ArrayList();
									oneCollectedOutputs.put(tmpCmd.trim(), appoutput);
									continue;           
								}
								
								// A failed command stays skipped for one hour after its failure
								// time. After that it is removed from failedCmds and runs again;
								// its schedule entry is not touched while skipped.
								if(failedCmds.containsKey(tmpCmd))
								{
									Long failedTime = (Long)failedCmds.get(tmpCmd);
									long fTime = 0;
									long nowtime = System.currentTimeMillis();

									if(failedTime != null)
										fTime = failedTime.longValue();

									if(nowtime - fTime < failedCmdsRecheckTime)
									{
										System.out.println("[EgInsideViewPushHelper] command " + tmpCmd + " is in failed list. dont execute this command");
										continue;
									}
									else
									{
										failedCmds.remove(tmpCmd);
									}
								}

								nextExecution = (Long)sortMap.get(tmpCmd);
								if(nextExecution == null) continue;

								long executionTime = nextExecution.longValue();
								currTime = System.currentTimeMillis();

								// Because the snapshot is sorted, these waits add up only to the
								// gap between consecutive due times.
								if(executionTime > currTime)
								{
									suspendForPeriod(executionTime - currTime);
								}

								long nextRunTime = 0;

								// wait for a free slot before starting the next command
								while(vmlist.size() >= maxCmdThreads)
								{
									// Harvest finished threads and time out slow ones until fewer
									// than maxCmdThreads remain; this loop is entered only when
									// all slots are busy.
									for(int i1=0;i1<vmlist.size();i1++)
									{
                                        aquireAgentThread=(EgInsideViewPushThread)vmlist.get(i1);
										if(aquireAgentThread.isDone())
										{
											String doneCmd = aquireAgentThread.getCommand();
											outputs = aquireAgentThread.getOutput();
											System.out.println( new Date() + " [EgInsideViewPushHelper] 111 command ="+doneCmd +"\toutput ="+outputs);
											long currTimeee = System.currentTimeMillis();
											// A usable result is a list of at least two elements
											// whose element 0 holds the output lines. A result
											// with exactly one element is neither collected nor
											// marked failed.
											if( doneCmd != null && outputs  != null && outputs.size()>=2)
											{
												ArrayList oneOutput = (ArrayList)outputs.get(0);
												
												// An empty first element counts as failure, except
												// for ts_users.exe and horizonviewclientdetails.exe,
												// whose empty output is still collected.
												if( (oneOutput != null && oneOutput.size() != 0)
													||
													(doneCmd.indexOf("ts_users.exe") >= 0	|| doneCmd.indexOf("horizonviewclientdetails.exe") >= 0)
												)
												{
													if(doneCmd.indexOf("ts_users.exe") >= 0 || doneCmd.indexOf("horizonviewclientdetails.exe") >= 0)
													{
														String curTsUserOutput = "";
														if(oneOutput != null && oneOutput.size() > 0)
															curTsUserOutput = (String)oneOutput.get(0);

														// A changed first line from these session commands
														// empties failedCmds, so every skipped command runs
														// again in the next pass.
														if(curTsUserOutput != null && !curTsUserOutput.equalsIgnoreCase(previousTsUserOutput))
														{
															//clears the data from failed table
															failedCmds = new Hashtable();
															previousTsUserOutput = curTsUserOutput; // which is current output
														}
													}

													// Stored under getCommandName so wrapped commands
													// keep a fixed key independent of installDir.
													oneCollectedOutputs.put( getCommandName(doneCmd), outputs);
                                                }
                                                else
                                                    failedCmds.put(doneCmd, new Long(currTimeee));
                                            }
											else if(outputs == null || outputs.size() == 0)
                                            {
                                                // Null or empty output lists mark the command failed
                                                // with the current time.
                                                failedCmds.put(doneCmd, new Long(currTimeee));
                                            }
											// Finished commands are rescheduled 138–300 s ahead
											// (0.46 to 1.0 of measurePeriod), whether they
											// succeeded or failed.
											nextRunTime = getNextRunTime(measurePeriod);
											if(lowNextRunTime < 0)
											{
												lowNextRunTime = nextRunTime;
											}
											else if(lowNextRunTime > nextRunTime)
											{
												lowNextRunTime = nextRunTime;
											}

											ht_commandsNextExectionTime.put(doneCmd,new Long(nextRunTime)) ;
											// i1 is decremented so the element shifted into this
											// index is not skipped.
											vmlist.remove(i1);
											i1--;
										}
										else if(System.currentTimeMillis() - aquireAgentThread.startTime > commandTimeOut)
										{
											// Timed-out commands are interrupted, reported with an
											// empty list, and rescheduled like finished ones; they
											// are not added to failedCmds.
											String doneCmd = aquireAgentThread.getCommand();
											try
											{
												aquireAgentThread.interrupt();
												aquireAgentThread = null;
											}
											catch(Exception ce)
											{

											}
											nextRunTime = getNextRunTime(measurePeriod);
											if(lowNextRunTime < 0)
											{
												lowNextRunTime = nextRunTime;
											}
											else if(lowNextRunTime > nextRunTime)
											{
												lowNextRunTime = nextRunTime;
											}

											if(doneCmd != null)
                                            {
                                                oneCollectedOutputs.put( getCommandName(doneCmd) , new ArrayList());
                                            }

											ht_commandsNextExectionTime.put(doneCmd,new Long(nextRunTime)) ;

											vmlist.remove(i1);
											i1--;
										}
									}
									try
									{
										// Waits 2 s between slot checks, even after a slot has
										// just been freed.
										Thread.sleep(2*1000);										
									}
									catch(Exception wt)
									{
									}
								}

								// Each command gets its own EgInsideViewPushThread; isDone,
								// getOutput, getCommand and startTime are polled above and below.
								aquireAgentThread = new EgInsideViewPushThread(installDir, tmpCmd);
								vmlist.add(aquireAgentThread);
							}
						}
				}
						// After the last command has started, the remaining threads are drained
						// every 5 s with the same success, failure and timeout rules as in the
						// slot-wait loop.
						if(vmlist!=null && vmlist.size()>0)
						{
							// wait until all started commands have finished or timed out
							while(vmlist.size()>0)
							{
								for(int i1=0;i1<vmlist.size();i1++)
								{
									aquireAgentThread=(EgInsideViewPushThread)vmlist.get(i1);
									if(aquireAgentThread.isDone())
									{
										tmpCmd = aquireAgentThread.getCommand();
										outputs = aquireAgentThread.getOutput();
										
										long currTimeee = System.currentTimeMillis();
										if( tmpCmd != null && outputs  != null && outputs.size()>=2)
										{
											ArrayList oneOutput = (ArrayList)outputs.get(0);

											if( (oneOutput != null && oneOutput.size() != 0)
												||
												(tmpCmd.indexOf("ts_users.exe") >= 0  || tmpCmd.indexOf("horizonviewclientdetails.exe") >= 0)
											)
											{
												if(tmpCmd.indexOf("ts_users.exe") >= 0 || tmpCmd.indexOf("horizonviewclientdetails.exe") >= 0)
												{
													String curTsUserOutput = "";
													if(oneOutput != null && oneOutput.size() > 0)
														curTsUserOutput = (String)oneOutput.get(0);

													if(curTsUserOutput != null && !curTsUserOutput.equalsIgnoreCase(previousTsUserOutput))
													{
														//clears the data from failed table
														failedCmds = new Hashtable();
														previousTsUserOutput = curTsUserOutput; // which is current output
													}
												}
												oneCollectedOutputs.put( getCommandName(tmpCmd), outputs);
											}
											else
											{
												System.out.println("[EgInsideViewPushHelper] 222 command ="+ tmpCmd +" putting in failed commands");
												failedCmds.put(tmpCmd, new Long(currTimeee));
											}
										}										
										else if(outputs == null || outputs.size() == 0)
										{
											failedCmds.put(tmpCmd, new Long(currTimeee));
										}
										long nextRunTime = getNextRunTime(measurePeriod);

										if(lowNextRunTime < 0)
										{
											lowNextRunTime = nextRunTime;
										}
										else if(lowNextRunTime > nextRunTime)
										{
											lowNextRunTime = nextRunTime;
										}

										ht_commandsNextExectionTime.put(tmpCmd,new Long(nextRunTime)) ;

										vmlist.remove(i1);
										i1--;
									}
									else if(System.currentTimeMillis() - aquireAgentThread.startTime > commandTimeOut)
									{
										tmpCmd = aquireAgentThread.getCommand();
										try
										{
											aquireAgentThread.interrupt();
											aquireAgentThread = null;
										}
										catch(Exception ce)
										{

										}
										vmlist.remove(i1);
										i1--;
										if(tmpCmd != null)
                                        {
                                            oneCollectedOutputs.put( getCommandName(tmpCmd) , new ArrayList());
                                        }

										long nextRunTime = getNextRunTime(measurePeriod);

										if(lowNextRunTime < 0)
										{
											lowNextRunTime = nextRunTime;
										}
										else if(lowNextRunTime > nextRunTime)
										{
											lowNextRunTime = nextRunTime;
										}

										ht_commandsNextExectionTime.put(tmpCmd,new Long(nextRunTime)) ;
									}
								}

								// Leaves the drain loop as soon as every thread has been
								// harvested, without a final 5 s sleep.
								if(vmlist == null || vmlist.size() ==0) break;

								try
								{
									Thread.sleep(5*1000);
								}
								catch(Exception wt)
								{
								}
							}
						}

						// Extra logon data is gathered only when the Horizon client details
						// command produced a result in this pass.
						if(oneCollectedOutputs != null && oneCollectedOutputs.containsKey("horizonviewclientdetails.exe"))
						{
							String brokeredBy = "";
							boolean isBrokeredByVMware = false;

							boolean iswindows20xx = false;
							// eg_osinfo.exe output lines are read as "Name=Value" pairs to learn
							// the OS name and the broker.
							ArrayList oneOutput = (ArrayList)oneCollectedOutputs.get(getCommandName("eg_osinfo.exe"));

							if(oneOutput != null && oneOutput.size() >= 2)
							{
								ArrayList valuesList = (ArrayList)oneOutput.get(0);

								if(valuesList != null && valuesList.size() > 0)
								{
									int listSize = valuesList.size();
									String oneValue = "";
									String fieldName = "";
									String fieldNameValue = "";
									StringTokenizer stringTokenizer = null;

									for(int index = 0; index < listSize;index++)
									{
										oneValue = (String)valuesList.get(index);
										if(oneValue == null || oneValue.trim().length() == 0) continue;

										oneValue  = oneValue.trim();
										// StringTokenizer treats "=" as a single-character
										// delimiter and merges runs of it, and only the first two
										// tokens are read; for "A=B=C" the value is "B".
										stringTokenizer = new StringTokenizer(oneValue,"=");

										if(stringTokenizer.countTokens() >= 2)
										{
											fieldName = stringTokenizer.nextToken().trim();
											fieldNameValue = stringTokenizer.nextToken().trim();

											if(fieldName.equalsIgnoreCase("OS Name"))
											{
												fieldNameValue = fieldNameValue.trim();
												// indexOf > 0 requires the year after the first
												// character; "Microsoft Windows Server 2019
												// Standard" sets iswindows20xx.
												if(fieldNameValue.indexOf("2019") > 0 || fieldNameValue.indexOf("2012") > 0 || fieldNameValue.indexOf("2008") > 0)
												{
													iswindows20xx = true;
												}
											}
											else if(fieldName.equalsIgnoreCase("BrokeredBy"))
											{
												if(fieldNameValue.trim().equalsIgnoreCase("VMware"))
												{
													isBrokeredByVMware = true;
												}
											}
										}
									}
								}
							}

							ArrayList brokerlist=null;
							// The Horizon output is consulted only on a non-2008/2012/2019 OS
							// brokered by VMware. Otherwise brokerlist stays null and only the log
							// line below is printed.
							if(iswindows20xx == false && isBrokeredByVMware == true)
							{

								brokerlist = (ArrayList)oneCollectedOutputs.get(getCommandName("horizonviewclientdetails.exe"));
							}

							ArrayList singleBrokerList = null;
							if(brokerlist== null || brokerlist.size()==0)
							{
								System.out.println( " [EgInsideViewPushHelper] horizonviewclient.exe does not provide output");
							}
							else
								singleBrokerList = (ArrayList)brokerlist.get(0);

							String clientItem = null;

							if(singleBrokerList != null && singleBrokerList.size() != 0)
							{
								clientItem = (String)singleBrokerList.get(0);
							}

							brokeredBy = "";
							if(clientItem != null && clientItem.trim().length() > 0)
							{
 								// The first output line is split on the literal "#*#", and its
 								// third field is read as "key=value".
 								ArrayList itemList = myTokenizer(clientItem.trim(), "#*#");

 								if(itemList != null && itemList.size() >= 3)
 								{
 									String clientType = (String)itemList.get(2);
 									if(clientType != null && clientType.trim().length() > 0)
 									{
 										clientType = clientType.trim();
 										int equalIndex = clientType.indexOf("=");
 										if(equalIndex > 0)
 										{
											// For the line "a#*#b#*#Broker=host1" the third field
											// is "Broker=host1", so brokeredBy becomes "host1".
											brokeredBy = clientType.substring(equalIndex + 1);
 										}
 									}
 								}
							}

							if(brokeredBy != null && brokeredBy.trim().length() > 0)
							{
								String brokerMachine = brokeredBy.trim();
								// The event log is read first; Horizon log and profile size are
								// added only when it returned data.
								InsideViewUserLogon user = new InsideViewUserLogon(this.installDir);
								ArrayList inviewUserArrayList = user.GetEventLogOutput();

								if(inviewUserArrayList != null && inviewUserArrayList.size() > 0)
								{
									ArrayList valueList = new ArrayList();
									// Wrapped as [lines, empty list] to match the two-element
									// shape the command outputs use.
									valueList.add(inviewUserArrayList);
									valueList.add(new ArrayList());

									oneCollectedOutputs.put( "vmglogonevent", valueList);

									ArrayList hrznArrayList = user.GetHrznLogOutput();
									System.out.println("Horizon log output =>"+hrznArrayList);

	                                if(hrznArrayList != null && hrznArrayList.size() > 0)
										oneCollectedOutputs.put( "vmghrznlog", hrznArrayList);

									ArrayList profileSizeOutput = user.getUserProfileSize(brokerMachine);

									if( profileSizeOutput != null && profileSizeOutput.size() > 0)
										oneCollectedOutputs.put( "vmguserprofile", profileSizeOutput);
								}
							}
						}
					}
 					// Runs every pass while an agent address is set, even when the schedule is
 					// empty and the table has no entries.
 					pushDataToRemoteAgent(oneCollectedOutputs);
					oneCollectedOutputs = null;
					System.out.println("=============================================================================================");
				}
				else
					{
						System.out.println("[EgInsideViewPushHelper] not found remote agent. so going to sleep for few secs");
						suspendForPeriod(5 * 1000);
						continue;
					}
		}
	}

	/**
	 * Sends one pass's table to the agent named by EgCheckRemoteAgent: connect, open output
	 * stream, send and read the reply, then close the streams and socket. Nothing is sent, and no
	 * error is raised, when a field is missing or the connection fails.
	 */
	public void pushDataToRemoteAgent(Hashtable oneRecord)
	{
		String tmpAgentIp = null;
		String tmpVmName = null;
		String tmpCompName = null;
		int tmpAgentPort = 0;
		boolean isConnected = false;

		tmpAgentIp = EgCheckRemoteAgent.remoteAgentIpAddr;
		tmpCompName = EgCheckRemoteAgent.componentName;
		tmpVmName = EgCheckRemoteAgent.vmName;
		tmpAgentPort = EgCheckRemoteAgent.remoteAgentPort;
		System.out.println(" [EgInsideViewPushHelper] agentIp ="+tmpAgentIp+"\tvmName ="+tmpVmName+"\tcompName ="+tmpCompName+"\tagentPort ="+tmpAgentPort);
		// The port is not checked; a null address, VM name or component name skips the push.
		if(tmpAgentIp !=null && tmpVmName !=null && tmpCompName !=null)
		{
			isConnected = connectToRemoteAgent(tmpAgentIp, tmpAgentPort);
			System.out.println(" [EgInsideViewPushHelper] isConnected : " + isConnected + " agentIp : " + tmpAgentIp );
			if(isConnected)
			{
				if(openStream())
				{
					sendOutputs(tmpVmName, tmpCompName, oneRecord);
					closeStream();
				}
				else
					System.out.println(" [EgInsideViewPushHelper] cant able to open stream for remote agent"+tmpAgentIp+" port "+tmpAgentPort);
				closeSocketConnection();
			}
			else
			{
				System.out.println(" [EgInsideViewPushHelper] remote agent = "+tmpAgentIp+"\tnot listening in port "+tmpAgentPort);
			}
		}
	}
	/**
	 * Opens a socket to the agent and applies the read timeout; returns false and logs on any
	 * exception.
	 */
	private boolean connectToRemoteAgent(String remoteAgentIp, int remoteAgentPort)
	{
		boolean isConnected = true;

		try
		{
			// Keeps the read timeout at least one second.
			if(timeout < 1000)
				timeout = 1000;

			client = new Socket (remoteAgentIp, remoteAgentPort);
			client.setSoTimeout(timeout);
		}
		catch(Exception e)
		{
			System.err.println(" [EgInsideViewPushHelper] Error connecting to " + remoteAgentIp + " at " + new Date() + " " + e.toString());
			e.printStackTrace();
			isConnected = false;
			// Closes the object streams still held from a previous push, if any.
			closeStream();
		}
		return isConnected;
	}

	/**
	 * Wraps the socket output in an ObjectOutputStream. Its stream header stays in the buffer
	 * until sendOutputs flushes.
	 */
	private boolean openStream()
    {
        try
        {
			clientToServer = new ObjectOutputStream(new BufferedOutputStream(client.getOutputStream()));
			return true;
		}
		catch(Exception e)
		{

			System.out.println("[EgInsideViewPushHelper]  Error openStreams   errorMsg =" + e.toString() + "\tat " + new Date());
		}
		return false;
	}

	private void closeStream()
    {
        try
        {
			if(clientToServer != null) clientToServer.close();
			if(serverToClient != null) serverToClient.close();
		}
		catch(Exception e)
		{
			System.out.println("[EgInsideViewPushHelper]  Error closeStream   errorMsg =" + e.toString() + "\tat " + new Date());
		}
	}
	private void closeSocketConnection()
    {
        try
        {
			if(client != null)
				client.close();
		}
		catch(Exception e)
		{
			System.out.println("[EgInsideViewPushHelper]  Error closeSocketConnection   errorMsg =" + e.toString() + "\tat " + new Date());
		}
	}

	/**
	 * Writes three objects in a fixed order: encrypted header, plain VM details string, outputs
	 * table. Then flushes and reads one reply. Errors while writing are logged; errors while
	 * reading the reply, including a read timeout, are ignored.
	 */
	private void sendOutputs(String tmpVmName, String tmpCompName, Hashtable output)
    {
		try
		{
			String firstStr = "";
			String encrptString = "";
			String vmDetails = "";

			firstStr = messageHeader+tmpCompName+"^#~"+tmpVmName ;
			// Fields are separated by "~!~"; the state is always reported as on, and the DNS name
			// is left blank.
			vmDetails = "Machine Name:"+tmpVmName +"~!~IP Address:"+EgCheckRemoteAgent.vmIpAddress+"~!~OS:"+EgCheckRemoteAgent.vmOS+"~!~State:"+"VM_EXECUTION_STATE_ON"+"~!~DNSname:";

            // The receiver reads objects in write order, so header, details and table must stay in
            // this sequence.
            encrptString = EgCrypt.oldencrypt(firstStr);
			clientToServer.writeObject(encrptString);
			clientToServer.writeObject(vmDetails);
			clientToServer.writeObject(output);

            clientToServer.flush();
			System.out.println(new Date() + " [EgInsideViewPushHelper]  sent output to remote agent at " + new Date());

			try
			{
				// Created only after the flush because the ObjectInputStream constructor blocks
				// until it reads the peer's stream header.
				serverToClient = new ObjectInputStream(client.getInputStream())
				{
					protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
					{
						// Only java.lang.String may be deserialized from the reply; any other
						// class, and every proxy class, aborts the read with
						// InvalidClassException.
						if(!String.class.getName().equals(desc.getName()))
							throw new InvalidClassException(desc.getName(), "unexpected class in reply");
						return super.resolveClass(desc);
					}

					protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
					{
						throw new InvalidClassException("unexpected proxy class in reply");
					}
				};
				// A non-String or null reply leaves reply empty; it is only logged.
				Object serverMsg = serverToClient.readObject();
				String reply = "";
				if(serverMsg != null && serverMsg instanceof String)
				{
					reply  = (String)serverMsg;
				}

				System.out.println(" [EgInsideViewPushHelper] message received from server =" + reply);
			}
			catch(Exception c1)
			{

			}

		}
		catch(Exception e)
		{
			System.out.println("[EgInsideViewPushHelper]  Error sendOutputs   errorMsg =" + e.toString() + "\tat " + new Date());
			e.printStackTrace();
		}
	}

	/**
	 * Sleeps for the given ms; an interrupt ends the wait early and is only printed.
	 */
	private static void suspendForPeriod(long sleepTime)
	{
		try
		{
			Thread.sleep(sleepTime);
		}
		catch ( InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	 // next run lies randomly between 46% and 100% of diff from now
	 public long getNextRunTime(long diff)
	 {
		// Draws rand from [0.1, 1.0), so the delay spans 0.4d + 0.6d × 0.1 = 0.46d up to just
		// below d. For d = 300000 that is 138000 to 300000 ms from now.
		double minDelay = 0.4 * diff;
		double delaySpan = (1 - 0.4) * diff;
		double rand = getRandom(0.1, 1.0, new Random());

		long delay = (long)(minDelay + delaySpan * rand);
		return System.currentTimeMillis() + delay;
	}

	/**
	 * Uniform value in [min, max), taken from rand.nextDouble.
	 */
	public double getRandom(double min, double max, Random rand)
	{
		return (max - min) * rand.nextDouble() + min;
	}

	/**
	 * Returns a LinkedHashMap whose iteration order is ascending by Long value. Collections.sort
	 * is stable, so equal times keep the Hashtable's iteration order. Every value must be a Long
	 * or the cast throws.
	 */
	public Map sortTable(Hashtable unsortMap)
	{
		Map sortedMap = new LinkedHashMap();

		ArrayList list = new ArrayList(unsortMap.entrySet());
		Collections.sort( list, new Comparator()
		{
			public int compare( Object o1, Object o2 )
			{
				Map.Entry obj1 = ( Map.Entry ) o1;
				Map.Entry obj2 = ( Map.Entry ) o2;
				return ( (Long) obj1.getValue() ).compareTo((Long) obj2.getValue());
			}
		} );

		for(Iterator iter = list.iterator(); iter.hasNext(); )
		{
			Map.Entry entry = (Map.Entry)iter.next();
			sortedMap.put(entry.getKey(), entry.getValue());
		}

		return sortedMap;
	}
    /**
     * Maps the installDir-dependent browserutil and useridletime command lines to fixed output
     * keys; all other commands keep their full line as the key. A match requires the name after
     * position 0.
     */
    private String getCommandName(String commandName)
    {
        String cmdname = commandName;
        if(commandName != null)
        {
            if(commandName.indexOf("browserutil.exe") > 0)
                cmdname = "processstarter.exe browserutil.exe";
            else if(commandName.indexOf("useridletime.exe") > 0)
                cmdname = "runcmdinsession.exe 0 useridletime.exe";
        }
        return cmdname;
    }

	 /**
	  * Splits on the whole delimiter string, unlike StringTokenizer. Empty fields are kept and
	  * each field is trimmed: "a#*##*#c" gives [a, "", c]. A null or empty line gives an empty
	  * list, and a line without the delimiter gives a one-element list.
	  */
	 public ArrayList myTokenizer(String oneLine,String delemeter)
	{
		if(oneLine == null || oneLine.length() == 0)
		{
			return new ArrayList();
		}
		else
		{
			ArrayList tokenizeArrayList = new ArrayList();
			int found = 0;
			int startIndex = 0;
			try
			{
				found = oneLine.indexOf(delemeter);
				while(found >= 0)
				{
					tokenizeArrayList.add(oneLine.substring(startIndex, found).trim());
					startIndex = found + delemeter.length();
					found = oneLine.indexOf(delemeter, startIndex);
				}
				tokenizeArrayList.add(oneLine.substring(startIndex).trim());
			}
			catch(Exception ecc)
			{
				ecc.printStackTrace();
			}
			return tokenizeArrayList;
		}
	 }

	 /**
	  * Starts one helper thread with a fixed install folder.
	  */
	 public static void main(String[] args)
	 {
		 EgInsideViewPushHelper helper = new EgInsideViewPushHelper("C:\\eGVmAgent");
		 helper.start();
	  }
}
