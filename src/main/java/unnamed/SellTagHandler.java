package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class SellTagHandler implements Renderable {
    private Menu sellPanel;
    public int[] itemIds;
    public int[] itemCounts;
    public String commandPrefix;
    public String sellResult;

    static {
        CalraRel.classLoaded("ca");
    }

    public final byte processVector(Vector tags) {
        return 0;
    }

    public final byte handleSellCommand(String cmd) {
        if (cmd.startsWith("sellsure")) {
            AppContext.enqueueCommand(sellResult);
            AppContext.menuPanel.activeHandler = null;
            return 1;
        }
        if (cmd.startsWith("sellback")) {
            if (!AppContext.menuPanel.entries.contains(sellPanel)) {
                AppContext.menuPanel.entries.addElement(sellPanel);
            }
            return 1;
        }
        if (cmd.startsWith("sells ")) {
            if (cmd.equals("sells ?")) {
                AppContext.menuPanel.entries.removeElement(sellPanel);
                AppContext.menuPanel.activeHandler = null;
                return 1;
            }
            char op = cmd.charAt(cmd.length() - 1);
            int itemId = Integer.parseInt(cmd.substring(6, cmd.lastIndexOf(' ')));
            if (op == 'a') {
                setSellCount(itemId, -1);
            } else if (op == 'n') {
                AppContext.messages.addElement(new StringBuffer().append("<input(num)(x:\u001bselln ").append(itemId).append(" )>\u8bf7\u8f93\u5165\u6570\u91cf\uff1a").toString());
            } else if (op == 'x') {
                setSellCount(itemId, 0);
            } else if (op == 'o') {
                confirmSell();
            }
            return 1;
        }
        if (cmd.startsWith("selln ")) {
            int lastSpace = cmd.lastIndexOf(' ');
            String part = cmd.substring(lastSpace + 1);
            String input = part.equals("") ? new StringBuffer().append(cmd).append("0").toString() : cmd;
            int itemId = Integer.parseInt(input.substring(6, lastSpace));
            setSellCount(itemId, Integer.parseInt(input.substring(lastSpace + 1)));
            return 1;
        }
        if (cmd.startsWith("sell")) {
            return 1;
        }
        return 0;
    }

    public final void openSellMenu(String text) {
        int tagEnd = text.indexOf(">");
        int pos = 5;
        while (pos > 0 && pos < tagEnd) {
            if (text.startsWith("(x:", pos)) {
                commandPrefix = text.substring(pos + 3, text.indexOf(')', pos));
            }
            pos = text.indexOf(")", pos) + 1;
        }
        String menuCmd = new StringBuffer()
                .append("<menu(x:\u001bsells )(c:[ a]\u5356\u51fa\u5168\u90e8|[ n]\u5356\u51fa\u82e5\u5e72|[ x]\u53d6\u6d88\u5356\u51fa|[ o]\u7ed3\u675f\u9009\u62e9)>")
                .append(text.substring(tagEnd + 1)).toString();
        sellPanel = AppContext.menuPanel.createPanel(menuCmd, true);
        int itemCount = sellPanel.items.size() - sellPanel.headerCount;
        itemIds = new int[itemCount];
        itemCounts = new int[itemCount];
        for (int idx = 0; idx < itemCount; idx++) {
            RichText line = (RichText) sellPanel.items.elementAt(sellPanel.headerCount + idx);
            int dotPos = line.markup.indexOf('.') + 1;
            line.markup = new StringBuffer().append(line.markup.substring(0, dotPos))
                    .append("\t").append("\u0001").append("44").append("\t")
                    .append(line.markup.substring(dotPos)).append("\u0018z").toString();
            line.lineWidth += 16;
            itemIds[idx] = Integer.parseInt(line.itemId);
        }
        if (commandPrefix == null) {
            commandPrefix = "sell ";
        }
    }

    private void setSellCount(int itemId, int count) {
        for (int idx = 0; idx < itemIds.length; idx++) {
            if (itemId == itemIds[idx]) {
                itemCounts[idx] = count;
                RichText line = (RichText) sellPanel.items.elementAt(sellPanel.headerCount + idx);
                StringBuffer sb = new StringBuffer(line.markup);
                int charPos = line.markup.indexOf('.') + 3;
                sb.setCharAt(charPos, count == 0 ? '5' : '3');
                line.markup = sb.toString();
                break;
            }
        }
        if (!AppContext.menuPanel.entries.contains(sellPanel)) {
            AppContext.menuPanel.entries.addElement(sellPanel);
        }
    }

    private void confirmSell() {
        StringBuffer prompt = new StringBuffer("<pmg(c:[\u001bsellsure]\u786e\u5b9a|[\u001bsellback]\u8fd4\u56de)>\u60a8\u8981\u5356\u51fa\u4ee5\u4e0b\u7269\u54c1:")
                .append("\u001a");
        CalraRel.out.println(new StringBuffer().append("sb begin length -->").append(prompt.length()).toString());
        CalraRel.out.println();
        StringBuffer sellCmd = new StringBuffer(commandPrefix);
        for (int idx = 0; idx < itemIds.length; idx++) {
            if (itemCounts[idx] == 0) {
                continue;
            }
            RichText line = (RichText) sellPanel.items.elementAt(sellPanel.headerCount + idx);
            int markerPos = line.markup.indexOf('\u0018');
            if (markerPos > 0) {
                prompt.append(line.markup.substring(0, markerPos));
            } else {
                prompt.append(line.markup);
            }
            prompt.append(" ");
            if (itemCounts[idx] < 0) {
                prompt.append("\u5168\u90e8");
            } else {
                prompt.append(itemCounts[idx]);
            }
            prompt.append("\u001a");
            sellCmd.append(itemIds[idx]);
            sellCmd.append(",");
            sellCmd.append(itemCounts[idx]);
            sellCmd.append(";");
        }
        if (prompt.length() == 46) {
            prompt.delete(0, prompt.length());
            prompt.append("<pmg(c:[\u001bsellsure]\u786e\u5b9a|[\u001bsellback]\u8fd4\u56de)>\u60a8\u9009\u62e9\u7269\u54c1\u7684\u6570\u91cf\u4e3a0,\u8bf7\u91cd\u65b0\u9009\u62e9");
        }
        AppContext.messages.addElement(prompt.toString());
        sellCmd.deleteCharAt(sellCmd.length() - 1);
        sellResult = sellCmd.toString();
    }

    public final int handleKey(int keyCode) {
        return keyCode;
    }

    public final void draw(Graphics g) {
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ca");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
