/*
 * Holds the request URLs and request names the app uses with ApiManagerNew. Endpoints holds full
 * URLs and Tags holds name strings, passed together to calls such as _post, as HolderDriver does
 * with RATE_DRIVER. Every value in both interfaces is a compile-time constant, since fields
 * declared in an interface are implicitly public, static and final; the explicit public on a few
 * of them changes nothing. Most Tags values simply repeat the constant's own name.
 */
package com.test.user.utils;

public class API_S {
    /**
     * Each server URL repeats the same host and path prefix with no shared base constant, so
     * moving the server means editing every such line here, and also the image prefix written out
     * in HolderDriver.
     */
    public interface Endpoints {
        String USER_DETAILS = "https://www.ridehub.example/public/api/user/details";
        String REGISTER = "https://www.ridehub.example/public/api/user/signup";
        String SOCIAL_REGISTER = "https://www.ridehub.example/public/api/user/socialsingup";
        String LOGIN = "https://www.ridehub.example/public/api/user/login";
        String FORGOT_PASSWORD = "https://www.ridehub.example/public/api/user/forgotpassword";
        String CHANGE_PASSWORD = "https://www.ridehub.example/public/api/user/change-password";
        String SOCIAL_LOGIN = "https://www.ridehub.example/public/api/user/socialsignin";
        String APP_CONFIGURATIONS = "https://www.ridehub.example/public/api/user/configuration";
        String OTP = "https://www.ridehub.example/public/api/user/otp";
        String LOGOUT = "https://www.ridehub.example/public/api/user/logout";
        String ADD_FAVOURITE_LOCATION = "https://www.ridehub.example/public/api/user/favourite/location";
        String VIEW_FAVOURITE_LOCATION = "https://www.ridehub.example/public/api/user/viewfavourite";
        String ADD_MONEY_IN_WALLET = "https://www.ridehub.example/public/api/user/wallet/addMoney";
        String SEND_STRIPE_TOKEN = "https://www.ridehub.example/public/api/user/save-card";
        String DELETE_CARD = "https://www.ridehub.example/public/api/user/card/delete";
        String VIEW_CARDS = "https://www.ridehub.example/public/api/user/cards";
        String VIEW_PAYMENT_OPTIONS_API = "https://www.ridehub.example/public/api/user/payment-option";
        String WALLET_BALANCE = "https://www.ridehub.example/public/api/user/wallet/transaction";
        String MAKE_PAYMENT_WITH_CARD = "https://www.ridehub.example/public/api/user/card/make-payment";
        String SELECT_PAYMENT = "https://www.ridehub.example/public/api/user/payment";
        String TRIP_HISTORY_ACTIVE = "https://www.ridehub.example/public/api/user/booking/history/active";
        String TRIP_HISTORY_PAST = "https://www.ridehub.example/public/api/user/booking/history";
        String TRIP_SPECIFIC_DETAIL = "https://www.ridehub.example/public/api/user/booking/history/detail";
        String EDIT_PROFILE = "https://www.ridehub.example/public/api/user/edit-profile";
        String SOS_REQUEST = "https://www.ridehub.example/public/api/user/sos/request";
        String CUSTOMER_SUPPORT = "https://www.ridehub.example/public/api/user/customer_support";
        String REFER_AND_EARN = "https://www.ridehub.example/public/api/user/refer";
        String AREA = "https://www.ridehub.example/public/api/user/areas";
        String REVERSE_GEOCODE = "https://www.ridehub.example/public/api/user/location";
        String DRIVERS = "https://www.ridehub.example/public/api/user/driver";
        String RATE_CARD = "https://www.ridehub.example/public/api/user/pricecard";
        String CHECK_DROP_AREA_API = "https://www.ridehub.example/public/api/user/check-droplocation/area";
        /**
         * Unlike most entries, this points at the Google Places autocomplete service; its query
         * string is not part of the constant, so callers must add it.
         */
        String GOOGLE_PLACE_PICKER = "https://maps.googleapis.com/maps/api/place/autocomplete/json";
        String ADD_FAVOURITE_DRIVER = "https://www.ridehub.example/public/api/user/addfavourite/driver";
        String VIEW_FAVOURITE_DRIVER = "https://www.ridehub.example/public/api/user/favourite/drivers";
        String DELETE_FAVOURITE_DRIVER = "https://www.ridehub.example/public/api/user/favourite/delete";
        String VIEW_CHAT = "https://www.ridehub.example/public/api/user/chat";
        String SEND_CHAT_MESSAGE = "https://www.ridehub.example/public/api/user/chat/send_message";
        String RECEIPT = "https://www.ridehub.example/public/api/user/receipt";
        /**
         * Ends with placeid=, so the caller appends the place id directly: the endpoint plus an id
         * gives the full request URL.
         */
        String GOOGLE_PLACE_ID_RESPONSE = "https://maps.googleapis.com/maps/api/place/details/json?placeid=";
        String CHANGE_ADDRESS = "https://www.ridehub.example/public/api/user/booking/change_address";
        String PROMOTIONAL_NOTIFICATION = "https://www.ridehub.example/public/api/user/promotion/notification";
        String TRACK_RIDE = "https://www.ridehub.example/public/api/user/booking/tracking";
        /**
         * HolderDriver posts here with the booking_id, rating and comment form fields, paired with
         * Tags.RATE_DRIVER.
         */
        String RATE_DRIVER = "https://www.ridehub.example/public/api/user/booking/rate/driver";
        String APPLY_COUPON = "https://www.ridehub.example/public/api/user/checkout/apply-promo";
        /**
         * No tag is named CHECK_OUT; Tags has CHECK_OUT_RIDE_NOW and CHECK_OUT_RIDE_LATER instead.
         */
        String CHECK_OUT = "https://www.ridehub.example/public/api/user/checkout";
        String CANCEL_REASION = "https://www.ridehub.example/public/api/user/cancelReasons";
        String CANCEL_RIDE = "https://www.ridehub.example/public/api/user/booking/cancel";
        String CONFIRM_BOOKING = "https://www.ridehub.example/public/api/user/confirm";
        String CMS_PAGES = "https://www.ridehub.example/public/api/user/cms/pages";
        String ACTIVE_RIDE = "https://www.ridehub.example/public/api/user/booking/active";
        String RIDE_INFO = "https://www.ridehub.example/public/api/user/booking/details";
        String OUTSTATION_DETAILS_API = "https://www.ridehub.example/public/api/user/outstation-details";
        String SEND_INVOVE = "https://www.ridehub.example/public/api/user/booking/invoice";
        /**
         * Holds the same URL as SELECT_PAYMENT under a second name.
         */
        public String SET_PAYMENT_OPTIONS_API = "https://www.ridehub.example/public/api/user/payment";
        public String AUTO_CANCEL = "https://www.ridehub.example/public/api/user/booking/autocancel";
        public String VIEW_CARS_AND_SERVICES = "https://www.ridehub.example/public/api/user/cars";
        /**
         * Holds the same URL as GOOGLE_PLACE_PICKER.
         */
        public String GOOGLE_PLACE_MainAPICKER = "https://maps.googleapis.com/maps/api/place/autocomplete/json";
        /**
         * Ends with ?, so parameters go straight after it; a map URL built this way already has a
         * query string, which is the form HolderMapImage needs when it appends &size=600x250.
         */
        public String GOOGLE_STATIC_MAP_API = "https://maps.googleapis.com/maps/api/staticmap?";
    }

