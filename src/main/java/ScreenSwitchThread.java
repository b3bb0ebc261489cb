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
     * The busy flag only covers the switch to the progress form. Loading goes on in a separate
     * thread after the flag is cleared.
     */
    public final void run() {
		this.screen.setProcessing(true);
		Display.getDisplay(this.midlet).setCurrent(this.screen.getProgressForm());
		new ScreenLoaderThread(this).start();
		this.screen.setProcessing(false);
	}
}
