/*
 * Holds one tracking poll: the driver's distance and time estimates with a location caption, a
 * fixed marker, the moving driver marker with its bearing, the route polyline, and whether the
 * ride can still be cancelled. Its marker and polyline beans have the same fields as those in
 * ModelRideInfo but are separate classes reached through different names (stil_marker,
 * movable_marker_type). Code that draws from both replies therefore has to read each type on its
 * own.
 */
package com.test.user.models;

/**
 * Reply of TRACK_RIDE (/api/user/booking/tracking): one tracking poll of TrackingActivity.
 */
public class ModelTackRide {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private LocationBean location;
        private StilMarkerBean stil_marker;
        private MovableMarkerTypeBean movable_marker_type;
        private PolydataBean polydata;
        /**
         * Each poll carries its own cancelable value, which can differ from the one in the booking
         * details. An absent key reads as false.
         */
        private boolean cancelable;

        public LocationBean getLocation() {
            return location;
        }

        public StilMarkerBean getStil_marker() {
            return stil_marker;
        }

        public MovableMarkerTypeBean getMovable_marker_type() {
            return movable_marker_type;
        }

        public PolydataBean getPolydata() {
            return polydata;
        }

        public boolean isCancelable() {
            return cancelable;
        }

        public static class LocationBean {

            /**
             * Both estimates are Strings; any comparison or arithmetic on them needs parsing,
             * which fails on null or non-numeric text.
             */
            private String estimate_driver_distnace;
            private String estimate_driver_time;
            private String location_color;
            private String location_text;
            /**
             * location_editable is a primitive, so a poll that omits it reads as false.
             */
            private boolean location_editable;

            public String getEstimate_driver_distnace() {
                return estimate_driver_distnace;
            }

            public String getEstimate_driver_time() {
                return estimate_driver_time;
            }

            public String getLocation_color() {
                return location_color;
            }

            public String getLocation_text() {
                return location_text;
            }

            public boolean isLocation_editable() {
                return location_editable;
            }
        }

        public static class StilMarkerBean {

            /**
             * Coordinates are text; parse both before building a map position, because parsing
             * null or empty text throws.
             */
            private String marker_type;
            private String marker_lat;
            private String marker_long;

            public String getMarker_type() {
                return marker_type;
            }

            public String getMarker_lat() {
                return marker_lat;
            }

            public String getMarker_long() {
                return marker_long;
            }
        }

        public static class MovableMarkerTypeBean {

            /**
             * The driver's latitude, longitude and bearing all arrive as Strings and can each be
             * null when missing, so none of them defaults to 0.
             */
            private String driver_marker_lat;
            private String driver_marker_long;
            private String driver_marker_bearing;

            public String getDriver_marker_lat() {
                return driver_marker_lat;
            }

            public String getDriver_marker_long() {
                return driver_marker_long;
            }

            public String getDriver_marker_bearing() {
                return driver_marker_bearing;
            }
        }

        public static class PolydataBean {

            /**
             * polyline, polyline_color and polyline_width are all text, so each must be converted
             * before drawing, and any of them can be null.
             */
            private String polyline;
            private String polyline_color;
            private String polyline_width;

            public String getPolyline() {
                return polyline;
            }

            public String getPolyline_color() {
                return polyline_color;
            }

            public String getPolyline_width() {
                return polyline_width;
            }
        }
    }
}
