/*
 * Filters directory listings by name. Names starting with '.' are rejected, and other directories
 * are accepted. Files must match at least one semicolon-separated pattern, where '*' matches any
 * run of characters. A filter of exactly '*' yields no patterns, so every non-hidden entry passes.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public final class WildcardFileFilter
  implements FileFilter
{
  public String[] patterns;
  
  public WildcardFileFilter(String filter)
  {
    // 'a*.txt;b.log' becomes ['a*.txt','b.log'] and a lone '*' becomes an empty array.
    this.patterns = (!filter.equals("*") ? filter.contains(";") ? filter.split(";") : new String[] { filter } : new String[0]);
  }
  
  @Override
  public final boolean accept(File file)
  {
    String name = file.getName();
    if (name.startsWith(".")) {
      return false;
    }
    boolean matched = true;
    String[] localPatterns = this.patterns;
    if ((localPatterns != null) && (localPatterns.length != 0) && (file.isFile()))
    {
      String[] currentPatterns = this.patterns;
      int count = currentPatterns.length;
      matched = false;
      for (int i = 0; i < count; i++)
      {
        String pattern = currentPatterns[i];
        String regex;
        if ((!TextUtils.isEmpty(pattern)) && (!pattern.equals("*")))
        {
          // Quoting makes characters such as '.' literal, and each '*' closes the quote, matches
          // anything, then reopens it: 'a*.txt' becomes \Qa\E[\s\S]*\Q.txt\E.
          regex = Pattern.quote(pattern);
          if (pattern.indexOf("*") >= 0) {
            regex = regex.replace("*", "\\E[\\s\\S]*\\Q");
          }
        }
        else
        {
          regex = "[\\s\\S]*";
        }
        // matches must cover the whole name, so 'a*.txt' rejects 'ba.txt'; the first matching
        // pattern ends the loop.
        matched = name.matches(regex);
        if (matched) {
          return matched;
        }
      }
      return matched;
    }
    return matched;
  }
}
