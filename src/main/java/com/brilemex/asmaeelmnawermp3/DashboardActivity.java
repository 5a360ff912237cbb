package com.brilemex.asmaeelmnawermp3;

/**
 * Base of dashboard screens, which share the app's screen behaviour.
 */
public abstract class DashboardActivity extends AndromoActivity
{
}
