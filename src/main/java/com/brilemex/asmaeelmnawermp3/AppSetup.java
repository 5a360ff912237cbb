/*
 * Records that init has run; the flag stays false until then.
 */
package com.brilemex.asmaeelmnawermp3;

/**
 * One-time set-up at application start.
 */
final class AppSetup
{
	static boolean initialized;

	static void init()
	{
		initialized = true;
	}

	private AppSetup()
	{}
}
