/*
 * Models a service request as nested beans that Gson fills from the server's JSON and that Android
 * copies through Parcels. RequestPojo is the top level; its location, service, vehicle, customer
 * and mechanic are each a nested Parcelable, and Service and Vehicle nest one level further
 * through Segment and Named. Every class writes its fields in a fixed order in writeToParcel, and
 * its CREATOR reads them back in that same order. Gson fills the private fields directly by JSON
 * key, so keys must match the field names unless @SerializedName says otherwise.
 */
package com.pelverel.pelverel_business.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Beans for a service request as the server sends it. Gson fills them; they are Parcelable so a
 * request can go into fragment arguments and Intent extras.
 */
public class RequestData {

    /**
     * The top-level request; creating one through CREATOR rebuilds the whole tree below it from
     * the Parcel.
     */
    public static class RequestPojo implements Parcelable {

        private String id;
        private String number;
        private int status;
        private int amount;
        /**
         * Maps the JSON key pelverel_amount onto this camel-case field; without the annotation
         * Gson would look for a pelverelAmount key and leave the field at 0.
         */
        @SerializedName("pelverel_amount")
        private int pelverelAmount;
        /**
         * Same mapping for provider_amount; the snake-case fields around it need no annotation
         * because their names already match the keys.
         */
        @SerializedName("provider_amount")
        private int providerAmount;
        private boolean scheduled;
        // seconds
        private long created_at_unix;
        private Location location;
        private Service service;
        private Vehicle vehicle;
        private Person customer;
        // null until a mechanic is assigned
        private Person mechanic;

        public String getId() {
            return id;
        }

        public String getNumber() {
            return number;
        }

        public int getStatus() {
            return status;
        }

        public int getAmount() {
            return amount;
        }

        public int getPelverelAmount() {
            return pelverelAmount;
        }

        public int getProviderAmount() {
            return providerAmount;
        }

        public boolean isScheduled() {
            return scheduled;
        }

        public long getCreated_at_unix() {
            return created_at_unix;
        }

        public Location getLocation() {
            return location;
        }

        public Service getService() {
            return service;
        }

        public Vehicle getVehicle() {
            return vehicle;
        }

        public Person getCustomer() {
            return customer;
        }

        public Person getMechanic() {
            return mechanic;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order here, two strings, four ints, a byte, a long, then five Parcelables, must
            // match createFromParcel read for read, or every later value is shifted.
            dest.writeString(id);
            dest.writeString(number);
            dest.writeInt(status);
            dest.writeInt(amount);
            dest.writeInt(pelverelAmount);
            dest.writeInt(providerAmount);
            // Parcel stores the boolean as a byte, true as 1 and false as 0; the reader treats any
            // nonzero byte as true.
            dest.writeByte((byte) (scheduled ? 1 : 0));
            dest.writeLong(created_at_unix);
            // writeParcelable records the class name before the contents, or a null marker, so a
            // null nested object, such as mechanic before assignment, comes back as null.
            dest.writeParcelable(location, flags);
            dest.writeParcelable(service, flags);
            dest.writeParcelable(vehicle, flags);
            dest.writeParcelable(customer, flags);
            dest.writeParcelable(mechanic, flags);
        }

        public static final Parcelable.Creator<RequestPojo> CREATOR = new Parcelable.Creator<RequestPojo>() {
            @Override
            public RequestPojo createFromParcel(Parcel in) {
                // Fields are set directly because the CREATOR sits inside the class and can reach
                // its private fields, so no Parcel constructor is needed.
                RequestPojo request = new RequestPojo();
                request.id = in.readString();
                request.number = in.readString();
                request.status = in.readInt();
                request.amount = in.readInt();
                request.pelverelAmount = in.readInt();
                request.providerAmount = in.readInt();
                request.scheduled = in.readByte() != 0;
                request.created_at_unix = in.readLong();
                // The class loader lets readParcelable find the nested class named in the Parcel
                // and call its CREATOR.
                request.location = in.readParcelable(Location.class.getClassLoader());
                request.service = in.readParcelable(Service.class.getClassLoader());
                request.vehicle = in.readParcelable(Vehicle.class.getClassLoader());
                request.customer = in.readParcelable(Person.class.getClassLoader());
                request.mechanic = in.readParcelable(Person.class.getClassLoader());
                return request;
            }

            @Override
            public RequestPojo[] newArray(int size) {
                return new RequestPojo[size];
            }
        };
    }

    /**
     * Not the same class as MechanicList.Location; only the address text is kept for a request.
     */
    public static class Location implements Parcelable {

