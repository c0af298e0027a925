/*
 * Keeps private messages grouped by sender, builds the text for the sender list and the
 * single-conversation view, and persists the groups in a record store. Incoming "<imold" messages
 * go through parseChatMessage into addMessage, then get sorted, trimmed and saved. Commands from
 * the list menu ("<imAcc ...") and from the conversation view ("<imMsg ...", "<im ... say ...")
 * change chatState and swap menus in AppController.chatHandler. The messages vector, the unread
 * counters and the time bounds are shared by all methods, and saveRecords rewrites the whole store
 * from messages after each change.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import calrarel.CalraRel;

/**
 * UI controller for private messaging (IM/whisper).
 * Displays chat history, handles sending/receiving messages,
 * and provides UI for managing conversations.
 */
public final class ChatTagHandler2 implements ChatHandler {
   /**
    * Total unread records over all groups; buildMenuString recomputes it from the groups, while
    * the other methods adjust it by increments or subtractions.
    */
   public int unreadCount;
   /**
    * Group opened by the "look" action in buildReplyMessage; replies typed by the user are
    * appended to this group, and buildMenuString resets it to null.
    */
   public SenderGroup currentSender;
   /**
    * Menu for the single-conversation view; openNextChat removes it and sets it to null.
    */
   private MenuList chatItem;
   private MenuList privateChatItem;
   /**
    * SenderGroup entries, ordered oldest first by group time after each sortAndTrimMessages call.
    */
   public Vector messages;
   /**
    * 0 means nothing shown, 1 the sender list, 2 one conversation, 3 waiting for reply text.
    */
   public byte chatState;
   /**
    * Never above 0, because it starts at 0 and only lower values replace it; replies made locally
    * take their record keys by decrementing it.
    */
   public long earliestTime;
   public long latestTime;

   static {
      CalraRel.classLoaded("O0OO0O");
   }

   public ChatTagHandler2() {
      this.loadRecords();
   }

   public final void paint(Graphics g) {
   }

   public final int handleKey(int key) {
      return 0;
   }

   public final byte updateList(Vector items) {
      return 0;
   }

