/*
 * Drives KaraokeMIDlet through a headless MicroEmulator whose memory roots c/ and e/ are folders
 * in a new temporary home. Each test writes its songs and zip archives to Phone.card before
 * browsing to them. Every action runs on the phone's event thread through Phone.act, which returns
 * after the events it queued are handled, and waits that depend on playback poll with
 * Phone.waitFor. Private MIDlet state such as lines, currentLine, volume and lineTimes is read by
 * reflection through Phone.get. The player can be wrapped to record seeks or to act as if closed.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class KaraokeMIDletTest {

    private KaraokeMIDlet midlet;

    @Before
    public void start() throws Exception {
        midlet = (KaraokeMIDlet) Phone.start("KaraokeMIDlet");
        Phone.waitFor(() -> Phone.current(midlet) == midlet.playlist);
    }

    private java.util.List<String> entries() {
        String[] out = new String[midlet.playlist.size()];
        for (int i = 0; i < out.length; i++) out[i] = midlet.playlist.getString(i);
        return Arrays.asList(out);
    }

    /**
     * No wait for a new screen is needed, since Phone.act has already let the queued events run;
     * the assert message includes the listing when the entry is missing.
     */
    private void select(String name) throws Exception {
        int i = entries().indexOf(name);
        assertTrue(name + " in " + entries(), i >= 0);
        midlet.playlist.setSelectedIndex(i, true);
        Phone.act(midlet, () -> midlet.commandAction(List.SELECT_COMMAND, midlet.playlist));
    }

    private void command(javax.microedition.lcdui.Command command) throws Exception {
        Phone.act(midlet, () -> midlet.commandAction(command, Phone.current(midlet)));
    }

    private String alertText() throws Exception {
        Phone.waitFor(() -> Phone.current(midlet) instanceof Alert);
        return ((Alert) Phone.current(midlet)).getString();
    }

    /** Puts the file on memory card c/, opens c/ and selects the file. */
    private void selectOnCard(String name, byte[] content) throws Exception {
        // Phone.card is the c/ root on disk, so the file is on the card before c/ is opened.
        Songs.file(Phone.card, name, content);
        select("c/");
        select(name);
    }

    private void playOnCard(String name, byte[] song) throws Exception {
        selectOnCard(name, song);
        playing();
    }

    private void play(String name) throws Exception {
        select(name);
        playing();
    }

    private void playing() throws Exception {
        Phone.waitFor(() -> Phone.current(midlet) == midlet.canvas
                && midlet.aPlayer.getState() == Player.STARTED);
    }

    private String[] lines() throws Exception {
        return (String[]) Phone.get(midlet, "lines");
    }

    private int currentLine() throws Exception {
        return ((Integer) Phone.get(midlet, "currentLine")).intValue();
    }

    private void press(int gameAction) throws Exception {
        Phone.act(midlet, () -> midlet.canvas.keyPressed(midlet.canvas.getKeyCode(gameAction)));
    }

    private void release(int gameAction) throws Exception {
        Phone.act(midlet, () -> midlet.canvas.keyReleased(midlet.canvas.getKeyCode(gameAction)));
    }

    private static boolean hasColour(Image image, int rgb) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int pixel : pixels) if ((pixel & 0xFFFFFF) == rgb) return true;
        return false;
    }

    @Test
    public void startListsTheMemoryRoots() {
        assertEquals(Arrays.asList("c/", "e/"), sorted(entries()));
    }

    /**
     * Sorts a copy, because only which roots appear is checked, not their order.
     */
    private static java.util.List<String> sorted(java.util.List<String> list) {
        java.util.List<String> out = new java.util.ArrayList<String>(list);
        java.util.Collections.sort(out);
        return out;
    }

    @Test
    public void browsesAFolderWithFoldersFirstAndBacksUp() throws Exception {
        // notes.txt and the empty folder old sit beside b.kar. The listing shows '...' to go up,
        // then the folder with a trailing '/', then b.kar, and leaves out notes.txt.
        Songs.file(Phone.card, "songs/b.kar", Songs.song(1, "x"));
        Songs.file(Phone.card, "songs/notes.txt", new byte[1]);
        new java.io.File(Phone.card, "songs/old").mkdirs();
        select("c/");
        select("songs/");
        assertEquals(Arrays.asList("...", "old/", "b.kar"), entries());
        select("...");
        assertEquals(Arrays.asList("...", "songs/"), entries());
        select("...");
        assertEquals(Arrays.asList("c/", "e/"), sorted(entries()));
    }

    @Test
    public void browsesIntoAZipAFolderInItAndOut() throws Exception {
        byte[] song = Songs.song(1, "x");
        // The archive holds explicit folder entries. Its top level lists only sub/ and a.kar, and
        // sub/ lists deep/ and b.kar, so deeper paths stay hidden until their folder is entered.
        Songs.file(Phone.card, "arch.zip", Songs.zip(false, "a.kar", song, "sub/", new byte[0],
                "sub/b.kar", song, "sub/deep/", new byte[0], "sub/deep/c.kar", song));
        select("c/");
        select("arch.zip");
        assertEquals(Arrays.asList("...", "sub/", "a.kar"), entries());
        select("sub/");
        assertEquals(Arrays.asList("...", "deep/", "b.kar"), entries());
        select("...");
        // The first '...' leaves sub/ for the archive's top, and the second leaves the archive for
        // c/, where it is listed as arch.zip.
        select("...");
        assertEquals(Arrays.asList("...", "arch.zip"), entries());
    }

    @Test
    public void playsASongFromAFolderWithTheLyricsInTime() throws Exception {
        // Three fragments one quarter apart at 120 bpm, so 500 ms each, then 20 quarters of rest
        // that keep the song playing while the test watches.
        playOnCard("a.kar", Songs.song(20, "/Sun ", "is ", "\\up"));
        assertEquals(" a.kar", Phone.get(midlet, "songTitle"));
        assertEquals(Arrays.asList("/Sun ", "is ", "\\up"), Arrays.asList(lines()));
        Phone.waitFor(() -> currentLine() == 1);
        // After the first line, the buffer shows 0x969696 for sung text and 0x282828 for the rest,
        // and painting the canvas must carry that grey to the screen.
        assertTrue("sung words are grey", hasColour(midlet.backBuffer, 0x969696));
        assertTrue("the rest is dark", hasColour(midlet.backBuffer, 0x282828));
        Image screen = Image.createImage(midlet.backBuffer.getWidth(), midlet.backBuffer.getHeight());
        midlet.canvas.paint(screen.getGraphics());
        assertTrue("the canvas shows the buffer", hasColour(screen, 0x969696));
        Phone.waitFor(() -> currentLine() == 2);
    }

    @Test
    public void playsASongFromAZip() throws Exception {
        Songs.file(Phone.card, "arch.zip", Songs.zip(false, "in/", new byte[0],
                "in/z.kar", Songs.song(20, "/zip ", "song")));
        select("c/");
        select("arch.zip");
        select("in/");
        play("z.kar");
        assertEquals(Arrays.asList("/zip ", "song"), Arrays.asList(lines()));
    }

    @Test
    public void randomPlaysASongOfTheFolderOrSaysThereIsNone() throws Exception {
        Songs.file(Phone.card, "only.kar", Songs.song(20, "/only"));
        new java.io.File(Phone.card, "empty").mkdirs();
        select("c/");
        // c/ holds one song and an empty folder, so Random can only pick only.kar.
        command(midlet.randomCommand);
        Phone.waitFor(() -> Phone.current(midlet) == midlet.canvas);
        assertEquals(" only.kar", Phone.get(midlet, "songTitle"));
        command(midlet.openCommand);
        select("empty/");
        command(midlet.randomCommand);
        // In the empty folder, Random fails with the IllegalArgumentException that the browser
        // test also expects, shown in an error alert.
        assertTrue(alertText().startsWith("Ошибка: java.lang.IllegalArgumentException: Нет поддерживаемых"));
    }

    @Test
    public void leftAndRightSetTheVolumeInStepsOfTen() throws Exception {
        playOnCard("a.kar", Songs.song(20, "/la"));
        press(Canvas.LEFT);
        // The volume starts at 50: one Left makes 40, and seven Rights, 40 plus 70, stop at 100.
        assertEquals(40, Phone.get(midlet, "volume"));
        for (int i = 0; i < 7; i++) press(Canvas.RIGHT);
        assertEquals(100, Phone.get(midlet, "volume"));
    }

    @Test
    public void upAndDownSeekAndAHeldArrowRepeats() throws Exception {
        playOnCard("rules.kar", Songs.rules());
        java.util.List<Long> seeks = Phone.seeks();
        // The wrapped player records each setMediaTime argument in microseconds: -2500000 for Up
        // and 500000 for Down.
        midlet.aPlayer = Phone.soundPlayer(midlet.aPlayer, seeks);
        Phone.waitFor(() -> currentLine() == 1);
        press(Canvas.UP);
        release(Canvas.UP);
        assertEquals("back 2.5 s", -2500000L, seeks.get(0).longValue());
        assertEquals("no line is sung before the first one's time", -1, currentLine());
        int back = seeks.size();
        press(Canvas.DOWN);
        // Holding Down for 1200 ms must add at least three repeated seeks.
        Thread.sleep(1200);
        release(Canvas.DOWN);
        assertTrue("held Down repeats: " + seeks, seeks.size() >= back + 3);
        assertEquals("forward 0.5 s", 500000L, seeks.get(seeks.size() - 1).longValue());
    }

    @Test
    public void stopEndsTheSongAndItsLyrics() throws Exception {
        playOnCard("a.kar", Songs.song(20, "/la"));
        command(midlet.stopCommand);
        assertNotEquals(Player.STARTED, midlet.aPlayer.getState());
        assertEquals(0, lines().length);
    }

    @Test
    public void fontCyclesMediumLargeSmall() throws Exception {
        // The font cycles Medium, Large, Small and back to Medium, and the command's label names
        // the size now in use.
        command(midlet.fontCommand);
        assertEquals(Font.SIZE_LARGE, midlet.lyricFont.getSize());
        assertEquals("Font Large", midlet.fontCommand.getLabel());
        command(midlet.fontCommand);
        assertEquals(Font.SIZE_SMALL, midlet.lyricFont.getSize());
        command(midlet.fontCommand);
        assertEquals("Font Medium", midlet.fontCommand.getLabel());
    }

    @Test
    public void lightTurnsOnAndOff() throws Exception {
        command(midlet.lightCommand);
        assertTrue(midlet.backlightOn);
        assertEquals("Light On", midlet.lightCommand.getLabel());
        command(midlet.lightCommand);
        assertFalse(midlet.backlightOn);
        assertEquals("Light Off", midlet.lightCommand.getLabel());
    }

    @Test
    public void helpShowsTheKeys() throws Exception {
        command(midlet.helpCommand);
        assertTrue(alertText().contains("Влево/Вправо - громкость"));
    }

    @Test
    public void aBrowserWithoutFiltersListsArchivesAndPicksNoFolder() throws Exception {
        Songs.file(Phone.card, "dir/a.zip", new byte[1]);
        new java.io.File(Phone.card, "dir/sub").mkdirs();
        // A FileBrowser made without filters: entering "" gives the roots, then c/ and dir/. It
        // still lists the one-byte a.zip and the folder sub/, but pickRandomFile finds nothing it
        // can pick.
        FileBrowser browser = new FileBrowser();
        browser.enterDirectory("");
        browser.enterDirectory("c/");
        browser.enterDirectory("dir/");
        String[] names = new String[browser.getEntryCount()];
        for (int i = 0; i < names.length; i++) names[i] = browser.getEntryName(i);
        assertEquals(Arrays.asList("...", "sub/", "a.zip"), Arrays.asList(names));
        try {
            // fail sits inside the try, but its AssertionError is not an IllegalArgumentException,
            // so a returned pick still fails the test.
            fail("picked " + browser.pickRandomFile());
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().startsWith("Нет поддерживаемых"));
        }
    }

    @Test
    public void resumingKeepsOneDrawingThread() throws Exception {
        // Afterwards, frames of KaraokeMIDlet.run are counted across all threads; one means
        // resuming started no second thread.
        Phone.pauseAndResume(midlet);
        assertEquals(1, Phone.threadsRunning("KaraokeMIDlet"));
    }

    @Test
    public void openGoesBackToTheList() throws Exception {
        playOnCard("a.kar", Songs.song(20, "/la"));
        // Open returns to the folder the song came from: c/ with the up entry and a.kar.
        command(midlet.openCommand);
        Phone.waitFor(() -> Phone.current(midlet) == midlet.playlist);
        assertEquals(Arrays.asList("...", "a.kar"), entries());
    }

    @Test
    public void exitEndsTheMidletInsideAnArchive() throws Exception {
        // Selecting the archive enters it, so Exit is given while the list shows the archive's
        // contents.
        selectOnCard("arch.zip", Songs.zip(false, "a.kar", Songs.song(1, "x")));
        command(midlet.exitCommand);
        assertNotSame(midlet, Phone.running());
    }

    @Test
    public void exitEndsTheMidletAfterTheSongHasEnded() throws Exception {
        playOnCard("a.kar", Songs.song(1, "/la"));
        midlet.aPlayer = Phone.soundPlayer(midlet.aPlayer, Phone.seeks());
        // Once closed, the wrapper's stop throws IllegalStateException, so Exit has to end the
        // MIDlet despite that.
        midlet.aPlayer.close(); // as the phone's player does at the end of the song
        command(midlet.exitCommand);
        assertNotSame(midlet, Phone.running());
    }

    @Test
    public void aFileThatIsNoMidiFileGivesAnAlert() throws Exception {
        selectOnCard("bad.kar", "not a song".getBytes("ASCII"));
        // The alert text names the file that failed to parse.
        assertEquals("Неверный формат файла bad.kar", alertText());
    }

    @Test
    public void aSongWithoutLyricsPlaysWithAnAlert() throws Exception {
        // One track with one note and no lyric events, so no Words track is found, yet the song
        // still starts.
        byte[] melody = Songs.midi(Songs.track(Songs.event(0, 0x90, 60, 90), Songs.event(4 * Songs.QUARTER, 0x80, 60, 0)));
        selectOnCard("tune.kar", melody);
        assertTrue(alertText().contains("отсутствует трек Words"));
        assertEquals(Player.STARTED, midlet.aPlayer.getState());
    }

    @Test
    public void aFileNamedZipThatIsNoArchiveGivesAnAlert() throws Exception {
        selectOnCard("x.zip", "not a zip".getBytes("ASCII"));
        assertEquals("java.util.zip.ZipException: Not a valid zip archive", alertText());
    }

    @Test
    public void lyricsComeFromTheFullestTrackTimedByTrackZerosTempi() throws Exception {
        playOnCard("rules.kar", Songs.rules());
        // Track 1 has three lyrics to track 0's one, so its lines are shown. Their ticks 480, 960
        // and 1440 are timed by track 0's tempi: 500000 µs a quarter, and 250000 from tick 960.
        // That gives about 500, 1000 and 1250 ms, which the parser reports as 499, 998 and 1247.
        // Track 1's own tempo of 1000000 would have doubled the first.
        assertEquals(Arrays.asList(Songs.RULES_LINES), Arrays.asList(lines()));
        assertArrayEquals(Songs.RULES_TIMES, (double[]) Phone.get(midlet, "lineTimes"), 0);
    }
}
