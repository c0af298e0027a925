/*
 * Keeps a multi-channel chat log of wrapped RichText lines and draws a scrollable, selectable view
 * of one channel. addMessage wraps incoming text, stamps lines with per-channel and global
 * sequence numbers from latestIds, and caps history at 200 lines. loadChannels must run before
 * handleKey or draw, because both index the per-channel arrays it creates. draw lays out lines
 * starting at scrollOffsets and records lastVisible, visibleCount and the selected line's sender
 * fields. handleKey reads those to move the selection, page, switch channel with key 0 or queue an
 * action menu.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * Selection is tracked by sequence number, not list index, so trimming old lines does not move the
 * selected message.
 */
public final class ChatPanel implements Renderable {
    static {
        // Registers the class under "bx" on load; staticClinitSuperClone repeats the same call.
        CalraRel.classLoaded("bx");
    }

    public RichText infoBox = new RichText();
    /**
     * Static, so every instance shares it; the constructor and staticSuperCleaningRoutine reset it
     * to 0.
     */
    public static int currentChannel = 0;
    /**
     * Selected sequence number per channel; in channel 0 it is compared with globalSeq, in other
     * channels with channelSeq.
     */
    public int[] selectedIds;
    /**
     * Next sequence number to hand out per channel; slot 0 is the global counter, which messages
     * in every channel also advance.
     */
    public int[] latestIds;
    public int[] scrollOffsets;
    /**
     * draw replaces slot 0 with allMessages, so before the first draw slot 0 is a separate, empty
     * Vector.
     */
    public Vector[] channelMessages;
    public Vector allMessages = new Vector();
    public int visibleCount;
    /**
     * Lowest sequence number still held per channel, raised as lines are trimmed; LEFT at the top
     * selects it.
     */
    public int[] oldestIds;
    public String selectedName;
    public String selectedTarget;
    public int firstVisible;
    /**
     * Index of the last line draw laid out; paging and isSelectionVisible read it.
     */
    public int lastVisible;
    public int drawY;
    public int topMargin = 25;
    public int bottomLimit;
    public boolean hasSelection;
    public String[] channelNames;
    public String[] channelTags;

    public ChatPanel() {
        currentChannel = 0;
    }

    public final int handleKey(int keyCode) {
        // The key-0 and exit checks below are separate from the game-action chain, so one key
        // press can match both.
        int gameAction = AppContext.mapKeyCode(keyCode);
        String menuText;
        // Channel switching wraps: with three channels, channel 2 goes back to 0, and the header
        // is rebuilt with the new name.
        if (keyCode == Canvas.KEY_NUM0) {
            if (currentChannel < this.channelNames.length - 1) {
                ++currentChannel;
            } else {
                currentChannel = 0;
            }

            this.infoBox = new RichText();
            this.infoBox.maxWidth = AppContext.screenWidth;
            this.infoBox.wrapText("<" + this.channelNames[currentChannel] + ">按7发言,按0换频道", 0, 1000, '1', '1');
        } else if (keyCode == -7 || keyCode == Canvas.KEY_POUND) {
            AppContext.menuPanel.entries.removeElement(this);
            AppContext.menuPanel.mode = 0;
        }

        // UP moves the selection back one number; if that number is not among the rows shown, it
        // is restored and the view scrolls up one line instead.
        if (gameAction == Canvas.UP) {
            --this.selectedIds[currentChannel];
            if (!this.isSelectionVisible()) {
                ++this.selectedIds[currentChannel];
                this.scrollOffsets[currentChannel]--;
            }
        } else if (gameAction == Canvas.DOWN) {
            ++this.selectedIds[currentChannel];
            if (!this.isSelectionVisible()) {
                --this.selectedIds[currentChannel];
                if (this.lastVisible < this.channelMessages[currentChannel].size() - 1) {
                    this.scrollOffsets[currentChannel]++;
                }
            }
        } else if ((gameAction == Canvas.FIRE || keyCode == -6) && this.hasSelection) {
            menuText = this.buildMenuText();
            if (menuText != null) {
                AppContext.messages.addElement(menuText);
            }
        } else if (gameAction == Canvas.LEFT) {
            if (this.scrollOffsets[currentChannel] == 0) {
                this.selectedIds[currentChannel] = this.oldestIds[currentChannel];
            } else {
                int step = this.visibleCount < this.scrollOffsets[currentChannel] ? this.visibleCount : this.scrollOffsets[currentChannel];
                this.scrollOffsets[currentChannel] -= step;
                this.lastVisible -= step;
                this.selectNextVisible();
            }
        } else if (gameAction == Canvas.RIGHT) {
            if (this.lastVisible == this.channelMessages[currentChannel].size() - 1) {
                this.selectedIds[currentChannel] = this.latestIds[currentChannel] - 1;
            } else {
                int step = this.visibleCount < this.channelMessages[currentChannel].size() - 1 - this.lastVisible ? this.visibleCount : this.channelMessages[currentChannel].size() - 1 - this.lastVisible;
                this.scrollOffsets[currentChannel] += step;
                this.lastVisible += step;
                this.selectNextVisible();
            }
        }

        // Needed because UP decrements the offset with no lower bound.
        if (this.scrollOffsets[currentChannel] < 0) {
            this.scrollOffsets[currentChannel] = 0;
        }

        return -1000;
    }

