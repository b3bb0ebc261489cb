/*******************************************************************************
 * Thread that processes a file in the background with the owner's current
 * rules, marking the owner as busy meanwhile.
 ******************************************************************************/
final class ProgramRunThread extends Thread {
	final private String jarName;
	final private String mainClass;
	final private int mode;
	private MrAnMain owner;

    ProgramRunThread(final MrAnMain owner, final String jarName, final String mainClass, final int mode) {
        this.owner = owner;
        this.jarName = jarName;
        this.mainClass = mainClass;
        this.mode = mode;
    }

    /**
     * The busy flag is raised before the rules are read and lowered only after processing returns.
     * The cancel flag is reset last, once the run is over.
     */
    public final void run() {
    	owner.setProcessing(true);
		// Rules are read when the thread runs, not when it is built, so changes made in between
		// are used.
		final String[][] currentRules = owner.getCurrentRules();
        owner.processFile(jarName, mainClass, currentRules, mode);
        owner.setProcessing(false);
        owner.clearCancel();
    }
}
