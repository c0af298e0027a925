package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

// 出售物品的选择菜单
public final class SellMenu implements ChatHandler {
   public int[] itemIds;
   public int[] counts;
   private MenuList menu;
   public String commandPrefix;
   public String selection;

   static {
      CalraRel.classLoaded("O00OO00");
   }

   @Override
   public final void paint(Graphics g) {
   }
   @Override
   public final int identity(int x) {
      return x;
   }
   public final byte onItems(Vector list) {
      return 0;
   }

   public final byte handleCommand(String command) {
      if (command.startsWith("sellsure")) {
         AppController.submitSale(selection);
         AppController.navigator.activeMenu = null;
         return 1;
      } else if (command.startsWith("sellback")) {
         if (!AppController.navigator.stack.contains(menu)) {
            AppController.navigator.stack.addElement(menu);
         }
         return 1;
      } else if (command.startsWith("sells ")) {
         if (command.equals("sells ?")) {
            AppController.navigator.stack.removeElement(menu);
            AppController.navigator.activeMenu = null;
            return 1;
         }
         char modeChar = command.charAt(command.length() - 1);
         int idx = command.lastIndexOf(32);
         int itemId = Integer.parseInt(command.substring(6, idx));
         if (modeChar == 'a') {
            setCount(itemId, -1);
         } else if (modeChar == 'n') {
            AppController.chatLog.addElement("<input(num)(x:" + "\u001bselln " + itemId + " )>请输入数量：");
         } else if (modeChar == 'x') {
            setCount(itemId, 0);
         } else if (modeChar == 'o') {
            confirmSale();
         }
         return 1;
      } else if (command.startsWith("selln ")) {
         int idx = command.lastIndexOf(32);
         // 未输入数量时按 0 处理
         if (command.substring(idx + 1).equals("")) {
            command = command + "0";
         }
         int itemId = Integer.parseInt(command.substring(6, idx));
         int count = Integer.parseInt(command.substring(idx + 1));
         setCount(itemId, count);
         return 1;
      } else if (command.startsWith("sell")) {
         return 1;
      }
      return 0;
   }

   public final void buildMenu(String selectionPrompt) {
      int bodyStart = selectionPrompt.indexOf(">");
      for (int i = 5; i > 0 && i < bodyStart; i = selectionPrompt.indexOf(")", i) + 1) {
         if (selectionPrompt.startsWith("(x:", i)) {
            commandPrefix = selectionPrompt.substring(i + 3, selectionPrompt.indexOf(41, i));
         }
      }

      selectionPrompt = "<menu(x:" + "\u001bsells " + ")(c:[ a]\u5356\u51fa\u5168\u90e8|[ n]\u5356\u51fa\u82e5\u5e72|[ x]\u53d6\u6d88\u5356\u51fa|[ o]\u7ed3\u675f\u9009\u62e9)>" + selectionPrompt.substring(bodyStart + 1);
      menu = AppController.navigator.openMenu(selectionPrompt, true);
      
      int itemCount = menu.items.size() - menu.itemOffset;
      itemIds = new int[itemCount];
      counts = new int[itemCount];
      int i = 0;

      RichText item;
      int dotMark;
      while (i < itemCount) {
         dotMark = (item = (RichText)menu.items.elementAt(menu.itemOffset + i)).markup.indexOf(46) + 1;
         item.markup = item.markup.substring(0, dotMark) + "\t\u000144\t" + item.markup.substring(dotMark) + "\u0018z";
         item.lineWidth += 16;
         
         // 菜单项的附加值是物品 ID
         itemIds[i] = Integer.parseInt(item.itemId);
         
         i++;
      }

      if (commandPrefix == null) {
         commandPrefix = "sell ";
      }

   }

   private void setCount(int itemId, int count) {
      int index = 0;
      RichText item;
      StringBuffer sb;
      while (index < itemIds.length) {
         
         if (itemId != itemIds[index]) {
            index++;
            continue;
         }
         counts[index] = count;
         item = (RichText)menu.items.elementAt(menu.itemOffset + index);
         char colorMode = count == 0 ? '5' : '3';
         sb = (new StringBuffer(item.markup));
         sb.setCharAt(item.markup.indexOf(46) + 3, colorMode);
         item.markup = sb.toString();
         break;
      }

      if (!AppController.navigator.stack.contains(menu)) {
         AppController.navigator.stack.addElement(menu);
      }

   }

   private void confirmSale() {
      StringBuffer sb = new StringBuffer("<pmg(c:[" + "\u001bsellsure" + "]\u786e\u5b9a|[" + "\u001bsellback" + "]\u8fd4\u56de)>\u60a8\u8981\u5356\u51fa\u4ee5\u4e0b\u7269\u54c1:" + '\u001a');
      CalraRel.out.println("sb begin length -->" + sb.length());
      CalraRel.out.println();
      StringBuffer result = new StringBuffer(commandPrefix);
      
      for (int i = 0; i < itemIds.length; i++) {
         if (counts[i] == 0) {
            continue;
         }

         RichText item;
         int idx;
         if ((item = (RichText)menu.items.elementAt(menu.itemOffset + i)).markup.indexOf('\u0018') > 0) {
            idx = item.markup.indexOf('\u0018');
            sb.append(item.markup.substring(0, idx));
         } else {
            sb.append(item.markup);
         }

         sb.append(" ");
         if (counts[i] < 0) {
            sb.append("\u5168\u90e8");
         } else {
            sb.append(counts[i]);
         }

         sb.append('\u001a');
         result.append(itemIds[i]);
         result.append(",");
         result.append(counts[i]);
         result.append(";");
      }

      // 长度未变说明没有选中任何物品
      if (sb.length() == 46) {
         sb.delete(0, sb.length());
         sb.append("<pmg(c:[" + "\u001bsellsure" + "]\u786e\u5b9a|[" + "\u001bsellback" + "]\u8fd4\u56de)>\u60a8\u9009\u62e9\u7269\u54c1\u7684\u6570\u91cf\u4e3a0,\u8bf7\u91cd\u65b0\u9009\u62e9");
      }
      
      AppController.chatLog.addElement(sb.toString());
      result.deleteCharAt(result.length() - 1);
      selection = result.toString();
   }
   public static void staticClinitSuperClone() {
      CalraRel.classLoaded("O00OO00");
   }
   public static void staticSuperCleaningRoutine() {
   }
}
