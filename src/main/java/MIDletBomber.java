/*
 * Midlet lifecycle: builds the game canvas on the first start, shows it and starts it, while pause
 * and destroy stop it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDletBomber extends MIDlet {
    GameCanvasBomber canvas;

    public void startApp() {
        // Created only once, so a resume after a pause reuses the same canvas object and its
        // fields.
        if (canvas == null)
            canvas = new GameCanvasBomber();
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    public void pauseApp() {
        canvas.stop();
    }

    public void destroyApp(boolean unconditional) {
        canvas.stop();
    }
}
