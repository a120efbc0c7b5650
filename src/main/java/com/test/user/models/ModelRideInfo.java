/*
 * Models the full booking for the tracking screen: its status and permission flags, a share link,
 * two map markers, a route polyline, a location caption, the driver, the service type, the vehicle
 * and a list of emergency contacts. StillMarkerBean holds a fixed point with its type, and
 * MovableMarkerBean holds the driver's position with a bearing. Both keep coordinates as Strings,
 * so drawing them needs parsing first. Each nested bean can be null on its own, and every boolean
 * flag defaults to false.
 */
package com.test.user.models;

import java.util.List;

/**
 * Reply of RIDE_INFO (/api/user/booking/details): the booking that TrackingActivity shows.
 */
public class ModelRideInfo {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private String id;
        /**
         * booking_status is a String here, while ModelRideNotifications carries it as an int, so
         * comparing the two needs a conversion.
         */
        private String booking_status;
        /**
         * These four flags are primitives: when the reply omits one, it reads as false, so the
         * matching action reads as not allowed rather than unknown.
         */
        private boolean address_changeable;
        private boolean sos_visibility;
        private boolean shareable;
        private boolean cancelable;
        /**
         * Nothing here ties share_able_link to shareable, so a link can be present while shareable
         * is false, or missing while it is true.
         */
        private String share_able_link;
        private StillMarkerBean still_marker;
        private MovableMarkerBean movable_marker;
        private PolydataBean polydata;
        private LocationBean location;
        private DriverBean driver;
        private ServiceTypeBean service_type;
        private VehicleDetailsBean vehicle_details;
        /**
         * sos can be null or empty. sos_visibility is a separate flag and does not ensure the list
         * has entries.
         */
        private List<SosBean> sos;

        public String getId() {
            return id;
        }

        public String getBooking_status() {
            return booking_status;
        }

        public boolean isAddress_changeable() {
            return address_changeable;
        }

        public boolean isSos_visibility() {
            return sos_visibility;
        }

        public boolean isShareable() {
            return shareable;
        }

        public boolean isCancelable() {
            return cancelable;
        }

        public String getShare_able_link() {
            return share_able_link;
        }

        public StillMarkerBean getStill_marker() {
            return still_marker;
        }

        public MovableMarkerBean getMovable_marker() {
            return movable_marker;
        }

        public PolydataBean getPolydata() {
            return polydata;
        }

        public LocationBean getLocation() {
            return location;
        }

        public DriverBean getDriver() {
            return driver;
        }

        public ServiceTypeBean getService_type() {
            return service_type;
        }

        public VehicleDetailsBean getVehicle_details() {
            return vehicle_details;
        }

        public List<SosBean> getSos() {
            return sos;
        }

        public static class StillMarkerBean {

            /**
             * marker_lat and marker_long are text. Double.parseDouble throws on null or empty
             * text, so check both before building a position.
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

        public static class MovableMarkerBean {

            private String driver_marker_lat;
            private String driver_marker_long;
            /**
             * driver_marker_bearing is text as well. Using it as a heading needs parsing, and a
             * missing value gives null, not 0.
             */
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
             * polyline is a single string, not a list of points. Its colour and width also arrive
             * as text and must be converted before use.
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

        public static class LocationBean {

            private String trip_status_text;
            private String location_color;
            private String location_text;

            public String getTrip_status_text() {
                return trip_status_text;
            }

            public String getLocation_color() {
                return location_color;
            }

            public String getLocation_text() {
                return location_text;
            }
        }

        public static class DriverBean {

            /**
             * rating and phoneNumber are Strings, so a rating like "4.5" keeps its text form and a
             * phone number keeps any leading plus sign or zeros.
             */
            private String profile_image;
            private String fullName;
            private String rating;
            private String phoneNumber;

            public String getProfile_image() {
                return profile_image;
            }

            public String getFullName() {
                return fullName;
            }

            public String getRating() {
                return rating;
            }

            public String getPhoneNumber() {
                return phoneNumber;
            }
        }

        public static class ServiceTypeBean {

            /**
             * id is a primitive int, so a missing service type id reads as 0, while a missing
             * serviceName reads as null.
             */
            private int id;
            private String serviceName;

            public int getId() {
                return id;
            }

            public String getServiceName() {
                return serviceName;
            }
        }

        public static class VehicleDetailsBean {

            private String vehicle;
            private String vehicle_number;
            private String vehicle_model;

            public String getVehicle() {
                return vehicle;
            }

            public String getVehicle_number() {
                return vehicle_number;
            }

            public String getVehicle_model() {
                return vehicle_model;
            }
        }

        /**
         * Each emergency contact holds its id, name and number as text; the number is kept as
         * written, with no formatting here.
         */
        public static class SosBean {

            private String id;
            private String name;
            private String number;

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public String getNumber() {
                return number;
            }
        }
    }
}
