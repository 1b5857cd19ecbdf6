package com.dalsalix.base.user.bean;

import unnamed.ExtensionData;

/**
 * Application entries of the app list service.
 */
public class ApplicationModel {

    /**
     * One entry of the home toolbar: it opens url in a web page, or weexUrl in a Weex page.
     */
    public static class HomeToolbar implements ExtensionData.ExtensionItem {
        public String name;
        public String iconMid;
        public String iconLarge;
        public String note;
        public String title;
        /**
         * When both are set, the home page opens url and ignores weexUrl; an entry with neither
         * opens nothing.
         */
        public String url;
        public String view;
        public String weexUrl;

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getIcon() {
            // The toolbar shows iconLarge as the main icon and iconMid as the small one.
            return iconLarge;
        }

        @Override
        public String getSmallIcon() {
            return iconMid;
        }
    }
}
