package unnamed;

/**
 * One row of the pack's entry table. Names are stored padded to 30 chars and are trimmed before
 * comparing.
 */
public final class PackEntry
{
	public char[] filename = new char[30];
	public long fileSize = 0;
	public long offset = 0;

	public final void setFilename(char[] t)
	{
		// Copies t.length chars, so t must be no longer than 30.
		for (int i = 0; i < t.length; i++)
			filename[i] = t[i];
	}

	/**
	 * 30 chars of 2 bytes and two longs.
	 */
	public static final int entrySize()
	{
		return 76;
	}

	public final String toString()
	{
		String t = "";
		t += "\t filename:" + new String(filename).trim();
		t += "\t fileSize:" + fileSize;
		t += "\t offset:" + offset;
		return t;
	}
}
