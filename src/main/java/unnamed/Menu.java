/*
 * Holds a scrollable list of wrapped RichText lines, paints it inside a rectangle, and turns key
 * presses into text commands queued through AppContext. appendText fills items and totalHeight.
 * Each draw lays items out from firstIndex downward and records lastIndex and drawnCount, which
 * handleKey and moveCursor read back to page and scroll. Types 3 and 31 move a highlighted cursor
 * over the items; other types only scroll and answer soft keys. Choosing an entry may build menu
 * markup that opens a child Menu in subMenu, which then takes the keys and is painted on top.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class Menu implements Renderable {
	/**
	 * Lines in display order; the first headerCount entries are fixed headers drawn above the
	 * scrolling part.
	 */
	public Vector items;
	/**
	 * top and bottom bound the list vertically; draw rebuilds contentHeight as the height used so
	 * far.
	 */
	public int top, bottom, contentHeight;
	/**
	 * Sum of the heights of every line added by appendText; when it exceeds bottom - top the list
	 * scrolls and arrows appear.
	 */
	public int totalHeight;
	/**
	 * firstIndex is where scrolling items start; draw sets lastIndex to the last item that fit.
	 */
	public int firstIndex, lastIndex;
	/**
	 * Zero-based position among the non-header items, so the item index is cursor + headerCount.
	 */
	public int cursor;
	public int itemWidth;
	public int headerCount;
	public String[] softKeys;
	/**
	 * Option strings for option submenus; characters in an item's markup index into this array.
	 */
	public String[] menuOptions;
	public int menuType;
	public String prefix;
	public String title;
	public char groupChar;
	public int left;
	public boolean rootMenu;
	public int backgroundType;
	public byte frameStyle;
	public Menu subMenu;
	/**
	 * Page size for LEFT/RIGHT in moveCursor; it only grows, to the largest visible count seen so
	 * far.
	 */
	public int scrollStep;
	public String backTarget;
	public String nextTarget;
	public int drawnCount;

	static {
		// Makes the same call as staticClinitSuperClone when the class loads.
		CalraRel.classLoaded("by");
	}

	public Menu(int type) {
		prefix = "";
		this.menuType = type;
		// Width defaults to the screen width minus 20, and prefix starts empty, so the command
		// concatenations below begin with no text.
		itemWidth = AppContext.screenWidth - 20;
		items = new Vector();
	}

	public final void draw(Graphics g) {
		int y;
		int idx;
		int j;
		RichText line;
		// -1 tiles the whole screen; -3 tiles the named image over the list area; any other value
		// tiles the list area. The area starts 2 pixels above top.
		if (backgroundType == -1)
			AppContext.instance.drawTiledBackground(g);
		else if (backgroundType == -3)
			AppContext.instance.drawTiledImage(g, "tou5", left, top - 2,
					itemWidth, bottom - top + 2);
		else
			AppContext.instance.drawBackgroundTiles(g, left, top - 2,
					itemWidth, bottom - top + 2);
		contentHeight = 0;
		y = 0;

		for (idx = 0; idx < headerCount; idx++) {
			RichText head = (RichText) items.elementAt(idx);
			// Every line is clipped to the list rectangle, so text wider than itemWidth is cut
			// off.
			g.setClip(left, top, itemWidth, bottom - top);
			head.draw(g, 0xFFFFFF, left, top + contentHeight, false);
			contentHeight += head.lineHeight;
		}

		// When firstIndex is below headerCount, drawing continues straight after the headers.
		if (idx < firstIndex)
			idx = firstIndex;

		drawnCount = 0;
		while (contentHeight < bottom - top) {
			// Counted before the exit checks, so a pass that breaks still counts; it is
			// decremented below when the content overflows.
			drawnCount++;
			if (idx >= items.size())
				break;
			line = (RichText) items.elementAt(idx);
			if (top + contentHeight + line.lineHeight > bottom)
				break;
			g.setClip(left, top, itemWidth, bottom - top);
			// Only the cursor row of types 3 and 31 gets a filled highlight.
			if (idx == cursor + headerCount
					&& (menuType == 3 || menuType == 31)) {
				g.setColor(0xD8B8A3);
				g.fillRect(left, top + contentHeight,
						itemWidth, line.lineHeight);
			}

			line.maxWidth = itemWidth;
			// The last argument is true only for the type-3 cursor row whose text is wider than
			// itemWidth.
			line.draw(g, 0, left, top + contentHeight,
					idx == cursor + headerCount && menuType == 3
							&& line.lineWidth > itemWidth);

			contentHeight += line.lineHeight;
			lastIndex = idx++;
		}

		if (totalHeight > bottom - top)
			drawnCount--;
		if (title != null) {
			// The title sits in a band one font height tall just below bottom, centred on the
			// screen width.
			g.setClip(left, bottom, itemWidth, AppContext.fontHeight);
			g.setColor(0xC46B82);
			g.fillRect(left, bottom, itemWidth, AppContext.fontHeight);
			g.setColor(0xFFFFFF);
			g.drawString(title, AppContext.screenWidth / 2, bottom,
					Graphics.HCENTER | Graphics.TOP);
		}

		if (totalHeight > bottom - top && menuType != 6) {
			// frameCount % 4 bobs the arrows by 0..3 pixels between frames.
			y = AppContext.frameCount % 4;
			// The up arrow shows once scrolled past the headers; the down arrow shows while items
			// remain below lastIndex.
			if (firstIndex > headerCount)
				AppContext.instance.drawSmallIcon(g, 106, top - y, 2);
			if (lastIndex < items.size() - 1)
				AppContext.instance.drawSmallIcon(g, 106, bottom - 12 + y, 3);
		}

		if (frameStyle > 0) {
			// The border wraps the list with a margin of 5 pixels at the sides and bottom and 7 at
			// the top, and also takes in the title band when one exists.
			j = bottom + 5;
			if (title != null)
				j += AppContext.fontHeight;
			AppContext.instance.drawBorder(g, left - 5, top - 7,
					left + itemWidth + 5, j);
		}

		// softKeys[1] and [3] are the labels shown; handleKey sends prefix + softKeys[0] or prefix
		// + softKeys[2].
		if (softKeys != null)
			AppContext.instance.drawBottomBar(g, softKeys[1], softKeys[3],
					frameStyle == 2);
		if (subMenu != null)
			subMenu.draw(g);
	}

	public final int handleKey(int key) {
		int action;
		String cmdStr;

		// Always returns -1000. Keys go to an open submenu first, then to the scroll-only path for
		// types other than 3 and 31, and otherwise to the cursor path.
		action = AppContext.mapKeyCode(key);
		if (subMenu != null) {
			// Key -7 closes the submenu without sending anything.
			if (key == -7) {
				subMenu = null;
			} else if (key != -6 && action != Canvas.FIRE) {
				// While a submenu is open, navigation keys move its cursor. -6 or select (action
				// 8) sends prefix, then the parent item text (type 3 only), then the submenu item
				// text.
				moveCursor(subMenu, action);
			} else {
				cmdStr = prefix;

				RichText liveLine;
				if (menuType == 3) {
					liveLine = (RichText) items
							.elementAt(cursor + headerCount);
					cmdStr = cmdStr + liveLine.itemId;
				}
				liveLine = (RichText) subMenu.items
						.elementAt(subMenu.cursor + subMenu.headerCount);
				cmdStr = cmdStr + liveLine.itemId;
				AppContext.enqueueCommand(cmdStr);
				subMenu = null;

				// After sending, the parent menu also leaves the panel.
				AppContext.menuPanel.entries.removeElement(this);

			}
		} else if (menuType != 3 && menuType != 31) {

			// UP and DOWN scroll by one item, and only when the content overflows.
			if (action == Canvas.UP) {
				if (totalHeight > bottom - top && firstIndex > 0)
					firstIndex--;
			} else if (action == Canvas.DOWN) {
				if (totalHeight > bottom - top && lastIndex < items.size() - 1)
					firstIndex++;
			} else if (action == Canvas.LEFT) {
				if (firstIndex > 0) {
					// Page up: walk back until the previous page is filled
					lastIndex = firstIndex - 1;
					// Heights of items before firstIndex are summed until one screen overflows.
					// The new firstIndex is then set just after the item that overflowed.
					int accH = 0;
					do {
						if (lastIndex < 0)
							return -1000;
						// Example: area 100 high, firstIndex 6, items 5, 4 and 3 each 40 high: the
						// sums are 40, 80 and 120 > 100 at index 3, so firstIndex becomes 4.
						accH += ((RichText) items.elementAt(lastIndex)).lineHeight;
						if (accH > bottom - top) {
							firstIndex = lastIndex + 1;
							return -1000;
						}
						lastIndex--;
					} while (lastIndex >= 0);
					// The start was reached without filling a page, so the first page begins at 0.
					firstIndex = 0;
					return -1000;
				}

				// On the first page LEFT sends backTarget and clears it, then closes the menu.
				if (backTarget != null) {
					AppContext.enqueueCommand(backTarget);
					backTarget = null;
					AppContext.menuPanel.entries.removeElement(this);
					AppContext.menuPanel.busy = false;
				}
			} else {
				// RIGHT jumps to the item after the last one drawn; at the end it sends nextTarget
				// instead.
				if (action == Canvas.RIGHT) {
					if (lastIndex < items.size() - 1)
						firstIndex = lastIndex + 1;
					else if (nextTarget != null) {
						AppContext.enqueueCommand(nextTarget);
						backTarget = null;
						AppContext.menuPanel.entries.removeElement(this);
						AppContext.menuPanel.busy = false;
					}
					if (totalHeight > bottom - top
							&& lastIndex < items.size() - 1)
						firstIndex = lastIndex + 1;
				} else if (softKeys == null && menuType == 2) {
					if (groupChar > 0)
						handleGroupKey(this, groupChar);
					AppContext.menuPanel.entries.removeElement(this);
					AppContext.menuPanel.busy = false;
				} else if (softKeys != null) {
					// Key -6 either opens a submenu of all menuOptions or sends prefix +
					// softKeys[0]; key -7 sends prefix + softKeys[2].
					if (softKeys[1] != null && key == -6) {
						if (menuOptions != null) {
							subMenu = AppContext.menuPanel.openMenu(buildMenuString(), false);
						} else {
							cmdStr = prefix + softKeys[0];
							runCommand(cmdStr);
						}
					} else if (softKeys[3] != null && key == -7) {
						cmdStr = prefix + softKeys[2];
						runCommand(cmdStr);
					}
				}
			}
		} else {
			if (key == -7) {
				// Key -7 backs out through handleGroupKey, except for a root menu whose groupChar
				// is 'a' or lower.
				if (!rootMenu || (rootMenu && groupChar > 'a')) {
					handleGroupKey(this, groupChar);
					AppContext.menuPanel.entries.removeElement(this);
				}
			} else if (key < '1' || key > '9') {
				if (key != -6 && action != Canvas.FIRE)
					moveCursor(this, action);
				else
					selectItem(cursor);
			} else {
				selectItem(key - '1');
			}
		}
		return -1000;
	}

	private void moveCursor(Menu targetMenu, int direction) {
		// targetMenu may be this menu or its submenu, but backTarget, nextTarget and the removal
		// always act on this menu.
		int visible = targetMenu.lastIndex - targetMenu.firstIndex + 1;
		if (targetMenu.scrollStep < visible) {
			targetMenu.scrollStep = visible;
		}
		// UP and DOWN wrap from the first selectable item to the last and back.
		if (direction == Canvas.UP) {
			if (targetMenu.cursor > 0) {
				targetMenu.cursor--;
			} else {
				targetMenu.cursor = targetMenu.items.size()
						- targetMenu.headerCount - 1;
			}
		} else if (direction == Canvas.DOWN) {
			if (targetMenu.cursor < targetMenu.items.size()
					- targetMenu.headerCount - 1) {
				targetMenu.cursor++;
			} else {
				targetMenu.cursor = 0;
			}
		} else if (direction == Canvas.LEFT) {
			// LEFT moves the window and cursor back by scrollStep, clamped to headerCount and 0.
			// Example: headerCount 1, firstIndex 4, scrollStep 5, cursor 6: firstIndex becomes -1
			// and is clamped to 1, and cursor becomes 1 and is clamped to 0.
			if (targetMenu.firstIndex > targetMenu.headerCount) {
				targetMenu.firstIndex = targetMenu.firstIndex
						- targetMenu.scrollStep;
				targetMenu.lastIndex = targetMenu.lastIndex
						- targetMenu.scrollStep;
				targetMenu.cursor = targetMenu.cursor - targetMenu.scrollStep;
				if (targetMenu.firstIndex < targetMenu.headerCount) {
					targetMenu.firstIndex = targetMenu.headerCount;
				}
				if (targetMenu.cursor < 0) {
					targetMenu.cursor = 0;
				}
			} else if (backTarget != null) {
				AppContext.enqueueCommand(backTarget);

				backTarget = null;

				AppContext.menuPanel.entries.removeElement(this);
			}
		} else if (direction == Canvas.RIGHT) {
			// RIGHT moves forward by scrollStep, then clamps firstIndex to the last item and
			// cursor to the last selectable item.
			if (targetMenu.lastIndex < targetMenu.items.size() - 1) {
				targetMenu.firstIndex = targetMenu.firstIndex
						+ targetMenu.scrollStep;
				targetMenu.lastIndex = targetMenu.lastIndex
						+ targetMenu.scrollStep;
				targetMenu.cursor = targetMenu.cursor + targetMenu.scrollStep;
				int diff;
				if ((diff = targetMenu.items.size() - 1 - targetMenu.firstIndex) < 0) {
					targetMenu.firstIndex = targetMenu.firstIndex
							+ diff;
				}
				if ((diff = targetMenu.items.size() - 1
						- targetMenu.headerCount - targetMenu.cursor) < 0) {
					targetMenu.cursor = targetMenu.cursor + diff;
				}
			} else if (nextTarget != null) {
				AppContext.enqueueCommand(nextTarget);

				backTarget = null;

				AppContext.menuPanel.entries.removeElement(this);
			}
		}
		// Pulls the window so it holds the cursor row: firstIndex drops until it is at or above
		// that row, then rises once for each item the row lies past lastIndex. For example,
		// lastIndex 7 with the row at 9 adds 2.
		while (targetMenu.firstIndex > targetMenu.cursor
				+ targetMenu.headerCount) {
			targetMenu.firstIndex = targetMenu.firstIndex - 1;
		}
		for (int i = 0; targetMenu.lastIndex + i < targetMenu.cursor
				+ targetMenu.headerCount; i++) {
			targetMenu.firstIndex = targetMenu.firstIndex + 1;
		}
	}

	private void selectItem(int idx) {
		RichText selected;
		int sp;
		String full;
		char c;

		// An index outside the selectable items is ignored.
		if (idx < 0 || idx + headerCount >= items.size()) {
			return;
		}
		cursor = idx;
		selected = (RichText) items.elementAt(cursor + headerCount);
		// A '\030' after the first character makes the item open a further menu. Without
		// menuOptions, appendSubmenu posts the markup and this menu closes; with menuOptions, an
		// option submenu opens.
		if ((sp = selected.markup.indexOf('\030')) > 0) {
			if (menuOptions == null) {
				appendSubmenu(selected, sp);
				AppContext.menuPanel.entries.removeElement(this);
			} else {

				StringBuffer sb = new StringBuffer("<menu(s)(nonum)>");
				int pos;
				// A 'z' after the marker lists every option.
				if (selected.markup.charAt(sp + 1) == 'z') {
					for (int q = 0; q < menuOptions.length; q++) {
						sb.append('|');
						sb.append(menuOptions[q]);
					}
				} else {
					// Each following character picks an option: '0'-'9' then 'a'...
					for (int q = sp + 1; q < selected.markup.length(); q++) {
						// For example, '3' gives 3 and 'b' gives 11; values outside 0..35 are
						// skipped.
						if ((c = selected.markup.charAt(q)) >= 'a') {
							pos = c - 'a' + 10;
						} else {
							pos = c - '0';
						}
						if (pos >= 0 && pos < 36) {
							sb.append('|');
							sb.append(menuOptions[pos]);
						}
					}
				}
				// This menu stays in the panel while subMenu takes the keys.
				subMenu = AppContext.menuPanel.openMenu(sb.toString(), false);

				return;
			}
		} else if (rootMenu) {
			// An id starting with '1': the text after it is held in serverAddress and sent through the 600-unit
			// pending timer instead of at once.
			if (selected.itemId.startsWith("1")) {
				AppContext.serverAddress = selected.itemId.substring(1);
				AppContext.extraParams = prefix;
				AppContext.loginCounter = 600;
				AppContext.sendLogin();
				AppContext.menuPanel.entries.removeElement(this);
				return;
			}
			// A root item matching neither prefix does nothing and leaves the menu open.
			if (selected.itemId.startsWith("\u001c")) {
				AppContext.enqueueCommand(selected.itemId);
				AppContext.menuPanel.entries.removeElement(this);
				return;
			}
		} else {

			// Non-root items send prefix + itemId unless that is empty, and always close the menu.
			full = prefix + selected.itemId;
			if (full.length() > 0) {
				AppContext.enqueueCommand(full);
			}
			AppContext.menuPanel.entries.removeElement(this);
		}
	}

	private String buildMenuString() {
		// The same format as the 'z' branch of selectItem: a header, then '|' before each option.
		StringBuffer sb = new StringBuffer("<menu(s)(nonum)>");
		for (int i = 0; i < menuOptions.length; i++) {
			sb.append('|');
			sb.append(menuOptions[i]);
		}
		return sb.toString();
	}

	private void runCommand(String cmdStr) {
		// The single character \033 walks the command stack instead of being sent. Types 2 and 4
		// also clear busy, and every call closes the menu.
		if (cmdStr.equals("\033")) {
			handleGroupKey(this, groupChar);
		} else if (cmdStr.length() > 0) {
			AppContext.enqueueCommand(cmdStr);
		}
		if (menuType == 2 || menuType == 4) {
			AppContext.menuPanel.busy = false;
		}
		AppContext.menuPanel.entries.removeElement(this);
	}

	public static void handleGroupKey(Menu parent, char currentGroup) {
		int pos;
		char c;
		String tag;
		// Pop entries until one has no group tag or a lower group than the current one
		for (tag = null; !AppContext.commandStack.empty()
				&& (pos = (tag = (String) AppContext.commandStack
						.pop()).indexOf("(g:")) >= 0
				&& (c = tag.charAt(pos + 3)) >= currentGroup; tag = null)
			;
		if (tag != null) {
			AppContext.messages.addElement(tag);

			AppContext.commandStack.push(tag);
			// Only the groups 'c', 'e', ... 'w' also send "?", and a root parent sends nothing.
			if (currentGroup > 'a' && currentGroup < 'y'
					&& (currentGroup - 'a') % 2 == 0) {
				if (parent == null) {
					AppContext.enqueueCommand("?");
				} else {
					if (!parent.rootMenu) {
						AppContext.enqueueCommand(parent.prefix + "?");
					}
				}
			}
		} else {
			if (parent != null) {
				AppContext.enqueueCommand(parent.prefix + "?");
			} else {
				AppContext.enqueueCommand("?");
			}

			// An empty stack, or nothing below the current group, ends the walk and clears
			// menuPanel.busy.
			AppContext.menuPanel.busy = false;
		}
	}

	private void appendSubmenu(RichText parent, int pos) {
		// After the marker, 's' posts "<r>select", then the next character, a space, prefix and
		// itemId.
		if (parent.markup.charAt(pos + 1) == 's') {
			String cmdStr = "<r>select"
					+ parent.markup.charAt(pos + 2) + " ";
			if (prefix != null)
				cmdStr = cmdStr + prefix;
			cmdStr = cmdStr + parent.itemId;

			AppContext.messages.addElement(cmdStr);
		} else {
			int k;

			StringBuffer sb = new StringBuffer("<menu");
			// The child menu is tagged one group deeper; for example, groupChar 'b' gives "(g:c)".
			if (groupChar >= 'a') {
				sb.append("(g:");
				sb.append((char) (groupChar + 1));
				sb.append(")");
			}
			sb.append(">");
			// The header is the text between the first '.' and the marker; with no '.', indexOf
			// gives -1 and the text starts at 0.
			sb.append(parent.markup.substring(parent.markup.indexOf(".") + 1,
					pos));

			// Letter codes run from the marker to the first ';' after it, or to the end.
			if ((k = parent.markup.indexOf(";", pos + 1)) < 0) {
				k = parent.markup.length();
			}

			char ch;
			for (int p = pos + 1; p < k; p++) {
				// Letters 'a'..'r' pick entries of mapNames. One missing key drops the whole
				// submenu without queueing anything.
				if ((ch = parent.markup.charAt(p)) >= 'a' && ch <= 'r') {
					String subKey;
					if ((subKey = AppContext.mapNames[ch - 'a']) == null) {
						return;
					}
					// Each entry has the form "|[" + prefix + itemId + " " + letter + "]" + name.
					sb.append("|[");
					if (prefix != null)
						sb.append(prefix);
					sb.append(parent.itemId);
					sb.append(" ");
					sb.append(ch);
					sb.append("]");
					sb.append(subKey);
				}
			}

			String token;
			// Each token from the rest of the markup supplies the text between its first character
			// and ']' as the id suffix, and the text after ']' as the label.
			AppContext.instance.initTokenizer(parent.markup, k + 1, ";[");

			while ((token = AppContext.instance.nextToken()) != null) {
				int bc;
				bc = token.indexOf("]");
				sb.append("|[");
				if (prefix != null)
					sb.append(prefix);
				sb.append(parent.itemId);
				sb.append(" ");
				sb.append(token.substring(1, bc));
				sb.append("]");
				sb.append(token.substring(bc + 1));
			}

			AppContext.messages.addElement(sb.toString());
		}
	}

	public final byte processVector(Vector grid) {
		// Always returns 0 and ignores grid.
		return 0;
	}

	/**
	 * Wraps text into lines of the given width, adds them to items and totalHeight, and returns
	 * the height added; empty text adds nothing and returns 0.
	 */
	public final int appendText(String text, char type, int width) {
		int startPos = 0;
		int heightSum = 0;

		// prevGroup keeps the first type, while type follows RichText.currentColorCode from line to
		// line.
		char prevGroup = type;
		while (startPos < text.length()) {
			RichText line = new RichText();
			startPos = line.wrapText(text, startPos, width, type, prevGroup);
			type = RichText.currentColorCode;
			heightSum += line.lineHeight;
			totalHeight = totalHeight + line.lineHeight;
			items.addElement(line);
		}
		return heightSum;
	}

	public static void staticClinitSuperClone() {
		// Makes the same call as the static initializer.
		CalraRel.classLoaded("by");
	}

	public static void staticSuperCleaningRoutine() {
	}

}
