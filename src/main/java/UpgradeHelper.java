/**
 * Implemented by classes that are run to upgrade the agent. It specifies
 * the methods that are called at the various stages of an agent upgrade.
 */
public interface UpgradeHelper {

	/**
	 * Called at the beginning of upgrade.
	 */
	public void preInstallProcessing();
	
	/**
	 * Called at the end of upgrade.
	 */
	public void postInstallProcessing();
	
	/**
	 * Called before a file is replaced.
	 * 
	 * @param fullFileName The name of the file that will be replaced
	 */
	public void filePreProcessing(String fullFileName);
		
	/**
	 * Called after a file is replaced.
	 * 
	 * @param fullFileName The name of the file that was replaced
	 */
	public void filePostProcessing(String fullFileName);
}
