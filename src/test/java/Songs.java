import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds the MIDI files, .kar songs and zip archives that the tests need. */
final class Songs {

    static final int QUARTER = 480;

    /** A type 1 file: the given tracks after the header, at QUARTER ticks a quarter. */
    static byte[] midi(byte[]... tracks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 1, 0, tracks.length, QUARTER >> 8, QUARTER & 0xFF);
        for (byte[] track : tracks) {
            write(out, 'M', 'T', 'r', 'k', track.length >>> 24, (track.length >> 16) & 0xFF,
                    (track.length >> 8) & 0xFF, track.length & 0xFF);
            out.write(track, 0, track.length);
        }
        return out.toByteArray();
    }

    /** A track of events, each already led by its delta time, closed by end of track. */
    static byte[] track(byte[]... events) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] event : events) out.write(event, 0, event.length);
        write(out, 0, 0xFF, 0x2F, 0);
        return out.toByteArray();
    }

    static byte[] event(int delta, int... bytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] time = varlen(delta);
        out.write(time, 0, time.length);
        write(out, bytes);
        return out.toByteArray();
    }

    /** A meta event of the given type holding text in Windows-1251. */
    static byte[] text(int delta, int type, String text) {
        try {
            byte[] body = text.getBytes("windows-1251");
            byte[] head = event(delta, 0xFF, type);
            byte[] length = varlen(body.length);
            return concat(concat(head, length), body);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static byte[] lyric(int delta, String text) {
        return text(delta, 1, text);
    }

    static byte[] tempo(int delta, int microsPerQuarter) {
        return event(delta, 0xFF, 0x51, 3, microsPerQuarter >> 16, (microsPerQuarter >> 8) & 0xFF,
                microsPerQuarter & 0xFF);
    }

    /** A song: one lyric fragment a quarter at 120 bpm over a melody of the same notes, then rests. */
    static byte[] song(int restQuarters, String... fragments) {
        byte[][] words = new byte[fragments.length][];
        byte[][] notes = new byte[fragments.length * 2 + 1][];
        for (int i = 0; i < fragments.length; i++) {
            words[i] = lyric(i == 0 ? 0 : QUARTER, fragments[i]);
            notes[2 * i] = event(i == 0 ? 0 : 10, 0x90, 60 + i, 90);
            notes[2 * i + 1] = event(QUARTER - 10, 0x80, 60 + i, 0);
        }
        notes[notes.length - 1] = event(restQuarters * QUARTER, 0xB0, 7, 100);
        return midi(track(tempo(0, 500000)), track(words), track(notes));
    }

    /**
     * A song for the parser's rules: track 0 has two tempi and one lyric, track 1 a tempo of its
     * own, a sysex, a marker, running status after a note and after a program change, and three
     * lyrics, of text and lyric events, in Windows-1251; track 2 a melody.
     */
    static byte[] rules() {
        return midi(track(tempo(0, 500000), lyric(0, "intro"), tempo(2 * QUARTER, 250000)),
            track(tempo(0, 1000000), event(0, 0xF0, 3, 1, 2, 0xF7), text(0, 6, "mark"),
                event(0, 0x90, 60, 90), event(0, 62, 90), event(0, 0xC0, 5), event(0, 6),
                lyric(QUARTER, "Раз "), text(QUARTER, 5, "два "), lyric(QUARTER, "Ёж")),
            track(event(0, 0x90, 60, 90), event(8 * QUARTER, 0x80, 60, 0)));
    }

    /** The lines of rules(), and the times in ms that the parsers give them. */
    static final String[] RULES_LINES = {"Раз ", "два ", "Ёж"};
    static final double[] RULES_TIMES = {499, 998, 1247};

    static byte[] varlen(int value) {
        int bytes = 1;
        while ((value >>> (7 * bytes)) != 0) bytes++;
        byte[] out = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            out[i] = (byte) (((value >>> (7 * (bytes - 1 - i))) & 0x7F) | (i < bytes - 1 ? 0x80 : 0));
        }
        return out;
    }

    static File file(File dir, String name, byte[] content) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        return file;
    }

    /** A zip of name, content pairs; a name ending in '/' is a folder. Deflated unless stored. */
    static byte[] zip(boolean stored, Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (int i = 0; i < entries.length; i += 2) {
            ZipEntry entry = new ZipEntry((String) entries[i]);
            byte[] content = (byte[]) entries[i + 1];
            if (stored) {
                java.util.zip.CRC32 crc = new java.util.zip.CRC32();
                crc.update(content);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(content.length);
                entry.setCrc(crc.getValue());
            }
            zip.putNextEntry(entry);
            zip.write(content);
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static void write(ByteArrayOutputStream out, int... bytes) {
        for (int b : bytes) out.write(b);
    }
}
