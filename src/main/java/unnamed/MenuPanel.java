/*
 * Holds a list of MenuItem rows parsed from markup and draws them as a scrollable box, with
 * optional always-visible header rows, a title strip, scroll arrows, a frame, soft-key labels and
 * a nested child panel drawn on top. Keys enter through handleKey, which sends them to the child
 * if one is open, scrolls whole rows for non-selectable kinds, or moves and picks a selection for
 * kinds 3 and 31. Picking a row either runs path plus the row's command through
 * ChatController2.execute or queues new menu markup on ChatController2.menuQueue, then removes the
 * panel from the screen's panel list. The window fields firstVisible, lastVisible and
 * selectedIndex are shared by draw and the key code, and lastVisible is only refreshed by draw, so
 * a draw must follow each scroll before the next key is read correctly.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class MenuPanel implements Renderable {
   /**
    * -1 paints the full background, -3 a skinned box, and any other value a plain box behind the
    * rows.
    */
   public int mode;
   public String title;
   public String path;
   public int bottom;
   public int top;
   public int left;
   public int itemWidth;
   /**
    * The first headerCount items are drawn on every frame and can never be selected or scrolled
    * away.
    */
   public int headerCount;
   /**
    * Index into items of the first scrolling row to draw; draw raises it to headerCount when it is
    * lower.
    */
   public int firstVisible;
   /**
    * Set by draw to the index of the last row that fit, so the key handlers read the window as of
    * the previous frame.
    */
   public int lastVisible;
   public int renderedCount;
   public int contentHeight;
   public Vector items;
   /**
    * Counts from the first row after the headers, so the item itself is at selectedIndex +
    * headerCount.
    */
   public int selectedIndex;
   /**
    * Kinds 3 and 31 have a movable selection; kind 3 also gets the selected-row flag; 2 and 4
    * clear menuOpen on close; 6 hides scroll arrows.
    */
   public int kind;
   public String[] menuOptions;
   public boolean rootMenu;
   public char hotkey;
   public String backCommand;
   public String forwardCommand;
   /**
    * Entries 1 and 3 are the labels drawn for the left and right soft keys; entries 0 and 2 are
    * the command suffixes they run.
    */
   public String[] softKeys;
   /**
    * Page size for LEFT and RIGHT paging; navigate only ever raises it to the widest window seen.
    */
   public int scrollStep;
   /**
    * Sum of the heights of every item parsed so far; parseItems adds to it on each call and
    * nothing here resets it.
    */
   public int totalHeight;
   /**
    * Nested popup that is drawn after this panel and receives keys while it is set.
    */
   public MenuPanel child;
   /**
    * Any positive value draws a frame round the box; the value 2 is passed to drawSoftKeys as its
    * flag.
    */
   public byte softKeyState;

   static {
      CalraRel.classLoaded("n");
   }

   public MenuPanel(int kind) {
      this.path = "";
      this.kind = kind;
      // The rows are 20 pixels narrower than the screen.
      this.itemWidth = ChatController2.screenWidth - 20;
      this.items = new Vector();
   }

   public final void draw(Graphics graphics) {
      if (this.mode == -1) {
         ChatController2.painter.drawBackground(graphics);
      } else if (this.mode == -3) {
         ChatController2.painter.drawSkinnedBox(graphics, "tou5", this.left, this.top - 2, this.itemWidth, this.bottom - this.top + 2);
      } else {
         ChatController2.painter.drawBox(graphics, this.left, this.top - 2, this.itemWidth, this.bottom - this.top + 2);
      }

      // Reset so the header and row loops can use it as the running y offset from top.
      this.contentHeight = 0;

      int index;
      MenuItem item;
      // header rows are always drawn, in white
      for(index = 0; index < this.headerCount; ++index) {
         item = (MenuItem)this.items.elementAt(index);
         graphics.setClip(this.left, this.top, this.itemWidth, this.bottom - this.top);
         item.draw(graphics, 16777215, this.left, this.top + this.contentHeight, false);
         this.contentHeight += item.height;
      }

      if (index < this.firstVisible) {
         index = this.firstVisible;
      }

      this.renderedCount = 0;

      // Stops when the area is full, the items run out, or the next row would cross bottom;
      // renderedCount counts the attempt that breaks too, so with 10-pixel rows in a 25-pixel area
      // two rows draw and it ends at 3.
      while(this.contentHeight < this.bottom - this.top) {
         ++this.renderedCount;
         if (index >= this.items.size()) {
            break;
         }

         item = (MenuItem)this.items.elementAt(index);
         if (this.top + this.contentHeight + item.height > this.bottom) {
            break;
         }

         graphics.setClip(this.left, this.top, this.itemWidth, this.bottom - this.top);
         // The highlight bar is filled before the row text so the text lands on top of it.
         if (index == this.selectedIndex + this.headerCount && (this.kind == 3 || this.kind == 31)) {
            graphics.setColor(14203043);
            graphics.fillRect(this.left, this.top + this.contentHeight, this.itemWidth, item.height);
         }

         item.width = this.itemWidth;
         // The last argument is true only for the selected row of a kind 3 panel whose text is
         // wider than the box.
         item.draw(graphics, 0, this.left, this.top + this.contentHeight, index == this.selectedIndex + this.headerCount && this.kind == 3 && item.textWidth > this.itemWidth);
         this.contentHeight += item.height;
         // Records the drawn index before advancing to the next one.
         this.lastVisible = index++;
      }

      if (this.totalHeight > this.bottom - this.top) {
         --this.renderedCount;
      }

      int pos;
      if (this.title != null) {
         // The title strip sits just below bottom, one font height tall, so it lies outside the
         // row clip.
         graphics.setClip(this.left, this.bottom, this.itemWidth, ChatController2.fontHeight);
         graphics.setColor(12872578);
         graphics.fillRect(this.left, this.bottom, this.itemWidth, ChatController2.fontHeight);
         graphics.setColor(16777215);
         graphics.drawString(this.title, ChatController2.screenWidth / 2, this.bottom, Graphics.HCENTER | Graphics.TOP);
      }

      int edge;
      if (this.totalHeight > this.bottom - this.top && this.kind != 6) {
         // scroll arrows bounce with the animation tick
         pos = ChatController2.tick % 4;
         // The up arrow shows when rows are hidden above the window, the down arrow when
         // lastVisible is not the last item.
         if (this.firstVisible > this.headerCount) {
            ChatController2.painter.drawArrow(graphics, 106, this.top - pos, 2);
         }

         if (this.lastVisible < this.items.size() - 1) {
            edge = this.bottom - 12;
            ChatController2.painter.drawArrow(graphics, 106, edge + pos, 3);
         }
      }

      if (this.softKeyState > 0) {
         // The frame's lower edge moves down one font height to enclose the title strip when there
         // is one.
         pos = this.bottom + 5;
         if (this.title != null) {
            pos += ChatController2.fontHeight;
         }

         edge = this.left - 5;
         ChatController2.painter.drawFrame(graphics, edge, this.top - 7, this.left + this.itemWidth + 5, pos);
      }

      if (this.softKeys != null) {
         ChatController2.painter.drawSoftKeys(graphics, this.softKeys[1], this.softKeys[3], this.softKeyState == 2);
      }

      // Drawn last so the child popup covers this panel.
      if (this.child != null) {
         this.child.draw(graphics);
      }

   }

   /**
    * The return value is -1000 on every path.
    */
   public final int handleKey(int keyCode) {
      int action = ChatController2.toAction(keyCode);
      if (this.child != null) {
         // With a child open, the right soft key closes only the child; the left soft key or FIRE
         // runs path, the parent's selected command (kind 3 only) and the child's chosen command
         // joined together, then closes both.
         if (keyCode == -7) {
            this.child = null;
         } else if (keyCode == -6 || action == Canvas.FIRE) {
            String command = this.path;
            if (this.kind == 3) {
               MenuItem selected = (MenuItem)this.items.elementAt(this.selectedIndex + this.headerCount);
               command = command + selected.command;
            }

            MenuItem choice = (MenuItem)this.child.items.elementAt(this.child.selectedIndex + this.child.headerCount);
            ChatController2.execute(command + choice.command);
            this.child = null;
            ChatController2.screen.panels.removeElement(this);
         } else {
            this.navigate(this.child, action);
         }
      } else {
         // Panels without a selection scroll by one row per UP or DOWN, and only while the content
         // is taller than the area.
         if (this.kind != 3 && this.kind != 31) {
            if (action == Canvas.UP) {
               if (this.totalHeight > this.bottom - this.top && this.firstVisible > 0) {
                  --this.firstVisible;
               }
            } else if (action == Canvas.DOWN) {
               if (this.totalHeight > this.bottom - this.top && this.lastVisible < this.items.size() - 1) {
                  ++this.firstVisible;
               }
            } else if (action == Canvas.LEFT) {
               if (this.firstVisible <= 0) {
                  if (this.backCommand != null) {
                     ChatController2.execute(this.backCommand);
                     this.backCommand = null;
                     ChatController2.screen.panels.removeElement(this);
                     ChatController2.screen.menuOpen = false;
                  }
               } else {
                  // page back: walk upwards until a screen's worth of rows is collected
                  this.lastVisible = this.firstVisible - 1;

                  // With 10-pixel rows, a 25-pixel area and firstVisible 5, the sums are 10, 20,
                  // then 30 at row 2, so firstVisible becomes 3; lastVisible is left at 2 until
                  // the next draw.
                  for(int rowsHeight = 0; this.lastVisible >= 0; --this.lastVisible) {
                     rowsHeight += ((MenuItem)this.items.elementAt(this.lastVisible)).height;
                     if (rowsHeight > this.bottom - this.top) {
                        // The window start lands one row below the row that overflowed.
                        this.firstVisible = this.lastVisible + 1;
                        break;
                     }

                     // Reaching row 0 without overflowing starts the window at the top; the loop
                     // then leaves lastVisible at -1.
                     if (this.lastVisible == 0) {
                        this.firstVisible = 0;
                     }
                  }
               }
            } else if (action == Canvas.RIGHT) {
               // Pages forward so the row after the last visible one becomes the first; at the end
               // the forward command, if any, runs instead.
               if (this.lastVisible < this.items.size() - 1) {
                  this.firstVisible = this.lastVisible + 1;
               } else if (this.forwardCommand != null) {
                  ChatController2.execute(this.forwardCommand);
                  this.backCommand = null;
                  ChatController2.screen.panels.removeElement(this);
                  ChatController2.screen.menuOpen = false;
               }

               if (this.totalHeight > this.bottom - this.top && this.lastVisible < this.items.size() - 1) {
                  this.firstVisible = this.lastVisible + 1;
               }
            } else if (this.softKeys == null && this.kind == 2) {
               if (this.hotkey > 0) {
                  selectGroup(this, this.hotkey);
               }

               ChatController2.screen.panels.removeElement(this);
               ChatController2.screen.menuOpen = false;
            } else if (this.softKeys != null) {
               // -6 and -7 are the left and right soft keys
               if (this.softKeys[1] != null && keyCode == -6) {
                  if (this.menuOptions != null) {
                     // With options present, the left soft key opens a child listing every option
                     // rather than running a command.
                     this.child = ChatController2.screen.createMenu(this.buildOptionList(), false);
                  } else {
                     this.runCommand(this.path + this.softKeys[0]);
                  }
               } else if (this.softKeys[3] != null && keyCode == -7) {
                  this.runCommand(this.path + this.softKeys[2]);
               }
            }
         } else if (keyCode == -7) {
            // A root menu panel only unwinds groups when its hotkey is above 'a'.
            if (!this.rootMenu || this.rootMenu && this.hotkey > 'a') {
               selectGroup(this, this.hotkey);
               ChatController2.screen.panels.removeElement(this);
            }
         } else if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
            // number keys 1-9 pick a row directly
            this.select(keyCode - Canvas.KEY_NUM1);
         } else if (keyCode == -6 || action == Canvas.FIRE) {
            this.select(this.selectedIndex);
         } else {
            this.navigate(this, action);
         }
      }

      return -1000;
   }

   /**
    * Moves the selection and window of panel, which may be this or its child, while back and
    * forward commands and removal act on this.
    */
   private void navigate(MenuPanel panel, int action) {
      // Rows in the last drawn window; scrollStep grows to this so paging moves by a full screen.
      int span = panel.lastVisible - panel.firstVisible + 1;
      if (panel.scrollStep < span) {
         panel.scrollStep = span;
      }

      if (action == Canvas.UP) {
         // UP and DOWN wrap: with 5 items and 1 header, selectedIndex runs 0 to 3, and UP at 0
         // goes to 3.
         if (panel.selectedIndex > 0) {
            --panel.selectedIndex;
         } else {
            panel.selectedIndex = panel.items.size() - panel.headerCount - 1;
         }
      } else if (action == Canvas.DOWN) {
         if (panel.selectedIndex < panel.items.size() - panel.headerCount - 1) {
            ++panel.selectedIndex;
         } else {
            panel.selectedIndex = 0;
         }
      } else if (action == Canvas.LEFT) {
         // Paging back shifts window and selection by scrollStep, then clamps the window to the
         // headers and the selection to 0.
         if (panel.firstVisible > panel.headerCount) {
            panel.firstVisible -= panel.scrollStep;
            panel.lastVisible -= panel.scrollStep;
            panel.selectedIndex -= panel.scrollStep;
            if (panel.firstVisible < panel.headerCount) {
               panel.firstVisible = panel.headerCount;
            }

            if (panel.selectedIndex < 0) {
               panel.selectedIndex = 0;
            }
         } else if (this.backCommand != null) {
            ChatController2.execute(this.backCommand);
            this.backCommand = null;
            ChatController2.screen.panels.removeElement(this);
         }
      } else if (action == Canvas.RIGHT) {
         if (panel.lastVisible < panel.items.size() - 1) {
            panel.firstVisible += panel.scrollStep;
            panel.lastVisible += panel.scrollStep;
            panel.selectedIndex += panel.scrollStep;
            // A negative span means the window moved past the last item, so firstVisible is pulled
            // back onto it.
            span = panel.items.size() - 1 - panel.firstVisible;
            if (span < 0) {
               panel.firstVisible += span;
            }

            // Clamps to the last selectable row: with 10 items, 1 header, selection 7 and step 4,
            // it becomes 11, span is -3, and it ends at 8.
            span = panel.items.size() - 1 - panel.headerCount - panel.selectedIndex;
            if (span < 0) {
               panel.selectedIndex += span;
            }
         } else if (this.forwardCommand != null) {
            ChatController2.execute(this.forwardCommand);
            this.backCommand = null;
            ChatController2.screen.panels.removeElement(this);
         }
      }

      // keep the selected row inside the visible window
      while(panel.firstVisible > panel.selectedIndex + panel.headerCount) {
         --panel.firstVisible;
      }

      // Moves firstVisible down once per row the selection lies below lastVisible: with
      // lastVisible 6 and the selected item at 8, firstVisible rises by 2.
      for(span = 0; panel.lastVisible + span < panel.selectedIndex + panel.headerCount; ++panel.firstVisible) {
         ++span;
      }

   }

   private void select(int row) {
      // Rows outside the list, such as key 9 on a three-row menu, change nothing.
      if (row >= 0 && row + this.headerCount < this.items.size()) {
         this.selectedIndex = row;
         MenuItem item = (MenuItem)this.items.elementAt(this.selectedIndex + this.headerCount);
         // Character code 24 marks a row that leads to a submenu; a marker at position 0 is not
         // treated as one.
         int markerIndex = item.text.indexOf(24);
         if (markerIndex > 0) {
            if (this.menuOptions == null) {
               // Without options the row becomes a queued menu or select line, and this panel
               // closes.
               this.queueEntry(item, markerIndex);
               ChatController2.screen.panels.removeElement(this);
               return;
            }

            StringBuffer buffer = new StringBuffer("<menu(s)(nonum)>");
            char code = item.text.charAt(markerIndex + 1);
            int i;
            char ch;
            char offset;
            // The code 'z' lists every option instead of reading indices.
            if (code == 'z') {
               for(i = 0; i < this.menuOptions.length; ++i) {
                  buffer.append('|');
                  buffer.append(this.menuOptions[i]);
               }
            } else {
               // each following character is a base-36 index into the options
               for(i = markerIndex + 1; i < item.text.length(); ++i) {
                  ch = item.text.charAt(i);
                  if (ch >= 'a') {
                     // Digits give 0-9 and letters from 'a' give 10 upward, so "b3" picks options
                     // 11 and 3; values of 36 or more are skipped.
                     offset = (char)(ch - 97);
                     ch = (char)(offset + 10);
                  } else {
                     ch = (char)(ch - 48);
                  }

                  if (ch >= 0 && ch < '$') {
                     buffer.append('|');
                     buffer.append(this.menuOptions[ch]);
                  }
               }
            }

            // The child is built from the same markup format that queueEntry queues.
            this.child = ChatController2.screen.createMenu(buffer.toString(), false);
         } else {
            String command;
            // A root menu row whose command starts with neither '1' nor code 28 does nothing and
            // leaves the panel open.
            if (this.rootMenu) {
               // In a root menu a command starting with '1' opens text input prefilled with the
               // remaining text, limited to 600 characters.
               if (item.command.startsWith("1")) {
                  ChatController2.inputText = item.command.substring(1);
                  ChatController2.inputPrefix = this.path;
                  ChatController2.inputMaxLength = 600;
                  ChatController2.showInput();
                  ChatController2.screen.panels.removeElement(this);
                  return;
               }

               if (item.command.startsWith("\u001c")) {
                  ChatController2.execute(item.command);
                  ChatController2.screen.panels.removeElement(this);
                  return;
               }
            } else {
               // Outside a root menu, path plus the row's command runs when non-empty and the
               // panel always closes.
               command = this.path + item.command;
               if (command.length() > 0) {
                  ChatController2.execute(command);
               }

               ChatController2.screen.panels.removeElement(this);
            }
         }
      }
   }

   /**
    * Builds the same all-options markup as the 'z' case in select.
    */
   private String buildOptionList() {
      StringBuffer buffer = new StringBuffer("<menu(s)(nonum)>");

      for(int i = 0; i < this.menuOptions.length; ++i) {
         buffer.append('|');
         buffer.append(this.menuOptions[i]);
      }

      return buffer.toString();
   }

   private void runCommand(String command) {
      if (command.equals("\u001b")) {
         selectGroup(this, this.hotkey);
      } else if (command.length() > 0) {
         ChatController2.execute(command);
      }

      if (this.kind == 2 || this.kind == 4) {
         ChatController2.screen.menuOpen = false;
      }

      // The panel is removed whichever branch ran.
      ChatController2.screen.panels.removeElement(this);
   }

   /**
    * Pops menuStack until it hits an entry without a "(g:" marker or whose level character is
    * below level; that entry is queued to redisplay and pushed back so it stays on the stack.
    */
   public static void selectGroup(MenuPanel panel, char level) {
      String entry = null;

      int markerIndex;
      char entryLevel;
      // discard stacked menus whose group level is at or above the given one
      for(; !ChatController2.menuStack.empty() && (markerIndex = (entry = (String)ChatController2.menuStack.pop()).indexOf("(g:")) >= 0; entry = null) {
         entryLevel = entry.charAt(markerIndex + 3);
         if (entryLevel < level) {
            break;
         }
      }

      // entry is null only when the stack was emptied, in which case a query runs and menuActive
      // is cleared.
      if (entry != null) {
         ChatController2.menuQueue.addElement(entry);
         ChatController2.menuStack.push(entry);
         // Only levels strictly between 'a' and 'y' with an even offset from 'a' (c, e, g...)
         // trigger a refresh query; non-root panels prefix their path to it.
         if (level > 'a' && level < 'y') {
            // Level 'c' gives 2, which is even, so a query runs; 'b' gives 1 and does not; a root
            // panel runs nothing here.
            markerIndex = level - 97;
            if (markerIndex % 2 == 0) {
               if (panel == null) {
                  ChatController2.execute("?");
                  return;
               }

               if (!panel.rootMenu) {
                  ChatController2.execute(panel.path + "?");
                  return;
               }
            }
         }
      } else {
         if (panel != null) {
            ChatController2.execute(panel.path + "?");
         } else {
            ChatController2.execute("?");
         }

         ChatController2.menuActive = false;
      }

   }

   private void queueEntry(MenuItem item, int markerIndex) {
      String text;
      int end;
      // An 's' after the marker builds a "<r>select" line from the next character, the path and
      // the command.
      if (item.text.charAt(markerIndex + 1) == 's') {
         text = "<r>select" + item.text.charAt(markerIndex + 2) + " ";
         if (this.path != null) {
            text = text + this.path;
         }

         text = text + item.command;
         ChatController2.menuQueue.addElement(text);
      } else {
         StringBuffer buffer = new StringBuffer("<menu");
         if (this.hotkey >= 'a') {
            buffer.append("(g:");
            // The new menu's group level is one above this panel's hotkey, so 'c' yields "(g:d)"
            // and selectGroup can later unwind it.
            buffer.append((char)(this.hotkey + 1));
            buffer.append(")");
         }

         buffer.append(">");
         // The menu title runs from just after the first '.' to the marker; with no '.', indexOf
         // gives -1 and the title starts at 0.
         buffer.append(item.text.substring(item.text.indexOf(".") + 1, markerIndex));
         end = item.text.indexOf(";", markerIndex + 1);
         if (end < 0) {
            end = item.text.length();
         }

         char ch;
         for(int i = markerIndex + 1; i < end; ++i) {
            ch = item.text.charAt(i);
            // Letters 'a' to 'r' index actionNames 0 to 17; a null name abandons the whole menu
            // without queueing anything.
            if (ch >= 'a' && ch <= 'r') {
               String label;
               if ((label = ChatController2.actionNames[ch - 97]) == null) {
                  return;
               }

               // Each option is written as "|[" path command, a space, the letter, "]" then its
               // label.
               buffer.append("|[");
               if (this.path != null) {
                  buffer.append(this.path);
               }

               buffer.append(item.command);
               buffer.append(" ");
               buffer.append(ch);
               buffer.append("]");
               buffer.append(label);
            }
         }

         // remaining "[key]label" entries follow the first ';'
         ChatController2.painter.beginTokens(item.text, end + 1, ";[");

         while((text = ChatController2.painter.nextToken()) != null) {
            // The key is taken from the second character of each token up to ']', and the label is
            // everything after ']'.
            int closeIndex = text.indexOf("]");
            buffer.append("|[");
            if (this.path != null) {
               buffer.append(this.path);
            }

            buffer.append(item.command);
            buffer.append(" ");
            buffer.append(text.substring(1, closeIndex));
            buffer.append("]");
            buffer.append(text.substring(closeIndex + 1));
         }

         ChatController2.menuQueue.addElement(buffer.toString());
      }

   }

   public final byte processVector(Vector vector) {
      return 0;
   }

   public final int parseItems(String source, char style, int maxWidth) {
      char startStyle = style;
      int pos = 0;
      int total = 0;

      MenuItem item;
      // Each MenuItem.parse consumes from pos and returns where the next item starts, carrying its
      // ending style via MenuItem.lastStyle while startStyle stays fixed.
      for(pos = 0; pos < source.length(); total += item.height) {
         item = new MenuItem();
         pos = item.parse(source, pos, maxWidth, style, startStyle);
         style = MenuItem.lastStyle;
         this.totalHeight += item.height;
         this.items.addElement(item);
      }

      // Returns the height added by this call only, while totalHeight keeps the running sum.
      return total;
   }

   /**
    * Makes the same classLoaded call as the static initializer.
    */
   public static void staticClinitSuperClone() {
      CalraRel.classLoaded("n");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
