/*
 * Plays karaoke MIDI files and shows their lyrics in step with the music on a MIDP canvas.
 * startApp starts the drawing thread and shows a file list. Picking a file calls load, which
 * parses the MIDI bytes to collect text and lyric meta-events with millisecond times, keeps the
 * track with the most lines, then rewinds the same in-memory stream and hands it to a Player. The
 * run loop polls every 20 ms: once the player reports STARTED it fixes song time zero, advances
 * currentLine, and draws lyrics, volume and progress into a back buffer that redraw copies to the
 * screen. The run thread, the command handlers and scroll all share startTime, currentLine,
 * topLine, lastVisibleLine and needsRedraw, and load sets startTime to -1 as the cue for run to
 * anchor timing.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class KaraokeMIDlet extends MIDlet
							implements CommandListener, Runnable {

	private String version = this.getAppProperty("MIDlet-Version");
	private String songTitle = "";
	/**
	 * Start time of each lyric fragment in milliseconds from song start; entry i matches lines[i].
	 */
	private double[] lineTimes = {}; //в миллисекундах
	/**
	 * Lyric fragments in file order; a leading backslash or slash marks the start of a new display
	 * row, and every stored fragment is non-empty.
	 */
	private String[] lines = {};
	/**
	 * Wall-clock time at which song position was zero; 0 while no song is timed, and -1 after
	 * player start until run sees the STARTED state.
	 */
	private long startTime = 0; // в миллисекундах
	/**
	 * Index of the first fragment drawn in the top row.
	 */
	private int topLine = 0;
	/**
	 * Index of the first fragment after the second drawn row; it is set while drawing and read to
	 * decide when to scroll.
	 */
	private int lastVisibleLine = 0;
	/**
	 * Index of the last fragment whose time has passed; -1 before the first one.
	 */
	private int currentLine = -1;
	private int volume = 50; //громкость
	/**
	 * While this equals Canvas.UP or Canvas.DOWN, run repeats a seek every 300 ms.
	 */
	public int seekState = 0; //была нажата стрелка
	/**
	 * Song-time in milliseconds, compared against presentTime in run.
	 */
	public long lastSeekTime = 0; //время нажатия стрелки
	/**
	 * Song-time of the last progress-bar draw; setting it to -2000 makes the next tick redraw the
	 * bar, since any presentTime of 0 or more exceeds it by over 1000.
	 */
	private long lastProgressUpdate = 0;
	private boolean playing = false;
	public boolean needsRedraw = true;
	public boolean backlightOn = false;
	private int canvasWidth;
	private int canvasHeight;
	private int lineHeight;
	private int infoHeight;
	/**
	 * X where the time text starts, leaving room at the right edge for the widest expected " 9:99
	 * / 9:99" label.
	 */
	private int timeX = 0;
	
	public Command openCommand = new Command("Open", Command.SCREEN, 1);
	public Command stopCommand = new Command("Stop", Command.SCREEN, 2);
	public Command randomCommand = new Command("Random", Command.SCREEN, 3);
	public Command fontCommand = new Command("Font Medium", Command.SCREEN, 4);
	public Command lightCommand = new Command("Light off", Command.SCREEN, 5);
	public Command helpCommand = new Command("Help", Command.SCREEN, 6);
	public Command exitCommand = new Command("Exit", Command.SCREEN, 7);
	public Command okCommand = new Command("OK", Command.SCREEN, 0);
	public Command cancelCommand = new Command("Cancel", Command.SCREEN, 1);
	public KaraokeCanvas canvas = null;
	public Image backBuffer = null;
	public Graphics bufferGraphics = null;
	public Font lyricFont = null;
	public Font infoFont = null;
	public List playlist = null;
	public Player aPlayer;
	public VolumeControl aVolumeControl;
	public static Random random = new Random();
	public String currentText = "";
	/**
	 * Scratch state for readvarlen; readPos counts the bytes consumed in the current track and is
	 * compared with the track length.
	 */
	public int varlenValue, byteRead, varlenCount;
	public int readPos = 0;
	private FileBrowser browser = new FileBrowser(new String[] {"kar"});
	/**
	 * Whole song held in memory; it is parsed first, then reset and given to the Player, so it is
	 * closed only when the next song loads.
	 */
	private ByteArrayInputStream midiStream;
	private Thread thread;
	
	/**
	 * Builds the canvas and its commands, then sizes the back buffer to the canvas dimensions read
	 * here; a canvas resized later keeps this buffer size.
	 */
	public KaraokeMIDlet(){
		
		//создаем холст
		canvas = new KaraokeCanvas(this);
		canvas.addCommand(openCommand);
		canvas.addCommand(randomCommand);
		canvas.addCommand(fontCommand);
		canvas.addCommand(lightCommand);
		canvas.addCommand(helpCommand);
		canvas.addCommand(exitCommand);
		canvas.setCommandListener(this);
		
		canvasWidth = canvas.getWidth();
		canvasHeight = canvas.getHeight();
		
		//создаем графический буфер, он будет использоватся для обновления экрана
		backBuffer = Image.createImage(canvasWidth, canvasHeight);
		bufferGraphics = backBuffer.getGraphics();
		lyricFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		infoFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = lyricFont.getHeight();
		infoHeight = infoFont.getHeight();
		// timeX is the canvas width minus the width of the sample time label.
		timeX = infoFont.stringWidth(" 9:99 / 9:99");
		timeX = canvasWidth - timeX;
		
	}
	
	//перерисовка холста
	public void redraw(Graphics g) {
		// Copies the whole back buffer; every drawing happens on bufferGraphics in run.
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
	
	public void run() {
		
		while(true) {
			try {
				// Priority drops to minimum for the drawing work and rises to maximum after the
				// sleep; an exception inside any iteration is swallowed and the loop keeps going.
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				
				//вывод каждые 1/50 секунды при правильном вызове sleep()
				if (startTime == -1 && aPlayer.getState() == Player.STARTED) {
					
					// The -1 test comes first, so aPlayer is queried only after load has created
					// and started it; timing begins at the first tick that sees STARTED, not at
					// the start call.
					startTime = System.currentTimeMillis();
					playing = true;
					needsRedraw = true;
				}

				if (playing) {
					//текущее время текущей песни
					long presentTime = System.currentTimeMillis() - startTime;
					
					//проверяем, не удерживается ли стрелка
					if (seekState == Canvas.DOWN || seekState == Canvas.UP) {
						//если прошло больше 300 мс
						if (presentTime - lastSeekTime > 300) {
							
							// A held arrow repeats every 300 ms of song time. Down seeks forward
							// and Up seeks back.
							if (seekState == Canvas.DOWN)
								 scroll(1);
							else if (seekState == Canvas.UP) 
								scroll(0);
							
							// Holding the arrow at a 300 ms cadence gives one seek per 300 ms of
							// song time.
							lastSeekTime = presentTime;
						}
					}
			
					//переходим к строкам, время которых уже наступило
					while ((lines.length > 0) &&
						(currentLine + 1 < lineTimes.length)
						&& presentTime > lineTimes[currentLine + 1]) {
					
						// The loop can advance several fragments in one tick, so a forward seek
						// catches up at once.
						currentLine++;

						// Once singing passes the first fragment of the third row, that row
						// becomes the top row; with rows starting at 0, 4 and 9, currentLine 10
						// sets topLine to 9.
						if (currentLine > lastVisibleLine){
							topLine = lastVisibleLine;
						}
						
						needsRedraw = true;
					}
							
					if (needsRedraw) {
						
						//очистка холста
						bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);
						bufferGraphics.setColor(255, 220, 177);
						bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight - infoHeight);
						bufferGraphics.setFont(lyricFont);

						//если файл загружен
						if (lines.length > 0) {
									
							// Up to three rows are built from topLine, each joining as many
							// following fragments as fit the width.
							int i = topLine;
							
							for (int line = 0; line < 3; line++) {
								//если тип новой строки или нет
								if (lines[i].charAt(0) == '\\' || lines[i].charAt(0) == '/')
									currentText = lines[i].substring(1, lines[i].length());
								else
									currentText = lines[i];
								
								//указывает, какая часть строки спета
								int displayedLen = 0;
								// Fragments at or before currentLine count as sung, so
								// displayedLen is the length of the sung prefix of the row.
								if (i <= currentLine) displayedLen = currentText.length();
								
								//добавляем следующие подстроки, если строка находится в пределах ширины экрана и в начале нет "\" или '/'
								i++;
								// A fragment joins the row only if the combined width stays under
								// canvasWidth and it does not start a new row with a backslash or
								// slash.
								while (i < lines.length &&
								lyricFont.stringWidth(currentText) + lyricFont.stringWidth(lines[i])
								< canvasWidth &&
								lines[i].charAt(0) != '\\' &&
								lines[i].charAt(0) != '/' ) {

									currentText += lines[i]; //добавляем строку
									if (i <= currentLine)
										displayedLen = currentText.length();
									i++; //пропускаем строки
								}
	
								// i now points past the second row, which is what the scroll test
								// in the line-advance loop compares against.
								if (line == 1) lastVisibleLine = i;
								
								//центрирование текста
								int x = canvasWidth/2 - lyricFont.stringWidth(currentText) / 2;
								// cx is where the unsung remainder starts, so the grey and dark
								// parts join without a gap.
								int cx = x + lyricFont.substringWidth(currentText, 0, displayedLen);
								
								if (displayedLen > 0) {
									//серый цвет для спетой строки
									bufferGraphics.setColor(150, 150, 150);
									// Rows sit at center minus one line, center, and center plus
									// one line; with height 200 and lineHeight 20 they are drawn
									// at y 80, 100 and 120.
									bufferGraphics.drawSubstring(currentText, 0,
										displayedLen, x, canvasHeight/2 - lineHeight + line * lineHeight,
										Graphics.TOP | Graphics.LEFT);
								}
								
								if (displayedLen < currentText.length()) {
									//тёмный цвет для неспетой строки
									bufferGraphics.setColor(40, 40, 40);
									bufferGraphics.drawSubstring(currentText, displayedLen,
										currentText.length()-displayedLen,
										cx, canvasHeight/2 - lineHeight + line*lineHeight,
										Graphics.TOP | Graphics.LEFT);
								}

								// When fragments run out, fewer than three rows are drawn.
								if (i == lines.length) break;
							}
						} else {
							
							//init
							bufferGraphics.setColor(150, 150, 150);
							// With no lyrics loaded, the idle screen shows the version read from
							// the MIDlet properties.
							bufferGraphics.drawString("Karaoke " + version,canvasWidth / 2, canvasHeight / 2,
														Graphics.HCENTER | Graphics.TOP);
							
						}
						//отображение названия песни и уровня громкости
						bufferGraphics.setColor(0, 0, 0);
						bufferGraphics.setFont(infoFont);
						bufferGraphics.drawString(songTitle, 0, 0, Graphics.TOP | Graphics.LEFT);

						//иконка громкости
						//заполненная часть
						bufferGraphics.setColor(100, 100, 100);
						// Draws volume / 10 dark bars, then grey ones up to index 10, for eleven
						// slots in all. At volume 50, bars 0-4 are dark and 5-10 are grey; at 100
						// all eleven are dark. Bar height grows with the index.
						for (int i = 0; i < (volume < 100 ? volume / 10 : 11); i++) {
						    // Bars step half an infoHeight to the right from 5*infoHeight before
						    // the right edge; top and height are paired so every bar ends at
						    // 1.5*infoHeight+4. With infoHeight 12, bar 0 spans y 18 to 22 and bar
						    // 5 spans y 12 to 22.
						    bufferGraphics.fillRect(canvasWidth-5 * infoHeight + i * infoHeight/2,
													2*infoHeight - (i * 2 * infoHeight)/20 - infoHeight/2,
													infoHeight / 3,
													4 + (i * 2 * infoHeight)/20);
						}

						//серая часть
						if (volume < 100) {
						    bufferGraphics.setColor(210, 210, 210);
						    // Grey bars continue from the first unfilled index up to index 10; at
						    // volume 100 this loop is skipped.
						    for (int i = (volume / 10); i < 11; i++) {
								bufferGraphics.fillRect(canvasWidth-5*infoHeight + i*infoHeight/2,
														2*infoHeight - (i*2*infoHeight)/20 - infoHeight/2,
														infoHeight / 3,
														4 + (i*2*infoHeight)/20);
						    }
						}

						bufferGraphics.setColor(0, 0, 0);
						// repaint comes after the buffer is complete, and clearing needsRedraw
						// means the lyrics are drawn only when something changes.
						canvas.repaint();
						needsRedraw = false;
					}
	
					//time counter
					if (presentTime - lastProgressUpdate > 1000) {
						
						lastProgressUpdate = presentTime;
						bufferGraphics.setColor(255, 220, 177);
						bufferGraphics.fillRect(0, canvasHeight - infoHeight, canvasWidth, canvasHeight);
						bufferGraphics.setColor(0, 0, 0);
	
						if (lines.length > 0) {
							
							long current = presentTime;
							// The bar's end is the time of the last lyric fragment, not the
							// player's duration, and the position is clamped to it.
							long end = (long)lineTimes[lineTimes.length - 1];
							if (current > end) 
								current = end;
							
							//преобразование время
							long percentage = current * 100 / end;
							// Minutes and seconds are not zero-padded; 125000 ms shows as 2:5.
							long currentMin = current / 60000;
							long currentSec = (current - currentMin * 60000)/1000;
							long endMin = end / 60000;
							long endSec = (end - endMin * 60000)/1000;
	
							bufferGraphics.fillRect(5, canvasHeight - infoHeight/2 - infoHeight/8,
													timeX - 5, infoHeight / 4);
							// The knob is 8 pixels wide, centered on 5 +
							// percentage*(timeX-10)/100; with timeX 100 at 50% it spans x 46 to
							// 54.
							bufferGraphics.fillRect((int) (5 + percentage * (timeX - 5 - 5) / 100 - 4),
													canvasHeight - infoHeight/2 - infoHeight/4 ,
													8, infoHeight /2);
							bufferGraphics.drawString(" " + currentMin + ":" + currentSec + "/"
													 + endMin + ":" + endSec, timeX,
													canvasHeight - infoHeight, Graphics.TOP | Graphics.LEFT);
						}
						canvas.repaint();
					}
				}
				try { 
					Thread.sleep(20); 
				} catch (Exception e) {}
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			} catch (Exception e) {}
		}
	}
	
	//изменение уровня громкости
	public void volume(int x) {
		// Volume moves in steps of 10 and is clamped to 0..100; 1 raises it, and any other value
		// lowers it.
		if (x == 1) volume += 10; else volume -= 10;
		if (volume < 0) volume = 0;
		if (volume > 100) volume = 100;
		if (aVolumeControl != null) aVolumeControl.setLevel(volume);
		needsRedraw = true;
	}
	
	//переход\возврат
	public void scroll(int direction) {
		
		if (lineTimes == null) return;
		try {
			long currentTime = aPlayer.getMediaTime();
			long skipTime = 500000L;
			long duration = aPlayer.getDuration();
			
			if (duration > 0) {
				if (direction == 0) {
					aPlayer.setMediaTime(currentTime - skipTime * 5);
					// The line-advance loop in run only moves forward, so a backward seek resets
					// the lyric position and lets the loop re-advance to the new time;
					// lastProgressUpdate -2000 forces a progress redraw.
					topLine = 0;
					lastVisibleLine = 0;
					currentLine = -1;
					lastProgressUpdate = -2000;
				} else {
					aPlayer.setMediaTime(currentTime + skipTime);
				}
			
				// startTime is rebuilt from the player's actual position so that presentTime in
				// run matches the audio after the seek.
				startTime = System.currentTimeMillis() - aPlayer.getMediaTime() / 1000;
			}
		} catch (Exception e) {}
		needsRedraw = true;
	}
	
	
	/**
	 * Decodes a MIDI variable-length number: 7 bits per byte, with a set high bit meaning more
	 * bytes follow. Bytes 0x81 0x48 give (1<<7)+0x48 = 200 with readPos advanced by 2, and a
	 * single 0x40 gives 64. The loop stops after 10 continuation bytes and prints a message past
	 * 5.
	 */
	public int readvarlen(InputStream stream) {
		varlenCount = 0;
		readPos++;
		
		try {
			if (((varlenValue = stream.read()) & 0x80) != 0) {
				varlenValue &= 0x7f;
				
				do {
					varlenValue = (varlenValue << 7) +  ((byteRead = stream.read()) & 0x7f);
					readPos++;
					varlenCount++;
				} while ((byteRead & 0x80) != 0 && varlenCount < 10);
				
				if (varlenCount > 5) {
					System.out.println("error: vlt = " + varlenCount);
				}
			}
		} catch (Exception e) {}
		
		return varlenValue;
	}
	
	/**
	 * Formats value as two uppercase hex digits, so it holds only for 0..255; 0x3C gives "3C".
	 */
	public String dechex(int value){
		String hs = "";
		char hc[] = { '0' ,'1', '2' ,'3', '4', '5', '6', '7', '8', '9',
			'A', 'B', 'C', 'D', 'E', 'F'};
		
		hs = hs + hc[(value >> 4)];
		hs = hs + hc[(value & 15)];
		
		return hs;
	}
	
	//загрузить и начать воспроизведение мелодии
	public void load(String songFile) {

		try{
			// Clearing playing and zeroing startTime stops run from drawing or timing until the
			// new player starts.
			playing = false;
			lines = new String[0]; //очистить массив и освободить память
			lineTimes = new double[0];
			lastProgressUpdate = -2000;
			startTime = 0;
			
			// "?" asks the browser for a random file instead of a named one.
			if (songFile.equals("?")) songFile = browser.pickRandomFile();
			try {
				// The previous player and its stream are released before the new file is read.
				if (aPlayer != null) {
					aPlayer.stop();
					aPlayer.close();
					midiStream.close();
				}
			} catch (Exception e) {}
		
			canvas.removeCommand(stopCommand);
		
			// The title is the part after the last '/', with a leading space.
			songTitle = " " + songFile.substring(songFile.lastIndexOf('/') + 1, songFile.length());
			
			System.gc();
			midiStream = browser.readEntry(songFile);
			
			int type = 0, oldTime = 0;
			double millis = 0;
			StringBuffer stringBuf = new StringBuffer();
			int[] trackBoundary;
			int nrTracks = -1;
			
			//проверка начала файла
			if ((char) midiStream.read() != 'M' ||
				(char) midiStream.read() != 'T' ||
				(char) midiStream.read() != 'h' ||
				(char) midiStream.read() != 'd' ||
				midiStream.read() > 999 ||
				midiStream.read() > 999 ||
				midiStream.read() > 999 ||
				midiStream.read() > 999 ||
				midiStream.read() > 999 ||
				midiStream.read() > 2) {
					showerror("Неверный формат файла " + songFile);
				return;
			}
			
			// Track count and ticks per quarter note are big-endian 16-bit values; trackBoundary
			// has one extra slot for the end of the last track.
			int trackNr = midiStream.read() * 256  + midiStream.read(); //число дорожек	
			trackBoundary = new int[trackNr + 1];
			int divRatio = midiStream.read() * 256 + midiStream.read(); //делитель
			
			int trackSize = 0; //размер дорожки
			int eventLength = 0;
			long time = 0;
			
			// массив хранения темпа (первый параметр - время, второй - длительность одной четверти
			// в микросекундах)
			int[] tempoInf;
			int oldValue;
			(tempoInf = new int[2])[1] = 500000;
			int lastCommand = 0, command = 0; //lastCommand - тип последнего канального события
			
			try {
				for (int track = 0; track < trackNr; track++) {
					nrTracks++;
					// Lines from every track go into one array; trackBoundary[n] records how many
					// existed before track n.
					trackBoundary[nrTracks] = lines.length;
					millis = 0;
					time = 0;
					// Each track restarts at tick 0 and at the first tempo entry, so tempo changes
					// stored from track 0 also time the later tracks.
					int tempoPos = 2; //позиция следующей смены темпа в tempoInf
					
					oldTime = 0;
					
					// пропускаем 4 байта заголовка дорожки
					for (int i = 0; i < 4; i++) {
						// These four bytes are the track's chunk tag.
						midiStream.read();
					}
					
					// Track length is 32-bit big-endian, and readPos counts from the first event
					// byte so the while test ends exactly at the track's end.
					readPos = 0;
					trackSize = midiStream.read() * 256 * 256 * 256 +
								midiStream.read() * 256 * 256 +
								midiStream.read() * 256 +
				                midiStream.read();

					//пока не достигли конца дорожки
					while (readPos < trackSize) {
						
						time += readvarlen(midiStream);
						// перерасчёт значения времени, если темп менялся
						for (; tempoPos < tempoInf.length && time > tempoInf[tempoPos]; tempoPos += 2) {
							// Before the current delta, time up to each passed tempo change is
							// added at the tempo that ruled before it.
							millis += (tempoInf[tempoPos] - oldTime) * (tempoInf[tempoPos - 1] / divRatio) / 1000;
							oldTime = tempoInf[tempoPos];
						}
						
						// Ticks become milliseconds as ticks*(usPerQuarter/divRatio)/1000 in
						// integer math; with divRatio 480 and tempo 500000, 480 ticks give
						// 480*1041/1000 = 499 ms.
						millis += ((time - oldTime) * (tempoInf[tempoPos - 1] / divRatio) / 1000);
						oldTime = (int) time;

						//чтение заголовка события
						int eventInf = midiStream.read();
						readPos++;
						
						// A stream end ends only this track's loop; the outer loop moves to the
						// next track.
						if (eventInf == -1) break; // поток закончился

						// The high nibble picks the channel message; types 8 to 14 have fixed data
						// lengths and are stored as lastCommand for running status.
						switch (command = ((eventInf >> 4) & 0xFF)) {
														
							//MIDI- события
							// "Voice Category"
							
							case 8: // 2 байта "note off"
							/*noteNr*/midiStream.read(); //номер ноты
							/*velNr*/midiStream.read(); //сила нажатия
							// Only byte counts matter here: data bytes are read and dropped, and
							// readPos keeps pace so the track-end test stays exact.
							readPos += 2;
							lastCommand = command;
							break;
							
							case 9: // 2 байта "Note on"
							midiStream.read();
							midiStream.read();
							readPos += 2;
							lastCommand = command;
							break;
							
							case 10: // 2 байта  "Polyphonic pressure"
							midiStream.read();
							midiStream.read();
							readPos += 2;
							lastCommand = command;
							break;
							
							case 11: // управляющее сообщение
							midiStream.read();
							midiStream.read();
							readPos += 2;
							lastCommand = command;
							break;
							
							case 12: // 1 байт, Program Change
							midiStream.read();
							readPos += 1;
							lastCommand = command;
							break;
							
							case 13: // 1 байт, "channel pressure"
							midiStream.read();
							readPos += 1;
							lastCommand = command;
							break;
							
							case 14: // 2 байта, "Pitch Wheel change"
							midiStream.read();
							midiStream.read();
							readPos += 2;
							lastCommand = command;
							break;
							
							default:
							
							switch (eventInf) {
								
								// sysex-события: пропускаем данные
								case 240: 
								case 247: 
								// readvarlen has already counted the length bytes; readPos then
								// skips the data.
								eventLength = readvarlen(midiStream);
								readPos += eventLength;
								for (int i = 0; i < eventLength; i++) midiStream.read(); 
								break;
								
								case 255:
								// 255 - meta-событие
								type = midiStream.read();
								readPos++;
		
								// Type 81 is the set-tempo event: one length byte and 24 bits of
								// microseconds per quarter, four bytes in all for readPos. Only
								// track 0's changes are kept, stamped with their tick.
								if (type == 81) {
									midiStream.read(); // the length, always 3
									int tempo = midiStream.read()*256*256+midiStream.read()*256+midiStream.read();
									
									if (track == 0) {
										oldValue = tempoInf.length;
										int[] newTempoInf = new int[tempoInf.length + 2];
										System.arraycopy(tempoInf, 0, newTempoInf, 0, tempoInf.length);
										tempoInf = newTempoInf;
										tempoInf[oldValue] = (int) time;
										tempoInf[oldValue + 1] = tempo;
										// Advancing tempoPos marks the new entry as already in
										// force, so later deltas in this track use the new tempo
										// from this tick.
										tempoPos += 2;
									}
									readPos += 4;
								}
								else {
									
									// Every other meta event is read as text, with each byte
									// mapped through toCyrillicChar.
									eventLength = readvarlen(midiStream); //размер данных
									readPos += eventLength;
			                        
									//читаем текст
									stringBuf.setLength(0);
									for (int i = 0; i < eventLength; i++) {
										stringBuf.append(toCyrillicChar(midiStream.read()));
									}
									
									//если type = 1 или type = 5 и в stringBuf были добавлены символы
									if ((type == 1 || type == 5) && stringBuf.length() > 0) {
										
										oldValue = lineTimes.length;
										double[] newLineTimes = new double[oldValue + 1];
										System.arraycopy(lineTimes, 0, newLineTimes, 0, oldValue);
										lineTimes = newLineTimes;
										lineTimes[oldValue] = millis;
										
										String[] oldarray = lines;
										lines = new String[oldarray.length + 1];
										System.arraycopy(oldarray, 0, lines,  0, oldarray.length);
										lines[oldarray.length] = stringBuf.toString();
										
										stringBuf.setLength(0);
									}
								}
								break;
						
								// A byte below 0x80 here is running status. It is the first data
								// byte of another event of type lastCommand, so one more byte remains, or
								// none for program change (12) and channel pressure (13).
								default:
								switch (lastCommand) {
									
									case 12:
									case 13:
									break;
									
									default:
									midiStream.read();
									readPos++;
								}
								break;
							}
						}
					}	
				}			
			
				int most = 0;
				// The closing boundary makes trackBoundary[x+1]-trackBoundary[x] the line count of
				// track x for every track.
				nrTracks++;
				trackBoundary[nrTracks] = lines.length;
				
				// выбираем дорожку с наибольшим числом строк
				int vocaltrack = 0;
				// On a tie the earlier track is kept, and lines from every other track are dropped.
				for (int x = 0; x < trackBoundary.length - 1; x++) {
					
					if (trackBoundary[x + 1] - trackBoundary[x] > most) {
						most = trackBoundary[x + 1] - trackBoundary[x];
						vocaltrack = x;
					}
				}
				
				// When no track has lines, the arrays stay empty and the song plays without text.
				if (most > 0) {
					double[] allTimes = lineTimes;
					lineTimes = new double[most];
					System.arraycopy(allTimes, trackBoundary[vocaltrack], lineTimes, 0, most);
					String[] allLines = lines;
					lines = new String[most];
					System.arraycopy(allLines, trackBoundary[vocaltrack], lines, 0, most);
				}

			} catch (Exception e) {}
			
			System.gc();
		
			try {
				// The stream is rewound to its start so the player receives the whole file that
				// was just parsed.
				midiStream.reset();
				aPlayer = Manager.createPlayer(midiStream, "audio/midi");
				aPlayer.realize();
				aPlayer.prefetch();
				// The volume control is requested after realize and prefetch, and the stored level
				// is applied to each new player.
				aVolumeControl = (VolumeControl)
				aPlayer.getControl("VolumeControl");
				if (aVolumeControl != null) aVolumeControl.setLevel(volume);
				currentLine = -1;
				topLine = 0;
				lastVisibleLine = 0;
				stopCommand = new Command("Stop", Command.SCREEN, 2);
				canvas.addCommand(stopCommand);
				
				aPlayer.start();
				// The -1 cue makes run anchor startTime when the player reports STARTED, so lyric
				// times count from real playback.
				startTime = -1; //метка
				
				//если нет строк с текстом
				if (lines.length == 0)
					showerror("В файле " + songFile + " отсутствует трек Words со словами песни, мелодия будет запущена без текста");
					else Display.getDisplay(this).setCurrent(canvas);
				
			} catch (Exception ex) {
				ex.printStackTrace();
				showerror("Ошибка при запуске проигрывателя");
			}
		
	} catch (IllegalArgumentException ex) {
		
		showerror("Ошибка: " + ex.toString());
		
	} catch (Exception ex) {
		
		ex.printStackTrace();
		showerror("Ошибка чтения файла " + songFile);
	}
}
	
		/**
		 * Maps one windows-1251 byte to a char: -1 becomes a space, LF and printable ASCII pass
		 * through, 0xA8 and 0xB8 become Ё and ё, and 0xC0 to 0xFF map to U+0410 to U+044F, so 0xC0
		 * gives А. Every other byte becomes a space.
		 */
		public static char toCyrillicChar(int ch) {
			if (ch == -1) return (char)0x20; //-1 - конец потока
			
			if (ch == 0x0A) return (char)0x0A; // ENTER
			
			//ASCII
			if (ch > 0x1F && ch < 0x7F) return (char)ch;
			
			//windows-1251
			if (ch == 0xA8) return (char)0x0401; // Ё
			if (ch == 0xB8) return (char)0x0451; // ё
			if (ch > 0xBF) return (char)(ch - 0xC0 + 0x0410);
			
			return (char)0x20;
			}

	public void showerror(String message) {

		// The alert stays until dismissed, and the canvas is shown after it.
		Alert error = new Alert("Error", message, null, AlertType.ERROR);
		error.setTimeout(Alert.FOREVER);
		Display.getDisplay(this).setCurrent(error, canvas);
	}

	public void commandAction(Command c, Displayable s) {

		String filename = "";
		// The selected entry is read before dispatch because only the playlist select branch uses
		// it.
		if (playlist != null) filename = playlist.getString(playlist.getSelectedIndex());

		if (c == exitCommand)
			destroyApp(false);

		if (c == openCommand)
			openPath("");
			
		if (c == helpCommand) {
			
			Alert about = new Alert("Караоке", "Версия " + version + " \r\n" +
				"http://karaoke.example" + "\r\n" + "(\u0441) Developer, developer@mail.example \r\n" +
				"Влево/Вправо - громкость \r\n" + "Вниз/Вверх - вперед/назад (если телефон поддерживает) \r\n" +
				"Random - случайная песня из текущего каталога \r\n" + "Автор модификации - Modder, modder@mail.example", null, AlertType.INFO);
				about.setTimeout(Alert.FOREVER);
				Display.getDisplay(this).setCurrent(about);
			}
			
		if (c == randomCommand)
            load("?");

		// Entries ending in '/', the "..." entry and .zip files are navigated; any other entry is
		// loaded as a song.
		if (c == List.SELECT_COMMAND && s == playlist) {
				if ((filename.endsWith("/")) || filename.equals("...") || filename.endsWith(".zip"))
					openPath(filename);
				else
					load(filename);
		}

		if (c == okCommand)
			openPath("");

		if (c == stopCommand) {
			
			try {
				canvas.removeCommand(stopCommand);
				aPlayer.stop();
			} catch (Exception ex) {}
		 	// With lines empty, the line advance and the time counter in run stop.
		 	lines = new String[0];
			lineTimes = new double[0];
		}
				
		if (c == lightCommand) {
			
			// The light and font commands are replaced with new objects to change their labels, so
			// the identity tests above always compare against the current field. flashBacklight(0)
			// turns the light off, and 0xFFFFFF ms keeps it on for about 4.7 hours.
			if (backlightOn) {
				backlightOn = false;
				Display.getDisplay(this).flashBacklight(0);
				canvas.removeCommand(lightCommand);
				lightCommand = new Command("Light Off", Command.SCREEN, 5);
				canvas.addCommand(lightCommand);
			} else {
				backlightOn = true;
				Display.getDisplay(this).flashBacklight(0xFFFFFF);
				canvas.removeCommand(lightCommand);
				lightCommand = new Command("Light On", Command.SCREEN, 5);
				canvas.addCommand(lightCommand);
			}
		}

		if (c == fontCommand) {
			
			int currentSize;
			int newSize = 0;
			
			// Size cycles small, medium, large, then back to small; lineHeight follows, so row
			// spacing updates at the next redraw.
			if ((currentSize = lyricFont.getSize()) == Font.SIZE_SMALL) 
				newSize = Font.SIZE_MEDIUM;
			else if (currentSize == Font.SIZE_MEDIUM) 
				newSize = Font.SIZE_LARGE;
			else 
				newSize = Font.SIZE_SMALL;
			
			lyricFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
									 newSize);
			lineHeight = lyricFont.getHeight();
			bufferGraphics.setFont(lyricFont);
			canvas.removeCommand(fontCommand);
			
			if (newSize == Font.SIZE_SMALL)
				fontCommand = new Command("Font Small", Command.SCREEN, 4);
			else if (newSize == Font.SIZE_MEDIUM) 
				fontCommand = new Command("Font Medium", Command.SCREEN, 4);
			else if (newSize == Font.SIZE_LARGE) 
				fontCommand = new Command("Font Large", Command.SCREEN, 4);
			
			canvas.addCommand(fontCommand);
			needsRedraw = true;
		}

		if (c == cancelCommand) {
            
            // Cancel returns to the lyrics screen.
            Display.getDisplay(this).setCurrent(canvas);
		}
	}

	public final void startApp() {
		
		// startApp runs again on each resume; the drawing thread is started once.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
		// The file list is shown again on every start or resume.
		openPath("");
	}
	
	public final void pauseApp() {}

	/**
	 * Closes the browser's zip and the player before notifyDestroyed; the exit command calls this
	 * directly.
	 */
	public final void destroyApp(boolean unconditional) {
		
		try {
			browser.closeZip();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		browser = null;

		if (aPlayer != null) {
			try {
				aPlayer.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			aPlayer.close();
		}
		
		aPlayer = null;
		notifyDestroyed();
	}
	
	public static int getRandom(int range) {

		int number = random.nextInt();
		if (number < 0) number *= -1;
		// This computes number modulo range on the absolute value; nextInt -17 with range 5 gives
		// 17-15 = 2.
		number -= number / range * range;

		return number;
	}

	/**
	 * An empty filename is passed by the open and OK commands and by startApp. The list is created
	 * once and reused, and refreshList then shows the browser's current entries.
	 */
	private void openPath(String filename) {

		try {
			browser.enterDirectory(filename);
			
			if (playlist == null) {
				
				playlist = new List("Karaoke", List.IMPLICIT);
				playlist.addCommand(helpCommand);
		        playlist.addCommand(randomCommand);
		        playlist.addCommand(exitCommand);
		        playlist.setCommandListener(this);
				}
			
			refreshList();
	    } catch (IOException e) {
			e.printStackTrace();
			showerror(e.toString());
	    } catch (SecurityException e) {
			showerror("Не могу прочитать файл " + filename + "\n" +
					"Чтение файлов запрещено");
	    } catch (RuntimeException e) {
			e.printStackTrace();
			// Any other runtime error is reported as an archive-name limit, and the zip is closed.
			showerror("Русские названия в архивах не поддерживаются!/n(ограничение ZipME)");
			
			try {
				browser.closeZip();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
	    }
	}

	/**
	 * Rebuilds the list from the browser's entries in order and makes it the current screen.
	 */
	private void refreshList() {

		playlist.deleteAll();

		for (int i = 0; i < browser.getEntryCount(); i++) {
			playlist.append(browser.getEntryName(i), null);
		}

		Display.getDisplay(this).setCurrent(playlist);
	}
}
