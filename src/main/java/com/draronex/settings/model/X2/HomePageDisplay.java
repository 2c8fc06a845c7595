/*
 * Home page layout model: arrays of main and bottom components plus one shortcut component, and
 * each Component can nest further components. enableBottom is read from JSON but never written
 * back.
 */
package com.draronex.settings.model.X2;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.HashMap;

public class HomePageDisplay extends BaseProfile {
    /**
     * 主区组件
     */
    public Component[] main;
    /**
     * 底部导航组件
     */
    public Component[] bottom;
    /**
     * 快捷功能组件
     */
    public Component shortcut;
    /** 路径：图片等资源文件前的路径 */
    public String basePath;
    /** 是否启用底部导航区 */
    @JSONField(serialize = false)
    public boolean enableBottom;

    /**
     * Extends BaseProfile, so each component carries its own changed flag; fastjson also reads
     * bgShadow from a "shadow" key and labelTexts from a "cultureLabels" key.
     */
    public static class Component extends BaseProfile {
        /**
         * 组件id
         */
        public String id;

        /**
         * 图标
         */
        public String icon;

        /**
         * 尺寸
         */
        public String size;

        /**
         * 背景图
         */
        public String bg;

        /**
         * 阴影
         */
        @JSONField(alternateNames = {"shadow"})
        public String bgShadow;

        /**
         * 标签文字颜色
         */
        public String labelColor;

        /**
         * 多语言文字
         */
        @JSONField(alternateNames = "cultureLabels")
        public HashMap<String, String> labelTexts;

        /**
         * 包含的组件
         */
        public Component[] components;
    }
}
