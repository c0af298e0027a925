/*
 * Runs a small fixed-size game screen: one background thread loads packed resources and stored
 * settings, then repeats a frame loop that feeds key input and the shared inbound message queue to
 * the active screen and the menu, paints both into an off-screen image and copies that image to
 * the display. Outgoing lines go through addMessage, which either answers them locally or queues
 * them and starts a Worker. While a Worker runs, messageTimer drives a progress bar and blocks key
 * input. Settings and map data live in flat vectors of alternating key and value entries. Resource
 * files are unmasked with xorMaskBytes before use.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import misc.SafeKeyPresser;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

/**
 * Main game canvas: draws into an off-screen buffer, runs the game loop and
 * holds the shared settings, resources and message queues.
 */
public final class AppController extends Canvas implements Runnable, PublicKeys {
	/**
	 * Set by the constructor; the static helpers that read resources or tokens reach the canvas
	 * through it.
	 */
	public static AppController instance;
	public static Displayable currentDisplayable;
	public static Font font;
	public static int fontHeight;
	public static Image buffer;
	public static Graphics bufferGraphics;
	public static int screenWidth;
	public static int screenHeight;
	public static int okTextWidth;
	/**
	 * Counted up once per frame by run; key presses are ignored until the first frame has started.
	 */
	public static volatile int frameCount;
	public static FakeMIDlet midlet;
	public static FakeDisplay display;
	public static String proxyInfo;
	public static int loginStep;
	/**
	 * Inbound queue that the game screen and the menu read each frame; addMessage also puts
	 * locally answered lines here.
	 */
	public static Vector messages = new Vector();
	/**
	 * Outgoing lines queued by addMessage; when no Worker can be started, the whole queue is
	 * dropped.
	 */
	public static Vector pending = new Vector();
	/**
	 * Alternating key (String) and data (byte[]) entries ordered from least to most recently used;
	 * saveCache drops the front pair once it holds more than 16 elements.
	 */
	public static Vector mapCache = new Vector();
	/**
	 * Holds -1000 when no key is waiting; any other value is a raw key code that the frame loop
	 * passes to the menu and the game screen.
	 */
	public static volatile int lastKey = 0;
	public static volatile boolean keyHeld;
	/**
	 * Alternating key and value strings, read by getSetting and written by putSetting,
	 * saveSettings and loadSettings.
	 */
	public static Vector settings;
	public static ChatHandler gameScreen;
	public static MenuScreen menu;
	public static String lastMessage = "";
	public static Worker worker;
	public static Random random;
	public static volatile boolean paused;
	public static Stack menuStack;
	public static Vector notices = new Vector();
	/**
	 * Above 0 a progress bar is drawn and keys are blocked; 1 to 200 loops the bar, while 201 and
	 * above fill it once and hold. Any value of 0 or more blocks keys.
	 */
	public static int messageTimer = -1;
	public static Hashtable imageCache;
	/**
	 * Reset to 0 each frame; a nonzero result from the game screen's message processing keeps the
	 * key and the messages away from the menu for that frame.
	 */
	public byte hitResult;
	public Vector sprites;
	public static String[] menuLabels;
	public static String[] itemLabels;
	public static String[] iconNames;
	/**
	 * Login status text is drawn under the progress bar only while this is above 1; run may
	 * replace it with the stored "setting" value.
	 */
	public static int settingLevel = 2;
	public static boolean awaitingMap;
	public static byte labelMode;
	public static boolean autoMode;
	/**
	 * Key and data that the next saveCache call stores in mapCache; both are cleared once it has
	 * run.
	 */
	public static String pendingKey;
	public static byte[] pendingValue;
	public static volatile long seed = 1L;
	public static String[] hostNames;
	public static String[] skinNames;
	public static boolean inStory;
	public static int currentIndex = 0;
	public static int loginTimeout;
	public static String extraArgs;
	public static String version;
	public static LoginMenu loginMenu;
	/**
	 * Tokenizer state for setTokens, nextToken and nextInt; a single cursor per instance, so one
	 * token pass must finish before another starts.
	 */
	private String tokenText;
	private int tokenPos;
	private String tokenDelim;

	/**
	 * The logical screen is fixed at 128x160, whatever the real canvas size, and paint copies the
	 * buffer at the top-left corner. The loop thread starts last because run reads the font, the
	 * buffer and the vectors set up above it.
	 */
	public AppController(FakeMIDlet aMidlet, FakeDisplay aDisplay) {
		setFullScreenMode(true);
		midlet = aMidlet;
		display = aDisplay;
		instance = this;
		currentDisplayable = this;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHeight = font.getHeight();
		screenWidth = 128;
		screenHeight = 160;
		okTextWidth = font.stringWidth("确定");
		buffer = Image.createImage(screenWidth, screenHeight);
		bufferGraphics = buffer.getGraphics();
		bufferGraphics.setFont(font);
		imageCache = new Hashtable();
		pending = new Vector();
		settings = new Vector();
		menuStack = new Stack();
		random = new Random();
		sprites = new Vector();
		lastKey = -1000;
		labelMode = 3;
		new Thread(this).start();
	}

	/**
	 * Keys 2, 4, 5, 6 and 8 always act as up, left, fire, right and down; any other code goes to
	 * getGameAction. For example, KEY_NUM4 gives LEFT.
	 */
	public static int mapKeyCode(int keyCode) {
		try {
			switch (keyCode) {
			default:
				return instance.getGameAction(keyCode);
			case Canvas.KEY_NUM2:
				return Canvas.UP;
			case Canvas.KEY_NUM4:
				return Canvas.LEFT;
			case Canvas.KEY_NUM5:
				return Canvas.FIRE;
			case Canvas.KEY_NUM6:
				return Canvas.RIGHT;
			case Canvas.KEY_NUM8:
				return Canvas.DOWN;
			}
		} catch (Exception e) {
			// getGameAction throws for a code it does not know, and such a code is reported as -1.
			return -1;
		}
	}

