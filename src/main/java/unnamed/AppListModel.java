/*
 * Holds the apps tab data as plain mutable objects: a Category carries a name and its App entries,
 * and each App carries the fields of one tile. Nothing here parses or checks values; they arrive
 * through the setters, and a category's apps are filled by adding to the list its getter returns.
 */
package unnamed;

import java.util.ArrayList;

/**
 * The apps tab's list as the app-list API sends it: categories, each with its apps.
 */
public class AppListModel {

    public static class Category {
        private String name;
        /**
         * Starts empty and has no setter, so getAppList never returns null and always hands back
         * this same list; callers fill a category by adding to it directly.
         */
        private ArrayList<App> appList = new ArrayList<>();

        public String getName() {
            return name;
        }

        /**
         * Until this runs, name is null.
         */
        public void setName(String name) {
            this.name = name;
        }

        public ArrayList<App> getAppList() {
            return appList;
        }
    }

    /**
     * One app tile; view tells how it opens ("weex", "otp", anything else a web page at url).
     */
    public static class App {
        private int position;
        private String icon;
        private int num;
        private String title;
        private String name;
        private int seq;
        private String url;
        private String note;
        private String view;
        private String weexUrl;
        private String noticeManage;

        public void setPosition(int position) {
            this.position = position;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public void setNum(int num) {
            this.num = num;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public String getView() {
            return view;
        }

        public void setView(String view) {
            this.view = view;
        }

        public String getWeexUrl() {
            return weexUrl;
        }

        public void setWeexUrl(String weexUrl) {
            this.weexUrl = weexUrl;
        }

        public void setNoticeManage(String noticeManage) {
            this.noticeManage = noticeManage;
        }
    }
}
