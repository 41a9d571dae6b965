/*
 * Drives the Game MIDlet end to end in a headless MicroEmulator. bundle() writes a folder of songs
 * beside the test classes once, and start() launches a fresh phone for each test and waits for the
 * first List. Each test then acts only through the helpers: actions run on the phone's event
 * thread through Phone.act, and results are polled with Phone.waitFor. Phone.waitFor fails after
 * five seconds, so a screen or player state that never arrives shows up as a timeout rather than a
 * hang.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest {

    private Game game;

    /** Bundles a folder "more" beside the shipped song, as the Help text says. */
    @BeforeClass
    public static void bundle() throws Exception {
        // The location holding the compiled test classes; files written under it can be read as
        // class path resources such as /files.txt.
        File root = new File(GameTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // dirs.txt names one folder and ends in CRLF, while more/files.txt separates its names
        // with a bare LF, so both line endings are read.
        Songs.file(root, "dirs.txt", "more\r\n".getBytes("ASCII"));
        Songs.file(root, "more/files.txt", "tune.kar\nrules.kar".getBytes("ASCII"));
        // tune.kar is a single track with a note on at tick 0 and off 8 quarters (3840 ticks)
        // later, and no lyrics, which leads to the missing Words alert.
        Songs.file(root, "more/tune.kar", Songs.midi(Songs.track(Songs.event(0, 0x90, 60, 90),
                Songs.event(8 * Songs.QUARTER, 0x80, 60, 0))));
        Songs.file(root, "more/rules.kar", Songs.rules());
    }

    @Before
    public void start() throws Exception {
        game = (Game) Phone.start("Game");
        Phone.waitFor(() -> Phone.current(game) instanceof List);
    }

    private List list() {
        return (List) Phone.current(game);
    }

    private java.util.List<String> entries() {
        String[] out = new String[list().size()];
        for (int i = 0; i < out.length; i++) out[i] = list().getString(i);
        return Arrays.asList(out);
    }

    /**
     * Keeps the list object before acting, because the wait ends only when a different Displayable
     * is current; if browsing reused the same List, the call would time out.
     */
    private void select(String name) throws Exception {
        final List list = list();
        list.setSelectedIndex(entries().indexOf(name), true);
        Phone.act(game, () -> game.commandAction(List.SELECT_COMMAND, list));
        Phone.waitFor(() -> Phone.current(game) != list);
    }

    private void command(Command command) throws Exception {
        Phone.act(game, () -> game.commandAction(command, Phone.current(game)));
    }

    private void play(String name) throws Exception {
        select(name);
        Phone.waitFor(() -> Phone.current(game) == game.canvas && game.player.getState() == Player.STARTED);
    }

    private String alertText() throws Exception {
        Phone.waitFor(() -> Phone.current(game) instanceof Alert);
        return ((Alert) Phone.current(game)).getString();
    }

    private void press(int gameAction) throws Exception {
        Phone.act(game, () -> game.canvas.keyPressed(game.canvas.getKeyCode(gameAction)));
    }

    private void release() throws Exception {
        Phone.act(game, () -> game.canvas.keyReleased(0));
    }

    @Test
    public void startListsTheBundledSongsAndFolders() throws Exception {
        // One file at the root: Clouds counts, and the folder more does not.
        assertEquals("/ (1 files)", list().getTitle());
        assertEquals(Arrays.asList("more", "Clouds"), entries());
        assertNotNull("folders carry the icon", list().getImage(0));
        assertNull(list().getImage(1));
    }

    @Test
    public void browsesABundledFolderAndBacksUp() throws Exception {
        select("more");
        assertEquals("/more/ (2 files)", list().getTitle());
        assertEquals(Arrays.asList("...", "tune", "rules"), entries());
        select("...");
        assertEquals("/ (1 files)", list().getTitle());
    }

    @Test
    public void playsABundledSongWithTheLyricsInTime() throws Exception {
        play("Clouds");
        // The title keeps the .kar extension and a leading space, and the fragments keep their
        // leading '/'.
        assertEquals(" Clouds.kar", game.songTitle);
        assertEquals("/Clouds ", game.lyrics[0]);
        assertEquals(20, game.lyrics.length);
        Phone.waitFor(() -> game.wordIndex == 1);
        // Once the first word has passed, paints the canvas into an image of the buffer's size and
        // scans it for grey 0x969696, masking off the alpha byte.
        int[] pixels = new int[game.bufferImage.getWidth() * game.bufferImage.getHeight()];
        Image screen = Image.createImage(game.bufferImage.getWidth(), game.bufferImage.getHeight());
        game.canvas.paint(screen.getGraphics());
        screen.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        boolean grey = false;
        for (int pixel : pixels) grey |= (pixel & 0xFFFFFF) == 0x969696;
        assertTrue("the screen shows sung words grey", grey);
    }

    @Test
    public void randomPlaysASongOfTheFolder() throws Exception {
        play("Clouds");
        command(game.stopCommand);
        command(game.randomCommand);
        // Clouds is the only song at the root, so the random pick can only restart it, recognised
        // by its 20 lyrics.
        Phone.waitFor(() -> game.player.getState() == Player.STARTED && game.lyrics.length == 20);
    }

    @Test
    public void leftAndRightSetTheVolumeInStepsOfTen() throws Exception {
        play("Clouds");
        press(Canvas.LEFT);
        // One Left from the start gives 40, so playing begins at 50; seven Rights would reach 110,
        // but the volume stops at 100.
        assertEquals(40, game.volume);
        for (int i = 0; i < 7; i++) press(Canvas.RIGHT);
        assertEquals(100, game.volume);
    }

    @Test
    public void upAndDownSeekAndAHeldArrowRepeatsEvery300ms() throws Exception {
        select("more");
        play("rules");
        java.util.List<Long> seeks = Phone.seeks();
        // Wraps the player so each setMediaTime argument, in microseconds, lands in seeks; the
        // wrapper also reports a one-minute duration.
        game.player = Phone.soundPlayer(game.player, seeks);
        Phone.waitFor(() -> game.wordIndex == 1);
        press(Canvas.UP);
        release();
        assertEquals("back 2.5 s", -2500000L, seeks.get(0).longValue());
        // After seeking back before the first lyric's time, no word is current, hence -1.
        assertEquals("no word is sung before the first one's time", -1, game.wordIndex);
        int back = seeks.size();
        press(Canvas.DOWN);
        // Holding for 1200 ms at one repeat per 300 ms gives about four seeks; only three are
        // required, which leaves room for timing.
        Thread.sleep(1200);
        release();
        assertTrue("held Down repeats: " + seeks, seeks.size() >= back + 3);
        assertEquals("forward 0.5 s", 500000L, seeks.get(seeks.size() - 1).longValue());
    }

    @Test
    public void stopEndsTheSongAndItsLyrics() throws Exception {
        play("Clouds");
        command(game.stopCommand);
        assertNotEquals(Player.STARTED, game.player.getState());
        assertEquals(0, game.lyrics.length);
    }

    @Test
    public void fontCyclesMediumLargeSmall() throws Exception {
        command(game.fontCommand);
        assertEquals(Font.SIZE_LARGE, game.lyricFont.getSize());
        command(game.fontCommand);
        assertEquals(Font.SIZE_SMALL, game.lyricFont.getSize());
        assertEquals("Font Small", game.fontCommand.getLabel());
    }

    @Test
    public void lightTurnsOnAndOff() throws Exception {
        command(game.lightCommand);
        assertEquals("Light On", game.lightCommand.getLabel());
        command(game.lightCommand);
        assertFalse(game.lightOn);
        assertEquals("Light Off", game.lightCommand.getLabel());
    }

    @Test
    public void helpTellsHowToAddSongs() throws Exception {
        command(game.helpCommand);
        assertTrue(alertText().contains("files.txt"));
    }

    @Test
    public void openGoesBackToTheFolder() throws Exception {
        select("more");
        play("rules");
        command(game.openCommand);
        Phone.waitFor(() -> Phone.current(game) instanceof List);
        assertEquals("/more/ (2 files)", list().getTitle());
    }

    @Test
    public void aRootWithoutItsListGivesAnAlert() throws Exception {
        // Hides /files.txt by renaming it on disk, which needs the resource to be a plain file;
        // the finally restores it even if browse throws, before the alert is checked.
        File list = new File(Game.class.getResource("/files.txt").toURI());
        File hidden = new File(list.getPath() + ".hidden");
        assertTrue(list.renameTo(hidden));
        try {
            game.browse(null);
        } finally {
            hidden.renameTo(list);
        }
        assertEquals("Ошибка чтения списка файлов в /files.txt", alertText());
    }

    @Test
    public void resumingKeepsOneDrawingThread() throws Exception {
        Phone.pauseAndResume(game);
        // threadsRunning counts stack frames of a method run in class Game, so a second thread
        // started on resume would make this 2.
        assertEquals(1, Phone.threadsRunning("Game"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        command(game.exitCommand);
        assertNotSame(game, Phone.running());
    }

    @Test
    public void aSongWithoutLyricsPlaysWithAnAlert() throws Exception {
        select("more");
        select("tune");
        assertTrue(alertText().contains("отсутствует трек Words"));
        // The missing lyrics only raise an alert; the music still plays.
        assertEquals(Player.STARTED, game.player.getState());
    }

    @Test
    public void lyricsComeFromTheFullestTrackTimedByTrackZerosTempi() throws Exception {
        select("more");
        play("rules");
        // rules.kar has three lyrics in track 1 and one in track 0, so track 1's lines are shown,
        // timed by track 0's tempi as 499, 998 and 1247 ms.
        assertEquals(Arrays.asList(Songs.RULES_LINES), Arrays.asList(game.lyrics));
        assertArrayEquals(Songs.RULES_TIMES, game.times, 0);
    }
}
