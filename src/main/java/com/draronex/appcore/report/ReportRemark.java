/*
 * One remark on a report: a title, text content and image strings.
 */
package com.draronex.appcore.report;

import java.io.Serializable;

public class ReportRemark implements Serializable {
  public String content;
  
  public String[] images;
  
  public String title;
}
