/*
 * Queries two WMI performance classes in the ROOT\CIMV2 namespace through JNA's WbemcliUtil and
 * WmiQueryHandler. It turns each returned instance into a list of Integer values keyed by that
 * instance's Name property. The network lists hold 13 values and the graphics lists hold 9, in the
 * fixed order in which the code adds them. RemoteFXUsers relies on those lengths and indexes. Each
 * getter makes a new handler and catches any exception, printing it and returning the rows added
 * before the failure.
 */
import com.sun.jna.platform.win32.COM.WbemcliUtil;

import java.util.ArrayList;
import java.util.Hashtable;

public class RemoteFXUsersInfo {

	/**
	 * Replaced at the start of each getter, so each query uses its own handler.
	 */
	private WmiQueryHandler wmiQueryHandler;
	
	//-----------------------------------------START - Win32_PerfFormattedData_Counters_RemoteFXNetwork ENUM CLASS-----------------------------------------
	private enum Win32_PerfFormattedData_Counters_RemoteFXNetwork {
		
		/**
		 * Each constant names a WMI property that the query requests; Name becomes the table key
		 * and is not stored in the value list.
		 */
		Name, BaseTCPRTT, BaseUDPRTT, CurrentTCPBandwidth, CurrentTCPRTT, CurrentUDPBandwidth, CurrentUDPRTT,
		FECRate, LossRate, RetransmissionRate, TCPReceivedRate, TCPSentRate, UDPReceivedRate, UDPSentRate
	}
	
	/**
	 * Binds the network WMI class name to its property enum, and is reused for every call on this
	 * object.
	 */
	private final WbemcliUtil.WmiQuery<Win32_PerfFormattedData_Counters_RemoteFXNetwork> RemoteFXNetworkQuery =
			new WbemcliUtil.WmiQuery<Win32_PerfFormattedData_Counters_RemoteFXNetwork>("Win32_PerfFormattedData_Counters_RemoteFXNetwork", Win32_PerfFormattedData_Counters_RemoteFXNetwork.class);
	
	//-----------------------------------------END - Win32_PerfFormattedData_Counters_RemoteFXNetwork ENUM CLASS-----------------------------------------
	
	
	//-----------------------------------------START - Win32_PerfFormattedData_Counters_RemoteFXGraphics ENUM CLASS-----------------------------------------
	private enum Win32_PerfFormattedData_Counters_RemoteFXGraphics {
		
		/**
		 * Properties of the graphics class; Name is again used only as the key.
		 */
		Name, AverageEncodingTime, FrameQuality, FramesSkippedPerSecondInsufficientClientResources, FramesSkippedPerSecondInsufficientNetworkResources,
		FramesSkippedPerSecondInsufficientServerResources,GraphicsCompressionratio, InputFramesPerSecond, OutputFramesPerSecond, SourceFramesPerSecond
	}
	
	/**
	 * Binds the graphics WMI class name to its property enum.
	 */
	private final  WbemcliUtil.WmiQuery<Win32_PerfFormattedData_Counters_RemoteFXGraphics> RemoteFXGraphicsQuery =
			new WbemcliUtil.WmiQuery<Win32_PerfFormattedData_Counters_RemoteFXGraphics>("Win32_PerfFormattedData_Counters_RemoteFXGraphics", Win32_PerfFormattedData_Counters_RemoteFXGraphics.class);
	//-----------------------------------------END - Win32_PerfFormattedData_Counters_RemoteFXGraphics ENUM CLASS-----------------------------------------	
	
