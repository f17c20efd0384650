package unnamed;

/**
 * Metadata at the start of a pack file, filled in field by field by PackReader.readHeader in
 * stream order.
 */
public final class PackHeader
{
	private char[] signature = new char[6];
	public int version = 0;
	public long entryCount = 0;
	public byte cipherAction = 0;
	public byte cipher = 0;
	private char[] uniqueId = new char[10];
	public long reserved = 0;

	/**
	 * Copies exactly 10 chars, so id must hold at least 10.
	 */
	public final void setUniqueId(char[] id)
	{
		for (int i = 0; i < 10; i++)
			uniqueId[i] = id[i];
	}

	public final void setSignature(char[] sig)
	{
		for (int i = 0; i < 6; i++)
			signature[i] = sig[i];
	}

	/**
	 * dataStart uses this value to locate the first entry's data: 6 and 10 chars of 2 bytes, an
	 * int, two longs and two bytes.
	 */
	public static final int headerSize()
	{
		return 54;
	}

	public final String toString()
	{
		String text = "";
		text += "\t signature:" + new String(signature).trim();
		text += "\t version:" + version;
		text += "\t file tables:" + entryCount;
		text += "\t cipherAction:" + cipherAction;
		text += "\t cipher:" + cipher;
		text += "\t uniqueID:" + new String(uniqueId).trim();
		text += "\t reserved:" + reserved;
		return text;
	}
}