   // Handle IM-related commands
   public final byte handleCommand(String command) {
      // Opening the list sets the chat handler mode to 2, and openNextChat returning false puts it
      // back to 0 when there is nothing to show.
      if (command.startsWith("<imshow")) {
         // Show the private message list
         AppController.chatHandler.mode = 2;
         if (!this.openNextChat()) {
            AppController.chatHandler.mode = 0;
         }

         AppController.mode = -1;
         return 1;
      } else if (command.startsWith("<imold")) {
         return this.parseChatMessage(command, false);
      } else if (!command.startsWith("<imAcc ")) {
         // Confirmation of deleting all messages
         if (command.startsWith("<imSure")) {
            // The character right after the seven-character "<imSure" prefix is the choice: '1'
            // wipes the whole store and every in-memory group, anything else returns to the list.
            if (command.charAt(7) == '1') {
               deleteRecord2((SenderGroup)null);
               this.messages.removeAllElements();
               AppController.chatHandler.mode = 0;
               this.chatState = 0;
               this.unreadCount = 0;
               AppController.messages.addElement("<pmg>删除成功!");
            } else {
               this.openNextChat();
            }

            return 1;
         } else if (command.startsWith("<imMsg ")) {
            // The last character is the key chosen in the view built by buildReplyMessage: for
            // "<imMsg abc1" the sender is "abc" and the user is prompted for reply text, while a
            // trailing '0' goes back to the list.
            if (command.charAt(command.length() - 1) == '0') {
               this.openNextChat();
            } else {
               String sender = command.substring(7, command.length() - 1);
               String prompt = "<input(@)(64)(x:\u001b<im " + sender + " say )>你要说什么？(空输入返回)";
               AppController.messages.addElement(prompt);
               this.chatState = 3;
            }

            return 1;
         } else if (!command.startsWith("<im ")) {
            return 0;
         } else {
            int sayIndex;
            // The text must be non-empty: for "<im abc say hi" sayIndex is 7 and the length is 14,
            // and since 7 < 9 the reply is sent; with nothing after " say " the conversation view
            // is shown again.
            if ((sayIndex = command.indexOf(" say ")) > 0) {
               if (sayIndex < command.length() - 5) {
                  AppController.sendMessage("\u0016xx" + command.substring(1));
                  // Decrementing puts the key strictly below earliestTime, so each local reply
                  // gets a key different from those of earlier local replies.
                  --this.earliestTime;
                  String[] record;
                  (record = new String[3])[0] = "" + this.earliestTime;
                  record[1] = "你回复道：" + command.substring(sayIndex + 5);
                  record[2] = "0";
                  this.currentSender.records.addElement(record);
                  // The reply is persisted before the view is redrawn with the new line.
                  saveRecords();
                  AppController.chatHandler.showList(this.chatItem, "<qmsg>" + record[1], true);
               } else {
                  if (this.chatItem == null) {
                     return 1;
                  }

                  if (!AppController.chatHandler.items.contains(this.chatItem)) {
                     AppController.chatHandler.items.addElement(this.chatItem);
                  }
               }

               this.chatState = 2;
            }

            return 1;
         }
      } else {
         int spaceIndex;
         // The sender id runs from index 7 to the next space: "<imAcc abc look" gives spaceIndex
         // 10 and sender "abc"; with no space after the sender the state is reset.
         if ((spaceIndex = command.indexOf(" ", 7)) < 0) {
            this.chatState = 0;
            AppController.chatHandler.mode = 0;
            return 1;
         } else {
            if (command.startsWith("look", spaceIndex + 1)) {
               // A fresh view menu is made for each "look"; its text comes from buildReplyMessage,
               // which also marks that sender's records read.
               this.chatItem = new MenuList(7);
               this.chatItem.state = -1;
               this.chatState = 2;  // Showing single chat
               String text = this.buildReplyMessage(command.substring(7, spaceIndex));
               CalraRel.out.println("dictate " + text);
               AppController.chatHandler.showList(this.chatItem, text, true);
            } else {
               String senderId;
               SenderGroup group;
               if (command.startsWith("info", spaceIndex + 1)) {
                  // The info, photo and fnd actions are only forwarded with a "~" prefix, so this
                  // class keeps no state for them.
                  AppController.sendMessage("~\u0016xx" + command.substring(1));
               } else if (command.startsWith("photo", spaceIndex + 1)) {
                  AppController.sendMessage("~\u0016xx" + command.substring(1));
               } else if (command.startsWith("fnd", spaceIndex + 1)) {
                  AppController.sendMessage("~\u0016xx" + command.substring(1));
               } else if (command.startsWith("dsel", spaceIndex + 1)) {
                  // Here the sender is taken up to the last space, not up to spaceIndex as in the
                  // look branch.
                  senderId = command.substring(7, command.lastIndexOf(32));

                  for(int i = 0; i < this.messages.size(); ++i) {
                     if (senderId.equals((group = (SenderGroup)this.messages.elementAt(i)).sender)) {
                        // The group's unread records are subtracted before removal, so the total
                        // stays in step with the remaining groups.
                        this.unreadCount -= group.unread;
                        deleteRecord2(group);
                        this.messages.removeElement(group);
                        this.openNextChat();
                        break;
                     }
                  }
               } else if (command.startsWith("dall", spaceIndex + 1)) {
                  AppController.messages.addElement("<pmg(x:\u001b<imSure)(g:X)(c:[1]确定|[0]取消)>你确实要删除\u001b1全部\u001ba的信息吗？");
               } else if (command.startsWith("flist", spaceIndex + 1)) {
                  this.chatState = 0;
                  AppController.sendMessage("\u001cxy_flist");
               }
            }

            return 1;
         }
      }
   }

