/*
 * Holds two static sizes that any class in this package can read or set.
 */
package com.brilemex.asmaeelmnawermp3;

/**
 * The largest bitmap the hardware canvas draws, as MaxTextureSizeLinearLayout found it; 0 until
 * then.
 */
final class TextureLimits
{
	static int maxWidth;
	static int maxHeight;
}
