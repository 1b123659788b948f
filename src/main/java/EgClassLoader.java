/*
 * Defines classes from .class files found under egInstallDir before trying the system loader, so a
 * file there takes precedence over a class on the classpath.
 */
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public class EgClassLoader extends ClassLoader
{
	private String egInstallDir;

	public EgClassLoader (String egInstallDir)
	{
		this.egInstallDir = egInstallDir;
	}

	protected Class loadClass (String name, boolean resolve) throws ClassNotFoundException
	{
		Class c = findLoadedClass (name);
		if (c != null)
			return c;
		byte data [] = null;
		data = loadClassData (name);
		if (data == null)
			c = findSystemClass (name);
		else
		{
			c = defineClass (name, data, 0, data.length);
			resolveClass (c);
		}
		return c;
	}

	private byte [] loadClassData (String name)
	{
		File classFile = null;
		byte data [] = null;
		DataInputStream dis = null;


		// The name is appended as is: egInstallDir needs a trailing separator, and "a.b.C" looks
		// for a file literally named "a.b.C.class".
		classFile = new File (egInstallDir + name + ".class");
		if (classFile.exists() == false)
			return null;

		data = new byte [(int)classFile.length()];
		try
		{
			dis = new DataInputStream (new FileInputStream (classFile));
			dis.readFully (data);
		}
		catch (Exception e)
		{
			// A read failure returns null, so loadClass falls back to findSystemClass.
			return null;
		}
		finally
		{
			try
			{
				if (dis != null)
					dis.close();
				dis = null;
			}
			catch (Exception ne) {}
		}

		return data;
	}
}
