/*
 * Drives the chat panels end to end. Each test queues server lines in AppContext.messages and runs
 * Panels.frame to let the panel manager consume them, with key -1000 meaning no key. It then
 * checks the channel lists, the outgoing sendQueue, or the private conversations. Those
 * conversations are read back through a new ChatTagHandler, as after a restart. setUp starts the
 * panels anew for each test, while the AppContext queues are static and shared.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** Channel chat (ChatPanel) and private messages (ChatTagHandler, ChatGroup in RMS "imkop"), as the server's messages reach the panel manager. */
public class ChatTest {

   private static final String FROM_ZORO = "<imold(im:1700000000\u001d3002\u001d索隆\u001d剑士)>船长，什么时候出海？";

   /**
    * The object Panels.start returns; its chat field is the ChatPanel under test, and its
    * handleKey is called directly by some tests.
    */
   private TextUtil panels;

   @Before
   public void setUp() throws Exception {
      panels = Panels.start();
   }

   /**
    * Entries are String arrays whose element 1 is the shown text, as the tests compare it with the
    * message body and with the reply line.
    */
   private static String[] lastEntry(ChatGroup group) {
      return (String[])group.entries.lastElement();
   }

   @Test
   public void chatLineLandsInItsChannel() {
      // "#chs" lists channels as name,number pairs split by '|', so channel 2 is the third.
      AppContext.messages.addElement("#chs 综合,0|世界,1|交易,2");
      AppContext.messages.addElement("<chat(chnl:2)(n:娜美)(id:娜美)>娜美：收购航海图");
      Panels.frame(-1000);
      // Channel 1 stays empty: the line goes only to the channel its chnl field names.
      assertEquals(0, panels.chat.channelMessages[1].size());
      assertEquals("娜美\u001b娜美", ((RichText)panels.chat.channelMessages[2].elementAt(0)).itemId);
   }

   @Test
   public void key7InTheOpenChatOpensTheSpeakBox() {
      AppContext.messages.addElement("#chs 综合,0|世界,1|交易,2");
      AppContext.messages.addElement("<chatshow>");
      Panels.frame(-1000);
      assertEquals(-1000, panels.handleKey('7'));
      // Key '7' is expected to push the value of setting "7" onto the incoming queue, where it
      // opens the speak box.
      assertEquals(AppContext.getSetting("7"), AppContext.messages.lastElement());
   }

   @Test
   public void privateMessageSurvivesARestartUnread() {
      AppContext.messages.addElement(FROM_ZORO);
      Panels.frame(-1000);
      // A new ChatTagHandler loads the saved conversations, so this reads what a restart would
      // see.
      ChatGroup group = (ChatGroup)(new ChatTagHandler()).messages.elementAt(0);
      assertEquals("索隆", group.nickname);
      assertEquals(1, group.unread);
      assertEquals("船长，什么时候出海？", lastEntry(group)[1]);
   }

   @Test
   public void deletedConversationDoesNotComeBackAfterARestart() {
      AppContext.messages.addElement(FROM_ZORO);
      AppContext.messages.addElement("<imold(im:1700000005\u001d3004\u001d娜美\u001d航海士)>航海图找到了。");
      Panels.frame(-1000);
      // the conversation list's "删除消息" on 索隆
      AppContext.messages.addElement("<imAcc 3002 dsel");
      Panels.frame(-1000);
      Vector kept = (new ChatTagHandler()).messages;
      // Of the two stored conversations, only the one with 3004 remains.
      assertEquals(1, kept.size());
      assertEquals("3004", ((ChatGroup)kept.elementAt(0)).userId);
   }

