/*
 * Builds and runs a text-entry screen from a compact spec string. build parses the field count and
 * the parenthesized options before '>', then shows either a Form of TextFields or a single
 * TextBox. commandAction gathers the entered text, cleans it with stripUnknownTags, puts prefix in
 * front of it and sends it through AppController. The canvas itself is a 3x3 tag picker over two
 * pages: paint draws it, number keys append the chosen tag to the input, and other keys flip
 * pageIndex or go back. The command and key handlers read fields, displayable, useTextBox, numeric
 * and spec as set by build, so build must run first.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import misc.SafeKeyPresser;

import calrarel.FakeDisplay;
import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

public final class InputScreen extends Canvas implements CommandListener, PublicKeys {
  // Text input
  public String prefix;
  public Displayable displayable;
  /**
   * One TextField per counted field; in TextBox mode they are still built and sized but never
   * shown.
   */
  public TextField[] fields;
  public boolean emoticonEnabled, useTextBox;
  /**
   * Selects which nine key labels the grid shows: page p covers keyLabels p*9 to p*9+8.
   */
  public int pageIndex; // 0 or 1
  public String spec;
  public boolean numeric = false;

  public InputScreen() {
    prefix = "";
  }

  public final void build(String spec) {
    this.spec = spec;
    int count, i;
    // When character 6 of spec is a digit from 1 to 8, it gives the field count and options start
    // at 7; otherwise there is one field and options start at 6. For example, a '3' at index 6
    // builds three fields.
    char c = spec.charAt(6);
    i = 7;
    if ((c > '0') && (c < '9')) count = c - '0';
    else {
      count = 1;
      i = 6;
    }
    fields = new TextField[count];
    for (int i2 = 0; i2 < fields.length; i2++) {
      // Every field starts with room for 500 characters and no constraints; size and constraint
      // groups then narrow them.
      fields[i2] = new TextField("", "", 500, TextField.ANY);
    }
    String title = "";
    // numeric is reset on each build because commandAction may call build again with the same
    // spec.
    numeric = false;
    boolean usePhonePad = false;
    int maxInputLength = 32;

    int specEnd = spec.indexOf('>');

    // Each pass jumps to just past the next ')'. If there is none, indexOf gives -1, i becomes 0
    // and the loop ends.
    while ((i > 0) && i < specEnd) {
      if (spec.startsWith("(x:", i)) {
        // (x:...) sets prefix, the text later put before the sent input.
        prefix = spec.substring(i + 3, spec.indexOf(')', i));
      } else if (spec.startsWith("(t:", i)) {
        title = spec.substring(i + 3, spec.indexOf(')', i));
      } else if (spec.startsWith("(@)", i)) {
        emoticonEnabled = true;
      } else if (spec.startsWith("(num", i)) {
        // A '-N' suffix, as in "(num-1)", picks the field; without one the first field gets it.
        fields[fieldIndex(spec, i)].setConstraints(TextField.NUMERIC);
        numeric = true;
      } else if (spec.startsWith("(phone", i)) {
        fields[fieldIndex(spec, i)].setConstraints(TextField.PHONENUMBER);
        usePhonePad = true;
      } else if (spec.startsWith("(box)", i)) {
        useTextBox = true;
      } else if (spec.startsWith("(", i)) {
        // A size group such as "(40-1)" ends at '-', or at ')' when no '-' comes before its ')'.
        // For "(40-1)" the size is 40 and it applies to field 1.
        int j = spec.indexOf('-', i);
        if ((j < 0) || (j > spec.indexOf(')', i))) j = spec.indexOf(')', i);
        int size = Integer.parseInt(spec.substring(i + 1, j));
        fields[fieldIndex(spec, i)].setMaxSize(size);
        // Only the last size group sets the TextBox length when useTextBox is set.
        maxInputLength = size;
      }
      i = spec.indexOf(')', i) + 1;
    }

    if (!useTextBox) {
      String str = null;
      // Text after char 31, past the '>', is cut from spec and shown as plain text below the
      // fields.
      int tailIndex = spec.indexOf((char) 31, specEnd);
      if (tailIndex > 0) {
        str = spec.substring(tailIndex + 1);
        spec = spec.substring(0, tailIndex);
      }
      // The part after '>' is split on char 30 into one token per field; each token is a label,
      // optionally followed by char 29 and a preset value. Tokens beyond the field count are
      // ignored.
      AppController.menuPanel.split(spec, specEnd + 1, "\u001e");
      String token;
      int i2 = 0;
      while ((token = AppController.menuPanel.nextToken()) != null) {
        int labelEnd = token.indexOf((char) 29);
        if (labelEnd > 0) {
          fields[i2].setLabel(token.substring(0, labelEnd));
          int constraints = fields[i2].getConstraints();
          // Constraints are cleared while the preset text is set, since a TextField rejects text
          // that breaks its constraints, and are restored afterwards.
          fields[i2].setConstraints(TextField.ANY);
          fields[i2].setString(token.substring(labelEnd + 1));
          fields[i2].setConstraints(constraints);
        } else {
          fields[i2].setLabel(token);
        }
        i2++;
        if (i2 == fields.length) break;
      }
      Form form = new Form(title);
      for (i2 = 0; i2 < fields.length; i2++) {
        form.append(fields[i2]);
      }
      if (str != null) {
        form.append(str);
      }
      displayable = form;
    } else {
      // The TextBox gets the last size group's length, default 32; phone constraints take
      // precedence over numeric ones.
      TextBox box = new TextBox(title, "", maxInputLength, TextField.ANY);
      if (usePhonePad) {
        box.setConstraints(TextField.PHONENUMBER);
      } else if (numeric) {
        box.setConstraints(TextField.NUMERIC);
      }
      // Everything after '>' is taken as the title, with an optional char 29 followed by preset
      // text.
      String str = spec.substring(specEnd + 1);
      int labelEnd = str.indexOf((char) 29);
      if (labelEnd > 0) {
        box.setTitle(str.substring(0, labelEnd));
        box.setString(str.substring(labelEnd + 1));
      } else {
        box.setTitle(str);
      }
      displayable = box;
    }

    // commandAction matches both commands by their labels, so the labels here and there must stay
    // equal.
    displayable.addCommand(new Command("确定", Command.OK, 1));
    if (emoticonEnabled) {
      displayable.addCommand(new Command("表情", Command.BACK, 2));
    }
    displayable.setCommandListener(this);
    AppController.showScreen(displayable);
  }

  // Field number from a "-N" suffix right before ')', else the first field
  private static int fieldIndex(String spec, int i) {
    i = spec.indexOf(')', i) - 1;
    int f = spec.charAt(i);
    if ((f >= '0') && (f <= '9') && (spec.charAt(i - 1) == '-')) {
      return spec.charAt(i) - '0';
    }
    return 0;
  }

  /**
   * Besides the minimize command, which works from any screen, only commands from the screen built
   * last are handled.
   */
  public final void commandAction(Command c, Displayable displayable) {
    if (c == FakeDisplay.cmdMINIMIZE) {
      CalraRel.midletMinimized();
      return;
    }
    if (displayable == this.displayable) {
      if ("确定".equals(c.getLabel())) {
        AppController.showScreen(AppController.menuPanel);
        String text;
        if (useTextBox) text = stripUnknownTags(((TextBox) this.displayable).getString());
        else {
          text = stripUnknownTags(fields[0].getString());
          for (int i = 1; i < fields.length; i++) {
            text += "\u001e" + stripUnknownTags(fields[i].getString());
          }
        }

        // An empty entry is dropped when prefix starts with chatfb.
        if ("".equals(text) && (prefix.startsWith("chatfb"))) return;
        // When a numeric constraint was set, input whose first character is not a digit rebuilds
        // the same screen instead of sending.
        if (numeric && (text.length() > 0)) {
          if ((text.charAt(0) < '0') || (text.charAt(0) > '9')) {
            build(this.spec);
            return;
          }
        }
        text = prefix + text;
        // With both prefix and input empty, "?" is sent instead of an empty message.
        if ("".equals(text)) {
          AppController.sendMessage("?");
        } else {
          AppController.sendMessage(text);
        }
      } else if ("表情".equals(c.getLabel())) {
        // The second command shows this canvas, the tag picker, in front of the input screen.
        AppController.showScreen(this);
        repaint();
      }
    }
  }

  /**
   * Removes control characters and unmatched braces, and replaces any {...} group whose content is
   * not in AppController.keyLabels with "{:-D}". Positions of open braces are kept on a stack, so
   * nested groups close innermost first. For example, "a{zz}b\n" with zz unknown becomes
   * "a{:-D}b".
   */
  private static String stripUnknownTags(String text) {
    StringBuffer sb = new StringBuffer(text);
    Vector indexes = new Vector();
    for (int i = 0; i < sb.length(); i++) {
      // Every character below 32, newlines included, is deleted; i is stepped back so the next
      // character is not skipped.
      if ((sb.charAt(i) == '\n') || (sb.charAt(i) == '\r') || (sb.charAt(i) < 32)) {
        sb.deleteCharAt(i--);
        continue;
      }
      if (sb.charAt(i) == '{') {
        indexes.addElement(new Integer(i));
      } else if (sb.charAt(i) == '}') {
        if (indexes.size() == 0) {
          sb.deleteCharAt(i--);
          continue;
        }
        int start = ((Integer) indexes.lastElement()).intValue();
        indexes.removeElementAt(indexes.size() - 1);
        String item = sb.toString().substring(start + 1, i);
        boolean isKnown = false;
        for (int m = 0; m < AppController.keyLabels.length; m++) {
          if (item.equals(AppController.keyLabels[m])) {
            isKnown = true;
            break;
          }
        }
        if (!isKnown) {
          sb.delete(start, i + 1);
          sb.insert(start, "{:-D}");
          // i lands on the replacement's closing brace, so the loop resumes just past it.
          i = start + 4;
        }
      }
    }
    // Leftover '{' characters are removed from the last one back, so the stored positions of
    // earlier ones stay valid.
    while (indexes.size() > 0) {
      sb.deleteCharAt(((Integer) indexes.lastElement()).intValue());
      indexes.removeElementAt(indexes.size() - 1);
    }
    return sb.toString();
  }

  /**
   * Draws a centred box at most 100 pixels square, with a title bar and a 3x3 grid. Each grid row
   * is dh high: with rowHeight 14, dh is (100 - 28) / 3 = 24. Cells are 33 pixels wide, with the
   * number at the left and the key drawn 10 pixels in.
   */
  public final void paint(Graphics g) {
    int height = 100, width = 100;
    if (height > getHeight()) height = getHeight();
    int dh = (height - 2 * AppController.rowHeight) / 3;
    int fy, fx;
    fx = (getWidth() - width) / 2;
    fy = (getHeight() - height) / 2;
    g.setColor(0xFFFFFF);
    g.fillRect(fx, fy, width, height);
    g.setColor(0);
    g.drawRect(fx, fy, width - 1, height - 1);

    g.fillRect(fx + 2, fy + 2, width - 4, AppController.rowHeight + 3);
    g.setColor(0xFFFFFF);
    g.drawString("按数字键选择", getWidth() / 2, fy + 2, g.TOP | g.HCENTER);

    g.setColor(0);
    fy += AppController.rowHeight + 7;
    for (int i = 0; i < 3; i++) {
      fx += 2;
      for (int j = 0; j < 3; j++) {
        g.setClip(fx, fy, 33, dh);
        g.drawString(String.valueOf(i * 3 + j + 1), fx, fy, g.LEFT | g.TOP);
        fx += 10;
        // Cell k of page p shows key label p * 9 + k, matching the index ___keyPressed uses.
        AppController.menuPanel.drawKey(g, fx, fy, pageIndex * 9 + i * 3 + j);
        fx += 23;
      }
      fy += dh;
      fx = (getWidth() - width) / 2;
    }
    // Soft key labels sit 11 pixels above the box's bottom edge, near its left and right sides.
    AppController.menuPanel.drawSoftKey(g, fx + 2, (getHeight() - height) / 2 + height - 11, 0);
    AppController.menuPanel.drawSoftKey(g, fx + 87, (getHeight() - height) / 2 + height - 11, 1);
  }

  protected void keyPressed(int key) {
    // Each key event is handed to a new thread through SafeKeyPresser, with a code for the event
    // kind: 0 pressed, 1 repeated, 2 released.
    new Thread(new SafeKeyPresser(this, key, 0)).start();
  }

  public void ___keyPressed(int key) {
    // CalraRel may consume the key first. Keys 1 to 9 pick label key - KEY_NUM1 + pageIndex * 9,
    // so KEY_NUM3 on page 1 gives 11; keys -6 and -7 return to the input screen; the other listed
    // keys flip the page.
    if (CalraRel.keyPressed(this, key)) return;
    if ((key >= Canvas.KEY_NUM1) && (key <= Canvas.KEY_NUM9)) {
      // The chosen emoticon tag is appended to the shown text box, else to the first field only,
      // and only while the text fits within its maximum size.
      String text = (useTextBox ? ((TextBox) displayable).getString() : fields[0].getString()) + "{"
          + AppController.keyLabels[key - Canvas.KEY_NUM1 + pageIndex * 9] + "}";
      if (useTextBox && text.length() <= ((TextBox) displayable).getMaxSize()) ((TextBox) displayable).setString(text);
      else if (!useTextBox && text.length() <= fields[0].getMaxSize()) fields[0].setString(text);
      AppController.showScreen(displayable);
    } else if ((key == -6) || (key == -7)) {
      AppController.showScreen(displayable);
    } else if ((key == -3) || (key == Canvas.KEY_NUM4) || (key == -4) || (key == Canvas.KEY_NUM6)
        || (key == -2) || (key == -5)) {
      pageIndex = 1 - pageIndex;
      repaint();
    }
  }

  protected void keyRepeated(int key) {
    new Thread(new SafeKeyPresser(this, key, 1)).start();
  }

  public void ___keyRepeated(int key) {
    if (CalraRel.keyRepeated(this, key)) return;
  }

  protected void keyReleased(int key) {
    new Thread(new SafeKeyPresser(this, key, 2)).start();
  }

  public void ___keyReleased(int key) {
    if (CalraRel.keyReleased(this, key)) return;
  }


  public static void staticSuperCleaningRoutine() {
  }

  static {
    // Reports the class to CalraRel when it is loaded; staticClinitSuperClone repeats the same
    // call on demand.
    CalraRel.classLoaded("O0OOO");
  }

  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("O0OOO");
  }
}
