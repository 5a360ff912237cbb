/*
 * One instance per process, built when Holder is first touched; the constructor is private.
 */
package com.brilemex.asmaeelmnawermp3;

/**
 * The session of one run of the app, created once, on first use of its holder.
 */
final class AppSession
{
	static final class Holder
	{
		static final AppSession INSTANCE = new AppSession();
	}

	private AppSession()
	{}
}