   // Show the private message list, or a warning if there are no messages
   public final boolean openNextChat() {
      // The conversation view is dropped first, then every item is cleared, so only the rebuilt
      // list menu is left.
      if (this.chatItem != null) {
         AppController.chatHandler.items.removeElement(this.chatItem);
         this.chatItem = null;
      }

      AppController.chatHandler.items.removeAllElements();
      String menu;
      if ((menu = this.buildMenuString()) != null) {
         this.chatState = 1;     // Showing private message list
         if (this.privateChatItem != null) {
            AppController.chatHandler.items.removeElement(this.privateChatItem);
         }

         // createMenu receives the built menu string; the fixed margins give a 5-pixel border and
         // keep 25 pixels free at the bottom.
         this.privateChatItem = AppController.chatHandler.createMenu(menu, true);
         this.privateChatItem.left = 5;
         this.privateChatItem.top = 5;
         this.privateChatItem.width = AppController.screenWidth - 10;
         this.privateChatItem.bottom = AppController.screenHeight - 25;
         this.privateChatItem.borderMode = 2;
         return true;
      } else {
         this.chatState = 0;
         AppController.messages.addElement("<smg>{warn}目前没有私聊消息。");
         AppController.chatHandler.items.removeAllElements();
         AppController.chatHandler.mode = 0;
         return false;
      }
   }

   public final void clearChatItems() {
      if (this.privateChatItem != null) {
         AppController.chatHandler.items.removeElement(this.privateChatItem);
      }

      if (this.chatItem != null) {
         AppController.chatHandler.items.removeElement(this.chatItem);
      }

      this.chatState = 0;
   }

   // Parse IM message
   public final byte parseChatMessage(String message, boolean markRead) {
      String[] fields = new String[7];
      int start = message.indexOf("(im:");
      int end = message.indexOf("\u001d", start);
      fields[1] = message.substring(start + 4, end);
      start = end + 1;
      end = message.indexOf("\u001d", start);
      fields[2] = message.substring(start, end);
      start = end + 1;
      end = message.indexOf("\u001d", start);
      fields[3] = message.substring(start, end);
      start = end + 1;
      end = message.indexOf(")", start);
      fields[4] = message.substring(start, end);
      start = end + 1;
      end = message.indexOf(">", start);
      fields[5] = message.substring(end + 1);
      boolean inCurrentChat = false;
      // A message from the sender whose conversation is open counts as read at once and is drawn
      // into that view.
      if (this.chatState == 2 && fields[2].equals(this.currentSender.sender)) {
         inCurrentChat = true;
      }

      fields[6] = inCurrentChat ? "0" : "1";
      // With markRead the record is stored read and no redraw happens.
      if (markRead) {
         inCurrentChat = false;
         fields[6] = "0";
      }

      // addMessage returns null for a duplicate key, but sorting, saving and redrawing still run.
      this.addMessage(fields);
      sortAndTrimMessages(this.messages);
      saveRecords();
      // When the sender list is shown, it is rebuilt so counts and unread marks include the new
      // message.
      if (this.chatState == 1) {
         this.openNextChat();
      } else if (inCurrentChat) {   // In the current chat
         AppController.chatHandler.showList(this.chatItem, "<qmsg>" + fields[5], true);
      }

      return 1;
   }

   // Build menu of senders
   private String buildMenuString() {
      if (this.messages.size() == 0) {
         return null;
      } else {
         this.currentSender = null;
         // The unread total is recomputed here from every group, which corrects any drift in the
         // running counter.
         this.unreadCount = 0;
         SenderGroup group = null;

         // Each sender entry added below starts with "[sender]", so picking an entry and then an
         // action such as "[ look]" gives the "<imAcc sender look" command handled above.
         StringBuffer menu = new StringBuffer("<menu(x:\u001b<imAcc )(g:X)(c:[ look]查看消息|[ info]交友信息|[ photo]\u001b3交友相册|[ fnd]加为好友|[ dsel]删除消息)>{p}私聊记录|[ flist]好友列表|[ dall]全部删除");

         for(int i = 0; i < this.messages.size(); ++i) {
            group = (SenderGroup)this.messages.elementAt(i);
            this.unreadCount += group.unread;
            menu.append("|[");
            menu.append(group.sender);
            menu.append("]");
            // Groups with unread records get the "{nb}" tag, others "{b}"; after it come the name,
            // the label in brackets and the record count in parentheses.
            if (group.unread > 0) {
               menu.append("{nb} ");
            } else {
               menu.append("{b} ");
            }

            menu.append(group.name);
            menu.append("[");
            menu.append(group.label);
            menu.append("](");
            menu.append(group.records.size());
            menu.append(")");
            menu.append("\u0018z");
         }

         CalraRel.out.println(menu.toString());
         return menu.toString();
      }
   }

