/*
 * A full-screen canvas that draws into a 128x160 off-screen image, runs a game loop on its own
 * thread, and routes text between a local message queue and a server command queue. The
 * constructor sets up the shared static state and starts run(). run() shows a loading image and
 * reads the resource tables, settings and version from XOR-chained resource files. It then repeats
 * a frame about every 100 ms: the pending key goes to the menu and active scenes, queued messages
 * are processed, both scenes draw into the back buffer, and a progress bar shows while a request
 * is pending. Settings are a flat key/value Vector, stored as "key:value" lines in one record, and
 * sendCommand starts a NetworkThread when commands are queued and none is running.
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
 * Nearly all state is static and is shared between the loop thread and the threads started for key
 * events. instance points at the last constructed controller, and static helpers such as
 * mapKeyCode and readResource depend on it being set.
 */
public final class ChatController2 extends Canvas implements Runnable, PublicKeys {
    public static ChatController2 instance;
    public static Displayable currentDisplayable;
    public static Font font;
    public static int fontHeight;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int confirmTextWidth;
    /**
     * Incremented once per loop iteration. ___keyPressed ignores keys while it is 0 or less, so
     * presses before the first frame are dropped.
     */
    public static volatile int frameCount;
    public static FakeMIDlet midlet;
    public static FakeDisplay display;
    public static String serverAddress;
    public static int sessionCounter;
    /**
     * Text meant for the scenes; the run loop hands it to processVector each frame. sendCommand
     * fills it with ESC-prefixed text or with cached setting values.
     */
    public static Vector messageQueue;
    /**
     * Outgoing lines for the server. sendCommand empties it when no network thread can be started.
     */
    public static Vector commandQueue;
    /**
     * -1000, set in the constructor, means no key is waiting. The loop skips the menu scene's
     * handleKey for that value and stores whatever handleKey returns back here.
     */
    public static volatile int pendingKey;
    public static volatile boolean keyHeld;
    /**
     * A flat list that alternates page id and byte[] data, oldest pair first. takeCachedPage moves
     * a hit to the end, and flushPageCache drops the front pair.
     */
    public static Vector pageCache;
    public static Renderable activeScene;
    public static MenuScene menuScene;
    public static String pendingText;
    public static NetworkThread netThread;
    public static Random random;
    public static volatile boolean paused;
    /**
     * Each entry carries a tag character right after its first "(g:"; pushTagged orders the stack
     * by that tag.
     */
    public static Stack stateStack;
    /**
     * Alternates key and value, so even positions are keys and the following odd position holds
     * each key's value.
     */
    public static Vector settings;
    /**
     * -1 means idle, and only then does ___keyPressed accept keys. Positive values drive the
     * progress bar: sendCommand sets 1 for a short cycle or 201 for a long one.
     */
    public static int messageTimer;
    public static Hashtable imageCache;
    public static String[] resourceNames;
    public static String[] resourceIndex;
    public static String[] resourceTags;
    /**
     * Defaults to 2 and is replaced by the "setting" value at startup. The login text under the
     * progress bar only shows while it is above 1.
     */
    public static int loginStage;
    public static boolean awaitingMap;
    public static byte labelMode;
    public static boolean autoMode;
    /**
     * currentKey and currentValue form the page pair that flushPageCache writes into pageCache and
     * then clears.
     */
    public static String currentKey;
    public static byte[] currentValue;
    /**
     * Reset to 0 each frame. A nonzero result from activeScene.processVector skips both the active
     * scene's key handling and the menu scene's message processing for that frame.
     */
    public byte sceneResult;
    public Vector pendingInputs;
    public static volatile long sessionId;
    public static String[] hostNames;
    public static String[] skinNames;
    public static boolean inStory;
    public static Vector recentKeys;
    public static int tabIndex;
    public static String extraParams;
    /**
     * A countdown shown in the login text under the progress bar; the loop sets it to -1 whenever
     * no timer is running.
     */
    public static int loginRetry;
    public static String versionTag;
    public static GameScene mainScene;
    /**
     * The tokenizer state for initTokenizer, nextToken and nextInt is kept per instance, so a
     * parse in progress is shared by every caller of the same controller.
     */
    private String scriptText;
    private int scriptPos;
    private String scriptDelimiter;

    static {
        // staticClinitSuperClone repeats exactly these default assignments.
        CalraRel.classLoaded("b");
        messageQueue = new Vector();
        commandQueue = new Vector();
        pageCache = new Vector();
        pendingText = "";
        messageTimer = -1;
        loginStage = 2;
        sessionId = 1L;
        recentKeys = new Vector();
        tabIndex = 0;
    }

