/*
 * Tests that ZipArchive, built over an in-memory stream, looks entries up by name, returns null
 * for absent names, reads entry bytes back for both stored and deflated archives, and rejects
 * non-zip input with ZipException.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.ZipException;

import org.junit.Test;

public class ZipArchiveTest {

    private static byte[] read(ZipArchive zip, String name) throws Exception {
        ZipEntryHeader header = zip.getEntry(name);
        InputStream in = zip.openEntry(header);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads one byte at a time until the header's declared size is reached or the stream ends,
        // so any bytes beyond that size are never compared.
        for (int b; out.size() < header.getSize() && (b = in.read()) != -1; ) out.write(b);
        return out.toByteArray();
    }

    @Test
    public void readsStoredAndDeflatedEntries() throws Exception {
        byte[] song = Songs.song(8, "/a ", "b ", "c");
        // Builds the same archive twice: first with the stored flag true, then false.
        for (boolean stored : new boolean[] {true, false}) {
            ZipArchive zip = new ZipArchive(new ByteArrayInputStream(Songs.zip(stored, "x/", new byte[0], "x/s.kar", song)));
            assertArrayEquals(song, read(zip, "x/s.kar"));
            assertNull(zip.getEntry("y.kar"));
        }
    }

    @Test(expected = ZipException.class)
    public void aFileThatIsNoZipIsRefused() throws Exception {
        new ZipArchive(new ByteArrayInputStream(Songs.song(1, "x")));
    }
}
