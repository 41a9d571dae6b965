/*
 * Holds a whole ZIP archive in memory and serves its entries. The constructor copies the input
 * stream into a byte array and checks the leading local header signature; the central directory is
 * parsed into a name-to-header table the first time getEntries, getEntry or openEntry needs it.
 * openEntry then walks to the entry's local header and returns a stream over its stored bytes, or
 * an inflating stream for deflated ones. Names and comments are decoded as cp866, or with the
 * platform default charset if that is unavailable.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

public final class ZipArchive {

    /**
     * Entire archive; start is 0 and length is the array length, and every offset read from the
     * archive is added to start.
     */
    private byte[]       data;
    private int          start;
    private int          length;
    /**
     * Null until loadEntries first parses the central directory.
     */
    private Hashtable    entries; // name -> ZipEntryHeader
    
    /**
     * Reads until read returns 0 or -1; the input stream is left open for the caller to close.
     */
    public ZipArchive(InputStream in) throws ZipException, IOException {
        final ByteArrayOutputStream bout = new ByteArrayOutputStream();
        final byte[] buf = new byte[1024];
        int n;
// массив байтов весь архив
        while ((n = in.read(buf)) > 0) {
           bout.write(buf, 0, n);
        }

        this.data = bout.toByteArray();
        this.start = 0;
        this.length = data.length;

       
        validateHeader();
    }

   
    /**
     * Assembles the first four bytes little-endian, b0 | b1<<8 | b2<<16 | b3<<24, and rejects data
     * shorter than 4 bytes or with any other value.
     */
    private void validateHeader() throws ZipException {
    	if (length >= 4) {
    		final int value = (data[start] & 0xFF)
				      | ((data[start + 1] & 0xFF) << 8)
				      | ((data[start + 2] & 0xFF) << 16)
				      | ((data[start + 3] & 0xFF) << 24);
    		// local file header signature
    		if (value != 67324752L) {
    			throw new ZipException("Not a valid zip archive");
    		}
    	} else {
    		throw new ZipException("Not a valid zip archive");
    	}
    }


    /**
     * Finds the end-of-central-directory record by scanning backwards, reads the entry count and
     * directory offset from it, then reads each central directory record into a ZipEntryHeader.
     * The local reader class works on ByteArrayInputStream's protected pos, count and buf fields
     * so it can seek to absolute positions and cap the readable range.
     */
    private void readCentralDirectory() throws ZipException,
                                              IOException
    {
        // reads fields straight from the archive bytes
        class DirectoryReader extends ByteArrayInputStream {
            /**
             * While nonzero, the first read that hits the limit yields one extra 0 byte and clears
             * the flag.
             */
            private int padded;

            DirectoryReader(byte[] bytes, int offset, int size) {
                super(bytes, offset, size);
            }

            /**
             * Moves the end of readable data to len bytes past the current position, capped at the
             * array end.
             */
            public final synchronized void setLimit(int len) {
                count = pos + len;
                if (count > buf.length) {
                    count = buf.length;
                }
            }

            public final synchronized int read() {
                if (padded > 0 && pos == count) {
                    padded = 0;
                    ++pos;
                    return 0;
                } else {
                    return super.read();
                }
            }

            /**
             * After a short read with padding on, appends one byte: the next real byte if any
             * remain, otherwise a 0, turning a -1 result into a count of 1; pos then passes count,
             * so later reads return -1.
             */
            public final synchronized int read(byte[] b, int off, int len) {
                int n = super.read(b, off, len);
                if (padded > 0 && n < len) {
                    padded = 0;
                    if (pos < count) {
                        b[off + n++] = buf[pos++];
                    } else if (pos == count) {
                        if (n == -1) {
                            n = 0;
                        }
                        b[off + n++] = 0;
                        ++pos;
                    }
                }
                return n;
            }

            /**
             * Sets an absolute index into the whole array, which is why callers add start.
             */
            public final void seek(int pos) {
                this.pos = pos;
            }

            /**
             * A single read call; fewer bytes than the array length raises EOFException.
             */
            public final void readFully(byte[] b) throws EOFException {
                if (read(b, 0, b.length) != b.length) {
                    throw new EOFException();
                }
            }

            /**
             * Little-endian; only the second byte is checked for end of data.
             */
            public final synchronized int readU16() throws EOFException {
                final int b0 = read();
                final int b1 = read();
                if (b1 == -1) {
                	throw new EOFException();
                }
                return  (b0 & 0xFF) | ((b1 & 0xFF) << 8);
            }

            /**
             * Little-endian 32-bit value: bytes 01 02 03 04 give 0x04030201. Values of 2^31 and
             * above come out negative, which is why the CRC and sizes are masked with 0xFFFFFFFFL
             * later.
             */
            public final synchronized int readU32() throws EOFException {
                final int b0 = read();
                final int b1 = read();
                final int b2 = read();
                final int b3 = read();               
                if (b3 == -1) {
                	throw new EOFException();
                }
                return  (b0 & 0xFF) | ((b1 & 0xFF) << 8)
                     | ((b2 & 0xFF) | ((b3 & 0xFF) << 8)) << 16;
            }

            /**
             * Fails before reading anything if fewer than len bytes remain before the limit.
             */
            public final synchronized String readString(int len)
                                                        throws EOFException
            {
                if (len > count - pos) {
                    throw new EOFException();
                } else {
                    final byte[] chars = new byte[len];
                    readFully(chars);
                    try {
                        return new String(chars, 0, len, "cp866");
                    } catch (UnsupportedEncodingException eue) {
                        return new String(chars);
                    }
                }
            }

            public final void setPadded() {
                padded = 1;
            }
        }

        final DirectoryReader data = new DirectoryReader(this.data, start, length);


        // the end of central directory record is at least 22 bytes long
        int startSearch= length - 22;

        // The scan starts at the last place a 22-byte record fits and steps back one byte at a
        // time, down to 65536 bytes earlier, to allow for a trailing archive comment; data shorter
        // than 22 bytes fails at once with ZipException.
        int low = Math.max(0, startSearch - 65536); 
        while(true) {

            if ( startSearch < low) //повторяем только нужное кол-во раз 64*1024 байт
            {
                throw new ZipException("central directory not found, probably not a zip archive"); //на zip не похож
            }
            // Post-decrement makes the next round start one byte earlier; after a match the reader
            // sits just past the 4-byte signature.
            data.seek(start + startSearch--); //будем искать конец центрального каталога, с конца файла идет
            // end of central directory signature
            if (data.readU32() == 101010256L)
            {
                break;
            }
        } 

        // disk numbers and entry count on this disk
        if (data.skip(6) != 6) {
            throw new EOFException();
        }
        // Total number of entries in the directory.
        final int nEntries = data.readU16();
        // central directory size
        if (data.skip(4) != 4) {
            throw new EOFException();
        }
        // Offset of the first central directory record from the archive start.
        final int cdOffset = data.readU32();

        
       
        // Capacity of 1.5 times the entry count, e.g. 15 for 10 entries.
        entries = new Hashtable((nEntries + nEntries/2));

        data.seek(start + cdOffset);
        

        // Fields are read in the record's on-disk order, and every read or skip advances the
        // position, so reordering them misreads all later fields. The name, extra field and
        // comment follow the fixed part, which leaves the reader at the next record.
        for (int i = 0; i < nEntries; i++) {
            long signature = data.readU32();
            // central directory file header signature
            if (33639248L != signature) {
                throw new ZipException("Wrong Central Directory signature");
            }

            data.skip(6); // версии ПО и флаги

            final int compression = data.readU16();
            // Time and date are read together as one 32-bit value.
            final int lastDosTime = data.readU32();
            final int crc32 = data.readU32();
            final int compressedSize = data.readU32();
            final int uncompressedSize = data.readU32();

            final int nameLength = data.readU16();
            final int extraLength = data.readU16();
            final int commentLength = data.readU16();

            data.skip(8); // start disk, internal and external attributes

            final int localOffset = data.readU32();


            final String localName = data.readString(nameLength);

            final ZipEntryHeader zipEntryHeader = new ZipEntryHeader(localName);
            zipEntryHeader.setMethod(compression);
            zipEntryHeader.setCrc(crc32 & 0xFFFFFFFFL);
            zipEntryHeader.setSize(uncompressedSize & 0xFFFFFFFFL);
            zipEntryHeader.compressedSize = compressedSize & 0xFFFFFFFFL;
            zipEntryHeader.setDosTime(lastDosTime);

            	// Extra data is kept as raw bytes; a zero length reads nothing.
            	if (extraLength > 0) {
                	final byte[] extraFieldData = new byte[extraLength];
                	data.readFully(extraFieldData);
                	zipEntryHeader.setExtra(extraFieldData);
            	}

            	if (commentLength > 0) {
            		zipEntryHeader.setComment(data.readString(commentLength));
            	}
            
            // Offset of this entry's local header, which openEntry seeks to.
            zipEntryHeader.offset = localOffset;
            entries.put(localName, zipEntryHeader);

        	}
    }

    /**
     * A failure while parsing the central directory yields an empty enumeration instead of an
     * exception, so such an archive lists as empty.
     */
    public final Enumeration getEntries() {
        try {
            return loadEntries().elements();
        } catch (IOException e) {
    		return (new Hashtable()).elements();
        }
    }

    /**
     * Parses only while entries is null, so a successful parse happens once per archive and later
     * calls return the same table.
     */
    private Hashtable loadEntries() throws IOException {
        if (entries == null) {
            readCentralDirectory(); // производится 1 раз при выборе zip
        }
        return entries;

    }

    /**
     * Tries the exact name, then the name with '/' appended so a folder is found without its
     * slash; returns a new header built from the stored one with the requested name, or null when
     * neither key exists.
     */
    public final ZipEntryHeader getEntry(String localName) throws IOException {

        final Hashtable entries = loadEntries();
        ZipEntryHeader header = (ZipEntryHeader) entries.get(localName);
        if (header == null) {
            if (!localName.endsWith("/")) {
                header = (ZipEntryHeader) entries.get(localName + '/');
            }
        }
        return (header != null) ? new ZipEntryHeader(header, localName) : null;
    }

    /**
     * Looks the entry up again by the header's name and returns null for names not in the table.
     */
    public final InputStream openEntry(ZipEntryHeader zipEntryHeader)
        throws IOException
        {

        final Hashtable uzEntries = loadEntries();

        final String key = zipEntryHeader.name;
        final ZipEntryHeader uzHeader = (ZipEntryHeader) uzEntries.get(key);
        if (uzHeader == null) {
            return null;
        }

		class EntryReader extends ByteArrayInputStream {
			private int padded;

			EntryReader(byte[] bytes, int offset, int size) {
				super(bytes, offset, size);
			}

			public final synchronized void setLimit(int len) {
				count = pos + len;
				if (count > buf.length) {
					count = buf.length;
				}
			}

			public final synchronized int read() {
				if (padded > 0 && pos == count) {
					padded = 0;
					++pos;
					return 0;
				} else {
					return super.read();
				}
			}

			public final synchronized int read(byte[] b, int off, int len) {
				int n = super.read(b, off, len);
				if (padded > 0 && n < len) {
					padded = 0;
					if (pos < count) {
						b[off + n++] = buf[pos++];
					} else if (pos == count) {
						if (n == -1) {
							n = 0;
						}
						b[off + n++] = 0;
						++pos;
					}
				}
				return n;
			}

			public final void seek(int pos) {
				this.pos = pos;
			}

			public final void readFully(byte[] b) throws EOFException {
				if (read(b, 0, b.length) != b.length) {
					throw new EOFException();
				}
			}

			public final synchronized int readU16() throws EOFException {
				final int b0 = read();
				final int b1 = read();
				if (b1 == -1) {
					throw new EOFException();
				}
				return  (b0 & 0xFF) | ((b1 & 0xFF) << 8);
			}

			public final synchronized int readU32() throws EOFException {
				final int b0 = read();
				final int b1 = read();
				final int b2 = read();
				final int b3 = read();               
				if (b3 == -1) {
					throw new EOFException();
				}
				return  (b0 & 0xFF) | ((b1 & 0xFF) << 8)
				    | ((b2 & 0xFF) | ((b3 & 0xFF) << 8)) << 16;
			}

			public final synchronized String readString(int len)
						throws EOFException {
				if (len > count - pos) {
					throw new EOFException();
				} else {
					final byte[] chars = new byte[len];
					readFully(chars);
					try {
						return new String(chars, 0, len, "cp866");
					} catch (UnsupportedEncodingException eue) {
						return new String(chars);
					}
				}
			}

			public final void setPadded() {
				padded = 1;
			}
		}

		// A new reader on each call gives each returned stream its own position and limit over the
		// shared array.
		final EntryReader data = new EntryReader(
					ZipArchive.this.data, start, length);

        // Process the local file header.
        data.seek(start + uzHeader.offset);

        // сигнатура, затем версия распаковщика и флаги, затем компрессия

        long inputSignature = data.readU32();
        // local file header signature
        if (67324752L != inputSignature) {
            throw new ZipException("Wrong Local header signature: " + key);
        }

        // Skips version and flags, compares the method with the central directory, then skips
        // time, date, CRC and both sizes, and uses the local header's own name and extra lengths
        // to reach the data start.
        data.skip(4);

        int method = data.readU16(); // compression method

        if (uzHeader.method != method) {
            throw new ZipException(
                "Compression method mismatch: " + key);
        }

        data.skip(16); // время модификации + crc + длины файлов

        int inputNameLength = data.readU16(); // длины имени файла и 
        int inputExtraLength = data.readU16(); // extra поля
        data.skip(inputNameLength + inputExtraLength); // пропустить

        // restrict input to exactly this entry's length
        data.setLimit((int)uzHeader.compressedSize);

        final InputStream uncompressedData;
        switch (method) {
            
            // Stored data is the limited reader itself, ending after compressedSize bytes.
            case 0: // stored
                uncompressedData = data;
                break;
            
            case 8: { // deflated
                // Inflater(true) takes raw deflate data with no zlib header or checksum and in
                // that mode may need one extra input byte after the data; setPadded supplies that
                // 0 byte at the limit.
                data.setPadded();
                Inflater inflater = new Inflater(true);
                final int uncompressedSize = (int)zipEntryHeader.getSize();
                uncompressedData = new InflaterInputStream(data, inflater) {
                    private final int totalSize = uncompressedSize;

                    // Until the inflating stream reaches its end, reports totalSize minus the
                    // bytes inflated so far: a size of 5000 with 3000 inflated reports 2000. A
                    // size of -1 falls back to the default answer.
                    public final int available() throws IOException {
                        if (totalSize == -1) {
                            return super.available();
                        }
                        if (super.available() != 0) {
                            return totalSize - inflater.getTotalOut();
                        }
                        return 0;
                    }
                };
                break;
            }
 
            // Any method other than stored (0) or deflated (8) is refused.
            default:
                throw new ZipException(
                    "Unknown compression method " + method);
        
        }

        return uncompressedData;

	} 
}
