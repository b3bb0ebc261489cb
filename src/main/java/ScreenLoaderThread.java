/**
 * Runs the screen's processWithDefaults on its own thread, so the thread that starts it returns at
 * once, and clears the busy flag when it is done.
 */
final class ScreenLoaderThread extends Thread
{
    private ScreenSwitchThread owner;

    ScreenLoaderThread(final ScreenSwitchThread owner) {
		this.owner = owner;
	}

    public final void run() {
		this.owner.screen.processWithDefaults();
		this.owner.screen.setProcessing(false);
	}
}
