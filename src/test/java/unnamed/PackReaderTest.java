/*
 * Writes a two-entry pack to the root of the test classpath before the tests run, then reads it
 * back through PackReader by entry name and by index. Each data byte is stored lowered by 3, and
 * the tests expect the reader to restore the original text.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class PackReaderTest
{
	/**
	 * A pack laid out as PackReader reads it: header, entry table, then the entries' data, each
	 * entry's offset counted from the start of the file.
	 */
	@BeforeClass
	public static void writePack() throws Exception
	{
		byte[][] data = { "first".getBytes("UTF-8"), "second entry".getBytes("UTF-8") };
		String[] names = { "a.txt", "b.txt" };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// writeChars writes two bytes per char, so this 6-char tag takes 12 bytes.
		out.writeChars("PACK  ");
		out.writeInt(1);
		out.writeLong(names.length);
		out.writeByte(1); // cipherAction 1: the reader adds the cipher
		// This 3 matches the amount subtracted from every data byte below.
		out.writeByte(3);
		out.writeChars("0123456789");
		out.writeLong(0);
		// Header is 12+4+8+1+1+20+8 = 54 bytes, and each entry takes 76, so the first data starts
		// at 54+152 = 206 and the second at 211.
		long offset = bytes.size() + names.length * (30 * 2 + 8 + 8); // each entry: name, size, offset
		for (int i = 0; i < names.length; i++)
		{
			StringBuffer name = new StringBuffer(names[i]);
			// Names are padded to 30 chars; the test trims them when it reads them back.
			while (name.length() < 30)
				name.append(' ');
			out.writeChars(name.toString());
			out.writeLong(data[i].length);
			out.writeLong(offset);
			offset += data[i].length;
		}
		for (int i = 0; i < data.length; i++)
			for (int j = 0; j < data[i].length; j++)
				out.writeByte(data[i][j] - 3);
		// The classpath root "/" is the test classes directory, so "/test.pak" resolves there.
		File dir = new File(PackReaderTest.class.getResource("/").toURI());
		FileOutputStream file = new FileOutputStream(new File(dir, "test.pak"));
		file.write(bytes.toByteArray());
		file.close();
	}

	@Test
	public void readsANamedEntryAndTheIndex() throws Exception
	{
		PackReader reader = new PackReader();
		assertEquals("second entry", new String(reader.readFile("/test.pak", "b.txt"), "UTF-8"));
		Vector index = reader.readIndex("/test.pak");
		assertEquals(2L, ((PackHeader)index.elementAt(0)).entryCount);
		PackEntry[] entries = (PackEntry[])index.elementAt(1);
		assertEquals("a.txt", new String(entries[0].filename).trim());
		assertEquals(5L, entries[0].fileSize);
	}

	@Test
	public void aNameNotInThePackGivesNull() throws Exception
	{
		assertNull(new PackReader().readFile("/test.pak", "c.txt"));
	}
}
