/*
 * Records whether a separate license-key package is installed on the device. The answer is cached
 * in a static Boolean. checkModuleInstalled must run before getModuleStatus, because the first
 * call to either one fixes the value for the rest of the process.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class ModuleLicenseChecker
{
	private static final String TAG = ModuleLicenseChecker.class.getSimpleName();
	private static final String MODULE_LICENSE_KEY_PACKAGE_NAME = "com.galnono.tarcadvancedmodulelicensekey";
	private static Boolean moduleStatus = null;

	public static Boolean getModuleStatus()
	{
		// If this runs before checkModuleInstalled, false is stored, and later calls to
		// checkModuleInstalled return that false without querying the package manager.
		if(moduleStatus == null)
		{
			Log.e(TAG, "Module status not set from install status of package " + MODULE_LICENSE_KEY_PACKAGE_NAME);
			moduleStatus = false;
		}
		return moduleStatus;
	}

	public static Boolean checkModuleInstalled(Context context)
	{
		if(moduleStatus == null)
		{
			moduleStatus = isPackageInstalled(context, MODULE_LICENSE_KEY_PACKAGE_NAME);
		}
		return moduleStatus;
	}

	private static boolean isPackageInstalled(Context context, String packagename)
	{
		PackageManager pm = context.getPackageManager();
		boolean installed = false;
		try
		{
			// getPackageInfo throws NameNotFoundException when the package is absent, so reaching
			// the next line means it is installed.
			pm.getPackageInfo(packagename, 0);
			installed = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			installed = false;
		}
		return installed;
	}
}