	public final void paint(Graphics graphics) {
		if (buffer != null) {
			graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Every press starts a new thread running SafeKeyPresser with mode 0; mode 1 is used for
	 * repeats and mode 2 for releases.
	 */
	protected void keyPressed(int keyCode) {
		new Thread(new SafeKeyPresser(this, keyCode, 0)).start();
	}

	protected void keyReleased(int keyCode) {
		new Thread(new SafeKeyPresser(this, keyCode, 2)).start();
	}

	public static void setDisplayable(Displayable disp) {
		display.setCurrent(disp);
		currentDisplayable = disp;
	}

	/**
	 * Writes all settings as UTF-8 "key:value" lines into record 1 of store "kop"; settings
	 * ["usr","a","pwd","b"] become "usr:a\npwd:b\n". Returns false on any exception, and the store
	 * is closed either way.
	 */
	public static boolean saveSettings() {
		RecordStore store = null;
		try {
			store = CalraRel.openRecordStore("kop", true, "O00");
			byte[] data = new byte[0];
			int i;
			// The array grows by one line plus one byte per pair, and that last byte is set to 10,
			// the newline that loadSettings splits on.
			for (i = 0; i < settings.size(); i += 2) {
				String entry = ((String) settings.elementAt(i)) + ":"
						+ ((String) settings.elementAt(i + 1));
				byte[] bytes = entry.getBytes("UTF-8");
				byte[] grown = new byte[data.length + bytes.length + 1];
				System.arraycopy(data, 0, grown, 0, data.length);
				System.arraycopy(bytes, 0, grown, data.length, bytes.length);
				grown[grown.length - 1] = 10;
				data = grown;
			}

			// An empty store gets its first record through addRecord; after that, record 1 is
			// overwritten in place.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception ex) {
			}
		}

		return true;
	}

	/**
	 * Merges record 1 of store "kop" into the current settings, so keys read from storage replace
	 * values with the same key. Any exception stops the read, and the lines merged before it are
	 * kept.
	 */
	public static void loadSettings() {
		RecordStore store = null;
		if (settings == null) {
			settings = new Vector();
		}

		try {
			store = CalraRel.openRecordStore("kop", true, "O00");
			if (store.getNumRecords() > 0) {
				byte[] record = store.getRecord(1);
				int lineStart = 0;
				int i;
				for (i = 0; i < record.length; ++i) {
					if (record[i] == 10) {
						// Empty lines are skipped, and bytes after the last newline are never
						// parsed, because a line is taken only when its terminating 10 is reached.
						if (i > lineStart) {
							byte[] line = new byte[i - lineStart];
							System.arraycopy(record, lineStart, line, 0, line.length);
							String entry = new String(line, "UTF-8");
							// The split is at the first colon, so a value may contain further
							// colons; "a:b:c" stores key "a" with value "b:c".
							int colon = entry.indexOf(":");
							AppController.putSetting(entry.substring(0, colon),
									entry.substring(colon + 1));
						}

						lineStart = i + 1;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception ex) {
			}
		}

		return;
	}

	/**
	 * Linear scan over the even indexes; returns null when the key is absent. The key must not be
	 * null.
	 */
	public static String getSetting(String key) {
		int i;
		for (i = 0; i < settings.size(); i += 2) {
			if (key.equals(settings.elementAt(i))) {
				return (String) settings.elementAt(i + 1);
			}
		}

		return null;
	}

	/**
	 * Replaces the value of an existing key in place, or else appends a new pair, so keys stay
	 * unique.
	 */
	public static void putSetting(String key, String value) {
		int i;
		for (i = 0; i < settings.size(); i += 2) {
			if (key.equals(settings.elementAt(i))) {
				settings.setElementAt(value, i + 1);
				return;
			}
		}
		settings.addElement(key);
		settings.addElement(value);
	}

	/**
	 * Reads the whole resource into memory, 128 bytes at a time. Any exception, including a null
	 * stream from getResourceAsStream, gives null.
	 */
	public static byte[] readResource(String name) {
		InputStream in = null;
		ByteArrayOutputStream out = null;
		try {
			byte[] chunk = new byte[128];
			in = CalraRel.getResourceAsStream(instance.getClass(), name, "O00");
			out = new ByteArrayOutputStream();
			int read = 0;
			while ((read = in.read(chunk)) != -1) {
				out.write(chunk, 0, read);
			}

			return out.toByteArray();
		} catch (Exception e) {
			in = null;
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}

	}

	/**
	 * Unmasks /csys/list.dat and splits it into newline-separated UTF-8 lines, with each empty
	 * line closing a section. Sections 0 to 2 fill menuLabels, itemLabels and iconNames, and
	 * section 3 holds alternating key and value lines that go into settings. Lines after the last
	 * empty line are never stored. A missing file throws, and run catches that and stops.
	 */
	private static void loadDataFiles() throws Exception {
		int j;
		byte[] data = readResource("/csys/list.dat");
		// Files are masked with a key equal to the low byte of their own length, so the same key
		// can be derived again here.
		xorMaskBytes(data, (byte) (data.length & 255));
		int pos = 0;
		Vector lines = new Vector();
		int section = 0;
		while (pos < data.length) {
			int end = pos;
			while (end < data.length) {
				if (data[end] == 10) {
					break;
				}

				++end;
			}

			// an empty line closes the current section
			if (end == pos) {
				++pos;
				if (section == 0) {
					menuLabels = new String[lines.size()];
					lines.copyInto(menuLabels);
				} else {
					if (section == 1) {
						itemLabels = new String[lines.size()];
						lines.copyInto(itemLabels);
					} else {
						if (section == 2) {
							iconNames = new String[lines.size()];
							lines.copyInto(iconNames);
						} else {
							// A fourth section is parsed in pairs: "lang", "zh" becomes the
							// setting lang=zh. Sections after it are read and then discarded.
							if (section == 3) {
								j = 0;
								while (j < lines.size()) {
									putSetting((String) lines.elementAt(j),
											(String) lines.elementAt(j + 1));
									j += 2;
								}
							}
						}
					}
				}

				lines.removeAllElements();
				++section;
			} else {
				byte[] lineBytes = new byte[end - pos];
				System.arraycopy(data, pos, lineBytes, 0, lineBytes.length);
				lines.addElement(new String(lineBytes, "UTF-8"));
				pos = end + 1;
			}
		}

		return;
	}

	/**
	 * Reads and unmasks /csys/<name>.dat and decodes it as an image; returns null if reading or
	 * decoding fails.
	 */
	public static Image loadImage(String name) {
		try {
			byte[] data = readResource("/csys/" + name + ".dat");
			xorMaskBytes(data, (byte) (data.length & 255));
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Each image is decoded once and then served from imageCache by name.
	 */
	private static Image getCachedImage(String name) {
		Image image = (Image) imageCache.get(name);
		if (image == null) {
			image = loadImage(name);
			imageCache.put(name, image);
		}

		return image;
	}

	/**
	 * Searches from the newest pair backward; on a hit, the pair moves to the end so that
	 * saveCache evicts it last. Returns null on a miss.
	 */
	public static byte[] getCachedBytes(String key) {
		byte[] data = null;
		int i;
		for (i = mapCache.size() - 2; i >= 0; i -= 2) {
			if (key.equals((String) mapCache.elementAt(i))) {
				data = (byte[]) mapCache.elementAt(i + 1);
				String name = (String) mapCache.elementAt(i);
				// move the entry to the end so it is evicted last
				mapCache.removeElementAt(i + 1);
				mapCache.removeElementAt(i);
				mapCache.addElement(name);
				mapCache.addElement(data);
				break;
			}
		}

		return data;
	}

	/**
	 * Stores pendingKey and pendingValue in mapCache, then queues a "#maps <limit> <keys>" line
	 * listing every cached key, with a limit of 60 when no "#maps" setting exists. With cached A
	 * and B and a new key C, the line is "#maps 60 A,B,C".
	 */
	public static void saveCache() {
		// Only one pair is evicted per call, the least recently used one at the front.
		if (mapCache.size() > 16) {
			mapCache.removeElementAt(1);
			mapCache.removeElementAt(0);
		}

		StringBuffer list = new StringBuffer();
		boolean found = false;
		int i;
		for (i = 0; i < mapCache.size(); i += 2) {
			String key = (String) mapCache.elementAt(i);
			if (key.equals(pendingKey)) {
				found = true;
				mapCache.setElementAt(pendingValue, i + 1);
			}

			list.append(key);
			list.append(",");
		}

		// An existing key keeps its place and gets its data replaced; it then appears in the list
		// with a trailing comma instead of being appended.
		if (!found) {
			mapCache.addElement(pendingKey);
			mapCache.addElement(pendingValue);
			list.append(pendingKey);
		}

		String maps = getSetting("#maps");
		if (maps == null) {
			maps = "60";
		}

		String msg = "#maps " + maps + " " + list.toString();
		addMessage(msg);
		pendingKey = null;
		pendingValue = null;
	}

	/**
	 * The "ico" sheet holds 16x16 icons, 9 per row. Index 10 lies in column 1, row 1, so the sheet
	 * is drawn at (x-16, y-16) and the clip shows only that cell.
	 */
	public final void drawIcon(Graphics graphics, int x, int y, int index) {
		graphics.setClip(x, y, 16, 16);
		graphics.drawImage(AppController.getCachedImage("ico"), x
				- ((index % 9) * 16), y - ((index / 9) * 16), Graphics.TOP
				| Graphics.LEFT);
	}

	/**
	 * The "si" sheet is a single row of 9x9 icons, so index 3 is drawn at x-27.
	 */
	public final void drawSmallIcon(Graphics graphics, int x, int y, int index) {
		graphics.setClip(x, y, 9, 9);
		graphics.drawImage(AppController.getCachedImage("si"), x - (index * 9),
				y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the 86x9 frame from the top-left of "jd", then a fill that is progress pixels wide and
	 * 5 high inside a 2-pixel margin.
	 */
	private void drawProgressBar(Graphics graphics, int x, int y, int progress) {
		graphics.setClip(x, y, 86, 9);
		graphics.drawImage(AppController.getCachedImage("jd"), x, y,
				Graphics.TOP | Graphics.LEFT);
		// The second copy is moved up 9 rows and placed so that the sheet's column 17 sits at the
		// right end of the fill, so the fill's leading edge follows progress.
		graphics.setClip(x + 2, y + 2, progress, 5);
		graphics.drawImage(AppController.getCachedImage("jd"),
				(x + 2 + progress) - 18 + 1, (y + 2) - 9, Graphics.TOP
						| Graphics.LEFT);
	}

	/**
	 * With both labels and full set, the whole 22-pixel bar is drawn with the labels at each side.
	 * Otherwise each non-null label gets its own piece of the "comm" image, sized to the label's
	 * text width.
	 */
	public final void drawBottomBar(Graphics graphics, String left, String right,
			boolean full) {
		Image image = AppController.getCachedImage("comm");
		graphics.setColor(5249536);
		if ((left != null) && (right != null) && (full)) {
			graphics.setClip(0, screenHeight - 22, screenWidth, 22);
			graphics.drawImage(image, 0, screenHeight - 22, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(left, 3, (screenHeight - 22) + 4, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(right, screenWidth - 3, (screenHeight - 22) + 4, Graphics.RIGHT | Graphics.TOP);
			return;
		}

		if (left != null) {
			int leftWidth = AppController.font.stringWidth(left);
			graphics.setClip(0, screenHeight - 22, leftWidth + 5, 22);
			graphics.drawImage(image, 0, screenHeight - 22, Graphics.TOP | Graphics.LEFT);
			// A 5-pixel cap is cut from the right edge of the image and placed just past the left
			// label's piece, closing it off.
			graphics.setClip(leftWidth + 5, screenHeight - 22, 5, 22);
			graphics.drawImage(image, (leftWidth + 5 + 5) - image.getWidth(), screenHeight - 22,
					Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, screenHeight - 22, leftWidth + 5, 20);
			graphics.drawString(left, 5, (screenHeight - 22) + 4, Graphics.TOP | Graphics.LEFT);
		}

		// The right label mirrors the left one: a piece of the image ends 5 pixels before the
		// screen edge, and the image's own right edge fills the last 5 pixels.
		if (right != null) {
			int rightWidth = AppController.font.stringWidth(right);
			graphics.setClip((screenWidth - rightWidth) - 8 - 2, screenHeight - 22,
					rightWidth + 5, 22);
			graphics.drawImage(image, (screenWidth - rightWidth) - 10, screenHeight - 22, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(screenWidth - 5, screenHeight - 22, 5, 22);
			graphics.drawImage(image, screenWidth - image.getWidth(), screenHeight - 22,
					Graphics.TOP | Graphics.LEFT);
			graphics.setClip((screenWidth - rightWidth) - 5, screenHeight - 22, rightWidth + 5, 20);
			graphics.drawString(right, (screenWidth - rightWidth) - 5, (screenHeight - 22)
					+ 4, Graphics.TOP | Graphics.LEFT);
		}

	}

	/**
	 * Fills a column of the given height with 32-pixel slices of the named image, each drawn 2
	 * pixels higher. A height of 70 gives two full slices and a 6-pixel remainder. Every slice
	 * shows the same top rows of the image.
	 */
	public final void drawTiledColumn(Graphics graphics, String name,
			int x, int y, int width, int height) {
		int count = height / 32;
		int i = 0;
		while (i < count) {
			graphics.setClip(x, y, width, 32);
			graphics.drawImage(AppController.getCachedImage(name), x,
					y - 2, Graphics.TOP | Graphics.LEFT);
			y += 32;
			++i;
		}

		if ((height % 32) != 0) {
			graphics.setClip(x, y, width, height % 32);
			graphics.drawImage(AppController.getCachedImage(name), x,
					y - 2, Graphics.TOP | Graphics.LEFT);
		}

	}

	/**
	 * Works like drawTiledColumn but with the "ba" image centred in the column and without the
	 * 2-pixel shift.
	 */
	public final void drawBackgroundColumn(Graphics graphics, int x, int y,
			int width, int height) {
		int count = height / 32;
		int i = 0;
		while (i < count) {
			graphics.setClip(x, y, width, 32);
			graphics.drawImage(AppController.getCachedImage("ba"), x + width
					/ 2, y, Graphics.HCENTER | Graphics.TOP);
			y += 32;
			++i;
		}

		if ((height % 32) != 0) {
			graphics.setClip(x, y, width, height % 32);
			graphics.drawImage(AppController.getCachedImage("ba"), x + width
					/ 2, y, Graphics.HCENTER | Graphics.TOP);
		}

	}

	public final void drawFrameBack(Graphics graphics, int x, int y) {
		graphics.setClip(x, y, 144, 98);
		graphics.drawImage(AppController.getCachedImage("fback"), x, y,
				Graphics.TOP | Graphics.LEFT);
	}

	public final void drawFrameMenu(Graphics graphics, int x, int y) {
		graphics.setClip(x, y, 80, 151);
		graphics.drawImage(AppController.getCachedImage("fmenu"), x, y,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Covers the screen with 48x48 "b2" tiles; a 128x160 screen takes 3 columns and 4 rows, and
	 * the edge tiles are clipped by the screen bounds.
	 */
	public final void drawBackgroundTiles(Graphics graphics) {
		Image tile = AppController.getCachedImage("b2");
		int row = 0;
		while (row < screenHeight / 48 + 1) {
			int y = row * 48;
			if (y >= screenHeight) {
				break;
			}

			int col = 0;
			while (col < screenWidth / 48 + 1) {
				int x = col * 48;
				if (x >= screenWidth) {
					break;
				}

				graphics.setClip(x, y, 48, 48);
				graphics.drawImage(tile, x, y, Graphics.TOP | Graphics.LEFT);
				++col;
			}

			++row;
		}

	}

	/**
	 * Draws each character from the "num" strip of 7x9 cells, with cells 0 to 9 for digits, 10 for
	 * '-' and 11 for '+' and ':'. The style value picks the row. For example, '5' in style 1 is
	 * drawn at (x-35, y-9).
	 */
	public final void drawNumber(Graphics graphics, int x, int y, String num,
			int style) {
		Image digits = AppController.getCachedImage("num");
		int i = 0;
		while (i < num.length()) {
			char ch = num.charAt(i);
			graphics.setClip(x, y, 7, 9);
			if ((ch >= 48) && (ch <= 57)) {
				graphics.drawImage(digits, x - ((ch - 48) * 7), y - (style * 9), Graphics.TOP | Graphics.LEFT);
			} else {
				if (ch == 45) {
					graphics.drawImage(digits, x - 70, y - (style * 9), Graphics.TOP | Graphics.LEFT);
				} else {
					if (ch == 43) {
						graphics.drawImage(digits, x - 77, y - (style * 9), Graphics.TOP | Graphics.LEFT);
					} else {
						if (ch == 58) {
							graphics.drawImage(digits, x - 77, y - (style * 9), Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}

			// Characters with no cell still move x by 7, which leaves a blank gap.
			x += 7;
			++i;
		}

	}

	/**
	 * Clips to one full-width text line at y and does nothing for a null string; the clip stays
	 * set afterward.
	 */
	public static void drawClippedString(Graphics graphics, int x, int y,
			String str, int color, int anchor) {
		if (str != null) {
			graphics.setClip(0, y, screenWidth, fontHeight);
			graphics.setColor(color);
			graphics.drawString(str, x, y, anchor);
		}

	}

	/**
	 * Draws 6-pixel top and bottom edges from "heng" and 5-pixel sides from "shu". The bottom edge
	 * and the right side are shifted so that they show the second half of each image.
	 */
	public final void drawBorder(Graphics graphics, int x1, int y1, int x2,
			int y2) {
		Image image = getCachedImage("heng");
		graphics.setClip(x1 + 5, y1, x2 - x1 - 8, 6);
		graphics.drawImage(image, x1 + (x2 - x1) / 2, y1, Graphics.HCENTER | Graphics.TOP);
		graphics.setClip(x1 + 5, y2 - 6, x2 - x1 - 8, 6);
		graphics
				.drawImage(image, x1 + (x2 - x1) / 2, y2 - 12, Graphics.HCENTER
						| Graphics.TOP);
		image = AppController.getCachedImage("shu");
		graphics.setClip(x1, y1, 5, y2 - y1);
		graphics.drawImage(image, x1, y1, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(x2 - 5, y1, 5, y2 - y1);
		graphics
				.drawImage(image, x2 - 10, y1, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawNamedIcon(Graphics graphics, int x, int y, String name) {
		IconInfo icon = ItemCatalog.readResource(name);
		if (icon != null) {
			icon.drawIcon(graphics, x, y, 24);
		}

	}

	/**
	 * Finds key plus a trailing "_" in source and tokenizes the text after it, up to the next '#'.
	 * Returns false when the key is absent. With key "#a" and source "#a_sX|hY#b_...", the section
	 * is "sX|hY".
	 */
	private boolean loadNamedTokens(String source, String key) {
		if (key.endsWith("_")) {
		} else {
			key = key + "_";
		}

		int start = source.indexOf(key);
		if (start < 0) {
			return false;
		}

		// The search starts 2 characters in, so a key that begins with '#' does not end its own
		// section.
		int end = source.indexOf("#", start + 2);
		if (end < 0) {
			end = source.length();
		}

		String section = source.substring(start + key.length(), end);
		Vector sTokens = new Vector();
		Vector hTokens = new Vector();
		this.setTokens(section, 0, "|");
		while (true) {
			String token = this.nextToken();
			// nextToken also returns null for an empty field, so "sA||hB" stops after "sA".
			if (token == null) {
				break;
			}

			// Fields are "|"-separated. Fields starting with 'h' go to hostNames and fields
			// starting with 's' go to skinNames; any other type is ignored. Example: "sA|hB"
			// gives hostNames = {"B"} and skinNames = {"A"}.
			char type = token.charAt(0);
			token = token.substring(1);
			if (type == 115) {
				sTokens.addElement(token);
			} else {
				if (type == 104) {
					hTokens.addElement(token);
				}
			}
		}

		hostNames = new String[hTokens.size()];
		hTokens.copyInto(hostNames);
		skinNames = new String[sTokens.size()];
		sTokens.copyInto(skinNames);
		return true;
	}

	/**
	 * The first character picks the route: 27 delivers the rest locally, 28 answers from settings
	 * or else queues "cache <key>", 126 queues the rest with a looping bar, 96 queues the rest
	 * with a bar that fills once, and anything else is queued unchanged. An empty string throws,
	 * because charAt(0) fails.
	 */
	public static void addMessage(String msg) {
		char prefix;
		prefix = msg.charAt(0);
		if (prefix == 27) {
			if (msg.length() > 1) {
				AppController.messages.addElement(msg.substring(1));
			}
			return;
		} else {
			if (prefix == 28) {
				String cached = AppController.getSetting(msg.substring(1));
				if (cached != null) {
					AppController.messages.addElement(cached);
					return;
				}

				AppController.pending.addElement("cache " + msg.substring(1));
				AppController.messageTimer = 1;
			} else {
				if (prefix == 126) {
					AppController.pending.addElement(msg.substring(1));
					AppController.messageTimer = 1;
				} else {
					if (prefix == 96) {
						AppController.pending.addElement(msg.substring(1));
						// Starting at 201 puts the timer into the range where run clamps it at 282
						// instead of wrapping, so the bar fills and stays full.
						AppController.messageTimer = 200 + 1;
					} else {
						// Plain lines leave messageTimer unchanged, so callers such as resetLogin
						// set it themselves.
						AppController.pending.addElement(msg);
					}
				}
			}
		}

		// A Worker starts only when proxyInfo has a '#' after position 0 and the "newproxy"
		// setting has a section for the text from that '#' onward. Otherwise every queued line is
		// dropped and the bar is hidden.
		if ((AppController.worker == null)
				&& (AppController.pending.size() != 0)) {
			String proxy = AppController.getSetting("newproxy");
			int hashIndex;
			if ((AppController.proxyInfo != null)
					&& ((hashIndex = AppController.proxyInfo.indexOf("#")) > 0)) {
				String key = AppController.proxyInfo.substring(hashIndex);
				if (AppController.instance.loadNamedTokens(proxy, key)) {
					AppController.worker = new Worker();
					AppController.worker.start();
					return;
				}
			}

			AppController.pending.removeAllElements();
			AppController.messageTimer = -1;
		}

	}

	/**
	 * Shows the "first" splash for one second, then loads data, settings and the version, and
	 * chooses a start screen. After that it loops at about one frame per 100 ms until an exception
	 * ends the thread.
	 */
	public final void run() {
		try {
			Image splash = AppController.loadImage("first");
			AppController.bufferGraphics.drawImage(splash, AppController.screenWidth / 2, AppController.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			this.repaint();
			this.serviceRepaints();
			Thread.sleep(1000L);
			AppController.loadDataFiles();
			AppController.loadSettings();
			// Keeps the first three characters of the built version, for example "1.2" from
			// "1.2.3.4.9".
			AppController.version = AppController.buildVersion(null).substring(
					0, 3);
			String settingValue;
			if ((settingValue = AppController.getSetting("setting")) != null) {
				AppController.settingLevel = Integer.parseInt(settingValue);
			}

			AppController.menu = new MenuScreen();
			// With no stored user, the welcome text goes straight onto the message queue and no
			// game screen is set, so only the menu handles it.
			if (AppController.getSetting("usr") == null) {
				AppController.messages
						.addElement("<pmg(i)(c:[1]进入|[0]退出)(x:\u001b<rule)>\u001d{chat}欢迎进入《海贼王》网络游戏。\u001a  《玩家守则》已于海贼王官网\u001b1http://www.game.example\u001ba公布，进入游戏后即被默认阅读并同意此守则，请自觉遵守。\u001a\u001b1  每周一上午\u001b9为例行停机维护时间，如果无法登陆，请换个时间再试。");
			} else {
				AppController.loginMenu = new LoginMenu();
				AppController.gameScreen = AppController.loginMenu;
			}

			while (true) {
				++AppController.frameCount;
				long startTime = System.currentTimeMillis();
				AppController.bufferGraphics.setClip(0, 0,
						AppController.screenWidth, AppController.screenHeight);
				this.hitResult = 0;
				// The menu sees a waiting key first; whatever its nextInt returns becomes lastKey
				// for the game screen.
				if (AppController.lastKey != -1000) {
					AppController.lastKey = AppController.menu
							.nextInt(AppController.lastKey);
				}

				if (AppController.gameScreen != null) {
					this.hitResult = AppController.gameScreen
							.processVector(AppController.messages);
					if (this.hitResult == 0) {
						AppController.lastKey = AppController.gameScreen
								.nextInt(AppController.lastKey);
					}

				}

				// The game screen can claim a frame by returning nonzero, and then the menu skips
				// that frame's messages.
				if (this.hitResult == 0) {
					AppController.menu.processVector(AppController.messages);
				}

				// The menu is painted after the game screen, so it appears on top.
				if (AppController.gameScreen != null) {
					AppController.gameScreen
							.paint(AppController.bufferGraphics);
				}

				AppController.menu.paint(AppController.bufferGraphics);
				if (AppController.messageTimer > 0) {
					drawProgressBar(AppController.bufferGraphics,
							AppController.screenWidth / 2 - 44,
							AppController.screenHeight * 3 / 4,
							AppController.messageTimer % 100);
					// In looping mode the timer runs 1, 4, ..., 82 and then goes back to 1, so the
					// bar width cycles from 1 to 82. A timer that started at 201 stops at 282,
					// showing a width of 82.
					AppController.messageTimer += 3;
					if (AppController.messageTimer > 200) {
						if (AppController.messageTimer > 282) {
							AppController.messageTimer = 282;
						}
					} else {
						if (AppController.messageTimer > 82) {
							AppController.messageTimer = 1;
						}
					}

					if ((AppController.loginTimeout >= 0)
							&& (AppController.settingLevel > 1)) {
						String status = null;
						// Above 600 a retry message is shown; otherwise the status text ends with
						// loginTimeout/10, so 450 shows 45. The timeout counts down one per frame
						// and stops at 0.
						if (AppController.loginTimeout > 600) {
							status = "再次尝试登录！";
						} else {
							if (AppController.loginTimeout >= 0) {
								status = "登录中...."
										+ (AppController.loginTimeout * 100 / 1000);
							}
						}

						drawOutlinedString(AppController.bufferGraphics,
								AppController.screenWidth / 2,
								AppController.screenHeight * 3 / 4 + 6, status,
								Graphics.HCENTER | Graphics.TOP);
						if (AppController.loginTimeout > 0) {
							AppController.loginTimeout -= 1;
						}

					}

				} else {
					// Once the bar is hidden, the login countdown is turned off until something
					// sets it again.
					AppController.loginTimeout = -1;
				}

				this.repaint();
				this.serviceRepaints();
				// Sleeps for the rest of a 100 ms frame, and for at least 10 ms when the frame ran
				// long, so key threads get time to run.
				long elapsed = System.currentTimeMillis() - startTime;
				if (elapsed < 100L) {
					Thread.sleep(100L - elapsed);
				} else {
					Thread.sleep(10L);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Clears the connection state and the map cache, then queues a login request. Because worker
	 * is null, addMessage can start a new Worker for it.
	 */
	public static void resetLogin() {
		worker = null;
		menu.ready = false;
		menu.frameCount = 0;
		mapCache.removeAllElements();
		menu.connected = false;
		menu.menuStack.removeAllElements();
		menu.midlet.seed = null;
		String usr = getSetting("usr");
		String pwd = getSetting("pwd");
		String info = buildVersion(null);
		info = info + "." + getSetting("ver") + "\u001d"
				+ menu.gameScreen.sessionId;
		String credentials = "new";
		if ((usr != null) && (pwd != null)) {
			credentials = usr + "\u001f" + pwd + "\u001eds";
		}

		if (extraArgs != null) {
			info = info + "|" + extraArgs;
		}

		String msg = credentials + "\n" + info;
		String maps = getSetting("#maps");
		if (maps == null) {
			maps = "60";
		}

		// The request has four newline-separated lines: credentials, info, the "#maps" limit
		// (default 60) and "#chs".
		msg = msg + "\n" + "#maps " + maps + "\n" + "#chs";
		lastMessage = "";
		loginStep = 0;
		addMessage(msg);
		// The request goes through the plain-line route, which leaves the timer unchanged, so the
		// bar is started here.
		messageTimer = 1;
	}

	/**
	 * Reads and unmasks /csys/ver.dat and replaces the fifth dot-separated component with the
	 * "uaver" setting, which is first stored when uaVersion is given. For example, "1.2.3.4.5.6"
	 * with uaver 9 becomes "1.2.3.4.9.6".
	 */
	public static String buildVersion(String uaVersion) {
		byte[] data = readResource("/csys/ver.dat");
		xorMaskBytes(data, (byte) (data.length & 255));
		String text = new String(data).trim();
		int dots = 0;
		int fourthDot = -1;
		int fifthDot = -1;
		int i;
		for (i = 0; i < text.length(); ++i) {
			if (text.charAt(i) == 46) {
				if (++dots == 4) {
					fourthDot = i;
				}

				if (dots == 5) {
					fifthDot = i;
					break;
				}

			}
		}

		if (uaVersion != null) {
			putSetting("uaver", uaVersion);
		}

		// the fifth version component is replaced by the stored "uaver"
		String uaver = getSetting("uaver");
		String result;
		// With exactly four dots, the text after the fourth dot is replaced ("1.2.3.4.5" becomes
		// "1.2.3.4.9"). With fewer dots, ".uaver" is appended, and string concatenation adds
		// "null" when uaver is unset.
		if ((fourthDot <= 0) || (fifthDot <= 0)) {
			if ((fourthDot <= 0) || (fifthDot >= 0)) {
				result = text + "." + uaver;
			} else {
				result = text.substring(0, fourthDot) + "." + uaver;
			}
		} else {
			result = text.substring(0, fourthDot) + "." + uaver + text.substring(fifthDot);
		}

		return result;
	}

	/** Chained XOR in place, seeded with the low byte of the length; inverse of {@link #xorMaskBytes}. */
	public static byte[] chainXorBytes(byte[] data) {
		// Each result byte becomes the key for the next one, which repeats the chain that
		// xorMaskBytes removes.
		byte key = (byte) (data.length & 255);
		int i;
		for (i = 0; i < data.length; ++i) {
			data[i] = (byte) (data[i] ^ key);
			key = data[i];
		}

		return data;
	}

	/** Undoes the chained XOR of resource files in place. */
	public static void xorMaskBytes(byte[] data, byte key) {
		int i;
		// Walk from the end so each byte is XORed with the unchanged byte before it. Example:
		// {0x05, 0x07} with key 0x02 becomes {0x07, 0x02}. chainXorBytes with the same key turns it
		// back into {0x05, 0x07}.
		for (i = data.length - 1; i > 0; --i) {
			data[i] = (byte) (data[i] ^ data[i - 1]);
		}

		// An empty array is left as it is.
		if (data.length > 0) {
			data[0] = (byte) (data[0] ^ key);
		}

	}

	/**
	 * Keeps a stack of menu strings ordered by the level character after "(g:". Level 'a' resets
	 * the stack to just the new menu, and an empty stack simply takes the new menu.
	 */
	public static void pushMenu(String menu, char level) {
		if (menuStack.empty()) {
			menuStack.addElement(menu);
		} else {
			if (level == 97) {
				menuStack.removeAllElements();
				menuStack.addElement(menu);
			} else {
				// pop entries whose "(g:" level is higher than the new one
				while (true) {
					// Each entry must contain "(g:" followed by its level character. When every
					// entry is above the new level, all are popped and the new menu is pushed
					// alone. Example: levels [b, d] and pushing c gives [b, c].
					int idx = menuStack.peek().toString().indexOf("(g:")
							+ 3;
					char topLevel = menuStack.peek().toString().charAt(idx);
					if (level > topLevel) {
						menuStack.push(menu);
					} else {
						if (level == topLevel) {
							menuStack.pop();
							menuStack.push(menu);
						} else {
							menuStack.pop();
							if (menuStack.empty()) {
								menuStack.push(menu);
								break;
							}
						}
					}

					if (level >= topLevel) {
						break;
					}
				}

			}
		}

	}

	/**
	 * Reads "c/<name>.chj" and wraps it in an IconInfo; returns null when the resource cannot be
	 * read.
	 */
	public static IconInfo loadChunk(String name) {
		byte[] data = AppController.readResource("c/" + name + ".chj");
		IconInfo chunk;
		if (data != null) {
			chunk = new IconInfo(data, name);
		} else {
			chunk = null;
		}

		return chunk;
	}

	/**
	 * Returns the text up to the next delimiter and moves past it. The last field is returned
	 * without a delimiter, and null is returned once the text is used up. "a||b" yields "a", null
	 * and then "b", because an empty field still advances the position.
	 */
	public final String nextToken() {
		int end = this.tokenText.indexOf(this.tokenDelim, this.tokenPos);
		String token = null;
		if (end == this.tokenPos) {
			this.tokenPos = end + 1;
		} else {
			if (end > this.tokenPos) {
				token = this.tokenText.substring(this.tokenPos, end);
				this.tokenPos = end + 1;
			} else {
				if (this.tokenPos < this.tokenText.length()) {
					token = this.tokenText.substring(this.tokenPos);
					this.tokenPos = this.tokenText.length() + 1;
				}
			}
		}

		return token;
	}

	/**
	 * Returns 0 both when there is no token and when the token is not a number, since parseInt
	 * throws for either.
	 */
	public final int nextInt() {
		try {
			return Integer.parseInt(this.nextToken());
		} catch (Exception e) {
		}
		return 0;
	}

	public final void setTokens(String text, int pos, String delim) {
		this.tokenText = text;
		this.tokenPos = pos;
		this.tokenDelim = delim;
	}

	/**
	 * Clears the clip to the full screen and draws the text in black at four 1-pixel offsets, then
	 * in white on top, which gives it a dark outline.
	 */
	public static void drawOutlinedString(Graphics graphics, int x, int y,
			String text, int anchor) {
		graphics.setClip(0, 0, AppController.screenWidth,
				AppController.screenHeight);
		graphics.setColor(0);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x, y - 1, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.setColor(0xffffff);
		graphics.drawString(text, x, y, anchor);
	}

	public static void clearScreen(Graphics graphics) {
		graphics.setClip(0, 0, AppController.screenWidth,
				AppController.screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Works like drawBorder, but uses 4-pixel "heng2" and "shu2" edges; both edges are taken from
	 * the top-left of their image, and the sides are inset by 1 pixel at each end.
	 */
	public final void drawFrame2(Graphics graphics, int x1, int y1, int x2,
			int y2) {
		Image image = AppController.getCachedImage("heng2");
		graphics.setClip(x1 + 4, y1, x2 - x1 - 8, 4);
		graphics.drawImage(image, x1 + (x2 - x1) / 2, y1, Graphics.HCENTER | Graphics.TOP);
		graphics.setClip(x1 + 4, y2 - 4, x2 - x1 - 8, 4);
		graphics.drawImage(image, x1 + (x2 - x1) / 2, y2 - 4, Graphics.HCENTER | Graphics.TOP);
		image = AppController.getCachedImage("shu2");
		graphics.setClip(x1, y1 + 1, 4, (y2 - y1) - 2);
		graphics.drawImage(image, x1, y1, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(x2 - 4, y1 + 1, 4, (y2 - y1) - 2);
		graphics.drawImage(image, x2 - 4, y1, Graphics.TOP | Graphics.LEFT);
		return;
	}

	/**
	 * Restores the queues and counters to the values set by their field initializers; settings,
	 * imageCache, menuStack and the buffer are recreated only by the constructor.
	 */
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("O00");
		messages = new Vector();
		pending = new Vector();
		mapCache = new Vector();
		lastMessage = "";
		messageTimer = -1;
		settingLevel = 2;
		seed = 1L;
		notices = new Vector();
		currentIndex = 0;
	}

	protected void keyRepeated(int keyCode) {
		new Thread(new SafeKeyPresser(this, keyCode, 1)).start();
	}

	/**
	 * Ignores the key while the timer is 0 or more, before the first frame, or while paused;
	 * otherwise it stores the code for the frame loop to consume.
	 */
	public void ___keyPressed(int keyCode) {
		if (CalraRel.keyPressed(this, keyCode))
			return;
		if ((AppController.messageTimer >= 0) || (AppController.frameCount <= 0)
				|| (AppController.paused)) {
		} else {
			AppController.lastKey = keyCode;
			AppController.keyHeld = true;
		}
	}

	/**
	 * A release only clears keyHeld and leaves lastKey untouched.
	 */
	public void ___keyReleased(int keyCode) {
		if (CalraRel.keyReleased(this, keyCode))
			return;
		AppController.keyHeld = false;
	}

	public void ___keyRepeated(int keyCode) {
		if (CalraRel.keyRepeated(this, keyCode))
			return;
	}

	/**
	 * Nulls or zeroes every static member. Until staticClinitSuperClone and the constructor run
	 * again, the static helpers such as getSetting and addMessage find null vectors.
	 */
	public static void staticSuperCleaningRoutine() {
		instance = null;
		currentDisplayable = null;
		font = null;
		fontHeight = 0;
		buffer = null;
		bufferGraphics = null;
		screenWidth = 0;
		screenHeight = 0;
		okTextWidth = 0;
		frameCount = 0;
		midlet = null;
		display = null;
		proxyInfo = null;
		loginStep = 0;
		messages = null;
		pending = null;
		lastKey = 0;
		keyHeld = false;
		mapCache = null;
		gameScreen = null;
		menu = null;
		lastMessage = null;
		worker = null;
		random = null;
		paused = false;
		menuStack = null;
		settings = null;
		messageTimer = 0;
		imageCache = null;
		menuLabels = null;
		itemLabels = null;
		iconNames = null;
		settingLevel = 0;
		awaitingMap = false;
		labelMode = 0;
		autoMode = false;
		pendingKey = null;
		pendingValue = null;
		seed = 0L;
		hostNames = null;
		skinNames = null;
		inStory = false;
		notices = null;
		currentIndex = 0;
		extraArgs = null;
		loginTimeout = 0;
		version = null;
		loginMenu = null;
	}

	static {
		CalraRel.classLoaded("O00");
	}
}
