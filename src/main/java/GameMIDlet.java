/*
 * Starts the game: the first startApp shows a new GameCanvas and runs it on its own thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's start: the phone runs this MIDlet, which shows the canvas and starts its loop.
 */
public final class GameMIDlet extends MIDlet {
	public static GameMIDlet instance;

	protected void startApp() {
		// Later startApp calls find instance set and start nothing.
		if (instance == null) {
			instance = this;
			GameCanvas canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
