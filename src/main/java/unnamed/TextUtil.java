package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The panel manager (AppContext.menuPanel): the windows open over the scene, and the markup
 * messages that open them. The top window gets each key first; with none open the key goes back
 * to the scene.
 * Messages taken from AppContext.messages:
 * <ul>
 * <li>"&lt;menu", "&lt;pmg", "&lt;smg", "&lt;qmsg": a Menu (type 3 list, 2 box, 2 box, 4 box),
 * see fillPanel for the options and the body;</li>
 * <li>"&lt;input": InputScreen2; "&lt;table": GridMenu; "&lt;photo&gt;": PhotoUploader;</li>
 * <li>"&lt;sell": a SellTagHandler, kept as activeHandler, which then takes the "sell..."
 * strings its menus send;</li>
 * <li>"&lt;im...": the private messages (ChatTagHandler);</li>
 * <li>"#chs NAME,TAG|NAME,TAG...": the chat channels; "&lt;chat(chnl:N)(n:NAME)(id:ID)&gt;TEXT": a
 * line of channel N from the player NAME (ID is whom a whisper goes to), each option may be left
 * out; "&lt;chatshow&gt;": opens the channel chat (ChatPanel);</li>
 * <li>"&lt;rule1" / "&lt;rule0": the first-run box's answers, on to the server list / QuitScreen2.</li>
 * </ul>
 */
public final class TextUtil implements Renderable {

   // the open windows (Renderable), the top one last
   public Vector entries = new Vector();
   // a message box (Menu type 2 or 4) waits for its answer: the messages after it wait too
   public boolean busy;
   // reset by each login
   public boolean connected;
   public int state;
   // 0, or 1 while the channel chat is open, 2 while the private messages are
   public int mode;
   public SellTagHandler activeHandler;
   // cleared by the map scene
   public String selection;
   public Vector pendingLines;
   public ChatPanel chat = new ChatPanel();
   public ChatTagHandler im = new ChatTagHandler();

   public final byte processVector(Vector messages) {
      // Once a message box waits with a window open, all later messages wait. Messages not taken
      // here stay in the vector for others.
      for(int i = 0; i < messages.size() && !(busy && entries.size() > 0); ) {
         Object message = messages.elementAt(i);
         // byte[] packets are never taken here.
         if(message instanceof String && this.handle((String)message)) {
            messages.removeElementAt(i);
         } else {
            ++i;
         }
      }

      return 0;
   }

   private boolean handle(String s) {
      if(s.startsWith("<menu") || s.startsWith("<pmg") || s.startsWith("<smg") || s.startsWith("<qmsg")) {
         this.createPanel(s, true);
      } else if(s.startsWith("<input")) {
         (new InputScreen2()).parseSpec(s);
      } else if(s.startsWith("<table")) {
         GridMenu grid = new GridMenu();
         if(grid.parseLayout(s)) {
            entries.addElement(grid);
         }
      } else if(s.startsWith("<sell")) {
         activeHandler = new SellTagHandler();
         activeHandler.openSellMenu(s);
      } else if(s.startsWith("sell")) {
         if(activeHandler != null) {
            activeHandler.handleSellCommand(s);
         }
      } else if(s.startsWith("<im")) {
         im.handleCommand(s);
      } else if(s.startsWith("#chs ")) {
         chat.loadChannels(s.substring(5));
      } else if(s.startsWith("<chatshow")) {
         // the channel list comes with the login
         if(chat.channelNames != null && !entries.contains(chat)) {
            chat.infoBox.maxWidth = AppContext.screenWidth;
            chat.infoBox.wrapText("<" + chat.channelNames[ChatPanel.currentChannel] + ">按7发言,按0换频道", 0, 1000, '1', '1');
            entries.addElement(chat);
            mode = 1;
         }
      } else if(s.startsWith("<chat")) {
         // "<chatshow" is tested first because it also starts with "<chat".
         int end = s.indexOf('>');
         // Options are looked for only before the '>', so "(n:" inside the text is not read as
         // one.
         chat.addMessage(s.substring(end + 1), '9', AppContext.screenWidth, chat.parseChannelId(s), option(s, "(n:", end), option(s, "(id:", end));
      } else if(s.equals("<rule1")) {
         // the server list, whose choice logs in (sendLogin)
         AppContext.loginScene = new LoginScene();
         AppContext.currentScene = AppContext.loginScene;
      } else if(s.equals("<rule0")) {
         new QuitScreen2();
      } else if(s.equals("<photo>")) {
         (new PhotoUploader()).startCamera();
      } else {
         return false;
      }

      return true;
   }

