/*
 * Checks zip reading and writing against java.util.zip in both directions, with the parallel NAMES
 * and DATA arrays as the expected contents. javaZip writes the same five entries for each test.
 * The first test extracts them through ZipReader. The second re-deflates and copies them through
 * ArchiveWriter, then reads the result back with ZipFile, ZipInputStream and ZipReader.
 * ZipReader's entries list holds one element more than the archive has entries, so the loops over
 * it start at element 1.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * ZipReader's inflater and ArchiveWriter against java.util.zip, both ways.
 */
public class ArchiveTest extends MidletCase {

    /**
     * Seeding Random with size makes every call with the same size return the same text. The
     * repeated words give LZ77 long matches, and substring cuts the text to exactly size bytes.
     */
    private static byte[] text(int size) {
        StringBuffer text = new StringBuffer();
        Random random = new Random(size);
        while (text.length() < size) {
            text.append("entry ").append(random.nextInt(5000)).append(random.nextBoolean() ? " of the game\n" : ", ");
        }
        return text.toString().substring(0, size).getBytes();
    }

    /**
     * Random bytes, seeded by size, which deflate can not shrink.
     */
    private static byte[] noise(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    private static final String[] NAMES = {"dynamic.txt", "fixed.txt", "level0.bin", "stored.bin", "empty.txt"};
    private static final byte[][] DATA = {text(200000), "short text".getBytes(), noise(70000), noise(3000), new byte[0]};

    /** A zip as java.util.zip writes it: dynamic and fixed Huffman blocks, stored blocks, a stored entry. */
    private File javaZip() throws Exception {
        File file = new File(card, "java.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (int i = 0; i < NAMES.length; i++) {
            java.util.zip.ZipEntry entry = new java.util.zip.ZipEntry(NAMES[i]);
            out.setLevel(i == 2 ? 0 : 6);
            // A STORED entry needs its size and CRC-32 before putNextEntry, or ZipOutputStream
            // rejects it.
            if (i == 3) {
                entry.setMethod(java.util.zip.ZipEntry.STORED);
                entry.setSize(DATA[i].length);
                java.util.zip.CRC32 crc = new java.util.zip.CRC32();
                crc.update(DATA[i]);
                entry.setCrc(crc.getValue());
            }
            out.putNextEntry(entry);
            out.write(DATA[i]);
            out.closeEntry();
        }
        out.close();
        return file;
    }

    @Test
    public void zipReaderExtractsWhatJavaUtilZipWrote() throws Exception {
        start();
        javaZip();
        ZipReader reader = new ZipReader(url("java.zip"));
        assertEquals(NAMES.length + 1, reader.entries.size());
        for (int i = 1; i <= NAMES.length; i++) {
            ZipEntry entry = (ZipEntry) reader.entries.elementAt(i);
            assertEquals(NAMES[i - 1], entry.name);
            assertArrayEquals(entry.name, DATA[i - 1], reader.extractEntry(entry));
        }
    }

    @Test
    public void archiveWriterWritesWhatJavaUtilZipAndZipReaderRead() throws Exception {
        start();
        javaZip();
        ZipReader source = new ZipReader(url("java.zip"));
        ArchiveWriter writer = new ArchiveWriter(url("out.zip"));
        for (int i = 0; i < NAMES.length; i++) {
            writer.startFile("new/" + NAMES[i]);
            writer.writeData(DATA[i]);
            writer.endFile();
            writer.writeEntry((ZipEntry) source.entries.elementAt(i + 1), source);
        }
        writer.close();
        // The second close exercises the early return that follows once out is null.
        writer.close();

        File out = new File(card, "out.zip");
        java.util.zip.ZipFile zip = new java.util.zip.ZipFile(out);
        // The fixed codes spend 8 bits on every ASCII literal, so without LZ77 matches this
        // 200000-byte text could not fall below 66666 bytes.
        assertTrue(zip.getEntry("new/dynamic.txt").getCompressedSize() < DATA[0].length / 3);
        zip.close();
        // ZipInputStream checks each entry's CRC-32 and sizes
        ZipInputStream in = new ZipInputStream(new FileInputStream(out));
        for (int i = 0; i < 2 * NAMES.length; i++) {
            java.util.zip.ZipEntry entry = in.getNextEntry();
            // Entries alternate, deflated then copied: i = 3 gives NAMES[1] without the prefix,
            // which is the copy of fixed.txt.
            assertEquals((i % 2 == 0 ? "new/" : "") + NAMES[i / 2], entry.getName());
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                data.write(buf, 0, n);
            }
            assertArrayEquals(entry.getName(), DATA[i / 2], data.toByteArray());
        }
        assertNull(in.getNextEntry());
        in.close();

        ZipReader reader = new ZipReader(url("out.zip"));
        for (int i = 1; i < reader.entries.size(); i++) {
            ZipEntry entry = (ZipEntry) reader.entries.elementAt(i);
            // Takes the name after its first slash, so new/fixed.txt gives fixed.txt. A name with
            // no slash stays whole, since indexOf returns -1 and substring(0) is the full string.
            assertArrayEquals(entry.name, DATA[Arrays.asList(NAMES).indexOf(entry.name.substring(entry.name.indexOf('/') + 1))],
                reader.extractEntry(entry));
        }
    }
}
