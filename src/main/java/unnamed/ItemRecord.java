/*
 * Parses one comma-separated record into public fields. The character at index 6 picks the record
 * type, and tokens from index 8 onward come from the tokenizer shared on AppContext.instance. The
 * first token is added to the caller's offset, and the type decides which of the remaining fields
 * are read and in what order. Fields a type does not read keep their earlier values.
 */
package unnamed;

import calrarel.CalraRel;

/**
 * 解析一条以逗号分隔的物品记录.
 */
public final class ItemRecord {
   public String name;
   public String subtitle;   // 可能为空
   public String extra;      // 可能为空
   public String iconName;

   public int offset;
   public int amount;
   public int level;
   public char type;

   static {
      CalraRel.classLoaded("O0000OO");
   }

   public final void parse(String raw, int offset) {
      type = raw.charAt(6); // 记录类型
      // The tokenizer is shared state, so this parse must finish reading before anything else
      // reinitialises it.
      AppContext.instance.initTokenizer(raw, 8, ",");
      // For example, offset 100 and a first token of "5" give 105; a non-numeric token throws
      // NumberFormatException.
      this.offset = (offset + Integer.parseInt(AppContext.instance.nextToken()));

      // 按记录类型读取各字段
      if (type == '0') {
         // Type '0' reads amount, subtitle, extra, name, then iconName, and the other types use
         // their own token order.
         this.amount = Integer.parseInt(AppContext.instance.nextToken());
         this.subtitle = AppContext.instance.nextToken();
         this.extra = AppContext.instance.nextToken();
         this.name = AppContext.instance.nextToken();
         this.iconName = AppContext.instance.nextToken();
      } else if (type == '1') {
         this.amount = Integer.parseInt(AppContext.instance.nextToken());
         this.level = Integer.parseInt(AppContext.instance.nextToken());
         this.name = AppContext.instance.nextToken();
      } else if (type == '2') {
         this.amount = Integer.parseInt(AppContext.instance.nextToken());
         this.iconName = AppContext.instance.nextToken();
         this.subtitle = AppContext.instance.nextToken();
         this.extra = AppContext.instance.nextToken();
         this.name = AppContext.instance.nextToken();
      } else if (type == '3') {
         this.amount = Integer.parseInt(AppContext.instance.nextToken());
         this.level = Integer.parseInt(AppContext.instance.nextToken());
         this.iconName = AppContext.instance.nextToken();
         this.name = AppContext.instance.nextToken();
      } else if (type == '4') {
         this.amount = Integer.parseInt(AppContext.instance.nextToken());
      } else if (type == '5') {
         this.amount = Integer.parseInt(AppContext.instance.nextToken());
      } else if (type == '6') {
         this.amount = Integer.parseInt(AppContext.instance.nextToken());
      } else if (type == '7') {
         this.name = AppContext.instance.nextToken();
      } else if (type == '8') {
         this.name = AppContext.instance.nextToken();
      }

      // Only subtitle and extra have empty strings turned into null; name and iconName can stay
      // "".
      if ("".equals(subtitle)) {
         subtitle = null;
      }
      if ("".equals(extra)) {
         extra = null;
      }
   }

   /**
    * Repeats the static block's registration so it can run again.
    */
   public static void staticClinitSuperClone() {
      CalraRel.classLoaded("O0000OO");
   }

   public static void staticSuperCleaningRoutine() {}
}
