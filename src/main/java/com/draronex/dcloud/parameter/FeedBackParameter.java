package com.draronex.dcloud.parameter;

/**
 * Every field is a plain string, so model and versions are sent as text.
 */
public class FeedBackParameter extends SessionParameter {

    public String BackType;  //反馈类型
    public String Model;  //诊断主机型号
    public String Path;  //功能路径
    public String AppVer;  //App版本号
    public String UiVer;  //UI包版本
    public String SNo;  //诊断主机序列号
    public String Contact;  //联系方式
    public String Content;  //内容
    public String[] Imgs;  //图片OSS信息
}
