/*
 * Reads performance counters through CPdh for the VMware Blast display protocol and twelve related
 * per-channel counter objects, and returns the readings as text lines. One shared instance,
 * obtained through getInstance, owns a CPdh for each of the thirteen counter objects.
 * getVMwareBlastData walks them in a fixed order: it discovers each object's instances, configures
 * that object's CPdh, reads one row of values per instance and formats each row as
 * "object##instance=v1#v2...". The whole walk runs under the syncString lock, and its result is
 * cached in static fields for ten seconds. For the top-level Blast object, the counter set is
 * probed until one returns values (first the estimated names, then the VNC names), and the working
 * set is remembered for later runs.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;

public class VMwareBlast
{
	/**
	 * Lock shared by getInstance and getVMwareBlastData. Because it is built with new String, it
	 * is a distinct object from the interned "VMwareBlast" literal, so code that locks on that
	 * literal elsewhere does not contend with this lock.
	 */
	public static String syncString = new String("VMwareBlast");
	
	/**
	 * Lazily created single instance; the private constructor means getInstance is the only way to
	 * obtain one.
	 */
	private static VMwareBlast vmwareBlastObj = null;
	/**
	 * Counter object names passed to CPdh.discoverInstances and setObject; each one has a matching
	 * CPdh, instance array and value matrix below.
	 */
	private static String blastObject = "VMware Blast";
	private static String sessionObject = "VMware Blast Session Counters";
	private static String imagingObject = "VMware Blast Imaging Counters";
	private static String audioObject = "VMware Blast Audio Counters";
	private static String cdrObject = "VMware Blast CDR Counters";
	private static String clipboardObject = "VMware Blast Clipboard Counters";
	private static String html5Object = "VMware Blast HTML5 MMR Counters";
	private static String rtavObject = "VMware Blast RTAV Counters";
	private static String serialObject = "VMware Blast Serial Port and Scanner Counters";
	private static String skypeObject = "VMware Blast Skype for Business Control Counters";
	private static String thinPrintObject = "VMware Blast Thin-Print Counters";
	private static String usbObject = "VMware Blast USB Counters";
	private static String mmrObject = "VMware Blast Windows Media MMR Counters";
	
	/**
	 * Fallback counter set for the Blast object, tried only when estimatedCounters yields no
	 * values. Both sets have four names, because the output line for the Blast object always reads
	 * columns 0 to 3.
	 */
	private static String[] vncCounters = new String[]{"VNC estimated bandwidth","VNC estimated fps","VNC estimated rtt","VNC estimated throughput"};
	/**
	 * First counter set probed for the Blast object.
	 */
	private static String[] estimatedCounters = new String[]{"Estimated bandwidth","Estimated fps","Estimated rtt","Estimated throughput"};
	/**
	 * Six counters, read as columns 0 to 5 of each session row.
	 */
	private static String[] sessionCounters = new String[]{"Received Bytes","Transmitted Bytes","Jitter (Uplink)","RTT","Packet Loss (Uplink)","Estimated Bandwidth (Uplink)"};
	/**
	 * Six counters, read as columns 0 to 5 of each imaging row.
	 */
	private static String[] imagingCounters = new String[]{"Received Bytes","Transmitted Bytes","Dirty frames per second","Poll Rate","FBC Rate","Frames per second"};
	/**
	 * Two-counter set shared by the ten channel objects from audio to Windows Media MMR; their
	 * rows are read as columns 0 and 1 only.
	 */
	private static String[] byteCounters = new String[]{"Received Bytes","Transmitted Bytes"};
	
	/**
	 * Result container: slot 0 holds outList (the formatted data lines) and slot 1 holds errList.
	 * All three lists are replaced with new lists on every uncached run, so a list already
	 * returned to a caller is not changed later.
	 */
	private ArrayList outputList = new ArrayList();
	private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();
	
	/**
	 * One CPdh per counter object, created once in the constructor and reused on every run, so
	 * query state carries over between runs until an object's instances disappear and its handles
	 * are closed.
	 */
	private CPdh blastPdh = null;
	private CPdh sessionPdh = null;
	private CPdh imagingPdh = null;
	private CPdh audioPdh = null;
	private CPdh cdrPdh = null;
	private CPdh clipboardPdh = null;
	private CPdh html5Pdh = null;
	private CPdh rtavPdh = null;
	private CPdh serialPdh = null;
	private CPdh skypePdh = null;
	private CPdh thinPrintPdh = null;
	private CPdh usbPdh = null;
	private CPdh mmrPdh = null;
	
	/**
	 * Latest instance names per object, refreshed by discovery on every uncached run; index i
	 * pairs with row i of the matching value matrix.
	 */
	private String[] blastInstances = null;
	private String[] sessionInstances = null;
	private String[] imagingInstances = null;
	private String[] audioInstances = null;
	private String[] cdrInstances = null;
	private String[] clipboardInstances = null;
	private String[] html5Instances = null;
	private String[] rtavInstances = null;
	private String[] serialInstances = null;
	private String[] skypeInstances = null;
	private String[] thinPrintInstances = null;
	private String[] usbInstances = null;
	private String[] mmrInstances = null;
	
	/**
	 * Latest readings per object: row i holds the counter values for instance i, in the order of
	 * the counter array that was set.
	 */
	private double[][] blastValues = null;
	private double[][] sessionValues = null;
	private double[][] imagingValues = null;
	private double[][] audioValues = null;
	private double[][] cdrValues = null;
	private double[][] clipboardValues = null;
	private double[][] html5Values = null;
	private double[][] rtavValues = null;
	private double[][] serialValues = null;
	private double[][] skypeValues = null;
	private double[][] thinPrintValues = null;
	private double[][] usbValues = null;
	private double[][] mmrValues = null;

	/**
	 * Counter set that returned values for the Blast object, either estimatedCounters or
	 * vncCounters. It is static, so the probe result outlives the instance for the life of the
	 * JVM.
	 */
	private static String[] realCounters = null;
	/**
	 * Once true, the Blast section skips probing and uses realCounters directly. It stays false
	 * while neither set returns values, so every run probes again.
	 */
	private static boolean isRealCountersFound = false;
	
	/**
	 * Time of the last uncached run. Starting at 0 makes the first call always compute, because
	 * the elapsed time is then far above cachePeriod.
	 */
	private static long lastRunTime = 0;
	/**
	 * Cache window in milliseconds. Example: with lastRunTime 50000, a call at 58000 sees 8000 <
	 * 10000 and gets the cached list, while a call at 61000 collects afresh.
	 */
	private static long cachePeriod = 10000;
	/**
	 * Starts as an empty non-null list, so the null check in the cache test passes even before the
	 * first real run.
	 */
	private static ArrayList lastResults = new ArrayList();
	
	/**
	 * Value handed to every CPdh through setSleepTime before addCounters.
	 */
	private static long sleepTime = 100;
	
	/**
	 * Private, so instances come only from getInstance; creates all thirteen CPdh objects up
	 * front, so later code never has to null-check them.
	 */
	private VMwareBlast()
	{
		blastPdh = new CPdh();
		sessionPdh = new CPdh();
		imagingPdh = new CPdh();
		audioPdh = new CPdh();
		cdrPdh = new CPdh();
		clipboardPdh = new CPdh();
		html5Pdh = new CPdh();
		rtavPdh = new CPdh();
		serialPdh = new CPdh();
		skypePdh = new CPdh();
		thinPrintPdh = new CPdh();
		usbPdh = new CPdh();
		mmrPdh = new CPdh();
	}
	
	/**
	 * Double-checked creation: the unsynchronized test avoids taking the lock once the instance
	 * exists, and the second test inside the lock stops two threads that both saw null from each
	 * creating an instance.
	 */
	public static VMwareBlast getInstance()
	{
		if(vmwareBlastObj == null)
		{
			synchronized(syncString)
			{
				if(vmwareBlastObj == null)
				{
					vmwareBlastObj = new VMwareBlast();
				}
			}
		}

		return vmwareBlastObj;
	}
	
	/**
	 * Returns a two-element list whose first element is the list of formatted lines and whose
	 * second is errList. Calls within cachePeriod of the last full run return that same list
	 * object instead of touching CPdh.
	 */
	public ArrayList getVMwareBlastData()
	{
		synchronized(syncString)
		{
			// Both the check and the rebuild happen inside the lock, so concurrent callers never
			// collect at the same time; a caller arriving during a run waits, then receives the
			// fresh cached result.
			if(((System.currentTimeMillis() - lastRunTime) < cachePeriod) && (lastResults != null))
			{
				return lastResults;
			}
			
			// New lists are made here rather than cleared, because the previous outputList is
			// still referenced by lastResults and by callers it was returned to.
			outputList     = new ArrayList();
			outList        = new ArrayList();
			errList        = new ArrayList();

			outputList.add(outList);
			outputList.add(errList);

			// Instances are rediscovered on every run, so sessions that appear or end between runs
			// are picked up.
			blastInstances = CPdh.discoverInstances(blastObject);
			
			if((blastInstances != null) && (blastInstances.length > 0))
			{
				// After a successful probe the known-good set is used directly; otherwise the else
				// branch below tries estimatedCounters and then vncCounters.
				if(isRealCountersFound == true)
				{
					// The object and counters are set again on each run, before the query-handle
					// check, so the CPdh is always configured for the current object and counter
					// set.
					blastPdh.setObject(blastObject);
					blastPdh.setCounters(realCounters);
					
					if(blastPdh.isValidPdhQueryHandle() == false)
					{
						blastPdh.InitializePdh();
					}
					
					// Counters are added only when getCounterPathWithInstances succeeds; on
					// failure setSleep(false) is set instead, and values are still read below.
					if(blastPdh.getCounterPathWithInstances(blastInstances) == true) 
					{
						blastPdh.setSleep(true);
						blastPdh.setSleepTime(sleepTime);
						blastPdh.addCounters();
					}
					else
					{
						blastPdh.setSleep(false);
					}
					
					blastValues = blastPdh.getCounterValuesForInstance();
				}
				else	
				{
					//check if these are real counters
					blastPdh.setObject(blastObject);
					// First probe: if any rows come back, this set is remembered and later runs
					// take the branch above.
					blastPdh.setCounters(estimatedCounters);
					
					if(blastPdh.isValidPdhQueryHandle() == false)
					{
						blastPdh.InitializePdh();
					}
					
					if(blastPdh.getCounterPathWithInstances(blastInstances) == true) 
					{
						blastPdh.setSleep(true);
						blastPdh.setSleepTime(sleepTime);
						blastPdh.addCounters();
					}
					else
					{
						blastPdh.setSleep(false);
					}
					
					blastValues = blastPdh.getCounterValuesForInstance();
					
					// An empty or null result means this set gave no data, so the existing counter
					// handles are closed before the CPdh is switched to the VNC names.
					if((blastValues != null) && (blastValues.length != 0))
					{
						//store the counters in counters variable
						realCounters = estimatedCounters;
						isRealCountersFound = true;
					}
					else
					{
						//check vnc counters
						blastPdh.closeCounterHandles();
						
						// Only the counters change here; the object set above still applies, so
						// the VNC names are looked up under the same Blast object.
						blastPdh.setCounters(vncCounters);
					
						if(blastPdh.isValidPdhQueryHandle() == false)
						{
							blastPdh.InitializePdh();
						}
						
						if(blastPdh.getCounterPathWithInstances(blastInstances) == true) 
						{
							blastPdh.setSleep(true);
							blastPdh.setSleepTime(sleepTime);
							blastPdh.addCounters();
						}
						else
						{
							blastPdh.setSleep(false);
						}
					
						blastValues = blastPdh.getCounterValuesForInstance();
					
						// If this probe also yields nothing, isRealCountersFound stays false and
						// the next uncached run repeats both probes.
						if((blastValues != null) && (blastValues.length > 0))
						{
							realCounters = vncCounters;
							isRealCountersFound = true;
						}
					}
				}
				
				// Both sets have four counters, so columns 0 to 3 exist whichever set was used.
				// Rows are indexed by instance position, so the value matrix is expected to have
				// one row for each discovered instance.
				if((blastValues != null) && (blastValues.length > 0))
				{
					int n = blastInstances.length;
					for(int i=0; i<n; i++)
					{
						// Doubles are concatenated in Java's default form; for example, instance
						// "S1" with values 12.5, 30.0, 4.0, 200.0 gives "VMware
						// Blast##S1=12.5#30.0#4.0#200.0".
						String blastData = "VMware Blast" + "##" + blastInstances[i] + "="+ blastValues[i][0] + "#" + blastValues[i][1] + "#" + blastValues[i][2] + "#" + blastValues[i][3];
						outList.add(blastData);
					}
				}
			}
			else
			{
				// With no instances, both the counter and query handles are released; on a later
				// run that finds instances, isValidPdhQueryHandle is checked again before the CPdh
				// is used.
				blastPdh.closeCounterHandles();
				blastPdh.closeQueryHandle();
			}
			
			// Each object below follows the same pattern as the Blast one but with a fixed counter
			// set and no probing; a failure in one section does not skip the ones after it.
			sessionInstances = CPdh.discoverInstances(sessionObject);
			
			if((sessionInstances != null) && (sessionInstances.length > 0)) 
			{
				sessionPdh.setObject(sessionObject);
				sessionPdh.setCounters(sessionCounters);
				
				if(sessionPdh.isValidPdhQueryHandle() == false)
				{
					sessionPdh.InitializePdh();
				}
				
				if(sessionPdh.getCounterPathWithInstances(sessionInstances) == true) 
				{
					sessionPdh.setSleep(true);
					sessionPdh.setSleepTime(sleepTime);
					sessionPdh.addCounters();
				}
				else
				{
					sessionPdh.setSleep(false);
				}
		
				sessionValues = sessionPdh.getCounterValuesForInstance();
				
				if((sessionValues != null) && (sessionValues.length > 0))
				{
					int n = sessionInstances.length;
					for(int i=0; i<n; i++)
					{
						// Six columns match the six sessionCounters, and the row is appended under
						// the "VMware Blast Session Counters" prefix, which equals sessionObject.
						String sessionData = "VMware Blast Session Counters" + "##" + sessionInstances[i] + "="+ sessionValues[i][0] + "#" + sessionValues[i][1] + "#" + sessionValues[i][2] + "#" + sessionValues[i][3] + "#" + sessionValues[i][4] + "#" + sessionValues[i][5];
						outList.add(sessionData);
					}
				}
			}
			else
			{
				sessionPdh.closeCounterHandles();
				sessionPdh.closeQueryHandle();
			}
			
			// Imaging uses its own six-counter set, formatted in the same way as the session rows.
			imagingInstances = CPdh.discoverInstances(imagingObject);
			
			if((imagingInstances != null) && (imagingInstances.length > 0)) 
			{
				imagingPdh.setObject(imagingObject);
				imagingPdh.setCounters(imagingCounters);
				
				if(imagingPdh.isValidPdhQueryHandle() == false)
				{
					imagingPdh.InitializePdh();
				}
				
				if(imagingPdh.getCounterPathWithInstances(imagingInstances) == true) 
				{
					imagingPdh.setSleep(true);
					imagingPdh.setSleepTime(sleepTime);
					imagingPdh.addCounters();
				}
				else
				{
					imagingPdh.setSleep(false);
				}
		
				imagingValues = imagingPdh.getCounterValuesForInstance();
				
				if((imagingValues != null) && (imagingValues.length > 0))
				{
					int n = imagingInstances.length;
					for(int i=0; i<n; i++)
					{
						// Columns 0 to 5 follow the order of imagingCounters, so reordering that
						// array changes the meaning of each output position.
						String imagingData = "VMware Blast Imaging Counters" + "##" + imagingInstances[i] + "="+ imagingValues[i][0] + "#" + imagingValues[i][1] + "#" + imagingValues[i][2] + "#" + imagingValues[i][3] + "#" + imagingValues[i][4] + "#" + imagingValues[i][5];
						outList.add(imagingData);
					}
				}
			}
			else
			{
				imagingPdh.closeCounterHandles();
				imagingPdh.closeQueryHandle();
			}
			
			// From here on, every object reads only byteCounters, so each output line carries
			// exactly two values: received bytes then transmitted bytes.
			audioInstances = CPdh.discoverInstances(audioObject);
			
			if((audioInstances != null) && (audioInstances.length > 0)) 
			{
				audioPdh.setObject(audioObject);
				audioPdh.setCounters(byteCounters);
				
				if(audioPdh.isValidPdhQueryHandle() == false)
				{
					audioPdh.InitializePdh();
				}
				
				if(audioPdh.getCounterPathWithInstances(audioInstances) == true) 
				{
					audioPdh.setSleep(true);
					audioPdh.setSleepTime(sleepTime);
					audioPdh.addCounters();
				}
				else
				{
					audioPdh.setSleep(false);
				}
				
				audioValues = audioPdh.getCounterValuesForInstance();
			
				if((audioValues != null) && (audioValues.length > 0))
				{
					int n = audioInstances.length;
					for(int i=0; i<n; i++)
					{
						// For example, instance "S1" with 1024.0 received and 2048.0 transmitted
						// gives "VMware Blast Audio Counters##S1=1024.0#2048.0".
						String audioData = "VMware Blast Audio Counters" + "##" + audioInstances[i] + "="+ audioValues[i][0] + "#" + audioValues[i][1];
						outList.add(audioData);
					}
				}
			}
			else
			{
				audioPdh.closeCounterHandles();
				audioPdh.closeQueryHandle();
			}
			
			// Same two-counter pattern as audio, for the CDR object.
			cdrInstances = CPdh.discoverInstances(cdrObject);
			
			if((cdrInstances != null) && (cdrInstances.length > 0)) 
			{
				cdrPdh.setObject(cdrObject);
				cdrPdh.setCounters(byteCounters);
				
				if(cdrPdh.isValidPdhQueryHandle() == false)
				{
					cdrPdh.InitializePdh();
				}
				
				if(cdrPdh.getCounterPathWithInstances(cdrInstances) == true) 
				{
					cdrPdh.setSleep(true);
					cdrPdh.setSleepTime(sleepTime);
					cdrPdh.addCounters();
				}
				else
				{
					cdrPdh.setSleep(false);
				}
				
				cdrValues = cdrPdh.getCounterValuesForInstance();
				
				if((cdrValues != null) && (cdrValues.length > 0))
				{
					int n = cdrInstances.length;
					for(int i=0; i<n; i++)
					{
						String cdrData = "VMware Blast CDR Counters" + "##" + cdrInstances[i] + "="+ cdrValues[i][0] + "#" + cdrValues[i][1];
						outList.add(cdrData);
					}
				}
			}
			else
			{
				cdrPdh.closeCounterHandles();
				cdrPdh.closeQueryHandle();
			}
			
			// Same two-counter pattern, for the clipboard object.
			clipboardInstances = CPdh.discoverInstances(clipboardObject);
			
			if((clipboardInstances != null) && (clipboardInstances.length > 0)) 
			{
				clipboardPdh.setObject(clipboardObject);
				clipboardPdh.setCounters(byteCounters);
				
				if(clipboardPdh.isValidPdhQueryHandle() == false)
				{
					clipboardPdh.InitializePdh();
				}
				
				if(clipboardPdh.getCounterPathWithInstances(clipboardInstances) == true) 
				{
					clipboardPdh.setSleep(true);
					clipboardPdh.setSleepTime(sleepTime);
					clipboardPdh.addCounters();
				}
				else
				{
					clipboardPdh.setSleep(false);
				}
				
				clipboardValues = clipboardPdh.getCounterValuesForInstance();
				
				if((clipboardValues != null) && (clipboardValues.length > 0))
				{
					int n = clipboardInstances.length;
					for(int i=0; i<n; i++)
					{
						String clipboardData = "VMware Blast Clipboard Counters" + "##" + clipboardInstances[i] + "="+ clipboardValues[i][0] + "#" + clipboardValues[i][1];
						outList.add(clipboardData);
					}
				}
			}
			else
			{
				clipboardPdh.closeCounterHandles();
				clipboardPdh.closeQueryHandle();
			}
			
			// Same two-counter pattern, for the HTML5 MMR object.
			html5Instances = CPdh.discoverInstances(html5Object);
			
			if((html5Instances != null) && (html5Instances.length > 0)) 
			{
				html5Pdh.setObject(html5Object);
				html5Pdh.setCounters(byteCounters);
				
				if(html5Pdh.isValidPdhQueryHandle() == false)
				{
					html5Pdh.InitializePdh();
				}
				
				if(html5Pdh.getCounterPathWithInstances(html5Instances) == true) 
				{
					html5Pdh.setSleep(true);
					html5Pdh.setSleepTime(sleepTime);
					html5Pdh.addCounters();
				}
				else
				{
					html5Pdh.setSleep(false);
				}
				
				html5Values = html5Pdh.getCounterValuesForInstance();
				
				if((html5Values != null) && (html5Values.length > 0))
				{
					int n = html5Instances.length;
					for(int i=0; i<n; i++)
					{
						String html5Data = "VMware Blast HTML5 MMR Counters" + "##" + html5Instances[i] + "="+ html5Values[i][0] + "#" + html5Values[i][1];
						outList.add(html5Data);
					}
				}
			}
			else
			{
				html5Pdh.closeCounterHandles();
				html5Pdh.closeQueryHandle();
			}
			
			// Same two-counter pattern, for the RTAV object; setSleepTime is called before
			// setSleep here, the reverse of the earlier sections.
			rtavInstances = CPdh.discoverInstances(rtavObject);
			
			if((rtavInstances != null) && (rtavInstances.length > 0)) 
			{
				rtavPdh.setObject(rtavObject);
				rtavPdh.setCounters(byteCounters);
				
				if(rtavPdh.isValidPdhQueryHandle() == false)
				{
					rtavPdh.InitializePdh();
				}
				
				if(rtavPdh.getCounterPathWithInstances(rtavInstances) == true) 
				{
					rtavPdh.setSleepTime(sleepTime);
					rtavPdh.setSleep(true);
					rtavPdh.addCounters();
				}
				else
				{
					rtavPdh.setSleep(false);
				}
				
				rtavValues = rtavPdh.getCounterValuesForInstance();
				
				if((rtavValues != null) && (rtavValues.length > 0))
				{
					int n = rtavInstances.length;
					for(int i=0; i<n; i++)
					{
						String rtavData = "VMware Blast RTAV Counters" + "##" + rtavInstances[i] + "="+ rtavValues[i][0] + "#" + rtavValues[i][1];
						outList.add(rtavData);
					}
				}
			}
			else
			{
				rtavPdh.closeCounterHandles();
				rtavPdh.closeQueryHandle();
			}
			
			// Same two-counter pattern, for the serial port and scanner object.
			serialInstances = CPdh.discoverInstances(serialObject);
			
			if((serialInstances != null) && (serialInstances.length > 0)) 
			{
				serialPdh.setObject(serialObject);
				serialPdh.setCounters(byteCounters);
				
				if(serialPdh.isValidPdhQueryHandle() == false)
				{
					serialPdh.InitializePdh();
				}
				
				if(serialPdh.getCounterPathWithInstances(serialInstances) == true) 
				{
					serialPdh.setSleepTime(sleepTime);
					serialPdh.setSleep(true);
					serialPdh.addCounters();
				}
				else
				{
					serialPdh.setSleep(false);
				}
				
				serialValues = serialPdh.getCounterValuesForInstance();
				
				if((serialValues != null) && (serialValues.length > 0))
				{
					int n = serialInstances.length;
					for(int i=0; i<n; i++)
					{
						String serialData = "VMware Blast Serial Port and Scanner Counters" + "##" + serialInstances[i] + "="+ serialValues[i][0] + "#" + serialValues[i][1];
						outList.add(serialData);
					}
				}
			}
			else
			{
				serialPdh.closeCounterHandles();
				serialPdh.closeQueryHandle();
			}
			
			// Same two-counter pattern, for the Skype for Business control object.
			skypeInstances = CPdh.discoverInstances(skypeObject);
			
			if((skypeInstances != null) && (skypeInstances.length > 0)) 
			{
				skypePdh.setObject(skypeObject);
				skypePdh.setCounters(byteCounters);
				
				if(skypePdh.isValidPdhQueryHandle() == false)
				{
					skypePdh.InitializePdh();
				}
				
				if(skypePdh.getCounterPathWithInstances(skypeInstances) == true) 
				{
					skypePdh.setSleepTime(sleepTime);
					skypePdh.setSleep(true);
					skypePdh.addCounters();
				}
				else
				{
					skypePdh.setSleep(false);
				}
				
				skypeValues = skypePdh.getCounterValuesForInstance();
				
				if((skypeValues != null) && (skypeValues.length > 0))
				{
					int n = skypeInstances.length;
					for(int i=0; i<n; i++)
					{
						String skypeData = "VMware Blast Skype for Business Control Counters" + "##" + skypeInstances[i] + "="+ skypeValues[i][0] + "#" + skypeValues[i][1];
						outList.add(skypeData);
					}
				}
			}
			else
			{
				skypePdh.closeCounterHandles();
				skypePdh.closeQueryHandle();
			}
			
			// Same two-counter pattern, for the Thin-Print object.
			thinPrintInstances = CPdh.discoverInstances(thinPrintObject);
			
			if((thinPrintInstances != null) && (thinPrintInstances.length > 0)) 
			{
				thinPrintPdh.setObject(thinPrintObject);
				thinPrintPdh.setCounters(byteCounters);
				
				if(thinPrintPdh.isValidPdhQueryHandle() == false)
				{
					thinPrintPdh.InitializePdh();
				}
				
				if(thinPrintPdh.getCounterPathWithInstances(thinPrintInstances) == true) 
				{
					thinPrintPdh.setSleepTime(sleepTime);
					thinPrintPdh.setSleep(true);
					thinPrintPdh.addCounters();
				}
				else
				{
					thinPrintPdh.setSleep(false);
				}
				
				thinPrintValues = thinPrintPdh.getCounterValuesForInstance();
				
				if((thinPrintValues != null) && (thinPrintValues.length > 0))
				{
					int n = thinPrintInstances.length;
					for(int i=0; i<n; i++)
					{
						String thinPrintData = "VMware Blast Thin-Print Counters" + "##" + thinPrintInstances[i] + "="+ thinPrintValues[i][0] + "#" + thinPrintValues[i][1];
						outList.add(thinPrintData);
					}
				}
			}
			else
			{
				thinPrintPdh.closeCounterHandles();
				thinPrintPdh.closeQueryHandle();
			}
			
			// Same two-counter pattern, for the USB object.
			usbInstances = CPdh.discoverInstances(usbObject);
			
			if((usbInstances != null) && (usbInstances.length > 0)) 
			{
				usbPdh.setObject(usbObject);
				usbPdh.setCounters(byteCounters);
				
				if(usbPdh.isValidPdhQueryHandle() == false)
				{
					usbPdh.InitializePdh();
				}
				
				if(usbPdh.getCounterPathWithInstances(usbInstances) == true) 
				{
					usbPdh.setSleepTime(sleepTime);
					usbPdh.setSleep(true);
					usbPdh.addCounters();
				}
				else
				{
					usbPdh.setSleep(false);
				}
				
				usbValues = usbPdh.getCounterValuesForInstance();
				
				if((usbValues != null) && (usbValues.length > 0))
				{
					int n = usbInstances.length;
					for(int i=0; i<n; i++)
					{
						String usbData = "VMware Blast USB Counters" + "##" + usbInstances[i] + "="+ usbValues[i][0] + "#" + usbValues[i][1];
						outList.add(usbData);
					}
				}
			}
			else
			{
				usbPdh.closeCounterHandles();
				usbPdh.closeQueryHandle();
			}
			
			// Last object in the walk, so Windows Media MMR lines always come after all the others
			// in outList.
			mmrInstances = CPdh.discoverInstances(mmrObject);
			
			if((mmrInstances != null) && (mmrInstances.length > 0)) 
			{
				mmrPdh.setObject(mmrObject);
				mmrPdh.setCounters(byteCounters);
				
				if(mmrPdh.isValidPdhQueryHandle() == false)
				{
					mmrPdh.InitializePdh();
				}
				
				if(mmrPdh.getCounterPathWithInstances(mmrInstances) == true) 
				{
					mmrPdh.setSleepTime(sleepTime);
					mmrPdh.setSleep(true);
					mmrPdh.addCounters();
				}
				else
				{
					mmrPdh.setSleep(false);
				}
				
				mmrValues = mmrPdh.getCounterValuesForInstance();
				
				if((mmrValues != null) && (mmrValues.length > 0))
				{
					int n = mmrInstances.length;
					for(int i=0; i<n; i++)
					{
						String mmrData = "VMware Blast Windows Media MMR Counters" + "##" + mmrInstances[i] + "="+ mmrValues[i][0] + "#" + mmrValues[i][1];
						outList.add(mmrData);
					}
				}
			}
			else
			{
				mmrPdh.closeCounterHandles();
				mmrPdh.closeQueryHandle();
			}
			
			outputList.set(0, outList);

			// The cache timestamp is taken after all thirteen sections finish, so the ten-second
			// window counts from the end of collection, not its start.
			lastResults = outputList;
			lastRunTime = System.currentTimeMillis();

			return outputList;
		}
	}
	
	/**
	 * Command-line entry point: sets the install directory, takes one reading and prints it.
	 * ArrayList.toString renders the nested lists, for example "[[VMware Blast##S1=...], []]".
	 */
	public static void main(String s[])
	{
		VMwareBlast obj = VMwareBlast.getInstance();
		
		// With no arguments, the directory comes from EGVMAGENT_INSTALL_DIR and is set only when
		// that variable is present and not blank. Any exception from this lookup is caught and
		// ignored, so collection still runs with the default install directory.
		if(s.length == 0)
		{
			try
			{
				String egVMAgentDir = System.getenv("EGVMAGENT_INSTALL_DIR");
			
			
				if((egVMAgentDir != null) && (egVMAgentDir.trim().length() > 0))
				{
					EgInstallInfo.setInstallDir(egVMAgentDir);
				}
			}
			catch(Exception e)
			{
			}
		}
		else
		{
			// An explicit first argument takes precedence and is used without the blank check
			// applied to the environment variable.
			EgInstallInfo.setInstallDir(s[0]);
		}
		
		// Because vmwareBlastObj was created moments before, lastRunTime is still 0, so this call
		// always performs a full collection rather than returning cached data.
		ArrayList arr = obj.getVMwareBlastData();
		System.out.println(arr);
	}
}
