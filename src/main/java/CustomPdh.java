/*
 * Extends the JNA Pdh binding with PdhGetFormattedCounterValue and its result layout. Only the
 * Value union member that matches the requested dwFormat holds a meaningful reading.
 */
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Union;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Pdh;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.W32APIOptions;

/**
 * JNA mapping of additional functions and structures of the Perfmon (Pdh) library.
 */
public interface CustomPdh extends Pdh {

	public static CustomPdh INSTANCE = Native.loadLibrary("Pdh", CustomPdh.class, W32APIOptions.DEFAULT_OPTIONS);

	int PdhGetFormattedCounterValue(Pointer hCounter, int dwFormat, IntByReference lpdwType, Pointer pValue);

	/**
	 * Fixes the native layout: the status word comes first, then the union.
	 */
	@Structure.FieldOrder({ "CStatus", "Value" })
	class PDH_FMT_COUNTERVALUE extends Structure {
		public int CStatus;

		public ValueUnion Value;
	}
	
	class ValueUnion extends Union {
		public int longValue;

		public double doubleValue;

		public long largeValue;

		public String AnsiStringValue;

		public WString WideStringValue;
	}
}
