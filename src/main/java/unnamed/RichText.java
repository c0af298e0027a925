package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * 带颜色和图标标记的一行文字.
 */
public final class RichText {

   public int lineWidth; // 文字宽度，逐步累加，最后是一整行的宽度
   public int lineHeight;
   public int animFrame;
   public int scrollOffset;
   public String markup;
   public String itemId;
   public int globalSeq = -1000;
   public int channelSeq = -1000;
   public int maxWidth;

   // 当前的颜色代码
   public static char currentColorCode;
   public static int[] colorPalette; // 数字 '0'-'9' 对应的颜色

   static {
      CalraRel.classLoaded("O0O0O");
      colorPalette = new int[]{10223616, 16711704, 16743936, 243971, 3199231, 9896050, 16711860, 160, 0, 16777215};
   }

   private static int digitColor(int digitChar) {
      return digitChar >= '0' && digitChar <= '9' ? colorPalette[digitChar - 48] : 0;
   }

   public final int wrapText(String rawContent, int offset, int availableWidth, char segmentColor, char variantColor) {
      StringBuffer segmentCollector;
      (segmentCollector = new StringBuffer(rawContent.length() - offset + 1)).append('\u001b');
      segmentCollector.append(segmentColor);
      segmentCollector.append('\t');
      int j = offset;
      animFrame = 0;
      scrollOffset = 0;
      lineWidth = 0;
      markup = "";
      lineHeight = AppContext.fontHeight + 2;

      currentColorCode = segmentColor;
      while (j < rawContent.length()) {
         int ch = rawContent.charAt(j);
         if (ch == '\u001b') {
            // 颜色切换，'a' 表示使用备用颜色
            if (j + 1 < rawContent.length()) {
               segmentCollector.append('\t');
               segmentCollector.append('\u001b');
               if (rawContent.charAt(j + 1) != 'a') {
                  segmentCollector.append(rawContent.charAt(j + 1));
                  currentColorCode = rawContent.charAt(j + 1);
               } else {
                  segmentCollector.append(variantColor);
                  currentColorCode = variantColor;
               }

               segmentCollector.append('\t');
            }
            j++;
         } else if (ch == '{') {
            // 花括号内是图标或图片的名字
            int closeIdx;
            if ((closeIdx = rawContent.indexOf('}', j)) > j) {
               if (closeIdx > j + 1) {
                  String iconKey = rawContent.substring(j + 1, closeIdx);
                  String iconToken = null;
                  int iconWidth = 16;
                  int iconHeight = 16;
                  if (!iconKey.startsWith("@")) {
                     if (iconKey.startsWith("`")) {
                        iconKey = iconKey.substring(1);
                        Image icon;
                        if ((icon = (Image)AppContext.imageCache.get(iconKey)) != null) {
                           iconWidth = icon.getWidth();
                           iconHeight = icon.getHeight();
                           iconToken = "\u0003" + iconKey;
                        }
                     } else if (!iconKey.startsWith(".")) {
                        int i;
                        for (i = 0; i < AppContext.itemNames.length; i++) {
                           if (iconKey.equals(AppContext.itemNames[i])) {
                              iconToken = "\u0001" + i;
                              break;
                           }
                        }
                        if (i >= AppContext.itemNames.length) {
                           for (int k = 0; k < AppContext.monsterNames.length; k++) {
                              if (iconKey.equals(AppContext.monsterNames[k])) {
                                 iconWidth = 10;
                                 iconHeight = 10;
                                 iconToken = "\u0002" + k;
                                 break;
                              }
                           }
                        }
                     } else {
                        iconKey = iconKey.substring(1);
                        iconHeight = 24;
                        iconWidth = 24;
                        iconToken = "\u0004" + iconKey;
                        GlyphPainter info;
                        if ((info = SpriteRegistry.lookup(iconKey)) != null) {
                           iconWidth = info.width;
                        }
                     }
                  }
                  if (iconToken != null) {
                     if (lineWidth + iconWidth >= availableWidth && lineWidth != 0) {
                        break;
                     }
                     segmentCollector.append('\t');
                     segmentCollector.append(iconToken);
                     segmentCollector.append('\t');
                     lineWidth += iconWidth;
                     if (lineHeight < iconHeight) {
                        lineHeight = iconHeight;
                     }
                  }
               }
               j = closeIdx;
            } else {
               j = rawContent.length();
            }
         } else if (ch == '\u0018') {
            segmentCollector.append('\t');
            segmentCollector.append(rawContent.substring(j));
            j++;
            break;
         } else if (ch == '\u0014') {
            segmentCollector.append('\t');
            segmentCollector.append('\u0014');
         } else if (ch == '\u0016') {
            segmentCollector.append('\t');
            segmentCollector.append('\u0016');
         } else if (ch == '\u001a') {
            // 行结束
            j++;
            break;
         } else {
            int charWidth = AppContext.font.charWidth((char)(ch));
            if (lineWidth + charWidth > availableWidth) {
               break;
            }

            lineWidth += charWidth;
            segmentCollector.append((char)(ch));
         }

         j++;
      }

      segmentCollector.append('\t');
      markup = segmentCollector.toString();
      return j;
   }

