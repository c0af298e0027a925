/*
 * Turns a text payload into a grid of RichText cells, draws it with scrolling and a selection
 * highlight, and turns key presses into queued commands. parseLayout must run first: it fills the
 * sizes, column widths, cells and soft keys that handleKey and draw index into without checks.
 * Those two methods share the row-major selected index, and draw also moves scrollX and scrollY
 * toward it by up to 16 pixels per call. A confirm or cancel key queues prefix plus an item id, or
 * plus "?", through AppContext.enqueueCommand, and then removes this grid from
 * AppContext.menuPanel.entries.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

// Grid list screen.
// Parses a "(option)...>title|/row/row/..." payload into rows of cells.
public final class GridMenu implements Renderable {
    /**
     * Set only by a "(cells:R*C)" option; if either stays 0, parseLayout returns false.
     */
    private int rowCount;
    private int colCount;
    /**
     * Indexed [row][column]. Slots whose token was empty or missing stay null and are skipped by
     * draw and by selection.
     */
    private RichText[][] cells;
    /**
     * Pixel width of each column: confirmTextWidth * 2 by default, or changed by a
     * "(spl:col*size)" option.
     */
    private int[] colWidths;
    /**
     * 'r' right-aligns and 'c' centres each cell in its column; any other value, including the
     * default 'l', leaves it at the column's left edge.
     */
    private char align;
    /**
     * Starts at the font height and only grows, to the tallest cell's lineHeight.
     */
    private int rowHeight;
    /**
     * Set by "(row)": the highlight spans the whole row, and a confirm sends the first cell in
     * that row that has an itemId.
     */
    private boolean fullRowSelect;
    private boolean showGrid;
    private RichText titleBlock;
    /**
     * Horizontal pixel offset of the grid. It can start positive when the grid is centred, and
     * scrolling left stops at 0.
     */
    private int scrollX;
    /**
     * Vertical pixel offset. It starts at 0 and only moves in 16-pixel steps, capped at 0, so it
     * is never positive.
     */
    private int scrollY;
    public String[] softKeys;
    // Prefix put in front of the selected cell's label when it is sent.
    private String prefix = "";
    /**
     * Row-major cell index: row = selected / colCount, column = selected % colCount.
     */
    private int selected;
    // -1 = draw the "tou7" background image
    private int backgroundFlag = -1;
    /**
     * Sum of colWidths, worked out once parseLayout has read every option.
     */
    private int totalWidth;
    private boolean noFocus;
    /**
     * Set by "(noFirst)": the navigation keys never leave the selection in row 0.
     */
    private boolean skipFirst;
    /**
     * Height of the title block, or 0 when there is none; draw refreshes it at the start of every
     * call.
     */
    public int titleHeight;

    static {
        CalraRel.classLoaded("ct");
    }

    /**
     * rowHeight starts at the font height so that rows of plain single-line cells have a usable
     * height.
     */
    public GridMenu() {
        this.rowHeight = AppContext.fontHeight;
        this.align = 'l';
        this.noFocus = false;
        this.skipFirst = false;
        this.showGrid = true;
    }

    /**
     * Parse the full menu payload; returns false when no usable layout was found.
     */
    public final boolean parseLayout(String payload) {
        // Options sit before the first '>'; the title and the rows come after it.
        int layoutEnd = payload.indexOf('>');
        // The scan starts at offset 6 and jumps to just past the next ')'. When no ')' is left,
        // indexOf returns -1, i becomes 0, and the i > 0 test ends the loop.
        for (int i = 6; i > 0 && i < layoutEnd; i = payload.indexOf(")", i) + 1) {
            if (payload.startsWith("(c:", i)) {
                // The "(c:left|right)" text is split at its first '|' into the two arguments for
                // SoftKeys.create.
                String keys = payload.substring(i + 3, payload.indexOf(')', i));
                int pipe = keys.indexOf('|');
                softKeys = SoftKeys.create(keys.substring(0, pipe), keys.substring(pipe + 1));
            } else if (payload.startsWith("(cells:", i)) {
                // "(cells:3*4)" gives rowCount 3 and colCount 4, and allocates a 3x4 cell array
                // and 4 column widths.
                String dims = payload.substring(i + 7, payload.indexOf(")", i));
                int star = dims.indexOf('*');
                rowCount = Integer.parseInt(dims.substring(0, star));
                colCount = Integer.parseInt(dims.substring(star + 1));
                cells = new RichText[rowCount][colCount];
                colWidths = new int[colCount];

                for (int c = 0; c < colWidths.length; c++) {
                    // The default width equals the result of a "(spl:c*4)" option, since spl
                    // stores confirmTextWidth * size / 2.
                    colWidths[c] = (AppContext.confirmTextWidth * 2);
                }
            } else if (payload.startsWith("(x:", i)) {
                prefix = payload.substring(i + 3, payload.indexOf(')', i));
            } else if (payload.startsWith("(sel:", i)) {
                selected = Integer.parseInt(payload.substring(i + 5, payload.indexOf(")", i)));
                // Clamped to the last cell: with 3*4 cells, "(sel:20)" becomes 11. Any cells
                // option has to come before this one.
                if (selected > rowCount * colCount - 1) {
                    selected = rowCount * colCount - 1;
                }
            } else if (payload.startsWith("(align:", i)) {
                align = payload.charAt(i + 7);
            } else if (payload.startsWith("(spl:", i)) {
                String w = payload.substring(i + 5, payload.indexOf(")", i));
                int star = w.indexOf('*');
                int col = Integer.parseInt(w.substring(0, star));
                int size = Integer.parseInt(w.substring(star + 1));
                // For example, with confirmTextWidth 20, "(spl:1*3)" sets column 1 to 20 * 3 / 2 =
                // 30 pixels.
                colWidths[col] = (AppContext.confirmTextWidth * size) / 2;
            } else if (payload.startsWith("(row)", i)) {
                fullRowSelect = true;
            } else if (payload.startsWith("(noFocus)", i)) {
                noFocus = true;
            } else if (payload.startsWith("(noFirst)", i)) {
                skipFirst = true;
                // A default selection of 0 moves down one row, to the first cell of row 1.
                if (selected == 0) {
                    selected += colCount;
                }
            } else if (payload.startsWith("(noline)", i)) {
                showGrid = false;
            } else if (payload.startsWith("(bg)", i)) {
                backgroundFlag = -1;
            }
        }

        if (colCount == 0 || rowCount == 0) {
            return false;
        }
        // For example, columns of 40 + 30 pixels on a 176-pixel screen give totalWidth 70 and
        // scrollX 88 - 35 = 53.
        totalWidth = 0;
        for (int c = 0; c < colWidths.length; c++) {
            totalWidth += colWidths[c];
        }

        if (totalWidth < AppContext.screenWidth) {
            scrollX = AppContext.screenWidth / 2 - totalWidth / 2;
        }

        // title line
        int rowStart = layoutEnd + 1;
        // Unless "|[" follows the '>', the text up to the next '|' becomes a title, wrapped like a
        // cell.
        if (!payload.startsWith("|[", layoutEnd + 1)) {
            rowStart = payload.indexOf("|", rowStart);
            titleBlock = new RichText();
            String title = payload.substring(layoutEnd + 1, rowStart);
            titleBlock.wrapText(title, 0, 1000, '9', '9');
        }
        // initTokenizer and nextToken share tokenizer state in AppContext.instance, so all row
        // strings are collected into the Vector before each row re-initialises the tokenizer for
        // its cells.
        AppContext.instance.initTokenizer(payload, rowStart, "/");
        Vector rowTokens = new Vector();
        String rowStr;
        while ((rowStr = AppContext.instance.nextToken()) != null) {
            rowTokens.addElement(rowStr);
        }

        // Row tokens after rowCount are ignored, and rows with no token keep null cells.
        for (int r = 0; r < rowCount && r < rowTokens.size(); r++) {
            rowStr = (String) rowTokens.elementAt(r);
            if (rowStr.length() > 0) {
                int c = 0;
                // Cell tokenising starts at index 1, so the first character of each row string is
                // skipped.
                AppContext.instance.initTokenizer(rowStr, 1, "|");

                String cellStr;
                while ((cellStr = AppContext.instance.nextToken()) != null) {
                    if (cellStr.length() > 0) {
                        RichText cell = new RichText();
                        // A leading "[id]" becomes the cell's itemId and is removed from the
                        // displayed text. Only cells with an itemId can send a command.
                        if (cellStr.charAt(0) == '[') {
                            int e = cellStr.indexOf(']');
                            cell.itemId = cellStr.substring(1, e);
                            cellStr = cellStr.substring(e + 1);
                        }
                        cell.wrapText(cellStr, 0, 1000, '9', '9');
                        cells[r][c] = cell;

                        // Every row uses the height of the tallest wrapped cell.
                        if (rowHeight < cell.lineHeight) {
                            rowHeight = cell.lineHeight;
                        }
                    }

                    // c advances for empty tokens too, so an empty token leaves its slot null.
                    // Tokens beyond colCount are dropped.
                    if (++c >= colCount) {
                        break;
                    }
                }
            }
        }

        // Used when the payload had no "(c:...)" option.
        if (softKeys == null) {
            softKeys = SoftKeys.create("[]{ok}\u786e\u5b9a", "[]{del}\u8fd4\u56de");
        }

        return true;
    }

    // Arrow keys move the selection through the grid; SELECT sends the selected entry, -7 sends "?".
    public final int handleKey(int key) {
        // Moves wrap around the grid. With 3 rows by 4 columns, UP from cell 1 goes to 4 * 2 + 1 =
        // 9.
        int action = AppContext.mapKeyCode(key);
        if (action == Canvas.UP) {
            if (selected >= colCount) {
                selected -= colCount;
            } else {
                selected = colCount * (rowCount - 1) + selected;
            }

            // With row 0 barred, a move that lands in row 0 wraps on to the last row instead.
            if (skipFirst && selected < colCount) {
                selected = colCount * (rowCount - 1) + selected;
            }
        } else if (action == Canvas.DOWN) {
            if (selected < colCount * (rowCount - 1)) {
                selected += colCount;
            } else {
                // DOWN from the last row wraps to the same column in row 0; for example, 9 % 4 =
                // 1.
                selected %= colCount;
            }

            // With row 0 barred, a DOWN wrap moves on to row 1, so 1 becomes 5.
            if (skipFirst && selected < colCount) {
                selected = colCount + selected;
            }
        } else if (action == Canvas.LEFT) {
            --selected;
            if (selected < 0) {
                // LEFT from cell 0 wraps to the last cell, 11 in a 3x4 grid.
                selected = colCount * rowCount - 1;
            }

            if (skipFirst && selected < colCount) {
                selected = colCount * (rowCount - 1) + selected;
            }
        } else if (action == Canvas.RIGHT) {
            ++selected;
            if (selected > colCount * rowCount - 1) {
                selected = 0;
            }

            // RIGHT from the last cell wraps to 0, which becomes colCount, the start of row 1,
            // when row 0 is barred.
            if (skipFirst && selected < colCount) {
                selected = colCount + selected;
            }
        } else if (action == Canvas.FIRE || key == -6) {
            String label;
            if (fullRowSelect) {
                // In row mode, the scan sends the leftmost cell with an itemId and closes the
                // grid. If no cell has one, the grid stays open.
                for (int c = 0; c < cells[selected / colCount].length; c++) {
                    if (cells[selected / colCount][c] != null && cells[selected / colCount][c].itemId != null) {
                        label = cells[selected / colCount][c].itemId;
                        AppContext.enqueueCommand(prefix + label);
                        AppContext.menuPanel.entries.removeElement(this);
                        return -1000;
                    }
                }

                return -1000;
            }

            // In cell mode, nothing happens when the selected slot is null or has no itemId.
            if (cells[selected / colCount][selected % colCount] != null && cells[selected / colCount][selected % colCount].itemId != null) {
                label = cells[selected / colCount][selected % colCount].itemId;
                AppContext.enqueueCommand(prefix + label);
                AppContext.menuPanel.entries.removeElement(this);
            }
        } else if (key == -7) {
            // Raw key code -7 cancels: it sends the prefix followed by "?" and closes the grid.
            AppContext.enqueueCommand(prefix + "?");
            AppContext.menuPanel.entries.removeElement(this);
        }

        // Every path returns -1000.
        return -1000;
    }

    public final byte processVector(Vector messages) {
        // This grid does not consume messages; it always returns 0.
        return 0;
    }

    /**
     * Nudges the scroll offsets 16 pixels per call toward the cursor cell, so scrolling toward a
     * far cell is spread over several frames.
     */
    private void scrollToCursor(int cursorX, int cursorY) {
        if (cursorX < 0) {
            scrollX += 16;
            if (scrollX > 0) {
                scrollX = 0;
            }
        } else if (cursorX + colWidths[selected % colCount] > AppContext.screenWidth) {
            scrollX -= 16;
        }

        // The top limit is the title height, plus one row when row 0 is barred. scrollY can only
        // grow back up to 0.
        if (cursorY <= (titleBlock == null ? 0 : titleBlock.lineHeight) + (skipFirst ? rowHeight : 0)) {
            scrollY += 16;
            if (scrollY > 0) {
                scrollY = 0;
            }
        }

        // Rows must stay above the bottom 22 pixels of the screen.
        if (cursorY + rowHeight > AppContext.screenHeight - 22) {
            scrollY -= 16;
        }

    }

    /**
     * Left edge of column col relative to the grid. With widths {40, 30, 50}, column 2 starts at
     * 70.
     */
    private int columnOffset(int col) {
        int x = 0;
        for (int c = 0; c < col; c++) {
            x += colWidths[c];
        }
        return x;
    }

    public final void draw(Graphics g) {
        if (backgroundFlag == -1) {
            AppContext.instance.drawTiledImage(g, "tou7", 0, 0, AppContext.screenWidth, AppContext.screenHeight);
        }

        int lastDrawnRow = 0;
        int c;
        titleHeight = titleBlock == null ? 0 : titleBlock.lineHeight;

        // Scrolling is done before anything is drawn, so this frame already uses the new offsets.
        scrollToCursor(scrollX + columnOffset(selected % colCount),
                scrollY + rowHeight * (selected / colCount) + titleHeight);

        if (titleBlock != null && scrollY >= -titleHeight) {
            titleBlock.draw(g, 57, scrollX, scrollY, false);
        }

        int offset = titleHeight;
        int visibleRows;

        // Counts the rows whose bottom edge fits above screenHeight - 22. With scrollY 0, no
        // title, rowHeight 20 and a 222-pixel screen, the loop stops at 11 (220 > 200) and steps
        // back to 10.
        for (visibleRows = 0; visibleRows <= rowCount; visibleRows++) {
            if (scrollY + titleHeight + rowHeight * visibleRows > AppContext.screenHeight - 22) {
                visibleRows--;
                break;
            }
        }

        // If the loop never broke, it ends at rowCount + 1, so the count is clamped.
        if (visibleRows > rowCount) {
            visibleRows = rowCount;
        }

        if (!noFocus) {
            int selX = scrollX + columnOffset(selected % colCount);
            int selY = scrollY + rowHeight * (selected / colCount) + titleHeight;
            // The highlight is drawn only when the selected row starts within the counted visible
            // rows.
            if (selY < scrollY + titleHeight + rowHeight * visibleRows) {
                g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
                g.setColor(2196636);
                if (fullRowSelect) {
                    g.fillRect(scrollX, selY, totalWidth, rowHeight);
                } else {
                    g.fillRect(selX, selY, colWidths[selected % colCount], rowHeight);
                }
            }
        }

        if (showGrid) {
            g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
            g.setColor(16777215);

            // the row lines count with their own variable, so visibleRows still bounds the column lines and the cell loop below
            for (int row = 0; row <= rowCount; row++) {
                // One horizontal line is drawn at the top of each row and one below the last row,
                // rowCount + 1 in all.
                g.drawLine(scrollX, offset + scrollY + rowHeight * row, scrollX + totalWidth,
                        offset + scrollY + rowHeight * row);
            }

            // Vertical lines only reach down as far as the counted visible rows.
            for (c = 0; c <= colCount; c++) {
                g.drawLine(scrollX + columnOffset(c), offset + scrollY, scrollX + columnOffset(c),
                        offset + scrollY + rowHeight * visibleRows);
            }
        }

        offset = titleHeight;

        // Cells are drawn from row 0 onward, and the row offset follows scrollY.
        for (int r = 0; r < cells.length; r++) {
            for (c = 0; c < cells[r].length; c++) {
                if (cells[r][c] != null) {
                    int x = scrollX + columnOffset(c);
                    // For example, a 40-pixel column holding a 24-pixel line is shifted 16 pixels
                    // right, or 20 - 12 = 8 pixels when centred.
                    if (align == 'r') {
                        x += colWidths[c] - cells[r][c].lineWidth;
                    } else if (align == 'c') {
                        x += colWidths[c] / 2 - cells[r][c].lineWidth / 2;
                    }

                    cells[r][c].draw(g, 57, x, scrollY + offset, false);
                }
            }

            offset += rowHeight;
            lastDrawnRow = r;
            // Stops after visibleRows rows. The title height is added to the limit because offset
            // started at titleHeight.
            if (titleBlock == null ? offset >= rowHeight * visibleRows
                    : offset >= rowHeight * visibleRows + titleBlock.lineHeight) {
                break;
            }
        }

        if (scrollY < 0) {
            // frameCount % 4 makes the indicator bob; it is shown while the grid is scrolled down.
            AppContext.instance.drawSmallIcon(g, AppContext.screenWidth - 10, AppContext.frameCount % 4, 2);
        }

        // A second indicator, bobbing the same way, is shown when rows after the last drawn one
        // were not drawn.
        if (lastDrawnRow < cells.length - 1) {
            AppContext.instance.drawSmallIcon(g, AppContext.screenWidth - 10,
                    AppContext.screenHeight - 30 - AppContext.frameCount % 4, 3);
        }

        // softKeys[1] and softKeys[3] are passed to the bottom bar.
        if (softKeys != null) {
            AppContext.instance.drawBottomBar(g, softKeys[1], softKeys[3], false);
        }

    }

    /**
     * Reports the same "ct" tag as the static initializer.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ct");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
