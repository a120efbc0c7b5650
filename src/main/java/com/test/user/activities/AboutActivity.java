package com.test.user.activities;

/**
 * Shows the about page (CMS_PAGES, slug "about_us") as the terms screen shows its page.
 */
public class AboutActivity extends TermsAndConditionActivity {

    @Override
    protected String slug() {
        return "about_us";
    }
}
