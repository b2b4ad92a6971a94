/*
 * Gson fills this reply by matching each SerializedName key to a field. The class has no setters,
 * so values arrive only through deserialization. Transaction and its Data mirror the JSON nesting
 * one level each. A key absent from the reply leaves its field null.
 */
package com.dorvetec.mobile.android.truMePod.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson of the parking getUser/checkOut reply: {accessId, appUser{...}, transactions[{id, data}]}.
 */
public class ParkingTransactionModel {

    @SerializedName("accessId")
    private String accessId;
    @SerializedName("appUser")
    private GetUserModel.Response appUser;
    @SerializedName("transactions")
    private List<Transaction> transactions;

    public String getAccessId() {
        return accessId;
    }

    public GetUserModel.Response getAppUser() {
        return appUser;
    }

    public List<Transaction> getTransactions() {
        return transactions;
    }

    public static class Transaction {

        @SerializedName("id")
        private String id;
        @SerializedName("data")
        private Data data;

        public String getId() {
            return id;
        }

        public Data getData() {
            return data;
        }

        /**
         * isPaid is "0" or "1".
         */
        public static class Data {

            @SerializedName("vehicleNo")
            private String vehicleNo;
            /**
             * Kept as text, so a paid test must compare against the string "1" and not parse a
             * number.
             */
            @SerializedName("isPaid")
            private String isPaid;
            /**
             * Held exactly as sent, together with currency; nothing here parses the amount or
             * checks that a currency is present.
             */
            @SerializedName("parkingCost")
            private String parkingCost;
            @SerializedName("currency")
            private String currency;

            public String getVehicleNo() {
                return vehicleNo;
            }

            public String getIsPaid() {
                return isPaid;
            }

            public String getParkingCost() {
                return parkingCost;
            }

            public String getCurrency() {
                return currency;
            }
        }
    }
}
