package com.brilemex.asmaeelmnawermp3;

import android.content.Context;
import android.content.pm.PackageManager;

final class AppUtils
{
	/**
	 * The manifest's version name, or an empty string when the package can't be read.
	 */
	static String getAppVersion( Context context )
	{
		try
		{
			return context.getPackageManager().getPackageInfo( context.getPackageName(), 0 ).versionName;
		}
		catch ( PackageManager.NameNotFoundException e )
		{
			return "";
		}
	}

	private AppUtils()
	{}
}
