/*
 * Plays karaoke songs stored as MIDI resources inside the application and shows their lyrics in
 * time with the music. browse reads the per-folder lists dirs.txt and files.txt into a selection
 * list. A chosen file goes to loadSong, which parses the MIDI tracks into parallel lyrics and
 * times arrays, keeps only the track with the most lyric entries, and starts a media Player. The
 * run thread then advances wordIndex against elapsed time, draws up to three highlighted rows, the
 * title and the volume bars into an off-screen image, and asks the canvas to repaint.
 * commandAction, seek and adjustVolume change the shared fields that this loop reads on its next
 * pass.
 */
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

public final class Game extends MIDlet implements CommandListener, Runnable {
    String version = "0.1";
    /**
     * Resource folder being browsed; it starts at "/" and browse keeps a trailing '/' on every
     * value it assigns.
     */
    String currentPath = "/"; // путь в ресурсах
    String songTitle="";
    /**
     * Parallel to lyrics: times[k] is the millisecond offset from song start at which lyrics[k] is
     * sung.
     */
    double times[] = new double[0];
    String lyrics[] = new String[0];
    /**
     * 0 when idle, -1 while loadSong waits for the player to start, otherwise the wall-clock
     * millisecond that corresponds to media time zero.
     */
    long startTime = 0;
    /**
     * lineStart is the lyric index drawn first on screen; nextLineStart is the index that begins
     * the third drawn row, recorded during drawing and used for scrolling.
     */
    int lineStart = 0;
    int nextLineStart=0;
    /**
     * Index of the last lyric entry already reached; -1 means none yet.
     */
    int wordIndex = -1;
    int volume = 50;
    /**
     * Compared only with Canvas.DOWN and Canvas.UP by the run loop; any other value means no
     * seeking.
     */
    int seekState = 0;
    long lastSeekTime = 0;
    /**
     * Song time in ms of the last progress-bar update; it is set to -2000 to force an update on
     * the next pass.
     */
    long lastProgressTime = 0;
    boolean playing = false;
    boolean needsRedraw = true;
    boolean lightOn = false;
    int canvasWidth;
    int canvasHeight;
    int lineHeight;
    /**
     * Height of the small font, used as the layout unit for the title strip, volume bars and
     * bottom progress strip.
     */
    int unitSize;
    /**
     * Left edge of the time text and right end of the progress bar, set in the constructor.
     */
    int timeX = 0;
    Command openCommand = new Command("Open", Command.SCREEN, 1);
    Command stopCommand = new Command("Stop", Command.SCREEN, 2);
    Command randomCommand = new Command("Random", Command.SCREEN, 3);
    Command fontCommand = new Command("Font Medium", Command.SCREEN, 4);
    Command lightCommand = new Command("Light off", Command.SCREEN, 5);
    Command helpCommand = new Command("Help", Command.SCREEN, 6);
    Command exitCommand = new Command("Exit", Command.SCREEN, 7);
    Command okCommand = new Command("OK", Command.SCREEN, 0);
    Command cancelCommand = new Command("Cancel", Command.SCREEN, 1);
    GameView canvas = null;
    /**
     * Off-screen image that every drawing step in run writes to through bufferGraphics.
     */
    Image bufferImage = null;
    Graphics bufferGraphics = null;
    Font lyricFont = null;
    Font smallFont = null;
    List fileList = null;
    Image dirIcon = null;
    public Player player;
    public VolumeControl volumeControl;
    static Random random = new Random();
    Thread thread = null;