	public Hashtable getRemoteFxNetwork()
	{
		// Each call creates a new handler and a new table, so tables returned earlier are not
		// shared.
		wmiQueryHandler = new WmiQueryHandler();
		
		Hashtable remoteFxNetworkTable = new Hashtable();
		try
		{
			WbemcliUtil.WmiResult<Win32_PerfFormattedData_Counters_RemoteFXNetwork> result = 
					wmiQueryHandler.queryWMI("ROOT\\CIMV2", RemoteFXNetworkQuery);
			
			// A null or empty result yields an empty table, which callers treat as having no
			// sessions.
			if(result == null) return remoteFxNetworkTable;
			
			int cnt = result.getResultCount();
			
			if(cnt == 0) return remoteFxNetworkTable;
			
			for(int i = 0; i<cnt; i++)
			{
				// Row i is read field by field with the same index for every property.
				String name = wmiQueryHandler.getString(result, Win32_PerfFormattedData_Counters_RemoteFXNetwork.Name, i);
				int baseTcpRtt = wmiQueryHandler.getInt(result, Win32_PerfFormattedData_Counters_RemoteFXNetwork.BaseTCPRTT, i);
				int baseUdpRtt = wmiQueryHandler.getInt(result, Win32_PerfFormattedData_Counters_RemoteFXNetwork.BaseUDPRTT, i);
				int currentTcpBandwidth = wmiQueryHandler.getInt(result, Win32_PerfFormattedData_Counters_RemoteFXNetwork.CurrentTCPBandwidth, i);
				int currentTcpRtt = wmiQueryHandler.getInt(result, Win32_PerfFormattedData_Counters_RemoteFXNetwork.CurrentTCPRTT, i);
				int currentUdpBandwidth = wmiQueryHandler.getInt(result, Win32_PerfFormattedData_Counters_RemoteFXNetwork.CurrentUDPBandwidth, i);
				int currentUdpRtt = wmiQueryHandler.getInt(result, Win32_PerfFormattedData_Counters_RemoteFXNetwork.CurrentUDPRTT, i);
				int fecRate = wmiQueryHandler.getInt(result, Win32_PerfFormattedData_Counters_RemoteFXNetwork.FECRate, i);
				int lossRate = wmiQueryHandler.getInt(result, Win32_PerfFormattedData_Counters_RemoteFXNetwork.LossRate, i);
				int retransmissionRate = wmiQueryHandler.getInt(result, Win32_PerfFormattedData_Counters_RemoteFXNetwork.RetransmissionRate, i);
				int tcpReceivedRate = wmiQueryHandler.getInt(result, Win32_PerfFormattedData_Counters_RemoteFXNetwork.TCPReceivedRate, i);
				int tcpSentRate = wmiQueryHandler.getInt(result, Win32_PerfFormattedData_Counters_RemoteFXNetwork.TCPSentRate, i);
				int udpReceivedRate = wmiQueryHandler.getInt(result, Win32_PerfFormattedData_Counters_RemoteFXNetwork.UDPReceivedRate, i);
				int udpSentRate = wmiQueryHandler.getInt(result, Win32_PerfFormattedData_Counters_RemoteFXNetwork.UDPSentRate, i);
				
				// The list order (base RTTs, current bandwidth and RTT pairs, FEC, loss,
				// retransmission, then TCP and UDP rates) fixes the indexes 0 to 12 that
				// RemoteFXUsers appends.
				ArrayList list = new ArrayList();
				list.add(new Integer(baseTcpRtt));
				list.add(new Integer(baseUdpRtt));
				list.add(new Integer(currentTcpBandwidth ));
				list.add(new Integer(currentTcpRtt ));
				list.add(new Integer(currentUdpBandwidth ));
				list.add(new Integer(currentUdpRtt ));
				list.add(new Integer(fecRate));
				list.add(new Integer(lossRate));
				list.add(new Integer(retransmissionRate));
				list.add(new Integer(tcpReceivedRate));
				list.add(new Integer(tcpSentRate));
				list.add(new Integer(udpReceivedRate));
				list.add(new Integer(udpSentRate));
				
				// Rows that share a name overwrite each other, so only the last one survives; a
				// null name would make Hashtable.put throw, which the catch below handles.
				remoteFxNetworkTable.put(name, list);
			}
		}
		catch (Exception e)
		{
			// A failure partway through leaves the rows already stored, and that partial table is
			// still returned.
			e.printStackTrace();
		}
		
		
		return remoteFxNetworkTable;
	}
	
