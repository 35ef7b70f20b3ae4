/*
 * Small static helpers for number-to-text conversion, file extensions and Base64 decoding.
 */
package com.solrodex.smap.utils;

import android.util.Base64;

public final class StringUtils
{
  private StringUtils()
  {
  }

  public static String intToString(int number)
  {
    String numberStr = "0";
    try {
      numberStr = String.valueOf(number);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return numberStr;
  }

  public static String getExtension(String filename)
  {
    if (filename == null) {
      return null;
    }
    // With no dot, lastIndexOf is -1, so the whole name is returned; "a.tar.gz" gives "gz".
    return filename.substring(filename.lastIndexOf(".") + 1);
  }

  public static String base64Decode(String src) {
    return new String(Base64.decode(src, 0));
  }

  public static String removeExtension(String filename)
  {
    // A name without a dot makes the end index -1, which throws StringIndexOutOfBoundsException.
    return filename.substring(0, filename.lastIndexOf("."));
  }
}
