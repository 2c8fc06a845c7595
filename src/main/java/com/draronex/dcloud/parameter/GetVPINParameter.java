package com.draronex.dcloud.parameter;

/**
 * VIN防加密
 */

public class GetVPINParameter extends SessionParameter {
    public String VinCode;
    public String CheckCode;//校验码
    public String SerialNo;//机身号

    public String AlgNo;//算法序号
    public byte[] vSeed;//随机种子
    public String RandomCode;//随机字符串

}
