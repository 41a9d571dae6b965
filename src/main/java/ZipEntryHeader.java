// One entry of the zip central directory, as ZipArchive reads it.
public final class ZipEntryHeader {

    /**
     * Entry path inside the archive; toString returns it, so a list of headers prints as these
     * names.
     */
    String name;
    /**
     * Compression method code, set through setMethod and carried over by the renaming constructor.
     */
    int method;
    long compressedSize;
    int offset; // of the local file header
    private long crc;
    private long size;
    private int dosTime;
    private byte[] extra;
    private String comment;

    public ZipEntryHeader(String name) {
        this.name = name;
    }

    /**
     * Copies every field of header under a new name; extra is the same byte array, not a clone, so
     * a change to its bytes shows in both headers.
     */
    public ZipEntryHeader(ZipEntryHeader header, String name) {
        this.name = name;
        method = header.method;
        compressedSize = header.compressedSize;
        offset = header.offset;
        crc = header.crc;
        size = header.size;
        dosTime = header.dosTime;
        extra = header.extra;
        comment = header.comment;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public void setCrc(long crc) {
        this.crc = crc;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    public void setDosTime(int dosTime) {
        this.dosTime = dosTime;
    }

    public void setExtra(byte[] extra) {
        this.extra = extra;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String toString() {
        return name;
    }
}
