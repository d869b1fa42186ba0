/*
 * Sets up the display and starts the game engine on the first startApp call.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class man09 extends MIDlet {
    private GameEngine engine;

    // Display 表示了手机上的显示设备
    Display display;

    public void startApp() {
        // startApp can run again after a pause, and the null check keeps a second engine from
        // starting.
        if (this.engine == null) {
            this.display = Display.getDisplay(this);
            this.engine = new GameEngine(this);
            this.engine.startLoop();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (this.engine != null) {
            this.engine.exit();
        }
    }
}
