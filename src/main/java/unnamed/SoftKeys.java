package unnamed;

/**
 * The two soft keys of a window, as Menu and GridMenu keep them: {cmdL, labelL, cmdR, labelR}.
 */
public final class SoftKeys {

   /**
    * Each key is given as "[cmd]label", or null for none. A leading "{name}" icon code is left out
    * of the label, since the bar draws plain text: "[]{ok}确定" gives command "" and label "确定".
    */
   public static String[] create(String left, String right) {
      String[] keys = new String[4];
      split(left, keys, 0);
      split(right, keys, 2);
      return keys;
   }

   private static void split(String key, String[] keys, int index) {
      if(key != null) {
         int close = key.indexOf(']');
         // substring(1, ...) takes the '[' to be the first character. Without a ']' the command is
         // "" and the whole key is the label.
         keys[index] = close < 0 ? "" : key.substring(1, close);
         String label = key.substring(close + 1);
         // Without a closing '}' the label keeps its brace.
         if(label.startsWith("{") && label.indexOf('}') > 0) {
            label = label.substring(label.indexOf('}') + 1);
         }

         keys[index + 1] = label;
      }
   }
}
