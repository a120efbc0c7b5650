/*
 * Reads only the place's coordinates from a place-details reply, through the chain result,
 * geometry, location, then lat and lng.
 */
package com.test.user.models;

/**
 * Reply of GOOGLE_PLACE_ID_RESPONSE (place details): where the picked place lies.
 */
public class ModelGooglePlaceIdResponse {

    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {

        private GeometryBean geometry;

        public GeometryBean getGeometry() {
            return geometry;
        }

        public static class GeometryBean {

            private LocationBean location;

            public LocationBean getLocation() {
                return location;
            }

            public static class LocationBean {

                /**
                 * lat and lng are primitive doubles. If the location object is present but a key
                 * is missing, that value reads as 0.0, which cannot be told apart from a real
                 * zero.
                 */
                private double lat;
                private double lng;

                public double getLat() {
                    return lat;
                }

                public double getLng() {
                    return lng;
                }
            }
        }
    }
}
