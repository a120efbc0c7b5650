/*
 * Mirrors the area-and-services reply as nested read-only classes: one area holds a list of
 * service types, and each service type lists its packages and its vehicles. Each package lists its
 * own vehicles, of the same type. Nothing here assigns a field, so the parser fills them and
 * callers walk down through the getters.
 */
package com.test.user.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of VIEW_CARS_AND_SERVICES (/api/user/cars): the area and its service types, each with
 * its packages and vehicles. Read by HolderCars, HolderCarCategory and MainActivity.
 */
public class ModelViewServcesAndCars {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private String id;
        private List<ServiceTypesBean> service_types;

        public String getId() {
            return id;
        }

        public List<ServiceTypesBean> getService_types() {
            return service_types;
        }

        public static class ServiceTypesBean {

            private int id;
            private String serviceName;
            /**
             * package is a reserved word in Java, so the field is named packageX and this
             * annotation binds it to the JSON key "package".
             */
            @SerializedName("package")
            private List<PackageBean> packageX;
            private List<VehiclesBean> vehicles;

            public int getId() {
                return id;
            }

            public String getServiceName() {
                return serviceName;
            }

            public List<PackageBean> getPackageX() {
                return packageX;
            }

            public List<VehiclesBean> getVehicles() {
                return vehicles;
            }

            public static class PackageBean {

                private int id;
                private String name;
                /**
                 * Same VehiclesBean type as the service type's own vehicles list, so a vehicle
                 * reads alike at either level.
                 */
                private List<VehiclesBean> vehicles;

                public int getId() {
                    return id;
                }

                public String getName() {
                    return name;
                }

                public List<VehiclesBean> getVehicles() {
                    return vehicles;
                }
            }

            public static class VehiclesBean {

                /**
                 * A string, unlike the int ids of service types and packages, so comparing it with
                 * those ids needs a conversion.
                 */
                private String id;
                private String vehicleTypeName;

                public String getId() {
                    return id;
                }

                public String getVehicleTypeName() {
                    return vehicleTypeName;
                }
            }
        }
    }
}
