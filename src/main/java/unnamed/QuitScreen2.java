/*
 * Exit screen kept in AppContext.menuPanel: it shows a note in white on black and ends the MIDlet
 * on either soft key. The constructor splits the quitNote setting into lines, or falls back to
 * three built-in lines, then adds itself to menuPanel.entries. draw renders those lines, and
 * handleKey exits.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class QuitScreen2 implements Renderable {
	public String[] lines;

	static {
		CalraRel.classLoaded("cs");
	}

	public QuitScreen2() {
		String quitNote;
		if ((quitNote = AppContext.getSetting("quitNote")) != null) {
			// Lines hold eight characters: a 20-character note gives 3 lines, 0-8, 8-16 and 16-20,
			// and the last slice takes the remainder and stops the loop.
			int lineCount = (quitNote.length() + 7) / 8;
			lines = new String[lineCount];
			for (int i = 0; i < lines.length; i++) {
				if (i*8+8 >= quitNote.length()) {
					lines[i] = quitNote.substring(i*8);
					break;
				}
				lines[i] = quitNote.substring(i*8, i*8+8);
			}
		} else {
			lines = new String[3];
			lines[0] = "访问手机游戏专业网站";
			lines[1] = "下载更多免费";
			lines[2] = "精彩游戏和实用程序";
		}
		AppContext.menuPanel.entries.addElement(this);
	}
	// Renderable

	public final byte processVector(Vector messages) {
	    return 0;
    }

	public final int handleKey(int key) {
		// Left soft key opens a web page before exiting; if that request throws, the app still
		// exits.
		if (key == -6) {
			try {
				AppContext.midlet.platformRequest("http://portal.example/td/cexit.jsp?ver="+AppContext.getVersionString(null));
				AppContext.midlet.notifyDestroyed();
			} catch (Exception e) {
				AppContext.midlet.notifyDestroyed();
			}
		} else if (key == -7) {
			AppContext.midlet.notifyDestroyed();
		}
		// Returns -1000 for every key, handled or not.
		return -1000;
	}

	public final void draw(Graphics g) {
		g.setClip(0,0, AppContext.screenWidth, AppContext.screenHeight);
		g.setColor(0);
		g.fillRect(0,0, AppContext.screenWidth, AppContext.screenHeight);
		g.setColor(0xffffff);
		int y;
		// Starts half the lines above center: 3 lines with font height 12 start 12 pixels above
		// the middle, since 3/2 is 1.
		y = AppContext.screenHeight/2 - (lines.length/2)*AppContext.fontHeight;
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], AppContext.screenWidth/2, y, Graphics.TOP|Graphics.HCENTER);
			y += AppContext.fontHeight;
		}
		AppContext.instance.drawBottomBar(g, "确定", "取消", false);
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("cs");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
