package com.test.user.models;

/**
 * Reply of CMS_PAGES (/api/user/cms/pages): one page's title and text.
 */
public class ModelCmsPages {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private String title;
        private String description;

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }
    }
}
