/*
 * Builds a MIDP input dialog from a spec string and sends what the user types as a command through
 * AppContext.enqueueCommand; the canvas itself is an emoticon picker. parseSpec reads
 * parenthesized option groups up to the first '>', then shows either a Form of labeled TextFields
 * or a single TextBox, with its commands. On OK, commandAction sanitizes and joins the input and
 * queues it. On the emoticon command it shows this canvas, whose number keys append a {name} from
 * AppContext.itemNames and return to the dialog. Key events reach the ___key methods' logic
 * through SafeKeyPresser threads.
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

public final class InputScreen2 extends Canvas implements CommandListener, PublicKeys{
	/**
	 * Recreated by every parseSpec call; in TextBox mode their sizes and constraints are set but
	 * only the box is shown.
	 */
	public TextField[] fields;
	public Displayable displayable;
	public boolean useTextBox;
	public String prefix = "";
	public boolean numeric = false;
	/**
	 * Kept so a rejected numeric entry can rebuild the dialog from the same spec.
	 */
	public String rawSpec;
	public boolean emojiEnabled;

	/**
	 * Emoticon page, 0 or 1, with nine names per page.
	 */
	public int page;

	static {
		CalraRel.classLoaded("cj");
	}

	/**
	 * Layout: six leading characters, an optional field-count digit from 1 to 8, groups such as
	 * (x:prefix), (t:title), (@), (num-1), (phone), (box) or (32-1), a '>', then the labels.
	 */
	public final void parseSpec(String spec) {
		//분석
		this.rawSpec = spec;
		int totFields = 1;
		int pos = 6;
		int specEnd = spec.indexOf('>');
		if (spec.charAt(pos) > '0' && spec.charAt(pos) < '9') {//숫자
			pos++;
			totFields = spec.charAt(pos-1) - '0';
		}
		fields = new TextField[totFields];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = new TextField("", "", 500, TextField.ANY);
		}
		String title = "";
		String tail = null;
		numeric = false;
		boolean phone = false;
		// Holds the last size group and becomes the TextBox capacity; it stays 32 when there is
		// none.
		int maxSize = 32;
		// Each pass jumps past the next ')'; when none is left, indexOf gives -1, pos becomes 0,
		// and the loop ends.
		for (; pos > 0 && pos < specEnd; pos = spec.indexOf(')', pos)+1) {
			if (spec.startsWith("(x:", pos))
					prefix = spec.substring(pos+3, spec.indexOf(')', pos));
			else if (spec.startsWith("(t:", pos))
					title = spec.substring(pos+3, spec.indexOf(')', pos));
			else if (spec.startsWith("(@)", pos)) {
				emojiEnabled = true;
			} else if (spec.startsWith("(num", pos)) {//numeric
				// A trailing -k picks field k, else field 0: (num-1) makes field 1 numeric.
				fields[parseFieldIndex(spec, pos)].setConstraints(TextField.NUMERIC);
				numeric = true;
			} else if (spec.startsWith("(phone", pos)) {
				fields[parseFieldIndex(spec, pos)].setConstraints(TextField.PHONENUMBER);
				phone = true;
			} else if (spec.startsWith("(box)", pos)) {
				useTextBox = true;
			} else if (spec.startsWith("(", pos)) {
				int sizeEnd;
				// A '-' beyond the group's ')' belongs to a later group or the labels, so the
				// group's ')' ends the number instead.
				if ((sizeEnd = spec.indexOf('-', pos)) < 0 || sizeEnd > spec.indexOf(')', pos))
					sizeEnd = spec.indexOf(')', pos);
				// (12-1) limits field 1 to 12 characters; (20) limits field 0 to 20.
				int size = Integer.parseInt(spec.substring(pos+1, sizeEnd));
				fields[parseFieldIndex(spec, pos)].setMaxSize(size);
				maxSize = size;
			}
		}
		
		if (!useTextBox) {
			// Text after a 0x1F character past the '>' is kept out of the labels and appended to
			// the form as a plain string.
			int idx = spec.indexOf('\u001f', specEnd);
			if (idx > 0) {
				tail = spec.substring(idx+1);
				spec = spec.substring(0,idx);
			}
			// Labels are 0x1E-separated tokens after the '>', and a 0x1D inside a token splits
			// label from preset text; tokens beyond the field count are ignored.
			AppContext.instance.initTokenizer(spec, specEnd+1, "\u001E");
			String s;
			int lblEndIdx;
			int fieldIdx = 0;
			while ((s = AppContext.instance.nextToken()) != null) {
				if ((lblEndIdx = s.indexOf('\u001d')) > 0) {
					fields[fieldIdx].setLabel(s.substring(0, lblEndIdx));
					int constr = fields[fieldIdx].getConstraints();
					// Constraints are lifted while the preset text goes in, because MIDP setString
					// rejects text that breaks a NUMERIC or PHONENUMBER constraint.
					fields[fieldIdx].setConstraints(TextField.ANY);
					fields[fieldIdx].setString(s.substring(lblEndIdx+1));
					fields[fieldIdx].setConstraints(constr);
				} else {
					fields[fieldIdx].setLabel(s);
				}
				if (++fieldIdx == fields.length) break;
			}
			Form form = new Form(title);
			for (int i = 0; i < fields.length; i++) {
				form.append(fields[i]);
			}
			if (tail != null) {
				form.append(tail);
			}
			displayable = form;
		} else {//textbox
			TextBox box = new TextBox(title, "", maxSize, TextField.ANY);
			// Phone wins over numeric when both groups appear.
			if (phone)
				box.setConstraints(TextField.PHONENUMBER);
			else if (numeric)
				box.setConstraints(TextField.NUMERIC);
			// In box mode everything after '>' is one token: the title before 0x1D, the preset
			// text after it.
			String text = spec.substring(specEnd+1);
			int lblEndIdx;
			if ((lblEndIdx = text.indexOf('\u001d')) > 0) {
				box.setTitle(text.substring(0, lblEndIdx));
				box.setString(text.substring(lblEndIdx+1));
			} else {
				box.setTitle(text);
			}
			displayable = box;
		}
		displayable.addCommand(new Command("确定", Command.OK, 1));
		if (emojiEnabled)
			displayable.addCommand(new Command("表情", Command.BACK, 2));
		displayable.setCommandListener(this);
		AppContext.showDisplayable(displayable);
	}
	/**
	 * Looks only at the two characters before the group's ')', so just single digits count:
	 * "(num-3)" gives 3, "(num)" gives 0 and "(40-12)" gives 0.
	 */
	private static int parseFieldIndex(String spec, int pos) {
		int idx = spec.indexOf(')', pos) - 1;
		if (spec.charAt(idx) >= '0' && spec.charAt(idx) <= '9' && spec.charAt(idx-1) == '-')
			return spec.charAt(idx) - '0';
		else
			return 0;
	}

	public final void commandAction(Command cmd, Displayable from) {
		// The minimize command is handled first, whichever screen sent it.
		if (cmd == FakeDisplay.cmdMINIMIZE) {
			CalraRel.midletMinimized();
			return;
		}
		if (from == this.displayable) {
			if ("确定".equals(cmd.getLabel())) {//OK pressed
				// The main screen comes back first, so it is shown even when nothing is sent.
				AppContext.showDisplayable(AppContext.instance);
				String resultBuffer;
				if (useTextBox) {
					TextBox box = (TextBox)displayable;
					resultBuffer = sanitize(box.getString());
				} else {
					// Fields are joined with 0x1E, the separator their labels also use.
					resultBuffer = sanitize(fields[0].getString());
					for (int i = 1; i < fields.length; i++) {
						resultBuffer += ("\u001e" + sanitize(fields[i].getString()));
					}
				}

				// Empty input under a prefix starting with "chatfb" sends nothing; every other
				// case goes on.
				if (!"".equals(resultBuffer) || !prefix.startsWith("chatfb")) {//施行
					// A numeric entry not starting with a digit, such as "-5", reopens the dialog
					// from rawSpec instead of being sent.
					if (numeric && resultBuffer.length() > 0 && (resultBuffer.charAt(0) < '0' || resultBuffer.charAt(0) > '9')) {
						parseSpec(rawSpec);
					} else {
						String resultCmd = prefix + resultBuffer;
						// With prefix and input both empty, "?" is queued instead.
						if ("".equals(resultCmd)) {
							AppContext.enqueueCommand("?");
						} else {
							AppContext.enqueueCommand(resultCmd);
						}
					}
				}
			} else if ("表情".equals(cmd.getLabel())) {
				// Shows the picker canvas, whose number keys insert into the text.
				AppContext.showDisplayable(this);
				repaint();
			}
		}
	}
	private static String sanitize(String s) {//strips control characters and unmatched braces; unknown {codes} become {:-D}
		StringBuffer str = new StringBuffer(s);
		Vector openstack = new Vector();
		for (int pos = 0; pos < str.length(); pos++) {
			if (str.charAt(pos) == '\n' || str.charAt(pos) == '\r' || str.charAt(pos) < ' ')
				str.deleteCharAt(pos--);
			else if (str.charAt(pos) == '{')
				openstack.addElement(new Integer(pos));
			else if (str.charAt(pos) == '}') {
				if (openstack.size() != 0) {
					int opnIdx = ((Integer)openstack.lastElement()).intValue();
					openstack.removeElementAt(openstack.size()-1);
					// The text between the braces must equal an itemNames entry exactly.
					String mark = str.toString().substring(opnIdx+1, pos);
					boolean contains = false;//대괄호정확도검사
					for (int i = 0; i < AppContext.itemNames.length; i++) {
						if (mark.equals(AppContext.itemNames[i])) {
							contains = true;
							break;
						}
					}
					if (contains == false) {
						// "a{zz}b" with zz unknown becomes "a{:-D}b", and pos moves to the new '}'
						// at 5, so scanning resumes at 'b'. Indices still stacked are below opnIdx
						// and stay valid.
						str.delete(opnIdx,pos+1);
						str.insert(opnIdx, "{:-D}");
						pos = opnIdx + 4;
					}
				} else {
					str.deleteCharAt(pos--);
				}
			}
		}
		while (openstack.size() > 0) {//잘리기때문에 마지막에 추가된거부터 지운다
			// "{a{" loses index 2 and then index 0, leaving "a".
			str.deleteCharAt(((Integer)openstack.lastElement()).intValue());
			openstack.removeElementAt(openstack.size()-1);
		}
		return str.toString();
	}

	/**
	 * Draws a 100-pixel-wide box, at most 100 high, centered, with a black title strip, a 3x3 grid
	 * of digits and icons, and small icons 0 and 1 in the bottom corners.
	 */
	public final void paint(Graphics g) {
		int height = 100 > getHeight() ? getHeight() : 100;
		// Splits what is left after two font heights into three rows: height 100 and font 14 give
		// 24.
		int linespacing = (height - 2*AppContext.fontHeight) / 3;
		int px = (getWidth() - 100) / 2, py = (getHeight() - height) / 2;
		g.setColor(0xffffff);
		g.fillRect(px, py, 100, height);
		g.setColor(0);
		g.drawRect(px, py, 100-1, height-1);
		g.fillRect(px+2, py+2, 100-4, AppContext.fontHeight+3);
		g.setColor(0xffffff);
		g.drawString("按数字键选择", getWidth()/2, py+2, Graphics.TOP|Graphics.HCENTER);

		g.setColor(0);
		int y = py + 7 + AppContext.fontHeight;
		for (int row = 0; row < 3; row++) {
			int x = px+2;
			for (int i = 0; i < 3; i++) {
				// Each cell is 33 pixels wide: 10 for the digit and 23 for the icon.
				g.setClip(x,y,11+11+11, linespacing);
				g.drawString(String.valueOf(row*3+i+1), x, y, Graphics.LEFT|Graphics.TOP);
				x += 10;
				// page*9 + row*3 + i indexes the emoticon list: page 1, key 5 gives 13.
				AppContext.instance.drawIcon(g, x, y, page*9 + row * 3 + i);
				x += 23;

			}
			y += linespacing;
		}
		
		AppContext.instance.drawSmallIcon(g, px+2,py+height-11, 0);
		AppContext.instance.drawSmallIcon(g, px+87,py+height-11, 1);
	}
	/**
	 * Each press, repeat and release is handed to a SafeKeyPresser on a new thread, tagged 0, 1 or
	 * 2.
	 */
	protected void keyPressed(int keyCode) {
		(new Thread (new SafeKeyPresser(this, keyCode, 0))).start();
	}
	protected void keyRepeated(int keyCode) {
		(new Thread (new SafeKeyPresser(this, keyCode, 1))).start();
	}
	protected void keyReleased(int keyCode) {
		(new Thread (new SafeKeyPresser(this, keyCode, 2))).start();
	}
	public void ___keyPressed(int keyCode) {
		// CalraRel gets the key first; when it returns true the picker does nothing more.
		if (CalraRel.keyPressed(this,keyCode)) return;
		// Key 3 on page 1 picks itemNames[2 + 9], index 11.
		if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
			// Picked emoticons go into the shown text box, else always into field 0, even on
			// multi-field forms.
			String newstr = (useTextBox ? ((TextBox)displayable).getString() : fields[0].getString()) + "{" + AppContext.itemNames[keyCode - Canvas.KEY_NUM1 + page*9] + "}";
			// Insertion that would exceed the max size is dropped silently, but the input
			// is still shown again.
			if (useTextBox && newstr.length() <= ((TextBox)displayable).getMaxSize())
				((TextBox)displayable).setString(newstr);
			else if (!useTextBox && newstr.length() <= fields[0].getMaxSize())
				fields[0].setString(newstr);
			AppContext.showDisplayable(displayable);
			return;
		}
		// Soft keys return to the input without inserting anything.
		if (keyCode == -6 || keyCode == -7) {
			AppContext.showDisplayable(displayable);
			return;
		}
		if (keyCode == -3 || keyCode == Canvas.KEY_NUM4 || keyCode == -4 || keyCode == Canvas.KEY_NUM6
			|| keyCode == -2 || keyCode == -5) {//switch emoticon page
				// Toggles between pages 0 and 1.
				page = 1 - page;
				repaint();
		}
	}
	public void ___keyRepeated(int keyCode) {
		// Repeats and releases are only offered to CalraRel; the picker ignores them.
		if (CalraRel.keyRepeated(this,keyCode)) return;
	}
	public void ___keyReleased(int keyCode) {
		if (CalraRel.keyReleased(this,keyCode)) return;
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("cj");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
