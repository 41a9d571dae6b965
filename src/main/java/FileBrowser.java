/*
 * Lets the user walk the device file system and the inside of ZIP archives as one tree of name
 * strings, and load a chosen file fully into memory. enterDirectory changes the position held in
 * currentDir and zipDir, then listEntries rebuilds the entries vector, which getEntryCount,
 * getEntryName, readEntry and pickRandomFile read. Entering a name ending in .zip opens the
 * archive through openZip and keeps its connection, stream and ZipArchive in fields until closeZip
 * releases them. Each listing puts the up link first except at the roots, then directories, then
 * files accepted by the suffix filters.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileBrowser {

    /**
     * Current listing as strings: folder names end with '/', and index 0 holds parentLabel
     * whenever an up link is shown.
     */
    private Vector entries = new Vector();

    /**
     * Open archive with its file connection and input stream, set together by openZip and cleared
     * together by closeZip; listEntries also reuses connection for short folder listings outside
     * an archive.
     */
    private ZipArchive zip;
    private FileConnection connection;
    private InputStream stream;

    /**
     * File name suffixes a listed file must end with, compared case-sensitively; null accepts
     * every plain file that is not an archive.
     */
    private String[] filters;
    private String currentDir = "";
    /**
     * Folder prefix inside the open archive, empty at its top level and otherwise ending with '/',
     * e.g. "songs/".
     */
    private String zipDir = "";
    private String parentLabel = "...";

    private Random random = new Random();

    public FileBrowser(String[] filters) {
        this.filters = filters;
    }

    public FileBrowser() {
    }




    /**
     * Picks one of three sources: the file system roots when currentDir is empty, a folder listing
     * opened read-only and closed right after, or the open archive's entries when currentDir names
     * a .zip file.
     */
    private void listEntries() throws IOException, SecurityException, RuntimeException {

        Enumeration fileEntries = null;
 

        entries.removeAllElements();

        
        if (!isZipFile(currentDir)) {
            if (currentDir.equals("")) {
 //рут
                // list all roots (memory cards, etc.)
                fileEntries = FileSystemRegistry.listRoots();
            }
            else {
// обычная папка
                connection = (FileConnection) Connector.open("file:///"+ currentDir, Connector.READ);
                try {
                    fileEntries = connection.list();
                } finally {
                    connection.close();
                }
            }
             addFileEntries(fileEntries);
        }
// zip
        else {
            addZipEntries(zip.getEntries());
        }
    }

    private void addFileEntries(Enumeration fileEntries) {
        
        // i is where directories are inserted: 1 below the up link, or 0 at the roots where no up
        // link is added.
        int i = 0;
        // up link
        if (!currentDir.equals("")) { 
            entries.addElement(parentLabel);
            
            i = 1;
        }
// directories first, then files and archives
        while (fileEntries.hasMoreElements()) { 
            
            String name = fileEntries.nextElement().toString();
            // Each directory is inserted at the same index, so directories land before all files
            // and in reverse listing order: "a/", "b/", "x.mp3" gives "...", "b/", "a/", "x.mp3".
            if (name.endsWith("/")) //каталог
                entries.insertElementAt(name, i);
            else if (matchesFilter(name) || isZipFile(name)) //файл или архив
                entries.addElement(name);
            //файлы обрабатываем после каталогов
        }
    }

    /**
     * Archive names are full paths, so only those starting with zipDir count, and pathDepth
     * decides the level: with zipDir "songs/" (depth 1), "songs/a.mp3" is a file shown as "a.mp3"
     * and "songs/live/" (depth 2) is a subfolder shown as "live/". A subfolder appears only
     * through its own entry ending in '/'.
     */
    private void addZipEntries(Enumeration zipEntries) {

        entries.addElement(parentLabel);
        int zipOffset = zipDir.length();
        
        while (zipEntries.hasMoreElements()) {

            String name = zipEntries.nextElement().toString();
            
            if (!name.startsWith(zipDir)) continue;

            int slashIndex = name.indexOf("/", zipOffset);
            
            // The shown name ends at the next '/' after the prefix, or at the end of the name when
            // there is none.
            int endIndex = (slashIndex != -1) ? slashIndex : name.length();

            // add only first level entries 
            if (pathDepth(zipDir) == pathDepth(name)) {
                if (matchesFilter(name))
                     entries.addElement(name.substring(zipOffset, endIndex)); //файлы
            }
            // directories one level below go right after the up link
            if (pathDepth(zipDir) + 1 == pathDepth(name) && name.endsWith("/")) {
              
                // Inserted at index 1, right after the up link, so subfolders precede files and
                // come out in reverse archive order.
                entries.insertElementAt(name.substring(zipOffset,
                        name.length()), 1);
               
            }
            
        }
    }

    /**
     * Counts '/' characters: "a/b/c.txt" gives 2 and the empty string gives 0.
     */
    private static int pathDepth(String name) {
        int idx = 0;
        int count = 0;
        while ((idx = name.indexOf('/', idx)) != -1) {
            idx++;
            count++;
        }
        return count;
    }

    /**
     * Without filters, accepts any name that is not a folder, an archive or the up link. With
     * filters, accepts a name ending in any filter suffix, so ".MP3" does not match a ".mp3"
     * filter.
     */
    private boolean matchesFilter(String fileName) {

        // обычный файл без фильтров подходит всегда
        if (!fileName.endsWith("/") && filters == null && !isZipFile(fileName) && !fileName.equals(parentLabel)) {
            return true;
        }

        // проверка на совпадение с параметрами поиска
        for (int i = 0; filters != null && i<filters.length; i++) {
            if (fileName.endsWith(filters[i])) return true;
        }
        return false;
    }
  
    /**
     * An empty name only relists the current position, and a plain file name returns without
     * relisting. Folder names, the up link and archive names move the position in the file system
     * or, once inside an archive, within it; taking the up link at an archive's top level closes
     * the archive.
     */
    public final void enterDirectory(String name) throws IOException, SecurityException, RuntimeException {

        if (!name.equals("")) {

            if (name.endsWith("/") || name.equals(parentLabel) || isZipFile(name)) {

                if (!isZipFile(currentDir)) {
                    if (name.equals(parentLabel)) {
                        goUp(false);
                    }
                    else {
                        // Plain appending works because currentDir is empty or already ends with
                        // '/'; for an archive it becomes the archive's path, which openZip then
                        // opens.
                        currentDir = currentDir + name;
                    }
                    if (isZipFile(name)) {
                        try {
                            openZip();
                        } catch (IOException e) {
                            closeZip(); // back to the folder that holds the archive
                            throw e;
                        }
                    }
                }
              
                else if (name.equals(parentLabel)) {
                  
                    if (zipDir.length() != 0) {
                        goUp(true); //up in zip
                    }
                    else {
                        closeZip();
                    }
                }
              
                else {
                    zipDir += name; //down in zip
                }
            }
            else {
                // plain files are not entered
                return;
            }
        }

        listEntries();
    }

    /**
     * Drops the last path segment by searching for '/' from the second-to-last character, which
     * skips a trailing '/': "E:/music/rock/" becomes "E:/music/", "E:/music/a.zip" becomes
     * "E:/music/", and "E:/" finds none (-1) and becomes "", the roots.
     */
    private void goUp(boolean zipMode) {
       
        String dir = (zipMode)? zipDir: currentDir;
        System.out.println("dir before: "+dir);
        int lastDirStartIndex = dir.lastIndexOf('/', dir.length()-2); //найти предпоследний / с конца
        dir = dir.substring(0, lastDirStartIndex+1);
        System.out.println("dir after: "+dir);
        if (zipMode) {
            zipDir = dir;
        }
        else {
            currentDir = dir;
        }
    }

    /**
     * The ZipArchive constructor reads the whole archive into memory; the connection and stream
     * stay open in fields until closeZip.
     */
    private void openZip() throws IOException {
        connection = (FileConnection) Connector.open("file:///"+ currentDir, Connector.READ);
        stream = connection.openInputStream();
        zip = new ZipArchive(stream);
    }

    /**
     * Releases the archive, stream and connection, resets zipDir and moves currentDir from the
     * archive path back to its folder; runs when leaving an archive or when opening one fails.
     */
    public final void closeZip() throws IOException {

      
        zip = null;
        if (stream != null) {
            stream.close();
        }
        stream = null;
        if (connection != null) connection.close();
        connection = null;
        zipDir = "";
        goUp(false);
        System.gc();
    }

    private static boolean isZipFile(String fname) {
        return (fname.toLowerCase().endsWith(".zip"));
    }

    /**
     * Returns null for folders, the up link and missing plain files. A plain file is read whole
     * into an array sized by fileSize; an archive entry is looked up as zipDir plus name and
     * copied out of the archive.
     */
    public final ByteArrayInputStream readEntry(String name) throws IOException {

        if (name.endsWith("/") || name.equals(parentLabel)) {
            return null;
        }

        byte[] content = null;
        InputStream is = null;
        FileConnection entry = null;

        if (!isZipFile(currentDir)) {
            
// обычная папка
            entry = (FileConnection) Connector.open("file:///" + currentDir + name);
            if (!entry.exists()) {
                entry.close();
                return null;
            }
          
            content = new byte[(int)entry.fileSize()];
           
            is = entry.openInputStream();
            try {
                new DataInputStream(is).readFully(content);
            } finally {
                is.close();
                entry.close();
            }
        }
       
        else {
// zip
            String entryName = zipDir + name;
            ZipEntryHeader header = zip.getEntry(entryName);
            is = zip.openEntry(header);
            
            long remaining = header.getSize(); //уже разжимается
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];

            // Copies in chunks of at most 1024 bytes up to the entry's uncompressed size, stopping
            // early if the stream ends: 2500 bytes are read as 1024, 1024 and 452.
            BYTELOOP: while(remaining > 0) {
               int read = is.read(buf, 0, (int)Math.min(buf.length, remaining));
               if (read <= 0) {
                  break BYTELOOP;
               }
               out.write(buf, 0, read);
               remaining -= read;
            }
            is.close();
            content = out.toByteArray();
        }
        ByteArrayInputStream result = new ByteArrayInputStream(content);
        System.gc();
        return result;
    }

    public final int getEntryCount() {
        return entries.size();
    }

    public final String getEntryName(int i) {
        return entries.elementAt(i).toString();
    }

    private boolean hasSupportedFiles() {

        for (int i = 0; i < entries.size(); ++i) {
            if (matchesFilter(entries.elementAt(i).toString()))
                return true;
        }

        return false;
    }

    /**
     * Draws random indices until one passes matchesFilter; hasSupportedFiles has already found
     * such an entry, so the loop ends. With no filters, folders, archives and the up link are
     * never picked.
     */
    public final String pickRandomFile() throws IllegalArgumentException {

        String file = null;

        if (hasSupportedFiles()) {
            do  file = entries.elementAt(random.nextInt(entries.size())).toString();
            while (!matchesFilter(file));
        }
        else {
            throw new IllegalArgumentException("Нет поддерживаемых файлов в папке!");
        }

        return file;
    }

    
}
