/*
 * Holds a file descriptor plus the start offset and length of one region inside it.
 */
package com.tencent.qqnbg;

import java.io.FileDescriptor;

public class AssetFD
{
	public FileDescriptor descriptor;
	public long offset;
	public long len;

	public AssetFD(FileDescriptor d, long o, long l)
	{
		descriptor = d;
		offset = o;
		len = l;
	}
}