    /**
     * Tag names do not always match the Endpoints names: VIEW_PAYMENT_OPTIONS pairs in name with
     * VIEW_PAYMENT_OPTIONS_API, CHECK_DROP_AREA with CHECK_DROP_AREA_API and SET_PAYMENT_OPTION
     * with SET_PAYMENT_OPTIONS_API, so look them up by meaning rather than by exact name.
     */
    public interface Tags {
        String USER_DETAILS = "USER_DETAILS";
        String REGISTER = "REGISTER";
        String SOCIAL_REGISTER = "SOCIAL_REGISTER";
        String APP_CONFIGURATIONS = "APP_CONFIGURATIONS";
        String LOGIN = "LOGIN";
        String FORGOT_PASSWORD = "FORGOT_PASSWORD";
        String CHANGE_PASSWORD = "CHANGE_PASSWORD";
        String SOCIAL_LOGIN = "SOCIAL_LOGIN";
        String OTP = "OTP";
        String LOGOUT = "LOGOUT";
        String ADD_FAVOURITE_LOCATION = "ADD_FAVOURITE_LOCATION";
        String VIEW_FAVOURITE_LOCATION = "VIEW_FAVOURITE_LOCATION";
        String ADD_MONEY_IN_WALLET = "ADD_MONEY_IN_WALLET";
        String SEND_STRIPE_TOKEN = "SEND_STRIPE_TOKEN";
        String DELETE_CARD = "DELETE_CARD";
        String VIEW_CARDS = "VIEW_CARDS";
        String VIEW_PAYMENT_OPTIONS = "VIEW_PAYMENT_OPTIONS";
        String WALLET_BALANCE = "WALLET_BALANCE";
        /**
         * No Endpoints constant has this name.
         */
        String LOAD_MORE_TRANSACTION = "LOAD_MORE_TRANSACTION";
        String MAKE_PAYMENT_WITH_CARD = "MAKE_PAYMENT_WITH_CARD";
        String SELECT_PAYMENT = "SELECT_PAYMENT";
        String TRIP_HISTORY_ACTIVE = "TRIP_HISTORY_ACTIVE";
        String TRIP_HISTORY_PAST = "TRIP_HISTORY_PAST";
        String EDIT_PROFILE = "EDIT_PROFILE";
        String SOS_REQUEST = "SOS_REQUEST";
        String CUSTOMER_SUPPORT = "CUSTOMER_SUPPORT";
        String REFER_AND_EARN = "REFER_AND_EARN";
        String AREA = "AREA";
        String REVERSE_GEOCODE = "REVERSE_GEOCODE";
        String DRIVERS = "DRIVERS";
        String RATE_CARD = "RATE_CARD";
        String CHECK_DROP_AREA = "CHECK_DROP_AREA";
        String GOOGLE_PLACE_PICKER = "GOOGLE_PLACE_PICKER";
        String ADD_FAVOURITE_DRIVER = "ADD_FAVOURITE_DRIVER";
        String VIEW_FAVOURITE_DRIVER = "VIEW_FAVOURITE_DRIVER";
        String DELETE_FAVOURITE_DRIVER = "DELETE_FAVOURITE_DRIVER";
        String VIEW_CHAT = "VIEW_CHAT";
        String SEND_CHAT_MESSAGE = "SEND_CHAT_MESSAGE";
        String RECEIPT = "RECEIPT";
        String GOOGLE_PLACE_ID_RESPONSE = "GOOGLE_PLACE_ID_RESPONSE";
        String CHANGE_ADDRESS = "CHANGE_ADDRESS";
        String PROMOTIONAL_NOTIFICATION = "PROMOTIONAL_NOTIFICATION";
        String TRACK_RIDE = "TRACK_RIDE";
        String RATE_DRIVER = "RATE_DRIVER";
        String APPLY_COUPON = "APPLY_COUPON";
        String CHECK_OUT_RIDE_NOW = "CHECK_OUT_RIDE_NOW";
        String CHECK_OUT_RIDE_LATER = "CHECK_OUT_RIDE_LATER";
        String CANCEL_REASION = "CANCEL_REASION";
        String CANCEL_RIDE = "CANCEL_RIDE";
        String AUTO_CANCEL = "AUTO_CANCEL";
        String CONFIRM_BOOKING = "CONFIRM_BOOKING";
        String CMS_PAGES = "CMS_PAGES";
        String ACTIVE_RIDE = "ACTIVE_RIDE";
        String RIDE_INFO = "RIDE_INFO";
        String TRIP_SPECIFIC_DETAIL = "TRIP_SPECIFIC_DETAIL";
        /**
         * Its Endpoints counterpart is spelled OUTSTATION_DETAILS_API, so searching for one name
         * will not find the other.
         */
        String OUTSTAION_RIDE_DETAILS = "OUTSTAION_RIDE_DETAILS";
        public String SEND_INVOVE = "SEND_INVOVE";
        public String SET_PAYMENT_OPTION = "SET_PAYMENT_OPTION";
        public String VIEW_CARS_AND_SERVICES = "VIEW_CARS_AND_SERVICES";
        public String CHEC = "ADD_FAVOURITE_LOCATION";
    }
}
