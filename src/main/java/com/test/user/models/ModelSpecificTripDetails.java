/*
 * Holds one trip's details as a map image link and two holders, each wrapping its payload in a
 * further data level. Reading a driver field goes from data to holder_driver, then to its data,
 * then to the field. The extra level doubles the places where a null can stop the chain. The
 * wrapper classes DataBeanXX and DataBeanXXX are separate types with different fields, even though
 * their names read alike.
 */
package com.test.user.models;

/**
 * Reply of TRIP_SPECIFIC_DETAIL: the details of one trip, in cards: the map picture
 * (HolderMapImage), the driver card (HolderDriver; none before a driver takes the ride) and the
 * pickup and drop card (HolderPickDropLocation).
 */
public class ModelSpecificTripDetails {

    private DataBeanXXXXXX data;

    public DataBeanXXXXXX getData() {
        return data;
    }

    public static class DataBeanXXXXXX {

        /**
         * map_image sits at the top level, outside both holders, so it can be read even when a
         * holder is null.
         */
        private String map_image;
        private HolderPickdropLocationBean holder_pickdrop_location;
        private HolderDriverBean holder_driver;

        public String getMap_image() {
            return map_image;
        }

        public HolderPickdropLocationBean getHolder_pickdrop_location() {
            return holder_pickdrop_location;
        }

        public HolderDriverBean getHolder_driver() {
            return holder_driver;
        }

        public static class HolderPickdropLocationBean {

            /**
             * The pickup and drop payload sits one level below its holder, so both the holder and
             * its data need null checks.
             */
            private DataBeanXX data;

            public DataBeanXX getData() {
                return data;
            }

            public static class DataBeanXX {

                private String pick_text;
                private String drop_text;
                /**
                 * Both visibility flags default to false when absent, so a reply without them
                 * reads both texts as not visible even when the texts are present.
                 */
                private boolean pick_text_visibility;
                private boolean drop_text_visibility;

                public String getPick_text() {
                    return pick_text;
                }

                public String getDrop_text() {
                    return drop_text;
                }

                public boolean isPick_text_visibility() {
                    return pick_text_visibility;
                }

                public boolean isDrop_text_visibility() {
                    return drop_text_visibility;
                }
            }
        }

        public static class HolderDriverBean {

            /**
             * Check both holder_driver and its data for null before reading any driver field,
             * since the reply can leave either one out.
             */
            private DataBeanXXX data;

            public DataBeanXXX getData() {
                return data;
            }

            public static class DataBeanXXX {

                private String highlighted_text;
                private String small_text;
                private String circular_image;
                /**
                 * rating is text, and rating_visibility is a separate flag, so a rating can be
                 * present while its flag is false.
                 */
                private String rating;
                /**
                 * The rating button is described by a text, a style string and two flags.
                 * rating_button_visibility and rating_button_enable are independent, so a button
                 * can be visible but disabled.
                 */
                private String rating_button_text;
                private String rating_button_text_style;
                private boolean rating_button_enable;
                private boolean rating_button_visibility;
                private boolean rating_visibility;

                public String getHighlighted_text() {
                    return highlighted_text;
                }

                public String getSmall_text() {
                    return small_text;
                }

                public String getCircular_image() {
                    return circular_image;
                }

                public String getRating() {
                    return rating;
                }

                public String getRating_button_text() {
                    return rating_button_text;
                }

                public String getRating_button_text_style() {
                    return rating_button_text_style;
                }

                public boolean isRating_button_enable() {
                    return rating_button_enable;
                }

                public boolean isRating_button_visibility() {
                    return rating_button_visibility;
                }

                public boolean isRating_visibility() {
                    return rating_visibility;
                }
            }
        }
    }
}
