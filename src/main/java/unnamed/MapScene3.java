/*
 * Runs the map view of a tile-based game client. It turns a binary map page into tile tables and
 * per-cell data, keeps a list of sprites up to date from server packets and text commands, and
 * paints the visible part of the map each frame. processVector sends queued byte-array packets to
 * parsePacket and string messages to handleCommand. handleKey advances a running script, steps
 * sprites, moves the camera and turns key presses into commands sent through ChatController2. draw
 * paints the cached tile view, animated cells, overlay layers, sprites sorted by row, labels and
 * the screen overlays. Two view images swap roles, so scrolling redraws only the cells that came
 * into view; cellData, tileOverrides and the view fields are shared between packet handling and
 * drawing.
 */
package unnamed;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class MapScene3 implements Renderable {
    /**
     * Zero means the default kill cycle has not been applied yet. The constructor checks it, and
     * staticSuperCleaningRoutine sets it back to zero so the next instance applies the default
     * again.
     */
    public static int killCycleStart; // set to -200 together with the default kill cycle
    /**
     * A "<r>killcycle N" command sets this to N*1000/150 with integer division, so N = 20 gives
     * 133; the constructor default is 134.
     */
    public static int killCycle; // kill cycle in frames

    /**
     * Read as a signed byte from the map page header. Cells are stored row-major, and a cell
     * starts at byte (y * mapColumns + x) * 4 of cellData.
     */
    public byte mapColumns; // map width
    public byte mapRows; // map height
    public int viewWidth; // game view width
    public int viewHeight; // game view height
    public Vector sprites; // list of visible sprites
    public short targetId; // target sprite
    /**
     * handleKey sets this to the current frameCount when an interaction starts, and compares it
     * with later frame counts to repeat or finish the interaction.
     */
    public volatile int pendingTime; // time of interaction; <0 if not interacting
    public Image backBuffer; // map view buffer
    public Graphics backGraphics;
    public Image frontBuffer; // map view buffer
    public Graphics frontGraphics;
    /**
     * Set to -4 by "<r>stop", to -3 by "<r>follow" and to 0 by "<r>walk". loadScene resets it to 0
     * unless it is -4. Direction keys only interact while it is 0.
     */
    public byte moveState; // 0 = normal, -3 = follow mode, -4 = stopped
    public int monsterId; // monster id set by the server
    /**
     * parsePacket sets this to 3, just past the header, and each readByte or readString call moves
     * it past the value it read.
     */
    public int readPos; // for reading from a packet
    public boolean birdActive; // bird animation on?
    /**
     * Index 0 holds the flight mode, 2 (moving left) or 3 (moving right). Each of two bird slots i
     * uses index 1+3i as an active flag, 2+3i as its x and 3+3i as its y.
     */
    public int[] birdState = new int[7]; // bird animation state
    public String birdArg; // animation name of the birds
    public int viewX; // x offset of the viewport
    public int viewY; // y offset of the viewport
    /**
     * Together with lastViewY, this is the view position frontBuffer was rendered for. refreshView
     * compares it with viewX to decide how far to shift the cached image and which cells to
     * redraw.
     */
    public int lastViewX; // x offset the last time the viewport was drawn
    public int lastViewY; // y offset the last time the viewport was drawn
    public Tile[] tiles; // tile resources of the map
    /**
     * Loaded once and shared by all instances until staticSuperCleaningRoutine clears it. Each
     * image is a strip of 16 tiles, 16 pixels wide each.
     */
    public static Image[] tileImages; // the 24 common tile images
    /**
     * Indexed by static tile number. A value above 0 marks the tile as animated, with a cycle of
     * tileFrames + 1 frames taken from consecutive tile indexes.
     */
    public byte[] tileFrames; // number of frames per tile
    /**
     * Each entry is a global tile index: index / 16 picks the strip and index % 16 picks the
     * column. Indexes from 384 up point into extraImages after 384 is subtracted. For example, 37
     * draws tileImages[2] shifted left by 80 pixels, so column 5 shows in the clip.
     */
    public short[] tileOffsets; // frame offset per tile
    public Image[] extraImages; // map specific tile images
    /**
     * Holds 12 bytes per layer. Byte 0 is the slot of the layer image in animImages; bytes 4-5 and
     * 6-7 are x and y, low byte first; bytes 8 and 9 are the width and height; byte 10 is the
     * visibility flag; byte 11 is the id that "<r>hide", "<r>show" and "<r>anim" refer to.
     */
    public byte[] animLayers; // overlay tiles layers
    /**
     * Holds pairs of elements: an Integer page offset followed by the Image decoded from it. Layer
     * images are therefore always at odd indexes, and the offsets let layers that share an image
     * reuse the same slot.
     */
    public Vector animImages; // images of overlay layers
    /**
     * Holds 4 bytes per entry: cell x, cell y, then a 16-bit value with its low byte first.
     * findCellValue reads these values, and packet type 29 updates or appends them.
     */
    public byte[] tileOverrides; // special tiles, overriding others
    /**
     * Holds 4 bytes per cell. In byte 0, the low nibble is a tile resource index, with 15 meaning
     * a static tile, and the high nibble is the height layer used to place sprites. Byte 1 is the
     * resource frame or static tile number, byte 2 is the overlay tile (255 for none), and bit
     * 0x80 of byte 3 draws the overlay above the sprites.
     */
    public byte[] cellData; // map data
    /**
     * Each element is a two-byte array {cx, cy}. These cells are redrawn on top of the cached view
     * every frame because their image changes with frameCount.
     */
    public Vector animatedCells; // positions of cells with animated tiles, redrawn every frame
    /**
     * Holds layer id, direction, target x and target y. While it is set, draw passes it to
     * moveAnimLayer every frame.
     */
    public int[] animCommand; // animation parameters
    public Sprite focusSprite; // sprite in focus
    /**
     * Also changed by the script shake action, which swings it 2 pixels either side of its stored
     * value.
     */
    public int offsetX; // x offset of the whole map view (when smaller than the screen)
    public int offsetY; // y offset of the whole map view (when smaller than the screen)
    public Vector scriptLines; // lines of a script to execute
    /**
     * Element 0 is the action kind: 1 shakes the view, 2 pans the view, 3 waits for a message, 4
     * waits a number of frames and 5 waits for a view rebuild. Element 1 is usually the remaining
     * frame count, and elements 2-3 hold targets.
     */
    public int[] scriptAction; // some action to perform over multiple frames
    public String storyEndName; // name sent with the storyend command
    public Image dialogImage; // floating dialog icon
    public String overlayName; // overlay tile
    /**
     * Counts frames, 10 for each unit of a "<r>wait" command, and -1 means no countdown. While it
     * is positive, handleCommand leaves string messages queued and draw shows a progress bar.
     */
    public static int countdown; // timer for counting down
    public static int countdownTotal; // countdown in the beginning
    public String pendingMessage; // command to send after countdown finished
    public String countdownText; // text to display in countdown
    public static String clockText; // current time
    public static boolean showClock;

    static {
        // Starts with no countdown running. handleCommand only holds messages back while countdown
        // is positive.
        CalraRel.classLoaded("u");
        countdown = -1;
    }

    public MapScene3() {
        sprites = new Vector();
        animatedCells = new Vector();
        // Applies the default kill cycle once, on the first instance after class load or after a
        // static reset.
        if (killCycleStart == 0) {
            killCycle = 134;
            killCycleStart = -200;
        }
    }

    // load all 24 resource images
    private static void loadImages() {
        // The null check makes the load happen once; later map loads reuse the decoded images.
        if (tileImages == null) {
            tileImages = new Image[24]; // number of resource images

            for (int i = 0; i < 24; ++i) {
                byte[] data = ChatController2.readResource("/d/" + i + ".dat");
                // Each resource is unmasked with a one-byte key taken from its own length before
                // it is decoded, so the stored bytes are not a valid image until this runs.
                ChatController2.xorMaskBytes(data, (byte) (data.length & 0xFF));
                tileImages[i] = Image.createImage(data, 0, data.length);
            }
        }
    }

    // loads a whole map from the packet data
    private void loadMap(byte[] data) {
        // Clears everything tied to the previous map before the new tables are read. animLayers
        // becomes empty rather than null so drawing and lookups can loop over it safely.
        loadImages();
        sprites.removeAllElements();
        animatedCells.removeAllElements();
        animLayers = new byte[0];
        animImages = null;

        // read number of tile resources
        int numResources = data[2] & 0xF;

        // move to tile resource section
        int offset = data[4] & 0xFF;
        // All header offsets are 16-bit values with the low byte first. For example, bytes 0x20
        // and 0x01 give 0x120 = 288.
        offset += (data[5] & 0xFF) << 8;

        // read tile resources
        tiles = new Tile[numResources];
        // Each resource entry is 4 bytes: a 16-bit page offset and a 16-bit length.
        for (int i = 0; i < numResources; ++i) {
            int pieceOffset = data[offset + 4 * i] & 0xFF;
            pieceOffset += ((data[offset + 4 * i + 1] & 0xFF) << 8) & 0xFFFF;
            int pieceLength = data[offset + 4 * i + 2] & 0xFF;
            pieceLength += ((data[offset + 4 * i + 3] & 0xFF) << 8) & 0xFFFF;

            // An offset of 0 means the resource is not embedded. The length field then names a
            // local ".tij" file, and its first two bytes are skipped.
            if (pieceOffset == 0) {
                // tile resource stored in a local file
                byte[] piece = ChatController2.readResource("/d/" + pieceLength + ".tij");
                tiles[i] = new Tile(piece, 2, piece.length - 2);
            } else {
                tiles[i] = new Tile(data, pieceOffset, pieceLength);
            }
        }

        // read tile section size
        int numStaticTiles = data[6] & 0xFF;

        // move to tile section
        offset = data[8] & 0xFF;
        offset += (data[9] & 0xFF) << 8;

        // read tile section
        tileFrames = new byte[numStaticTiles];
        tileOffsets = new short[numStaticTiles];
        short highestOffset = 0;
        // Each static tile entry is 3 bytes: a frame count followed by a 16-bit tile index. The
        // highest index seen decides how many map-specific images are needed.
        for (int i = 0; i < numStaticTiles; ++i) {
            tileFrames[i] = data[offset + i * 3];
            tileOffsets[i] = (short) (data[offset + i * 3 + 1] & 0xFF);
            tileOffsets[i] = (short) (tileOffsets[i] + ((data[offset + i * 3 + 2] & 0xFF) << 8) & 0xFFFF);

            if (tileOffsets[i] > highestOffset) {
                highestOffset = tileOffsets[i];
            }
        }

        // read extra image section
        if (highestOffset >= 384) {
            int numImages = (highestOffset - 384 + 1) / 16;
            if ((highestOffset - 384 + 1) % 16 != 0) {
                ++numImages;
            }
            extraImages = new Image[numImages];
            // The extra image table follows the static tile table directly, with 4 bytes per
            // image: offset, then length.
            int extraOffset = offset + numStaticTiles * 3;
            for (int i = 0; i < numImages; ++i) {
                int imageOffset = data[extraOffset + 4 * i] & 0xFF;
                imageOffset +=  ((data[extraOffset + 4 * i + 1] & 0xFF) << 8) & 0xFFFF;
                int length = data[extraOffset + 4 * i + 2] & 0xFF;
                length +=  ((data[extraOffset + 4 * i + 3] & 0xFF) << 8) & 0xFFFF;
                extraImages[i] = Image.createImage(data, imageOffset, length);
            }
        } else {
            extraImages = null;
        }

        // read number of overlay layers
        int numOverlays = data[10] & 0xFF;

        // With no layers, animImages stays null and animLayers stays empty, so drawAnimLayers and
        // moveAnimLayer do nothing.
        if (numOverlays > 0) {
            // move to overlay section
            animImages = new Vector(); // images of overlay layers
            offset = data[12] & 0xFF;
            offset += (data[13] & 0xFF) << 8;

            // store overlay information
            animLayers = new byte[numOverlays * 12];
            // The raw 12-byte records are copied first. Byte 0 of each record is then replaced
            // with its image slot in animImages, while the other bytes are used as they are.
            System.arraycopy(data, offset, animLayers, 0, animLayers.length);

            // parse layer images
            for (int i = 0; i < numOverlays; ++i) {
                int imageOffset = data[offset + 12 * i] & 0xFF;
                imageOffset += (data[offset + 12 * i + 1] & 0xFF) << 8;
                int imageLength = data[offset + 12 * i + 2] & 0xFF;
                imageLength += (data[offset + 12 * i + 3] & 0xFF) << 8;

                // check if the image was already created
                boolean create = true;
                // Layers whose image starts at the same page offset share one decoded image. The
                // first layer adds [offset, image] and gets slot 1; a second layer with that
                // offset finds the match at j = 0 and also gets slot 1.
                for (int j = 0; j < animImages.size(); j += 2) {
                    if (imageOffset == ((Integer) animImages.elementAt(j)).intValue()) {
                        animLayers[i * 12] = (byte) (j + 1);
                        create = false;
                        break;
                    }
                }
                if (create) {
                    animImages.addElement(new Integer(imageOffset));
                    animImages.addElement(Image.createImage(data, imageOffset, imageLength));
                    animLayers[i * 12] = (byte) (animImages.size() - 1);
                }
            }
        }

        // read number of special tile information
        int numPieces = data[14] & 0xFF;

        // move to special tile section
        int pieceOffset = data[16] & 0xFF;
        pieceOffset += (data[17] & 0xFF) << 8;

        // read special tile information
        tileOverrides = new byte[numPieces * 4];
        // The override table is copied as it is. Packet type 29 can later grow it by one 4-byte
        // entry at a time.
        System.arraycopy(data, pieceOffset, tileOverrides, 0, tileOverrides.length);

        // read map dimensions
        mapColumns = data[18];
        mapRows = data[19];

        // read map content information
        cellData = new byte[mapColumns * mapRows * 4];
        // Cell data starts right after the 20-byte header, at 4 bytes per cell.
        System.arraycopy(data, 20, cellData, 0, cellData.length);

        // store cells with animated tiles
        for (int cy = 0; cy < mapRows; ++cy) {
            for (int cx = 0; cx < mapColumns; ++cx) {
                int cOffset = (cy * mapColumns + cx) * 4;
                if ((cellData[cOffset] & 0xF) < 0xF) {
                    if (tiles[cellData[cOffset] & 0xF].frames > 1) {
                        byte[] cell = new byte[2];
                        cell[0] = (byte) cx;
                        cell[1] = (byte) cy;
                        animatedCells.addElement(cell);
                        continue;
                    }
                } else {
                    int tileOffset = cellData[cOffset + 1] & 0xFF;
                    if (tileOffset < 255 && (cellData[cOffset + 3] & 0x80) == 0) {
                        if (tileFrames[tileOffset] > 0) {
                            byte[] cell = new byte[2];
                            cell[0] = (byte) cx;
                            cell[1] = (byte) cy;
                            animatedCells.addElement(cell);
                            continue;
                        }
                    }
                }
                int tileOffset = cellData[cOffset + 2] & 0xFF;
                if (tileOffset < 255 && (cellData[cOffset + 3] & 0x80) == 0) {
                    if (tileFrames[tileOffset] > 0) {
                        byte[] cell = new byte[2];
                        cell[0] = (byte) cx;
                        cell[1] = (byte) cy;
                        animatedCells.addElement(cell);
                    }
                }
            }
        }

        // set view dimensions
        viewWidth = 16 * mapColumns > ChatController2.screenWidth ? ChatController2.screenWidth : 16 * mapColumns;
        viewHeight = 16 * mapRows > ChatController2.screenHeight ? ChatController2.screenHeight : 16 * mapRows;
        if (16 * mapColumns < ChatController2.screenWidth) {
            offsetX = (ChatController2.screenWidth - 16 * mapColumns) / 2;
        } else {
            offsetX = 0;
        }
        if (16 * mapRows < ChatController2.screenHeight) {
            offsetY = (ChatController2.screenHeight - 16 * mapRows) / 2;
        } else {
            offsetY = 0;
        }

        // clear the back buffer
        ChatController2.backGraphics.setFont(ChatController2.font);
        ChatController2.backGraphics.setClip(0, 0, ChatController2.screenWidth, ChatController2.screenHeight);
        ChatController2.backGraphics.setColor(0xFFFFFF);
        ChatController2.backGraphics.fillRect(0, 0, ChatController2.screenWidth, ChatController2.screenHeight);
    }

    /**
     * Returns the key still to be handled, or -1000 once it has been used up. A running script
     * also uses up the key, so no input acts during a scripted scene.
     */
    public final int handleKey(int lastKey) {
        // handle script
        if (scriptLines != null) {
            // A negative result means the script finished and already sent its end command, so the
            // script and its blinking icon are dropped.
            if (advanceScript() < 0) {
                scriptLines = null;
                dialogImage = null;
            }
            lastKey = -1000;
        }

        for (int i = 0; i < sprites.size(); ++i) {
            Sprite sp = (Sprite) sprites.elementAt(i);
            // Ids below 1000 are moving characters, and an update result of 2 makes them take one
            // step. Ids from 1000 up are objects, and those marked turning face a random even
            // direction (0, 2, 4 or 6) every 40 frames.
            if (sp.spriteId < 1000) {
                if (sp.update(this) == 2) {
                    moveSprite(sp);
                }

                // move view if selected sprite is focused
                if (sp.spriteId == targetId && scriptLines == null) {
                    // Step coordinates are half cells, so step * 8 is the pixel position. The
                    // camera centres on the followed sprite unless a script controls the view;
                    // setView clamps the result to the map.
                    setView(sp.stepX * 8 - viewWidth / 2, sp.stepY * 8 - viewHeight / 2);
                }
            } else if (sp.turning && ChatController2.frameCount % 40 == 0) {
                sp.direction = (byte) (Math.abs(ChatController2.random.nextInt() % 4) * 2);
            }
        }

        // handle keys
        if (lastKey != -1000) {
            int action = ChatController2.mapKeyCode(lastKey);
            if (!ChatController2.paused) {
                // Digit keys 0, 1, 3, 7 and 9 are sent as a one-character prefix followed by the
                // digit, while key 5 gets a different prefix.
                if (lastKey - Canvas.KEY_NUM0 == 0 || lastKey - Canvas.KEY_NUM0 == 1 || lastKey - Canvas.KEY_NUM0 == 3 || lastKey - Canvas.KEY_NUM0 == 7 || lastKey - Canvas.KEY_NUM0 == 9) {
                    ChatController2.sendCommand("\u001c" + String.valueOf(lastKey - Canvas.KEY_NUM0));
                } else if (lastKey - Canvas.KEY_NUM0 == 5) {
                    ChatController2.sendCommand("~" + (lastKey - Canvas.KEY_NUM0));
                } else if (lastKey == -6) {
                    ChatController2.sendCommand("\u001c1");
                } else if (lastKey == -7) {
                    String rset = ChatController2.getSetting("#rset");
                    if (rset == null) {
                        ChatController2.sendCommand("\u001c0");
                    } else if (rset.charAt(0) == '0') {
                        ChatController2.sendCommand("\u001c0");
                    } else {
                        ChatController2.sendCommand("m5 2");
                    }
                } else if (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT) {
                    if (focusSprite == null) {
                        focusSprite = findSprite(targetId);
                    }
                    // interact with the selected sprite if standing still
                    if (focusSprite != null && focusSprite.hasLabel && moveState == 0 && focusSprite.stepX == focusSprite.goalX
                            && focusSprite.stepY == focusSprite.goalY) {
                        focusSprite.interact(action, this, true, ChatController2.keyHeld);
                        pendingTime = ChatController2.frameCount;
                    }
                }
                // While the game is not paused, any key is used up here even when it did nothing.
                lastKey = -1000;
            } else if (ChatController2.menuScene.pendingEvents.size() == 0) {
                // While paused, a fixed notice is queued only if no menu events are waiting; the
                // key is then passed back to the caller.
                ChatController2.messageQueue.addElement("<pmg>\u4f60\u73b0\u5728\u8fd8\u4e0d\u80fd\u8d70\u52a8");
            }
        }

        // finish a pending interaction once the key is released
        if (!ChatController2.keyHeld && pendingTime > 0 && ChatController2.frameCount > pendingTime) {
            pendingTime = -1;
            if (focusSprite != null) {
                focusSprite.update(this);
            }
            lastKey = -1000;
        }

        // repeat the pending interaction on whole cell positions
        if (pendingTime > 0 && moveState == 0) {
            if (ChatController2.paused) {
                pendingTime = -1;
            } else if (ChatController2.frameCount > pendingTime + 1) {
                if (focusSprite == null) {
                    focusSprite = findSprite(targetId);
                }
                if (focusSprite != null) {
                    if (focusSprite.stepX % 2 == 0 && focusSprite.stepY % 2 == 0) {
                        focusSprite.interact(focusSprite.animIndex, this, true, false);
                    }
                }
            }
        }

        return lastKey;
    }

    public final void draw(Graphics g) {
        // draw landscape
        if (offsetX != 0 || offsetY != 0) { // center if map is too small to fill the screen
            ChatController2.resetGraphics(g);
            // draw dialog background
            ChatController2.instance.drawSlider(g, offsetX - 4, offsetY - 4, ChatController2.screenWidth - offsetX + 4, ChatController2.screenHeight - offsetY + 4);
            // move into the map view
            g.translate(offsetX, offsetY);
        }
        // The cell range has one cell of margin on each side. With viewX 40 and viewWidth 176,
        // columns 1 to (216 / 16) + 1 = 14 are covered.
        int minX = viewX / 16 - 1;
        int maxX = (viewX + viewWidth) / 16 + 1;
        int minY = viewY / 16 - 1;
        int maxY = (viewY + viewHeight) / 16 + 1;
        refreshView(g, minX, maxX, minY, maxY);
        // Animated cells and layers are drawn straight onto the screen over the cached image,
        // because the cache only holds still tiles.
        drawAnimatedCells(g);
        if (animLayers != null) {
            drawAnimLayers(g);
        }

        // draw the sprites
        sortSprites(sprites);
        for (int i = 0; i < sprites.size(); ++i) {
            Sprite sp = (Sprite) sprites.elementAt(i);
            int x = sp.stepX * 8 - viewX;
            int y = sp.stepY * 8 - viewY;
            // Sprites are culled by their anchor point. A sprite may reach left past the view edge
            // by up to extentLeft pixels, but one whose anchor is above the view top is skipped.
            if (x < -sp.extentLeft || x > viewWidth || y < 0 || y > viewHeight) {
                continue;
            }
            drawSpriteInfo(g, sp, x, y);
        }

        // Overlays flagged with bit 0x80 are drawn after the sprites, so they cover them.
        drawOverlays(g, minX, maxX, minY, maxY);

        // draw sprites' status
        if (ChatController2.labelMode < 3) {
            for (int i = 0; i < sprites.size(); ++i) {
                Sprite sp = (Sprite) sprites.elementAt(i);
                int x = sp.stepX * 8 - viewX;
                int y = sp.stepY * 8 - viewY;
                if (x >= -sp.extentLeft && x <= viewWidth && y >= 0 && y <= viewHeight) {
                    if (sp.hasLabel && sp.labels != null) {
                        drawSpriteLabel(g, sp, x, y);
                    }
                }
            }
        } else if (focusSprite != null) {
            int x = focusSprite.stepX * 8 - viewX;
            int y = focusSprite.stepY * 8 - viewY;
            drawSpriteLabel(g, focusSprite, x, y);
        }

        if (birdActive) {
            drawBirds(g);
        }

        if (animCommand != null) {
            moveAnimLayer(animCommand, false);
        }

        // The script icon blinks: frameCount / 3 % 2 is 0 for three frames and 1 for the next
        // three.
        if (scriptLines != null && ChatController2.frameCount / 3 % 2 == 0) {
            g.setClip(ChatController2.screenWidth / 2 - 20, 5, 41, 20);
            g.drawImage(dialogImage, ChatController2.screenWidth / 2 - 20, 5, Graphics.TOP | Graphics.LEFT);
        }

        // The translation is undone before the full-screen overlay, clock and countdown, which use
        // screen coordinates.
        if (offsetX != 0 || offsetY != 0) { // center if map is too small to fill the screen
            g.translate(-offsetX, -offsetY);
        }

        if (overlayName != null) {
            ChatController2.instance.drawTiledImage(g, overlayName, 0, 0, ChatController2.screenWidth, ChatController2.screenHeight);
        }
        if (showClock) {
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            clockText = twoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(calendar.get(Calendar.MINUTE));
            ChatController2.drawOutlinedText(g, ChatController2.screenWidth - 50, 5, clockText, Graphics.TOP | Graphics.LEFT);
        }
        if (countdown > 0) {
            // The first '*' in the text is replaced by the remaining whole units. With countdown
            // 25 it shows 25 / 10 + 1 = 3, and 3 is still shown while countdown runs from 29 down
            // to 20.
            StringBuffer display = new StringBuffer(countdownText);
            // replace "*" with seconds
            int timePos = countdownText.indexOf("*");
            if (timePos != -1) {
                display.deleteCharAt(timePos);
                display.insert(timePos, countdown / 10 + 1);
            }
            ChatController2.instance.drawTiledImage(g, "tou7", 0, ChatController2.screenHeight * 3 / 4 - 20, ChatController2.screenWidth, 25);
            g.setColor(0x0);
            g.drawString(display.toString(), ChatController2.screenWidth / 2 + 1, ChatController2.screenHeight * 3 / 4 - 2, Graphics.HCENTER | Graphics.BOTTOM);
            g.setColor(0xFFFFFF);
            g.drawString(display.toString(), ChatController2.screenWidth / 2, ChatController2.screenHeight * 3 / 4 - 3, Graphics.HCENTER | Graphics.BOTTOM);
            g.drawImage(ChatController2.loadImage("jd0"), ChatController2.screenWidth / 2, ChatController2.screenHeight * 3 / 4, Graphics.HCENTER | Graphics.BOTTOM);
            // The filled bar is clipped to (total - remaining) * 87 / total pixels. With a total
            // of 50 and 25 left, 43 of 87 pixels are shown.
            g.setClip(ChatController2.screenWidth / 2 - 43, 0, (countdownTotal - countdown) * 87 / countdownTotal, ChatController2.screenHeight);
            g.drawImage(ChatController2.loadImage("jd1"), ChatController2.screenWidth / 2, ChatController2.screenHeight * 3 / 4, Graphics.HCENTER | Graphics.BOTTOM);
            // The countdown falls by one per drawn frame, so its speed follows the frame rate.
            --countdown;
        } else if (pendingMessage != null){
            countdown = -1;
            ChatController2.sendCommand(pendingMessage);
            ChatController2.paused = false;
            countdownText = null;
            pendingMessage = null;
        }
    }

    /**
     * Pads values below 10 with a leading zero, so 7 gives "07" and 12 gives "12".
     */
    private static String twoDigits(int number) {
        if (number < 10) {
            return "0" + number;
        }
        return number + "";
    }

    // handles the queued packets and commands
    public final byte processVector(Vector messages) {
        // While a requested map page has not arrived, nothing in the queue is processed and -1 is
        // returned. Both page buffers must be filled before the scene is loaded.
        if (ChatController2.awaitingMap) {
            if (ChatController2.keyBuffer == null || ChatController2.valueBuffer == null) {
                return -1;
            }
            loadScene(ChatController2.valueBuffer);
            ChatController2.flushPageCache();
            ChatController2.awaitingMap = false;
        }

        for (int i = 0; i < messages.size();) {
            Object msg = messages.elementAt(i);
            byte ret;
            // Byte arrays are binary packets, and every other element is treated as a String
            // command.
            if (msg.getClass().isArray()) {
                ret = parsePacket((byte[]) msg);
            } else {
                ret = handleCommand((String) msg);
            }
            // A non-zero result means the message was used and is removed; 0 leaves it queued for
            // a later call. The size check keeps the removal from going past the end if the vector
            // shrank during handling. A negative result (-1 for a map request, -2 for a combat
            // hand-over) ends this pass at once.
            if (ret != 0) {
                if (messages.size() > i) {
                    messages.removeElementAt(i);
                }
                if (ret < 0) {
                    return ret;
                }
            } else {
                ++i;
            }
        }
        return 0;
    }

    // handle a string message
    private byte handleCommand(String message) {
        // wait during countdown
        if (countdown > 0) {
            // During a countdown, every string message stays queued and is handled after the
            // countdown ends.
            return 0;
        }

        // Script lines are collected here and run one action at a time by advanceScript from
        // handleKey. The first line of a script starts story mode and sets the blinking icon.
        if (message.startsWith("<a>")) {
            // add message to script
            if (scriptLines == null) {
                ChatController2.inStory = true;

                // start new script
                scriptLines = new Vector();

                // script icon
                dialogImage = ChatController2.loadImage("dh");

                // no messages
                ChatController2.messageTimer = -1;
            }
            scriptLines.addElement(message);
            return 1;
        } else if (message.startsWith("<cid")) {
            // Keeps the text after the 5-character prefix and sets sessionCounter to the sum of
            // its character codes: "ab" gives 97 + 98 = 195.
            ChatController2.pendingText = message.substring(5);

            // sum of the id characters
            ChatController2.sessionCounter = 0;
            for (int i = 0; i < ChatController2.pendingText.length(); ++i) {
                ChatController2.sessionCounter += ChatController2.pendingText.charAt(i);
            }

            return 1;
        } else if (message.startsWith("<r>bird")) {
            birdActive = true;
            birdState = new int[7];
            // The animation name starts after "<r>bird" and one separator character; without one,
            // "24" is used.
            if (message.length() > 8) {
                birdArg = message.substring(8);
            } else { // default
                birdArg = "24";
            }
            return 1;
        } else if (message.equals("<r>stop")) {
            moveState = -4;
            return 1;
        } else if (message.equals("<r>noenter")) {
            ChatController2.paused = false;
            ChatController2.messageTimer = -1;
            return 1;
        } else if (message.equals("<r>cnt")) {
            ChatController2.paused = false;
            ChatController2.messageTimer = -1;
            return 1;
        } else if (message.startsWith("<r>intros")) {
            Sprite.applyIntros(message);
            return 1;
        } else if (message.startsWith("<r>npc")) {
            // Expected form is "<r>npc ID:text". An empty text after the colon clears the sprite's
            // dialog.
            int colon = message.indexOf(":");
            Sprite sprite = findSprite(Integer.parseInt(message.substring(7, colon)));
            if (sprite != null) {
                if (colon == message.length() - 1) {
                    sprite.dialogText = null;
                } else {
                    sprite.dialogText = message.substring(colon + 1);
                }
            }
            return 1;
        } else if (message.startsWith("<r>auto")) {
            if (message.charAt(8) == '1') {
                ChatController2.autoMode = true;
            } else {
                ChatController2.autoMode = false;
            }
            return 1;
        } // countdown
        else if (message.startsWith("<r>wait")) {
            // Expected form is "<r>wait N,command,text". N is multiplied by 10 to get frames, so 3
            // gives a countdown of 30, and the game stays paused until draw sends the command.
            ChatController2.instance.initTokenizer(message, 8, ",");
            countdown = ChatController2.instance.nextInt() * 10;
            countdownTotal = countdown;
            pendingMessage = ChatController2.instance.nextToken();
            countdownText = ChatController2.instance.nextToken();
            ChatController2.messageTimer = -1;
            ChatController2.paused = true;
            return 1;
        } // turning players
        else if (message.startsWith("<r>turn")) {
            ChatController2.instance.initTokenizer(message, 8, ",");
            // Reads comma-separated sprite ids until none are left. Unknown ids are ignored.
            for (String numStr; (numStr = ChatController2.instance.nextToken()) != null;) {
                Sprite sp = findSprite(Integer.parseInt(numStr));
                if (sp != null) {
                    sp.turning = true; }
            }
            return 1;
        } // move position to sprite and follow it
        else if (message.startsWith("<r>walk")) {
            // Switches the followed sprite and rebuilds the whole view around it. Without the
            // rebuild, refreshView would have no cached image to draw.
            targetId = (short) Integer.parseInt(message.substring(8));
            focusSprite = findSprite(targetId);
            if (focusSprite != null) {
                centerOn(focusSprite);
            }
            moveState = 0;
            return 1;
        } else if (message.startsWith("<r>follow")) {
            targetId = (short) Integer.parseInt(message.substring(10));
            focusSprite = findSprite(targetId);
            if (focusSprite != null) {
                centerOn(focusSprite);
            }
            // Same as "<r>walk", except the move state -3 blocks direction-key interaction in
            // handleKey.
            moveState = -3;
            return 1;
        } else if (message.startsWith("<r>monster")) {
            monsterId = Integer.parseInt(message.substring(11));
            return 1;
        } else if (message.startsWith("<r>killcycle ")) {
            killCycle = (Integer.parseInt(message.substring(13)) * 1000) / 150;
            return 1;
        } else if (message.startsWith("<r>combat")) {
            // Builds the still image shown behind the combat screen and then returns -2, so no
            // more queued messages are handled by this scene.
            CombatSnapshot cs = new CombatSnapshot();
            cs.offsetX = offsetX;
            cs.offsetY = offsetY;
            ChatController2.menuScene.menuText = null; // reset menu text

            cs.combatId = (short) Integer.parseInt(message.substring(10));

            Graphics g;
            // With a loaded map, the view is centred on the map middle and rebuilt, and the
            // overlays drawn above sprites are added. Without one, a blank screen-size image is
            // used and the view takes the screen size.
            if (viewWidth > 0 && viewHeight > 0) {
                // center the view on the map
                setView(mapColumns / 2 * 16 - viewWidth / 2, mapRows / 2 * 16 - viewHeight / 2);
                buildBackBuffer(viewX, viewY);
                cs.snapshot = frontBuffer;
                g = cs.snapshot.getGraphics();
                drawOverlays(g, viewX / 16 - 1, (viewX + viewWidth) / 16 + 1, viewY / 16 - 1,
                    (viewY + viewHeight) / 16 + 1);
            } else {
                viewWidth = ChatController2.screenWidth;
                viewHeight = ChatController2.screenHeight;
                cs.snapshot = Image.createImage(viewWidth, viewHeight);
                g = cs.snapshot.getGraphics();
            }

            ChatController2.instance.drawWindowBack(g, ChatController2.screenWidth / 2 - 72 - offsetX, ChatController2.screenHeight / 2 - 49 - offsetY);
            ChatController2.instance.drawTiledImage(g, "tou5", 0, 0, viewWidth, viewHeight);

            // hand the combat screen over
            ChatController2.activeScene = cs;

            // discard menu info
            ChatController2.menuScene.pendingEvents.removeAllElements();

            return -2;
        } // hide/show overlay layers
        else if (message.startsWith("<r>hide")) {
            setLayerVisible(message, (byte) 0);
            return 1;
        } else if (message.startsWith("<r>show")) {
            setLayerVisible(message, (byte) 1);
            return 1;
        } // animate overlay
        else if (message.startsWith("<r>anim")) {
            setAnimParams(message);
            return 1;
        } // ignore other <r> commands
        else if (message.startsWith("<r>")) {
            return 1;
        }
        return 0;
    }

    // parses a packet from the server
    private byte parsePacket(byte[] data) {
        // packet format:
        // 2 bytes: packet size
        // 1 byte: type
        // bytes: data

        if (data.length < 3) {
            return 1; // not a full packet
        }

        // should be at least packet size + 2 bytes for the header
        int expectedSize = data[0] * 256 + (data[1] & 0xFF) + 2;
        if (data.length < expectedSize) {
            return 1; // not a full packet
        }

        // start reading at content
        readPos = 3;

        if (data[2] == 1) { // entering a new map
            if (data[readPos] == 0 || data.length < 7) {
                return 1; // don't load invalid maps
            }
            // The name length byte has a bias of 128, and the name starts at byte 4.
            String mapName = new String(data, 4, (data[3] & 0xFF) - 128).trim();
            if ("".equals(mapName)) {
                return 1;
            }
            CalraRel.out.println("创建场景： " + mapName);
            // The page key is the map name with its last two characters replaced by "sj".
            mapName = mapName.substring(0, mapName.length() - 2) + "sj";
            byte[] page = null;
            // A page that has just arrived is used only if its key matches this map; otherwise the
            // map is requested again. With no arrived page, the local cache is tried.
            if (ChatController2.keyBuffer != null && ChatController2.valueBuffer != null) {
                if (mapName.equals(ChatController2.keyBuffer)) {
                    page = ChatController2.valueBuffer;
                    ChatController2.flushPageCache();
                }
            } else {
                page = ChatController2.takeCachedPage(mapName);
            }
            if (page == null) {
                // request the map
                ChatController2.sendCommand("#map 60 " + mapName);
                ChatController2.awaitingMap = true;
                ChatController2.messageTimer = 1;

                // need to wait for new map for drawing to work
                return -1;
            }
            Sprite.reset();
            loadScene(page);
        } else if (data[2] == 4) { // visible sprite list
            // Each record holds a name, level, direction, id, x and y. The loop stops once 6 or
            // fewer bytes remain, and only records with level 10 or higher create a sprite.
            while (readPos < data.length - 6) {
                String name = readString(data, readPos);
                int level = readByte(data, readPos);
                byte direction = (byte) readByte(data, readPos);
                short spriteId = (short) readByte(data, readPos);
                int x = readByte(data, readPos);
                int y = readByte(data, readPos);
                if (level >= 10) {
                    addSprite(name, level, direction, spriteId, x, y);
                }
            }
        } else if (data[2] == 5) { // sprite messages
            readByte(data, readPos); // skip the first value
            // After one skipped value, each pair of id and value appends that value to the
            // matching sprite's text.
            while (readPos < data.length) {
                short spriteId = (short) readByte(data, readPos);
                byte c = (byte) readByte(data, readPos);
                Sprite s = findSprite(spriteId);
                if (s != null) {
                    if (s.text == null) {
                        s.text = "";
                    }
                    s.text = s.text + c;
                }
            }
        } else if (data[2] == 6) { // remove sprites
            while (readPos < data.length) {
                removeSprite(readByte(data, readPos));
            }
        } else if (data[2] == 7) { // position of sprite
            // The x and y values are cast to signed bytes. The two skipped values sit between the
            // position and the facing direction.
            int spriteId = readByte(data, readPos);
            int x = (byte) readByte(data, readPos);
            int y = (byte) readByte(data, readPos);
            readByte(data, readPos);
            readByte(data, readPos);
            byte facing = (byte) readByte(data, readPos);
            Sprite sp = findSprite(spriteId);
            if (sp != null) {
                setSpritePos(sp, x, y);
                sp.direction = facing;
                chooseSpriteFrame(sp);
            }
        } else if (data[2] == 13) { // set sprite name
            Sprite sp = findSprite(readByte(data, readPos));
            if (sp != null) {
                String text = readString(data, readPos);
                sp.init(text, sp.spriteId);
            }
        } else if (data[2] == 15) { // place sprite on another sprite's cell
            // Moves the first sprite onto the second sprite's cell and gives it the packet's
            // direction. Both sprites must exist.
            Sprite sprite1 = findSprite(readByte(data, readPos));
            Sprite sprite2 = findSprite(readByte(data, readPos));
            readByte(data, readPos);
            readByte(data, readPos);
            byte direction = (byte) readByte(data, readPos);
            if (sprite1 != null && sprite2 != null) {
                setSpritePos(sprite1, sprite2.tileX, sprite2.tileY);
                sprite1.direction = direction;
                chooseSpriteFrame(sprite1);
            }
        } else if (data[2] == 19) { // set sprite level text
            Sprite sp = findSprite(readByte(data, readPos));
            int level = readByte(data, readPos);
            if (sp != null) {
                // Replacing the level text also resets the sprite's left extent and health label
                // offset to 0.
                sp.levelText = level + "";
                sp.extentLeft = 0;
                sp.healthOffset = 0;
            }
        } else if (data[2] == 23) { // replace cell tiles
            // Each 4-value record replaces bytes 0 and 1 of one cell. The cell is redrawn into the
            // cached view at its position for lastViewX and lastViewY, so the cache stays correct
            // without a full rebuild.
            while (readPos < data.length) {
                int x = (byte) readByte(data, readPos);
                int y = (byte) readByte(data, readPos);
                int piece = (byte) readByte(data, readPos);
                int tile = (byte) readByte(data, readPos);
                if (isInsideMap(x, y)) {
                    cellData[(y * mapColumns + x) * 4] = (byte) piece;
                    cellData[(y * mapColumns + x) * 4 + 1] = (byte) tile;
                    if (frontBuffer != null) {
                        drawCell(frontGraphics, x, y, x * 16 - lastViewX, y * 16 - lastViewY);
                    }
                }
            }
        } else if (data[2] == 25) { // replace overlay
            // Same pattern as type 23, but it replaces the overlay tile and flags, bytes 2 and 3.
            while (readPos < data.length) {
                int x = (byte) readByte(data, readPos);
                int y = (byte) readByte(data, readPos);
                int piece = (byte) readByte(data, readPos);
                int flags = (byte) readByte(data, readPos);
                if (isInsideMap(x, y)) {
                    cellData[(y * mapColumns + x) * 4 + 2] = (byte) piece;
                    cellData[(y * mapColumns + x) * 4 + 3] = (byte) flags;
                    if (frontBuffer != null) {
                        drawCell(frontGraphics, x, y, x * 16 - lastViewX, y * 16 - lastViewY);
                    }
                }
            }
        } else if (data[2] == 27) { // set cell flags
            // Only the flags change here, with no redraw. A change to bit 0x80 only shows in the
            // cached image once the cell is redrawn for another reason.
            while (readPos < data.length) {
                int x = (byte) readByte(data, readPos);
                int y = (byte) readByte(data, readPos);
                int flags = (byte) readByte(data, readPos);
                if (isInsideMap(x, y)) {
                    cellData[(y * mapColumns + x) * 4 + 3] = (byte) flags;
                }
            }
        } else if (data[2] == 29) { // replace special tiles
            while (readPos < data.length) {
                int x = (byte) readByte(data, readPos);
                int y = (byte) readByte(data, readPos);
                // readByte can return a 16-bit value, which is stored with its low byte first. An
                // existing entry for the same cell is overwritten; otherwise the table grows by
                // one entry.
                short tileId = (short) readByte(data, readPos);
                boolean found = false;
                // check if a special tile was already set
                for (int i = 0; i < tileOverrides.length / 4; ++i) {
                    if (tileOverrides[i * 4] == x && tileOverrides[i * 4 + 1] == y) {
                        tileOverrides[i * 4 + 2] = (byte) (tileId & 0xFF);
                        tileOverrides[i * 4 + 3] = (byte) ((tileId >> 8) & 0xFF);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // append new special tile
                    byte[] buffer = new byte[tileOverrides.length + 4];
                    System.arraycopy(tileOverrides, 0, buffer, 0, tileOverrides.length);
                    buffer[tileOverrides.length] = (byte) x;
                    buffer[tileOverrides.length + 1] = (byte) y;
                    buffer[tileOverrides.length + 2] = (byte) (tileId & 0xFF);
                    buffer[tileOverrides.length + 3] = (byte) ((tileId >> 8) & 0xFF);
                    tileOverrides = buffer;
                }
            }
        } else if (data[2] == 31) { // sprite overlay
            int spriteId = readByte(data, readPos);
            Sprite sprite = findSprite(spriteId);
            if (sprite == null) {
                return 1;
            }

            // packet may only contain the sprite id
            if (readPos < data.length) {
                sprite.overlayName = readByte(data, readPos) + "";
                sprite.labelDir = (byte) readByte(data, readPos);
                sprite.labelX = (byte) readByte(data, readPos);
                sprite.overlayY = (byte) readByte(data, readPos);
            } else { // reset params
                sprite.overlayName = null;
            }
        }
        return 1; // success
    }

    /**
     * Returns 0 while the script still has work, or -1 once it has ended. Each call first advances
     * the running action by one frame, and only when no action is left does it start the next
     * line.
     */
    private byte advanceScript() {
        // run action if there is one
        if (scriptAction != null) {
            // Shake: offsetX swings between base + 2 on even frames and base - 2 on odd frames,
            // then returns to the base when the counter runs out. A count of 4 shakes for 4
            // frames.
            if (scriptAction[0] == 1) {
                if ((ChatController2.frameCount & 1) == 0) { // % 2 == 0
                    offsetX = scriptAction[2] + 2;
                } else {
                    offsetX = scriptAction[2] - 2;
                }
                if (--scriptAction[1] <= 0) {
                    offsetX = scriptAction[2];
                    scriptAction = null;
                }
            } else if (scriptAction[0] == 2) {
                // Pan: each frame covers 1/n of the remaining distance, with n frames left. Going
                // from 0 to 64 over 4 frames gives 16, 32, 48 and then 64, and a count of 0 snaps
                // to the target.
                if (scriptAction[1] <= 0) {
                    setView(scriptAction[2], scriptAction[3]);
                    scriptAction = null;
                } else {
                    setView(viewX + (scriptAction[2] - viewX) / scriptAction[1], viewY + (scriptAction[3] - viewY) / scriptAction[1]);
                    --scriptAction[1];
                }
            } else if (scriptAction[0] == 3) {
                // Message wait: it ends when the counter reaches 0, which also clears the menu, or
                // as soon as the menu has no pending events. A duration of -1 decrements to -2 and
                // never equals 0, so only the menu emptying ends it.
                if (--scriptAction[1] == 0) {
                    ChatController2.menuScene.pendingEvents.removeAllElements();
                    ChatController2.menuScene.active = false;
                    scriptAction = null;
                }
                if (ChatController2.menuScene.pendingEvents.size() == 0) {
                    scriptAction = null;
                }
            } else if (scriptAction[0] == 4) {
                if (--scriptAction[1] <= 0) {
                    scriptAction = null;
                }
            }
        }

        // stop scene when finished
        if (scriptAction != null) {
            // current action is still running
            return 0;
        } else if (scriptLines.size() <= 0) {
            // no more actions left
            if (storyEndName == null) {
                ChatController2.sendCommand("storyend");
            } else {
                ChatController2.sendCommand("storyend " + storyEndName);
                storyEndName = null;
            }
            ChatController2.inStory = false;
            if (focusSprite != null) {
                setView(focusSprite.stepX * 8 - viewWidth / 2, focusSprite.stepY * 8 - viewHeight / 2);
            }
            return -1;
        } else {
            // Lines that only change state, and so return no action, run one after another in the
            // same frame until a line starts an action or the lines run out.
            do {
                // get next line
                String line = (String) scriptLines.firstElement();

                // perform next action
                scriptAction = parseAction(line);

                // remove the line
                scriptLines.removeElement(line);
            } while (scriptAction == null && scriptLines.size() > 0);
        }

        return 0;
    }

    /**
     * Lines look like "<a>" followed by a command letter at index 3, with arguments from index 5.
     * Returns the action to run. Commands that start no action return the scriptAction field
     * unchanged, which is null when advanceScript calls this.
     */
    private int[] parseAction(String line) {
        char command = line.charAt(3);
        if (command == 's') {
            // message
            int endSp = line.indexOf(" ", 5);
            int duration = Integer.parseInt(line.substring(5, endSp));
            scriptAction = new int[2];
            scriptAction[0] = 3;
            scriptAction[1] = duration > 0 ? duration : -1;
            line = line.substring(endSp + 1);
            if (line.startsWith("<pmg")) {
                ChatController2.menuScene.addPanel(line);
            } else {
                ChatController2.menuScene.addText(line);
            }
            ChatController2.paused = false;
        } else if (command == 'k') {
            // shake view
            scriptAction = new int[4];
            scriptAction[0] = 1;
            // Format is "k FRAMES"; a count below 1 becomes 4. The current offsetX is saved as the
            // base to return to.
            scriptAction[1] = Integer.parseInt(line.substring(5));
            if (scriptAction[1] < 1) {
                scriptAction[1] = 4;
            }
            scriptAction[2] = offsetX;
            ChatController2.paused = true;
        } else if (command == 'f' || command == 'z') {
            // move view
            int endSp = line.indexOf(" ", 5);
            int duration = Integer.parseInt(line.substring(5, endSp));
            scriptAction = new int[4];
            scriptAction[0] = 2;
            scriptAction[1] = duration;
            if (scriptAction[1] < 1) {
                scriptAction[1] = 4;
            }
            int endSp2 = line.indexOf(" ", endSp + 1);
            scriptAction[2] = Integer.parseInt(line.substring(endSp + 1, endSp2));
            scriptAction[3] = Integer.parseInt(line.substring(endSp2 + 1));
            if (command == 'z') {
                scriptAction[2] = scriptAction[2] * 16 + viewX;
                scriptAction[3] = scriptAction[3] * 16 + viewY;
            } else {
                scriptAction[2] = scriptAction[2] * 16 - viewWidth / 2;
                scriptAction[3] = scriptAction[3] * 16 - viewHeight / 2;
            }
            // When the x target differs from the current view, y is held at the current view, so a
            // pan moves along one axis only, with horizontal first. "z 4 2 1" moves only 32 pixels
            // right.
            if (scriptAction[2] != viewX) {
                scriptAction[3] = viewY;
            }
            ChatController2.paused = true;
        } else if (command == 'c') {
            // add sprite : name, level, direction, sprite id, x, y
            int endSp = line.indexOf(" ", 5);
            String spriteName = line.substring(5, endSp);
            int endSp2 = line.indexOf(" ", endSp + 1);
            int level = Integer.parseInt(line.substring(endSp + 1, endSp2));
            int endSp3 = line.indexOf(" ", endSp2 + 1);
            int direction = Integer.parseInt(line.substring(endSp2 + 1, endSp3));
            int endSp4 = line.indexOf(" ", endSp3 + 1);
            int spriteId = Integer.parseInt(line.substring(endSp3 + 1, endSp4));
            int endSp5 = line.indexOf(" ", endSp4 + 1);
            int x = Integer.parseInt(line.substring(endSp4 + 1, endSp5));
            int y = Integer.parseInt(line.substring(endSp5 + 1));
            addSprite(spriteName, level, direction, spriteId, x, y);
        } else if (command == 'n') {
            // set story variable
            storyEndName = line.substring(5);
        } else if (command == 'd') {
            // remove sprite
            removeSprite(Integer.parseInt(line.substring(5)));
        } else if (command == 'm') {
            // show sprite text
            int endSp = line.lastIndexOf(' ');
            Sprite sprite = findSprite(Integer.parseInt(line.substring(5, endSp)));
            if (sprite != null) {
                if (sprite.text == null) {
                    sprite.text = "";
                }
                sprite.text += line.substring(endSp + 1);
            }
            ChatController2.paused = true;
        } else if (command == 'a') {
            // Asks the server to change the scene and waits with kind 5, which advanceScript
            // cannot end on its own; buildBackBuffer clears it when the new view is built.
            ChatController2.sendCommand("~t l " + line.substring(5));
            ChatController2.paused = true;

            // wait until the view is rebuilt
            scriptAction = new int[2];
            scriptAction[0] = 5;
        } else if (command == 'w') {
            // wait
            scriptAction = new int[2];
            scriptAction[0] = 4;
            scriptAction[1] = Integer.parseInt(line.substring(5));
            ChatController2.paused = true;
        } else if (command == 'p') {
            // hero text
            if (focusSprite == null) {
                focusSprite = findSprite(targetId);
            }
            if (focusSprite != null) {
                if (focusSprite.text == null) {
                    focusSprite.text = "";
                }
                focusSprite.text += line.substring(5);
            }
            ChatController2.paused = true;
        } else if (command == 'l') {
            ChatController2.paused = false;
        } else if (command == 't') {
            // overlay tile
            char tileType = line.charAt(5);
            // '0' removes the overlay and evicts three cached overlay images. Any other character
            // picks the "tou" image ending in that character.
            if (tileType == '0') {
                overlayName = null;
                // flush tou3, tou7 and toua
                ChatController2.imageCache.remove("tou3");
                ChatController2.imageCache.remove("tou7");
                ChatController2.imageCache.remove("toua");
            } else {
                overlayName = "tou" + tileType;
            }
        }
        return scriptAction;
    }

    // adds a new sprite
    private void addSprite(String name, int level, int direction, int spriteId, int x, int y) {
        Sprite sp = new Sprite();
        sp.hasLabel = true;
        sp.init(name, spriteId);
        if (level > 0) {
            sp.levelText = level + "";
        }
        sp.direction = (byte) direction;
        sp.spriteId = (short) spriteId;
        sp.tileX = x;
        sp.tileY = y;
        sp.stepX = sp.tileX * 2;
        sp.stepY = sp.tileY * 2;
        sp.goalX = sp.stepX;
        sp.goalY = sp.stepY;

        // set color from the upper bits of the id
        if (sp.spriteId < 0 || sp.spriteId >= 4096) {
            sp.colors[0] = paletteColor(((int) sp.spriteId >> 12) & 0xF);
            sp.spriteId &= 0xFFF;
        }

        // choose initial animation
        if (sp.spriteId < 999) {
            chooseSpriteFrame(sp);
        }
        sprites.addElement(sp);
    }

    // returns the animation matching the sprite's direction
    private static int chooseSpriteFrame(Sprite sprite) {
        // Groups the eight directions in pairs: 0-1 down, 2-3 up, 4-5 left and 6 or more right.
        // moveSprite uses 1, 3, 5 and 7, which map the same way.
        if (sprite.direction < 2) {
            sprite.animIndex = Canvas.DOWN; // down
        } else if (sprite.direction < 4) {
            sprite.animIndex = Canvas.UP; // up
        } else if (sprite.direction < 6) {
            sprite.animIndex = Canvas.LEFT; // left
        } else {
            sprite.animIndex = Canvas.RIGHT; // right
        }
        return sprite.animIndex;
    }

    // sets visibility of overlay layers
    private void setLayerVisible(String line, byte visible) {
        // Reads comma-separated layer ids after the 8-character prefix. Only the first layer whose
        // byte 11 matches an id is changed, and unknown ids are ignored.
        ChatController2.instance.initTokenizer(line, 8, ",");
        for (String indexStr; (indexStr = ChatController2.instance.nextToken()) != null;) {
            int i = Integer.parseInt(indexStr);
            // find list index
            for (int pos = 0; pos < animLayers.length / 12; ++pos) {
                if ((animLayers[12 * pos + 11] & 255) == i) {
                    // set visibility
                    animLayers[12 * pos + 10] = visible;
                    break;
                }
            }
        }
    }

    // prepares animation to start
    private void setAnimParams(String line) {
        animCommand = new int[4]; // (id, direction, x, y)
        // Needs four comma-separated integers after the prefix. A missing token makes parseInt
        // fail.
        ChatController2.instance.initTokenizer(line, 8, ",");
        for (int i = 0; i < animCommand.length; ++i) {
            animCommand[i] = Integer.parseInt(ChatController2.instance.nextToken());
        }
    }

    // moves animation layer one step towards the target position
    private void moveAnimLayer(int[] target, boolean fast) {
        // find list index
        int pos = -1;
        for (int i = 0; i < animLayers.length / 12; ++i) {
            if ((animLayers[i * 12 + 11] & 255) == target[0]) {
                pos = i;
                break;
            }
        }
        // If no layer with the id exists, the command stays set and is tried again on the next
        // frame.
        if (pos == -1) { // wait for it to be created
            return;
        }

        // get current position
        int cx = (animLayers[pos * 12 + 4] & 255) + ((animLayers[pos * 12 + 5] & 255) << 8);
        int cy = (animLayers[pos * 12 + 6] & 255) + ((animLayers[pos * 12 + 7] & 255) << 8);

        // move one step
        if (target[1] != 0 || fast) {
            cx = target[2];
            cy = target[3];
        } else {
            // move one tile
            if (Math.abs(cx - target[2]) >= 8) {
                cx += cx > target[2] ? -8 : 8;
            }
            if (Math.abs(cy - target[3]) >= 8) {
                cy += cy > target[3] ? -8 : 8;
            }
        }

        // set current position
        animLayers[pos * 12 + 4] = (byte) (cx & 255);
        animLayers[pos * 12 + 5] = (byte) ((cx >> 8) & 255);
        animLayers[pos * 12 + 6] = (byte) (cy & 255);
        animLayers[pos * 12 + 7] = (byte) ((cy >> 8) & 255);

        if (Math.abs(cx - target[2]) <= 8) {
            Math.abs(cy - target[3]);
        }
    }

    // builds the complete game view
    private void buildBackBuffer(int viewX, int viewY) {
        // A new image is made and every cell in view, plus one cell of margin, is drawn into it;
        // the old front image is not reused.
        frontBuffer = Image.createImage(viewWidth, viewHeight);
        frontGraphics = frontBuffer.getGraphics();
        frontGraphics.setFont(ChatController2.font);
        for (int cy = viewY / 16 - 1, endY = (viewY + viewHeight) / 16 + 1, y = cy * 16 - viewY; cy < endY; ++cy) {
            if (cy < 0 || cy >= mapRows) {
                y += 16;
                continue;
            }
            for (int cx = viewX / 16 - 1, endX = (viewX + viewWidth) / 16 + 1, x = cx * 16 - viewX; cx < endX; ++cx) {
                if (cx < 0 || cx >= mapColumns) {
                    x += 16;
                    continue;
                }
                if (x < -16 || x > viewWidth || y < -16 || y > viewHeight) { // outside of view
                    x += 16;
                    continue;
                }
                drawCell(frontGraphics, cx, cy, x, y);
                x += 16; // advance to next map column
            }
            y += 16; // advance to next map row
        }

        // Finishing a rebuild clears a positive message timer and any script action. This is what
        // ends the kind-5 wait started by the script 'a' command.
        if (ChatController2.messageTimer > 0) {
            ChatController2.messageTimer = -1;
        }

        scriptAction = null; // stop a running script action
    }

    // draws the view, redrawing only the cells that scrolled into it
    private void refreshView(Graphics g, int screenStartColumn, int screenEndColumn, int startRow, int endRow) {
        // Until buildBackBuffer has run, for example right after loadScene, nothing is drawn.
        if (frontBuffer == null) {
            return;
        }

        // use cached view if possible
        if (viewX != lastViewX || viewY != lastViewY) {
            if (backBuffer == null) {
                backBuffer = Image.createImage(viewWidth, viewHeight);
                backGraphics = backBuffer.getGraphics();
                backGraphics.setFont(ChatController2.font);
            }
            backGraphics.setClip(0, 0, viewWidth, viewHeight);
            // The old view is copied shifted by how far the view moved, so only the strip that
            // came into view needs new tiles.
            backGraphics.drawImage(frontBuffer, lastViewX - viewX, lastViewY - viewY, Graphics.TOP | Graphics.LEFT);

            // only draw tiles if the view has moved
            if (viewX != lastViewX) {
                if (lastViewX - viewX > 0) {
                    screenEndColumn = lastViewX / 16;
                } else {
                    screenStartColumn = (lastViewX + viewWidth) / 16;
                }
                lastViewX = viewX;
            }
            if (viewY != lastViewY) {
                if (lastViewY - viewY > 0) {
                    endRow = lastViewY / 16;
                } else {
                    startRow = (lastViewY + viewHeight) / 16;
                }
                lastViewY = viewY;
            }

            for (int cy = startRow, sy = cy * 16 - this.viewY; cy <= endRow; ++cy) {
                if (cy < 0 || cy >= mapRows) {
                    sy += 16;
                    continue;
                }
                for (int cx = screenStartColumn, sx = cx * 16 - viewX; cx <= screenEndColumn; ++cx) {
                    if (cx < 0 || cx >= mapColumns) {
                        sx += 16;
                        continue;
                    }
                    if (sx <= -16 || sx >= viewWidth || sy <= -16 || sy >= viewHeight) { // outside of view
                        sx += 16;
                        continue;
                    }
                    drawCell(backGraphics, cx, cy, sx, sy);
                    sx += 16;
                }
                sy += 16;
            }

            // The freshly composed image becomes the front buffer, and the old front becomes the
            // scratch image for the next scroll.
            Image tempImg = frontBuffer;
            frontBuffer = backBuffer;
            backBuffer = tempImg;
            Graphics tempG = frontGraphics;
            frontGraphics = backGraphics;
            backGraphics = tempG;
        }
        g.setClip(0, 0, viewWidth, viewHeight);
        g.drawImage(frontBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // draw resources of a map cell
    private void drawCell(Graphics g, int cx, int cy, int x, int y) {
        // A resource tile (low nibble below 15) draws itself, using byte 1 and the frame count. A
        // static tile is cut out of a strip by clipping to the 16-pixel cell and shifting the
        // strip left by its column: index 400 becomes 16, which is extraImages[1], column 0.
        int cOffset = (cy * mapColumns + cx) * 4;
        int combinedTiles = cellData[cOffset] & 0xF;
        if (combinedTiles < 0xF) {
            tiles[combinedTiles].drawTile(g, x, y, cellData[cOffset + 1], ChatController2.frameCount);
        } else {
            g.setClip(x, y, 16, 16);
            int staticTileOffset = cellData[cOffset + 1] & 0xFF;
            if (staticTileOffset < 255) {
                int offset = tileOffsets[staticTileOffset];
                if (offset >= 384) {
                    offset -= 384;
                    g.drawImage(extraImages[offset / 16], x - 16 * (offset % 16), y, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(tileImages[offset / 16], x - 16 * (offset % 16), y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // draw the overlay here unless it belongs above the sprites
        if ((cellData[cOffset + 3] & 0x80) == 0) {
            drawCellOverlay(g, cx, cy, x, y, ChatController2.frameCount);
        }
    }

    // redraws the cells with animated tiles
    private void drawAnimatedCells(Graphics g) {
        for (int i = 0, size = animatedCells.size(); i < size; ++i) {
            byte[] cell = (byte[]) animatedCells.elementAt(i);
            int x = cell[0] * 16 - viewX;
            int y = cell[1] * 16 - viewY;
            // Only cells at least partly inside the view are redrawn. They are drawn directly on
            // the target graphics, overlay included.
            if (x > -16 && x < viewWidth && y > -16 && y < viewHeight) {
                drawCell(g, cell[0], cell[1], x, y);
            }
        }
    }

    private void drawAnimLayers(Graphics g) {
        for (int pos = 0; pos < animLayers.length / 12; ++pos) {
            // A visibility byte of 0 hides the layer, as set by "<r>hide".
            if (animLayers[pos * 12 + 10] == 0) {
                continue;
            }

            int x = (animLayers[pos * 12 + 4] & 255) + ((animLayers[pos * 12 + 5] & 255) << 8) - viewX;
            int y = (animLayers[pos * 12 + 6] & 255) + ((animLayers[pos * 12 + 7] & 255) << 8) - viewY;

            // A layer is skipped once it lies fully outside the view, which uses its own width and
            // height.
            if (x <= -(animLayers[pos * 12 + 8] & 255) || x >= viewWidth || y <= -(animLayers[pos * 12 + 9] & 255) || y >= viewHeight) { // outside of view
                continue; // skip
            }
            g.setClip(x, y, animLayers[pos * 12 + 8] & 255, animLayers[pos * 12 + 9] & 255);

            // draw layer
            Image layer = (Image) animImages.elementAt(animLayers[pos * 12]);
            g.drawImage(layer, x, y, Graphics.TOP | Graphics.LEFT);

            // restore the full screen clip
            g.setClip(0, 0, ChatController2.screenWidth, ChatController2.screenHeight);
        }
    }

    /**
     * Animated overlays move one frame every 2 frames through tileFrames + 1 frames. With 3 frames
     * at frameCount 10, 10 / 2 % 4 = 1 selects the next index after the base. Indexes from 384 up
     * are drawn from extraImages after 384 is subtracted.
     */
    private void drawCellOverlay(Graphics g, int cx, int cy, int x, int y, int frameCount) {
        int cOffset = (cy * mapColumns + cx) * 4;

        int tileOffset = cellData[cOffset + 2] & 0xFF;
        if (tileOffset == 255) {
            return;
        }
        g.setClip(x, y, 16, 16);
        int index = tileOffsets[tileOffset];
        if (index >= 384) {
            if (tileFrames[tileOffset] > 0) {
			    index += frameCount / 2 % (tileFrames[tileOffset] + 1) - 384;
                g.drawImage(extraImages[index / 16], x - 16 * (index % 16), y, Graphics.TOP | Graphics.LEFT);
            } else {
                index -= 384;
                g.drawImage(extraImages[index / 16], x - 16 * (index % 16), y, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            if (tileFrames[tileOffset] > 0) {
                index += frameCount / 2 % (tileFrames[tileOffset] + 1);
                g.drawImage(tileImages[index / 16], x - 16 * (index % 16), y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(tileImages[index / 16], x - 16 * (index % 16), y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws only the overlays flagged 0x80, over the same cell range as draw. It runs after the
     * sprites so these overlays cover them.
     */
    private void drawOverlays(Graphics g, int minX, int maxX, int minY, int maxY) {
        for (int cy = minY, y = cy * 16 - viewY; cy < maxY + 1; ++cy) {
            if (cy < 0 || cy >= mapRows) {
                y += 16;
                continue;
            }
            for (int cx = minX, x = cx * 16 - viewX; cx < maxX + 1; ++cx) {
                if (cx < 0 || cx >= mapColumns) {
                    x += 16;
                    continue;
                }
                if (x <= -16 || x >= viewWidth || y <= -16 || y >= viewHeight) { // outside of view
                    x += 16;
                    continue;
                }

                // overlays
                if ((cellData[(cy * mapColumns + cx) * 4 + 3] & 0x80) > 0) {
                    drawCellOverlay(g, cx, cy, x, y, ChatController2.frameCount);
                }

                x += 16; // advance to next map column
            }
            y += 16; // advance to next map row
        }
    }

    // draws the flying bird animation
    private void drawBirds(Graphics g) {
        // A slot with a positive flag is active. Birds move 6 pixels per frame: left in mode 2,
        // right in mode 3. On roughly one frame in five they also move 3 pixels up or down at
        // random.
        if (birdState[1] > 0 || birdState[4] > 0) {
            Animation anim = Sprite.loadAnimation(birdArg);
            if (anim == null) {
                return;
            }
            for (int i = 0; i < 2; ++i) { // move
                if (birdState[1 + 3 * i] <= 0) { // no bird in this slot
                    continue;
                }
                if (birdState[0] == 2) {
                    birdState[2 + 3 * i] -= 6;
                } else {
                    birdState[2 + 3 * i] += 6;
                }
                if (ChatController2.random.nextInt() % 5 == 0) {
                    if (ChatController2.random.nextInt() > 0) {
                        birdState[3 + 3 * i] += 3;
                    } else {
                        birdState[3 + 3 * i] -= 3;
                    }
                }
                // A bird is turned off once its x leaves the range -12 to viewWidth. New birds can
                // appear only after both slots are off.
                if (birdState[3 * i + 2] < -12 || birdState[3 * i + 2] > viewWidth) { // outside of view
                    birdState[3 * i + 1] = 0;
                }

                anim.drawFrame(g, birdState[3 * i + 2], birdState[3 * i + 3], birdState[0] * 2 + 1, ChatController2.frameCount + ChatController2.random.nextInt() % 2);
            }
        } else if (ChatController2.random.nextInt() % 200 == 0) {
            int num = 1;
            if ((ChatController2.frameCount & 1) > 0) {
                num = 2;
            }
            birdState = new int[7];
            birdState[0] = (ChatController2.random.nextInt() & 1) + 2;
            for (int i = 0; i < num; ++i) {
                birdState[1 + 3 * i] = 1;
                birdState[3 + 3 * i] = viewHeight / 2 + ChatController2.random.nextInt() % 16;
                if (birdState[0] == 2) {
                    birdState[2 + 3 * i] = viewWidth - i * 16;
                } else {
                    birdState[2 + 3 * i] = i * 16;
                }
            }
        }
    }

    // draws the sprite's animation and overlay (requires hasLabel=true)
    private void drawSpriteInfo(Graphics g, Sprite sp, int x, int y) {
        // Unlabelled sprites and sprites without level text draw nothing here.
        if (!sp.hasLabel) {
            return;
        }
        if (sp.levelText != null) {
            // cell height from the upper bits
            int layer = cellData[(sp.tileX + sp.tileY * mapColumns) * 4] >> 4 & 0xF;
            if (layer > 11) {
                layer -= 15;
            }
            int top = y + (12 - layer);

            Animation spriteAnim = Sprite.loadAnimation((String) sp.levelText);
            if (spriteAnim != null) {
                spriteAnim.drawOnSprite(g, sp, x, top, ChatController2.frameCount);
            }
            if (sp.overlayName != null) {
                Animation overlayAnim = Sprite.loadAnimation(sp.overlayName);
                if (overlayAnim != null) {
                    byte frame = 0;
                    // A label direction of 127 makes the overlay follow the sprite's facing; any
                    // other value is used as a fixed frame.
                    if (sp.labelDir == 127) {
                        frame = sp.direction;
                    } else {
                        frame = sp.labelDir;
                    }
                    int left = x + sp.labelX;
                    if (ChatController2.labelMode < 3) {
                        left -= sp.widths[0] / 2;
                    }
                    overlayAnim.drawFrame(g, left, top - sp.overlayY, frame, ChatController2.frameCount);
                }
            }
        }
    }

    // draws the sprite's label
    private void drawSpriteLabel(Graphics g, Sprite sprite, int x, int y) {
        // cell height from the upper bits
        int layer = cellData[(sprite.tileX + sprite.tileY * mapColumns) * 4] >> 4 & 0xF;
        if (layer > 11) {
            layer -= 15;
        }

        byte labelIndex = 0;
        // Only ids below 1000 use the global label mode as the label index, clamped to 0-2;
        // objects always use label 0.
        if (sprite.spriteId < 1000) {
            labelIndex = ChatController2.labelMode;
        }
        if (labelIndex < 0 || labelIndex >= 3) {
            labelIndex = 0;
        }

        int top = y + (12 - layer);
        // The label is centred on the 16-pixel cell and raised by the health offset plus one line
        // of text.
        int x2 = x + 8 - sprite.widths[labelIndex] / 2;
        int y2 = top - sprite.healthOffset - ChatController2.fontHeight;
        // A 1-pixel shadow is drawn down and to the right: white under pure red or pure blue text,
        // black under anything else.
        if (sprite.colors[labelIndex] == 0xFF0000 || sprite.colors[labelIndex] == 0xFF) { // red or blue
            ChatController2.drawTextLine(g, x2 + 1, y2 + 1, sprite.labels[labelIndex], 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
        } else {
            ChatController2.drawTextLine(g, x2 + 1, y2 + 1, sprite.labels[labelIndex], 0, Graphics.TOP | Graphics.LEFT);
        }
        ChatController2.drawTextLine(g, x2, y2, sprite.labels[labelIndex], sprite.colors[labelIndex], Graphics.TOP | Graphics.LEFT);
    }

    // clears the view and loads a new map
    private void loadScene(byte[] data) {
        // Both view images are dropped, so nothing is drawn until a "<r>walk", "<r>follow" or
        // combat command rebuilds the view.
        loadMap(data);

        frontBuffer = null; // refresh view
        backBuffer = null; // refresh view
        // A stop state survives a map change; any other move state goes back to normal.
        if (moveState != -4) { // not stopped
            moveState = 0; // normal
        }
        pendingTime = -1; // no outstanding interaction pending
        birdActive = false;
        ChatController2.menuScene.currentText = null;
        monsterId = 0;
        ChatController2.paused = false;
    }

    // moves a sprite one step towards its goal and triggers special cells
    private byte moveSprite(Sprite sp) {
        // Moves one step along one axis per call, x before y, and never past the map edges. The
        // facing is set to 5 (left), 7 (right), 3 (up) or 1 (down).
        if (sp.goalX < sp.stepX) {
            if (sp.stepX > 0) {
                --sp.stepX;
                sp.tileX = sp.stepX / 2;
                sp.direction = 5;
            }
        } else if (sp.goalX > sp.stepX) {
            if (sp.stepX < (mapColumns - 1) * 2) {
                ++sp.stepX;
                sp.tileX = sp.stepX / 2;
                sp.direction = 7;
            }
        } else if (sp.goalY < sp.stepY) {
            if (sp.stepY > 0) {
                --sp.stepY;
                sp.tileY = sp.stepY / 2;
                sp.direction = 3;
            }
        } else if (sp.goalY > sp.stepY && sp.stepY < (mapRows - 1) * 2) {
            ++sp.stepY;
            sp.tileY = sp.stepY / 2;
            sp.direction = 1;
        }
        // Cell triggers are checked only on whole cells. Direction 0 matches no directional range,
        // so only override values 1001-3999 come back. Values from 2000 also pause the game and
        // set the message timer.
        if (sp.stepX % 2 == 0 && sp.stepY % 2 == 0) {
            int value = findCellValue(sp.stepX, sp.stepY, 0);
            if (value > 999 && value < 2000) {
                ChatController2.sendCommand("t l " + value);
            } else if (value >= 2000) {
                ChatController2.paused = true;
                ChatController2.sendCommand("t l " + value);
                ChatController2.messageTimer = 1;
            }
        }
        return 2;
    }

    /**
     * Places the sprite on the cell with no walking in progress. Text that exists is emptied; null
     * text stays null.
     */
    private static byte setSpritePos(Sprite sprite, int x, int y) {
        sprite.tileX = x;
        sprite.tileY = y;
        sprite.stepX = x * 2;
        sprite.stepY = y * 2;
        sprite.goalX = sprite.stepX;
        sprite.goalY = sprite.stepY;
        if (sprite.text != null) {
            sprite.text = "";
        }
        return 1;
    }

    /**
     * Removes only the first sprite with the id.
     */
    private void removeSprite(int spriteId) {
        for (int j = 0; j < sprites.size(); ++j) {
            Sprite s = (Sprite) sprites.elementAt(j);
            if (s.spriteId == spriteId) {
                sprites.removeElementAt(j);
                return;
            }
        }
    }

    // sets the view and verifies map boundaries
    private void setView(int viewX, int viewY) {
        // Clamps the view to the map. A 20-column map is 320 pixels wide, so with a 176-pixel view
        // viewX is limited to 0-144. When viewY is below 0, the method returns right after setting
        // it to 0.
        this.viewX = viewX;
        this.viewY = viewY;
        if (this.viewX < 0) {
            this.viewX = 0;
        } else if (this.viewX > mapColumns * 16 - viewWidth) {
            this.viewX = mapColumns * 16 - viewWidth;
        }
        if (this.viewY < 0) {
            this.viewY = 0;
            return;
        }
        if (this.viewY > mapRows * 16 - viewHeight) {
            this.viewY = mapRows * 16 - viewHeight;
        }
    }

    // centers camera and rebuilds the complete view
    private void centerOn(Sprite sp) {
        // Centres on the sprite's cell rather than its half-cell step position. Setting lastViewX
        // and lastViewY afterwards stops refreshView from shifting the fresh image.
        setView(sp.tileX * 16 - viewWidth / 2, sp.tileY * 16 - viewHeight / 2);
        buildBackBuffer(viewX, viewY);
        lastViewX = viewX;
        lastViewY = viewY;
    }

    // finds a visible sprite by id
    private Sprite findSprite(int spriteId) {
        int count = sprites.size();
        // Searches from the end, so when ids repeat, the sprite added last is returned.
        for (int i = count - 1; i >= 0; --i) {
            Sprite sp = (Sprite) sprites.elementAt(i);
            if (sp.spriteId == spriteId) {
                return sp;
            }
        }
        return null;
    }

    // interacts with an object sprite at the given step position
    public final boolean tryInteract(int px, int py) {
        // An odd step coordinate rejects the position only when both coordinates are above 2. Only
        // sprites with ids of 1000 or more on that cell count.
        if ((px % 2 == 1 || py % 2 == 1) && px > 2 && py > 2) { // not on a cell position
            return false;
        }
        for (int i = 0; i < sprites.size(); ++i) {
            Sprite s = (Sprite) sprites.elementAt(i);
            if (s.tileX == px / 2 && s.tileY == py / 2) {
                if (s.spriteId >= 1000) {
                    // A stored message is queued if the menu is idle. Without one, the game pauses
                    // and asks the server about the object.
                    String msg = s.takeMessage();
                    if (msg != null) {
                        if (ChatController2.menuScene.pendingEvents.size() == 0) {
                            ChatController2.messageQueue.addElement(msg);
                        }
                    } else {
                        ChatController2.paused = true;
                        ChatController2.sendCommand("o 1 " + s.spriteId);
                        ChatController2.messageTimer = 1;
                    }
                    // handle sprite
                    return true;
                }
            }
        }
        return false;
    }

    // find special tile information for a position
    public final int findCellValue(int px, int py, int direction) {
        // Uses the same odd-coordinate rule as tryInteract. An override value counts only if it
        // falls in a range for the given direction.
        if ((px % 2 == 1 || py % 2 == 1) && px > 2 && py > 2) { // not on a cell position
            return 0;
        }
        px /= 2;
        py /= 2;

        for (int i = 0; i < tileOverrides.length / 4; ++i) {
            if (tileOverrides[i * 4] == px && tileOverrides[i * 4 + 1] == py) {
                short value = (short) ((tileOverrides[i * 4 + 2] & 0xFF) + ((tileOverrides[i * 4 + 3] & 0xFF) << 8));

                // Values 1001-3999 match any direction. From 4000 to 19999 the direction decides:
                // RIGHT 12000 and up, LEFT 8000-11999, DOWN 6000-7999, UP 5000-5999. Values
                // 4000-4999 never match, and 8500 matches only LEFT.
                if (value > 0x3E8 && value < 0xFA0) {
                    return value;
                }
                if (value >= 0xFA0 && value < 0x4E20) { // special segment, depends on the key
                    if (direction == Canvas.RIGHT && value >= 0x2EE0) {
                        return value;
                    }
                    if (direction == Canvas.LEFT && value >= 0x1F40 && value < 0x2EE0) {
                        return value;
                    }
                    if (direction == Canvas.DOWN && value >= 0x1770 && value < 0x1F40) {
                        return value;
                    }
                    if (direction == Canvas.UP && value >= 0x1388 && value < 0x1770) {
                        return value;
                    }
                }
            }
        }
        return 0;
    }

    // checks if a cell position lies within the loaded map
    private boolean isInsideMap(int x, int y) {
        return cellData != null && x >= 0 && x < mapColumns && y >= 0 && y < mapRows;
    }

    // read a value and advance the read position
    private int readByte(byte[] b, int offset) {
        // A lead byte of 127 is an escape followed by a 16-bit value with its low byte first: 127,
        // 0xE8, 0x03 reads 1000 and moves readPos 3 bytes. Any other byte is its own value and
        // moves readPos by 1.
        if (b[offset] == 127) {
            readPos = offset + 3; // advance
            return ((b[offset + 2] & 0xFF) << 8) + (b[offset + 1] & 0xFF);
        } else if (b[offset] < 127) {
            readPos = offset + 1; // advance
            return b[offset];
        }
        return -1;
    }

    // read a string and advance the read position
    private String readString(byte[] b, int offset) {
        String ret = "";
        try {
            // The length byte has a bias of 128 and counts itself. 0x84 gives size 4, so 3 text
            // bytes are decoded and reading resumes at offset + 5. On any exception, "" is
            // returned and readPos does not move.
            int size = -128 + (b[offset] & 0xFF);
            byte[] dst = new byte[size - 1];
            System.arraycopy(b, offset + 1, dst, 0, size - 1);
            readPos = offset + size + 1;
            ret = new String(dst, "UTF-8");
        } catch (Exception exception) {
        }
        return ret;
    }

    // default font colors of characters
    private static int paletteColor(int colorIndex) {
        int result;
        // The index is reduced modulo 8, so colour index 9 gives the same yellow as 1.
        switch (colorIndex % 8) {
        case 0: // white
            result = 0xFFFFFF;
            break;
        case 1: // yellow
            result = 0xFFFF00;
            break;
        case 2: // cyan
            result = 0x00FFFF;
            break;
        case 3: // green
            result = 0x00FF00;
            break;
        case 4: // purple
            result = 0xFF00FF;
            break;
        case 5: // grey
            result = 0xC0C0C0;
            break;
        case 6: // red
            result = 0xFF0000;
            break;
        case 7: // blue
            result = 0x0000FF;
            break;
        default:
            result = 0xFFFFFF;
            break;
        }
        return result;
    }

    // sorts the sprite vector by the sprite's y position
    private static void sortSprites(Vector vec) {
        // A selection sort by ascending stepY that swaps the smallest remaining element into
        // place. Sprites on the same row can change order from one frame to the next.
        int k = vec.size();
        for (int j = 0; j < k - 1; ++j) {
        	Sprite sp = (Sprite) vec.elementAt(j);
        	int index = j;
        	for (int pos = j + 1; pos < k; ++pos) {
                Sprite s2 = (Sprite) vec.elementAt(pos);
                if (sp.stepY > s2.stepY) {
                    sp = s2;
                    index = pos;
                }
            }
            if (j != index) {
            	Sprite s3 = (Sprite) vec.elementAt(j);
                vec.setElementAt(sp, j);
                vec.setElementAt(s3, index);
            }
        }
    }

    public static void staticClinitSuperClone() {
        // Runs the same steps as the static initializer.
        CalraRel.classLoaded("u");
        countdown = -1;
    }

    public static void staticSuperCleaningRoutine() {
        // Clearing killCycleStart makes the next constructor reapply the default kill cycle.
        // Clearing tileImages makes the next map load read the tile images again. countdown
        // becomes 0 rather than -1.
        killCycleStart = 0;
        killCycle = 0;
        MapScene3.tileImages = null;
        MapScene3.countdown = 0;
        MapScene3.countdownTotal = 0;
        clockText = null;
        showClock = false;
    }
}
