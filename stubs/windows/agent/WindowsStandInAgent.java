/*
 * Stand-in for Windows: a Java agent (Premain-Class) for Linux runs. jna-platform's Win32 interfaces are
 * stdcall libraries, which JNA calls only on Windows; before any of them loads, this puts the C calling
 * convention into the option maps behind W32APIOptions (UNICODE_OPTIONS, ASCII_OPTIONS), so that their
 * calls reach the stand-in libraries of stubs/windows. No JNA class is changed.
 */
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class WindowsStandInAgent {

	public static void premain(String args, Instrumentation inst) throws Exception {
		Class options;
		try {
			options = Class.forName("com.sun.jna.win32.W32APIOptions");
		} catch (ClassNotFoundException e) {
			return; // no JNA on the class path: nothing to do
		}
		openJavaUtil(inst);
		Field inner = Class.forName("java.util.Collections$UnmodifiableMap").getDeclaredField("m");
		inner.setAccessible(true);
		Object key = Class.forName("com.sun.jna.Library").getField("OPTION_CALLING_CONVENTION").get(null);
		Object c = Class.forName("com.sun.jna.Function").getField("C_CONVENTION").get(null);
		String[] names = { "UNICODE_OPTIONS", "ASCII_OPTIONS" };
		for (int i = 0; i < names.length; i++) {
			((Map) inner.get(options.getField(names[i]).get(null))).put(key, c);
		}
	}

	// Java 9+: open java.util to this agent so that the wrapped map can be reached (Java 8 has no modules)
	private static void openJavaUtil(Instrumentation inst) throws Exception {
		Method getModule;
		try {
			getModule = Class.class.getMethod("getModule");
		} catch (NoSuchMethodException e) {
			return;
		}
		Method redefine = Instrumentation.class.getMethod("redefineModule", getModule.getReturnType(), Set.class,
				Map.class, Map.class, Set.class, Map.class);
		redefine.invoke(inst, getModule.invoke(Map.class), Collections.emptySet(), Collections.emptyMap(),
				Collections.singletonMap("java.util", Collections.singleton(getModule.invoke(WindowsStandInAgent.class))),
				Collections.emptySet(), Collections.emptyMap());
	}
}
