/*******************************************************************************
 * Thread that processes a file in the background in "no_jar" mode, using the
 * rules parsed from a program descriptor.
 ******************************************************************************/
final class NoJarRunThread extends Thread {
        final private String jarName;
        final private ProgramDescriptor programInfo;
private MrAnMain owner;

	NoJarRunThread(final MrAnMain owner, final String jarName, final ProgramDescriptor programInfo) {
	    this.owner = owner;
            this.jarName = jarName;
            this.programInfo = programInfo;
	}

    public final void run() {
       owner.setProcessing(true);
       // "no_jar" fills the slot where ProgramRunThread passes its jar name, and this jar name
       // fills the main class slot. Mode is fixed at 3. Sections missing from the descriptor
       // arrive as null rule rows.
       owner.processFile("no_jar", jarName, programInfo.getSectionValues(), 3);
       owner.setProcessing(false);
    }
}