   private static String option(String s, String name, int end) {
      int pos = s.indexOf(name);
      // "<chat(n:ab)>hi" with "(n:" gives "ab"; an option after the '>' gives null.
      return pos < 0 || pos > end ? null : s.substring(pos + name.length(), s.indexOf(')', pos));
   }

   public final int handleKey(int key) {
      // the open channel chat's "按7发言": ChatPanel takes every key, so key 7 speaks from here
      if(key == Canvas.KEY_NUM7 && mode == 1 && entries.size() > 0 && entries.lastElement() == chat) {
         AppContext.enqueueCommand("\u001c7");
         return -1000;
      }

      // From the top window down, each window gets the key the one above passed on; -1000 stops
      // it.
      for(int i = entries.size() - 1; i >= 0 && key != -1000; --i) {
         // A window may close others while it handles the key, so the index is checked again.
         if(i < entries.size()) {
            key = ((Renderable)entries.elementAt(i)).handleKey(key);
         }
      }

      return key;
   }

   public final void draw(Graphics g) {
      // Drawn from the bottom up, so the top window ends up drawn last.
      for(int i = 0; i < entries.size(); ++i) {
         ((Renderable)entries.elementAt(i)).draw(g);
      }

   }

   public final Menu openMenu(String markup, boolean show) {
      return this.createPanel(markup, show);
   }

   /**
    * A Menu from a "&lt;menu", "&lt;pmg", "&lt;smg" or "&lt;qmsg" message, put on top when show is
    * set.
    */
   public final Menu createPanel(String markup, boolean show) {
      // "<menu" gives type 3 and "<qmsg" type 4; "<pmg" and "<smg" give type 2.
      Menu menu = new Menu(markup.startsWith("<menu") ? 3 : markup.startsWith("<qmsg") ? 4 : 2);
      this.fillPanel(menu, markup, show);
      return menu;
   }