        private String address;

        public String getAddress() {
            return address;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(address);
        }

        public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
            @Override
            public Location createFromParcel(Parcel in) {
                Location location = new Location();
                location.address = in.readString();
                return location;
            }

            @Override
            public Location[] newArray(int size) {
                return new Location[size];
            }
        };
    }

    /**
     * The requested service; its segment is nested one level further down.
     */
    public static class Service implements Parcelable {

        private String name;
        private String icon_small_url;
        private Segment segment;

        public String getName() {
            return name;
        }

        public String getIcon_small_url() {
            return icon_small_url;
        }

        public Segment getSegment() {
            return segment;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(icon_small_url);
            // Written after the two strings, so createFromParcel reads the segment last.
            dest.writeParcelable(segment, flags);
        }

        public static final Parcelable.Creator<Service> CREATOR = new Parcelable.Creator<Service>() {
            @Override
            public Service createFromParcel(Parcel in) {
                Service service = new Service();
                service.name = in.readString();
                service.icon_small_url = in.readString();
                service.segment = in.readParcelable(Segment.class.getClassLoader());
                return service;
            }

            @Override
            public Service[] newArray(int size) {
                return new Service[size];
            }
        };
    }

    /**
     * Service segment: id "1" is a car service, "2" a bike service.
     */
    public static class Segment implements Parcelable {

        /**
         * Kept as a string because the JSON sends the id as text, and it is compared as "1" or
         * "2".
         */
        private String id;

        public String getId() {
            return id;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
        }

        public static final Parcelable.Creator<Segment> CREATOR = new Parcelable.Creator<Segment>() {
            @Override
            public Segment createFromParcel(Parcel in) {
                Segment segment = new Segment();
                segment.id = in.readString();
                return segment;
            }

            @Override
            public Segment[] newArray(int size) {
                return new Segment[size];
            }
        };
    }

    /**
     * Make, model and version each arrive as an object with a name, so they are Named rather than
     * plain strings.
     */
    public static class Vehicle implements Parcelable {

        private Named make;
        private Named model;
        private Named version;
        private String registration_number;

        public Named getMake() {
            return make;
        }

        public Named getModel() {
            return model;
        }

        public Named getVersion() {
            return version;
        }

        public String getRegistration_number() {
            return registration_number;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Three Parcelables first, then the registration string; createFromParcel reads them
            // in the same order.
            dest.writeParcelable(make, flags);
            dest.writeParcelable(model, flags);
            dest.writeParcelable(version, flags);
            dest.writeString(registration_number);
        }

        public static final Parcelable.Creator<Vehicle> CREATOR = new Parcelable.Creator<Vehicle>() {
            @Override
            public Vehicle createFromParcel(Parcel in) {
                Vehicle vehicle = new Vehicle();
                // The same class loader serves make, model and version, since all three are Named.
                vehicle.make = in.readParcelable(Named.class.getClassLoader());
                vehicle.model = in.readParcelable(Named.class.getClassLoader());
                vehicle.version = in.readParcelable(Named.class.getClassLoader());
                vehicle.registration_number = in.readString();
                return vehicle;
            }

            @Override
            public Vehicle[] newArray(int size) {
                return new Vehicle[size];
            }
        };
    }

    /**
     * Vehicle make, model or version: only the name is read.
     */
    public static class Named implements Parcelable {

        private String name;

        public String getName() {
            return name;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
        }

        public static final Parcelable.Creator<Named> CREATOR = new Parcelable.Creator<Named>() {
            @Override
            public Named createFromParcel(Parcel in) {
                Named named = new Named();
                named.name = in.readString();
                return named;
            }

            @Override
            public Named[] newArray(int size) {
                return new Named[size];
            }
        };
    }

    /**
     * The request's customer or its assigned mechanic.
     */
    public static class Person implements Parcelable {

        /**
         * Used twice in RequestPojo, once for the customer and once for the mechanic, so both are
         * read with the Person class loader.
         */
        private String name;
        private String picture;

        public String getName() {
            return name;
        }

        public String getPicture() {
            return picture;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Name then picture, matching the reads in createFromParcel.
            dest.writeString(name);
            dest.writeString(picture);
        }

        public static final Parcelable.Creator<Person> CREATOR = new Parcelable.Creator<Person>() {
            @Override
            public Person createFromParcel(Parcel in) {
                Person person = new Person();
                person.name = in.readString();
                person.picture = in.readString();
                return person;
            }

            @Override
            public Person[] newArray(int size) {
                return new Person[size];
            }
        };
    }
}
