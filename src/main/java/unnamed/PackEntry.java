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

	public final void setFilename(char[] name)
	{
		// Copies name.length chars, so name must be no longer than 30.
		for (int i = 0; i < name.length; i++)
			filename[i] = name[i];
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
		String text = "";
		text += "\t filename:" + new String(filename).trim();
		text += "\t fileSize:" + fileSize;
		text += "\t offset:" + offset;
		return text;
	}
}
