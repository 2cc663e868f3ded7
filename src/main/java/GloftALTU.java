/*
 * Serves as the MIDlet entry point and keeps one shared GameCanvas in static fields. The first
 * start builds and shows it. Later starts show it again and call showNotify, and pause calls
 * hideNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftALTU extends MIDlet {
	public static GloftALTU instance = null;
	
	public static GameCanvas canvas = null;

	public void startApp() {		
		if (canvas == null) {
			instance = this;
			// Create game canvas
			canvas = new GameCanvas();		
	
			// Set canvas
	        Display.getDisplay(this).setCurrent(canvas);
		} else {
			// Resume the game 
			Display.getDisplay(this).setCurrent(canvas);
            canvas.showNotify();
		}	
	}

	public void pauseApp() {
		if (canvas != null) {
			canvas.hideNotify();
		}
	}

	public void destroyApp(boolean unconditional) {		
		this.notifyDestroyed();		
		// Clearing both statics lets a later startApp build a fresh canvas.
		instance = null;
		canvas = null;
	}
}
