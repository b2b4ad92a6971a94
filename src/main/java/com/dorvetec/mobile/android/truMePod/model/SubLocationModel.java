/*
 * Describes a sub-location with name, address, ids, status and a nested config, filled by Gson
 * from JSON and passed between Android components as a Parcelable. A Parcel is read back by
 * position, so writeToParcel and the Parcel constructor must handle fields in the same order:
 * name, address, id, truMeLocationId, config, status. SubLocationConfig follows the same rule for
 * its three ints. Adding a field means adding it at the same position in both methods.
 */
package com.dorvetec.mobile.android.truMePod.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SubLocationModel implements Parcelable {

    @SerializedName("name")
    private String name;
    @SerializedName("address")
    private String address;
    @SerializedName("id")
    private String id;
    @SerializedName("truMeLocationId")
    private String truMeLocationId;
    @SerializedName("config")
    private SubLocationConfig config;
    @SerializedName("status")
    private String status;

    public String getTruMeLocationId() {
        return truMeLocationId;
    }

    public void setTruMeLocationId(String truMeLocationId) {
        this.truMeLocationId = truMeLocationId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; a mismatch would shift every
     * later value into the wrong field.
     */
    protected SubLocationModel(Parcel in) {
        name = in.readString();
        address = in.readString();
        id = in.readString();
        truMeLocationId = in.readString();
        // The class loader lets the framework find SubLocationConfig's CREATOR; a null config
        // written by writeParcelable comes back as null.
        config = (SubLocationConfig) in.readParcelable(SubLocationConfig.class.getClassLoader());
        status = in.readString();
    }

    /**
     * The framework looks up this static CREATOR field by name to rebuild instances from a Parcel.
     */
    public static final Creator<SubLocationModel> CREATOR = new Creator<SubLocationModel>() {
        @Override
        public SubLocationModel createFromParcel(Parcel in) {
            return new SubLocationModel(in);
        }

        @Override
        public SubLocationModel[] newArray(int size) {
            return new SubLocationModel[size];
        }
    };

    public SubLocationConfig getConfig() {
        return config;
    }

    public void setConfig(SubLocationConfig config) {
        this.config = config;
    }

    /**
     * No-arg constructor used when building instances directly and available to Gson.
     */
    public SubLocationModel() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeString(address);
        parcel.writeString(id);
        parcel.writeString(truMeLocationId);
        // Passes the flags on so the nested config is written with the same context.
        parcel.writeParcelable(config, i);
        parcel.writeString(status);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * Three int flags, each 0 when its JSON key is absent.
     */
    public static class SubLocationConfig implements Parcelable {

        @SerializedName("isPrivate")
        private int isPrivate;
        @SerializedName("passConfig")
        private int passConfig;
        @SerializedName("conference")
        private int conference;

        public SubLocationConfig() {
        }

        public int getConference() {
            return conference;
        }

        public void setConference(int conference) {
            this.conference = conference;
        }

        /**
         * Must mirror writeToParcel's order: isPrivate, passConfig, conference.
         */
        protected SubLocationConfig(Parcel in) {
            isPrivate = in.readInt();
            passConfig = in.readInt();
            conference = in.readInt();
        }

        public static final Creator<SubLocationConfig> CREATOR = new Creator<SubLocationConfig>() {
            @Override
            public SubLocationConfig createFromParcel(Parcel in) {
                return new SubLocationConfig(in);
            }

            @Override
            public SubLocationConfig[] newArray(int size) {
                return new SubLocationConfig[size];
            }
        };

        public int getIsPrivate() {
            return isPrivate;
        }

        public void setIsPrivate(int isPrivate) {
            this.isPrivate = isPrivate;
        }

        public int getPassConfig() {
            return passConfig;
        }

        public void setPassConfig(int passConfig) {
            this.passConfig = passConfig;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // Same order the Parcel constructor reads; reordering here without changing it there
            // swaps the values.
            parcel.writeInt(isPrivate);
            parcel.writeInt(passConfig);
            parcel.writeInt(conference);

        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
