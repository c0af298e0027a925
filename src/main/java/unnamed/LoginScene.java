package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The scene before the game: the splash picture under the server list (the "servers" setting, a
 * root menu whose items "[1NAME#SECTION]label" set serverAddress and call sendLogin, see Menu).
 * The list shows whenever nothing is open and no login is under way, so a failed login offers
 * it again. The server's session ("<cid") hands the screen to the map scene.
 */
public final class LoginScene implements Renderable {

   /**
    * Loaded once with the scene; a null image leaves only the cleared screen.
    */
   private Image splash = AppContext.loadImage("first");

   public final byte processVector(Vector messages) {
      for(int i = 0; i < messages.size(); ++i) {
         Object message = messages.elementAt(i);
         // Left in place: the map scene reads the session from it.
         if(message instanceof String && ((String)message).startsWith("<cid")) {
            AppContext.currentScene = new MapScene2();
            AppContext.loginScene = null;
            return 1;
         }
      }

      // The list opens only while no toast countdown runs and no window is open. ProxyThread sets
      // toastTimer to -1 after each command, so a failed login brings the list back.
      if(AppContext.toastTimer < 0 && AppContext.menuPanel.entries.isEmpty()) {
         AppContext.menuPanel.openMenu(AppContext.getSetting("servers"), true).rootMenu = true;
      }

      return 0;
   }

   public final int handleKey(int key) {
      // -1000 stops the key passing on (see TextUtil.handleKey); this scene ignores every key.
      return -1000;
   }

   public final void draw(Graphics g) {
      AppContext.clearScreen(g);
      if(splash != null) {
         g.drawImage(splash, AppContext.screenWidth / 2, AppContext.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
   }
}