   /**
    * Adds a message to a Menu: "&lt;tag(option)...&gt;TITLE\u001dHEADER|[cmd]label|[cmd]label".
    * Options: (x:P) prefix of every command; (g:C) group C, the message is kept on
    * AppContext.commandStack so closing a higher group brings it back; (c:[cmd]L|[cmd]R) the soft
    * keys, or with more than two entries the options a row marked "\u0018" offers; (s) a small
    * list at the side (the options); (nonum) rows without "1." numbers; (i) over the whole screen;
    * (tou:N) the "tou5" background. The header is wrapped to the width ("\u001a" breaks a line),
    * each row is one line; the title (before a "\u001d") is shown under the window. Text with no
    * tag is all header.
    */
   public final void fillPanel(Menu menu, String markup, boolean show) {
      // Text not starting with '<' has no options, and all of it is the body.
      int end = markup.startsWith("<") ? markup.indexOf('>') : -1;
      boolean numbered = true;
      // An option without ')' makes pos 0 and ends the loop.
      for(int pos = markup.indexOf('('); pos > 0 && pos < end; pos = markup.indexOf(')', pos) + 1) {
         if(markup.startsWith("(x:", pos)) {
            menu.prefix = markup.substring(pos + 3, markup.indexOf(')', pos));
         } else if(markup.startsWith("(g:", pos)) {
            menu.groupChar = markup.charAt(pos + 3);
            AppContext.pushByPriority(markup, menu.groupChar);
         } else if(markup.startsWith("(c:", pos)) {
            Vector keys = new Vector();
            AppContext.instance.initTokenizer(markup.substring(pos + 3, markup.indexOf(')', pos)), 0, "|");
            String key;
            while((key = AppContext.instance.nextToken()) != null) {
               keys.addElement(key);
            }

            // Up to two entries are the soft keys; more become the options list.
            if(keys.size() > 2) {
               menu.menuOptions = new String[keys.size()];
               keys.copyInto(menu.menuOptions);
            } else {
               // A single entry sets only the left key.
               menu.softKeys = SoftKeys.create((String)keys.elementAt(0), keys.size() > 1 ? (String)keys.elementAt(1) : null);
            }
         } else if(markup.startsWith("(s)", pos)) {
            menu.menuType = 31;
         } else if(markup.startsWith("(nonum)", pos)) {
            numbered = false;
         } else if(markup.startsWith("(i)", pos)) {
            menu.backgroundType = -1;
         } else if(markup.startsWith("(tou:", pos)) {
            menu.backgroundType = -3;
         }
      }

      String body = markup.substring(end + 1);
      int bar = body.indexOf('\u001d');
      if(bar >= 0) {
         // An empty title before the mark leaves the title as it was.
         if(bar > 0) {
            menu.title = body.substring(0, bar);
         }

         body = body.substring(bar + 1);
      }

      bar = body.indexOf('|');
      // With no '|' everything is header and there are no rows.
      String header = bar < 0 ? body : body.substring(0, bar);
      if(header.length() > 0) {
         menu.appendText(header, '9', menu.itemWidth);
      }

      if(menu.menuType == 3 || menu.menuType == 31) {
         // Lists count their header lines, so rows are told apart from the text above them.
         menu.headerCount = menu.items.size();
      }

      // "H|[a]x|[b]y" gives header H and rows "1.x" (item a) and "2.y" (item b).
      for(int number = 1; bar >= 0; ++number) {
         int next = body.indexOf('|', bar + 1);
         String row = next < 0 ? body.substring(bar + 1) : body.substring(bar + 1, next);
         // A row with no [cmd] gets item id "".
         int close = row.startsWith("[") ? row.indexOf(']') : -1;
         RichText line = new RichText();
         line.itemId = close < 0 ? "" : row.substring(1, close);
         row = row.substring(close + 1);
         if(numbered) {
            row = number + "." + row;
         }

         line.wrapText(row, 0, 1000, '9', '9');
         menu.totalHeight += line.lineHeight;
         menu.items.addElement(line);
         bar = next;
      }

      this.layout(menu);
      if(show) {
         // A Menu filled again is not put on the stack a second time.
         if(!entries.contains(menu)) {
            entries.addElement(menu);
         }

         // Only the boxes (types 2 and 4) hold back later messages.
         if(menu.menuType == 2 || menu.menuType == 4) {
            busy = true;
         }
      }

   }

   // Places the window: over the whole screen, at the side (the options list) or centred, above
   // the 22-pixel soft-key bar.
   private void layout(Menu menu) {
      int height = menu.totalHeight;
      // The height is capped to the screen less 34 pixels.
      if(height > AppContext.screenHeight - 34) {
         height = AppContext.screenHeight - 34;
      }

      if(menu.backgroundType == -1) {
         menu.top = 8;
         menu.bottom = AppContext.screenHeight - 26;
      } else if(menu.menuType == 31) {
         int width = 0;
         for(int i = 0; i < menu.items.size(); ++i) {
            width = Math.max(width, ((RichText)menu.items.elementAt(i)).lineWidth + 4);
         }

         menu.itemWidth = Math.min(width, AppContext.screenWidth - 20);
         // The side list is aligned to the right with a 10-pixel margin.
         menu.left = AppContext.screenWidth - 10 - menu.itemWidth;
         menu.bottom = AppContext.screenHeight - 26;
         menu.top = menu.bottom - height;
      } else {
         // Centred in the space above the 22-pixel bar.
         menu.top = (AppContext.screenHeight - 22 - height) / 2;
         menu.bottom = menu.top + height;
      }

      // A left of 0 is taken to mean not yet set.
      if(menu.left == 0) {
         menu.left = 10;
      }

      menu.frameStyle = (byte)(menu.softKeys != null ? 2 : 1);
   }

   /** A message box that a story step shows; the map scene closes it when the step ends. */
   public final void addPanelText(String markup) {
      this.createPanel(markup, true);
   }

   /** Story text with no box tag: shown until the map scene closes it (type 6, no keys). */
   public final void addText(String text) {
      // Type 6 never sets busy, so later messages go on being handled.
      this.fillPanel(new Menu(6), text, true);
   }
}
