/*
 * MIDlet entry point: stores itself for resource lookups, shows a new GameBoard, and forwards
 * start and pause to GameCanvas.instance's show and hide notifications.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
   public static GameMidlet instance;

   public GameMidlet() {
      instance = this;
      Display.getDisplay(this).setCurrent(new GameBoard());
   }

   protected void startApp() {
      GameCanvas.instance.showNotify();
   }

   protected void pauseApp() {
      GameCanvas.instance.hideNotify();
   }

   protected void destroyApp(boolean unconditional) {
      this.notifyDestroyed();
   }
}