   @Test
   public void aMessageAfterDeletingAllIsKeptAfterARestart() {
      AppContext.messages.addElement(FROM_ZORO);
      Panels.frame(-1000);
      // the conversation list's "删除全部", confirmed
      AppContext.messages.addElement("<imSure1");
      AppContext.messages.addElement("<imold(im:1700000005\u001d3004\u001d娜美\u001d航海士)>航海图找到了。");
      Panels.frame(-1000);
      Vector kept = (new ChatTagHandler()).messages;
      assertEquals(1, kept.size());
      assertEquals("3004", ((ChatGroup)kept.elementAt(0)).userId);
   }

   @Test
   public void readingMarksReadAndReplyIsSent() throws Exception {
      AppContext.messages.addElement(FROM_ZORO);
      // the conversation list's "查看消息" on 索隆, then 回复 in the box that shows it
      AppContext.messages.addElement("<imAcc 3002 look");
      Panels.frame(-1000);
      // Key code -6 picks 回复 in the box that shows the message; the next frame opens the input
      // that Panels.answer fills.
      Panels.frame(-6);
      Panels.frame(-1000);
      Panels.answer("明天出海");
      Panels.frame(-1000);
      assertEquals("\u0016xxim 3002 say 明天出海", AppContext.sendQueue.lastElement());
      ChatGroup group = (ChatGroup)(new ChatTagHandler()).messages.elementAt(0);
      assertEquals(0, group.unread);
      // Reading cleared unread from 1 to 0, and the reply is stored as a "你回复道：" line.
      assertEquals("你回复道：明天出海", lastEntry(group)[1]);
   }

   @Test
   public void onlyTheNewest22ConversationsAreKept() {
      // the first to come is the newest: the oldest message's conversation is the one dropped
      AppContext.messages.addElement("<imold(im:1700000100\u001d4000\u001d乔巴\u001d医生)>你好");
      // Adds 22 conversations, ids 5000 to 5021, with im values 1700000010 to 1700000031. With
      // 4000, 23 arrive, and 5000, whose value is smallest, is the one that must go.
      for(int i = 0; i < 22; ++i) {
         AppContext.messages.addElement("<imold(im:17000000" + (10 + i) + "\u001d" + (5000 + i) + "\u001d路人\u001d水手)>你好");
      }

      Panels.frame(-1000);
      Vector kept = (new ChatTagHandler()).messages;
      assertEquals(22, kept.size());
      for(int i = 0; i < kept.size(); ++i) {
         assertFalse("5000".equals(((ChatGroup)kept.elementAt(i)).userId));
      }
   }

   @Test
   public void trimmingTheHistoryKeepsAScrolledDownChannelOnItsLines() {
      AppContext.messages.addElement("#chs 综合,0|世界,1|交易,2");
      // 40 lines into channel 2, so it can be paged down.
      for(int i = 0; i < 40; ++i) {
         AppContext.messages.addElement("<chat(chnl:2)(n:娜美)(id:娜美)>收购航海图" + i);
      }

      AppContext.messages.addElement("<chatshow>");
      Panels.frame(-1000);
      // to channel 2, then page down to its end
      Panels.frame('0');
      Panels.frame('0');
      for(int i = 0; i < 6; ++i) {
         Panels.frame('6');
      }

      ChatPanel chat = panels.chat;
      // The line at channel 2's scroll offset before trimming.
      RichText first = (RichText)chat.channelMessages[2].elementAt(chat.scrollOffsets[2]);
      // 180 lines more: the 20 oldest of channel 2 are dropped from the 200 kept
      for(int i = 0; i < 180; ++i) {
         AppContext.messages.addElement("<chat(chnl:1)(n:乔巴)(id:乔巴)>你好");
      }

      Panels.frame(-1000);
      // 40 lines minus the 20 dropped leaves 20.
      assertEquals(20, chat.channelMessages[2].size());
      // The offset moves with the trimmed lines, so the same line is still the first shown.
      assertSame(first, chat.channelMessages[2].elementAt(chat.scrollOffsets[2]));
      // Scrolling up and down after the trim must work from the adjusted offset.
      Panels.frame('8');
      Panels.frame('2');
   }
}