 public final void run() {
       // Endless loop, one pass about every 20 ms. Any exception in a pass is swallowed and the
       // next pass begins.
       for(;;) {
           try{
                   // The priority is lowered for the work of each pass and raised to maximum again
                   // after the sleep.
                   Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

                   // запуск после паузы буфера плейера
                   if (startTime==-1 && player.getState() == Player.STARTED) {
                       startTime = System.currentTimeMillis();
                       playing=true;
                       needsRedraw = true;
                   }

                   // проигрывание включено
                   if (playing) {
                       // Elapsed song time in ms, on the same scale as the entries of times.
                       long currentTime = System.currentTimeMillis()-startTime;

                       // проверяем перемотку
                       if ((seekState==Canvas.DOWN || seekState==Canvas.UP) && (currentTime - lastSeekTime)>300) {
                          // While a direction is held, the loop seeks once per 300 ms of song time
                          // rather than on every 20 ms pass.
                          if (seekState==Canvas.DOWN) seek(1); else
                             if (seekState==Canvas.UP) seek(0);
                          lastSeekTime = currentTime;
                       }

                       // движение по тексту
                       while ((lyrics.length>0) && ((wordIndex+1) < times.length ) && (currentTime > times[wordIndex+1])) {
                           // May advance several entries in one pass, for example after a forward
                           // seek, and it stops at the last entry.
                           wordIndex += 1;
                           // Once singing moves past the first entry of the third row, that row
                           // becomes the top row.
                           if (wordIndex>nextLineStart) lineStart = nextLineStart;
                           needsRedraw =true;
                       }

                       if (needsRedraw) {
                           // The clip is reset for the full canvas, but only the area above the
                           // bottom unitSize strip is cleared, so the progress strip survives
                           // until its own update.
                           bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);
                           bufferGraphics.setColor(255, 220,177);
                           bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight-unitSize);
                           bufferGraphics.setFont(lyricFont);

                           if (lyrics.length>0) {
                      int lineShade=0;
                      int lineX=0;
                      // Builds up to three rows starting at lineStart; each row begins with one
                      // lyric entry and then packs further entries onto it.
                      int i=lineStart;
                      int lines=0;
                              while(true) {
                                  lineShade=0;
                                  // A leading '\' or '/' marks the start of a new lyric line; it
                                  // is dropped before the text is drawn.
                                  if (lyrics[i].charAt(0)=='\\' || lyrics[i].charAt(0)=='/') lineText=lyrics[i].substring(1, lyrics[i].length()); else
                                       lineText =lyrics[i];
                                  // lineShade is the character count of the row text covering
                                  // every entry already sung.
                                  if (i<=wordIndex) lineShade = lineText.length();
                                  i++;
                       // An entry joins the row only if the row stays narrower than the canvas and
                       // the entry does not start with a line marker.
                       while   (
                                   (i<lyrics.length) && (lyricFont.stringWidth(lineText)+lyricFont.stringWidth(lyrics[i]))<canvasWidth &&
                                   ( lyrics[i].charAt(0)!='\\' && lyrics[i].charAt(0)!='/' )
                               )
                           {
                            lineText += lyrics[i];
                            if(i<=wordIndex) lineShade = lineText.length();
                             i++;
                           }
                           // After the second row is built, i is the first index of the third row.
                           if (lines==1) nextLineStart=i;
                   // центрирование и заливка переливающейся строки
                   lineX = canvasWidth/2 - lyricFont.stringWidth(lineText)/2;
                   // x where the unsung part starts, right after the sung prefix.
                   int shadeX = lineX + lyricFont.substringWidth(lineText, 0, lineShade);
                   if (lineShade>0) {
                       bufferGraphics.setColor(150,150,150);
                       // Row 0 sits one lineHeight above the vertical centre and each later row
                       // one lineHeight lower; with a height of 200 and lineHeight 20, rows are at
                       // y 80, 100 and 120.
                       bufferGraphics.drawSubstring(lineText, 0, lineShade, lineX, canvasHeight/2-lineHeight+lines*lineHeight, Graphics.TOP|Graphics.LEFT);
                   }
                   if (lineShade<lineText.length()) {
                       bufferGraphics.setColor(40,40,40);
                       bufferGraphics.drawSubstring(lineText, lineShade, lineText.length()-lineShade, shadeX, canvasHeight/2-lineHeight+lines*lineHeight, Graphics.TOP|Graphics.LEFT);
                   }
                                  // Drawing ends at the last lyric entry or after three rows.
                                  if (i==lyrics.length) break;
                                  lines++;
                                  if (lines>2) break;
                               }
                           } else {
                             bufferGraphics.setColor(150,150,150);
                             // With no lyrics loaded, a centred title with the version string is
                             // drawn instead.
                             bufferGraphics.drawString("Karaoke "+version, canvasWidth/2, canvasHeight/2, Graphics.TOP|Graphics.HCENTER);
                           }

                          bufferGraphics.setColor(0, 0, 0);
                          bufferGraphics.setFont(smallFont);
                          // The song title is drawn in the top-left corner on top of the cleared
                          // area.
                          bufferGraphics.drawString(songTitle, 0, 0, Graphics.TOP|Graphics.LEFT );

                          // ползунок громкости
                          bufferGraphics.setColor(100, 100, 100);
                          // Eleven bars rising left to right; volume 50 draws bars 0 to 4 dark and
                          // 5 to 10 light, and volume 100 all eleven dark.
                          for (int i=0; i<(volume<100 ? volume/10 : 11); i++) bufferGraphics.fillRect(canvasWidth-5*unitSize+unitSize*i/2, 2*unitSize-2*unitSize*i/20-unitSize/2, unitSize/3,  2*unitSize*i/20+4 );
                      if (volume<100) {
                     bufferGraphics.setColor(210, 210, 210);
                     for (int i=volume/10; i<11; i++) bufferGraphics.fillRect(canvasWidth-5*unitSize+unitSize*i/2, 2*unitSize-2*unitSize*i/20-unitSize/2, unitSize/3,  2*unitSize*i/20+4 );
                      }

                           bufferGraphics.setColor(0, 0, 0);
                           // Clearing needsRedraw after the repaint request means later passes
                           // skip drawing until a word, seek, volume or font change sets it again.
                           canvas.repaint();
                           needsRedraw =false;
                       }

                       // The bottom strip is updated at most once per second of song time.
                       if ((currentTime-lastProgressTime) > 1000) {
                           lastProgressTime = currentTime;
                           // время проигрывания
                           bufferGraphics.setColor(255, 220, 177);
                           // Clears the strip from the top of the bottom unitSize band down to the
                           // canvas edge.
                           bufferGraphics.fillRect(0, canvasHeight-unitSize, canvasWidth, canvasHeight);
                           bufferGraphics.setColor(0, 0, 0);
                           if (lyrics.length>0) {
                               long posit = currentTime;
                    // The song length is taken as the time of the last lyric entry, and the
                    // position is capped at it.
                    long durat = (long)times[times.length-1];
                               if(posit>durat) posit = durat;
                               // Percentage of the way through; 30000 ms of a 120000 ms song gives
                               // 25.
                               long posit_proc = posit*100/durat;

                               // Minutes and whole seconds of the position; 75000 ms gives 1 and
                               // 15.
                               long mi = posit/60000;
                               long se = (posit-mi*60000)/1000;

                   // индикатор времени
                   bufferGraphics.fillRect(5, canvasHeight-unitSize/2-unitSize/8, timeX-5, unitSize/4);
                   // An 8-pixel thumb centred on the position along the bar, which runs from x 5
                   // to timeX minus 5.
                   bufferGraphics.fillRect((int)(5+posit_proc*(timeX-10)/100-4), canvasHeight-unitSize/2-unitSize/4, 8, unitSize/2);

                   // Position and length are drawn as minutes:seconds pairs, for example "
                   // 1:15/2:0" for 75 s of 120 s.
                   bufferGraphics.drawString(" "+mi+":"+se+"/"+durat/60000+":"+(durat-durat/60000*60000)/1000, timeX, canvasHeight-unitSize, Graphics.TOP|Graphics.LEFT );
                           }
                           canvas.repaint();
                       }
                   }

                   // сон
                   try { Thread.sleep(20); } catch (Exception e) {}

                   Thread.currentThread().setPriority(Thread.MAX_PRIORITY);


           } catch ( Exception e ) {}
       }
 }


 // настройка громкости (1 - громче, иначе тише)
 public final void adjustVolume(int direct) {
    // Steps of 10, clamped to 0..100; the volume bars draw volume/10 dark bars, all 11 at 100.
    if (direct==1) volume += 10; else volume -=10;
    if (volume<0) volume = 0;
    if (volume>100) volume = 100;

    // Without a VolumeControl only the field changes; loadSong applies it to the next player it
    // creates.
    if (volumeControl!=null) volumeControl.setLevel(volume);
    needsRedraw = true;
 }

 // перемотка (0 - назад, иначе вперед)
 public final void seek(int direct) {
     if(times==null) {
         return;
     }
     try {
              // getMediaTime is in microseconds: back jumps 2.5 s and
              // forward 0.5 s. Nothing moves while the duration is unknown.
              long pos = player.getMediaTime();
           long halfSecond = 500000;

           long leng = player.getDuration();
           if (leng>0) {

            // Going back resets all lyric positions so the run loop catches wordIndex up from the
            // first entry to the new time. Forward needs no reset because that loop only ever
            // advances.
            if (direct == 0) {
                    player.setMediaTime(pos-halfSecond*5);
                    lineStart=0;
                 nextLineStart=0;
                wordIndex=-1;
                  // After a backward jump currentTime can fall below lastProgressTime, so this
                  // forces the bar to update at once.
                  lastProgressTime=-2000;
            } else player.setMediaTime(pos+halfSecond);

            // Re-bases the clock on the player's position; at 30000000 microseconds, startTime
            // becomes now minus 30000 ms.
            startTime = System.currentTimeMillis()-player.getMediaTime()/1000;
           }
     } catch (Exception e) {
     }
     needsRedraw=true;
 }

 // просмотр списка файлов
 public final void browse(String fileName) {
     String dirList[] = null;
     String fileList[] =null;
     InputStream input = null;
     StringBuffer fileNameSb = null;

       // Drops the field's reference to the old List before the new one is built. Inside this
       // method the plain name fileList is the local String array, and this.fileList is the List
       // field.
       this.fileList = null;
       System.gc();

       // null lists the current folder again, "?" picks a random song from it, "..." goes to the
       // parent folder, and any other value opens that subfolder.
       if (fileName!=null && !fileName.equals("?")) {
             if (fileName.equals("...")) {
                 // Cuts the last folder: "/pop/rock/" searches for '/' at or before index 8, finds
                 // it at 4, and keeps "/pop/".
                 currentPath = currentPath.substring(0, currentPath.lastIndexOf('/', currentPath.length()-2)+1);
             } else currentPath =  currentPath + fileName+"/";
       }

       dirList = new String[0];

       try{
           // getResourceAsStream returns null for a missing file, so a folder without dirs.txt
           // fails here and falls into the catch with no subfolders.
           input = getClass().getResourceAsStream(currentPath + "dirs.txt");
           int ch = 0;
           fileNameSb = new StringBuffer();

           for(;;) {
         ch = input.read();
         // One name per line. CR bytes are skipped, LF or end of stream ends a name, and empty
         // lines add nothing.
         if (ch == 0x0D) continue;
         if (ch == 0x0A || ch == -1) {
       if (fileNameSb.length()>0) {
           String oldList[] = dirList;
           dirList = new String[dirList.length+1];
           System.arraycopy(oldList, 0, dirList, 0, oldList.length);
           dirList[oldList.length] = fileNameSb.toString();
       }
       // The array grows by one element per name, so a list of n names costs n copies.
       if (ch == -1) break; else fileNameSb = new StringBuffer();
         } else fileNameSb.append(decodeChar(ch));
           }

           input.close();
           System.gc();
       } catch(Exception e2) {
           // Any read failure discards the whole subfolder list.
           dirList = new String[0];
       }

       fileList = new String[0];

       try{
           input = getClass().getResourceAsStream(currentPath + "files.txt");
           int ch = 0;
           fileNameSb = new StringBuffer();

           for(;;) {
         ch = input.read();
         if (ch == 0x0D) continue;
         if (ch == 0x0A || ch == -1) {
       if (fileNameSb.length()>0) {
           String oldList[] = fileList;
           fileList = new String[fileList.length+1];
           System.arraycopy(oldList, 0, fileList, 0, oldList.length);
           fileList[oldList.length] = fileNameSb.toString();
           // Removes the last four characters, the extension; loadSong's callers add ".kar" back.
           // A line shorter than four characters throws and takes the error path.
           fileList[oldList.length] = fileList[oldList.length].substring(0, fileList[oldList.length].length()-4);
       }
       if (ch == -1) break; else fileNameSb = new StringBuffer();
         } else fileNameSb.append(decodeChar(ch));
           }

           input.close();
           System.gc();

           // A random pick loads a song at once and shows no list.
           if (fileName!=null && fileName.equals("?") && fileList.length>0) {
         loadSong(this.currentPath + fileList[randomIndex(fileList.length)]+".kar");
           } else {
         // The title shows the path and the number of songs.
         this.fileList = new List(this.currentPath+" ("+fileList.length+" files)", List.IMPLICIT);
         if (this.currentPath.length() > 1) {
       // Only folder rows get dirIcon; commandAction treats any row that has an image as a folder.
       this.fileList.append("...", dirIcon);
         }
         if (dirList.length > 0) {
       for (int i=0; i<dirList.length; i++) this.fileList.append(dirList[i], dirIcon);
         }
         for (int i=0; i<fileList.length; i++) this.fileList.append(fileList[i], null);
         this.fileList.setCommandListener(this);
         Display.getDisplay(this).setCurrent(this.fileList);
           }
       } catch(Exception e2) {
           // On failure the browser falls back to the root folder, unless the root itself failed.
           boolean atRoot = currentPath.equals("/");
           // A failure resets the path so the next listing starts from the root.
           currentPath = "/";
           showError("Ошибка чтения списка файлов в "+this.currentPath+"files.txt");
           // The retry happens only from a subfolder, so a failing root cannot recurse.
           if (!atRoot) this.browse(null);
       }
 }


 // чтение переменно-длинного значения, используется в разборе midi файла
 public final int readVarLength(InputStream in) {
        // Reads a MIDI variable-length number: each byte adds 7 bits, and a set top bit means
        // another byte follows. Every byte read is also added to bytesRead.
        numExtra = 0;
        bytesRead += 1;
       try {
        if (((varValue = in.read()) & 0x80) != 0) {
           varValue &= 0x7f;
                     do {
                   varByte = in.read();
                   // Bytes 0x81 0x00 give (1 << 7) + 0 = 128.
                   varValue = (varValue << 7) + (varByte & 0x7f);
                   bytesRead += 1;
                   numExtra += 1;
              } while ((varByte & 0x80) != 0 && numExtra<10);
                if (numExtra>5) System.out.println("error: vlt = "+numExtra);
           }
       } catch (Exception e) {
       }
        // If reading throws, whatever value was built so far is returned.
        return varValue;
 }

 int varValue;
 int varByte;
 int numExtra;
 /**
  * Body bytes consumed in the current track; loadSong resets it for each track and compares it
  * with the track length.
  */
 int bytesRead = 0;


 // загрузка кары
 public final void loadSong(String fileName) {
       try {
        // All playback state is cleared first, so a failed load leaves an empty idle screen.
        playing = false;

    lyrics = new String[0];
    times = new double[0];
          lastProgressTime = -2000;
          startTime = 0;

    try{ if (player!=null) {
        player.stop();
           player.close();
       }
    } catch(Exception e2) {}

         // Stop is offered again only after the new player starts.
         canvas.removeCommand(stopCommand);

    // "/pop/song.kar" gives the title " song.kar".
    songTitle = " "+fileName.substring(fileName.lastIndexOf('/')+1, fileName.length());

    System.gc();

    InputStream input = getClass().getResourceAsStream(fileName);

    int division = 0;

    double millis = 0;

    int[] trackIndexes;
    int trackCount = -1;

    int lastCommand =0;
    int tempoPos = 0;


      // The file must begin with the MIDI header id "MThd".
      if ((char)input.read()!='M' || (char)input.read()!='T' || (char)input.read()!='h' || (char)input.read()!='d') {
           showError("Неверный формат файла "+fileName);
           input.close();
              return;
      }

      // read() returns at most 255, so the first five tests only consume the header length and the
      // format high byte. Only the format low byte is checked, and it must be at most 2.
      if (input.read()>999 || input.read()>999 || input.read()>999 || input.read()>999 || input.read() >999 || input.read()>2) {
           showError("Неверный формат файла "+fileName);
           input.close();
              return;
      }

      // Two-byte big-endian track count.
      int Tracks = input.read()*256+input.read();
      // trackIndexes[k] is the first lyric index of track k; the extra slot holds the end index
      // after the last track.
      trackIndexes = new int[Tracks+1];
      // division is ticks per quarter note and is the divisor in every time step below.
      division = input.read()*256+input.read();


      // Pairs of [tick, microseconds per quarter note], starting with tick 0 at 500000.
      int tempoMap[] = new int[2];
      tempoMap[1] = 500000;

      int eventLength=0;

      try{

      for (int s_track=0; s_track<Tracks; s_track++) {

         // trackCount starts at -1, so the first track uses slot 0.
         trackCount +=1;
         trackIndexes[trackCount] = lyrics.length;

     // Time restarts at zero for every track.
     millis = 0;
     long time = 0;

     // tempoPos points at the tick of the next tempo change not yet reached, so
     // tempoMap[tempoPos-1] is the tempo now in force. Each track walks the map again from the
     // start.
     tempoPos = 2;
     int oldTime = 0;

     // Skips the 4-byte track chunk id without checking it.
     for (int s_skip=0; s_skip < 4; s_skip++) input.read();

               bytesRead = 0;

          // Four-byte big-endian track body length.
          int trackSize = input.read()*256*256*256+input.read()*256*256+input.read()*256+input.read();
               while (bytesRead < trackSize) {
                    // время события в тиках от начала трека
                    time += readVarLength(input);

                   // Every tempo change at a tick before this event is applied, each one settling
                   // the time up to it.
                   while (tempoPos<tempoMap.length && time>tempoMap[tempoPos]) {
                         // Time up to each tempo change already passed is added at the tempo in
                         // force before it. With division 480 and the default 500000 microseconds
                         // per quarter, 480 ticks give 480*(500000/480)/1000 = 480*1041/1000 =
                         // 499 ms.
                         millis += (tempoMap[tempoPos]-oldTime)*(tempoMap[tempoPos-1]/division)/1000;
                         oldTime = tempoMap[tempoPos];
                   tempoPos += 2;
                   }

                   // Adds the ticks since the last settled point at the tempo now in force,
                   // truncated to whole ms; 240 ticks at 1041 microseconds each give 249 ms.
                   millis += (time-oldTime)*(tempoMap[tempoPos-1]/division)/1000;
                   oldTime = (int)time;

          // Status byte; when its top bit is clear it is really the first data byte of a
          // running-status event.
          int status = input.read();
          bytesRead += 1;

            
          // End of stream ends the track loop early.
          if (status == -1) break;

          int command = 0;

          // The high nibble selects a channel message; messages with two data bytes are skipped
          // first, then those with one.
          switch (command = (status>>4)) {
             //Note On
             case 0x9:
             //Note Off
             case 0x8:
             //Aftertouch
             case 0xA:
             //Control Change
             case 0xB:
             //Pitch Change
             case 0xE:
          input.read();
          input.read();
          // Remembered so that running-status events know how many data bytes follow.
          lastCommand = command;
          bytesRead += 2;
          break;
             //Program Change
             case 0xC:
             //Channel Pressure
             case 0xD:
          input.read();
          lastCommand = command;
          bytesRead += 1;
          break;

             default:
              switch (status) {
            // Meta event: a type byte, then a variable-length size and data.
            case 0xFF:
                //Meta Events
           int metaType = input.read();
           bytesRead += 1;

           // смена темпа
           if (metaType==0x51) {
                       // This byte is the size of the tempo event, assumed here to be 3.
                       input.read(); // dummy
              int tempo= input.read()*256*256+input.read()*256+input.read(); // темп в мкс на четверть
              // Only tempo changes in the first track enter the map, and later tracks replay that
              // map.
              if (s_track == 0) { // первый трек
                                    int oldTempoMap[] = tempoMap;
                                    tempoMap = new int[tempoMap.length+2];
                                    System.arraycopy(oldTempoMap, 0, tempoMap, 0, oldTempoMap.length);
                           tempoMap[oldTempoMap.length] = (int)time;
                           tempoMap[oldTempoMap.length+1] = tempo;
                                   // Keeps the cursor past the new entry, so the new tempo applies
                                   // from this tick onward within track 0.
                                   tempoPos +=2;
                    }
              bytesRead += 4;
           } else {
              // The size bytes were counted by readVarLength; only the data length is added here.
              eventLength = readVarLength(input);
              bytesRead += eventLength;

              StringBuffer text = new StringBuffer();

              for (int s_index=0; s_index<eventLength; s_index++) {
                 int ch = input.read();
                         text.append(decodeChar(ch));
              }

                        // текст
              if (metaType==0x1 || metaType==0x5) {
                  // Text (0x1) and lyric (0x5) meta events with non-empty text become lyric
                  // entries stamped with the current millis.
                  if (text.length()>0) {
                      double oldTimes[] = times;
                      times = new double[times.length+1];
                      System.arraycopy(oldTimes, 0, times, 0, oldTimes.length);
                      times[oldTimes.length] = millis;

                      String oldLyrics[] = lyrics;
                            lyrics = new String[lyrics.length+1];
                            System.arraycopy(oldLyrics, 0, lyrics, 0, oldLyrics.length);

                            lyrics[oldLyrics.length] = text.toString();
                  }
              }
           }
           break;

            case 0xF7:
            case 0xF0:
                //SysEx
           eventLength = readVarLength(input);
           // SysEx data is skipped by its variable-length size.
           bytesRead += eventLength;
           for (int s_index=0; s_index<eventLength; s_index++) input.read();
           break;

            default:
               // Running status: the status byte was the first data byte, so only messages with
               // two data bytes need one more read.
               switch(lastCommand) {
                   case 0xD:
                   case 0xC:
                break;

               default:
                   input.read();
           bytesRead += 1;
               }
         }
            }
  }

          }

          // Writes the end sentinel after the last track.
          trackCount++;
    trackIndexes[trackCount] = lyrics.length;

     int maxLength = 0;
     int indexMax = 0;

     // выбираем трек с наибольшим числом слов
     for (int s_track=0; s_track< trackIndexes.length-1; s_track++) {
        // The strict comparison keeps the first track on ties; [0, 0, 37, 37] picks track 1 with
        // 37 entries.
        if (trackIndexes[s_track+1]-trackIndexes[s_track]>maxLength) {
                   maxLength = trackIndexes[s_track+1]-trackIndexes[s_track];
                   indexMax = s_track;
        }
     }

     // If no track has lyrics, lyrics and times stay empty.
     if (maxLength>0) {
            double[] allTimes = times;
            times = new double[maxLength];
            System.arraycopy(allTimes, trackIndexes[indexMax], times, 0, maxLength);

            String[] allLyrics = lyrics;
            lyrics = new String[maxLength];
            System.arraycopy(allLyrics, trackIndexes[indexMax], lyrics, 0, maxLength);
    }

     }catch (Exception e) {}

    // Parse errors end parsing quietly and keep what was collected before the stream is closed.
    input.close();

    System.gc();

    try{
        // A fresh stream of the same resource goes to the player, because parsing consumed the
        // first one.
        player = Manager.createPlayer(getClass().getResourceAsStream(fileName), "audio/midi");
                       player.realize();
            player.prefetch();
                         volumeControl = (VolumeControl) player.getControl("VolumeControl");
                       if (volumeControl!=null) volumeControl.setLevel(volume);

      // Lyric positions are reset before start, so the run loop begins highlighting from the first
      // entry.
      wordIndex = -1;
      lineStart = 0;
           nextLineStart=0;
      stopCommand = new Command("Stop", Command.SCREEN, 2);
         canvas.addCommand(stopCommand);

         player.start();
                   // Tells the run loop to stamp the real start time once the player reports
                   // STARTED.
                   startTime = -1;

              // Without lyrics, the error alert is shown and the song still plays.
              if (lyrics.length==0) showError("В файле "+fileName+" отсутствует трек Words со словами песни, мелодия будет запущена без текста"); else
           Display.getDisplay(this).setCurrent(canvas);

    } catch(Exception e2) {
             showError("Ошибка при запуске проигрывателя");
    }

       } catch (Exception e) {
             showError("Ошибка чтения файла "+fileName);
       }
 }

 // расшифровка кодировки windows-1251
 final char decodeChar(int code) {
      // End of stream and unmapped bytes become spaces; LF stays a newline.
      if (code==-1) return ' ';
      if (code==10) return '\n';
      if (code>31 && code<127) return (char)code;
      if (code == 168) return 'Ё';
      if (code == 184) return 'ё';
      // Bytes 192 to 255 map onto the contiguous Cyrillic letters from 'А'; 192 gives 'А' and 255
      // gives 'я'.
      if (code > 191) return (char) (code - 192 + 'А');
      return ' ';
 }

 // вывод сообщения об ошибке
 public final void showError(String err) {
       // The alert stays until dismissed, then the canvas is shown.
       Alert alert = new Alert("Error", err, null, AlertType.ERROR);
    alert.setTimeout(Alert.FOREVER);
    Display.getDisplay(this).setCurrent(alert, canvas);
 }


 // событие комманд
 public final void commandAction(Command com, Displayable canv) {

        // Each command is handled by one branch of this if/else chain.
        if (com == exitCommand ) { exit(); return; }

        if (com == openCommand) {
          this.browse(null);
        }  else

      if (com == helpCommand) {
          Alert alert = new Alert("Караоке",  "Версия "+version+" \r\nhttp://midlet-site.example\r\n(с) Sample Author, author@mail.example \r\nВлево/Вправо - громкость \r\nВниз/Вверх - вперед/назад (если телефон поддерживает) \r\nRandom - случайная песня из текущего каталога \r\nВ мидлет можно добавлять новые песни (файлы с расширением .kar, например, с сайта www.karaoke.ru), для этого переименуйте файл Karaoke.jar в Karaoke.zip, добавьте в архив песни и переименуйте обратно. В каждый каталог в архиве нужно также добавить текстовые файлы dirs.txt со списком подкаталогов и files.txt со списком песен. Некоторые телефоны понимают только английские имена файлов.",  null, AlertType.INFO);
       alert.setTimeout(Alert.FOREVER);
          Display.getDisplay(this).setCurrent(alert );
      } else

       if (com == randomCommand) {
          this.browse("?");
        } else
    // выбор файла (нажатие ok)
     if (com == List.SELECT_COMMAND)  {
           // Rows with an image, including "...", are folders passed to browse; the others are
           // songs loaded with ".kar" appended.
           if (fileList.getImage(fileList.getSelectedIndex())!=null) this.browse(fileList.getString(fileList.getSelectedIndex()));
           else this.loadSong(currentPath+fileList.getString(fileList.getSelectedIndex())+".kar");
        } else
     if (com == okCommand)  {
            this.browse(null);
             return;
        } else
    // нажатие стоп
       if (com == stopCommand) {
           // Failures from a missing player are ignored here.
           try {
                 canvas.removeCommand(stopCommand);
                 player.stop();
           } catch(Exception e2) {}
           // Emptying the arrays makes the run loop draw the idle title screen and skip the
           // progress text.
           lyrics = new String[0];
           times = new double[0];
        } else

       if (com == lightCommand) {
           // Toggles the backlight and replaces the command so its label shows the new state.
           if (lightOn) {
          lightOn=false;
          Display.getDisplay(this).flashBacklight(0);
          canvas.removeCommand(lightCommand);
          lightCommand = new Command("Light Off", Command.SCREEN, 5);
          canvas.addCommand(lightCommand);

           } else {
            lightOn=true;
            // flashBacklight takes a duration in ms, and 0 ends any flashing.
            Display.getDisplay(this).flashBacklight(0xffffff);
            canvas.removeCommand(lightCommand);
            lightCommand = new Command("Light On", Command.SCREEN, 5);
            canvas.addCommand(lightCommand);
           }
        } else


       if (com == fontCommand) {
           // Cycles small to medium to large and back to small, and the new label names the size
           // now in use.
           int oldsize = lyricFont.getSize();
              int newsize;
           if (oldsize == Font.SIZE_SMALL)  {
            newsize = Font.SIZE_MEDIUM;
           } else if (oldsize == Font.SIZE_MEDIUM) {
            newsize = Font.SIZE_LARGE;
           } else{
            newsize = Font.SIZE_SMALL;
           }
           lyricFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, newsize);
           // lineHeight must follow the font because the row positions in run use it.
           lineHeight = lyricFont.getHeight();
           bufferGraphics.setFont(lyricFont);

           canvas.removeCommand(fontCommand);
           if (newsize==Font.SIZE_SMALL)  fontCommand = new Command("Font Small", Command.SCREEN, 4); else
           if (newsize==Font.SIZE_MEDIUM) fontCommand = new Command("Font Medium", Command.SCREEN, 4); else
           if (newsize==Font.SIZE_LARGE) fontCommand = new Command("Font Large", Command.SCREEN, 4);

           canvas.addCommand(fontCommand);
           needsRedraw = true;
        } else

     if (com == cancelCommand) Display.getDisplay(this).setCurrent(canvas);

 }

 // старт прилы
 protected final void startApp() {
  // Called again on each resume; the loop is started once.
  if (thread==null) {
        thread = new Thread(this);
        thread.start();
  }
        // Runs on every start or resume, so the file list is shown each time.
        browse(null);
 }

 // пауза
 protected final void pauseApp() {}

 // закрытие
 protected final void destroyApp(boolean unconditional) {
       // Any destroy request ends the MIDlet at once.
       exit();
 }

 // выход
 private final void exit() {
       notifyDestroyed();
 }

 // случайный индекс от 0 до maxValue-1
 public static final int randomIndex(int maxValue) {
       // The remainder after dividing by maxValue; r = 17 and maxValue 5 give 17 - 3*5 = 2.
       // maxValue must be positive.
       int r = random.nextInt();
       if (r<0) r*=-1;
       return r-(r/maxValue)*maxValue;
 }

 public Game() {
        // The canvas gets every main command, and this MIDlet handles them.
        canvas = new GameView(this);
     canvas.addCommand(openCommand);
        canvas.addCommand(randomCommand);
     canvas.addCommand(fontCommand);
        canvas.addCommand(lightCommand);
     canvas.addCommand(helpCommand);
        canvas.addCommand(exitCommand);
     canvas.setCommandListener(this);

     // If loading fails, dirIcon stays null.
     try {dirIcon = Image.createImage("/dir.jpg");} catch (Exception e) {}

       canvasWidth = canvas.getWidth();
       canvasHeight = canvas.getHeight();
     // The off-screen buffer is sized once to the canvas.
     bufferImage = Image.createImage(canvasWidth, canvasHeight);
     bufferGraphics = bufferImage.getGraphics();
       lyricFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
       smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
       lineHeight = lyricFont.getHeight();
       unitSize = smallFont.getHeight();
       // The width of a sample time string, measured from the right edge, gives timeX; the
       // progress bar fills the space to its left.
       timeX = smallFont.stringWidth(" 9:99 / 9:99");
       timeX = canvasWidth - timeX;

       Display.getDisplay(this).setCurrent(canvas);
 }



 /**
  * Working text of the row being built in run.
  */
 String lineText = "";

}
