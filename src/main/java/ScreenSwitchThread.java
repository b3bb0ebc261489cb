import javax.microedition.lcdui.Display;

final class ScreenSwitchThread extends Thread
{
    final MrAnMain screen;

    private final MrAnMain midlet;

    ScreenSwitchThread(final MrAnMain screen, final MrAnMain midlet) {
		this.screen = screen;
		this.midlet = midlet;
	}

    /**
     * The busy flag is raised here and cleared by the loading thread once the file is processed.
     */
    public final void run() {
		this.screen.setProcessing(true);
		Display.getDisplay(this.midlet).setCurrent(this.screen.getProgressForm());
		new ScreenLoaderThread(this).start();
	}
}
