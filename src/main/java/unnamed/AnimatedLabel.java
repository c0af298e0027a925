package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

// Text or rich-text label that can drift toward a target position.
public final class AnimatedLabel {
    // Text shown when no imageName is set.
    public String text;
    // Rendered width in pixels, as computed by measureWidth().
    public int width;
    // Current screen position; the label drifts toward targetX/targetY while moving.
    public int x, y, targetX, targetY;
    // Countdown of updates; animateAndDraw reports expiry when it reaches 0.
    public int steps;
    // When > 0, positions drift toward targetX/targetY each update.
    public int moving = 0;
    // Number of ticks between position/countdown updates.
    public int interval = 1;
    // Non-null -> draw rich text instead of the plain text banner.
    public String imageName;
    // Passed through to drawNumber.
    public byte align;

    static {
        CalraRel.classLoaded("cu");
    }

    // Draw the label and advance its position/countdown state for this frame.
    // tick is the global animation tick; the label advances only when (tick % interval) == 0.
    // Returns true once the countdown reaches 0 (or goes below it, for a label already at its target).
    public final boolean animateAndDraw(Graphics g, int tick) {
        if (imageName != null) {
            AppContext.instance.drawNumber(g, x, y, imageName, align);
        } else {
            // The 30 px clip bounds the plain banner; the text is drawn twice, black one pixel
            // down-right and then white on top, which gives a drop shadow.
            g.setClip(x, y, width, 30);
            g.setColor(0);
            g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(16777215);
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        }

        if (tick % interval == 0) {
            if (moving > 0) {
                int dx = Math.abs(targetX - x);
                int dy = Math.abs(targetY - y);
                // Caps the countdown at the larger remaining distance so each step moves at least
                // one pixel on that axis; e.g. 10 px away with steps 40 gives steps 10, one pixel
                // per update.
                if (steps > dx && steps > dy) {
                    steps = dx > dy ? dx : dy;
                }

                if (steps > 0) {
                    // Integer division moves a share of what is left; with dx 9 and steps 3 the
                    // label moves 3 px. The final step (steps 1) lands exactly on the target.
                    x += (targetX - x) / steps;
                    y += (targetY - y) / steps;
                }
            }

            // The countdown drops on every update, moving or not, so a still label expires after
            // steps updates.
            --steps;
        }

        return steps <= 0;
    }

    // Compute - cache - and return the rendered pixel width for either the image or text content.
    public final int measureWidth() {
        if (imageName != null) {
            // Rich-text width is estimated at 7 px per character of imageName.
            width = 7 * imageName.length();
        } else {
            width = AppContext.font.stringWidth(text);
        }

        return width;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("cu");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
