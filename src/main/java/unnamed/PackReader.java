/*
 * Reads named files out of a pack resource laid out as a fixed header, then entryCount fixed-size
 * entries, then file data. readFile parses the header and table, finds the entry by name, skips
 * ahead to its offset and undoes the header's byte shift. readIndex returns only the header and
 * table. Each call opens its own stream and keeps no state between calls.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class PackReader
{
	public PackReader()
	{
	}

	private final long dataStart(PackHeader header)
	{
		// With 2 entries this gives 54 + 2 * 76 = 206.
		return PackHeader.headerSize() + header.entryCount * PackEntry.entrySize();
	}

	/**
	 * readChar takes two big-endian bytes per char, matching the 2-byte chars counted in
	 * headerSize and entrySize.
	 */
	private final char[] readChars(DataInputStream dis, int len) throws Exception
	{
		char[] chars = new char[len];
		for (int i = 0; i < len; i++)
			chars[i] = dis.readChar();
		return chars;
	}

	private final PackHeader readHeader(DataInputStream dis) throws Exception
	{
		PackHeader header = new PackHeader();
		header.setSignature(readChars(dis, 6));
		header.version = dis.readInt();
		header.entryCount = dis.readLong();
		header.cipherAction = dis.readByte();
		header.cipher = dis.readByte();
		header.setUniqueId(readChars(dis, 10));
		header.reserved = dis.readLong();
		return header;
	}

	private final PackEntry[] readEntries(DataInputStream dis, int count) throws Exception
	{
		PackEntry[] entries = new PackEntry[count];
		for (int i = 0; i < count; i++)
		{
			PackEntry entry = new PackEntry();
			entry.setFilename(readChars(dis, 30));
			entry.fileSize = dis.readLong();
			entry.offset = dis.readLong();
			entries[i] = entry;
		}
		return entries;
	}

	private final byte[] readEntryData(DataInputStream dis, PackHeader header, PackEntry entry) throws Exception
	{
		// After the header and table the stream sits at dataStart, and offsets count from the
		// pack's start: offset 306 with 2 entries skips 100 bytes.
		dis.skip(entry.offset - dataStart(header));
		byte[] buffer = new byte[(int)entry.fileSize];
		// A read may return fewer bytes than requested, so reads go on until the entry is whole;
		// null is returned when the stream ends first.
		int count = 0;
		for (int n; count < buffer.length && (n = dis.read(buffer, count, buffer.length - count)) > 0; count += n)
			;
		if (count < buffer.length)
		{
			System.out.println("\u8bfb\u53d6\u6570\u636e\u957f\u5ea6\u4e0d\u6b63\u786e");
			return null;
		}
		decrypt(buffer, count, header);

		return buffer;
	}
	
	/**
	 * cipherAction 0 subtracts cipher and 1 adds it, wrapping as bytes; any other action leaves
	 * the data as stored. With action 0 and cipher 3, a stored 10 becomes 7.
	 */
	private final void decrypt(byte[] data, int count, PackHeader header)
	{
		for (int i = 0; i < count; i++)
			switch (header.cipherAction)
			{
				case 0:
					data[i] -= header.cipher;
					break;
				case 1:
					data[i] += header.cipher;
					break;
			}
	}

	public final byte[] readFile(String pakPath, String filename)
			throws Exception
	{
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(pakPath));
		PackHeader header = readHeader(dis);
		PackEntry[] entries = readEntries(dis, (int)header.entryCount);
		boolean found = false;
		int entryIndex = 0;
		for (int i = 0; i < entries.length; i++)
		{
			// trim strips the zero chars that pad a name shorter than 30, so the padded table name
			// equals the plain one; the first match wins.
			if (new String(entries[i].filename).trim().equals(filename))
			{
				found = true;
				entryIndex = i;
				break;
			}
		}
		if (!found)
		{
			System.out.println("\u6ca1\u6709\u627e\u5230\u6307\u5b9a\u7684\u6587\u4ef6");
			dis.close();
			return null;
		}
		byte[] data = readEntryData(dis, header, entries[entryIndex]);
		dis.close();
		return data;
	}

	public final Vector readIndex(String pakPath) throws Exception
	{
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(pakPath));
		PackHeader header = readHeader(dis);
		PackEntry[] entries = readEntries(dis, (int)header.entryCount);
		Vector index = new Vector();
		// Element 0 is the PackHeader and element 1 is the PackEntry array.
		index.addElement(header);
		index.addElement(entries);
		dis.close();
		return index;
	}

}
