/*
 * Holds one lazily created instance; the JVM builds Holder on first access.
 */
package com.brilemex.asmaeelmnawermp3;

/**
 * The app's controller, created once, on first use of its holder.
 */
final class AppController
{
	static final class Holder
	{
		static final AppController INSTANCE = new AppController();
	}

	private AppController()
	{}
}