    /**
     * After paging, if the selection has left the view, this picks the first line in the new
     * window with a sequence number of 0 or more. The scan's end is exclusive and capped at size -
     * 1, so the channel's final line is never picked here.
     */
    private void selectNextVisible() {
        if (this.channelMessages[currentChannel].size() != 0) {
            if (!this.isSelectionVisible()) {
                RichText line;
                for(int i = this.scrollOffsets[currentChannel]; i < (this.scrollOffsets[currentChannel] + this.visibleCount < this.channelMessages[currentChannel].size() - 1 ? this.scrollOffsets[currentChannel] + this.visibleCount : this.channelMessages[currentChannel].size() - 1); ++i) {
                    line = (RichText)this.channelMessages[currentChannel].elementAt(i);
                    if (currentChannel == 0) {
                        if (line.globalSeq >= 0) {
                            this.selectedIds[currentChannel] = line.globalSeq;
                            return;
                        }
                    } else if (line.channelSeq >= 0) {
                        this.selectedIds[currentChannel] = line.channelSeq;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Besides painting, draw recomputes hasSelection, selectedName, selectedTarget, lastVisible
     * and visibleCount, so a key press acts on what was last drawn.
     */
    public final void draw(Graphics graphics) {
        this.hasSelection = false;
        this.selectedName = null;
        this.selectedTarget = null;
        this.firstVisible = this.scrollOffsets[currentChannel];
        graphics.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
        AppContext.instance.drawTiledImage(graphics, "tou5", 0, 0, AppContext.screenWidth, AppContext.screenHeight);
        this.infoBox.draw(graphics, 49, 0, 0, this.infoBox.lineWidth > AppContext.screenWidth);
        this.channelMessages[0] = this.allMessages;
        Vector messages = this.channelMessages[currentChannel];
        this.drawY = 0;
        this.bottomLimit = AppContext.screenHeight - 20;
        this.visibleCount = 0;

        // Lines stack from topMargin until drawY passes bottomLimit - topMargin; the count rises
        // before that test, so the row that stops the loop is counted but not drawn.
        for(int i = this.firstVisible; i < messages.size(); ++i) {
            ++this.visibleCount;
            if (this.drawY > this.bottomLimit - this.topMargin) {
                break;
            }

            RichText line = (RichText)messages.elementAt(i);
            this.lastVisible = i;
            // Every wrapped line of a message shares its sequence number, so all of them are
            // highlighted and the sender fields come from the last one.
            if (line.channelSeq == this.selectedIds[currentChannel] && currentChannel > 0 || line.globalSeq == this.selectedIds[0] && currentChannel == 0) {
                graphics.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
                graphics.setColor(2196636);
                graphics.fillRect(0, this.topMargin + this.drawY, AppContext.screenWidth, line.lineHeight);
                // tag holds "name\u001btarget"
                int separator = line.itemId.indexOf("\u001b");
                this.selectedName = line.itemId.substring(0, separator);
                this.selectedTarget = line.itemId.substring(separator + 1);
                this.hasSelection = true;
            }

            line.draw(graphics, 48, 0, this.topMargin + this.drawY, false);
            this.drawY += line.lineHeight;
        }

        if (this.channelMessages[currentChannel].size() != 0) {
            // Arrows show when lines lie above or below; frameCount % 4 shifts them by 0 to 3
            // pixels each frame.
            if (this.firstVisible > 0) {
                AppContext.instance.drawSmallIcon(graphics, AppContext.screenWidth - 10, 20 - AppContext.frameCount % 4, 2);
            }

            if (this.lastVisible < this.channelMessages[currentChannel].size() - 1) {
                AppContext.instance.drawSmallIcon(graphics, AppContext.screenWidth - 10, AppContext.screenHeight - 20 + AppContext.frameCount % 4, 3);
            }

            // Example: 10 rows drawn with more below leaves visibleCount at 11, then 9 after this
            // step; if all lines fit, 10 becomes 8.
            this.visibleCount -= 2;
        }
    }

    /**
     * An empty channel counts as visible, so UP/DOWN keep the changed number without scrolling.
     * Otherwise rows from scrollOffsets to lastVisible inclusive are scanned, using lastVisible
     * from the last draw.
     */
    private boolean isSelectionVisible() {
        if (this.channelMessages[currentChannel].size() == 0) {
            return true;
        } else {
            for(int i = this.scrollOffsets[currentChannel]; i < this.lastVisible + 1; ++i) {
                RichText line = (RichText)this.channelMessages[currentChannel].elementAt(i);
                if (line.channelSeq == this.selectedIds[currentChannel] && currentChannel > 0 || line.globalSeq == this.selectedIds[0] && currentChannel == 0) {
                    return true;
                }
            }

            return false;
        }
    }

    public final byte processVector(Vector args) {
        return 0;
    }

    /**
     * Input is '|'-separated entries, each split at the first character code 44 into name and tag,
     * so "A,x|B,y" gives names A, B and tags x, y. An entry without that character makes
     * substring(0, -1) throw. Every per-channel array is recreated, so selections, offsets and
     * counters restart at zero.
     */
    public final void loadChannels(String channelData) {
        Vector parts = new Vector();
        int start = 0;

        for(int i = 0; i < channelData.length(); ++i) {
            if (channelData.charAt(i) == '|') {
                parts.addElement(channelData.substring(start, i));
                start = i + 1;
            }
        }

        parts.addElement(channelData.substring(start));
        this.channelNames = new String[parts.size()];
        this.channelTags = new String[parts.size()];
        parts.copyInto(this.channelNames);

        for(int i = 0; i < this.channelNames.length; ++i) {
            this.channelTags[i] = this.channelNames[i].substring(this.channelNames[i].indexOf(44) + 1);
            this.channelNames[i] = this.channelNames[i].substring(0, this.channelNames[i].indexOf(44));
        }

        this.latestIds = new int[this.channelNames.length];
        this.oldestIds = new int[this.channelNames.length];
        this.scrollOffsets = new int[this.channelNames.length];
        this.channelMessages = new Vector[this.channelNames.length];

        for(int i = 0; i < this.channelMessages.length; ++i) {
            this.channelMessages[i] = new Vector();
        }

        this.selectedIds = new int[this.channelNames.length];
    }

    /**
     * Text without "(chnl:" maps to channel 1, or to 0 before loadChannels. Otherwise the digits
     * after "chnl:", up to the next ")", are parsed: "hi(chnl:3)" gives 3, and non-digits throw
     * NumberFormatException.
     */
    public final int parseChannelId(String messageText) {
        int channelId = 0;
        if (messageText.indexOf("(chnl:") == -1) {
            channelId = 1;
        } else if (this.channelTags == null) {
            channelId = 0;
        } else {
            int start = messageText.indexOf("chnl:");
            int end = messageText.indexOf(")", messageText.indexOf("chnl:"));
            channelId = Integer.parseInt(messageText.substring(start + 5, end));
        }

        return channelId;
    }

    /**
     * Returns null when the last draw set neither sender field. Parts equal to the text "null" are
     * skipped, because addMessage builds itemId by concatenation, which turns a null sender into
     * "null".
     */
    private String buildMenuText() {
        if (this.selectedTarget == null && this.selectedName == null) {
            return null;
        } else {
            String menu = "<menu(tou:" + 5 + ")>请选择操作";
            if (this.selectedTarget != null && !"null".equals(this.selectedTarget)) {
                menu = menu + "|[\u001b<input(box)(t:你要对" + this.selectedTarget + "悄悄说什么？)(x:chatfb 1 " + this.selectedTarget + " )>请输入对话内容：]发悄悄话给" + this.selectedTarget + "|[chatfb 2 " + this.selectedTarget + "]加" + this.selectedTarget + "为好友";
            }

            if (this.selectedName != null && !"null".equals(this.selectedName)) {
                menu = menu + "|[chatfb 3 " + this.selectedName + "]查看物品";
            }

            return menu;
        }
    }

    /**
     * wrapText returns where the next line starts. Its final colour code carries into the next
     * line, while baseFormat keeps the caller's format.
     */
    public final void addMessage(String messageText, char format, int width, int channelIndex, String sender, String senderId) {
        int position = 0;
        char baseFormat = format;
        // A channel index beyond the arrays falls back to 0, so the text lands only in
        // allMessages.
        if (this.latestIds != null && channelIndex >= this.latestIds.length || this.channelMessages != null && channelIndex >= this.channelMessages.length) {
            channelIndex = 0;
        }

        while (position < messageText.length()) {
            RichText line = new RichText();
            position = line.wrapText(messageText, position, width - 8, format, baseFormat);
            format = RichText.currentColorCode;
            // Only messages with a sender in a real channel get numbers. With latestIds[0] at 12
            // and latestIds[2] at 5, every line gets globalSeq 12 and channelSeq 5, and the
            // counters end at 13 and 6.
            if (this.latestIds != null && channelIndex > 0 && (sender != null || senderId != null)) {
                line.channelSeq = this.latestIds[channelIndex];
                line.globalSeq = this.latestIds[0];
            }

            line.itemId = sender + "\u001b" + senderId;
            this.allMessages.addElement(line);
            // Channel-0 lines live only in allMessages.
            if (channelIndex > 0 && this.channelMessages != null) {
                this.channelMessages[channelIndex].addElement(line);
            }
        }

        if (this.latestIds != null && channelIndex > 0 && (sender != null || senderId != null)) {
            ++this.latestIds[channelIndex];
            ++this.latestIds[0];
        }

        // keep at most 200 lines of history
        while(this.allMessages.size() > 200) {
            // Once draw has made slot 0 the same Vector as allMessages, the i == 0 pass removes
            // the line and the removal below finds nothing. Before that, slot 0 is empty and
            // oldestIds[0] stays unchanged.
            RichText oldest = (RichText)this.allMessages.elementAt(0);
            if (this.channelMessages != null) {
                for(int i = 0; i < this.channelMessages.length; ++i) {
                    if (this.channelMessages[i].contains(oldest)) {
                        this.channelMessages[i].removeElement(oldest);
                        // The oldest line is the channel's first: the scroll position and the
                        // last shown row move up with the lines that are left.
                        if (this.scrollOffsets[i] > 0) {
                            this.scrollOffsets[i]--;
                        }

                        if (i == currentChannel && this.lastVisible > 0) {
                            this.lastVisible--;
                        }

                        // Removing globalSeq 57 while oldestIds[0] is 57 raises it to 58; a lower,
                        // already passed number leaves it as is.
                        if (i == 0) {
                            if (oldest.globalSeq >= this.oldestIds[0]) {
                                this.oldestIds[0] = oldest.globalSeq + 1;
                            }
                        } else if (oldest.channelSeq >= this.oldestIds[i]) {
                            this.oldestIds[i] = oldest.channelSeq + 1;
                        }
                    }
                }
            }

            this.allMessages.removeElement(oldest);
        }

    }

    /**
     * Repeats the static initializer's call.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("bx");
    }

    /**
     * Resets the shared channel index to 0.
     */
    public static void staticSuperCleaningRoutine() {
        currentChannel = 0;
    }
}
