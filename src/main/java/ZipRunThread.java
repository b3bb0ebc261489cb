/*******************************************************************************
 * Thread that processes a file in the background in "filezip_jar" mode with
 * the given rules.
 ******************************************************************************/
final class ZipRunThread extends Thread {
        final private String jarName;
        final private String[][] zipFiles;
        private MrAnMain owner;

	ZipRunThread(final MrAnMain owner, final String jarName, final String[][] zipFiles) {
	    this.owner = owner;
            this.jarName = jarName;
            this.zipFiles = zipFiles;
	}

    public final void run() {
       owner.setProcessing(true);
       // Same call shape as the no-jar run, but tagged "filezip_jar". The given rows are passed
       // unchanged as the rules, and mode is fixed at 3.
       owner.processFile("filezip_jar", jarName, zipFiles, 3);
       owner.setProcessing(false);
    }
}
