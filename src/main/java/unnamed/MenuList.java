/*
 * A paged, selectable list of wrapped RichText rows, shown as one screen in
 * AppController.chatHandler.screens, that turns key presses into outgoing messages through
 * AppController.sendMessage. addItems fills items and totalHeight, paint draws the first
 * itemOffset rows as fixed headers and then a page starting at firstIndex, and it records
 * lastIndex and visibleCount for the key handlers. paint must therefore run before handleKey so
 * that paging sees the rows that are really on screen. An open subMenu takes all keys until it is
 * closed. Most actions end by removing this list from the screen vector, and handleGroupKey
 * rewinds AppController.menuStack.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class MenuList implements ChatHandler
{
	public Vector items;
	/**
	 * Index into items of the first row drawn after the headers; paint starts at itemOffset if
	 * this is smaller.
	 */
	public int firstIndex;
	/**
	 * Index of the last row paint actually drew; it is left unchanged when no row fits.
	 */
	public int lastIndex;
	/**
	 * Position among the selectable rows, so the matching element is items[selected + itemOffset].
	 */
	public int selected;
	public int menuType;
	public byte borderMode;
	public int left;
	public int top;
	public int bottom;
	public int width;
	public int totalHeight;
	public int usedHeight;
	/**
	 * Index 0 holds the command and 1 the label for key -6; index 2 holds the command and 3 the
	 * label for key -7.
	 */
	public String[] softKeys;
	public MenuList subMenu;
	public String[] options;
	/**
	 * Char compared with 'a'; it is passed to handleGroupKey, and addMenuLine writes the next char
	 * up as the "(g:" group.
	 */
	public char shortcut;
	public int state;
	public String nextTarget; // sent when scrolling right past the last page
	public int itemOffset; // number of items that aren't part of the active menu sequence 
	public String prefix; // prepended to menu item messages
	public boolean rootMenu;
	public String backText;
	public int visibleCount;
	public String statusText;
	/**
	 * Page size for the list types; navigate only ever raises it, to the number of rows last
	 * shown.
	 */
	public int scrollStep;
	
	static
	{
		CalraRel.classLoaded("OO000");
	}
	
	public MenuList(int type)
	{
		super();
		// Starts empty so that prefix + itemId adds nothing when no prefix is set.
		this.prefix = "";
		this.menuType = type;
		this.width = AppController.screenWidth - 20;
		this.items = new Vector();
	}
	
	public final void paint(Graphics g)
	{
		// State -1 and -3 choose other backgrounds; any other value fills a plain box reaching 2
		// pixels above top.
		if (this.state == -1) AppController.renderer.drawBackground(g);
		else if (this.state == -3) AppController.renderer.drawImageBox(g, "tou5", this.left, this.top - 2, this.width, this.bottom - this.top + 2);
		else AppController.renderer.fillBox(g, this.left, this.top - 2, this.width, this.bottom - this.top + 2);
		this.usedHeight = 0;
		int i;
		
		for (i = 0; i < this.itemOffset; i++)
		{
			RichText header = (RichText)this.items.elementAt(i);
			g.setClip(this.left, this.top, this.width, this.bottom - this.top);
			header.draw(g, 0xFFFFFF, this.left, this.top + this.usedHeight, false);
			this.usedHeight += header.lineHeight;
		}
		
		// Pages never start inside the headers: rows from itemOffset up to firstIndex are skipped.
		if (i < this.firstIndex)
		{
			i = this.firstIndex;
		}
		
		this.visibleCount = 0;
		
		for (; this.usedHeight < this.bottom - this.top; ++i)
		{
			// This is counted before the end checks, so the pass that breaks is also counted; the
			// decrement below corrects for this when the content overflows.
			this.visibleCount++;
			if (i >= this.items.size()) break;
			RichText line = (RichText)this.items.elementAt(i);
			// A row that would cross bottom is not drawn, so a page holds only whole rows.
			if (this.top + this.usedHeight + line.lineHeight > this.bottom) break;
			g.setClip(this.left, this.top, this.width, this.bottom - this.top);
			if (i == this.selected + this.itemOffset && (this.menuType == 3 || this.menuType == 31)) // highlights list items 
			{
				g.setColor(14203043);
				g.fillRect(this.left, this.top + this.usedHeight, this.width, line.lineHeight);
			}
			line.maxWidth = this.width;
			// The last flag is true only for the selected row of a type 3 list whose text is wider
			// than the box.
			line.draw(g, 0, this.left, this.top + this.usedHeight, i == this.selected + this.itemOffset && this.menuType == 3 && line.lineWidth > this.width);
			this.usedHeight += line.lineHeight;
			this.lastIndex = i;
		}
		
		if (this.totalHeight > this.bottom - this.top)
		{
			this.visibleCount--;
		}
		
		if (this.statusText != null)
		{
			g.setClip(this.left, this.bottom, this.width, AppController.softKeyHeight);
			g.setColor(12872578);
			g.fillRect(this.left, this.bottom, this.width, AppController.softKeyHeight);
			g.setColor(0xFFFFFF);
			g.drawString(this.statusText, AppController.screenWidth / 2, this.bottom, Graphics.HCENTER | Graphics.TOP);
		}
		
		if (this.totalHeight > this.bottom - this.top && this.menuType != 6)
		{
			int arrowX = 106;
			// Cycles 0..3 with frameTick, so the arrows shift up to 3 pixels each frame.
			int arrowFrame = AppController.frameTick % 4;
			
			if (this.firstIndex > this.itemOffset)
			{
				AppController.renderer.drawArrow(g, arrowX, this.top - arrowFrame, 2);
			}
			
			if (this.lastIndex < this.items.size() - 1)
			{
				AppController.renderer.drawArrow(g, arrowX, this.bottom - 12 + arrowFrame, 3);
			}
		}
		
		if (this.borderMode > 0)
		{
			// The frame reaches 5 pixels below bottom and also covers the status band when one is
			// drawn.
			int borderHeight = this.bottom + 5;
			
			if (this.statusText != null)
			{
				borderHeight += AppController.softKeyHeight;
			}
			
			AppController.renderer.drawFrame(g, this.left - 5, this.top - 7, this.left + this.width + 5, borderHeight);
		}
		
		if (this.softKeys != null)
		{
			AppController.renderer.drawSoftKey(g, this.softKeys[1], this.softKeys[3], this.borderMode == 2);
		}
		
		if (this.subMenu != null)
		{
			// The submenu is painted last so it lies on top of this list.
			this.subMenu.paint(g);
		}
	}
	
	/**
	 * Always returns -1000, so the caller gets no result from it; every effect is a side effect on
	 * this menu, its submenu or AppController.
	 */
	public final int handleKey(int keyCode)
	{
		int action = AppController.keyToAction(keyCode);
		
		if (this.subMenu != null)
		{
			if (keyCode == -7)
			{
				this.subMenu = null;
			}
			else if (keyCode == -6 || action == Canvas.FIRE)
			{
				String command = this.prefix;
				// For type 3 lists the selected row's itemId goes between the prefix and the
				// submenu choice, e.g. prefix "m", row "4", choice "2" sends "m42".
				if (this.menuType == 3) command += ((RichText)this.items.elementAt(this.selected + this.itemOffset)).itemId; 
				RichText choice = (RichText)this.subMenu.items.elementAt(this.subMenu.selected + this.subMenu.itemOffset);
				AppController.sendMessage(command += choice.itemId);
				this.subMenu = null;
				AppController.chatHandler.screens.removeElement(this);
			}
			else
			{
				this.navigate(this.subMenu, action);
			}
		}
		else if (this.menuType == 3 || this.menuType == 31) // scrollable list menu 
		{
			if (keyCode == -7)
			{
				// In a root menu, right soft key only backs out when shortcut is above 'a'.
				if (!this.rootMenu || this.rootMenu && this.shortcut > 97)
				{
					MenuList.handleGroupKey(this, this.shortcut);
					AppController.chatHandler.screens.removeElement(this);
				}
			}
			else if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) // numeric select keys
			{
				// Keys 1..9 pick selectable rows 0..8 directly; select ignores numbers beyond the
				// list.
				this.select(keyCode - Canvas.KEY_NUM1);
			}
			else if (keyCode == -6 || action == Canvas.FIRE)
			{
				this.select(this.selected);
			}
			else
			{
				this.navigate(this, action);
			}
		}
		else
		{
			if (action == Canvas.UP)
			{
				// The plain text types scroll by one row only when the content is taller than the
				// box.
				if (this.totalHeight > this.bottom - this.top && this.firstIndex > 0)
				{
					--this.firstIndex;
				}
			}
			else if (action == Canvas.DOWN)
			{
				if (this.totalHeight > this.bottom - this.top && this.lastIndex < this.items.size() - 1)
				{
					++this.firstIndex;
				}
			}
			else if (action == Canvas.LEFT)
			{
				if (this.firstIndex > 0)
				{
					this.lastIndex = this.firstIndex - 1;
					int h = 0;
					
					// Sums row heights backwards from firstIndex-1 until a page overflows.
					// Example: box 40, rows 15 high, firstIndex 5: rows 4 and 3 give 30, row 2
					// gives 45 > 40, so firstIndex becomes 3.
					while (true)
					{
						if (this.lastIndex < 0)
						{
							return -1000;
						}
						
						h += ((RichText)this.items.elementAt(this.lastIndex)).lineHeight;
						if (h > this.bottom - this.top)
						{
							// The new first row is the one after the row that overflowed the
							// page, so the page ends right before the old first row.
							this.firstIndex = this.lastIndex + 1;
							return -1000;
						}
						--this.lastIndex;
						if (this.lastIndex < 0)
						{
							break;
						}
					}
					// All earlier rows fit on one page, so paging back lands on the top.
					this.firstIndex = 0;
				}
				else if (this.backText != null)
				{
					AppController.sendMessage(this.backText);
					this.backText = null;
					AppController.chatHandler.screens.removeElement(this);
					AppController.chatHandler.inputActive = false;
					
					return -1000;
				}
			}
			else if (action == Canvas.RIGHT)
			{
				if (this.lastIndex < this.items.size() - 1)
				{
					this.firstIndex = this.lastIndex + 1;
				}
				else if (this.nextTarget != null)
				{
					AppController.sendMessage(this.nextTarget);
					this.backText = null;
					AppController.chatHandler.screens.removeElement(this);
					AppController.chatHandler.inputActive = false;
					
					return -1000;
				}
				
				// Running a second time has no further effect, because lastIndex was not changed
				// since the page advance above.
				if (this.totalHeight > this.bottom - this.top)
				{
					if (this.lastIndex < this.items.size() - 1)
					{
						this.firstIndex = this.lastIndex + 1;
					}
				}
			}
			else if (this.softKeys == null && this.menuType == 2)
			{
				// Type 2 without soft keys closes on any other key, rewinding the menu stack first
				// if a shortcut is set.
				if (this.shortcut > '\0')
				{
					MenuList.handleGroupKey(this, this.shortcut);
				}
				
				AppController.chatHandler.screens.removeElement(this);
				AppController.chatHandler.inputActive = false;
			}
			else if (this.softKeys != null)
			{
				if (this.softKeys[1] != null && keyCode == -6)
				{
					if (this.options != null)
					{
						// With options present, the -6 key opens them as a submenu instead of
						// running softKeys[0].
						this.subMenu = AppController.chatHandler.openMenu(this.buildOptionsString(), false);
						return -1000;
					}
					
					this.executeAction(this.prefix + this.softKeys[0]);
					return -1000;
				}
				
				if (this.softKeys[3] != null && keyCode == -7)
				{
					this.executeAction(this.prefix + this.softKeys[2]);
					return -1000;
				}
			}
		}
		
		return -1000;
	}
	
	private void navigate(MenuList menu, int action)
	{
		// Rows currently visible, taken from the last paint.
		int i = menu.lastIndex - menu.firstIndex + 1;
		
		if (menu.scrollStep < i)
		{
			menu.scrollStep = i;
		}
		
		if (action == Canvas.UP)
		{
			if (menu.selected > 0)
			{
				--menu.selected;
			}
			else
			{
				// UP wraps from the first selectable row to the last, e.g. with 5 rows from 0 to
				// 4; DOWN wraps back to 0.
				menu.selected = menu.items.size() - menu.itemOffset - 1;
			}
		}
		else if (action == Canvas.DOWN)
		{
			if (menu.selected < menu.items.size() - menu.itemOffset - 1)
			{
				++menu.selected;
			}
			else
			{
				menu.selected = 0;
			}
		}
		else if (action == Canvas.LEFT)
		{
			if (menu.firstIndex > menu.itemOffset)
			{
				menu.firstIndex -= menu.scrollStep;
				menu.lastIndex -= menu.scrollStep;
				// The selection moves by a whole page too, so it keeps its position within the
				// page.
				menu.selected -= menu.scrollStep;
				
				if (menu.firstIndex < menu.itemOffset)
				{
					menu.firstIndex = menu.itemOffset;
				}
				
				if (menu.selected < 0)
				{
					menu.selected = 0;
				}
			}
			else if (this.backText != null)
			{
				// backText, nextTarget and removal use this list, not the menu argument, even when
				// a submenu is being navigated.
				AppController.sendMessage(this.backText);
				this.backText = null;
				AppController.chatHandler.screens.removeElement(this);
			}
		}
		else if (action == Canvas.RIGHT)
		{
			if (menu.lastIndex < menu.items.size() - 1)
			{
				menu.firstIndex += menu.scrollStep;
				menu.lastIndex += menu.scrollStep;
				menu.selected += menu.scrollStep;
				
				int j;
				// Clamps firstIndex to the last item when the jump overshot; the same is done to
				// selected with k.
				if ((j = menu.items.size() - 1 - menu.firstIndex) < 0)
				{
					menu.firstIndex = menu.firstIndex + j;
				}
				
				int k;
				if ((k = menu.items.size() - 1 - menu.itemOffset - menu.selected) < 0)
				{
					menu.selected += k;
				}
			}
			else if (this.nextTarget != null)
			{
				AppController.sendMessage(this.nextTarget);
				this.backText = null;
				AppController.chatHandler.screens.removeElement(this);
			}
		}
		
		// Pulls the page back until the selected row is the first row or lower.
		while (menu.firstIndex > menu.selected + menu.itemOffset)
		{
			--menu.firstIndex;
		}
		
		int steps = 0;
		
		// Pushes firstIndex forward by as many rows as the selection lies past lastIndex, e.g.
		// lastIndex 6 and selected row 8 gives +2; paint then recomputes lastIndex.
		while (menu.lastIndex + steps < menu.selected + menu.itemOffset)
		{
			++menu.firstIndex;
			++steps;
		}
	}
	
	private void select(int index)
	{
		// Indexes outside the selectable rows are ignored and the list stays open.
		if (index >= 0 && index + this.itemOffset < this.items.size())
		{
			int i;
			this.selected = index;
			RichText item = (RichText)this.items.elementAt(this.selected + this.itemOffset);
			
			// A char 24 in the markup after position 0 marks rows that either queue a menu line or
			// offer options.
			if ((i = item.markup.indexOf(24)) > 0)
			{
				// marker char found, so open an options submenu or queue a menu line
				
				if (this.options == null)
				{
					this.addMenuLine(item, i);
					AppController.chatHandler.screens.removeElement(this);
				}
				else
				{
					StringBuffer tSB = new StringBuffer("<menu(s)(nonum)>");
					char c = item.markup.charAt(i + 1);
					
					// A 'z' right after the marker lists every option.
					if (c == 122)
					{
						for (int j = 0; j < this.options.length; j++)
						{
							tSB.append('|');
							tSB.append(this.options[j]);
						}
					}
					else
					{
						for (int i1 = i + 1; i1 < item.markup.length(); i1++)
						{
							c = item.markup.charAt(i1);
							char optionIndex;
							// Other chars are base-36 digits: '0'..'9' give 0..9 and 'a'.. give 10
							// and up, so "3b" picks options[3] and options[11]; the char
							// arithmetic makes lower chars large, so the range test skips them.
							if (c >= 97) optionIndex = (char)((c - 97) + 10);
							else optionIndex = (char)(c - 48); // get offset
							
							if (optionIndex >= 0 && optionIndex < 36)
							{
								tSB.append('|');
								tSB.append(this.options[optionIndex]);
							}
						}
					}
					
					this.subMenu = AppController.chatHandler.openMenu(tSB.toString(), false);
				}
			}
			else if (this.rootMenu)
			{
				// Only ids starting with '1' or char 28 act in a root menu; any other id does
				// nothing and the list stays open.
				if (item.itemId.startsWith("1")) // '1' shows the rest of the id as a hint
				{
					AppController.hintText = item.itemId.substring(1);
					AppController.hintPrefix = this.prefix;
					// The hint text is the itemId without its leading '1', shown with this menu's
					// prefix.
					AppController.hintDelay = 600;
					AppController.showHint();
					AppController.chatHandler.screens.removeElement(this);
				}
				else if (item.itemId.startsWith("\u001c"))
				{
					AppController.sendMessage(item.itemId);
					AppController.chatHandler.screens.removeElement(this);
				}
			}
			else
			{
				String command = this.prefix + item.itemId;
				
				// An empty prefix plus an empty itemId sends nothing, but the list still closes.
				if (command.length() > 0)
				{
					AppController.sendMessage(command);
				}
				
				AppController.chatHandler.screens.removeElement(this);
			}
		}
	}
	
	private String buildOptionsString()
	{
		// Same menu header and '|' separated layout as the 'z' case in select, handed to openMenu.
		StringBuffer tSB = new StringBuffer("<menu(s)(nonum)>");
		
		for (int i = 0; i < this.options.length; ++i)
		{
			tSB.append('|');
			tSB.append(this.options[i]);
		}
		
		return tSB.toString();
	}
	
	private void executeAction(String action)
	{
		// Only an action exactly equal to char 27 rewinds the menu stack instead of being sent.
		if (action.equals("\u001b"))
		{
			MenuList.handleGroupKey(this, this.shortcut);
		}
		else if (action.length() > 0)
		{
			AppController.sendMessage(action);
		}
		
		if (this.menuType == 2 || this.menuType == 4)
		{
			AppController.chatHandler.inputActive = false;
		}
		
		AppController.chatHandler.screens.removeElement(this);
	}
	
	/**
	 * Pops stacked menu markup until it finds an entry with no "(g:" tag, or whose group char is
	 * below groupKey. That entry is logged and pushed back, so it becomes the current menu again.
	 */
	public static void handleGroupKey(MenuList menu, char groupKey)
	{
		String scanResult = null;
		
		while (!AppController.menuStack.empty())
		{
			String scan = (String)AppController.menuStack.pop();
			int g_shortcut_index = scan.indexOf("(g:");
			
			if (g_shortcut_index < 0 || scan.charAt(g_shortcut_index + 3) < groupKey)
			{
				// reached baseline node. break 
				
				scanResult = scan;
				break;
			}
		}
		
		if (scanResult != null)
		{
			AppController.messageLog.addElement(scanResult);
			AppController.menuStack.push(scanResult);
			
			// Only keys from 'b' to 'x' can send "?": even distances from 'a' send it, e.g. 'c'
			// sends and 'b' returns; a root menu sends nothing.
			if (groupKey > 97 && groupKey < 'y')
			{
				if ((groupKey - 97) % 2 != 0)
				{
					return;
				}
				
				if (menu == null)
				{
					AppController.sendMessage("?");
				}
				else if (!menu.rootMenu)
				{
					AppController.sendMessage(menu.prefix + "?");
				}
			}
		}
		else
		{
			// When the stack empties without a match, "?" is sent and menuOpen is cleared.
			if (menu != null) AppController.sendMessage(menu.prefix + "?");
			else AppController.sendMessage("?");
			AppController.menuOpen = false;
		}
	}
	
	private void addMenuLine(RichText item, int markerIndex)
	{
		// An 's' after the marker logs a select line built from the char after it, the prefix and
		// the itemId.
		if (item.markup.charAt(markerIndex + 1) == 115)
		{
			String command = "<r>select" + item.markup.charAt(markerIndex + 2) + " ";
			
			if (this.prefix != null)
			{
				command += this.prefix;
			}
			
			AppController.messageLog.addElement(command + item.itemId);
		}
		else
		{
			StringBuffer tSB = new StringBuffer("<menu");
			
			if (this.shortcut >= 97)
			{
				tSB.append("(g:");
				tSB.append((char)(this.shortcut + 1));
				tSB.append(")");
			}
			
			tSB.append(">");
			// The title is the markup between the first '.' and the marker; with no '.', indexOf
			// gives -1, so it starts at 0.
			tSB.append(item.markup.substring(item.markup.indexOf(".") + 1, markerIndex));
			int i;
			
			if ((i = item.markup.indexOf(";", markerIndex + 1)) < 0)
			{
				i = item.markup.length();
			}
			
			char c;
			
			for (int i1 = markerIndex + 1; i1 < i; i1++)
			{
				// Chars 'a'..'r' between the marker and the next ';' map to keyTexts[0..17], each
				// adding an entry "|[<prefix><itemId> <char>]<keyText>".
				if ((c = item.markup.charAt(i1)) >= 97 && c <= 114)
				{
					String keyText;
					// A missing key text stops the line from being built or logged at all.
					if ((keyText = AppController.keyTexts[c - 97]) == null) return;
					tSB.append("|[");
					if (this.prefix != null) tSB.append(this.prefix);
					tSB.append(item.itemId);
					tSB.append(" ");
					tSB.append(c);
					tSB.append("]");
					tSB.append(keyText);
				}
			}
			
			AppController.renderer.seekAfter(item.markup, i + 1, ";[");
			String token;
			
			while ((token = AppController.renderer.nextToken()) != null)
			{
				// Each token's text from its second char up to ']' becomes the command, and the
				// text after ']' becomes the label.
				int i2 = token.indexOf("]");
				tSB.append("|[");
				if (this.prefix != null) tSB.append(this.prefix);
				tSB.append(item.itemId);
				tSB.append(" ");
				tSB.append(token.substring(1, i2));
				tSB.append("]");
				tSB.append(token.substring(i2 + 1));
			}
			
			AppController.messageLog.addElement(tSB.toString());
		}
	}
	
	public final byte getDefaultFlag(Vector list)
	{
		// Returns 0 for every list.
		return 0;
	}
	
	public final int addItems(String markup, char colorCode, int maxWidth)
	{
		int h = 0;
		int pos = 0;
		char color = colorCode;
		
		while (pos < markup.length())
		{
			RichText line = new RichText();
			// wrapText returns the position where the next line starts; the colour code it ends on
			// is carried into the next line.
			pos = line.wrapText(markup, pos, maxWidth, color, colorCode);
			color = RichText.currentColorCode;
			h += line.lineHeight;
			this.totalHeight += line.lineHeight;
			this.items.addElement(line);
		}
		
		// Returns only the height added by this call, while totalHeight keeps the running sum used
		// by the overflow checks.
		return h;
	}
	
	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("OO000");
	}
	
	public static void staticSuperCleaningRoutine()
	{
	}
}
