import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class ZipReader {

    //Size of the sliding window
    private static final int GZ_WINDOW_SIZE = 0x8000;

    public byte[] data;
    
    Vector entries;

    //inflating support
    private boolean inputEnded;
    private boolean lastBlock;

    private int blockType;

    /*
     * 0 -initial state(read block)
     * 1 -read block code
     * 2 -final block state
     * 3 -end state
     */
    private byte blockState;

    private long bitBuf[];
    private byte inBuf[] = new byte[8];
    private short[] litTable;
    private short[] distTable;

    private byte[] window = new byte[GZ_WINDOW_SIZE];
    private int windowPos;

    private long totalOut;

    private int outPos;
    private int outStart;
    private byte[] outBuf;
    private int readPos;

    private int storedRemaining;

    /**
     * Current read position in the archive data.
     */
    int dataPos;

    /**
     * Length of the archive data.
     */
    private int dataLength;


    /**
     * Constructor for the ZipReader object. Check the name if startz with '/' then
     * consider this as the name of an resource, else
     * name of file.
     *
     * @param name File name
     * @throws java.io.IOException if error occurs while open file
     */
    public ZipReader(String name) throws java.io.IOException {
        this(name.startsWith("/") ? readResource(name) : readFile(name));
    }

    /**
     * Reads the file (only JSR-75) to byte array.
     *
     * @param name File name
     * @return file content as a byte array
     */
    private static byte[] readFile(String name) {
        byte[] tmp = null;
        FileConnection f = null;
        DataInputStream dataInputStream = null;
        try {
            f = (FileConnection) Connector.open(name, Connector.READ);
            if (!(!f.exists() || f.isDirectory() || !f.canRead())) {
                tmp = new byte[(int) f.fileSize()];
                dataInputStream = f.openDataInputStream();
                dataInputStream.readFully(tmp);
            }
        } catch (Throwable t) {
            tmp = null;
        } finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
                if (f != null) {
                    f.close();
                }
            } catch (Throwable t) {
            }
        }
        return tmp;
    }


    /**
     * Reads a resource to a byte array.
     *
     * @param resName the resource name
     * @return the resource content as a byte array
     */
    private static byte[] readResource(String resName) {
        InputStream in = resName.getClass().getResourceAsStream(resName);
        if (in != null) {
            byte[] tmp = null;
            try {
                DataInputStream dataInputStream = new DataInputStream(in);
                tmp = new byte[in.available()];
                dataInputStream.readFully(tmp);
                dataInputStream.close();
            } catch (Throwable t) {
                tmp = null;
            } finally {
                try {
                    in.close();

                } catch (Throwable t) {
                }
            }
            return tmp;
        } else {
            return null;
        }
    }

    /**
     * Constructor for the ZipReader object
     *
     * @param data the data in an archaive format
     * @throws IOException if can not open the file
     */
    private ZipReader(byte[] data) throws IOException {
        this(data, 1024, 0);
    }


    /**
     * Constructor for the ZipReader object
     *
     * @param buf         archive data
     * @param bufSize     unused
     * @param zipFileType unused
     * @throws IOException if can not read the archive data
     */
    private ZipReader(byte[] buf, int bufSize, int zipFileType) throws IOException {
        if (buf != null && buf.length >= 23) {
            data = buf;
            dataLength = buf.length;
            readCentralDirectory();
            resetState();
            litTable = new short[1152];
            distTable = new short[128];
            outBuf = new byte[1324];
        } else {
            throw new IOException();
        }
    }


    /**
     * Resets the inflating state.
     */
    private void resetState() {
        inputEnded = false;
        blockState = 0;
        bitBuf = new long[2];

        windowPos = 0;
        totalOut = 0;

        outPos = 0;
        outStart = 0;
        readPos = 0;
    }


    /**
     * Releases the archive data and the decoding tables.
     */
    public final void release() {
        data = null;
        entries = null;
        bitBuf = null;
        litTable = null;
        distTable = null;
    }


    /**
     * Copies bytes from the circular window to a buffer.
     *
     * @param start window offset to copy from
     * @param len   number of bytes
     * @param buff  target buffer
     * @param dst   offset in the target buffer
     */
    private void copyFromWindow(int start, int len, byte[] buff, int dst) {
        // copy from window to buffer
        if (start + len < window.length) {
            System.arraycopy(window, start, buff, dst, len);
        } else {
            System.arraycopy(window, start, buff, dst, window.length - start);
            System.arraycopy(window, 0, buff, dst + (window.length - start),
                    len - (window.length - start));
        }
    }


    /**
     * Copies bytes from a buffer into the circular window.
     *
     * @param wrPos window offset to write to
     * @param len   number of bytes
     * @param buff  source buffer
     * @param buffp offset in the source buffer
     */
    private void copyToWindow(int wrPos, int len, byte[] buff, int buffp) {
        // copy buffer into the window, wrapping around at its end
        if (wrPos + len < window.length) {
            System.arraycopy(buff, buffp, window, wrPos, len);
        } else {
            System.arraycopy(buff, buffp, window, wrPos, window.length - wrPos);
            System.arraycopy(buff, buffp + (window.length - wrPos), window, 0,
                    len - (window.length - wrPos));
        }
    }

    /**
     * Decodes deflate blocks into the output buffer.
     *
     * @throws java.io.IOException if the compressed data is malformed
     */
    private void decodeBlocks() throws IOException {
        /*
         * Not enough input and encoded bytes. Copy encoded bytes
         * from the beginning of the array.
         */
        System.arraycopy(outBuf, readPos, outBuf, 0, outPos - readPos);
        outPos -= readPos;

        readPos = 0;
        outStart = outPos;

        if (storedRemaining != 0 || bitBuf[1] >= 15) {
        } // input is sufficient
        else
        {
            refillBits();
        }
        while (outBuf.length - outPos > 300 && (bitBuf[1] > 0 || storedRemaining > 0) &&
                blockState != 3) {
            if (blockState == 0) {
                int[] distCodes = new int[30];
                int[] distValues = new int[30];
                byte[] distLens = new byte[30];
                int[] litCodes = new int[286];
                int[] litValues = new int[286];
                byte[] litLens = new byte[286];

                lastBlock = (readBits(1) == 1);
                blockType = readBits(2);
                if (blockType == 0) { // Stored block

                    readBits(bitBuf[1] & 7);
                    storedRemaining = readBits(8);
                    storedRemaining |= readBits(8) << 8;
                    if (bitBuf[1] < 15) {
                        refillBits();
                    }
                    if (storedRemaining + (readBits(8) | (readBits(8) << 8)) != 65535) {
                        throw new IOException("3");
                    }
                    // take the stored bytes already held in the bit buffer
                    while (bitBuf[1] != 0 && storedRemaining > 0) {
                        int value = readBits(8);
                        window[windowPos] = (byte) value;
                        windowPos = (windowPos + 1) & (GZ_WINDOW_SIZE - 1);
                        outBuf[outPos] = (byte) value;
                        outPos++;
                        storedRemaining--;
                    }
                } else if (blockType == 1) { // Fixed Huffman codes

                    ArchiveWriter.buildFixedCodes(litCodes, litLens, distCodes, distLens);
                    for (int i = 0; i < litCodes.length; i++) {
                        litValues[i] = i;
                    }
                    for (int i = 0; i < distCodes.length; i++) {
                        distValues[i] = i;
                    }
                    ArchiveWriter.buildTable(litCodes, litLens, litValues, litTable);
                    ArchiveWriter.buildTable(distCodes, distLens, distValues, distTable);
                } else if (blockType == 2) { // Dynamic Huffman codes

                    int llNo = readBits(5);
                    int distNo = readBits(5);
                    int blNo = readBits(4);
                    int[] bitlCodes =
                    {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
                    int[] bitl_v = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
                    byte[] bit_len = new byte[19];
                    int[] bit_codes = new int[19];
                    int lli = 0;

                    for (int i = 0; i < blNo + 4; i++) {
                        bit_len[bitlCodes[i]] = (byte) readBits(3);
                    }
                    ArchiveWriter.countLengths(bit_codes, bit_len);
                    ArchiveWriter.offsetLengths(bit_codes, bit_len);
                    short[] bl_table = new short[76];

                    ArchiveWriter.buildTable(bit_codes, bit_len, bitl_v, bl_table);

                    for (int i = 0; i < litLens.length; i++) {
                        litLens[i] = 0;
                    }
                    for (int i = 0; i < distLens.length; i++) {
                        distLens[i] = 0;
                    }
                    byte last_len = 0;

                    while (lli < llNo + 257 + distNo + 1) {
                        /*
                         * We need max. bits of one huffman code.  The dynamic
                         * huffman code table doesn't count here.
                         */
                        int needBits = 15;
                        if (bitBuf[1] < needBits) {
                            refillBits();
                        }

                        int symb = ArchiveWriter.decodeSymbol(bitBuf, bl_table);

                        int repeatCount = symb;
                        if (symb < 16) {
                            last_len = (byte) symb;
                            repeatCount = 1;
                        } else if (symb == 16) {
                            repeatCount = readBits(2) + 3;
                        } else if (symb == 17) {
                            last_len = 0;
                            repeatCount = readBits(3) + 3;
                        } else if (symb == 18) {
                            last_len = 0;
                            repeatCount = readBits(7) + 11;
                        }

                        while (repeatCount-- > 0) {
                            if (lli < llNo + 257) {
                                litLens[lli] = last_len;
                            } else {
                                distLens[lli - (llNo + 257)] = last_len;
                            }
                            lli++;
                        }
                    }

                    ArchiveWriter.countLengths(litCodes, litLens);
                    for (int i = 0; i < litValues.length; i++) {
                        litValues[i] = i;
                    }
                    ArchiveWriter.offsetLengths(litCodes, litLens);
                    ArchiveWriter.buildTable(litCodes, litLens, litValues, litTable);
                    for (int i = 0; i < distValues.length; i++) {
                        distValues[i] = i;
                    }
                    ArchiveWriter.countLengths(distCodes, distLens);
                    ArchiveWriter.offsetLengths(distCodes, distLens);
                    ArchiveWriter.buildTable(distCodes, distLens, distValues, distTable);
                } else {
                    throw new IllegalArgumentException();
                }
                blockState = 1;
            }

            if (blockState == 1) {
                if (blockType == 0) {
                    if (storedRemaining > 0) {
                        int out = outBuf.length - outPos > storedRemaining ? storedRemaining : outBuf.length - outPos;
                        int count = readData(outBuf, outPos, out);
                        copyToWindow(windowPos, count, outBuf, outPos);
                        outPos += count;
                        windowPos = (windowPos + count) & (GZ_WINDOW_SIZE - 1);
                        storedRemaining -= count;
                    } else {
                        if (lastBlock) {
                            blockState = 2;
                        } else {
                            blockState = 0;
                        }
                        if (bitBuf[1] < 15) {
                            refillBits();
                        }
                    }
                } else // blockType==1 || blockType==2
                {
                    /* We can't know the exact number of bits we need, just guess enough */
                    if (bitBuf[1] < 15) {
                        refillBits();
                    }

                    int symb = ArchiveWriter.decodeSymbol(bitBuf, litTable);

                    if (symb < 256) {

                        window[windowPos] = (byte) symb;
                        windowPos = (windowPos + 1) & (GZ_WINDOW_SIZE - 1);
                        outBuf[outPos] = (byte) symb;
                        outPos++;

                    } else if (symb == 256) {
                        if (lastBlock) {
                            blockState = 2;
                        } else {
                            blockState = 0;
                        }
                    } else {
                        // length/distance pair
                        if (symb > 285) {
                            throw new IOException("1");
                        }
                        symb -= 257;
                        int length = readBits(ArchiveWriter.lengthBase[(symb << 1)]);
                        length += ArchiveWriter.lengthBase[(symb << 1) + 1];
                        if (bitBuf[1] < 15) {
                            refillBits();
                        }
                        symb = ArchiveWriter.decodeSymbol(bitBuf, distTable);
                        int dist = readBits(ArchiveWriter.distBase[(symb << 1)]);
                        dist += ArchiveWriter.distBase[(symb << 1) + 1];
                        int distFrom = windowPos - dist;
                        distFrom += distFrom < 0 ? window.length : 0;
                        int count = length / dist;
                        for (int i = 0; i < count; i++) {
                            copyFromWindow(distFrom, dist, outBuf, outPos);
                            copyToWindow(windowPos, dist, outBuf, outPos);
                            outPos += dist;
                            windowPos = (windowPos + dist) & (GZ_WINDOW_SIZE - 1);
                        }
                        copyFromWindow(distFrom, length - dist * count, outBuf, outPos);
                        copyToWindow(windowPos, length - dist * count, outBuf, outPos);
                        outPos += (length - dist * count);
                        windowPos = (windowPos + length - dist * count) & (GZ_WINDOW_SIZE - 1);
                    }
                    if (bitBuf[1] < 15) {
                        refillBits();
                    }
                }
            }
            if (blockState == 2) {                // the final block was read
                blockState = 3;

                totalOut += outPos - outStart;
                totalOut &= 0xffffffffL;

                readBits(bitBuf[1] & 7);
                // skip the 8 trailing bytes
                readBits(8);
                readBits(8);
                readBits(8);
                readBits(8);
                readBits(8);
                readBits(8);
                readBits(8);
                readBits(8);
            }
        }

        if (blockState != 3) {
            //if not the end
            totalOut += outPos - outStart;
            totalOut &= 0xffffffffL;
        }
    }


    /**
     * Reads bits from the bit buffer, least significant first.
     *
     * @param count number of bits to read
     * @return the bits read
     */
    private int readBits(long count) {
        int result;

        if (count == 0) {
            return 0;
        }

        if (bitBuf[1] < count) {
            refillBits();
        }

        result = (int) (bitBuf[0] & ((1L << (int) count) - 1));

        bitBuf[0] >>>= (int) count;
        bitBuf[1] -= count;

        return result;
    }


    /**
     * Fills the bit buffer with whole bytes from the archive data.
     */
    private void refillBits() {
        if (!inputEnded) {
            int b;

            int c = (int) (8L - bitBuf[1] / 8L - 1L);

            b = readData(inBuf, 0, c);

            if (b == -1) {
                inputEnded = true;
            }

            for (int i = 0; i < b; i++) {
                bitBuf[0] &= (((long) 0xffL) << (int) bitBuf[1]) ^ (0xffffffffffffffffL);
                if (inBuf[i] < 0) {
                    bitBuf[0] |= ((long) (inBuf[i] + 256)) << (int) bitBuf[1];
                } else {
                    bitBuf[0] |= ((long) inBuf[i]) << (int) bitBuf[1];
                }
                bitBuf[1] += 8;
            }
        }
    }


    /**
     * Number of bytes available for reading in the data stream.
     *
     * @param n number of bytes <b>to be</b> read.
     * @return number of bytes available for reading in the data stream, or -1 at the end.
     */
    private int availableBytes(int n) {
        int left = this.dataLength - this.dataPos;
        if (left == 0) {
            return -1;
        }
        if (n > left) {
            return left;
        }
        return n;
    }


    /**
     * Skips bytes of the archive data.
     *
     * @param n number of bytes to skip
     */
    final void skipBytes(int n) {
        this.dataPos += n;
    }

    /**
     * Reads up to <b>len</b> bytes from the archive data into a buffer.
     *
     * @param tmp a byte array.
     * @param off offset in the buffer
     * @param len maximum number of bytes to read
     * @return number of bytes read, or -1 at the end of the data.
     */
    private int readData(byte tmp[], int off, int len) {
        int n = this.availableBytes(len);
        if (n > 0) {
            System.arraycopy(data, dataPos, tmp, off, n);
            dataPos += n;
        }
        return n;
    }


    /**
     * Reads an unsigned short in little-endian order.
     *
     * @return the value read
     */
    final int readShort() {
        return ((data[this.dataPos++] & 0xFF)) | ((data[this.dataPos++] & 0xFF) << 8);
    }

    /**
     * Reads an integer in little-endian order from the stream.
     *
     * @return an integer.
     */
    private int readInt() {
        return ((data[this.dataPos++] & 0xFF)) | ((data[this.dataPos++] & 0xFF) << 8)
        | ((data[this.dataPos++] & 0xFF) << 16) | ((data[this.dataPos++] & 0xFF) << 24);
    }

    /**
     * Finds and reads the central directory end.
     *
     * @return whether the "central directory end" has been found successfully.
     */
    private boolean readCentralDirectory() {
        int endPos = dataLength - 22;
        while (endPos > 0) {
            if (data[endPos] == 0x50 &&
              	data[endPos + 1] == 0x4b &&
              	data[endPos + 2] == 0x05 &&
              	data[endPos + 3] == 0x6) {
            	break;
            }
            endPos--;
        }
        if (endPos < 20) {
            return false;
        }

        this.dataPos = endPos + 16;

        this.dataPos = readInt();

        Vector vec = new Vector();
        this.entries = vec;
        vec.addElement(this);

        int signature;

        // central directory header signature "PK\1\2", read big-endian
        while (this.dataPos >= 0 && this.dataPos <= dataLength - 46 &&
          (signature = ((data[this.dataPos++] & 0xFF) << 24) |
          ((data[this.dataPos++] & 0xFF) << 16) |
          ((data[this.dataPos++] & 0xFF) << 8) |
          ((data[this.dataPos++] & 0xFF) )) == 0x504B0102) {
            ZipEntry entry = new ZipEntry(null);

            this.skipBytes(4);

            entry.versionMadeBy = this.readShort();
            entry.method = (short) readShort();
            entry.crc = readInt();
            entry.archiveSize = this.readInt();
            entry.packedSize = this.readInt();
            entry.unpackedSize = this.readInt();

            entry.nameLength = this.readShort();
            int extraSize = this.readShort();
            int commentSize = this.readShort();
            this.skipBytes(8);
            entry.localHeaderOffset = readInt();
            if (entry.nameLength > dataLength - this.dataPos) {
                break;
            }

            entry.name = new String(this.data, this.dataPos, entry.nameLength).replace('\\', '/');
            entry.nameBytes = entry.name.getBytes();
            this.skipBytes(entry.nameLength);

	        if (!entry.isDirectory()) {
	            if (entry.name.equals("META-INF/MANIFEST.MF")) {
	                vec.setElementAt(entry, 0);            
	            } else vec.addElement(entry);
	        }
            this.skipBytes(extraSize + commentSize);
        }
        return true;
    }


    /**
     * Extracts the content of an entry.
     *
     * @param entry the entry to extract
     * @return the entry content, or null on error
     */
    public final byte[] extractEntry(ZipEntry entry) {
    	this.dataPos = 26 + entry.localHeaderOffset;
        try {
	       int size = entry.unpackedSize;
            if (entry.localHeaderOffset < 0 || entry.localHeaderOffset > dataLength - 30) {
                return null;
            }
            
            this.skipBytes(this.readShort() + this.readShort());
            int remaining = dataLength - this.dataPos;
            // deflate expands at most 1032 output bytes per input byte
            long limit = entry.method == 8 ? (long) remaining * 1032L : (long) remaining;
            if (size < 0 || remaining < 0 || size > limit) {
                return null;
            }
            byte[] buf = new byte[size];

            switch (entry.method) {
              case 8: // deflated
                  resetState();
                  int off = 0;
                  int l;

                  while ((l = size - off) > 0) {
                      if (outPos - readPos < outBuf.length - 300) {
                          decodeBlocks();
                      }

                      if (outPos - readPos < outBuf.length - 300)
                      {
                          decodeBlocks();
                      }

                      l = l > outPos - readPos ? outPos - readPos : l;

                      System.arraycopy(outBuf, readPos, buf, off, l);
                      readPos += l;
                      off += l != 0 ? l : -1;
                  }
                  break;

              default:
                  readData(buf, 0, size);
                  break;
            }
            return buf;
        } catch (Throwable t) {
            return null;
        }
    }

}
