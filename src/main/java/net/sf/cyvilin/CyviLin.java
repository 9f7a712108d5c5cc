package net.sf.cyvilin;

import java.util.HashMap;

import net.sf.cyvilin.mapping.SimpToTradMapping;

/**
 * Simplified to Traditional Chinese, character by character. SimpToTradMapping.txt holds the
 * pairs: a simplified character followed by its traditional one, one pair a line.
 */
public class CyviLin {
  private static HashMap<Character, Character> simpToTradMap;

  /**
   * Characters without a pair are kept as they are. null gives null.
   */
  public static synchronized String simpToTrad(String text) {
    if (simpToTradMap == null) {
      simpToTradMap = new HashMap<Character, Character>();
      if (new SimpToTradMapping().init()) {
        String pairs = new String(SimpToTradMapping.charMap).replaceAll("\\s", "");
        for (int i = 0; i + 1 < pairs.length(); i += 2) {
          simpToTradMap.put(pairs.charAt(i), pairs.charAt(i + 1));
        }
      }
    }
    if (text == null) {
      return null;
    }
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      Character trad = simpToTradMap.get(chars[i]);
      if (trad != null) {
        chars[i] = trad;
      }
    }
    return new String(chars);
  }
}