	public Hashtable getRemoteFxGraphics()
	{
		// Mirrors getRemoteFxNetwork but for the graphics class.
		wmiQueryHandler = new WmiQueryHandler();
		
		Hashtable remoteFxGraphicsTable = new Hashtable();
		try
		{
			WbemcliUtil.WmiResult<Win32_PerfFormattedData_Counters_RemoteFXGraphics> result = 
					wmiQueryHandler.queryWMI("ROOT\\CIMV2", RemoteFXGraphicsQuery);
			
			// A null or empty result yields an empty table, which makes RemoteFXUsers skip every
			// session.
			if(result == null) return remoteFxGraphicsTable;
			
			int cnt = result.getResultCount();
			
			if(cnt == 0) return remoteFxGraphicsTable;
			
			for(int i = 0; i<cnt; i++)
			{
				String name = wmiQueryHandler.getString(result, Win32_PerfFormattedData_Counters_RemoteFXGraphics.Name, i);
				int averageEncodingTime = wmiQueryHandler.getInt(result, Win32_PerfFormattedData_Counters_RemoteFXGraphics.AverageEncodingTime, i);
				int frameQuality = wmiQueryHandler.getInt(result, Win32_PerfFormattedData_Counters_RemoteFXGraphics.FrameQuality, i);
				int framesSkippedPerSecondInsufficientClientResources = wmiQueryHandler.getInt(result, Win32_PerfFormattedData_Counters_RemoteFXGraphics.FramesSkippedPerSecondInsufficientClientResources, i);
				int framesSkippedPerSecondInsufficientNetworkResources = wmiQueryHandler.getInt(result, Win32_PerfFormattedData_Counters_RemoteFXGraphics.FramesSkippedPerSecondInsufficientNetworkResources, i);
				int framesSkippedPerSecondInsufficientServerResources = wmiQueryHandler.getInt(result, Win32_PerfFormattedData_Counters_RemoteFXGraphics.FramesSkippedPerSecondInsufficientServerResources, i);
				int graphicsCompressionratio = wmiQueryHandler.getInt(result, Win32_PerfFormattedData_Counters_RemoteFXGraphics.GraphicsCompressionratio, i);
				int inputFramesPerSecond = wmiQueryHandler.getInt(result, Win32_PerfFormattedData_Counters_RemoteFXGraphics.InputFramesPerSecond, i);
				int outputFramesPerSecond = wmiQueryHandler.getInt(result, Win32_PerfFormattedData_Counters_RemoteFXGraphics.OutputFramesPerSecond, i);
				int sourceFramesPerSecond = wmiQueryHandler.getInt(result, Win32_PerfFormattedData_Counters_RemoteFXGraphics.SourceFramesPerSecond, i);
				
				// The order here fixes indexes 0 to 8, from average encoding time to source frames
				// per second, as appended by RemoteFXUsers.
				ArrayList list = new ArrayList();
				list.add(new Integer(averageEncodingTime));
				list.add(new Integer(frameQuality));
				list.add(new Integer(framesSkippedPerSecondInsufficientClientResources ));
				list.add(new Integer(framesSkippedPerSecondInsufficientNetworkResources ));
				list.add(new Integer(framesSkippedPerSecondInsufficientServerResources ));
				list.add(new Integer(graphicsCompressionratio ));
				list.add(new Integer(inputFramesPerSecond));
				list.add(new Integer(outputFramesPerSecond));
				list.add(new Integer(sourceFramesPerSecond));
				
				// Later rows with the same name replace earlier ones.
				remoteFxGraphicsTable.put(name, list);
			}
		}
		catch (Exception e)
		{
			// Rows stored before a failure are kept and returned.
			e.printStackTrace();
		}
		
		return remoteFxGraphicsTable;
	}
	
	/**
	 * Runs only the network query and discards its result.
	 */
	public static void main (String args[])
	{
		RemoteFXUsersInfo remoteFxObject = new RemoteFXUsersInfo();
		
		remoteFxObject.getRemoteFxNetwork();
	}
}
