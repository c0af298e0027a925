/*
 * Keeps private-chat conversations as one ChatThread per contact in the Vector messages. They are
 * loaded from the record store "imkop" when the object is built, and the whole store is rewritten
 * after each change. handleCommand dispatches commands. Incoming messages go through parseMessage
 * into addMessage, then sortAndTrim and saveRecords. Choices on the list built by buildMenu come
 * back as "<imAcc" commands. Viewing a thread goes through buildQuoteMessage, which sets
 * currentThread, and a reply ("<imMsg", then "<im ... say") is appended to that thread. The state
 * byte decides whether a new message rebuilds the list or is shown live.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import calrarel.CalraRel;

// Private chat (IM) logic. Manages conversation list stored in RMS
// (record store "imkop"), handles server commands like <imshow, <imold,
// <imAcc, <im, etc. Up to 22 conversation threads, sorted by last message time.
public final class ChatController3 implements Renderable {

    /**
     * After sortAndTrim the threads are in ascending lastTime order, so index 0 holds the oldest
     * conversation and is the first one trimmed.
     */
    public Vector messages; // Vector of ChatThread objects
    /**
     * Highest message timestamp seen, raised in loadRecords and addMessage.
     */
    public long latestTime;
    /**
     * Starts at 0 and is lowered only by negative timestamps. Each local reply decrements it
     * first, so replies get distinct keys such as -1, then -2.
     */
    public long earliestTime;
    /**
     * Total unread across all threads. buildMenu recomputes it, and other methods adjust it by the
     * per-thread counts.
     */
    public int unreadCount;
    private MenuPanel menuWindow;
    private MenuPanel chatWindow;
    /**
     * Set by buildQuoteMessage when a conversation is viewed and cleared by buildMenu. A "say"
     * reply is appended to it, and parseMessage compares against it in state 2.
     */
    public ChatThread currentThread;
    public byte state; // 0=inactive, 1=menu shown, 2=chat window open, 3=reply input open

    static {
        // Uses the same "o" tag that every record store call in this class passes.
        CalraRel.classLoaded("o");
    }

    public ChatController3() {
        // Fills messages before any command arrives, so later code can iterate it without a null
        // check.
        loadRecords();
    }

    /**
     * Draws nothing. All IM output goes through panels and messages owned by ChatController2.
     */
    public final void draw(Graphics graphics) {
    }

    public final int handleKey(int keyCode) {
        return 0;
    }

    public final byte processVector(Vector vector) {
        return 0;
    }

    // Handles IM-related commands: <imshow, <imold, <imAcc, <imSure, <imMsg, <im
    public final byte handleCommand(String command) {
        if(command.startsWith("<imshow")) {
            // Mode 2 is set before trying to open the list and is reset to 0 when buildMenu finds
            // no threads.
            ChatController2.handler.mode = 2;
            if(!openPrivateChat()) {
                ChatController2.handler.mode = 0;
            }
            ChatController2.viewMode = -1;
            return 1;
        } else if(command.startsWith("<imold")) {
            return parseMessage(command, false);
        } else if(command.startsWith("<imAcc ")) {
            int idx;
            // The contact id sits between the 7-character "<imAcc " and the next space. For
            // "<imAcc 123 look", idx is 10, the contact is "123" and the action starts at 11. With
            // no second space, the IM view is closed.
            if((idx = command.indexOf(" ", 7)) < 0) {
                state = 0;
                ChatController2.handler.mode = 0;
                return 1;
            }
            if(command.startsWith("look", idx + 1)) {
                chatWindow = new MenuPanel(7);
                chatWindow.mode = -1;
                state = 2;
                // Besides building the text, this marks the thread read and makes it currentThread
                // for later replies.
                String quote = buildQuoteMessage(command.substring(7, idx));
                CalraRel.out.println(new StringBuffer().append("dictate ").append(quote).toString());
                ChatController2.handler.showMessage(chatWindow, quote, true);
            } else if(command.startsWith("info", idx + 1)) {
                // The info, photo and fnd actions forward the whole command, minus its leading
                // '<', to the server behind the same prefix.
                ChatController2.sendText(new StringBuffer().append("~\u0016xx").append(command.substring(1)).toString());
            } else if(command.startsWith("photo", idx + 1)) {
                ChatController2.sendText(new StringBuffer().append("~\u0016xx").append(command.substring(1)).toString());
            } else if(command.startsWith("fnd", idx + 1)) {
                ChatController2.sendText(new StringBuffer().append("~\u0016xx").append(command.substring(1)).toString());
            } else if(command.startsWith("dsel", idx + 1)) {
                // The last space equals idx when the action word holds no space, so this is the
                // same contact as above. The thread's unread count is removed from the total
                // before the thread is dropped. If no thread matches, nothing changes.
                String contact = command.substring(7, command.lastIndexOf(' '));
                for(int i = 0; i < messages.size(); i++) {
                    ChatThread thread = (ChatThread)messages.elementAt(i);
                    if(contact.equals(thread.contact)) {
                        unreadCount -= thread.unreadCount;
                        deleteThread(thread);
                        messages.removeElement(thread);
                        openPrivateChat();
                        return 1;
                    }
                }
            } else if(command.startsWith("dall", idx + 1)) {
                // The answer to this prompt returns as "<imSure" followed by '1' (confirm) or '0'
                // (cancel).
                ChatController2.messages.addElement("<pmg(x:\u001b<imSure)(g:X)(c:[1]\u786e\u5b9a|[0]\u53d6\u6d88)>\u4f60\u786e\u5b9e\u8981\u5220\u9664\u001b1\u5168\u90e8\u001ba\u7684\u4fe1\u606f\u5417\uff1f");
            } else if(command.startsWith("flist", idx + 1)) {
                state = 0;
                ChatController2.sendText("\u001cxy_flist"); // show friend list
            }
            return 1;
        } else if(command.startsWith("<imSure")) {
            // The character right after "<imSure" carries the choice, and only '1' deletes.
            if(command.charAt(7) == '1') {
                // Passing null removes the whole record store, so the vector and the counters are
                // cleared to match.
                deleteThread(null); // delete all threads
                messages.removeAllElements();
                ChatController2.handler.mode = 0;
                state = 0;
                unreadCount = 0;
                ChatController2.messages.addElement("<pmg>\u5220\u9664\u6210\u529f!");
            } else {
                openPrivateChat();
            }
            return 1;
        } else if(command.startsWith("<imMsg ")) {
            // The quote panel appends its choice to "<imMsg contact". For "<imMsg 1231", the final
            // '1' means reply and the target is "123". A final '0' returns to the list.
            if(command.charAt(command.length() - 1) == '0') {
                openPrivateChat();
            } else {
                String target = command.substring(7, command.length() - 1);
                // The typed text comes back as "<im 123 say " plus the input, which the branch
                // below handles.
                String inputPrompt = new StringBuffer()
                    .append("<input(@)(64)(x:\u001b<im ")
                    .append(target)
                    .append(" say )>\u4f60\u8981\u8bf4\u4ec0\u4e48\uff1f(\u7a7a\u8f93\u5165\u8fd4\u56de)").toString();
                ChatController2.messages.addElement(inputPrompt);
                state = 3;
            }
            return 1;
        } else if(command.startsWith("<im ")) {
            int sayIdx;
            // Text exists only when " say " is not at the very end. In "<im 123 say hi", sayIdx is
            // 7 and the length is 14, and 7 < 9 sends the reply. For an empty "<im 123 say ", 7 <
            // 7 fails, so the chat window is shown again instead.
            if((sayIdx = command.indexOf(" say ")) > 0) {
                if(sayIdx < command.length() - 5) {
                    // Send reply to server.
                    ChatController2.sendText(new StringBuffer().append("\u0016xx").append(command.substring(1)).toString());
                    earliestTime--;
                    // A record is {timestamp key, display text, unread flag}. The user's own reply
                    // is stored with flag "0" so it never counts as unread.
                    String[] replyRecord = new String[3];
                    replyRecord[0] = new StringBuffer().append("").append(earliestTime).toString();
                    replyRecord[1] = new StringBuffer().append("\u4f60\u56de\u590d\u9053\uff1a").append(command.substring(sayIdx + 5)).toString();
                    replyRecord[2] = "0";
                    // Relies on currentThread having been set when this conversation was viewed.
                    currentThread.records.addElement(replyRecord);
                    saveRecords();
                    ChatController2.handler.showMessage(chatWindow, new StringBuffer().append("<qmsg>").append(replyRecord[1]).toString(), true);
                } else {
                    if(chatWindow == null) {
                        return 1;
                    }
                    if(!ChatController2.handler.panels.contains(chatWindow)) {
                        ChatController2.handler.panels.addElement(chatWindow);
                    }
                }
                // Both the sent and the empty-input paths return to the open-chat state.
                state = 2;
            }
            return 1;
        }
        return 0;
    }

    // Opens the private chat conversation list menu.
    public final boolean openPrivateChat() {
        if(chatWindow != null) {
            ChatController2.handler.panels.removeElement(chatWindow);
            chatWindow = null;
        }
        // Every panel is cleared, not only the IM ones, before the list is rebuilt.
        ChatController2.handler.panels.removeAllElements();
        String menuString;
        // buildMenu returns null when there are no threads. It also resets currentThread and
        // recounts unreadCount.
        if((menuString = buildMenu()) != null) {
            state = 1;
            if(menuWindow != null) {
                ChatController2.handler.panels.removeElement(menuWindow);
            }
            menuWindow = ChatController2.handler.createPanel(menuString, true);
            // Keeps a 5-pixel margin on the left, top and right, and stops 25 pixels above the
            // screen bottom.
            menuWindow.left = 5;
            menuWindow.top = 5;
            menuWindow.itemWidth = ChatController2.screenWidth - 10;
            menuWindow.bottom = ChatController2.screenHeight - 25;
            menuWindow.softKeyState = 2;
            return true;
        } else {
            state = 0;
            ChatController2.messages.addElement("<smg>{warn}\u76ee\u524d\u6ca1\u6709\u79c1\u804a\u6d88\u606f\u3002");
            ChatController2.handler.panels.removeAllElements();
            ChatController2.handler.mode = 0;
            return false;
        }
    }

    // Closes all IM-related menu/chat panels.
    public final void closeChats() {
        // Removes only the panels from display and keeps the references, so a later open can reuse
        // or replace them.
        if(menuWindow != null) {
            ChatController2.handler.panels.removeElement(menuWindow);
        }
        if(chatWindow != null) {
            ChatController2.handler.panels.removeElement(chatWindow);
        }
        state = 0;
    }

    // Parses an incoming IM message, adds it to the appropriate thread.
    public final byte parseMessage(String message, boolean isOld) {
        String[] parsed = new String[7];
        int start = message.indexOf("(im:");
        int end = message.indexOf('\u001d', start);
        parsed[1] = message.substring(start + 4, end);
        start = end + 1;
        end = message.indexOf('\u001d', start);
        parsed[2] = message.substring(start, end);
        start = end + 1;
        end = message.indexOf('\u001d', start);
        parsed[3] = message.substring(start, end);
        start = end + 1;
        end = message.indexOf(")", start);
        parsed[4] = message.substring(start, end);
        start = end + 1;
        start = message.indexOf(">", start);
        parsed[5] = message.substring(start + 1);
        // A message from the contact whose chat window is open is stored as read and shown at
        // once. With isOld true, it is stored read and never shown live.
        boolean inCurrentChat = state == 2 && parsed[2].equals(currentThread.contact);
        parsed[6] = inCurrentChat ? "0" : "1";
        if(isOld) {
            inCurrentChat = false;
            parsed[6] = "0";
        }
        // A duplicate is dropped inside addMessage, but the sort, save and refresh still run.
        addMessage(parsed);
        sortAndTrim(messages);
        saveRecords();
        // In state 1 the list is rebuilt so the new counts appear.
        if(state == 1) {
            openPrivateChat();
        } else if(inCurrentChat) {
            ChatController2.handler.showMessage(chatWindow, new StringBuffer().append("<qmsg>").append(parsed[5]).toString(), true);
        }
        return 1;
    }

    // Builds the conversation list menu string.
    private String buildMenu() {
        if(messages.size() == 0) {
            return null;
        }
        currentThread = null;
        unreadCount = 0;
        // The contact list follows a fixed header of actions. handleCommand parses a pick as
        // "<imAcc " plus the contact id, a space and an action word such as look or dsel.
        StringBuffer buf = new StringBuffer("<menu(x:\u001b<imAcc )(g:X)(c:[ look]\u67e5\u770b\u6d88\u606f|[ info]\u4ea4\u53cb\u4fe1\u606f|[ photo]\u001b3\u4ea4\u53cb\u76f8\u518c|[ fnd]\u52a0\u4e3a\u597d\u53cb|[ dsel]\u5220\u9664\u6d88\u606f)>{p}\u79c1\u804a\u8bb0\u5f55|[ flist]\u597d\u53cb\u5217\u8868|[ dall]\u5168\u90e8\u5220\u9664");
        for(int i = 0; i < messages.size(); i++) {
            ChatThread thread = (ChatThread)messages.elementAt(i);
            unreadCount += thread.unreadCount;
            buf.append("|[").append(thread.contact).append("]");
            if(thread.unreadCount > 0) {
                // A thread with unread messages gets the {nb} style instead of {b}. The label
                // reads nickname[remark](number of records).
                buf.append("{nb} ");
            } else {
                buf.append("{b} ");
            }
            buf.append(thread.nickname).append("[").append(thread.remark).append("](").append(thread.records.size()).append(")");
            buf.append('\u0018').append('z');
        }
        CalraRel.out.println(buf.toString());
        return buf.toString();
    }

    // Builds quote message for replying to a specific contact.
    private String buildQuoteMessage(String wantedContact) {
        // Its two choices come back as "<imMsg contact" followed by '1' to reply or '0' to go
        // back.
        StringBuffer buf = new StringBuffer(new StringBuffer()
            .append("<qmsg(x:\u001b<imMsg ")
            .append(wantedContact)
            .append(")(c:[1]\u56de\u590d|[0]\u8fd4\u56de)>").toString());
        for(int i = 0; i < messages.size(); i++) {
            ChatThread thread = (ChatThread)messages.elementAt(i);
            if(wantedContact.equals(thread.contact)) {
                // Each record's text becomes one line. The read flags are cleared in memory, but
                // the store is rewritten only if the thread still had unread messages.
                unreadCount -= thread.unreadCount;
                for(int j = 0; j < thread.records.size(); j++) {
                    String[] record = (String[])thread.records.elementAt(j);
                    buf.append(record[1]).append('\u001a');
                    if("1".equals(record[2])) {
                        record[2] = "0"; // mark as read
                    }
                }
                if(thread.unreadCount > 0) {
                    thread.unreadCount = 0;
                    saveRecords();
                }
                // If no thread matches, only the header is returned and currentThread is left as
                // it was.
                currentThread = thread;
                break;
            }
        }
        return buf.toString();
    }

    // Adds a message to the appropriate conversation thread.
    private ChatThread addMessage(String[] parsed) {
        if(messages == null) {
            messages = new Vector();
        }
        long msgTime;
        // A non-numeric timestamp makes parseLong throw, and the exception reaches the caller.
        if((msgTime = Long.parseLong(parsed[1])) > latestTime) {
            latestTime = msgTime;
        }
        // Only negative timestamps lower earliestTime. If earliestTime is 0 and a message carries
        // -3, it becomes -3, so the next local reply gets -4.
        if(msgTime < 0L && earliestTime > msgTime) {
            earliestTime = msgTime;
        }
        // Duplicates are detected by an equal timestamp string within the same contact only. The
        // flags are reset for each thread examined.
        for(int i = 0; i < messages.size(); i++) {
            ChatThread thread = (ChatThread)messages.elementAt(i);
            boolean foundContact = false;
            boolean foundDuplicate = false;
            if(parsed[2].equals(thread.contact)) {
                foundContact = true;
                for(int j = 0; j < thread.records.size(); j++) {
                    String[] existing = (String[])thread.records.elementAt(j);
                    if(parsed[1].equals(existing[0])) {
                        foundDuplicate = true;
                        break;
                    }
                }
            }
            if(foundContact) {
                if(foundDuplicate) {
                    return null; // duplicate message
                }
                String[] newRecord = new String[3];
                newRecord[0] = parsed[1];
                newRecord[1] = parsed[5];
                newRecord[2] = parsed[6];
                thread.records.addElement(newRecord);
                // lastTime only moves forward, even when an older message arrives later.
                if(msgTime > thread.lastTime) {
                    thread.lastTime = msgTime;
                }
                if("1".equals(parsed[6])) {
                    thread.unreadCount++;
                    unreadCount++;
                }
                return thread;
            }
        }
        // Create new thread for this contact.
        ChatThread newThread = new ChatThread();
        // Nickname and remark are taken from the first message of a new contact and are not
        // updated afterwards.
        newThread.contact = parsed[2];
        newThread.records = new Vector();
        newThread.nickname = parsed[3];
        newThread.remark = parsed[4];
        newThread.lastTime = msgTime;
        String[] firstRecord = new String[3];
        firstRecord[0] = parsed[1];
        firstRecord[1] = parsed[5];
        firstRecord[2] = parsed[6];
        newThread.records.addElement(firstRecord);
        messages.addElement(newThread);
        if("1".equals(parsed[6])) {
            newThread.unreadCount = 1;
            unreadCount++;
        }
        return newThread;
    }

    // Loads all conversation threads from RMS.
    private void loadRecords() {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        // A fresh vector is created first, so a failed open or read leaves an empty or partial
        // list instead of null.
        messages = new Vector();
        try {
            store = CalraRel.openRecordStore("imkop", true, "o");
            enumeration = store.enumerateRecords(null, null, false);
            while(enumeration.hasNextElement()) {
                int recId = enumeration.nextRecordId();
                byte[] recData = store.getRecord(recId);
                ChatThread thread = new ChatThread();
                // Fills the thread from the stored bytes and keeps recId so it can be deleted
                // individually later.
                thread.readRecord(recData, recId);
                if(latestTime < thread.lastTime) {
                    latestTime = thread.lastTime;
                }
                // earliestTime starts at 0, so only a negative firstTime lowers it.
                if(earliestTime > thread.firstTime) {
                    earliestTime = thread.firstTime;
                }
                messages.addElement(thread);
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(store != null) {
                try {
                    store.closeRecordStore();
                } catch(Exception ignored) {
                }
            }
            if(enumeration != null) {
                try {
                    enumeration.destroy();
                } catch(Exception ignored) {
                }
            }
        }
    }

    // Saves all conversation threads to RMS (overwrites).
    private boolean saveRecords() {
        RecordStore store = null;
        try {
            try {
                // Deleting and recreating the store, then adding every thread, keeps it matching
                // the vector. A missing store is expected here.
                CalraRel.deleteRecordStore("imkop", "o");
            } catch(RecordStoreNotFoundException ignored) {
                // nothing saved yet, or all deleted
            }
            store = CalraRel.openRecordStore("imkop", true, "o");
            for(int i = 0; i < messages.size(); i++) {
                ChatThread thread;
                byte[] threadData = (thread = (ChatThread)messages.elementAt(i)).toBytes();
                // Each new record id is kept on its thread for use by deleteThread.
                thread.recordId = store.addRecord(threadData, 0, threadData.length);
            }
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            // Failures are only printed, and the callers in this class ignore the result.
            return false;
        } finally {
            if(store != null) {
                try {
                    store.closeRecordStore();
                } catch(Exception ignored) {
                }
            }
        }
    }

    // Deletes a thread or all threads from RMS.
    public static boolean deleteThread(ChatThread thread) {
        RecordStore store = null;
        try {
            // Null removes the whole store. Otherwise only a thread with hasRecord set is deleted,
            // by its stored id.
            if(thread == null) {
                CalraRel.deleteRecordStore("imkop", "o");
            } else if(thread.hasRecord) {
                store = CalraRel.openRecordStore("imkop", true, "o");
                store.deleteRecord(thread.recordId);
            }
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if(store != null) {
                try {
                    store.closeRecordStore();
                } catch(Exception ignored) {
                }
            }
        }
    }

    // Sorts threads by last time and limits to 22 threads.
    private static void sortAndTrim(Vector vec) {
        // Selection sort in ascending lastTime order. Each pass swaps the smallest remaining
        // thread into position i.
        for(int i = 0; i < vec.size(); i++) {
            int minIdx = i;
            ChatThread min = (ChatThread)vec.elementAt(i);
            for(int j = i + 1; j < vec.size(); j++) {
                ChatThread current;
                if((current = (ChatThread)vec.elementAt(j)).lastTime < min.lastTime) {
                    min = current;
                    minIdx = j;
                }
            }
            if(minIdx != i) {
                ChatThread temp = (ChatThread)vec.elementAt(i);
                vec.setElementAt(min, i);
                vec.setElementAt(temp, minIdx);
            }
        }
        // Drops from index 0, which holds the oldest threads. With 23 threads, the single oldest
        // conversation is removed, and parseMessage's next save removes it from the store too.
        while(vec.size() > 22) {
            vec.removeElementAt(0);
        }
    }

    public static void staticClinitSuperClone() {
        // Repeats the registration done in the static initializer with the same tag.
        CalraRel.classLoaded("o");
    }

    public static void staticSuperCleaningRoutine() {
    }

}