   // Build the conversation view for a sender and mark its messages as read
   private String buildReplyMessage(String senderId) {
      // The header carries "<imMsg " plus the sender id, so the key picked in this view comes back
      // to handleCommand with the id attached.
      StringBuffer text = new StringBuffer("<qmsg(x:\u001b<imMsg " + senderId + ")(c:[1]回复|[0]返回)>");
      SenderGroup group = null;
      String line = null;

      for(int i = 0; i < this.messages.size(); ++i) {
         // Only the first group whose sender matches is used; for an unknown id only the header is
         // returned and currentSender is left as it was.
         if (senderId.equals((group = (SenderGroup)this.messages.elementAt(i)).sender)) {
            this.unreadCount -= group.unread;

            for(int j = 0; j < group.records.size(); ++j) {
               line = ((String[])group.records.elementAt(j))[1];
               text.append(line);
               text.append("\u001a");
               if ("1".equals(((String[])group.records.elementAt(j))[2])) {
                  ((String[])group.records.elementAt(j))[2] = "0";
               }
            }

            // Saving happens only if the group had unread records, so reopening a read
            // conversation does not rewrite the store.
            if (group.unread > 0) {
               group.unread = 0;
               saveRecords();
            }

            this.currentSender = group;
            break;
         }
      }

      return text.toString();
   }

   // Add a new message to its sender's group
   private SenderGroup addMessage(String[] fields) {
      if (this.messages == null) {
         this.messages = new Vector();
      }

      // The time field must be numeric, otherwise parseLong throws; latestTime and earliestTime
      // are updated even when the message later turns out to be a duplicate.
      long time = Long.parseLong(fields[1]);
      if (time > this.latestTime) {
         this.latestTime = time;
      }

      if (time < 0L && this.earliestTime > time) {
         this.earliestTime = time;
      }

      for(int i = 0; i < this.messages.size(); ++i) {
         SenderGroup group = (SenderGroup)this.messages.elementAt(i);
         boolean senderFound = false;
         boolean duplicate = false;
         String[] record;
         if (fields[2].equals(group.sender)) {
            senderFound = true;

            for(int j = 0; j < group.records.size(); ++j) {
               // Duplicates are found by the timestamp key within the same sender, so receiving
               // the same message twice adds nothing and returns null.
               if (fields[1].equals((record = (String[])group.records.elementAt(j))[0])) {
                  duplicate = true;
                  break;
               }
            }
         }

         if (senderFound) {
            if (duplicate) {
               return null;
            }

            (record = new String[3])[0] = fields[1];
            record[1] = fields[5];
            record[2] = fields[6];
            group.records.addElement(record);
            // The group time only moves forward, so an old message does not move its group down in
            // the sort.
            if (time > group.time) {
               group.time = time;
            }

            if ("1".equals(fields[6])) {
               ++group.unread;
               ++this.unreadCount;
            }

            return group;
         }
      }

      // No group for this sender exists, so one is made from the message's name and label and
      // added at the end; the sort after this call moves it by time.
      SenderGroup newGroup = new SenderGroup();
      newGroup.sender = fields[2];
      newGroup.records = new Vector();
      newGroup.name = fields[3];
      newGroup.label = fields[4];
      newGroup.time = time;
      String[] newRecord;
      (newRecord = new String[3])[0] = fields[1];
      newRecord[1] = fields[5];
      newRecord[2] = fields[6];
      newGroup.records.addElement(newRecord);
      this.messages.addElement(newGroup);
      if ("1".equals(fields[6])) {
         newGroup.unread = 1;
         ++this.unreadCount;
      }

      return newGroup;
   }

