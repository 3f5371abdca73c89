/*
 * MIDlet entry point that, on its first start, builds a full-screen GameCanvas, makes it the
 * current display and then initialises it, while midletExit ends the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MobileBowling extends MIDlet {

        private GameCanvas gameCanvas;

        protected void startApp() {
                // The null check stops a restart after pauseApp from creating a second canvas.
                if (gameCanvas == null) {
                        gameCanvas = new GameCanvas(this);
                        gameCanvas.setFullScreenMode(true);
                        Display.getDisplay(this).setCurrent(gameCanvas);
                        gameCanvas.init();
                }
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }

        void midletExit() {
                destroyApp(true);
                notifyDestroyed();
        }
}
