package net.sf.cyvilin.mapping;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class TradToSimpMapping {
  public static char[] charMap;

  private static final int BUFFER_SIZE = 65536; // 64K

  private static final String MAPING_FILE = "TradToSimpMapping.txt";

  public boolean init() {
    try {
      // 小心Mapping文件的编码
      BufferedReader reader = new BufferedReader(new InputStreamReader(
          getClass().getResourceAsStream(MAPING_FILE), "GBK"));

      char[] cbuf = new char[BUFFER_SIZE];

      // Only this one read is kept, capped at 65536 chars. On an empty resource it returns -1, so
      // the allocation below throws and init returns false.
      int count = reader.read(cbuf);

      reader.close();

      charMap = new char[count];

      System.arraycopy(cbuf, 0, charMap, 0, count);

      return true;
    }
    catch (Exception e) {
      return false;
    }

  }
}