   // Load message records from persistent storage
   private void loadRecords() {
      RecordStore store = null;
      RecordEnumeration enumeration = null;
      this.messages = new Vector();

      try {
         int recordId;
         byte[] data;
         // The second argument true creates the store if it is missing, so the first run starts
         // with an empty list instead of an error.
         store = CalraRel.openRecordStore("imkop", true, "O0OO0O");
         enumeration = store.enumerateRecords(null, null, false);
         while(enumeration.hasNextElement()) {
            data = store.getRecord(recordId = enumeration.nextRecordId());
            SenderGroup group;
            (group = new SenderGroup()).load(data, recordId);
            // latestTime takes the newest group time and earliestTime the lowest firstTime,
            // keeping later local reply keys below all loaded ones.
            if (this.latestTime < group.time) {
               this.latestTime = group.time;
            }

            if (this.earliestTime > group.firstTime) {
               this.earliestTime = group.firstTime;
            }

            this.messages.addElement(group);
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         // Each close sits in its own try so that a failure in one does not skip the other.
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
            }
         }

         if (enumeration != null) {
            try {
               enumeration.destroy();
            } catch (Exception e) {
            }
         }

      }

   }

   // Save message records to persistent storage
   private boolean saveRecords() {
      RecordStore store = null;

      boolean result;
      try {
         try {
            // The whole store is deleted and rebuilt, so groups trimmed from messages disappear
            // from storage too; a missing store is ignored.
            CalraRel.deleteRecordStore("imkop", "O0OO0O");
         } catch (RecordStoreNotFoundException e) {
            // nothing saved yet, or all deleted
         }
         store = CalraRel.openRecordStore("imkop", true, "O0OO0O");
         SenderGroup group = null;

         for(int i = 0; i < this.messages.size(); ++i) {
            byte[] data = (group = (SenderGroup)this.messages.elementAt(i)).serialize();
            // The record ids are assigned anew on each save and stored in each group, which is
            // what deleteRecord2 later uses.
            group.recordId = store.addRecord(data, 0, data.length);
         }

         return true;
      } catch (Exception e) {
         e.printStackTrace();
         result = false;
      } finally {
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
            }
         }

      }

      return result;
   }

   // Delete a single record, or all records when group is null
   public static boolean deleteRecord2(SenderGroup group) {
      RecordStore store = null;

      boolean result;
      try {
         // A null group wipes the whole store; otherwise a record is deleted only when the group's
         // saved flag is set.
         if (group == null) {
            CalraRel.deleteRecordStore("imkop", "O0OO0O");
         } else if (group.saved) {
            (store = CalraRel.openRecordStore("imkop", true, "O0OO0O")).deleteRecord(group.recordId);
         }

         return true;
      } catch (Exception e) {
         e.printStackTrace();
         result = false;
      } finally {
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
            }
         }

      }

      return result;
   }

   // Sort sender groups by time and trim the list to 22 items
   private static void sortAndTrimMessages(Vector groups) {
      // Selection sort, oldest first
      for(int i = 0; i < groups.size(); ++i) {
         int minIndex = i;
         SenderGroup oldest = (SenderGroup)groups.elementAt(i);

         for(int j = i + 1; j < groups.size(); ++j) {
            SenderGroup candidate;
            if ((candidate = (SenderGroup)groups.elementAt(j)).time < oldest.time) {
               minIndex = j;
               oldest = candidate;
            }
         }

         if (minIndex != i) {
            SenderGroup current = (SenderGroup)groups.elementAt(i);
            groups.setElementAt(oldest, i);
            groups.setElementAt(current, minIndex);
         }
      }

      int maxGroups = 22;
      // Remove the oldest groups beyond the limit
      while(groups.size() > maxGroups) {
         groups.removeElementAt(0);
      }

   }

   /**
    * Repeats the class-load notice made by the static initializer.
    */
   public static void staticClinitSuperClone() {
      CalraRel.classLoaded("O0OO0O");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
