import java.io.FileWriter;

// Test data: the upgrade helper class a package PatchHelper.zip carries; notes each call in <installDir>/helper.log.
public class PatchHelper implements UpgradeHelper {

	private String installDir;

	public PatchHelper(String installDir) {
		this.installDir = installDir;
	}

	private void note(String s) {
		try {
			// installDir is used without a separator, so the caller must pass it ending in one.
			// Append mode keeps the calls in order across notes.
			FileWriter w = new FileWriter(installDir + "helper.log", true);
			w.write(s + "\n");
			w.close();
		} catch (Exception e) {
		}
	}

	public void preInstallProcessing() { note("preInstallProcessing"); }
	public void postInstallProcessing() { note("postInstallProcessing"); }
	public void filePreProcessing(String name) { note("filePreProcessing " + name); }
	public void filePostProcessing(String name) { note("filePostProcessing " + name); }
}
