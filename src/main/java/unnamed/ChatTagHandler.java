/*
 * Keeps private chat conversations grouped by sender, saves them to the "imkop" record store, and
 * turns <im...> command strings into menu and input markup for the shared AppContext.menuPanel.
 * The constructor loads every stored ChatGroup. handleCommand then dispatches on the tag prefix:
 * incoming messages go through handleMessageTag, addMessage, trimMessages and saveRecords, and
 * panels are built by showPrivateMenu with buildMenuText, or by buildReplyText. The state byte
 * tracks which panel is up and decides whether an incoming message is appended to the open chat.
 * unreadCount, latestTime and earliestTime are running values that these methods keep in step.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import calrarel.CalraRel;

public final class ChatTagHandler implements Renderable {
    /**
     * ChatGroup objects, one per sender userId; trimMessages keeps them ordered oldest first by
     * latestTime and caps the list at 22.
     */
    public Vector messages;
    /**
     * Only ever raised, by loadRecords and addMessage, to the largest message time seen.
     */
    public long latestTime;
    /**
     * Starts at 0 and only moves lower. The reply path decrements it, so each locally sent reply
     * gets a new negative time that the duplicate check in addMessage will not match against an
     * earlier reply.
     */
    public long earliestTime;
    /**
     * buildMenuText recomputes this as the sum of group.unread; every other path adjusts it in
     * steps.
     */
    public int unreadCount;

    /**
     * Built from buildMenuText; showPrivateMenu replaces it and clearPanels removes it from the
     * menu entries.
     */
    private Menu menuPanel;
    /**
     * Created by the "look" action; sent replies and messages arriving for the open chat are
     * appended here. showPrivateMenu drops it.
     */
    private Menu chatPanel;
    /**
     * Set by buildReplyText and reset to null by buildMenuText. The reply path and state-2 message
     * handling read its fields.
     */
    public ChatGroup selectedGroup;

    // state: 0=none/reset, 1=menu open, 2=chat open, 3=waiting for reply input
    public byte state;

    static {
        // Uses the same "bz" tag that every record-store call in this class passes.
        CalraRel.classLoaded("bz");
    }

    public ChatTagHandler() {
        // Fills messages before any command can reach handleCommand.
        loadRecords();
    }

    public final void draw(Graphics g) {
    }

    /**
     * Always returns 0 whatever the key.
     */
    public final int handleKey(int keyCode) {
        return 0;
    }

    public final byte processVector(Vector tags) {
        return 0;
    }

    // Main command handler - dispatches all <im...> tags
    public final byte handleCommand(String cmd) {
        if (cmd.startsWith("<imshow")) {
            // Mode 2 is set first so the menu can show; it is put back to 0 when there are no
            // conversations.
            AppContext.menuPanel.mode = 2;
            if (!showPrivateMenu()) {
                AppContext.menuPanel.mode = 0;
            }
            AppContext.toastTimer = -1;
            return 1;
        }

        // Incoming message - delegate to handleMessageTag
        if (cmd.startsWith("<imold")) {
            // isOld is false here, so the read flag depends on state.
            return handleMessageTag(cmd, false);
        }

        // <imAcc [contactId] [action]> - contact menu actions
        if (cmd.startsWith("<imAcc ")) {
            int actionEnd;
            // "<imAcc " is 7 characters, so the contact id starts at index 7 and ends at the next
            // space. For example, in "<imAcc 123 look>" actionEnd is 10, the id is "123" and the
            // action starts at 11. Without a second space the menu is closed.
            if ((actionEnd = cmd.indexOf(" ", 7)) < 0) {
                state = 0;
                AppContext.menuPanel.mode = 0;
                return 1;
            }

            if (cmd.startsWith("look", actionEnd + 1)) {
                // [ look] - view messages of selected contact
                chatPanel = new Menu(7);
                chatPanel.backgroundType = -1;
                // state 2 is set before the panel fills, so later messages from this contact are
                // appended to chatPanel.
                state = 2;
                // buildReplyText also clears this contact's unread marks and sets selectedGroup.
                String replyText = buildReplyText(cmd.substring(7, actionEnd));
                CalraRel.out.println(new StringBuffer().append("dictate ").append(replyText).toString());
                AppContext.menuPanel.fillPanel(chatPanel, replyText, true);
            } else if (cmd.startsWith("info", actionEnd + 1)) {
                // [ info] - view user info
                AppContext.enqueueCommand(new StringBuffer().append("~\u0016xx").append(cmd.substring(1)).toString());
            } else if (cmd.startsWith("photo", actionEnd + 1)) {
                // [ photo] - view album
                AppContext.enqueueCommand(new StringBuffer().append("~\u0016xx").append(cmd.substring(1)).toString());
            } else if (cmd.startsWith("fnd", actionEnd + 1)) {
                // [ fnd] - add friend
                AppContext.enqueueCommand(new StringBuffer().append("~\u0016xx").append(cmd.substring(1)).toString());
            } else if (cmd.startsWith("dsel", actionEnd + 1)) {
                // [ dsel] - delete selected contact
                String targetId = cmd.substring(7, cmd.lastIndexOf(' '));
                // Only the first group whose userId matches is removed. Its unread count is
                // subtracted and its record is deleted before it leaves the list. If nothing
                // matches, the method still returns 1.
                for (int i = 0; i < messages.size(); i++) {
                    ChatGroup group = (ChatGroup) messages.elementAt(i);
                    if (!targetId.equals(group.userId)) {
                        continue;
                    }
                    unreadCount -= group.unread;
                    deleteGroup(group);
                    messages.removeElement(group);
                    showPrivateMenu();
                    return 1;
                }
            } else if (cmd.startsWith("dall", actionEnd + 1)) {
                // [ dall] - delete all conversations
                AppContext.messages.addElement("<pmg(x:\u001b<imSure)(g:X)(c:[1]\u786e\u5b9a|[0]\u53d6\u6d88)>\u4f60\u786e\u5b9e\u8981\u5220\u9664\u001b1\u5168\u90e8\u001ba\u7684\u4fe1\u606f\u5417\uff1f");
            } else if (cmd.startsWith("flist", actionEnd + 1)) {
                state = 0;
                AppContext.enqueueCommand("\u001cxy_flist");
            }
            return 1;
        }

        // <imSure[0/1]> - confirm delete all
        if (cmd.startsWith("<imSure")) {
            // The confirm dialog appends [1] or [0] to "<imSure", so index 7 holds the choice, as
            // in "<imSure1".
            if (cmd.charAt(7) == '1') {
                // The whole store is deleted first, then the in-memory list and counters are
                // cleared to match.
                deleteGroup(null);
                messages.removeAllElements();
                AppContext.menuPanel.mode = 0;
                state = 0;
                unreadCount = 0;
                AppContext.messages.addElement("<pmg>\u5220\u9664\u6210\u529f!");
            } else {
                showPrivateMenu();
            }
            return 1;
        }

        // <imMsg [targetId][0/1]> - send message prompt
        if (cmd.startsWith("<imMsg ")) {
            // The last character is the chosen option appended after the id. For example, "<imMsg
            // 1231" gives targetId "123" with choice '1'.
            String targetId = cmd.substring(7, cmd.length() - 1);
            if (cmd.charAt(cmd.length() - 1) == '0') {
                showPrivateMenu();
            } else {
                // The typed text is appended to "<im targetId say ", which sends it back through
                // the "<im " branch below. state 3 marks that input is pending.
                String input = new StringBuffer().append("<input(@)(64)(x:\u001b<im ").append(targetId)
                        .append(" say )>\u4f60\u8981\u8bf4\u4ec0\u4e48\uff1f(\u7a7a\u8f93\u5165\u8fd4\u56de)").toString();
                AppContext.messages.addElement(input);
                state = 3;
            }
            return 1;
        }

        // <im [targetId] say [text]> - send reply
        if (cmd.startsWith("<im ")) {
            int sayIndex;
            // sayIndex < length-5 means some text follows " say ". "<im 123 say hi" (length 14,
            // sayIndex 7) is sent, while an empty "<im 123 say " (length 12) only brings back the
            // chat panel.
            if ((sayIndex = cmd.indexOf(" say ")) > 0) {
                if (sayIndex < cmd.length() - 5) {
                    // The leading '<' is dropped from the forwarded command.
                    AppContext.enqueueCommand(new StringBuffer().append("\u0016xx").append(cmd.substring(1)).toString());
                    // The decremented earliestTime becomes this reply's time key, stored with flag
                    // "0" so it counts as read.
                    earliestTime--;
                    String[] entry = new String[3];
                    entry[0] = new StringBuffer().append("").append(earliestTime).toString();
                    entry[1] = new StringBuffer().append("\u4f60\u56de\u590d\u9053\uff1a").append(cmd.substring(sayIndex + 5)).toString();
                    entry[2] = "0";
                    selectedGroup.entries.addElement(entry);
                    // Saved before the panel is redrawn, so the reply persists even if later steps
                    // fail.
                    saveRecords();
                    AppContext.menuPanel.fillPanel(chatPanel, new StringBuffer().append("<qmsg>").append(entry[1]).toString(), true);
                } else {
                    if (chatPanel == null) {
                        return 1;
                    }
                    // Re-adds the chat panel if an earlier step removed it from the entries.
                    if (!AppContext.menuPanel.entries.contains(chatPanel)) {
                        AppContext.menuPanel.entries.addElement(chatPanel);
                    }
                }
                state = 2;
            }
            return 1;
        }

        // 0 tells the caller the tag was not an im command.
        return 0;
    }

    // Show the message menu (contact list)
    public final boolean showPrivateMenu() {
        // The chat panel is taken out and the entry list emptied before the contact list is
        // rebuilt.
        if (chatPanel != null) {
            AppContext.menuPanel.entries.removeElement(chatPanel);
            chatPanel = null;
        }
        AppContext.menuPanel.entries.removeAllElements();
        String menuText;
        if ((menuText = buildMenuText()) != null) {
            state = 1;
            if (menuPanel != null) {
                AppContext.menuPanel.entries.removeElement(menuPanel);
            }
            menuPanel = AppContext.menuPanel.createPanel(menuText, true);
            // 5-pixel margins: width is the screen width minus 10 and the bottom is 25 pixels
            // above the screen's lower edge.
            menuPanel.left = 5;
            menuPanel.top = 5;
            menuPanel.itemWidth = AppContext.screenWidth - 10;
            menuPanel.bottom = AppContext.screenHeight - 25;
            menuPanel.frameStyle = 2;
            return true;
        }
        // With no conversations, shows a warning, clears the menu and returns false so callers can
        // reset the mode.
        state = 0;
        AppContext.messages.addElement("<smg>{warn}\u76ee\u524d\u6ca1\u6709\u79c1\u804a\u6d88\u606f\u3002");
        AppContext.menuPanel.entries.removeAllElements();
        AppContext.menuPanel.mode = 0;
        return false;
    }

    /**
     * Panel references are kept; only their menu entries are removed.
     */
    public final void clearPanels() {
        if (menuPanel != null) {
            AppContext.menuPanel.entries.removeElement(menuPanel);
        }
        if (chatPanel != null) {
            AppContext.menuPanel.entries.removeElement(chatPanel);
        }
        state = 0;
    }

    // Handle incoming message tag (<imold(im:...)>)
    private byte handleMessageTag(String cmd, boolean isOld) {
        String[] parsed = new String[7];
        int fieldStart = cmd.indexOf("(im:");
        int fieldEnd = cmd.indexOf("\u001d", fieldStart);
        parsed[1] = cmd.substring(fieldStart + 4, fieldEnd);
        fieldEnd++;
        int fieldEnd2 = cmd.indexOf("\u001d", fieldEnd);
        parsed[2] = cmd.substring(fieldEnd, fieldEnd2);
        fieldEnd2++;
        int fieldEnd3 = cmd.indexOf("\u001d", fieldEnd2);
        parsed[3] = cmd.substring(fieldEnd2, fieldEnd3);
        fieldEnd3++;
        int fieldEnd4 = cmd.indexOf(")", fieldEnd3);
        parsed[4] = cmd.substring(fieldEnd3, fieldEnd4);
        parsed[5] = cmd.substring(cmd.indexOf(">", fieldEnd4 + 1) + 1);

        // Only a message from the sender of the open chat (state 2) is stored as read ("0") and
        // shown at once; every other message is flagged unread ("1").
        boolean isForSelectedChat = state == 2 && parsed[2].equals(selectedGroup.userId);
        int appendToChat = isForSelectedChat ? 1 : 0;
        parsed[6] = isForSelectedChat ? "0" : "1";

        // Old messages are always stored as read and never appended to the panel.
        if (isOld) {
            appendToChat = 0;
            parsed[6] = "0";
        }

        // addMessage returns null for a duplicate, but trimming and saving still run.
        addMessage(parsed);
        trimMessages(messages);
        saveRecords();

        // While the contact list is open it is rebuilt so that unread marks and counts refresh.
        if (state == 1) {
            showPrivateMenu();
        } else if (appendToChat != 0) {
            AppContext.menuPanel.fillPanel(chatPanel, new StringBuffer().append("<qmsg>").append(parsed[5]).toString(), true);
        }

        return 1;
    }

    // Build contact list menu text
    private String buildMenuText() {
        // null tells showPrivateMenu there is nothing to show.
        if (messages.size() == 0) {
            return null;
        }
        selectedGroup = null;
        unreadCount = 0;
        // The x: prefix "<imAcc " plus each item's [id] and the chosen action form the "<imAcc id
        // action" command handled above. Contacts show {nb} when unread and {b} otherwise,
        // followed by nickname[label](entry count).
        StringBuffer sb = new StringBuffer("<menu(x:\u001b<imAcc )(g:X)(c:[ look]\u67e5\u770b\u6d88\u606f|[ info]\u4ea4\u53cb\u4fe1\u606f|[ photo]\u001b3\u4ea4\u53cb\u76f8\u518c|[ fnd]\u52a0\u4e3a\u597d\u53cb|[ dsel]\u5220\u9664\u6d88\u606f)>{p}\u79c1\u804a\u8bb0\u5f55|[ flist]\u597d\u53cb\u5217\u8868|[ dall]\u5168\u90e8\u5220\u9664");
        for (int i = 0; i < messages.size(); i++) {
            ChatGroup group = (ChatGroup) messages.elementAt(i);
            unreadCount += group.unread;
            sb.append("|[");
            sb.append(group.userId);
            sb.append("]");
            if (group.unread > 0) {
                sb.append("{nb} ");
            } else {
                sb.append("{b} ");
            }
            sb.append(group.nickname);
            sb.append("[");
            sb.append(group.label);
            sb.append("](");
            sb.append(group.entries.size());
            sb.append(")");
            sb.append("\u0018z");
        }
        CalraRel.out.println(sb.toString());
        return sb.toString();
    }

    // Build chat reply text for a contact
    private String buildReplyText(String contactId) {
        // The header binds the reply and back options to "<imMsg contactId", so the choice digit
        // is appended after the id.
        StringBuffer sb = new StringBuffer(new StringBuffer().append("<qmsg(x:\u001b<imMsg ").append(contactId).append(")(c:[1]\u56de\u590d|[0]\u8fd4\u56de)>").toString());
        ChatGroup group = null;
        String[] entry = null;
        for (int i = 0; i < messages.size(); i++) {
            group = (ChatGroup) messages.elementAt(i);
            if (!contactId.equals(group.userId)) {
                continue;
            }
            // Unread is subtracted before it is zeroed, and every entry flagged "1" becomes "0".
            // The store is rewritten only when group.unread was positive.
            unreadCount -= group.unread;
            for (int j = 0; j < group.entries.size(); j++) {
                entry = (String[]) group.entries.elementAt(j);
                sb.append(entry[1]);
                sb.append("\u001a");
                if ("1".equals(entry[2])) {
                    entry[2] = "0";
                }
            }
            if (group.unread > 0) {
                group.unread = 0;
                saveRecords();
            }
            // If no group matches, selectedGroup is left unchanged and only the header text is
            // returned.
            selectedGroup = group;
            break;
        }
        return sb.toString();
    }

    // Add a message to the messages vector
    private ChatGroup addMessage(String[] data) {
        if (messages == null) {
            messages = new Vector();
        }
        long msgTime;
        // A non-numeric time throws NumberFormatException here, before anything is added.
        if ((msgTime = Long.parseLong(data[1])) > latestTime) {
            latestTime = msgTime;
        }
        // Only negative times can lower earliestTime, because it starts at 0.
        if (msgTime < 0L && earliestTime > msgTime) {
            earliestTime = msgTime;
        }

        // Try to find existing group for this sender
        for (int i = 0; i < messages.size(); i++) {
            ChatGroup group = (ChatGroup) messages.elementAt(i);
            boolean isDuplicate = false;
            boolean isSameUser = false;
            // A message is a duplicate when both its sender and its time string match an existing
            // entry. It then returns null without changing any counter.
            if (data[2].equals(group.userId)) {
                isSameUser = true;
                for (int j = 0; j < group.entries.size(); j++) {
                    String[] existing = (String[]) group.entries.elementAt(j);
                    if (data[1].equals(existing[0])) {
                        isDuplicate = true;
                        break;
                    }
                }
            }
            if (isSameUser) {
                if (isDuplicate) {
                    return null;
                }
                String[] newEntry = new String[3];
                newEntry[0] = data[1];
                newEntry[1] = data[5];
                newEntry[2] = data[6];
                group.entries.addElement(newEntry);
                if (msgTime > group.latestTime) {
                    group.latestTime = msgTime;
                }
                if ("1".equals(data[6])) {
                    group.unread++;
                    unreadCount++;
                }
                return group;
            }
        }

        // Create new group
        ChatGroup newGroup = new ChatGroup();
        // The first message from a sender creates a group holding one entry. unread starts at 1
        // only when the flag is "1".
        newGroup.userId = data[2];
        newGroup.entries = new Vector();
        newGroup.nickname = data[3];
        newGroup.label = data[4];
        newGroup.latestTime = msgTime;
        String[] entry = new String[3];
        entry[0] = data[1];
        entry[1] = data[5];
        entry[2] = data[6];
        newGroup.entries.addElement(entry);
        messages.addElement(newGroup);
        if ("1".equals(data[6])) {
            newGroup.unread = 1;
            unreadCount++;
        }
        return newGroup;
    }

    // Load all conversations from RMS
    private void loadRecords() {
        RecordStore rs = null;
        RecordEnumeration re = null;
        // The list is replaced first, so if reading fails the groups loaded before the failure
        // stay and the exception is only printed.
        messages = new Vector();
        try {
            rs = CalraRel.openRecordStore("imkop", true, "bz");
            re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                int recordId = re.nextRecordId();
                byte[] recordData = rs.getRecord(recordId);
                ChatGroup group = new ChatGroup();
                group.load(recordData, recordId);
                if (latestTime < group.latestTime) {
                    latestTime = group.latestTime;
                }
                if (earliestTime > group.earliestTime) {
                    earliestTime = group.earliestTime;
                }
                messages.addElement(group);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
            if (re != null) {
                try {
                    re.destroy();
                } catch (Exception ignored) {
                }
            }
        }
    }

    // Save all conversations to RMS
    private boolean saveRecords() {
        RecordStore rs = null;
        try {
            try {
                // Each save rewrites the whole store: it deletes the store, recreates it and adds
                // every group again, giving each group a new recordId. A missing store, as on the
                // first save, is ignored.
                CalraRel.deleteRecordStore("imkop", "bz");
            } catch (RecordStoreNotFoundException ignored) {
                // nothing saved yet, or all deleted
            }
            rs = CalraRel.openRecordStore("imkop", true, "bz");
            byte[] data = null;
            for (int i = 0; i < messages.size(); i++) {
                ChatGroup group = (ChatGroup) messages.elementAt(i);
                data = group.toBytes();
                group.recordId = rs.addRecord(data, 0, data.length);
                group.stored = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Failures are printed and reported as false; groups already written keep their new
            // record ids.
            return false;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
        return true;
    }

    // Delete a group's record (or the whole store if null)
    public static boolean deleteGroup(ChatGroup group) {
        RecordStore rs = null;
        try {
            // null deletes the whole store. A group that was never stored is skipped. Both cases
            // return true unless an exception occurs.
            if (group == null) {
                CalraRel.deleteRecordStore("imkop", "bz");
            } else if (group.stored) {
                rs = CalraRel.openRecordStore("imkop", true, "bz");
                rs.deleteRecord(group.recordId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
        return true;
    }

    // Sort groups by latest time ascending and keep only the newest 22
    private static void trimMessages(Vector vec) {
        // Selection sort by latestTime, ascending. The front is then trimmed, so with 23 groups
        // the one with the smallest latestTime is dropped.
        for (int i = 0; i < vec.size(); i++) {
            int minIdx = i;
            ChatGroup minGroup = (ChatGroup) vec.elementAt(i);
            for (int j = i + 1; j < vec.size(); j++) {
                ChatGroup candidate = (ChatGroup) vec.elementAt(j);
                if (candidate.latestTime < minGroup.latestTime) {
                    minIdx = j;
                    minGroup = candidate;
                }
            }
            if (minIdx != i) {
                ChatGroup temp = (ChatGroup) vec.elementAt(i);
                vec.setElementAt(minGroup, i);
                vec.setElementAt(temp, minIdx);
            }
        }
        while (vec.size() > 22) {
            vec.removeElementAt(0);
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("bz");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
