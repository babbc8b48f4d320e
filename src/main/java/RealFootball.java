/*
 * Entry point of the MIDlet. The constructor stores the running instance and increments the static
 * seed; startApp builds one GameCanvas on first start, shows it and runs it on its own thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RealFootball extends MIDlet {

	public static long seed = 1161981756646125696L;

	public static RealFootball instance;
	public static GameCanvas game;

	public RealFootball() {
		instance = this;
		seed++;
	}

	public final void startApp() {
		if (game == null) {
			game = new GameCanvas();
			Display.getDisplay(this).setCurrent(game);
			new Thread(game).start();
		}
	}

	public final void pauseApp() {
		notifyPaused();
	}

	public final void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
		game = null;
	}
}
