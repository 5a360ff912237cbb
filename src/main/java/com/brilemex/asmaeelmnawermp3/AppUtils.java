/*
 * Static helpers for reading the app's version name and copying a stream.
 */
package com.brilemex.asmaeelmnawermp3;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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

	/**
	 * Copies the rest of the input to the output; closes neither.
	 */
	static void copy( InputStream in, OutputStream out ) throws IOException
	{
		byte[] buffer = new byte[8192];
		// Loops until read returns -1 at end of stream; only the count actually read is written,
		// so a short final read writes no stale buffer bytes.
		for ( int count; ( count = in.read( buffer ) ) != -1; )
			out.write( buffer, 0, count );
	}

	private AppUtils()
	{}
}
