/*
 * Holds one checkout record under data, with a result and a message beside it. Every value is a
 * string, including coordinates, ids and amounts, so a caller must convert them before any
 * arithmetic or map work. The payment method id is the only field with a setter, which lets a
 * caller change the choice locally without a new reply. The nested selected-payment object carries
 * the chosen method's id and name.
 */
package com.test.user.models;

/**
 * Reply of CHECK_OUT_RIDE_NOW (/api/user/checkout), SET_PAYMENT_OPTION and APPLY_COUPON: the
 * checkout that CheckOutActivity shows and confirms.
 */
public class ModelCheckOut {

    private String result;
    private String message;
    private DataBean data;

    public String getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        /**
         * Field names are kept exactly as written because a reflection-based parser such as Gson
         * fills fields by matching names, so renaming any field here would leave it null.
         */
        private String id;
        private String payment_method_id;
        private String card_id;
        private SelectedPaymentMethodBean selectedPaymentMethod;
        private String pickup_location;
        private String drop_location;
        private String service_type_id;
        private String number_of_rider;
        private String estimate_driver_time;
        private String estimate_driver_distnace;
        private String vehicleTypeName;
        private String estimate_bill;
        private String discounted_amout;
        private String promo_heading;
        private String promo_code;
        private String estimates_header_text;
        private String vehicleTypeImage;
        private String map_image;
        /**
         * The coordinates arrive as text, so Double.parseDouble is needed before any map or
         * distance use.
         */
        private String pickup_latitude;
        private String pickup_longitude;
        private String drop_latitude;
        private String drop_longitude;

        public String getId() {
            return id;
        }

        public String getPayment_method_id() {
            return payment_method_id;
        }

        /**
         * Changes only this object; nothing here sends the new value anywhere.
         */
        public void setPayment_method_id(String payment_method_id) {
            this.payment_method_id = payment_method_id;
        }

        public String getCard_id() {
            return card_id;
        }

        public SelectedPaymentMethodBean getSelectedPaymentMethod() {
            return selectedPaymentMethod;
        }

        public String getPickup_location() {
            return pickup_location;
        }

        public String getDrop_location() {
            return drop_location;
        }

        public String getService_type_id() {
            return service_type_id;
        }

        public String getNumber_of_rider() {
            return number_of_rider;
        }

        public String getEstimate_driver_time() {
            return estimate_driver_time;
        }

        public String getEstimate_driver_distnace() {
            return estimate_driver_distnace;
        }

        public String getVehicleTypeName() {
            return vehicleTypeName;
        }

        public String getEstimate_bill() {
            return estimate_bill;
        }

        public String getDiscounted_amout() {
            return discounted_amout;
        }

        public String getPromo_heading() {
            return promo_heading;
        }

        public String getPromo_code() {
            return promo_code;
        }

        public String getEstimates_header_text() {
            return estimates_header_text;
        }

        public String getVehicleTypeImage() {
            return vehicleTypeImage;
        }

        public String getMap_image() {
            return map_image;
        }

        public String getPickup_latitude() {
            return pickup_latitude;
        }

        public String getPickup_longitude() {
            return pickup_longitude;
        }

        public String getDrop_latitude() {
            return drop_latitude;
        }

        public String getDrop_longitude() {
            return drop_longitude;
        }

        /**
         * Holds the chosen method as a small object next to the bare payment_method_id string
         * above; setting that id does not update this object.
         */
        public static class SelectedPaymentMethodBean {

            private String id;
            private String name;

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }
        }
    }
}
