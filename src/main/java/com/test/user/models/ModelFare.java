/*
 * Models the receipt reply as one data object with four cards: ride info, a favourite-driver card,
 * a rating card and the bottom button. A caller goes from data to a holder and then to its fields.
 * Each level is a separate nested bean, so a missing level gives null, and the next getter call on
 * it would throw. The two visibility flags are primitives, so an absent flag reads as false. Both
 * inner card payloads carry their own booking_id, so each card holds the booking it refers to
 * without going back to the outer object.
 */
package com.test.user.models;

import java.util.List;

/**
 * Reply of RECEIPT (/api/user/receipt): the cards of the receipt screen (FareActivity) and its
 * bottom button.
 */
public class ModelFare {

    private DataBeanX data;

    public DataBeanX getData() {
        return data;
    }

    public static class DataBeanX {

        /**
         * The four holders are independent of each other: any one can be null when the reply omits
         * it, while the others are still filled.
         */
        private HolderRideInfoBean holder_ride_info;
        private HolderDriverFavouriteBean holder_driver_favourite;
        private HolderDriverRatingBean holder_driver_rating;
        private HolderBottomButtonBean holder_bottom_button;

        public HolderRideInfoBean getHolder_ride_info() {
            return holder_ride_info;
        }

        public HolderDriverFavouriteBean getHolder_driver_favourite() {
            return holder_driver_favourite;
        }

        public HolderDriverRatingBean getHolder_driver_rating() {
            return holder_driver_rating;
        }

        public HolderBottomButtonBean getHolder_bottom_button() {
            return holder_bottom_button;
        }

        public static class HolderRideInfoBean {

            private String highlighted_text;
            private String small_text;
            private String pick_text;
            private String drop_text;

            public String getHighlighted_text() {
                return highlighted_text;
            }

            public String getSmall_text() {
                return small_text;
            }

            public String getPick_text() {
                return pick_text;
            }

            public String getDrop_text() {
                return drop_text;
            }
        }

        public static class HolderDriverFavouriteBean {

            /**
             * visibility is a primitive, so a missing key reads as false. data is read separately
             * and can be present even when visibility is false.
             */
            private boolean visibility;
            private DataBean data;

            public boolean isVisibility() {
                return visibility;
            }

            public DataBean getData() {
                return data;
            }

            /**
             * Groups the text, driver_id and booking_id of the favourite card. The ids stay
             * Strings, exactly as received, with no parsing or checking here.
             */
            public static class DataBean {

                private String text;
                private String driver_id;
                private String booking_id;

                public String getText() {
                    return text;
                }

                public String getDriver_id() {
                    return driver_id;
                }

                public String getBooking_id() {
                    return booking_id;
                }
            }
        }

        public static class HolderDriverRatingBean {

            /**
             * As with the favourite card, visibility defaults to false when absent. driver_data
             * may still be null when visibility is true, so check it before reading image, text or
             * booking_id.
             */
            private boolean visibility;
            private DriverDataBean driver_data;

            public boolean isVisibility() {
                return visibility;
            }

            public DriverDataBean getDriver_data() {
                return driver_data;
            }

            public static class DriverDataBean {

                private String image;
                private String text;
                private String booking_id;

                public String getImage() {
                    return image;
                }

                public String getText() {
                    return text;
                }

                public String getBooking_id() {
                    return booking_id;
                }
            }
        }

        /**
         * Describes the bottom button by an action string, a label and two colours. The colours
         * arrive as text and stay unparsed here, so a caller must convert them before use.
         */
        public static class HolderBottomButtonBean {

            private String action;
            private String text;
            private String text_color;
            private String bottom_button_color;
            /**
             * payment_data can be null or empty regardless of the button's other fields. Each
             * entry pairs a name with an icon string.
             */
            private List<PaymentDataBean> payment_data;

            public String getAction() {
                return action;
            }

            public String getText() {
                return text;
            }

            public String getText_color() {
                return text_color;
            }

            public String getBottom_button_color() {
                return bottom_button_color;
            }

            public List<PaymentDataBean> getPayment_data() {
                return payment_data;
            }

            public static class PaymentDataBean {

                private String payment_name;
                private String payment_icon;

                public String getPayment_name() {
                    return payment_name;
                }

                public String getPayment_icon() {
                    return payment_icon;
                }
            }
        }
    }
}
