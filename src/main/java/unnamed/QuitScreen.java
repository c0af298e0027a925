/*
 * Exit screen that adds itself to the chat's screen list. It shows a note centred on black, taken
 * either from the quitNote setting or from built-in lines. It ends the MIDlet on key -6 or -7, and
 * on key -6 it first makes a platform request.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class QuitScreen implements ChatHandler {
  // Exit screen
  public String[] lines;

  public QuitScreen() {
    String note;
    if ((note = AppController.getSetting("quitNote")) != null) {
      // The note is cut into 8-character lines, rounding up: a 20-character note gives lines of 8,
      // 8 and 4.
      lines = new String[(note.length() + 7) / 8];
      for (int i = 0; i < lines.length; i++) {
        if (i * 8 + 8 >= note.length()) lines[i] = note.substring(i * 8);
        else lines[i] = note.substring(i * 8, i * 8 + 8);
      }
    } else {
      lines = new String[3];
      lines[0] = "访问手机游戏专业网站";
      lines[1] = "下载更多免费";
      lines[2] = "精彩游戏和实用程序";
    }
    AppController.chat.screens.addElement(this);
  }

  public final byte getPriority(Vector parsedMessage) {
    // Returns 0 for every message.
    return 0;
  }

  public final int handleExitKey(int key) {
    if (key == -6) {
      try {
        // If platformRequest throws, the catch still exits.
        AppController.midlet.platformRequest("http://portal.example/td/cexithz.jsp?ver=" + AppController.getVersion(null));
        AppController.midlet.notifyDestroyed();
      } catch (Exception ex) {
        AppController.midlet.notifyDestroyed();
      }
    } else if (key == -7) {
      AppController.midlet.notifyDestroyed();
    }
    // Returns -1000 for every key, whether it exits or not.
    return -1000;
  }

  public final void paintQuit(Graphics g) {
    g.setClip(0, 0, AppController.screenWidth, AppController.screenHeight);
    g.setColor(0);
    g.fillRect(0, 0, AppController.screenWidth, AppController.screenHeight);
    g.setColor(0xFFFFFF);
    // Lines are centred around mid-height: with 3 lines and rowHeight 14, the first starts 14
    // pixels above the middle, because 3 / 2 truncates to 1.
    int fy = AppController.screenHeight / 2 - lines.length / 2 * AppController.rowHeight;
    for (int i = 0; i < lines.length; i++) {
      g.drawString(lines[i], AppController.screenWidth / 2, fy, g.TOP | g.HCENTER);
      fy += AppController.rowHeight;
    }

    AppController.menuPanel.drawButtons(g, "确定", "取消", false);
  }


  public static void staticSuperCleaningRoutine() {
  }

  static {
    // Reports the class to CalraRel when it is loaded; staticClinitSuperClone repeats the call.
    CalraRel.classLoaded("O0OOO0O");
  }

  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("O0OOO0O");
  }
}
