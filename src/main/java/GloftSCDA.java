/*
 * MIDlet entry point: the first startApp, when no canvas exists yet, stores this MIDlet and a new
 * MainGameCanvas in static fields, shows the canvas and runs it on its own thread. Later calls
 * only show it again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftSCDA extends MIDlet {
        public static GloftSCDA midlet;

        public static MainGameCanvas canvas;

        public void startApp() {
                if (canvas == null) {
                        midlet = this;
                        canvas = new MainGameCanvas();
                        Display.getDisplay(this).setCurrent(canvas);
                        new Thread(canvas).start();
                } else {
                        Display.getDisplay(this).setCurrent(canvas);
                }
        }

        public void pauseApp() {
        }

        public void destroyApp(boolean unconditional) {
                notifyDestroyed();
        }
}
