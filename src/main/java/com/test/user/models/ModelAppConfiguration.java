/*
 * Nests three groups under data: the ride-later hours, the selectable languages with a name and a
 * locale each, and the support mail address. Every field is read-only through getters.
 */
package com.test.user.models;

import java.util.List;

/**
 * Reply of APP_CONFIGURATIONS (/api/user/configuration), kept by SessionManager.getAppConfig().
 */
public class ModelAppConfiguration {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private RideLateBean ride_late;
        /**
         * This is null rather than empty when the reply omits the list, since nothing here
         * initialises it.
         */
        private List<LanguagesBean> languages;
        private CustomerSupportBean customer_support;

        public RideLateBean getRide_late() {
            return ride_late;
        }

        public List<LanguagesBean> getLanguages() {
            return languages;
        }

        public CustomerSupportBean getCustomer_support() {
            return customer_support;
        }

        public static class RideLateBean {

            /**
             * This is kept as a string, so a caller that needs a number must parse it.
             */
            private String ride_later_hours;

            public String getRide_later_hours() {
                return ride_later_hours;
            }
        }

        public static class LanguagesBean {

            private String name;
            private String locale;

            public String getName() {
                return name;
            }

            public String getLocale() {
                return locale;
            }
        }

        public static class CustomerSupportBean {

            private String mail;

            public String getMail() {
                return mail;
            }
        }
    }
}
