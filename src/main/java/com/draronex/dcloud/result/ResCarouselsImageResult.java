/*
 * Carousel response: an interval plus an array of items, each pairing an image address with a
 * click type, an internal parameter and an external target.
 */
package com.draronex.dcloud.result;

/**
 * 轮播图结果
 */
public class ResCarouselsImageResult extends BaseResult {

    public int intervalTime;

    public carouselsImageItem[] carouselsImages;

    public static class carouselsImageItem {
        /**
         * 跳转类型
         */
        public String clickEventType;

        /**
         * 跳转内部参数
         */
        public String clickEventParam;

        /**
         * 跳转外部地址
         */
        public String clickEventValue;

        /**
         * 图片地址
         */
        public String imageUrl;
    }
}
