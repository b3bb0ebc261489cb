public final class ZipEntry {
    public int localHeaderOffset;
    public String name;
    public int nameLength;
    public int unpackedSize;
    public int packedSize;
    public int archiveSize;
    public int crc;
    public short method;
    public int versionMadeBy;
    byte[] nameBytes = null;
    
    public ZipEntry(String s) {
        if (s != null) {
            name = s.replace('\\', '/');
            nameBytes = name.getBytes();
            nameLength = nameBytes.length;
        }
    }

    /**
     * Deterimine if the entry is a directory.
     *
     * @return true if the name ends with '/'
     */
    public final boolean isDirectory() {
        return name.endsWith("/");
    }

    /**
     * Gets the name attribute of the ZipEntry object.
     *
     * @return The name value
     */
    public final String toString() {
        return name;
    }
}
