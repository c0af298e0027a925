package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

// Sell panel logic. Handles selling inventory items.
// Processes sell menu, lets user choose quantity, confirms with server.
public final class SellPanel implements Renderable {

    public int[] itemIds;
    public int[] quantities;
    private MenuPanel sellWindow;
    public String sellPrefix;
    public String sellResult;

    static {
        CalraRel.classLoaded("p");
    }

    public final byte processVector(Vector vector) {
        return 0;
    }

    // Handles sell-related commands.
    public final byte handleCommand(String command) {
        if(command.startsWith("sellsure")) {
            // Confirmed sale - send result to game server.
            ChatController2.sendText(sellResult);
            ChatController2.handler.pendingMenu = null;
            return 1;
        }
        if(command.startsWith("sellback")) {
            if(!ChatController2.handler.panels.contains(sellWindow)) {
                ChatController2.handler.panels.addElement(sellWindow);
            }
            return 1;
        }
        if(command.startsWith("sells ")) {
            if(command.equals("sells ?")) {
                ChatController2.handler.panels.removeElement(sellWindow);
                ChatController2.handler.pendingMenu = null;
                return 1;
            }
            // Process specific item sale action.
            char action = command.charAt(command.length() - 1);
            int itemId = Integer.parseInt(command.substring(6, command.lastIndexOf(' ')));
            if(action == 'a') {
                setQuantity(itemId, -1); // sell all
            } else if(action == 'n') {
                ChatController2.messages.addElement(new StringBuffer().append("<input(num)(x:\u001bselln ").append(itemId).append(" )>\u8bf7\u8f93\u5165\u6570\u91cf\uff1a").toString());
            } else if(action == 'x') {
                setQuantity(itemId, 0); // cancel
            } else if(action == 'o') {
                confirmSale();
            }
            return 1;
        }
        if(command.startsWith("selln ")) {
            int spaceIdx = command.lastIndexOf(' ');
            if(command.substring(spaceIdx + 1).equals("")) {
                command = new StringBuffer().append(command).append("0").toString();
            }
            setQuantity(Integer.parseInt(command.substring(6, spaceIdx)), Integer.parseInt(command.substring(spaceIdx + 1)));
            return 1;
        }
        if(command.startsWith("sell")) {
            return 1;
        }
        return 0;
    }

    // Initializes the sell panel from a menu response.
    // Parses item list and sets up quantity tracking arrays.
    public final void init(String response) {
        int pos = response.indexOf(">");
        for(int idx = 5; idx > 0 && idx < pos; idx = response.indexOf(")", idx) + 1) {
            if(response.startsWith("(x:", idx)) {
                sellPrefix = response.substring(idx + 3, response.indexOf(')', idx));
            }
        }
        String sellMenu = new StringBuffer()
            .append("<menu(x:\u001bsells )(c:[ a]\u5356\u51fa\u5168\u90e8|[ n]\u5356\u51fa\u82e5\u5e72|[ x]\u53d6\u6d88\u5356\u51fa|[ o]\u7ed3\u675f\u9009\u62e9)>")
            .append(response.substring(pos + 1)).toString();
        sellWindow = ChatController2.handler.createPanel(sellMenu, true);
        int itemCount = sellWindow.items.size() - sellWindow.headerCount;
        itemIds = new int[itemCount];
        quantities = new int[itemCount];
        for(int j = 0; j < itemCount; j++) {
            MenuItem menuItem;
            int dotPos = (menuItem = (MenuItem)sellWindow.items.elementAt(sellWindow.headerCount + j)).label.indexOf('.') + 1;
            StringBuffer labelBuf = new StringBuffer(menuItem.label.substring(0, dotPos));
            labelBuf.append("\t\u000144\t").append(menuItem.label.substring(dotPos)).append('\u0018').append('z');
            menuItem.label = labelBuf.toString();
            menuItem.offsetY += 16;
            itemIds[j] = Integer.parseInt(menuItem.itemId);
        }
        if(sellPrefix == null) {
            sellPrefix = "sell ";
        }
    }

    // Sets sell quantity for an item. -1 = all, 0 = none.
    private void setQuantity(int itemId, int qty) {
        for(int i = 0; i < itemIds.length; i++) {
            if(itemId == itemIds[i]) {
                quantities[i] = qty;
                MenuItem item = (MenuItem)sellWindow.items.elementAt(sellWindow.headerCount + i);
                StringBuffer labelBuf;
                (labelBuf = new StringBuffer(item.label)).setCharAt(item.label.indexOf('.') + 3, qty == 0 ? '5' : '3');
                item.label = labelBuf.toString();
                break;
            }
        }
        if(!ChatController2.handler.panels.contains(sellWindow)) {
            ChatController2.handler.panels.addElement(sellWindow);
        }
    }

    // Builds the sale confirmation message with selected items.
    private void confirmSale() {
        StringBuffer confirmMsg = new StringBuffer("<pmg(c:[\u001bsellsure]\u786e\u5b9a|[\u001bsellback]\u8fd4\u56de)>\u60a8\u8981\u5356\u51fa\u4ee5\u4e0b\u7269\u54c1:\u001a");
        CalraRel.out.println(new StringBuffer().append("sb begin length -->").append(confirmMsg.length()).toString());
        CalraRel.out.println();
        StringBuffer resultBuf = new StringBuffer(sellPrefix);
        MenuItem item;
        int charPos;
        for(int i = 0; i < itemIds.length; i++) {
            if(quantities[i] != 0) {
                item = (MenuItem)sellWindow.items.elementAt(sellWindow.headerCount + i);
                if((charPos = item.label.indexOf(24)) > 0) {
                    confirmMsg.append(item.label.substring(0, charPos));
                } else {
                    confirmMsg.append(item.label);
                }
                confirmMsg.append(" ");
                if(quantities[i] < 0) {
                    confirmMsg.append("\u5168\u90e8");
                } else {
                    confirmMsg.append(quantities[i]);
                }
                confirmMsg.append("\u001a");
                resultBuf.append(itemIds[i]).append(",").append(quantities[i]).append(";");
            }
        }
        // Nothing was appended to the header: no item selected.
        if(confirmMsg.length() == 46) {
            confirmMsg.delete(0, confirmMsg.length());
            confirmMsg.append("<pmg(c:[\u001bsellsure]\u786e\u5b9a|[\u001bsellback]\u8fd4\u56de)>\u60a8\u9009\u62e9\u7269\u54c1\u7684\u6570\u91cf\u4e3a0,\u8bf7\u91cd\u65b0\u9009\u62e9");
        }
        ChatController2.messages.addElement(confirmMsg.toString());
        resultBuf.deleteCharAt(resultBuf.length() - 1);
        sellResult = resultBuf.toString();
    }

    public final int handleKey(int keyCode) {
        return keyCode;
    }

    public final void draw(Graphics graphics) {
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("p");
    }

    public static void staticSuperCleaningRoutine() {
    }

}
