/*
 * Contract for handlers that process tag vectors, draw and take keys.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface Renderable {
    byte processVector(Vector messages);

    void draw(Graphics g);

    int handleKey(int keyCode);
}
