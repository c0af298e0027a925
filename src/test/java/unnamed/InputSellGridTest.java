package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.Test;

/** Text input (InputScreen2), selling (SellTagHandler) and the grid menu (GridMenu), from their messages. */
public class InputSellGridTest {

   @Before
   public void setUp() throws Exception {
      Panels.start();
   }

   private static void input(String message, String text) throws Exception {
      AppContext.messages.addElement(message);
      Panels.frame(-1000);
      Panels.answer(text);
   }

   @Test
   public void inputSendsPrefixAndText() throws Exception {
      input("<input(x:note )>留言：", "你好");
      assertEquals("note 你好", AppContext.sendQueue.lastElement());
   }

   @Test
   public void numberInputRefusesTextNotStartingWithADigit() throws Exception {
      input("<input(num)(x:n )>数量", "-5");
      Displayable first = AppContext.currentDisplayable;
      assertEquals(0, AppContext.sendQueue.size());
      Panels.answer("5");
      assertNotSame(first, AppContext.currentDisplayable);
      assertEquals("n 5", AppContext.sendQueue.lastElement());
   }

   @Test
   public void inputDropsControlCharactersAndUnmatchedBracesAndUnknownIcons() throws Exception {
      input("<input(x:t )>话", "a\u0001b{:-)}{zz}}{");
      assertEquals("t ab{:-)}{:-D}", AppContext.sendQueue.lastElement());
   }

   @Test
   public void sellOneItemAllAndOneACount() throws Exception {
      AppContext.messages.addElement("<sell(x:sell )>卖|[101]木剑|[102]皮甲|[103]药水");
      Panels.frame(-1000);
      // row 1, its options, the first: all
      Panels.frame('1');
      Panels.frame('5');
      // row 3, the second option: a number, asked in an input box
      Panels.frame('3');
      Panels.frame('8');
      Panels.frame('5');
      Panels.answer("2");
      Panels.frame(-1000);
      // the fourth option ends the choice; the box confirms it
      Panels.frame('1');
      for(int i = 0; i < 3; ++i) {
         Panels.frame('8');
      }

      Panels.frame('5');
      Panels.frame(-6);
      assertEquals("sell 101,-1;103,2", AppContext.sendQueue.lastElement());
   }

   @Test
   public void gridSendsPrefixAndCellAndRightSoftKeyAQuestionMark() {
      String grid = "<table(cells:2*3)(x:grid )>格|[a1]A|[a2]B|[a3]C/|[b1]D|[b2]E|[b3]F";
      AppContext.messages.addElement(grid);
      Panels.frame(-1000);
      // right, down, select
      Panels.frame('6');
      Panels.frame('8');
      Panels.frame('5');
      assertEquals("grid b2", AppContext.sendQueue.lastElement());
      AppContext.messages.addElement(grid);
      Panels.frame(-1000);
      Panels.frame(-7);
      assertEquals("grid ?", AppContext.sendQueue.lastElement());
   }
}
