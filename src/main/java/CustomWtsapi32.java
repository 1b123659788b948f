import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

public interface CustomWtsapi32 extends StdCallLibrary {

	CustomWtsapi32 INSTANCE = Native.load("Wtsapi32", CustomWtsapi32.class, W32APIOptions.DEFAULT_OPTIONS);

	boolean WTSEnumerateSessions(WinNT.HANDLE hServer, int Reserved, int Version, PointerByReference ppSessionInfo,
			IntByReference pCount);

	boolean WTSQuerySessionInformation(WinNT.HANDLE hServer, int SessionId, int WTSInfoClass, PointerByReference ppBuffer,
			IntByReference pBytesReturned);

	void WTSFreeMemory(Pointer pMemory);

	@Structure.FieldOrder({ "sessionId", "pWinStationName", "state" })
	class WTS_SESSION_INFO extends Structure {
		public int sessionId;
		public String pWinStationName;
		public int state;

		public WTS_SESSION_INFO(Pointer p) {
			super(p);
			read();
		}
	}

	@Structure.FieldOrder({ "ClientName", "Domain", "UserName", "WorkDirectory", "InitialProgram", "EncryptionLevel",
			"ClientAddressFamily", "ClientAddress", "HRes", "VRes", "ColorDepth", "ClientDirectory", "ClientBuildNumber",
			"ClientHardwareId", "ClientProductId", "OutBufCountHost", "OutBufCountClient", "OutBufLength", "DeviceId" })
	class WTSCLIENT extends Structure {
		public char[] ClientName = new char[21];
		public char[] Domain = new char[18];
		public char[] UserName = new char[21];
		public char[] WorkDirectory = new char[261];
		public char[] InitialProgram = new char[261];
		public byte EncryptionLevel;
		public WinDef.ULONG ClientAddressFamily;
		public WinDef.USHORT[] ClientAddress = new WinDef.USHORT[31];
		public WinDef.USHORT HRes;
		public WinDef.USHORT VRes;
		public WinDef.USHORT ColorDepth;
		public char[] ClientDirectory = new char[261];
		public WinDef.ULONG ClientBuildNumber;
		public WinDef.ULONG ClientHardwareId;
		public WinDef.USHORT ClientProductId;
		public WinDef.USHORT OutBufCountHost;
		public WinDef.USHORT OutBufCountClient;
		public WinDef.USHORT OutBufLength;
		public char[] DeviceId = new char[261];

		public WTSCLIENT(Pointer p) {
			super(p);
			read();
		}
	}
}