   public final void draw(Graphics g, int textColor, int leftX, int topY, boolean withEffects) {
      if (maxWidth == 0) {
         maxWidth = lineWidth;
      }

      int origLeft = leftX;
      leftX += scrollOffset;
      int tabPos;
      int segStart = 0;

      while ((tabPos = markup.indexOf('\t', segStart)) >= segStart) {
         if (tabPos > segStart) {
            String segment = markup.substring(segStart, tabPos);
            char segmentChar = segment.charAt(0);
            if (segmentChar == '\u001b') {
               textColor = digitColor(segment.charAt(1));
            } else {
               if (segmentChar == '\u0003') {
                  if (AppContext.imageCache != null) {
                     Image image;
                     if ((image = (Image)AppContext.imageCache.get(segment.substring(1))) != null) {
                        g.setClip(leftX, topY, lineWidth, lineHeight);
                        g.drawImage(image, leftX, topY + (lineHeight - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                        leftX += image.getWidth();
                     } else {
                        AppContext.messages.addElement("<smg>因为网络原因，暂时无法获取照片。");
                     }
                  }
               } else if (segmentChar == '\u0001') {
                  AppContext.instance.drawIcon(g, leftX, topY + (lineHeight - 16) / 2, Integer.parseInt(segment.substring(1)));
                  leftX += 16;
               } else if (segmentChar == '\u0002') {
                  AppContext.instance.drawSmallIcon(g, leftX, topY + (lineHeight - 10) / 2, Integer.parseInt(segment.substring(1)));
                  leftX += 10;
               } else if (segmentChar == '\u0004') {
                  AppContext.drawSprite(g, leftX, topY, segment.substring(1));
                  leftX += 24;
               } else if (segmentChar == '\u0014') {
                  // 描边文字：上下左右四个方向各自的颜色，'z' 表示不画
                  if (segment.charAt(2) != 'z') {
                     g.setColor(digitColor(segment.charAt(2)));
                     g.drawString(segment.substring(6), leftX, topY - 1, Graphics.TOP | Graphics.LEFT);
                  }

                  if (segment.charAt(3) != 'z') {
                     g.setColor(digitColor(segment.charAt(3)));
                     g.drawString(segment.substring(6), leftX, topY + 1, Graphics.TOP | Graphics.LEFT);
                  }

                  if (segment.charAt(4) != 'z') {
                     g.setColor(digitColor(segment.charAt(4)));
                     g.drawString(segment.substring(6), leftX - 1, topY, Graphics.TOP | Graphics.LEFT);
                  }

                  if (segment.charAt(5) != 'z') {
                     g.setColor(digitColor(segment.charAt(5)));
                     g.drawString(segment.substring(6), leftX + 1, topY, Graphics.TOP | Graphics.LEFT);
                  }

                  textColor = digitColor(segment.charAt(1));
                  g.setColor(textColor);
                  g.drawString(segment.substring(6), leftX, topY, Graphics.TOP | Graphics.LEFT);
                  leftX += AppContext.font.stringWidth(segment.substring(6));
               } else if (segmentChar == '\u0016') {
                  // 闪烁文字：在两种颜色之间交替
                  if (AppContext.frameCount % 10 < 5) {
                     textColor = digitColor(segment.charAt(1));
                     g.setColor(textColor);
                     g.setClip(leftX, topY, lineWidth, 128);
                     g.drawString(segment.substring(3), leftX, topY + (lineHeight - AppContext.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                     leftX += AppContext.font.stringWidth(segment.substring(3));
                  } else {
                     textColor = digitColor(segment.charAt(2));
                     g.setColor(textColor);
                     g.setClip(leftX, topY, lineWidth, 128);
                     g.drawString(segment.substring(3), leftX, topY + (lineHeight - AppContext.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                     leftX += AppContext.font.stringWidth(segment.substring(3));
                  }
               } else {
                  if (segmentChar == '\u0018') {
                     break;
                  }
                  
                  // 普通文字段
                  g.setClip(origLeft, topY, maxWidth, 128);
                  g.setColor(textColor);
                  g.drawString(segment, leftX, topY + (lineHeight - AppContext.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                  leftX += AppContext.font.stringWidth(segment);
               }
            }
         }

         segStart = tabPos + 1;
      }


      // 滚动动画：先停顿，再左移，最后复位
      if (withEffects) {
         if (animFrame < 13) {
            animFrame++;

         } else if (scrollOffset < maxWidth - lineWidth) {
            if (animFrame < 26) {
               animFrame++;
            } else {
               animFrame = 0;
               scrollOffset = 0;
            }
         } else {
            scrollOffset -= 8;
         }
      } else {
         scrollOffset = 0;
         animFrame = 0;
      }
   }
   public static void staticClinitSuperClone() {
      CalraRel.classLoaded("O0O0O");
      colorPalette = new int[]{10223616, 16711704, 16743936, 243971, 3199231, 9896050, 16711860, 160, 0, 16777215};
   }
   public static void staticSuperCleaningRoutine() {
      currentColorCode = 0;
      colorPalette = null;
   }
}