    /**
     * 按键过滤器：把部分按键码映射为标准游戏键
     */
    public static int mapKeyCode(int keyCode) {
        try {
            // Keys 2, 4, 5, 6 and 8 become UP, LEFT, FIRE, RIGHT and DOWN whatever the device
            // mapping is. Other codes go through instance.getGameAction, and any exception there,
            // such as an invalid key code, yields -1.
            switch (keyCode) {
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
            return instance.getGameAction(keyCode);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Only copies the back buffer to the screen at the origin; all drawing happens on backGraphics
     * in the loop thread. Nothing is drawn until the buffer exists.
     */
    public final void paint(Graphics g) {
        /**
         * 把后台缓存绘制到屏幕上
         */
        if (backBuffer != null) {
			g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
    }

    /**
     * Each event starts a new SafeKeyPresser thread. Presses pass mode 0, repeats pass 1 and
     * releases pass 2.
     */
    protected void keyPressed(int keyCode) {
        /**
         * 按下键
         */
        new Thread(new SafeKeyPresser(this, keyCode, 0)).start();
    }

    protected void keyReleased(int keyCode) {
        /**
         * 释放键
         */
        new Thread(new SafeKeyPresser(this, keyCode, 2)).start();
    }

    public static void setScreen(Displayable screen) {
        /**
         * 更换界面
         */
        display.setCurrent(screen);

        // Recorded after the display switch so currentDisplayable follows the screen that was last
        // requested.
        currentDisplayable = screen;
    }
    
    /**
     * 存储全部设置到rms存档中
     */
    public static boolean saveSettings() {
        RecordStore store = null;

        try {
            store = CalraRel.openRecordStore("kop", true, "b");
            // The bytes grow by one line per pair, each "key:value" followed by byte 10. For
            // example, settings [usr, a, pwd, b] becomes "usr:a\npwd:b\n". loadSettings splits
            // each line at its first colon, so a value may itself contain colons.
            byte[] data = new byte[0];
            for (int i = 0; i < settings.size(); i += 2) {
                String text = new StringBuffer().append((String) settings.elementAt(i))
                        .append(":").append((String) settings.elementAt(i + 1)).toString();
                byte[] textBytes = text.getBytes("UTF-8");
                byte[] updatedBytes = new byte[data.length + textBytes.length + 1];
                System.arraycopy(data, 0, updatedBytes, 0, data.length);
                System.arraycopy(textBytes, 0, updatedBytes, data.length, textBytes.length);
                updatedBytes[updatedBytes.length - 1] = 10;
                data = updatedBytes;
            }
            // Everything lives in record 1: it is overwritten when any record exists and added
            // otherwise. Any exception returns false, and the store is still closed in finally.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception ignored) {
			}
		}
        return true;
    }

    /*
     * 从RMS存档中读取配置参数
     */
    public static void loadSettings() {
        RecordStore store = null;
        // Marks the first byte of the line being scanned; it moves past each newline.
        int start = 0;

        // Created on demand so a load before the constructor has run still has a list to merge
        // into.
        if (settings == null) {
            settings = new Vector();
        }
        try {
            store = CalraRel.openRecordStore("kop", true, "b");
            // Only record 1 is read. Each line is merged through putSetting, so keys already
            // present, such as ones from the resource tables, are overwritten by saved values.
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                for (int i = 0; i < data.length; i++) {
                    if (data[i] == 10) {
                        // Empty lines are skipped. Bytes after the last newline are never parsed,
                        // which matches saveSettings ending every line with one.
                        if (i > start) {
                            byte[] lineBytes = new byte[i - start];
                            System.arraycopy(data, start, lineBytes, 0, lineBytes.length);
                            String line = new String(lineBytes, "UTF-8");
                            int colon = line.indexOf(":");
                            putSetting(line.substring(0, colon), line.substring(colon + 1));
                        }
                        start = i + 1;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /*
     * 根据键值从system数据中读一个字符串
     */
    public static String getSetting(String key) {
        // A linear scan of the even positions; returns null when the key is absent. key must not
        // be null, because equals is called on it.
        for (int i = 0; i < settings.size(); i += 2) {
            if (key.equals(settings.elementAt(i))) {
                return (String) settings.elementAt(i + 1);
            }
        }
        return null;
    }
    
    /**
     * 根据键值放一个字符串到system数据中
     */
    public static void putSetting(String key, String value) {
        // Replaces the value in place when the key exists and otherwise appends a new pair, so a
        // key added only through here appears once.
        for (int i = 0; i < settings.size(); i += 2) {
            if (key.equals(settings.elementAt(i))) {
                settings.setElementAt(value, i + 1);
                return;
            }
        }
        settings.addElement(key);
        settings.addElement(value);
    }
    
    /**
     * 读取游戏资源
     */
    public static byte[] readResource(String path) {
        // Reads in 128-byte chunks until end of stream. Any failure returns null, including a
        // missing resource, where the null stream makes read throw inside the try.
        InputStream in = null;
        ByteArrayOutputStream byteOut = null;
        try {
            byte[] buffer = new byte[128];
            in = CalraRel.getResourceAsStream(instance.getClass(), path, "b");
            byteOut = new ByteArrayOutputStream();
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
				byteOut.write(buffer, 0, bytesRead);
			}
            return byteOut.toByteArray();
        } catch (Exception e) {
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
     * 读取游戏资源文件列表
     */
    private static void loadResourceTables() throws Exception {
        // list.dat is decoded in place with the length-based key. It holds newline-separated lines
        // grouped into sections, each ended by an empty line: names, index, tags, then alternating
        // key and value lines merged into settings. Example: "a\nb\n\nc\n\n" gives names [a, b]
        // and index [c].
        byte[] resourceData = readResource("/csys/list.dat");
        byte key = (byte) (resourceData.length & 0xff);
        xorMaskBytes(resourceData, key);
        int index = 0;
        Vector<String> tempList = new Vector<String>();
        int section = 0;
        int lineEnd;
        while (index < resourceData.length) {
            lineEnd = index;
            while ((lineEnd < resourceData.length) && (resourceData[lineEnd] != 10)) {
				lineEnd++;
			}
            // A blank line closes the current section. Lines after the fourth blank line are
            // collected and then discarded, and lines with no closing blank line are never stored.
            if (lineEnd == index) {
                index++;
                if (section == 0) {
                    resourceNames = new String[tempList.size()];
                    tempList.copyInto(resourceNames);
                } else if (section == 1) {
                    ChatController2.resourceIndex = new String[tempList.size()];
                    tempList.copyInto(ChatController2.resourceIndex);
                } else if (section == 2) {
                    resourceTags = new String[tempList.size()];
                    tempList.copyInto(resourceTags);
                } else if (section == 3) {
                    for (int i = 0; i < tempList.size(); i += 2) {
						putSetting((String) tempList.elementAt(i), (String) tempList.elementAt(i + 1));
					}
                }
                tempList.removeAllElements();
                section++;
                continue;
            }
            byte[] lineBytes = new byte[lineEnd - index];
            System.arraycopy(resourceData, index, lineBytes, 0, lineBytes.length);
            tempList.addElement(new String(lineBytes, "UTF-8"));
            index = lineEnd + 1;
        }
    }

    /**
     * 读取游戏图片并解密
     */
    public static Image loadImage(String name) {
        try {
            // Images are stored as "/csys/<name>.dat" with the same XOR chain as other resources.
            // Any failure to read, decode or create the image gives null.
            String path = new StringBuffer().append("/csys/").append(name)
                    .append(".dat").toString();
            byte[] imageData = readResource(path);
            byte key = (byte) (imageData.length & 0xff);
            xorMaskBytes(imageData, key);
            return Image.createImage(imageData, 0, imageData.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 使用缓存读取图片
     * 如果之前已经读取了图片，则会使用缓存数据；否则读取图片并缓存
     */
    private static Image getCachedImage(String name) {
        // Each name is loaded once and then served from imageCache for as long as that table
        // lives.
        Image cached = (Image) imageCache.get(name);
        if (cached == null) {
            cached = loadImage(name);
            imageCache.put(name, cached);
        }
        return cached;
    }

    /**
     * 从缓存中取页面数据
     */
    public static byte[] takeCachedPage(String pageId) {
        // Searches newest-first. A hit is moved to the end so it becomes the most recently used
        // pair; for example [p1,d1,p2,d2] taking p1 becomes [p2,d2,p1,d1]. A miss returns null and
        // leaves the list unchanged.
        for (int i = pageCache.size() - 2; i >= 0; i -= 2) {
            if (pageId.equals((String) pageCache.elementAt(i))) {
                byte[] cachedData = (byte[]) pageCache.elementAt(i + 1);
                String cachedId = (String) pageCache.elementAt(i);
                pageCache.removeElementAt(i + 1);
                pageCache.removeElementAt(i);
                pageCache.addElement(cachedId);
                pageCache.addElement(cachedData);
                return cachedData;
            }
        }
        return null;
    }
    
    /**
     * 更新并刷新页面缓存列表
     */
    public static void flushPageCache() {
        // More than 16 elements (8 pairs) drops the least recently used pair first. Since the new
        // pair is added afterwards, the list can hold up to 9 pairs.
        if (pageCache.size() > 16) {
            pageCache.removeElementAt(1);
            pageCache.removeElementAt(0);
        }

        StringBuffer cacheIds = new StringBuffer();
        boolean found = false;
        // The id list has a comma after every existing id, and currentKey is appended only when it
        // is new. Cache [a, b] with currentKey c sends "a,b,c", and with currentKey a sends
        // "a,b,". The command is "#maps <value> <ids>", where the value defaults to "60".
        for (int i = 0; i < pageCache.size(); i += 2) {
            String pageId = (String) pageCache.elementAt(i);
            if (pageId.equals(currentKey)) {
                found = true;
                pageCache.setElementAt(currentValue, i + 1);
            }
            cacheIds.append(pageId).append(",");
        }
        if (!found) {
            pageCache.addElement(currentKey);
            pageCache.addElement(currentValue);

            cacheIds.append(currentKey);
        }
        String mapInfo = getSetting("#maps");
        if (mapInfo == null) {
			mapInfo = "60";
		}
        sendCommand(new StringBuffer().append("#maps ").append(mapInfo).append(" ")
                .append(cacheIds.toString()).toString());

        currentKey = null;
        currentValue = null;
    }
    
    /**
     * 绘制图标
     */
    public final void drawIcon(Graphics g, int x, int y, int iconIndex) {
        // "ico" is a sheet with 9 cells of 16x16 per row. The clip keeps one cell, and the sheet
        // is shifted so that cell lands at x,y. Example: index 11 is column 2, row 1, so the sheet
        // is drawn at x-32, y-16.
        g.setClip(x, y, 16, 16);
        g.drawImage(getCachedImage("ico"), x - iconIndex % 9 * 16, y - iconIndex / 9 * 16, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * 绘制小图标
     */
    public final void drawSmallIcon(Graphics g, int x, int y, int iconIndex) {
        // "si" is a single row of 9x9 cells; index 3 draws the strip at x-27.
        g.setClip(x, y, 9, 9);
        g.drawImage(getCachedImage("si"), x - iconIndex * 9, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 绘制进度条
     */
    private void drawProgressBar(Graphics g, int x, int y, int progress) {
        // The top 9-pixel row of "jd" is the 86-pixel frame. The fill is a 5-pixel-high clip
        // starting 2 pixels in, drawn from the image's second row (9 pixels higher) and slid by
        // progress-17. run passes messageTimer % 100, which stays between 1 and 82, the inner
        // width of the frame.
        g.setClip(x, y, 86, 9);
        g.drawImage(getCachedImage("jd"), x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(x + 2, y + 2, progress, 5);
        g.drawImage(getCachedImage("jd"), x + 2 + progress - 17, y - 9 + 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 绘制底部软键栏
     */
    public final void drawBottomBar(Graphics g, String leftText, String rightText, boolean fullBar) {
        Image titleImage = getCachedImage("comm");
        g.setColor(5249536);
        
        // When both labels exist and fullBar is set, a 22-pixel strip spans the whole width with
        // the labels 3 pixels from each edge. Otherwise each label gets its own piece of "comm".
        if ((leftText != null) && (rightText != null) && (fullBar)) {
            g.setClip(0, screenHeight - 22, screenWidth, 22);
            g.drawImage(titleImage, 0, screenHeight - 22, Graphics.TOP | Graphics.LEFT);
            g.drawString(leftText, 3, screenHeight - 18, Graphics.TOP | Graphics.LEFT);
            g.drawString(rightText, screenWidth - 3, screenHeight - 18, Graphics.RIGHT | Graphics.TOP);
            return;
        }

        if (leftText != null) {
            int width = font.stringWidth(leftText);
            // The body is width+5 wide. The next 5 pixels show the image's last 5 columns, because
            // the image is drawn with its right edge at width+10. Example: a 30-pixel label gets a
            // body to x=35 and a cap from 35 to 40.
            g.setClip(0, screenHeight - 22, width + 5, 22);
            g.drawImage(titleImage, 0, screenHeight - 22, Graphics.TOP | Graphics.LEFT);
            g.setClip(width + 5, screenHeight - 22, 5, 22);
            g.drawImage(titleImage, width + 10 - titleImage.getWidth(), screenHeight - 22, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, screenHeight - 22, width + 5, 20);
            g.drawString(leftText, 5, screenHeight - 18, Graphics.TOP | Graphics.LEFT);
        }
        if (rightText != null) {
            int width = font.stringWidth(rightText);
            // Mirrors the left case. The body ends 5 pixels before the right edge, and the cap
            // shows the image's last 5 columns in the final 5 pixels.
            g.setClip(screenWidth - width - 10, screenHeight - 22, width + 5, 22);
            g.drawImage(titleImage, screenWidth - width - 10, screenHeight - 22, Graphics.TOP | Graphics.LEFT);
            g.setClip(screenWidth - 5, screenHeight - 22, 5, 22);
            g.drawImage(titleImage, screenWidth - titleImage.getWidth(), screenHeight - 22, Graphics.TOP | Graphics.LEFT);
            g.setClip(screenWidth - width - 5, screenHeight - 22, width + 5, 20);
            g.drawString(rightText, screenWidth - width - 5, screenHeight - 18, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 纵向平铺绘制指定图片
     */
    public final void drawTiledImage(Graphics g, String imageName, int x, int y, int width, int height) {
        // Fills 32-pixel bands, each showing the image from 2 pixels below its top, then a shorter
        // band for the remainder. A height of 70 gives two 32-pixel bands and one of 6.
        int fullTiles = height / 32;
        for (int i = 0; i < fullTiles; i++) {
            g.setClip(x, y, width, 32);
            g.drawImage(getCachedImage(imageName), x, y - 2, Graphics.TOP | Graphics.LEFT);
            y += 32;
        }
        if (height % 32 != 0) {
            g.setClip(x, y, width, height % 32);
            g.drawImage(getCachedImage(imageName), x, y - 2, Graphics.TOP | Graphics.LEFT);
		}
    }
    
    /**
     * 纵向平铺绘制水平居中的图片
     */
    public final void drawTiledCentered(Graphics g, int x, int y, int width, int height) {
        // Same banding as drawTiledImage, but "ba" is centred in the width and drawn without the
        // 2-pixel offset.
        int fullTiles = height / 32;
        for (int i = 0; i < fullTiles; i++) {
            g.setClip(x, y, width, 32);
            g.drawImage(getCachedImage("ba"), x + width / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += 32;
        }
        if (height % 32 != 0) {
            g.setClip(x, y, width, height % 32);
            g.drawImage(getCachedImage("ba"), x + width / 2, y, Graphics.HCENTER | Graphics.TOP);
		}
    }

    /**
     * 绘制主界面背景
     */
    public final void drawWindowBack(Graphics g, int x, int y) {
        // The clip keeps the top-left 144x98 of "fback"; drawMenuBack does the same with an 80x151
        // region of "fmenu".
        g.setClip(x, y, 144, 98);
        g.drawImage(getCachedImage("fback"), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 绘制菜单背景
     */
    public final void drawMenuBack(Graphics g, int x, int y) {
        g.setClip(x, y, 80, 151);
        g.drawImage(getCachedImage("fmenu"), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 用 48x48 的图块平铺绘制全屏背景
     */
    public final void drawBackground(Graphics g) {
        // Covers the screen with 48x48 tiles and stops at the first row or column that starts
        // off-screen. On 128x160 that gives columns at 0, 48 and 96 and rows at 0, 48, 96 and 144.
        Image bgImage = getCachedImage("b2");
        int tileW = 48;
        int tileH = 48;
        for (int i = 0; i < screenHeight / tileH + 1; i++) {
            int y = i * tileH;
            if (y >= screenHeight) {
                return;
            }
            for (int j = 0; j < screenWidth / tileW + 1; j++) {
                int x = j * tileW;
                if (x >= screenWidth) {
					break;
				} else {
                    g.setClip(x, y, tileW, tileH);
                    g.drawImage(bgImage, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * 绘制数字文本
     */
    public final void drawNumber(Graphics g, int x, int y, String text, int fontStyle) {
        // "num" holds 7x9 glyphs: digits in columns 0-9, '-' at offset 70, and '+' and ':' at
        // offset 77. fontStyle picks the 9-pixel row. Other characters leave a blank 7-pixel gap.
        // Example: "12" in style 1 draws '1' at x-7,y-9 and then '2' at (x+7)-14.
        Image numberImage = getCachedImage("num");
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            g.setClip(x, y, 7, 9);

            if ((ch >= '0') && (ch <= '9')) {
                g.drawImage(numberImage, x - 7 * (ch - '0'), y - 9 * fontStyle, Graphics.TOP | Graphics.LEFT);
            } else if (ch == '-') {
                g.drawImage(numberImage, x - 70, y - 9 * fontStyle, Graphics.TOP | Graphics.LEFT);
            } else if (ch == '+') {
                g.drawImage(numberImage, x - 77, y - 9 * fontStyle, Graphics.TOP | Graphics.LEFT);
            } else if (ch == ':') {
                g.drawImage(numberImage, x - 77, y - 9 * fontStyle, Graphics.TOP | Graphics.LEFT);
            }

            x += 7;
        }
    }

    /**
     * 按指定颜色和锚点绘制一行文本
     */
    public static void drawTextLine(Graphics g, int x, int y, String text, int color, int align) {
        // The clip is a full-width band one font height tall starting at y. A null text draws
        // nothing and leaves the clip and colour unchanged.
        if (text != null) {
            g.setClip(0, y, screenWidth, fontHeight);
            g.setColor(color);
            g.drawString(text, x, y, align);
        }
    }

    /**
     * 绘制边框
     */
    public final void drawFrame(Graphics g, int left, int top, int right, int bottom) {
        Image horizontal = getCachedImage("heng");
        // The horizontal edges are 6 pixels tall and inset 5 pixels on the left and 3 on the
        // right. The bottom edge is drawn 12 pixels above bottom, so the image's second 6-pixel
        // row shows.
        g.setClip(left + 5, top, right - left - 8, 6);
        g.drawImage(horizontal, left + (right - left) / 2, top, Graphics.HCENTER | Graphics.TOP);
        g.setClip(left + 5, bottom - 6, right - left - 8, 6);
        g.drawImage(horizontal, left + (right - left) / 2, bottom - 12, Graphics.HCENTER | Graphics.TOP);

        Image vertical = getCachedImage("shu");
        // The vertical edges are 5 pixels wide; the right one draws "shu" at right-10, so its
        // columns 5 to 9 show.
        g.setClip(left, top, 5, bottom - top);
        g.drawImage(vertical, left, top, Graphics.TOP | Graphics.LEFT);
        g.setClip(right - 5, top, 5, bottom - top);
        g.drawImage(vertical, right - 10, top, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 绘制素材
     */
    public static void drawSprite(Graphics g, int x, int y, String spriteName) {
        // A name missing from SpriteRegistry2 draws nothing.
        Sprite sprite = SpriteRegistry2.getSprite(spriteName);
        if (sprite != null) {
            sprite.draw(g, x, y, 24);
        }
    }

    /**
     * 解析一个字段
     */
    private boolean parseSegment(String text, String fieldName) {
        // The field name gets a trailing '_'. The segment runs from just after it to the next '#'
        // searched from two characters past its start, or to the end of the text. Example:
        // "#a_sX|hY#b_..." with "#a" gives "sX|hY", so skins [X] and hosts [Y]. Without a match
        // both arrays stay as they were and false is returned.
        if (!fieldName.endsWith("_")) {
			fieldName = new StringBuffer().append(fieldName).append("_").toString();
		}
        int startIndex = text.indexOf(fieldName);
        if (startIndex < 0) {
			return false;
		}

        int endIndex = text.indexOf("#", startIndex + 2);
        if (endIndex < 0) {
			endIndex = text.length();
		}
        String segment = text.substring(startIndex + fieldName.length(), endIndex);

        Vector skins = new Vector();
        Vector hosts = new Vector();
        // nextToken returns null at an empty token, so "sX||hY" yields only X and stops before hY.
        initTokenizer(segment, 0, "|");
        String token;
        // Tokens are never empty, so charAt(0) cannot fail. 's' tokens become skins and 'h'
        // tokens become hosts; other tokens are dropped.
        while ((token = nextToken()) != null) {
            char prefix = token.charAt(0);
            String value = token.substring(1);
            if (prefix == 's') {
                skins.addElement(value);
            } else if (prefix == 'h') {
                hosts.addElement(value);
            }
        }
        /**
         * 保存结果
         */
        hostNames = new String[hosts.size()];
        hosts.copyInto(hostNames);
        skinNames = new String[skins.size()];
        skins.copyInto(skinNames);
		return true;
    }
    
    /**
     * 把文本加入本地消息队列或发往服务器的命令队列
     */
    public static void sendCommand(String text) {
        // text must be non-empty. ESC hands the rest to messageQueue locally. 0x1C answers from
        // the cached setting named by the rest when one exists, and otherwise queues "cache
        // <rest>" with a short timer. '~' queues the rest with a short timer, '`' with a long one,
        // and any other text is queued whole with the timer unchanged.
        char prefix = text.charAt(0);
        if (prefix == '\u001b') {
            if (text.length() > 1) {
				messageQueue.addElement(text.substring(1));
			}
            return;
        }
        if (prefix == '\u001c') {
            String cached = getSetting(text.substring(1));
            if (cached != null) {
                messageQueue.addElement(cached);
                return;
            }
            commandQueue.addElement(new StringBuffer().append("cache ").append(text.substring(1))
                    .toString());
            messageTimer = 1;
        } else if (prefix == '~') {
            commandQueue.addElement(text.substring(1));
            messageTimer = 1;
        } else if (prefix == '`') {
            commandQueue.addElement(text.substring(1));
            messageTimer = 201;
        } else {
            commandQueue.addElement(text);
        }
        // A thread starts only when none is running. serverAddress must contain '#' after its
        // first character, and its tail from '#' (e.g. "#a" from "host#a") must be found in the
        // "newproxy" setting. Otherwise every queued command is dropped and the timer returns to
        // -1, so keys are accepted again.
        if ((netThread == null) && (commandQueue.size() > 0)) {
            String proxyInfo = getSetting("newproxy");
            boolean usedProxy = false;
            if (serverAddress != null) {
                int split = serverAddress.indexOf("#");
                if (split > 0) {
                    String key = serverAddress.substring(split);
                    usedProxy = instance.parseSegment(proxyInfo, key);
                }
            }
            if (usedProxy) {
                netThread = new NetworkThread();
                netThread.start();
            } else {
                commandQueue.removeAllElements();
                messageTimer = -1;
            }
        }
    }
    
    /**
     * 控制线程执行的任务
     */
    public final void run() {
        try {
            // The loading image stays for one second before the tables are read.
            Image loadingImage = loadImage("first");
            backGraphics.drawImage(loadingImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            repaint();
            serviceRepaints();
            Thread.sleep(1000L);

            // The order matters: the resource tables put default settings first, and loadSettings
            // then overwrites them with saved values. getVersion needs settings because it reads
            // "uaver", and MenuScene is created only after all of this.
            loadResourceTables();
            loadSettings();
            String versionString = getVersion(null);
            versionTag = versionString.substring(0, 3);
            String lastLoginStage = getSetting("setting");
            if (lastLoginStage != null) {
				loginStage = Integer.parseInt(lastLoginStage);
			}
            menuScene = new MenuScene();

            String user = getSetting("usr");
            // With no stored user a welcome message is queued for the menu; otherwise a GameScene
            // becomes the active scene.
            if (user == null) {
                messageQueue.addElement("<pmg(i)(c:[1]进入|[0]退出)(x:\u001b<rule)>\u001d{chat}欢迎进入《海贼王》网络游戏。\u001a  《玩家守则》已于海贼王官网\u001b1http://game.example\u001ba公布，进入游戏后即被默认阅读并同意此守则，请自觉遵守。\u001a\u001b1  每周一上午\u001b9为例行停机维护时间，如果无法登陆，请换个时间再试。");
            } else {
                mainScene = new GameScene();
                activeScene = mainScene;
            }

            while (true) {
                frameCount++;
                long startTime = System.currentTimeMillis();
                backGraphics.setClip(0, 0, screenWidth, screenHeight);
                sceneResult = 0;
                // The menu scene sees the key first, and whatever it returns goes to the active
                // scene, but only when that scene's processVector returned 0. The active scene
                // draws first, so the menu draws on top of it.
                if (pendingKey != -1000) {
					pendingKey = menuScene.handleKey(pendingKey);
				}
                if (activeScene != null) {
                    sceneResult = activeScene.processVector(messageQueue);
                    if (sceneResult == 0) {
						pendingKey = activeScene.handleKey(pendingKey);
					}
                }
                if (sceneResult == 0) {
					menuScene.processVector(messageQueue);
				}
                if (activeScene != null) {
					activeScene.draw(backGraphics);
				}
                menuScene.draw(backGraphics);
                if (messageTimer > 0) {
                    drawProgressBar(backGraphics, screenWidth / 2 - 44, screenHeight * 3 / 4, messageTimer % 100);

                    // Short cycles step 1, 4, ..., 82, then 85 wraps back to 1. Long cycles run
                    // 201 to 282 and then hold at 282. Both keep the drawn value, messageTimer %
                    // 100, between 1 and 82.
                    messageTimer += 3;
                    if (messageTimer > 200) {
                        if (messageTimer > 282) {
							messageTimer = 282;
						}
                    } else if (messageTimer > 82) {
						messageTimer = 1;
					}
                    if ((loginRetry >= 0) && (loginStage > 1)) {
                        String displayText = null;
                        // Above 600 the retry text shows; otherwise loginRetry/10 is appended, so
                        // 250 shows 25. The count drops by one per frame and stops at 0.
                        if (loginRetry > 600) {
                            displayText = "再次尝试登录！";
                        } else if (loginRetry >= 0) {
                            displayText = new StringBuffer().append("登录中....").append(loginRetry * 100 / 1000)
                                    .toString();
                        }
                        drawOutlinedText(backGraphics, screenWidth / 2, screenHeight * 3 / 4 + 6, displayText, Graphics.HCENTER | Graphics.TOP);

                        if (loginRetry > 0) {
                            loginRetry--;
                        }
                    }
                } else {
                    loginRetry = -1;
                }
                repaint();
                serviceRepaints();

                long elapsed = System.currentTimeMillis() - startTime;
                // Pads each frame to 100 ms; a frame that already took longer still sleeps 10 ms.
                // Any exception ends the loop and the thread.
                if (elapsed < 100L) {
					Thread.sleep(100L - elapsed);
				} else {
					Thread.sleep(10L);
				}
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void reconnect() {
        /**
         * 从现在状态重新连接至服务器
         */
        netThread = null;
        menuScene.online = false;
        menuScene.counter = 0;

        pageCache.removeAllElements();
        
        menuScene.busy = false;
        menuScene.pendingItems.removeAllElements();

        menuScene.view.content = null;

        String user = getSetting("usr");
        String password = getSetting("pwd");

        String currentVersion = getVersion(null);
        String versionInfo = new StringBuffer().append(currentVersion).append(".")
                .append(getSetting("ver")).append("\u001d").append(menuScene.clientInfo.channelId).toString();
        String loginName = "new";
        if ((user != null) && (password != null)) {
            loginName = new StringBuffer().append(user).append("\u001f")
                    .append(password).append("\u001eds").toString();
        }
        if (extraParams != null) {
            versionInfo = new StringBuffer().append(versionInfo).append("|").append(extraParams)
                    .toString();
        }
        String greetings = new StringBuffer().append(loginName).append("\n").append(versionInfo)
                .toString();

        String mapInfo = getSetting("#maps");
        if (mapInfo == null) {
            mapInfo = "60";
        }
        greetings = new StringBuffer().append(greetings).append("\n").append("#maps ").append(mapInfo)
                .append("\n").append("#chs").toString();
        pendingText = "";
        sessionCounter = 0;

        // It is sent unprefixed, so sendCommand leaves the timer alone; setting it to 1 afterwards
        // shows the progress bar and blocks keys.
        sendCommand(greetings);
        messageTimer = 1;
    }

    public static String getVersion(String newVer) {
        /**
         * 读取游戏版本
         */
        byte[] versionData = readResource("/csys/ver.dat");
        byte key = (byte) (versionData.length & 0xff);
        xorMaskBytes(versionData, key);
        String fullVersion = new String(versionData).trim();

        int dotCount = 0;
        int uaverStart = -1;
        int uaverEnd = -1;
        for (int i = 0; i < fullVersion.length(); i++) {
            // Character 46 is '.'. The positions of the 4th and 5th dots bound the field that
            // "uaver" replaces.
            if (fullVersion.charAt(i) == 46) {
                dotCount++;
                if (dotCount == 4) {
					uaverStart = i;
				}
                if (dotCount == 5) {
                    uaverEnd = i;
                    break;
                }
            }
        }

        if (newVer != null) {
			putSetting("uaver", newVer);
		}
        String uaver = getSetting("uaver");
        String result;
        // With uaver 9, "1.2.3.4.5.6" becomes "1.2.3.4.9.6", "1.2.3.4.5" becomes "1.2.3.4.9", and
        // a version with fewer than four dots gets ".9" appended.
        if ((uaverStart > 0) && (uaverEnd > 0)) {
            result = new StringBuffer().append(fullVersion.substring(0, uaverStart)).append(".")
                    .append(uaver).append(fullVersion.substring(uaverEnd)).toString();
        } else if ((uaverStart > 0) && (uaverEnd < 0)) {
            result = new StringBuffer().append(fullVersion.substring(0, uaverStart)).append(".")
                    .append(uaver).toString();
        } else {
            result = new StringBuffer().append(fullVersion).append(".").append(uaver).toString();
        }
        return result;
    }

    /**
     * 链式异或加密数据，是 xorMaskBytes 的逆运算
     */
	public static byte[] chainXorBytes(byte[] data) {
        // The seed is the array length modulo 256, so the data must keep its length for
        // xorMaskBytes to reverse this. Each output byte becomes the key for the next one, e.g.
        // for 3 bytes: out0 = d0^3, out1 = d1^out0, out2 = d2^out1.
        byte lastValue = (byte) (data.length & 0xff);
        // Works in place; the returned array is the argument itself.
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ lastValue);
            lastValue = data[i];
        }
        return data;
    }
    
    /**
     * 解密游戏资源数据
     */
    public static void xorMaskBytes(byte[] data, byte key) {
        // Undoes the chain built by chainXorBytes. Walking from the end means each byte is XORed
        // with its neighbour before that neighbour is changed. Only the first byte uses the key.
        // Example: stored [e0,e1,e2] with key k becomes [e0^k, e1^e0, e2^e1]. Callers pass length
        // & 0xff as the key, matching the seed that chainXorBytes uses.
        for (int i = data.length - 1; i > 0; i--) {
			data[i] = (byte) (data[i] ^ data[i - 1]);
		}
        // A zero-length array is left as it is.
        if (data.length > 0) {
			data[0] = (byte) (data[0] ^ key);
		}
    }

    /**
     * 入栈操作
     */
    public static void pushTagged(String text, char tag) {
        // An empty stack takes the entry directly, and tag 'a' clears the stack down to just this
        // entry. Otherwise the entry goes on top of a lower tag, replaces an equal one, or pops
        // higher ones and retries. Example: tags [b, d] pushing c pops d and then pushes on b,
        // giving [b, c].
        if (stateStack.empty()) {
            stateStack.addElement(text);
            return;
        }

        if (tag == 'a') {
            stateStack.removeAllElements();
            stateStack.addElement(text);
            return;
        }
        char topTag;
        do {
            String topEntry = (String) stateStack.peek();
            int startIndex = topEntry.indexOf("(g:") + 3;
            topTag = topEntry.charAt(startIndex);

            if (tag > topTag) {
                stateStack.push(text);
            } else if (tag == topTag) {
                stateStack.pop();
                stateStack.push(text);
            } else {
                stateStack.pop();
                // Popping the last entry means the new entry becomes the only one.
                if (stateStack.empty()) {
                    stateStack.push(text);
                    break;
                }
            }
        } while (tag < topTag);
    }

    /**
     * 加载游戏素材
     */
    public static Sprite loadSprite(String name) {
        // Sprites come from "c/<name>.chj". An unreadable resource gives null rather than a
        // Sprite.
        String path = new StringBuffer().append("c/").append(name).append(".chj").toString();
        byte[] data = readResource(path);
        if (data != null) {
            return new Sprite(data, name);
        }
        return null;
    }

    public final String nextToken() {
        // The position moves past a one-character delimiter. A delimiter right at the position
        // returns null and steps over it. Otherwise the text up to the next delimiter is returned,
        // or, with none left, the rest of the text. Example: "a|b" yields "a", "b", then null, and
        // "a||b" yields "a" and then null.
        int nextPos = scriptText.indexOf(scriptDelimiter, scriptPos);
        if (nextPos == scriptPos) {
            scriptPos = nextPos + 1;
            return null;
        }
        if (nextPos > scriptPos) {
            String token = scriptText.substring(scriptPos, nextPos);
            scriptPos = nextPos + 1;
            return token;
        }
        if (scriptPos < scriptText.length()) {
            String token = scriptText.substring(scriptPos);
            scriptPos = scriptText.length() + 1;
            return token;
        }
        return null;
    }
    
    /**
     * A missing token or non-numeric text gives 0 instead of an exception.
     */
    public final int nextInt() {
        try {
            return Integer.parseInt(nextToken());
        } catch (Exception e) {
        }
        return 0;
    }
    
    /**
     * Must be called before nextToken or nextInt; it replaces any parse that is in progress.
     */
    public final void initTokenizer(String text, int startPos, String delimiter) {
        scriptText = text;
        scriptPos = startPos;
        scriptDelimiter = delimiter;
    }

    /**
     * 画一个有描边的文字（黑底白字）
     */
    public static void drawOutlinedText(Graphics g, int x, int y, String text, int anchor) {
        // The full-screen clip undoes the narrow clips left by the other helpers. Four copies one
        // pixel off in each direction form the outline before the main text is drawn.
        g.setClip(0, 0, screenWidth, screenHeight);

        g.setColor(0);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);

        g.setColor(16777215);
        g.drawString(text, x, y, anchor);
    }

    /**
     * 用黑色填充整个屏幕
     */
    public static void clearScreen(Graphics g) {
        // Also resets the clip to the full screen, so drawing after this call is not limited to an
        // earlier region.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }
    
    /**
     * 绘制细边框
     */
    public final void drawSlider(Graphics g, int left, int top, int right, int bottom) {
        // Like drawFrame but with 4-pixel "heng2" and "shu2" pieces; the vertical edges are
        // clipped one pixel short at the top and bottom.
        Image horizontal = getCachedImage("heng2");
        g.setClip(left + 4, top, right - left - 8, 4);
        g.drawImage(horizontal, left + (right - left) / 2, top, Graphics.HCENTER | Graphics.TOP);
        g.setClip(left + 4, bottom - 4, right - left - 8, 4);
        g.drawImage(horizontal, left + (right - left) / 2, bottom - 4, Graphics.HCENTER | Graphics.TOP);

        Image vertical = getCachedImage("shu2");
        g.setClip(left, top + 1, 4, bottom - top - 2);
        g.drawImage(vertical, left, top, Graphics.TOP | Graphics.LEFT);
        g.setClip(right - 4, top + 1, 4, bottom - top - 2);
        g.drawImage(vertical, right - 4, top, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Restores the same defaults as the static initializer. It does not recreate settings,
     * stateStack or imageCache, which only the constructor creates.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("b");
        messageQueue = new Vector();
        commandQueue = new Vector();
        pageCache = new Vector();
        pendingText = "";
        messageTimer = -1;
        loginStage = 2;
        sessionId = 1L;
        recentKeys = new Vector();
        tabIndex = 0;
    }

    protected void keyRepeated(int keyCode) {
        new Thread(new SafeKeyPresser(this, keyCode, 1)).start();
    }

    public void ___keyPressed(int keyCode) {
        // A true result from CalraRel.keyPressed consumes the key. Otherwise keys are dropped
        // while a request timer is at 0 or more, before the first frame, or while paused. Only the
        // latest key is kept, so a second press before the next frame replaces the first.
        if (CalraRel.keyPressed(this, keyCode)) {
            return;
        }
        if ((messageTimer >= 0) || (frameCount <= 0) || (paused)) {
			return;
		}
        pendingKey = keyCode;
        keyHeld = true;
    }

    public void ___keyReleased(int keyCode) {
        // keyHeld stays set if CalraRel.keyReleased consumes the release.
        if (CalraRel.keyReleased(this, keyCode)) {
            return;
        }
        keyHeld = false;
    }

    public void ___keyRepeated(int keyCode) {
        // Repeats never reach pendingKey; they only go through CalraRel.keyRepeated.
        if (CalraRel.keyRepeated(this, keyCode)) {
			return;
		}
    }

    public static void staticSuperCleaningRoutine() {
        // Every static is nulled or zeroed, including messageTimer and pendingKey at 0 rather than
        // their defaults. Static helpers that use instance, settings or the queues throw until the
        // static defaults and a constructor have run again.
        instance = null;
        currentDisplayable = null;
        font = null;
        fontHeight = 0;
        backBuffer = null;
        backGraphics = null;
        screenWidth = 0;
        screenHeight = 0;
        confirmTextWidth = 0;
        frameCount = 0;
        midlet = null;
        display = null;
        serverAddress = null;
        sessionCounter = 0;
        messageQueue = null;
        commandQueue = null;
        pendingKey = 0;
        keyHeld = false;
        pageCache = null;
        activeScene = null;
        menuScene = null;
        pendingText = null;
        netThread = null;
        random = null;
        paused = false;
        stateStack = null;
        settings = null;
        messageTimer = 0;
        imageCache = null;
        resourceNames = null;
        resourceIndex = null;
        resourceTags = null;
        loginStage = 0;
        awaitingMap = false;
        labelMode = 0;
        autoMode = false;
        currentKey = null;
        currentValue = null;
        sessionId = 0L;
        hostNames = null;
        skinNames = null;
        inStory = false;
        recentKeys = null;
        tabIndex = 0;
        extraParams = null;
        loginRetry = 0;
        versionTag = null;
        mainScene = null;
    }

    public ChatController2(FakeMIDlet midlet, FakeDisplay display) {
        /**
         * 控制器初始化
         */
        setFullScreenMode(true);
        ChatController2.midlet = midlet;
        ChatController2.display = display;
        instance = this;
        currentDisplayable = this;

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        fontHeight = font.getHeight();
        screenWidth = 128;
        screenHeight = 160;
        confirmTextWidth = font.stringWidth("确定");
        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();
        backGraphics.setFont(font);
        imageCache = new Hashtable();

        // commandQueue is replaced here, while messageQueue and pageCache keep what the static
        // initializer created.
        commandQueue = new Vector();
        settings = new Vector();
        stateStack = new Stack();
        random = new Random();

        pendingInputs = new Vector();

        pendingKey = -1000;
        labelMode = 3;
        // Started last, so every field above is set before run() reads it.
        new Thread(this).start();
    }
}
