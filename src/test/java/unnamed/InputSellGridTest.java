package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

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
   public void sizeGroupBeforeAGroupWithAFieldNumber() throws Exception {
      AppContext.messages.addElement("<input2(16)(phone-1)(x:reg )>名\u001e电话");
      Panels.frame(-1000);
      Form form = (Form)AppContext.currentDisplayable;
      assertEquals(16, ((TextField)form.get(0)).getMaxSize());
      assertEquals(TextField.PHONENUMBER, ((TextField)form.get(1)).getConstraints());
      Panels.answer("小明");
      assertEquals("reg 小明\u001e", AppContext.sendQueue.lastElement());
   }

   // a spec whose last group is not followed by another ')' before '>'
   @Test(timeout = 5000L)
   public void specWithAnotherCharacterBeforeTheEndOpensTheInput() throws Exception {
      input("<input9>名字", "小明");
      assertEquals("小明", AppContext.sendQueue.lastElement());
      input("<input(x:say ) >说", "你好");
      assertEquals("say 你好", AppContext.sendQueue.lastElement());
   }

   @Test
   public void emoticonPickedForATextBoxGoesIntoTheBox() throws Exception {
      AppContext.messages.addElement("<input(box)(@)(x:say )>说");
      Panels.frame(-1000);
      TextBox box = (TextBox)AppContext.currentDisplayable;
      Field field = Displayable.class.getDeclaredField("listener");
      field.setAccessible(true);
      InputScreen2 screen = (InputScreen2)field.get(box);
      box.setString("好");
      screen.commandAction(new Command("表情", Command.BACK, 2), box);
      screen.___keyPressed(Canvas.KEY_NUM1);
      screen.commandAction(new Command("确定", Command.OK, 1), box);
      assertEquals("say 好{" + AppContext.itemNames[0] + "}", AppContext.sendQueue.lastElement());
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

   @Test
   public void aGridTallerThanTheScreenEndsItsColumnLinesAtTheLastRowShown() {
      StringBuffer grid = new StringBuffer("<table(cells:20*2)(x:grid )>格");
      for(int i = 0; i < 20; ++i) {
         grid.append("|[a").append(i).append("]A|[b").append(i).append("]B/");
      }

      AppContext.messages.addElement(grid.toString());
      Panels.frame(-1000);
      Image image = Image.createImage(128, 160);
      ((GridMenu)Panels.top()).draw(image.getGraphics());
      // the line between the two centred columns, over the screen's last rows
      int[] line = new int[20];
      image.getRGB(line, 0, 1, AppContext.screenWidth / 2, 140, 1, 20);
      int white = 0;
      for(int i = 0; i < line.length; ++i) {
         if((line[i] & 0xffffff) == 0xffffff) {
            ++white;
         }
      }

      assertTrue(white < line.length);
   }
}
