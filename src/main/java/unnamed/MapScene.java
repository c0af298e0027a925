/*
 * Runs a tile-map game screen: it loads a binary map, keeps the map's actors, tiles, overlays and
 * event cells, and draws them each frame. processCommands passes each queued server item to
 * handlePacket for byte arrays or handleCommand for strings. A scene packet loads map data through
 * loadMapData and loadMap, either from the cache or after requesting it while the queue is held.
 * updateScene moves actors, runs scripted story actions through advanceAction and parseAction, and
 * turns keys into server commands or walking. paintScene draws a cached map image that
 * drawMapCache shifts on scroll, then animated cells, overlays, actors sorted by y, raised
 * overlays, names and the HUD.
 */
package unnamed;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class MapScene
implements GameScreen {
    public static int baseOffset;
    /**
     * Counted in steps of 150: a killcycle command with n sets n*1000/150, so 20 gives 133; the
     * constructor's default is 134.
     */
    public static int killCycleDuration;
    /**
     * Map size in cells, read as signed bytes from header offsets 18 and 19; the map is 16 pixels
     * per cell.
     */
    public byte mapWidth;
    public byte mapHeight;
    /**
     * Visible map area in pixels: the map's pixel size, cut down to the screen size when the map
     * is larger.
     */
    public int viewWidth;
    public int viewHeight;
    public Vector actors;
    /**
     * Id of the actor the camera follows and that directional keys move; focusActor caches the
     * lookup.
     */
    public short targetActorId;
    /**
     * Frame number of the last key-driven step of the focus actor, or -1 when no walk is in
     * progress; updateScene compares it with AppController.frameCount to tell a tap from a held
     * key.
     */
    public volatile int actionTick;
    /**
     * The two map cache images: frontBuffer holds the map drawn at cachedScrollX/cachedScrollY,
     * and drawMapCache draws the shifted map into backBuffer and then swaps the pair.
     */
    public Image backBuffer;
    public Graphics backGraphics;
    public Image frontBuffer;
    public Graphics frontGraphics;
    /**
     * 0 lets keys walk the focus actor, -3 is set by follow and -4 by stop; loadMapData resets it
     * to 0 unless it is -4.
     */
    public byte walkMode;
    public int monsterId;
    /**
     * Cursor into the packet being parsed; readVarInt and readUtf8String move it past what they
     * read, and callers pass it back as the next position.
     */
    public int readPos;
    public boolean birdActive;
    /**
     * Slot 0 is the flight direction (2 flies left, 3 flies right), then each of two birds has an
     * active flag, x and y.
     */
    public int[] birdTracks = new int[7];
    public String birdSpriteName;
    public int scrollX;
    public int scrollY;
    /**
     * Scroll position at which frontBuffer was drawn; it differs from scrollX/scrollY until the
     * next drawMapCache catches up.
     */
    public int cachedScrollX;
    public int cachedScrollY;
    public TileSet[] tileSets;
    /**
     * 24 shared strip images of 16 tiles each, so indices 0 to 383 address them; loaded once for
     * all instances.
     */
    public static Image[] tileImages;
    /**
     * Per tile-table entry: the number of extra animation frames, and the image index, where
     * values from 384 on address largeTileImages.
     */
    public byte[] tileFrameCounts;
    public short[] tileImageIndex;
    public Image[] largeTileImages;
    /**
     * 12 bytes per overlay: byte 0 is the slot of its image in overlayImages, bytes 4-5 and 6-7
     * the little-endian x and y, 8 and 9 the width and height, 10 the visible flag and 11 the
     * overlay id.
     */
    public byte[] overlayEntries;
    public Vector overlayImages;
    /**
     * 4 bytes per event cell: tile x, tile y, then a little-endian 16-bit value read by
     * getEventValue.
     */
    public byte[] eventTable;
    /**
     * 4 bytes per cell, row by row: byte 0 has the tile set in its low nibble (15 selects the tile
     * table) and the height in its high nibble, byte 1 the tile, byte 2 the overlay tile (255 for
     * none), byte 3 flags where bit 128 draws the overlay above actors.
     */
    public byte[] cellData;
    /**
     * Two-byte {column, row} entries for cells whose tiles animate; drawCellList redraws them
     * every frame over the static cache.
     */
    public Vector animatedCells;
    /**
     * Overlay id, jump flag, target x and target y; once set, paintScene applies it on every
     * frame.
     */
    public int[] animParams;
    public SpriteRegistry focusActor;
    /**
     * Margin that centres a map smaller than the screen; a shake story action also moves offsetX
     * and restores it afterwards.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Non-null while a story runs; it holds the pending "<a>" command strings, and keys are
     * swallowed until it empties.
     */
    public Vector storyQueue;
    /**
     * The running story action: slot 0 is its kind (1 shake, 2 scroll, 3 text, 4 wait, 5 waiting
     * after an "a" entry) and slot 1 is usually a frame count.
     */
    public int[] actionState;
    public String storyEndText;
    public Image dialogIcon;
    public String overlayName;
    /**
     * Paint frames left in a timed wait, or -1 when none runs; paintScene counts it down, and
     * waitTotal keeps the start value for the progress bar.
     */
    public static int waitTimer;
    public static int waitTotal;
    /**
     * Command sent once the wait countdown reaches zero; waitText is the label shown meanwhile.
     */
    public String pendingCommand;
    public String waitText;
    public static String clockText;
    public static boolean clockVisible;

    static {
        // Also sets waitTimer to -1 so that paintScene draws no countdown and handleCommand does
        // not hold back commands.
        CalraRel.classLoaded("OO00OO");
        waitTimer = -1;
    }

    public MapScene() {
        this.actors = new Vector();
        this.animatedCells = new Vector();
        // The shared statics are set only while baseOffset is 0, so later instances keep values
        // changed by a killcycle command until staticSuperCleaningRoutine zeroes them.
        if (baseOffset == 0) {
            killCycleDuration = 134;
            baseOffset = -200;
        }
    }

    private static void loadTileImages() {
        // The strips are static and built once, so a later map load reuses them without reading
        // the resources again.
        if (tileImages == null) {
            tileImages = new Image[24];
            for (int index = 0; index < 24; index++) {
                byte[] data = AppController.readResource("/d/" + index + ".dat");
                // The bytes go through AppController.xorMaskBytes with the low byte of their
                // length (a 1000-byte file gives 232) before they are decoded as an image.
                AppController.xorMaskBytes(data, (byte)(data.length & 255));
                MapScene.tileImages[index] = Image.createImage(data, 0, data.length);
            }
        }
    }

    /**
     * Parses the map header, whose 16-bit values are little-endian: tile set count at 2, tile set
     * table at 4-5, tile count at 6, tile table at 8-9, overlay count at 10, overlay table at
     * 12-13, event count at 14, event table at 16-17, width and height at 18 and 19, and cells
     * from 20. It clears the previous map's actors and animated cells first.
     */
    private void loadMap(byte[] data) {
        MapScene.loadTileImages();
        this.actors.removeAllElements();
        this.animatedCells.removeAllElements();
        this.overlayEntries = new byte[0];
        this.overlayImages = null;
        int tileSetCount = data[2] & 15;
        int tileSetTable = (data[4] & 255) + ((data[5] & 255) << 8);
        this.tileSets = new TileSet[tileSetCount];
        for (int i = 0; i < tileSetCount; i++) {
            // Each tile set entry is four bytes: a 16-bit offset into the map data and a 16-bit
            // length.
            int offset = (data[tileSetTable + 4 * i] & 255) + ((data[tileSetTable + 4 * i + 1] & 255) << 8);
            int length = (data[tileSetTable + 4 * i + 2] & 255) + ((data[tileSetTable + 4 * i + 3] & 255) << 8);
            if (offset == 0) {
                // tile set stored in a separate resource, numbered by the length field
                byte[] external = AppController.readResource("/d/" + length + ".tij");
                // The first two bytes of the external resource are left out of the tile set data.
                this.tileSets[i] = new TileSet(external, 2, external.length - 2);
            } else {
                this.tileSets[i] = new TileSet(data, offset, length);
            }
        }
        int tileCount = data[6] & 255;
        int tileTable = (data[8] & 255) + ((data[9] & 255) << 8);
        this.tileFrameCounts = new byte[tileCount];
        this.tileImageIndex = new short[tileCount];
        short maxIndex = 0;
        // Tile entries are three bytes: a frame count, then a little-endian image index; maxIndex
        // records the highest index so the embedded strips can be counted.
        for (int i = 0; i < tileCount; i++) {
            this.tileFrameCounts[i] = data[tileTable + i * 3];
            this.tileImageIndex[i] = (short)(data[tileTable + i * 3 + 1] & 255);
            this.tileImageIndex[i] += (data[tileTable + i * 3 + 2] & 255) << 8;
            if (this.tileImageIndex[i] > maxIndex) {
                maxIndex = this.tileImageIndex[i];
            }
        }
        if (maxIndex >= 384) {
            // indices from 384 on refer to tile strips embedded in the map data
            int imageCount = (maxIndex - 384 + 1) / 16;
            if ((maxIndex - 384 + 1) % 16 != 0) {
                imageCount++;
            }
            this.largeTileImages = new Image[imageCount];
            // The strip table follows the tile table directly, four bytes (offset, length) per
            // strip.
            int imageTable = tileTable + tileCount * 3;
            for (int i = 0; i < imageCount; i++) {
                int offset = (data[imageTable + 4 * i] & 255) + ((data[imageTable + 4 * i + 1] & 255) << 8);
                int length = (data[imageTable + 4 * i + 2] & 255) + ((data[imageTable + 4 * i + 3] & 255) << 8);
                this.largeTileImages[i] = Image.createImage(data, offset, length);
            }
        } else {
            this.largeTileImages = null;
        }
        int overlayCount = data[10] & 255;
        if (overlayCount > 0) {
            this.overlayImages = new Vector();
            int overlayTable = (data[12] & 255) + ((data[13] & 255) << 8);
            this.overlayEntries = new byte[overlayCount * 12];
            // The raw entries are copied first; byte 0 is then replaced by the image slot, while
            // the offset and length read below still come from the map data.
            System.arraycopy(data, overlayTable, this.overlayEntries, 0, this.overlayEntries.length);
            for (int i = 0; i < overlayCount; i++) {
                int imageOffset = (data[overlayTable + 12 * i] & 255) + ((data[overlayTable + 12 * i + 1] & 255) << 8);
                int imageLength = (data[overlayTable + 12 * i + 2] & 255) + ((data[overlayTable + 12 * i + 3] & 255) << 8);
                boolean found = false;
                // overlayImages holds pairs of (offset, image)
                for (int j = 0; j < this.overlayImages.size(); j += 2) {
                    // Overlays with the same image offset share one decoded image; slot j+1 is the
                    // image after its offset key, so the first image sits at slot 1, the next new
                    // one at slot 3.
                    if (imageOffset == ((Integer)this.overlayImages.elementAt(j)).intValue()) {
                        this.overlayEntries[i * 12] = (byte)(j + 1);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    this.overlayImages.addElement(new Integer(imageOffset));
                    this.overlayImages.addElement(Image.createImage(data, imageOffset, imageLength));
                    this.overlayEntries[i * 12] = (byte)(this.overlayImages.size() - 1);
                }
            }
        }
        int eventCount = data[14] & 255;
        int eventOffset = (data[16] & 255) + ((data[17] & 255) << 8);
        this.eventTable = new byte[eventCount * 4];
        System.arraycopy(data, eventOffset, this.eventTable, 0, this.eventTable.length);
        this.mapWidth = data[18];
        this.mapHeight = data[19];
        this.cellData = new byte[this.mapWidth * this.mapHeight * 4];
        // The cell block is copied from offset 20, mapWidth*mapHeight*4 bytes long.
        System.arraycopy(data, 20, this.cellData, 0, this.cellData.length);
        // collect the cells that are animated and have to be redrawn every frame
        for (int row = 0; row < this.mapHeight; row++) {
            for (int col = 0; col < this.mapWidth; col++) {
                int cell = (row * this.mapWidth + col) * 4;
                int tileSet = this.cellData[cell] & 15;
                // Cells from a tile set count as animated when that set has more than one frame;
                // cells from the tile table count when their tile has frames and bit 128 is clear.
                // Each continue keeps a cell from being added a second time for its overlay.
                if (tileSet < 15) {
                    if (this.tileSets[tileSet].frames > 1) {
                        byte[] position = new byte[2];
                        position[0] = (byte)col;
                        position[1] = (byte)row;
                        this.animatedCells.addElement(position);
                        continue;
                    }
                } else {
                    int tile = this.cellData[cell + 1] & 255;
                    if (tile < 255 && (this.cellData[cell + 3] & 128) == 0 && this.tileFrameCounts[tile] > 0) {
                        byte[] position = new byte[2];
                        position[0] = (byte)col;
                        position[1] = (byte)row;
                        this.animatedCells.addElement(position);
                        continue;
                    }
                }
                int overlayTile = this.cellData[cell + 2] & 255;
                // An overlay with bit 128 set is skipped here because drawUpperOverlays redraws it
                // on every frame anyway.
                if (overlayTile < 255 && (this.cellData[cell + 3] & 128) == 0 && this.tileFrameCounts[overlayTile] > 0) {
                    byte[] position = new byte[2];
                    position[0] = (byte)col;
                    position[1] = (byte)row;
                    this.animatedCells.addElement(position);
                }
            }
        }
        // With a 176x208 screen, a 10x8 map gives a 160x128 view centred with offsetX 8 and
        // offsetY 40; a map larger than the screen gets the full screen and no offset.
        this.viewWidth = 16 * this.mapWidth > AppController.screenWidth ? AppController.screenWidth : 16 * this.mapWidth;
        this.viewHeight = 16 * this.mapHeight > AppController.screenHeight ? AppController.screenHeight : 16 * this.mapHeight;
        if (16 * this.mapWidth < AppController.screenWidth) {
            this.offsetX = (AppController.screenWidth - 16 * this.mapWidth) / 2;
        } else {
            this.offsetX = 0;
        }
        if (16 * this.mapHeight < AppController.screenHeight) {
            this.offsetY = (AppController.screenHeight - 16 * this.mapHeight) / 2;
        } else {
            this.offsetY = 0;
        }
        // Clears the shared buffer to white with full clip, so nothing from the previous screen
        // shows before the map cache exists.
        AppController.bufferGraphics.setFont(AppController.font);
        AppController.bufferGraphics.setClip(0, 0, AppController.screenWidth, AppController.screenHeight);
        AppController.bufferGraphics.setColor(16777215);
        AppController.bufferGraphics.fillRect(0, 0, AppController.screenWidth, AppController.screenHeight);
    }

    /**
     * Called once per frame with the pressed key; a return value of -1000 means this screen
     * consumed the key.
     */
    public final int updateScene(int key) {
        // While a story runs, each frame advances its current action, and the key is dropped so
        // players cannot act during it.
        if (this.storyQueue != null) {
            if (this.advanceAction() < 0) {
                this.storyQueue = null;
                this.dialogIcon = null;
            }
            key = -1000;
        }
        for (int i = 0; i < this.actors.size(); i++) {
            SpriteRegistry actor = (SpriteRegistry)this.actors.elementAt(i);
            // Ids below 1000 are moving actors; an update result of 2 makes moveActor take one
            // half-cell step.
            if (actor.id < 1000) {
                if (actor.update(this) == 2) {
                    this.moveActor(actor);
                }
                if (actor.id == this.targetActorId && this.storyQueue == null) {
                    // Half-cells are 8 pixels, so the camera centres the target actor's pixel
                    // position and clampScroll keeps it on the map.
                    this.clampScroll(actor.halfX * 8 - this.viewWidth / 2, actor.halfY * 8 - this.viewHeight / 2);
                }
            } else if (actor.turning && AppController.frameCount % 40 == 0) {
                // Object actors with turning set pick a random facing every 40 frames; the values
                // 0, 2, 4 and 6 match the four facings in setActorAnimation.
                actor.animFrame = (byte)(Math.abs(AppController.random.nextInt() % 4) * 2);
            }
        }
        if (key != -1000) {
            int action = AppController.mapKeyCode(key);
            if (!AppController.paused) {
                // Number keys 0, 1, 3, 7 and 9 send a fixed-prefix command ending in the digit,
                // and 5 sends "~5"; none of them moves the actor.
                int digit = key - Canvas.KEY_NUM0;
                if (digit == 0 || digit == 1 || digit == 3 || digit == 7 || digit == 9) {
                    AppController.sendCommand("\u001c".concat(String.valueOf(digit)));
                } else if (digit == 5) {
                    AppController.sendCommand("~".concat(String.valueOf(digit)));
                } else if (key == -6) {
                    AppController.sendCommand("\u001c1");
                } else if (key == -7) {
                    // Key -7 sends the prefixed "0" command when the "#rset" setting is absent or
                    // starts with '0', and "m5 2" otherwise.
                    String setting = AppController.getSetting("#rset");
                    if (setting == null) {
                        AppController.sendCommand("\u001c0");
                    } else if (setting.charAt(0) == '0') {
                        AppController.sendCommand("\u001c0");
                    } else {
                        AppController.sendCommand("m5 2");
                    }
                } else if (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT) {
                    if (this.focusActor == null) {
                        this.focusActor = this.findActor(this.targetActorId);
                    }
                    // A step starts only when walking is allowed and the actor stands exactly at
                    // its target, so a press during a half-cell move is ignored.
                    if (this.focusActor != null && this.focusActor.visible && this.walkMode == 0 && this.focusActor.halfX == this.focusActor.targetHalfX && this.focusActor.halfY == this.focusActor.targetHalfY) {
                        this.focusActor.act(action, this, true, AppController.keyHeld);
                        this.actionTick = AppController.frameCount;
                    }
                }
                key = -1000;
            } else if (AppController.menu.entries.size() == 0) {
                AppController.messages.addElement("<pmg>\u4f60\u73b0\u5728\u8fd8\u4e0d\u80fd\u8d70\u52a8");
            }
        }
        // After the key is released, the walk ends: the focus actor gets one more update and the
        // key is consumed.
        if (!AppController.keyHeld && this.actionTick > 0 && AppController.frameCount > this.actionTick) {
            this.actionTick = -1;
            if (this.focusActor != null) {
                this.focusActor.update(this);
            }
            key = -1000;
        }
        if (this.actionTick > 0 && this.walkMode == 0) {
            if (AppController.paused) {
                this.actionTick = -1;
                return key;
            }
            // Holding a direction repeats steps from two frames after the press (a press at frame
            // 100 repeats from 102), only when the actor is cell-aligned at even half-coordinates,
            // using the facing it already has.
            if (AppController.frameCount > this.actionTick + 1) {
                if (this.focusActor == null) {
                    this.focusActor = this.findActor(this.targetActorId);
                }
                if (this.focusActor != null && this.focusActor.halfX % 2 == 0 && this.focusActor.halfY % 2 == 0) {
                    this.focusActor.act(this.focusActor.behavior, this, true, false);
                }
            }
        }
        return key;
    }

    public final void paintScene(Graphics graphics) {
        // With a margin, the screen is cleared and framed, then drawing is shifted so map code can
        // use view coordinates; the shift is undone before the HUD.
        if (this.offsetX != 0 || this.offsetY != 0) {
            AppController.clearScreen(graphics);
            AppController.instance.drawFrame2(graphics, this.offsetX - 4, this.offsetY - 4, AppController.screenWidth - this.offsetX + 4, AppController.screenHeight - this.offsetY + 4);
            graphics.translate(this.offsetX, this.offsetY);
        }
        // One extra cell on each side: scrollX 40 with viewWidth 160 gives columns 1 to 13.
        int firstCol = this.scrollX / 16 - 1;
        int lastCol = (this.scrollX + this.viewWidth) / 16 + 1;
        int firstRow = this.scrollY / 16 - 1;
        int lastRow = (this.scrollY + this.viewHeight) / 16 + 1;
        // Draws nothing until renderMapCache has built the cache, for example through a walk or
        // follow command.
        this.drawMapCache(graphics, firstCol, lastCol, firstRow, lastRow);
        this.drawCellList(graphics);
        if (this.overlayEntries != null) {
            this.drawOverlays(graphics);
        }
        // Sorting by halfY draws lower actors last so they cover the ones behind them.
        MapScene.sortActorsByY(this.actors);
        for (int i = 0; i < this.actors.size(); i++) {
            SpriteRegistry actor = (SpriteRegistry)this.actors.elementAt(i);
            int x = actor.halfX * 8 - this.scrollX;
            int y = actor.halfY * 8 - this.scrollY;
            // The left bound allows for frameOffset so sprites drawn partly to the left of their
            // position still appear.
            if (x >= -actor.frameOffset && x <= this.viewWidth && y >= 0 && y <= this.viewHeight) {
                this.drawActorSprite(graphics, actor, x, y);
            }
        }
        // Overlays flagged with bit 128 are drawn after the actors so they cover them.
        this.drawUpperOverlays(graphics, firstCol, lastCol, firstRow, lastRow);
        // Label modes below 3 name every visible labelled actor on screen; higher modes name only
        // the focus actor.
        if (AppController.labelMode < 3) {
            for (int i = 0; i < this.actors.size(); i++) {
                SpriteRegistry actor = (SpriteRegistry)this.actors.elementAt(i);
                int x = actor.halfX * 8 - this.scrollX;
                int y = actor.halfY * 8 - this.scrollY;
                if (x >= -actor.frameOffset && x <= this.viewWidth && y >= 0 && y <= this.viewHeight && actor.visible && actor.labels != null) {
                    this.drawActorName(graphics, actor, x, y);
                }
            }
        } else if (this.focusActor != null) {
            int x = this.focusActor.halfX * 8 - this.scrollX;
            int y = this.focusActor.halfY * 8 - this.scrollY;
            this.drawActorName(graphics, this.focusActor, x, y);
        }
        if (this.birdActive) {
            this.drawBird(graphics);
        }
        if (this.animParams != null) {
            this.moveOverlay(this.animParams, false);
        }
        // The dialog icon blinks, shown for three frames and hidden for three.
        if (this.storyQueue != null && AppController.frameCount / 3 % 2 == 0) {
            graphics.setClip(AppController.screenWidth / 2 - 20, 5, 41, 20);
            graphics.drawImage(this.dialogIcon, AppController.screenWidth / 2 - 20, 5, Graphics.TOP | Graphics.LEFT);
        }
        if (this.offsetX != 0 || this.offsetY != 0) {
            graphics.translate(- this.offsetX, - this.offsetY);
        }
        if (this.overlayName != null) {
            AppController.instance.drawTiledColumn(graphics, this.overlayName, 0, 0, AppController.screenWidth, AppController.screenHeight);
        }
        if (clockVisible) {
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            // The clock text is rebuilt from the device time zone on every paint while visible.
            clockText = MapScene.twoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + MapScene.twoDigits(calendar.get(Calendar.MINUTE));
            AppController.drawOutlinedString(graphics, AppController.screenWidth - 50, 5, clockText, Graphics.TOP | Graphics.LEFT);
        }
        // During a timed wait, '*' in the text shows the seconds left: waitTimer 25 shows 3. The
        // bar's clip width is (waitTotal-waitTimer)*87/waitTotal, so total 50 with 25 left reveals
        // 43 pixels. The early return keeps pendingCommand from firing.
        if (waitTimer > 0) {
            StringBuffer stringBuffer = new StringBuffer(this.waitText);
            int starIndex = this.waitText.indexOf("*");
            if (starIndex != -1) {
                // '*' is replaced by the remaining seconds
                stringBuffer.deleteCharAt(starIndex);
                stringBuffer.insert(starIndex, waitTimer / 10 + 1);
            }
            AppController.instance.drawTiledColumn(graphics, "tou7", 0, AppController.screenHeight * 3 / 4 - 20, AppController.screenWidth, 25);
            graphics.setColor(0);
            graphics.drawString(stringBuffer.toString(), AppController.screenWidth / 2 + 1, AppController.screenHeight * 3 / 4 - 2, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.setColor(16777215);
            graphics.drawString(stringBuffer.toString(), AppController.screenWidth / 2, AppController.screenHeight * 3 / 4 - 3, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawImage(AppController.loadImage("jd0"), AppController.screenWidth / 2, AppController.screenHeight * 3 / 4, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.setClip(AppController.screenWidth / 2 - 43, 0, (waitTotal - waitTimer) * 87 / waitTotal, AppController.screenHeight);
            graphics.drawImage(AppController.loadImage("jd1"), AppController.screenWidth / 2, AppController.screenHeight * 3 / 4, Graphics.HCENTER | Graphics.BOTTOM);
            --waitTimer;
            return;
        }
        // When the countdown has reached zero, the stored command is sent and the pause set by the
        // wait command is lifted.
        if (this.pendingCommand != null) {
            waitTimer = -1;
            AppController.sendCommand(this.pendingCommand);
            AppController.paused = false;
            this.waitText = null;
            this.pendingCommand = null;
        }
    }

    /**
     * Pads to two digits: 7 gives "07", 12 stays "12".
     */
    private static String twoDigits(int value) {
        if (value < 10) {
            return "0" + value;
        }
        return new StringBuffer().append(value).append("").toString();
    }

    /**
     * Handles queued items in order and removes each one whose handler returns non-zero; items
     * returning 0 stay for a later call. A negative result stops at once: -1 while map data is
     * awaited, -2 after switching to combat.
     */
    public final byte processCommands(Vector commands) {
        if (AppController.awaitingMap) {
            // While awaiting a map, nothing is processed until the pending key and value arrive;
            // the whole data is then loaded and the cache saved.
            if (AppController.pendingKey == null || AppController.pendingValue == null) {
                return -1;
            }
            this.loadMapData(AppController.pendingValue);
            AppController.saveCache();
            AppController.awaitingMap = false;
        }
        int index = 0;
        while (index < commands.size()) {
            Object command = commands.elementAt(index);
            byte result;
            if (command.getClass().isArray()) {
                result = this.handlePacket((byte[])command);
            } else {
                result = this.handleCommand((String)command);
            }
            // The item is removed before a negative result is returned, so the command that caused
            // it is not seen again.
            if (result != 0) {
                if (commands.size() > index) {
                    commands.removeElementAt(index);
                }
                if (result < 0) {
                    return result;
                }
                continue;
            }
            ++index;
        }
        return 0;
    }

    private byte handleCommand(String command) {
        // During a timed wait every string command returns 0 and stays queued until the wait ends.
        if (waitTimer > 0) {
            return 0;
        }
        // The first "<a>" entry starts a story; later ones only join its queue.
        if (command.startsWith("<a>")) {
            if (this.storyQueue == null) {
                AppController.inStory = true;
                this.storyQueue = new Vector();
                this.dialogIcon = AppController.loadImage("dh");
                AppController.messageTimer = -1;
            }
            this.storyQueue.addElement(command);
            return 1;
        }
        if (command.startsWith("<cid")) {
            // Keeps the text after "<cid" and one more character; loginStep becomes the sum of its
            // character codes, so "ab" gives 195.
            AppController.lastMessage = command.substring(5);
            AppController.loginStep = 0;
            for (int i = 0; i < AppController.lastMessage.length(); i++) {
                AppController.loginStep += AppController.lastMessage.charAt(i);
            }
            return 1;
        }
        if (command.startsWith("<r>bird")) {
            this.birdActive = true;
            this.birdTracks = new int[7];
            if (command.length() > 8) {
                // The sprite name follows "<r>bird" and one separator; without it sprite "24" is
                // used. The cleared tracks make drawBird start from its idle spawn check.
                this.birdSpriteName = command.substring(8);
            } else {
                this.birdSpriteName = "24";
            }
            return 1;
        }
        if (command.equals("<r>stop")) {
            // -4 blocks key walking and, unlike other modes, survives loadMapData.
            this.walkMode = -4;
            return 1;
        }
        if (command.equals("<r>noenter")) {
            AppController.paused = false;
            AppController.messageTimer = -1;
            return 1;
        }
        if (command.equals("<r>cnt")) {
            AppController.paused = false;
            AppController.messageTimer = -1;
            return 1;
        }
        if (command.startsWith("<r>intros")) {
            SpriteRegistry.applyIntros(command);
            return 1;
        }
        if (command.startsWith("<r>npc")) {
            // Format "<r>npc <id>:<text>"; nothing after the colon clears the actor's text.
            int colon = command.indexOf(":");
            SpriteRegistry actor = this.findActor(Integer.parseInt(command.substring(7, colon)));
            if (actor != null) {
                if (colon == command.length() - 1) {
                    actor.npcText = null;
                } else {
                    actor.npcText = command.substring(colon + 1);
                }
            }
            return 1;
        }
        if (command.startsWith("<r>auto")) {
            if (command.charAt(8) == '1') {
                AppController.autoMode = true;
            } else {
                AppController.autoMode = false;
            }
            return 1;
        }
        if (command.startsWith("<r>wait")) {
            // Format "<r>wait <seconds>,<command>,<text>": seconds are stored times ten as paint
            // frames, the game is paused, and paintScene sends the command when the count runs
            // out.
            AppController.instance.setTokens(command, 8, ",");
            waitTimer = AppController.instance.nextInt() * 10;
            waitTotal = waitTimer;
            this.pendingCommand = AppController.instance.nextToken();
            this.waitText = AppController.instance.nextToken();
            AppController.messageTimer = -1;
            AppController.paused = true;
            return 1;
        }
        if (command.startsWith("<r>turn")) {
            AppController.instance.setTokens(command, 8, ",");
            String token;
            while ((token = AppController.instance.nextToken()) != null) {
                SpriteRegistry actor = this.findActor(Integer.parseInt(token));
                if (actor != null) {
                    actor.turning = true;
                }
            }
            return 1;
        }
        if (command.startsWith("<r>walk")) {
            // Sets the controlled actor, centres the view on it and redraws the whole cache, then
            // allows walking.
            this.targetActorId = (short)Integer.parseInt(command.substring(8));
            this.focusActor = this.findActor(this.targetActorId);
            if (this.focusActor != null) {
                this.scrollToActor(this.focusActor);
            }
            this.walkMode = 0;
            return 1;
        }
        if (command.startsWith("<r>follow")) {
            // Like walk but sets walkMode -3, so keys do not start steps.
            this.targetActorId = (short)Integer.parseInt(command.substring(10));
            this.focusActor = this.findActor(this.targetActorId);
            if (this.focusActor != null) {
                this.scrollToActor(this.focusActor);
            }
            this.walkMode = -3;
            return 1;
        }
        if (command.startsWith("<r>monster")) {
            this.monsterId = Integer.parseInt(command.substring(11));
            return 1;
        }
        if (command.startsWith("<r>killcycle ")) {
            // The text after "<r>killcycle " holds a whole number; killCycleDuration stores it
            // times 1000/150.
            killCycleDuration = Integer.parseInt(command.substring(13)) * 1000 / 150;
            return 1;
        }
        if (command.startsWith("<r>combat")) {
            // Builds the combat backdrop from the map: the view is centred on the map's middle,
            // the cache redrawn there, and its image handed to the combat screen with raised
            // overlays added. Without a loaded map a blank screen-size image is used.
            CombatScreen combatScreen = new CombatScreen();
            combatScreen.offsetX = this.offsetX;
            combatScreen.offsetY = this.offsetY;
            AppController.menu.lastDialog = null;
            combatScreen.monsterId = (short)Integer.parseInt(command.substring(10));
            Graphics graphics;
            if (this.viewWidth > 0 && this.viewHeight > 0) {
                this.clampScroll(this.mapWidth / 2 * 16 - this.viewWidth / 2, this.mapHeight / 2 * 16 - this.viewHeight / 2);
                this.renderMapCache(this.scrollX, this.scrollY);
                combatScreen.image = this.frontBuffer;
                graphics = combatScreen.image.getGraphics();
                this.drawUpperOverlays(graphics, this.scrollX / 16 - 1, (this.scrollX + this.viewWidth) / 16 + 1, this.scrollY / 16 - 1, (this.scrollY + this.viewHeight) / 16 + 1);
            } else {
                this.viewWidth = AppController.screenWidth;
                this.viewHeight = AppController.screenHeight;
                combatScreen.image = Image.createImage(this.viewWidth, this.viewHeight);
                graphics = combatScreen.image.getGraphics();
            }
            AppController.instance.drawFrameBack(graphics, AppController.screenWidth / 2 - 72 - this.offsetX, AppController.screenHeight / 2 - 49 - this.offsetY);
            AppController.instance.drawTiledColumn(graphics, "tou5", 0, 0, this.viewWidth, this.viewHeight);
            AppController.gameScreen = combatScreen;
            AppController.menu.entries.removeAllElements();
            // The screen swap has happened, so -2 stops processCommands from handing further items
            // to this scene.
            return -2;
        }
        if (command.startsWith("<r>hide")) {
            this.setOverlayVisible(command, (byte)0);
            return 1;
        }
        if (command.startsWith("<r>show")) {
            this.setOverlayVisible(command, (byte)1);
            return 1;
        }
        if (command.startsWith("<r>anim")) {
            this.setAnimParams(command);
            return 1;
        }
        // Other "<r>" commands are dropped; strings without that prefix return 0 and stay queued.
        if (command.startsWith("<r>")) {
            return 1;
        }
        return 0;
    }

    /**
     * Packet layout: a big-endian length in bytes 0-1 (the packet must have at least that many
     * bytes plus 2), a type in byte 2, then the payload. Short packets and unknown types are
     * dropped by returning 1.
     */
    private byte handlePacket(byte[] packet) {
        if (packet.length < 3) {
            return 1;
        }
        if (packet.length < packet[0] * 256 + (packet[1] & 255) + 2) {
            return 1;
        }
        this.readPos = 3;
        if (packet[2] == 1) {
            if (packet[this.readPos] == 0 || packet.length < 7) {
                return 1;
            }
            // Byte 3 holds the name length plus 128; a blank name is ignored.
            String sceneName = new String(packet, 4, (packet[3] & 255) - 128).trim();
            if ("".equals(sceneName)) {
                return 1;
            }
            CalraRel.out.println("\u521b\u5efa\u573a\u666f\uff1a " + sceneName);
            // The map key replaces the name's last two characters with "sj", so "town01" gives
            // "townsj".
            String mapKey = sceneName.substring(0, sceneName.length() - 2) + "sj";
            byte[] mapData = null;
            // A received map response is used only if its key matches; otherwise mapData stays
            // null and the map is requested again.
            if (AppController.pendingKey != null && AppController.pendingValue != null) {
                if (mapKey.equals(AppController.pendingKey)) {
                    mapData = AppController.pendingValue;
                    AppController.saveCache();
                }
            } else {
                mapData = AppController.getCachedBytes(mapKey);
            }
            if (mapData == null) {
                // Requests the map and returns -1 so processing halts; processCommands loads it
                // once the pending key and value are set.
                AppController.sendCommand("#map 60 " + mapKey);
                AppController.awaitingMap = true;
                AppController.messageTimer = 1;
                return -1;
            }
            SpriteRegistry.resetSprites();
            this.loadMapData(mapData);
        } else if (packet[2] == 4) {
            // Actor records: a length-prefixed name, then sprite, direction, id, x and y as
            // varints; records run while at least seven bytes remain, and sprite ids below 10 are
            // skipped.
            while (this.readPos < packet.length - 6) {
                String name = this.readUtf8String(packet, this.readPos);
                int spriteId = this.readVarInt(packet, this.readPos);
                byte direction = (byte)this.readVarInt(packet, this.readPos);
                short actorId = (short)this.readVarInt(packet, this.readPos);
                int tileX = this.readVarInt(packet, this.readPos);
                int tileY = this.readVarInt(packet, this.readPos);
                if (spriteId >= 10) {
                    this.addActor(name, spriteId, direction, actorId, tileX, tileY);
                }
            }
        } else if (packet[2] == 5) {
            // The first value is skipped; each following id/value pair adds the value's decimal
            // text to that actor's text.
            this.readVarInt(packet, this.readPos);
            while (this.readPos < packet.length) {
                short actorId = (short)this.readVarInt(packet, this.readPos);
                byte value = (byte)this.readVarInt(packet, this.readPos);
                SpriteRegistry actor = this.findActor(actorId);
                if (actor != null) {
                    if (actor.text == null) {
                        actor.text = "";
                    }
                    actor.text = actor.text + value;
                }
            }
        } else if (packet[2] == 6) {
            while (this.readPos < packet.length) {
                this.removeActor(this.readVarInt(packet, this.readPos));
            }
        } else if (packet[2] == 7) {
            // Places an actor on a tile at once; two values between the position and the direction
            // are read and ignored.
            int actorId = this.readVarInt(packet, this.readPos);
            byte tileX = (byte)this.readVarInt(packet, this.readPos);
            byte tileY = (byte)this.readVarInt(packet, this.readPos);
            this.readVarInt(packet, this.readPos);
            this.readVarInt(packet, this.readPos);
            byte direction = (byte)this.readVarInt(packet, this.readPos);
            SpriteRegistry actor = this.findActor(actorId);
            if (actor != null) {
                MapScene.setActorPosition(actor, tileX, tileY);
                actor.animFrame = direction;
                MapScene.setActorAnimation(actor);
            }
        } else if (packet[2] == 13) {
            SpriteRegistry actor = this.findActor(this.readVarInt(packet, this.readPos));
            if (actor != null) {
                actor.setup(this.readUtf8String(packet, this.readPos), actor.id);
            }
        } else if (packet[2] == 15) {
            // Moves the first actor onto the second actor's tile; if either is missing, the values
            // are still read and nothing changes.
            SpriteRegistry actor = this.findActor(this.readVarInt(packet, this.readPos));
            SpriteRegistry target = this.findActor(this.readVarInt(packet, this.readPos));
            this.readVarInt(packet, this.readPos);
            this.readVarInt(packet, this.readPos);
            byte direction = (byte)this.readVarInt(packet, this.readPos);
            if (actor != null && target != null) {
                MapScene.setActorPosition(actor, target.tileX, target.tileY);
                actor.animFrame = direction;
                MapScene.setActorAnimation(actor);
            }
        } else if (packet[2] == 19) {
            SpriteRegistry actor = this.findActor(this.readVarInt(packet, this.readPos));
            int spriteId = this.readVarInt(packet, this.readPos);
            if (actor != null) {
                // Switching sprites also clears both draw offsets, which belonged to the old
                // sprite.
                actor.spriteName = "".concat(String.valueOf(spriteId));
                actor.frameOffset = 0;
                actor.nameOffsetY = 0;
            }
        } else if (packet[2] == 23) {
            while (this.readPos < packet.length) {
                // Each cell update redraws that cell into the cache at the cache's own scroll
                // position, so the cache matches the new data without a full redraw; cells outside
                // the map are skipped.
                byte x = (byte)this.readVarInt(packet, this.readPos);
                byte y = (byte)this.readVarInt(packet, this.readPos);
                byte tileSet = (byte)this.readVarInt(packet, this.readPos);
                byte tile = (byte)this.readVarInt(packet, this.readPos);
                if (!this.isInsideMap(x, y)) {
                    continue;
                }
                this.cellData[(y * this.mapWidth + x) * 4] = tileSet;
                this.cellData[(y * this.mapWidth + x) * 4 + 1] = tile;
                if (this.frontBuffer != null) {
                    this.drawCell(this.frontGraphics, x, y, x * 16 - this.cachedScrollX, y * 16 - this.cachedScrollY);
                }
            }
        } else if (packet[2] == 25) {
            while (this.readPos < packet.length) {
                byte x = (byte)this.readVarInt(packet, this.readPos);
                byte y = (byte)this.readVarInt(packet, this.readPos);
                byte overlayTile = (byte)this.readVarInt(packet, this.readPos);
                byte flags = (byte)this.readVarInt(packet, this.readPos);
                if (!this.isInsideMap(x, y)) {
                    continue;
                }
                this.cellData[(y * this.mapWidth + x) * 4 + 2] = overlayTile;
                this.cellData[(y * this.mapWidth + x) * 4 + 3] = flags;
                if (this.frontBuffer != null) {
                    this.drawCell(this.frontGraphics, x, y, x * 16 - this.cachedScrollX, y * 16 - this.cachedScrollY);
                }
            }
        } else if (packet[2] == 27) {
            // Flag updates do not redraw the cache, so a change to bit 128 shows on screen only
            // once the cell is drawn again.
            while (this.readPos < packet.length) {
                byte x = (byte)this.readVarInt(packet, this.readPos);
                byte y = (byte)this.readVarInt(packet, this.readPos);
                byte flags = (byte)this.readVarInt(packet, this.readPos);
                if (!this.isInsideMap(x, y)) {
                    continue;
                }
                this.cellData[(y * this.mapWidth + x) * 4 + 3] = flags;
            }
        } else if (packet[2] == 29) {
            // Inserts or updates an event: an existing x/y entry gets the new value, otherwise the
            // table grows by four bytes. The value is stored little-endian, so 5001 becomes 137
            // then 19.
            while (this.readPos < packet.length) {
                byte x = (byte)this.readVarInt(packet, this.readPos);
                byte y = (byte)this.readVarInt(packet, this.readPos);
                short value = (short)this.readVarInt(packet, this.readPos);
                boolean found = false;
                for (int i = 0; i < this.eventTable.length / 4; ++i) {
                    if (this.eventTable[i * 4] == x && this.eventTable[i * 4 + 1] == y) {
                        this.eventTable[i * 4 + 2] = (byte)(value & 255);
                        this.eventTable[i * 4 + 3] = (byte)(value >> 8 & 255);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    byte[] grown = new byte[this.eventTable.length + 4];
                    System.arraycopy(this.eventTable, 0, grown, 0, this.eventTable.length);
                    grown[this.eventTable.length] = x;
                    grown[this.eventTable.length + 1] = y;
                    grown[this.eventTable.length + 2] = (byte)(value & 255);
                    grown[this.eventTable.length + 3] = (byte)(value >> 8 & 255);
                    this.eventTable = grown;
                }
            }
        } else if (packet[2] == 31) {
            SpriteRegistry actor = this.findActor(this.readVarInt(packet, this.readPos));
            if (actor != null) {
                // With more bytes after the actor id, an extra sprite with offsets and frame is
                // attached; with none, it is removed.
                if (this.readPos < packet.length) {
                    actor.extraSpriteName = "".concat(String.valueOf(this.readVarInt(packet, this.readPos)));
                    actor.extraOffsetX = (byte)this.readVarInt(packet, this.readPos);
                    actor.extraOffsetY = (byte)this.readVarInt(packet, this.readPos);
                    actor.extraAnim = (byte)this.readVarInt(packet, this.readPos);
                } else {
                    actor.extraSpriteName = null;
                }
            }
        }
        return 1;
    }

    /**
     * Runs one frame of the current story action, returning 0 while the story goes on and -1 once
     * the queue has emptied and "storyend" has been sent.
     */
    private byte advanceAction() {
        if (this.actionState != null) {
            // Shake: offsetX alternates 2 pixels either side of its saved value each frame for
            // actionState[1] frames, then returns to it.
            if (this.actionState[0] == 1) {
                // screen shake around the saved horizontal offset
                if ((AppController.frameCount & 1) == 0) {
                    this.offsetX = this.actionState[2] + 2;
                } else {
                    this.offsetX = this.actionState[2] - 2;
                }
                this.actionState[1]--;
                if (this.actionState[1] <= 0) {
                    this.offsetX = this.actionState[2];
                    this.actionState = null;
                }
            } else if (this.actionState[0] == 2) {
                // Scroll: each frame covers the remaining distance divided by the frames left, so
                // 0 to 100 over 4 frames passes 25, 50, 75 and 100, then snaps to the target.
                if (this.actionState[1] <= 0) {
                    this.clampScroll(this.actionState[2], this.actionState[3]);
                    this.actionState = null;
                } else {
                    this.clampScroll(this.scrollX + (this.actionState[2] - this.scrollX) / this.actionState[1], this.scrollY + (this.actionState[3] - this.scrollY) / this.actionState[1]);
                    this.actionState[1]--;
                }
            } else if (this.actionState[0] == 3) {
                // Text: the count ends the line by clearing the menu; a count of -1 from a zero
                // duration never reaches 0, so that line lasts until the menu empties.
                this.actionState[1]--;
                if (this.actionState[1] == 0) {
                    AppController.menu.entries.removeAllElements();
                    AppController.menu.active = false;
                    this.actionState = null;
                }
                if (AppController.menu.entries.size() == 0) {
                    this.actionState = null;
                }
            } else if (this.actionState[0] == 4) {
                this.actionState[1]--;
                if (this.actionState[1] <= 0) {
                    this.actionState = null;
                }
            }
        }
        // A kind-5 state is not counted down here; it stays until renderMapCache clears
        // actionState.
        if (this.actionState != null) {
            return 0;
        }
        if (this.storyQueue.size() <= 0) {
            if (this.storyEndText == null) {
                AppController.sendCommand("storyend");
            } else {
                AppController.sendCommand("storyend " + this.storyEndText);
                this.storyEndText = null;
            }
            AppController.inStory = false;
            // After the story the camera returns to the focus actor.
            if (this.focusActor != null) {
                this.clampScroll(this.focusActor.halfX * 8 - this.viewWidth / 2, this.focusActor.halfY * 8 - this.viewHeight / 2);
            }
            return -1;
        }
        // Takes entries until one starts a timed action, so actor changes and other instant
        // entries all run within one frame.
        do {
            String entry = (String)this.storyQueue.firstElement();
            this.actionState = this.parseAction(entry);
            this.storyQueue.removeElement(entry);
        } while (this.actionState == null && this.storyQueue.size() > 0);
        return 0;
    }

    /**
     * Entries read as "<a>", a kind letter, a separator and arguments from index 5; "<a>w 30", for
     * example, waits 30 frames.
     */
    private int[] parseAction(String entry) {
        char kind = entry.charAt(3);
        if (kind == 's') {
            // "<a>s <frames> <text>": shows a menu line, using addPmgLine for "<pmg" text; 0 or
            // less becomes -1, which lasts until the menu is closed.
            int space = entry.indexOf(" ", 5);
            int duration = Integer.parseInt(entry.substring(5, space));
            this.actionState = new int[2];
            this.actionState[0] = 3;
            this.actionState[1] = duration > 0 ? duration : -1;
            String text = entry.substring(space + 1);
            if (text.startsWith("<pmg")) {
                AppController.menu.addPmgLine(text);
            } else {
                AppController.menu.addLine(text);
            }
            AppController.paused = false;
        } else if (kind == 'k') {
            this.actionState = new int[4];
            // "<a>k <frames>": shakes the view, 4 frames when the count is below 1, starting from
            // the current offsetX.
            this.actionState[0] = 1;
            this.actionState[1] = Integer.parseInt(entry.substring(5));
            if (this.actionState[1] < 1) {
                this.actionState[1] = 4;
            }
            this.actionState[2] = this.offsetX;
            AppController.paused = true;
        } else if (kind == 'f' || kind == 'z') {
            // "<a>f <frames> <x> <y>" centres on a tile; "<a>z" moves by tile offsets from the
            // current scroll. A frame count below 1 becomes 4.
            int space = entry.indexOf(" ", 5);
            this.actionState = new int[4];
            this.actionState[0] = 2;
            this.actionState[1] = Integer.parseInt(entry.substring(5, space));
            if (this.actionState[1] < 1) {
                this.actionState[1] = 4;
            }
            int nextSpace = entry.indexOf(" ", space + 1);
            this.actionState[2] = Integer.parseInt(entry.substring(space + 1, nextSpace));
            this.actionState[3] = Integer.parseInt(entry.substring(nextSpace + 1));
            if (kind == 'z') {
                // relative to the current scroll position
                this.actionState[2] = this.actionState[2] * 16 + this.scrollX;
                this.actionState[3] = this.actionState[3] * 16 + this.scrollY;
            } else {
                this.actionState[2] = this.actionState[2] * 16 - this.viewWidth / 2;
                this.actionState[3] = this.actionState[3] * 16 - this.viewHeight / 2;
            }
            // When the horizontal target differs from scrollX, the vertical target is replaced by
            // scrollY, so such a scroll moves only horizontally.
            if (this.actionState[2] != this.scrollX) {
                this.actionState[3] = this.scrollY;
            }
            AppController.paused = true;
        } else if (kind == 'c') {
            // "<a>c <name> <sprite> <direction> <id> <x> <y>" adds an actor; the last number runs
            // to the end of the entry.
            int space1 = entry.indexOf(" ", 5);
            String name = entry.substring(5, space1);
            int space2 = entry.indexOf(" ", space1 + 1);
            int spriteId = Integer.parseInt(entry.substring(space1 + 1, space2));
            int space3 = entry.indexOf(" ", space2 + 1);
            int direction = Integer.parseInt(entry.substring(space2 + 1, space3));
            int space4 = entry.indexOf(" ", space3 + 1);
            int actorId = Integer.parseInt(entry.substring(space3 + 1, space4));
            int space5 = entry.indexOf(" ", space4 + 1);
            this.addActor(name, spriteId, direction, actorId, Integer.parseInt(entry.substring(space4 + 1, space5)), Integer.parseInt(entry.substring(space5 + 1)));
        } else if (kind == 'n') {
            // Saved text is sent with "storyend" when the queue empties.
            this.storyEndText = entry.substring(5);
        } else if (kind == 'd') {
            this.removeActor(Integer.parseInt(entry.substring(5)));
        } else if (kind == 'm') {
            // "<a>m <id> <text>": only the text after the last space is added, so the text can
            // hold no spaces.
            int lastSpace = entry.lastIndexOf(' ');
            SpriteRegistry actor = this.findActor(Integer.parseInt(entry.substring(5, lastSpace)));
            if (actor != null) {
                if (actor.text == null) {
                    actor.text = "";
                }
                actor.text = actor.text + entry.substring(lastSpace + 1);
            }
            AppController.paused = true;
        } else if (kind == 'a') {
            // Sends the argument to the server and sets the kind-5 state, which holds the story
            // until renderMapCache clears it.
            AppController.sendCommand("~t l " + entry.substring(5));
            AppController.paused = true;
            this.actionState = new int[2];
            this.actionState[0] = 5;
        } else if (kind == 'w') {
            this.actionState = new int[2];
            this.actionState[0] = 4;
            this.actionState[1] = Integer.parseInt(entry.substring(5));
            AppController.paused = true;
        } else if (kind == 'p') {
            if (this.focusActor == null) {
                this.focusActor = this.findActor(this.targetActorId);
            }
            if (this.focusActor != null) {
                if (this.focusActor.text == null) {
                    this.focusActor.text = "";
                }
                this.focusActor.text += entry.substring(5);
            }
            AppController.paused = true;
        } else if (kind == 'l') {
            AppController.paused = false;
        } else if (kind == 't') {
            // "<a>t 0" removes the screen overlay and drops three overlay images from the cache;
            // any other character selects "tou" with that character.
            char variant = entry.charAt(5);
            if (variant == '0') {
                this.overlayName = null;
                AppController.imageCache.remove("tou3");
                AppController.imageCache.remove("tou7");
                AppController.imageCache.remove("toua");
            } else {
                this.overlayName = "tou" + variant;
            }
        }
        return this.actionState;
    }

    /**
     * Actors start at whole tiles (half-coordinates are tile times 2) with matching targets, so
     * they stand still until moved.
     */
    private void addActor(String name, int spriteId, int direction, int actorId, int tileX, int tileY) {
        SpriteRegistry actor = new SpriteRegistry();
        actor.visible = true;
        actor.setup(name, actorId);
        if (spriteId > 0) {
            actor.spriteName = "".concat(String.valueOf(spriteId));
        }
        actor.animFrame = (byte)direction;
        actor.id = (short)actorId;
        actor.tileX = tileX;
        actor.tileY = tileY;
        actor.halfX = actor.tileX * 2;
        actor.halfY = actor.tileY * 2;
        actor.targetHalfX = actor.halfX;
        actor.targetHalfY = actor.halfY;
        // An id outside 0-4095 carries a name colour in its top bits: 8197 gives colour index 2
        // and id 5.
        if (actor.id < 0 || actor.id >= 4096) {
            // the top four bits of the id select the name colour
            actor.colors[0] = MapScene.colorForIndex(actor.id >> 12);
            actor.id &= 4095;
        }
        // Only ids below 999 get a facing from their direction; objects keep the default.
        if (actor.id < 999) {
            MapScene.setActorAnimation(actor);
        }
        this.actors.addElement(actor);
    }

    /**
     * Maps frames 0-1 to down, 2-3 to up, 4-5 to left and anything higher to right, matching the
     * walking frames 1, 3, 5 and 7 set by moveActor.
     */
    private static int setActorAnimation(SpriteRegistry spriteRegistry) {
        if (spriteRegistry.animFrame < 2) {
            spriteRegistry.behavior = Canvas.DOWN;
        } else if (spriteRegistry.animFrame < 4) {
            spriteRegistry.behavior = Canvas.UP;
        } else if (spriteRegistry.animFrame < 6) {
            spriteRegistry.behavior = Canvas.LEFT;
        } else {
            spriteRegistry.behavior = Canvas.RIGHT;
        }
        return spriteRegistry.behavior;
    }

    private void setOverlayVisible(String command, byte visible) {
        // Reads a comma-separated list of overlay ids after the first eight characters; each id
        // changes only the first overlay with that id.
        AppController.instance.setTokens(command, 8, ",");
        String token;
        while ((token = AppController.instance.nextToken()) != null) {
            int overlayId = Integer.parseInt(token);
            for (int i = 0; i < this.overlayEntries.length / 12; i++) {
                if ((this.overlayEntries[12 * i + 11] & 255) == overlayId) {
                    this.overlayEntries[12 * i + 10] = visible;
                    break;
                }
            }
        }
    }

    /**
     * Expects four comma-separated numbers after the first eight characters: overlay id, jump
     * flag, x and y.
     */
    private void setAnimParams(String command) {
        this.animParams = new int[4];
        AppController.instance.setTokens(command, 8, ",");
        for (int i = 0; i < this.animParams.length; i++) {
            this.animParams[i] = Integer.parseInt(AppController.instance.nextToken());
        }
    }

    private void moveOverlay(int[] params, boolean immediate) {
        int index = -1;
        for (int i = 0; i < this.overlayEntries.length / 12; i++) {
            if ((this.overlayEntries[i * 12 + 11] & 255) == params[0]) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            return;
        }
        int entry = index * 12;
        int x = (this.overlayEntries[entry + 4] & 255) + ((this.overlayEntries[entry + 5] & 255) << 8);
        int y = (this.overlayEntries[entry + 6] & 255) + ((this.overlayEntries[entry + 7] & 255) << 8);
        // Without the jump flag, each axis moves 8 pixels per frame until within 8 of the target:
        // x 100 towards 130 goes 108, 116, 124 and stops 6 short.
        if (params[1] == 0 && !immediate) {
            // step towards the target by 8 pixels per frame
            if (Math.abs(x - params[2]) >= 8) {
                x += x > params[2] ? -8 : 8;
            }
            if (Math.abs(y - params[3]) >= 8) {
                y += y > params[3] ? -8 : 8;
            }
        } else {
            x = params[2];
            y = params[3];
        }
        this.overlayEntries[entry + 4] = (byte)(x & 255);
        this.overlayEntries[entry + 5] = (byte)(x >> 8 & 255);
        this.overlayEntries[entry + 6] = (byte)(y & 255);
        this.overlayEntries[entry + 7] = (byte)(y >> 8 & 255);
        if (Math.abs(x - params[2]) <= 8) {
            // result is not used
            Math.abs(y - params[3]);
        }
    }

    /**
     * Draws the whole view into a fresh front image at the given scroll; callers that want
     * drawMapCache to use it must set the cached scroll. It also clears actionState, ending any
     * running story action.
     */
    private void renderMapCache(int left, int top) {
        this.frontBuffer = Image.createImage(this.viewWidth, this.viewHeight);
        this.frontGraphics = this.frontBuffer.getGraphics();
        this.frontGraphics.setFont(AppController.font);
        int firstCol = left / 16 - 1;
        int lastCol = (left + this.viewWidth) / 16 + 1;
        int firstRow = top / 16 - 1;
        int lastRow = (top + this.viewHeight) / 16 + 1;
        // The end bounds are exclusive here, unlike the inclusive loops in drawMapCache and
        // drawUpperOverlays.
        for (int row = firstRow; row < lastRow; row++) {
            if (row >= 0 && row < this.mapHeight) {
                int cellY = row * 16 - top;
                for (int col = firstCol; col < lastCol; col++) {
                    int cellX;
                    if (col >= 0 && col < this.mapWidth && (cellX = col * 16 - left) >= -16 && cellX <= this.viewWidth && cellY >= -16 && cellY <= this.viewHeight) {
                        this.drawCell(this.frontGraphics, col, row, cellX, cellY);
                    }
                }
            }
        }
        if (AppController.messageTimer > 0) {
            AppController.messageTimer = -1;
        }
        this.actionState = null;
    }

    private void drawMapCache(Graphics graphics, int firstCol, int lastCol, int firstRow, int lastRow) {
        if (this.frontBuffer == null) {
            return;
        }
        // On scroll, the old image is drawn shifted into the back image and only newly exposed
        // cells are redrawn. With cachedScrollX 32, scrollX 40 and viewWidth 160, the image moves
        // 8 pixels left and columns 12 to 13 are drawn.
        if (this.scrollX != this.cachedScrollX || this.scrollY != this.cachedScrollY) {
            if (this.backBuffer == null) {
                this.backBuffer = Image.createImage(this.viewWidth, this.viewHeight);
                this.backGraphics = this.backBuffer.getGraphics();
                this.backGraphics.setFont(AppController.font);
            }
            // shift the cached map and redraw only the newly exposed cells
            this.backGraphics.setClip(0, 0, this.viewWidth, this.viewHeight);
            this.backGraphics.drawImage(this.frontBuffer, this.cachedScrollX - this.scrollX, this.cachedScrollY - this.scrollY, Graphics.TOP | Graphics.LEFT);
            if (this.scrollX != this.cachedScrollX) {
                if (this.cachedScrollX - this.scrollX > 0) {
                    lastCol = this.cachedScrollX / 16;
                } else {
                    firstCol = (this.cachedScrollX + this.viewWidth) / 16;
                }
                this.cachedScrollX = this.scrollX;
            }
            if (this.scrollY != this.cachedScrollY) {
                if (this.cachedScrollY - this.scrollY > 0) {
                    lastRow = this.cachedScrollY / 16;
                } else {
                    firstRow = (this.cachedScrollY + this.viewHeight) / 16;
                }
                this.cachedScrollY = this.scrollY;
            }
            for (int row = firstRow; row <= lastRow; row++) {
                if (row >= 0 && row < this.mapHeight) {
                    int cellY = row * 16 - this.scrollY;
                    for (int col = firstCol; col <= lastCol; col++) {
                        int cellX;
                        if (col >= 0 && col < this.mapWidth && (cellX = col * 16 - this.scrollX) > -16 && cellX < this.viewWidth && cellY > -16 && cellY < this.viewHeight) {
                            this.drawCell(this.backGraphics, col, row, cellX, cellY);
                        }
                    }
                }
            }
            // The swap makes the freshly drawn image the front one and keeps the old one for reuse
            // on the next scroll.
            Image image = this.frontBuffer;
            this.frontBuffer = this.backBuffer;
            this.backBuffer = image;
            Graphics swapGraphics = this.frontGraphics;
            this.frontGraphics = this.backGraphics;
            this.backGraphics = swapGraphics;
        }
        graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
        graphics.drawImage(this.frontBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Tile-set cells draw through TileSet.drawTile with the signed tile byte and frame count.
     * Tile-table cells clip to 16x16 and shift a strip left, so index 37 uses strip 2 moved 80
     * pixels.
     */
    private void drawCell(Graphics graphics, int col, int row, int x, int y) {
        int cell = (row * this.mapWidth + col) * 4;
        int tileSet = this.cellData[cell] & 15;
        if (tileSet < 15) {
            this.tileSets[tileSet].drawTile(graphics, x, y, this.cellData[cell + 1], AppController.frameCount);
        } else {
            graphics.setClip(x, y, 16, 16);
            int tile = this.cellData[cell + 1] & 255;
            if (tile < 255) {
                int imageIndex = this.tileImageIndex[tile];
                if (imageIndex >= 384) {
                    imageIndex -= 384;
                    graphics.drawImage(this.largeTileImages[imageIndex / 16], x - 16 * (imageIndex % 16), y, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(tileImages[imageIndex / 16], x - 16 * (imageIndex % 16), y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        if ((this.cellData[cell + 3] & 128) == 0) {
            this.drawCellOverlay(graphics, col, row, x, y, AppController.frameCount);
        }
    }

    /**
     * Animated cells are drawn straight onto the screen every frame, not into the cache.
     */
    private void drawCellList(Graphics graphics) {
        int size = this.animatedCells.size();
        for (int i = 0; i < size; i++) {
            byte[] position = (byte[])this.animatedCells.elementAt(i);
            int y = position[1] * 16 - this.scrollY;
            int x = position[0] * 16 - this.scrollX;
            if (x > -16 && x < this.viewWidth && y > -16 && y < this.viewHeight) {
                this.drawCell(graphics, position[0], position[1], x, y);
            }
        }
    }

    private void drawOverlays(Graphics graphics) {
        for (int i = 0; i < this.overlayEntries.length / 12; i++) {
            int entry = i * 12;
            if (this.overlayEntries[entry + 10] != 0) {
                int x = (this.overlayEntries[entry + 4] & 255) + ((this.overlayEntries[entry + 5] & 255) << 8) - this.scrollX;
                int y = (this.overlayEntries[entry + 6] & 255) + ((this.overlayEntries[entry + 7] & 255) << 8) - this.scrollY;
                // The clip keeps each overlay within its width and height and is reset to the full
                // screen after drawing.
                if (x > - (this.overlayEntries[entry + 8] & 255) && x < this.viewWidth && y > - (this.overlayEntries[entry + 9] & 255) && y < this.viewHeight) {
                    graphics.setClip(x, y, this.overlayEntries[entry + 8] & 255, this.overlayEntries[entry + 9] & 255);
                    Image image = (Image)this.overlayImages.elementAt(this.overlayEntries[entry]);
                    graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, AppController.screenWidth, AppController.screenHeight);
                }
            }
        }
    }

    private void drawUpperOverlays(Graphics graphics, int firstCol, int lastCol, int firstRow, int lastRow) {
        for (int row = firstRow; row < lastRow + 1; row++) {
            if (row >= 0 && row < this.mapHeight) {
                int cellY = row * 16 - this.scrollY;
                for (int col = firstCol; col < lastCol + 1; col++) {
                    int cellX;
                    if (col >= 0 && col < this.mapWidth && (cellX = col * 16 - this.scrollX) > -16 && cellX < this.viewWidth && cellY > -16 && cellY < this.viewHeight && (this.cellData[(row * this.mapWidth + col) * 4 + 3] & 128) > 0) {
                        this.drawCellOverlay(graphics, col, row, cellX, cellY, AppController.frameCount);
                    }
                }
            }
        }
    }

    /**
     * An animated tile shows each frame for two game frames: with 3 extra frames at frame 10, it
     * draws base index plus 5 % 4, that is 1.
     */
    private void drawCellOverlay(Graphics graphics, int col, int row, int x, int y, int frame) {
        int cell = (row * this.mapWidth + col) * 4;
        int tile = this.cellData[cell + 2] & 255;
        if (tile == 255) {
            return;
        }
        graphics.setClip(x, y, 16, 16);
        if (this.tileImageIndex[tile] >= 384) {
            if (this.tileFrameCounts[tile] > 0) {
                int imageIndex = this.tileImageIndex[tile] - 384 + frame / 2 % (this.tileFrameCounts[tile] + 1);
                graphics.drawImage(this.largeTileImages[imageIndex / 16], x - 16 * (imageIndex % 16), y, Graphics.TOP | Graphics.LEFT);
                return;
            }
            int imageIndex = this.tileImageIndex[tile] - 384;
            graphics.drawImage(this.largeTileImages[imageIndex / 16], x - 16 * (imageIndex % 16), y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (this.tileFrameCounts[tile] > 0) {
            int imageIndex = this.tileImageIndex[tile] + frame / 2 % (this.tileFrameCounts[tile] + 1);
            graphics.drawImage(tileImages[imageIndex / 16], x - 16 * (imageIndex % 16), y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        short imageIndex = this.tileImageIndex[tile];
        graphics.drawImage(tileImages[imageIndex / 16], x - 16 * (imageIndex % 16), y, Graphics.TOP | Graphics.LEFT);
    }

    private void drawBird(Graphics graphics) {
        // When no bird is active, nextInt()%200 == 0 spawns a flock: one bird, or two on odd
        // frames, starting at the right edge flying left or the left edge flying right, near
        // mid-height.
        if (this.birdTracks[1] <= 0 && this.birdTracks[4] <= 0) {
            if (AppController.random.nextInt() % 200 == 0) {
                int count = 1;
                if ((AppController.frameCount & 1) > 0) {
                    count = 2;
                }
                // [0] is the direction, then x/y triples per bird
                this.birdTracks = new int[7];
                this.birdTracks[0] = (AppController.random.nextInt() & 1) + 2;
                for (int i = 0; i < count; i++) {
                    this.birdTracks[1 + 3 * i] = 1;
                    this.birdTracks[3 + 3 * i] = this.viewHeight / 2 + AppController.random.nextInt() % 16;
                    if (this.birdTracks[0] == 2) {
                        this.birdTracks[2 + 3 * i] = this.viewWidth - i * 16;
                    } else {
                        this.birdTracks[2 + 3 * i] = i * 16;
                    }
                }
            }
            return;
        }
        Sprite sprite = SpriteRegistry.findSprite(this.birdSpriteName);
        if (sprite == null) {
            return;
        }
        // Each bird moves 6 pixels per frame, is nudged 3 pixels up or down at random, and
        // deactivates once it leaves the view; it draws with frame 5 or 7 by direction.
        for (int i = 0; i < 2; i++) {
            if (this.birdTracks[1 + 3 * i] <= 0) {
                continue;
            }
            if (this.birdTracks[0] == 2) {
                this.birdTracks[2 + 3 * i] -= 6;
            } else {
                this.birdTracks[2 + 3 * i] += 6;
            }
            if (AppController.random.nextInt() % 5 == 0) {
                if (AppController.random.nextInt() > 0) {
                    this.birdTracks[3 + 3 * i] += 3;
                } else {
                    this.birdTracks[3 + 3 * i] -= 3;
                }
            }
            if (this.birdTracks[3 * i + 2] < -12 || this.birdTracks[3 * i + 2] > this.viewWidth) {
                this.birdTracks[3 * i + 1] = 0;
            }
            sprite.drawFrame(graphics, this.birdTracks[3 * i + 2], this.birdTracks[3 * i + 3], this.birdTracks[0] * 2 + 1, AppController.frameCount + AppController.random.nextInt() % 2);
        }
    }

    private void drawActorSprite(Graphics graphics, SpriteRegistry actor, int x, int y) {
        if (actor.visible && actor.spriteName != null) {
            // The cell's high nibble sets how high the actor is drawn; 12 to 15 become -3 to 0, so
            // baseY is y+12-height: height 4 gives y+8, 13 gives y+14.
            int height = this.cellData[(actor.tileX + actor.tileY * this.mapWidth) * 4] >> 4 & 15;
            if (height > 11) {
                height -= 15;
            }
            int baseY = y + (12 - height);
            Sprite sprite = SpriteRegistry.findSprite(actor.spriteName);
            if (sprite != null) {
                sprite.drawForActor(graphics, actor, x, baseY, AppController.frameCount);
            }
            Sprite extraSprite;
            if (actor.extraSpriteName != null && (extraSprite = SpriteRegistry.findSprite(actor.extraSpriteName)) != null) {
                // 127 means the extra sprite follows the actor's own frame
                byte frame = actor.extraAnim == 127 ? actor.animFrame : actor.extraAnim;
                int extraX = x + actor.extraOffsetX;
                if (AppController.labelMode < 3) {
                    extraX -= actor.widths[0] / 2;
                }
                extraSprite.drawFrame(graphics, extraX, baseY - actor.extraOffsetY, frame, AppController.frameCount);
            }
        }
    }

    private void drawActorName(Graphics graphics, SpriteRegistry actor, int x, int y) {
        int height = this.cellData[(actor.tileX + actor.tileY * this.mapWidth) * 4] >> 4 & 15;
        if (height > 11) {
            height -= 15;
        }
        // Objects always use label 0; moving actors use the current label mode, with anything
        // outside 0-2 treated as 0.
        int labelIndex = actor.id < 1000 ? AppController.labelMode : 0;
        if (labelIndex < 0 || labelIndex >= 3) {
            labelIndex = 0;
        }
        int baseY = y + (12 - height);
        int labelX = x + 8 - actor.widths[labelIndex] / 2;
        int labelY = baseY - actor.nameOffsetY - AppController.fontHeight;
        // A one-pixel shadow is black, or white when the label colour is the pure red or pure blue
        // of colorForIndex.
        if (actor.colors[labelIndex] != 16711680 && actor.colors[labelIndex] != 255) {
            AppController.drawClippedString(graphics, labelX + 1, labelY + 1, actor.labels[labelIndex], 0, Graphics.TOP | Graphics.LEFT);
        } else {
            AppController.drawClippedString(graphics, labelX + 1, labelY + 1, actor.labels[labelIndex], 16777215, Graphics.TOP | Graphics.LEFT);
        }
        AppController.drawClippedString(graphics, labelX, labelY, actor.labels[labelIndex], actor.colors[labelIndex], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Drops both cache images, so no map is drawn until a walk, follow or combat command builds
     * the cache again.
     */
    private void loadMapData(byte[] data) {
        this.loadMap(data);
        this.frontBuffer = null;
        this.backBuffer = null;
        if (this.walkMode != -4) {
            this.walkMode = 0;
        }
        this.actionTick = -1;
        this.birdActive = false;
        AppController.menu.lastText = null;
        this.monsterId = 0;
        AppController.paused = false;
    }

    /**
     * Takes one half-cell step towards the target, horizontal before vertical, stopping at the map
     * edges and keeping the tile as the half-coordinate divided by 2.
     */
    private byte moveActor(SpriteRegistry actor) {
        if (actor.targetHalfX < actor.halfX) {
            if (actor.halfX > 0) {
                --actor.halfX;
                actor.tileX = actor.halfX / 2;
                actor.animFrame = 5;
            }
        } else if (actor.targetHalfX > actor.halfX) {
            if (actor.halfX < (this.mapWidth - 1) * 2) {
                ++actor.halfX;
                actor.tileX = actor.halfX / 2;
                actor.animFrame = 7;
            }
        } else if (actor.targetHalfY < actor.halfY) {
            if (actor.halfY > 0) {
                --actor.halfY;
                actor.tileY = actor.halfY / 2;
                actor.animFrame = 3;
            }
        } else if (actor.targetHalfY > actor.halfY && actor.halfY < (this.mapHeight - 1) * 2) {
            ++actor.halfY;
            actor.tileY = actor.halfY / 2;
            actor.animFrame = 1;
        }
        // On reaching a whole tile, an event from 1000 to 1999 is sent as "t l"; 2000 and up also
        // pauses and sets messageTimer. Passing direction 0 means getEventValue returns only
        // values from 1001 to 3999.
        if (actor.halfX % 2 == 0 && actor.halfY % 2 == 0) {
            int event = this.getEventValue(actor.halfX, actor.halfY, 0);
            if (event > 999 && event < 2000) {
                AppController.sendCommand("t l ".concat(String.valueOf(event)));
            } else if (event >= 2000) {
                AppController.paused = true;
                AppController.sendCommand("t l ".concat(String.valueOf(event)));
                AppController.messageTimer = 1;
            }
        }
        return 2;
    }

    /**
     * Snaps the actor with no walking; any text it shows is emptied.
     */
    private static byte setActorPosition(SpriteRegistry spriteRegistry, int tileX, int tileY) {
        spriteRegistry.tileX = tileX;
        spriteRegistry.tileY = tileY;
        spriteRegistry.targetHalfX = tileX * 2;
        spriteRegistry.targetHalfY = tileY * 2;
        spriteRegistry.halfX = spriteRegistry.targetHalfX;
        spriteRegistry.halfY = spriteRegistry.targetHalfY;
        if (spriteRegistry.text != null) {
            spriteRegistry.text = "";
        }
        return 1;
    }

    private boolean isInsideMap(int x, int y) {
        return this.cellData != null && x >= 0 && x < this.mapWidth && y >= 0 && y < this.mapHeight;
    }

    private void removeActor(int actorId) {
        for (int i = 0; i < this.actors.size(); i++) {
            if (((SpriteRegistry)this.actors.elementAt(i)).id == actorId) {
                this.actors.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * A view of 176 on a 20-cell (320-pixel) map limits scrollX to 0..144; a map narrower than the
     * screen has viewWidth equal to its size, so scroll stays at 0.
     */
    private void clampScroll(int x, int y) {
        this.scrollX = x;
        this.scrollY = y;
        if (this.scrollX < 0) {
            this.scrollX = 0;
        } else if (this.scrollX > this.mapWidth * 16 - this.viewWidth) {
            this.scrollX = this.mapWidth * 16 - this.viewWidth;
        }
        if (this.scrollY < 0) {
            this.scrollY = 0;
        } else if (this.scrollY > this.mapHeight * 16 - this.viewHeight) {
            this.scrollY = this.mapHeight * 16 - this.viewHeight;
        }
    }

    private void scrollToActor(SpriteRegistry spriteRegistry) {
        this.clampScroll(spriteRegistry.tileX * 16 - this.viewWidth / 2, spriteRegistry.tileY * 16 - this.viewHeight / 2);
        // Setting the cached scroll straight after the full redraw keeps drawMapCache from
        // shifting the new image.
        this.renderMapCache(this.scrollX, this.scrollY);
        this.cachedScrollX = this.scrollX;
        this.cachedScrollY = this.scrollY;
    }

    private SpriteRegistry findActor(int actorId) {
        // Searching from the end returns the most recently added actor when ids repeat.
        for (int i = this.actors.size() - 1; i >= 0; i--) {
            SpriteRegistry spriteRegistry = (SpriteRegistry)this.actors.elementAt(i);
            if (spriteRegistry.id == actorId) {
                return spriteRegistry;
            }
        }
        return null;
    }

    public final boolean checkInteraction(int halfX, int halfY) {
        // Odd half-coordinates fail only when both are above 2, the same rule as in getEventValue.
        if (halfX % 2 == 1 || halfY % 2 == 1) {
            if (halfX > 2 && halfY > 2) {
                return false;
            }
        }
        for (int i = 0; i < this.actors.size(); i++) {
            SpriteRegistry spriteRegistry = (SpriteRegistry)this.actors.elementAt(i);
            // Only objects (id 1000 and up) on that tile react: a local message is queued if the
            // menu is empty, otherwise "o 1 <id>" is sent with the game paused; either way true is
            // returned.
            if (spriteRegistry.tileX == halfX / 2 && spriteRegistry.tileY == halfY / 2 && spriteRegistry.id >= 1000) {
                String message = spriteRegistry.getMessage();
                if (message != null) {
                    if (AppController.menu.entries.size() == 0) {
                        AppController.messages.addElement(message);
                    }
                } else {
                    AppController.paused = true;
                    AppController.sendCommand("o 1 ".concat(String.valueOf(spriteRegistry.id)));
                    AppController.messageTimer = 1;
                }
                return true;
            }
        }
        return false;
    }

    public final int getEventValue(int halfX, int halfY, int direction) {
        if (halfX % 2 == 1 || halfY % 2 == 1) {
            if (halfX > 2 && halfY > 2) {
                return 0;
            }
        }
        int tileX = halfX / 2;
        int tileY = halfY / 2;
        for (int i = 0; i < this.eventTable.length / 4; i++) {
            if (this.eventTable[i * 4] == tileX && this.eventTable[i * 4 + 1] == tileY) {
                short value = (short)((this.eventTable[i * 4 + 2] & 255) + ((this.eventTable[i * 4 + 3] & 255) << 8));
                // Values 1001-3999 trigger in any direction; 5000-5999 need UP, 6000-7999 DOWN,
                // 8000-11999 LEFT and 12000-19999 RIGHT; 4000-4999 never trigger. An entry that
                // does not match lets the search go on.
                if (value > 1000 && value < 4000) {
                    return value;
                }
                // higher ranges only trigger when facing the matching direction
                if (value >= 4000 && value < 20000) {
                    if (direction == Canvas.RIGHT && value >= 12000) {
                        return value;
                    }
                    if (direction == Canvas.LEFT && value >= 8000 && value < 12000) {
                        return value;
                    }
                    if (direction == Canvas.DOWN && value >= 6000 && value < 8000) {
                        return value;
                    }
                    if (direction == Canvas.UP && value >= 5000 && value < 6000) {
                        return value;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * A byte 0-126 is its own value; 127 is followed by a little-endian 16-bit value, so 127, 16,
     * 39 gives 10000. A byte of 128 or more returns -1 without moving readPos.
     */
    private int readVarInt(byte[] data, int position) {
        // 127 marks a following little-endian 16-bit value
        if (data[position] == 127) {
            this.readPos = position + 3;
            return ((data[position + 2] & 255) << 8) + (data[position + 1] & 255);
        }
        if (data[position] < 127) {
            this.readPos = position + 1;
            return data[position];
        }
        return -1;
    }

    /**
     * The first byte is the field length plus 128; all but the last byte of the field become the
     * string, and readPos moves past the whole field. Any failure returns "" and leaves readPos
     * unchanged.
     */
    private String readUtf8String(byte[] data, int position) {
        try {
            int length = (data[position] & 255) - 128;
            byte[] bytes = new byte[length - 1];
            System.arraycopy(data, position + 1, bytes, 0, length - 1);
            this.readPos = position + length + 1;
            return new String(bytes, "UTF-8");
        }
        catch (Exception exception) {
            return "";
        }
    }

    /**
     * Only the low three bits are used, so every index picks one of the eight colours: 2 gives
     * 65535, 6 gives 16711680.
     */
    private static int colorForIndex(int index) {
        int[] colors = new int[]{16777215, 16776960, 65535, 65280, 16711935, 12632256, 16711680, 255};
        return colors[index & 7];
    }

    /**
     * Selection sort by ascending halfY, so actors with equal halfY may change order.
     */
    private static void sortActorsByY(Vector vector) {
        int size = vector.size();
        for (int i = 0; i < size - 1; i++) {
            int minIndex = i;
            SpriteRegistry min = (SpriteRegistry)vector.elementAt(i);
            for (int j = i + 1; j < size; j++) {
                SpriteRegistry other = (SpriteRegistry)vector.elementAt(j);
                if (min.halfY > other.halfY) {
                    min = other;
                    minIndex = j;
                }
            }
            if (i != minIndex) {
                SpriteRegistry current = (SpriteRegistry)vector.elementAt(i);
                vector.setElementAt(min, i);
                vector.setElementAt(current, minIndex);
            }
        }
    }

    /**
     * Repeats the static initialisation, putting the wait countdown back to idle.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("OO00OO");
        waitTimer = -1;
    }

    /**
     * Zeroing baseOffset makes the next constructor reapply the defaults, and clearing tileImages
     * forces the strips to load again; waitTimer 0 behaves as idle, since only positive values
     * count down.
     */
    public static void staticSuperCleaningRoutine() {
        baseOffset = 0;
        killCycleDuration = 0;
        tileImages = null;
        waitTimer = 0;
        waitTotal = 0;
        clockText = null;
        clockVisible = false;
    }
}
