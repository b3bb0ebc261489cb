import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Writes a zip archive to a file (JSR-75), its entries deflated with the fixed Huffman codes and
 * LZ77 matches. It also holds the Huffman tables that ZipReader's inflater decodes with.
 */
public final class ArchiveWriter {

    /**
     * Extra bits and base length of each length symbol 257 to 285, read as [2*i] and [2*i+1].
     */
    public static final int[] lengthBase = new int[58];

    /**
     * Extra bits and base distance of each distance code 0 to 29, read as [2*i] and [2*i+1].
     */
    public static final int[] distBase = new int[60];

    private static final int[] crcTable = new int[256];

    //the fixed codes the writer encodes with
    private static final int[] litCodes = new int[286];
    private static final byte[] litLens = new byte[286];
    private static final int[] distCodes = new int[30];
    private static final byte[] distLens = new byte[30];

    //LZ77 search
    private static final int WINDOW_SIZE = 0x8000;
    private static final int HASH_SIZE = 0x1000;
    private static final int MAX_CHAIN = 64;

    static {
        int base = 3;
        for (int i = 0; i < 28; i++) {
            lengthBase[2 * i] = i < 8 ? 0 : (i - 4) >> 2;
            lengthBase[2 * i + 1] = base;
            base += 1 << lengthBase[2 * i];
        }
        lengthBase[57] = 258;
        base = 1;
        for (int i = 0; i < 30; i++) {
            distBase[2 * i] = i < 4 ? 0 : (i - 2) >> 1;
            distBase[2 * i + 1] = base;
            base += 1 << distBase[2 * i];
        }
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            crcTable[n] = c;
        }
        buildFixedCodes(litCodes, litLens, distCodes, distLens);
    }

    private FileConnection file;
    private OutputStream out;

    /**
     * Bytes written so far, which is where the next local header starts.
     */
    private int written;
    private int entryCount;
    private final ByteArrayOutputStream centralDir = new ByteArrayOutputStream();

    private String entryName;
    private final ByteArrayOutputStream entryData = new ByteArrayOutputStream();

    //deflating support
    private final ByteArrayOutputStream packed = new ByteArrayOutputStream();
    private int bitBuffer;
    private int bitCount;
    private final int[] hashHead = new int[HASH_SIZE];
    private final int[] hashPrev = new int[WINDOW_SIZE];

    /**
     * Opens the file, creating it or replacing an existing one.
     *
     * @param fileUrl a file: URL
     * @throws IOException if the file can not be created
     */
    public ArchiveWriter(String fileUrl) throws IOException {
        file = (FileConnection) Connector.open(fileUrl, Connector.READ_WRITE);
        if (file.exists()) {
            file.delete();
        }
        file.create();
        out = file.openOutputStream();
    }

    /**
     * Starts a new entry; its bytes follow with writeData and it is written by endFile.
     *
     * @param name the entry name
     */
    public final void startFile(String name) {
        entryName = name;
        entryData.reset();
    }

    public final void writeData(byte[] data) {
        entryData.write(data, 0, data.length);
    }

    /**
     * Deflates the entry started by startFile and writes it.
     *
     * @throws IOException if writing fails
     */
    public final void endFile() throws IOException {
        byte[] data = entryData.toByteArray();
        entryData.reset();
        byte[] deflated = deflate(data);
        writeEntryBytes(entryName, 8, crc32(data), deflated, 0, deflated.length, data.length);
    }

    /**
     * Copies an entry of the reader's archive, compressed as it is, under its own name.
     * readCentralDirectory leaves the entry's CRC-32 in archiveSize.
     *
     * @param entry an entry of the reader's archive
     * @param reader the archive that holds it
     * @throws IOException if writing fails
     */
    public final void writeEntry(ZipEntry entry, ZipReader reader) throws IOException {
        byte[] src = reader.data;
        int pos = entry.localHeaderOffset + 26;
        int dataStart = pos + 4 + ((src[pos] & 0xFF) | ((src[pos + 1] & 0xFF) << 8))
                + ((src[pos + 2] & 0xFF) | ((src[pos + 3] & 0xFF) << 8));
        writeEntryBytes(entry.name, entry.method, entry.archiveSize, src, dataStart, entry.packedSize, entry.unpackedSize);
    }

    /**
     * Writes the central directory and its end record, and closes the file. Later calls write
     * nothing.
     */
    public final void close() {
        if (out == null) {
            return;
        }
        try {
            byte[] dir = centralDir.toByteArray();
            ByteArrayOutputStream end = new ByteArrayOutputStream();
            writeInt(end, 0x06054b50);
            writeShort(end, 0);
            writeShort(end, 0);
            writeShort(end, entryCount);
            writeShort(end, entryCount);
            writeInt(end, dir.length);
            writeInt(end, written);
            writeShort(end, 0);
            out.write(dir);
            out.write(end.toByteArray());
            out.close();
            file.close();
        } catch (IOException e) {
        }
        out = null;
    }

    /**
     * Writes the local header and the data, and adds the entry to the central directory.
     */
    private void writeEntryBytes(String name, int method, int crc, byte[] buf, int off, int packedSize,
            int size) throws IOException {
        byte[] nameBytes = name.getBytes("UTF-8");
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, 0x04034b50);
        writeFields(header, method, crc, packedSize, size, nameBytes.length);
        header.write(nameBytes, 0, nameBytes.length);
        out.write(header.toByteArray());
        out.write(buf, off, packedSize);

        writeInt(centralDir, 0x02014b50);
        writeShort(centralDir, 20);
        writeFields(centralDir, method, crc, packedSize, size, nameBytes.length);
        writeShort(centralDir, 0); // comment length
        writeShort(centralDir, 0); // disk number
        writeShort(centralDir, 0); // internal attributes
        writeInt(centralDir, 0); // external attributes
        writeInt(centralDir, written);
        centralDir.write(nameBytes, 0, nameBytes.length);

        written += header.size() + packedSize;
        entryCount++;
    }

    /**
     * The fields that the local header and the central directory share.
     */
    private static void writeFields(ByteArrayOutputStream b, int method, int crc, int packedSize,
            int size, int nameLength) {
        writeShort(b, 20); // version needed
        writeShort(b, 0); // flags
        writeShort(b, method);
        writeShort(b, 0); // time
        writeShort(b, 0x21); // date: 1980-01-01
        writeInt(b, crc);
        writeInt(b, packedSize);
        writeInt(b, size);
        writeShort(b, nameLength);
        writeShort(b, 0); // extra field length
    }

    private static void writeShort(ByteArrayOutputStream b, int value) {
        b.write(value);
        b.write(value >> 8);
    }

    private static void writeInt(ByteArrayOutputStream b, int value) {
        writeShort(b, value);
        writeShort(b, value >> 16);
    }

    private static int crc32(byte[] data) {
        int c = 0xFFFFFFFF;
        for (int i = 0; i < data.length; i++) {
            c = crcTable[(c ^ data[i]) & 0xFF] ^ (c >>> 8);
        }
        return ~c;
    }

    /**
     * Compresses data into one final block of fixed Huffman codes. Each position takes the longest
     * earlier match of 3 to 258 bytes within the window, found through hash chains of its first
     * three bytes, or else a literal.
     */
    private byte[] deflate(byte[] data) {
        packed.reset();
        bitBuffer = 0;
        bitCount = 0;
        putBits(3, 3); // final block, fixed codes
        for (int i = 0; i < HASH_SIZE; i++) {
            hashHead[i] = -1;
        }
        int n = data.length;
        int i = 0;
        while (i < n) {
            int bestLen = 0;
            int bestDist = 0;
            if (i + 2 < n) {
                int cand = hashHead[hash(data, i)];
                int max = n - i < 258 ? n - i : 258;
                for (int chain = MAX_CHAIN; cand >= 0 && i - cand <= WINDOW_SIZE && chain > 0; chain--) {
                    int len = 0;
                    while (len < max && data[cand + len] == data[i + len]) {
                        len++;
                    }
                    if (len > bestLen) {
                        bestLen = len;
                        bestDist = i - cand;
                        if (len == max) {
                            break;
                        }
                    }
                    cand = hashPrev[cand & (WINDOW_SIZE - 1)];
                }
            }
            int step = 1;
            if (bestLen >= 3) {
                putSymbol(bestLen, lengthBase, litCodes, litLens, 257);
                putSymbol(bestDist, distBase, distCodes, distLens, 0);
                step = bestLen;
            } else {
                putCode(litCodes[data[i] & 0xFF], litLens[data[i] & 0xFF]);
            }
            for (int end = i + step; i < end; i++) {
                if (i + 2 < n) {
                    int h = hash(data, i);
                    hashPrev[i & (WINDOW_SIZE - 1)] = hashHead[h];
                    hashHead[h] = i;
                }
            }
        }
        putCode(litCodes[256], litLens[256]);
        putBits(0, 7); // flushes the last partial byte
        return packed.toByteArray();
    }

    private static int hash(byte[] data, int i) {
        return ((data[i] & 0xFF) << 8 ^ (data[i + 1] & 0xFF) << 4 ^ (data[i + 2] & 0xFF)) & (HASH_SIZE - 1);
    }

    /**
     * Writes a length or a distance: the code of the highest base not above the value, then the
     * rest of the value in that code's extra bits.
     */
    private void putSymbol(int value, int[] bases, int[] codes, byte[] lens, int firstSymbol) {
        int j = bases.length / 2 - 1;
        while (bases[2 * j + 1] > value) {
            j--;
        }
        putCode(codes[firstSymbol + j], lens[firstSymbol + j]);
        putBits(value - bases[2 * j + 1], bases[2 * j]);
    }

    /**
     * Huffman codes are sent from their most significant bit, so the code is reversed.
     */
    private void putCode(int code, int len) {
        int reversed = 0;
        for (int i = 0; i < len; i++) {
            reversed = (reversed << 1) | (code & 1);
            code >>= 1;
        }
        putBits(reversed, len);
    }

    /**
     * Sends bits least significant first, writing every whole byte.
     */
    private void putBits(int value, int count) {
        bitBuffer |= value << bitCount;
        bitCount += count;
        while (bitCount >= 8) {
            packed.write(bitBuffer);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
    }

    /**
     * The fixed Huffman codes of block type 1, for as many symbols as the arrays hold. They are
     * set directly, since canonical codes from the lengths of fewer than all 288 literal/length
     * symbols would differ.
     */
    public static void buildFixedCodes(int[] litCodes, byte[] litLens, int[] distCodes, byte[] distLens) {
        for (int i = 0; i < litLens.length; i++) {
            if (i < 144) {
                litLens[i] = 8;
                litCodes[i] = 0x30 + i;
            } else if (i < 256) {
                litLens[i] = 9;
                litCodes[i] = 0x190 + i - 144;
            } else if (i < 280) {
                litLens[i] = 7;
                litCodes[i] = i - 256;
            } else {
                litLens[i] = 8;
                litCodes[i] = 0xC0 + i - 280;
            }
        }
        for (int i = 0; i < distLens.length; i++) {
            distLens[i] = 5;
            distCodes[i] = i;
        }
    }

    /**
     * Counts the codes of each length 1 to 15 into codes[1] to codes[15]; offsetLengths turns the
     * counts into the codes.
     */
    public static void countLengths(int[] codes, byte[] lens) {
        for (int i = 0; i < codes.length; i++) {
            codes[i] = 0;
        }
        for (int i = 0; i < lens.length; i++) {
            codes[lens[i]]++;
        }
        codes[0] = 0;
    }

    /**
     * Gives each symbol its canonical code: the codes of one length are consecutive in symbol
     * order, after all shorter codes. A symbol of length 0 gets no code.
     */
    public static void offsetLengths(int[] codes, byte[] lens) {
        int[] next = new int[16];
        int code = 0;
        for (int bits = 1; bits < 16; bits++) {
            code = (code + codes[bits - 1]) << 1;
            next[bits] = code;
        }
        for (int i = 0; i < lens.length; i++) {
            codes[i] = lens[i] == 0 ? 0 : next[lens[i]]++;
        }
    }

    /**
     * Builds a decoding tree in the table: each node is a pair of slots, for the bits 0 and 1,
     * starting with the root at 0. A slot holds the index of the next node, or ~value for a leaf;
     * 0 marks a code that does not exist.
     */
    public static void buildTable(int[] codes, byte[] lens, int[] values, short[] table) {
        for (int i = 0; i < table.length; i++) {
            table[i] = 0;
        }
        int free = 2;
        for (int i = 0; i < lens.length; i++) {
            if (lens[i] == 0) {
                continue;
            }
            int node = 0;
            for (int bit = lens[i] - 1; bit > 0; bit--) {
                int slot = node + ((codes[i] >> bit) & 1);
                if (table[slot] == 0) {
                    table[slot] = (short) free;
                    free += 2;
                }
                node = table[slot];
            }
            table[node + (codes[i] & 1)] = (short) ~values[i];
        }
    }

    /**
     * Reads one code from bitBuf ({bits, bit count}, least significant bit first), removes its
     * bits and returns its symbol.
     *
     * @throws IllegalArgumentException if the bits are no code of the table
     */
    public static int decodeSymbol(long[] bitBuf, short[] table) {
        int node = 0;
        while (true) {
            int slot = table[node + (int) (bitBuf[0] & 1)];
            bitBuf[0] >>>= 1;
            bitBuf[1]--;
            if (slot < 0) {
                return ~slot;
            }
            if (slot == 0) {
                throw new IllegalArgumentException();
            }
            node = slot;
        }
    }
}
