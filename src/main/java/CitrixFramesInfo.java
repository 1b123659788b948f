import com.sun.jna.platform.win32.COM.WbemcliUtil;

import java.util.ArrayList;

public class CitrixFramesInfo {

    /**
     * The constant names are used as WMI property names, so they must match the Citrix class
     * properties exactly, including case.
     */
    private enum Citrix_VirtualChannel_Thinwire_Enum {
        SessionID, sessionKey, Component_fps;

    }
    private enum Citrix_Euem_RoundTrip {

        SessionID, InputBandwidthAvailable, InputBandwidthUsed, OutputBandwidthAvailable, OutputBandwidthUsed, NetworkLatency, RoundtripTime;
    }

    private final WbemcliUtil.WmiQuery<Citrix_VirtualChannel_Thinwire_Enum> ThinwireQuery =
            new WbemcliUtil.WmiQuery<Citrix_VirtualChannel_Thinwire_Enum>("Citrix_VirtualChannel_Thinwire_Enum", Citrix_VirtualChannel_Thinwire_Enum.class);

    private final WbemcliUtil.WmiQuery<Citrix_Euem_RoundTrip> RoundTripQuery =
            new WbemcliUtil.WmiQuery<Citrix_Euem_RoundTrip>("Citrix_Euem_RoundTrip", Citrix_Euem_RoundTrip.class);

    private WmiQueryHandler wmiQueryHandler;

    /**
     * Returns one "FrameRate;sessionId;sessionKey;fps" line per row of the HDX class, or an empty
     * list when there are no rows. If an exception occurs, it is printed and the rows read before
     * it are still returned.
     */
    public ArrayList getThinwireEnum() {
        this.wmiQueryHandler = new WmiQueryHandler();
        ArrayList rtnValues = new ArrayList();
        try {
            WbemcliUtil.WmiResult<Citrix_VirtualChannel_Thinwire_Enum> bqueryResults =
                    wmiQueryHandler.queryWMI("Root\\Citrix\\HDX", ThinwireQuery);
            if (bqueryResults == null) {
                return rtnValues;
            }

            int count = bqueryResults.getResultCount();
            if (count == 0) {
                return rtnValues;
            }

            int sessionId = 0;
            String sessionkey = "";
            int fps = 0;

            for (int i = 0; i < count; i++) {

                sessionId = wmiQueryHandler.getInt(bqueryResults, Citrix_VirtualChannel_Thinwire_Enum.SessionID, i);
                sessionkey = wmiQueryHandler.getString(bqueryResults, Citrix_VirtualChannel_Thinwire_Enum.sessionKey, i);
                fps = wmiQueryHandler.getInt(bqueryResults, Citrix_VirtualChannel_Thinwire_Enum.Component_fps, i);

                rtnValues.add("FrameRate;" + sessionId + ";" + sessionkey + ";" + fps);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rtnValues;
    }

    /**
     * Returns one "Latency;..." line per row of the EUEM round-trip class, or an empty list when
     * there are no rows. After an exception, the rows read before it are still returned.
     */
    public ArrayList getRoundTripTime() {
        this.wmiQueryHandler = new WmiQueryHandler();
        ArrayList rtnValues = new ArrayList();
        try {
            WbemcliUtil.WmiResult<Citrix_Euem_RoundTrip> bqueryResults =
                    wmiQueryHandler.queryWMI("ROOT\\Citrix\\EUEM", RoundTripQuery);
            if (bqueryResults == null) {
                return rtnValues;
            }

            int count = bqueryResults.getResultCount();
            if (count == 0) {
                return rtnValues;
            }

            int sessionId = 0;
            int inputBW = 0;
            int inputUsed = 0;
            int outputBW = 0;
            int outputUsed = 0;
            int latency = 0;
            int rt = 0;
            for (int i = 0; i < count; i++) {

                sessionId = wmiQueryHandler.getInt(bqueryResults, Citrix_Euem_RoundTrip.SessionID, i);
                inputBW = wmiQueryHandler.getInt(bqueryResults, Citrix_Euem_RoundTrip.InputBandwidthAvailable, i);
                inputUsed = wmiQueryHandler.getInt(bqueryResults, Citrix_Euem_RoundTrip.InputBandwidthUsed, i);
                outputBW = wmiQueryHandler.getInt(bqueryResults, Citrix_Euem_RoundTrip.OutputBandwidthAvailable, i);
                outputUsed = wmiQueryHandler.getInt(bqueryResults, Citrix_Euem_RoundTrip.OutputBandwidthUsed, i);
                latency = wmiQueryHandler.getInt(bqueryResults, Citrix_Euem_RoundTrip.NetworkLatency, i);
                rt = wmiQueryHandler.getInt(bqueryResults, Citrix_Euem_RoundTrip.RoundtripTime, i);

                // The field order differs from the enum: round-trip time comes before latency,
                // followed by input available, input used, output available and output used.
                rtnValues.add("Latency;" + sessionId + ";" + rt + ";" + latency + ";" + inputBW + ";"
                        + inputUsed + ";" + outputBW + ";" + outputUsed);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rtnValues;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        CitrixFramesInfo citrixFramesInfo = new CitrixFramesInfo();
        System.out.println("Thinwire " + citrixFramesInfo.getThinwireEnum());
        System.out.println("RoundTrip " + citrixFramesInfo.getRoundTripTime());
    }

}
