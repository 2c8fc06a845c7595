/*
 * A single callback carrying a firmware string, a version string and an int error number.
 */
package app.vci;

public interface UpgradeCompletedListener {

	public void onUpgradeCompleted(String firmware, String version, int errno);
}
