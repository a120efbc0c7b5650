/*
 * Nests the rate card three levels deep: a service holds vehicle types, and each vehicle type
 * holds its price lines. A caller walks data, then vehicle_type, then price_card_values. Any of
 * these lists can be null or empty at its own level, so each needs its own check.
 */
package com.test.user.models;

import java.util.List;

/**
 * Reply of RATE_CARD (/api/user/pricecard): per service, the vehicle types and their prices.
 */
public class ModelPriceCard {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private String serviceName;
        private List<VehicleTypeBean> vehicle_type;

        public String getServiceName() {
            return serviceName;
        }

        public List<VehicleTypeBean> getVehicle_type() {
            return vehicle_type;
        }

        /**
         * Each vehicle type carries its image, name and description as text, next to its own list
         * of price lines.
         */
        public static class VehicleTypeBean {

            private String vehicleTypeImage;
            private String vehicleTypeName;
            private String vehicleTypeDescription;
            private List<PriceCardValuesBean> price_card_values;

            public String getVehicleTypeImage() {
                return vehicleTypeImage;
            }

            public String getVehicleTypeName() {
                return vehicleTypeName;
            }

            public String getVehicleTypeDescription() {
                return vehicleTypeDescription;
            }

            public List<PriceCardValuesBean> getPrice_card_values() {
                return price_card_values;
            }

            /**
             * Each price line pairs a parameter name and a description with a price. The price is
             * text, so it keeps whatever format the reply used and needs parsing before any
             * arithmetic.
             */
            public static class PriceCardValuesBean {

                private String pricing_parameter;
                private String description;
                private String parameter_price;

                public String getPricing_parameter() {
                    return pricing_parameter;
                }

                public String getDescription() {
                    return description;
                }

                public String getParameter_price() {
                    return parameter_price;
                }
            }
        }
    }
}
