/*
 * Plain mutable holder for one out-pass type: setters store values as given and the getters return
 * them unchanged, with no checks, so a null name or a zero validity passes straight through.
 */
package com.dorvetec.mobile.android.truMePod.model;

/**
 * One out-pass type row of the SQLite OutPassTypeTable. validity is in minutes.
 */
public class OutPassTypeModel {

    private String id;
    private String name;
    private String gender;
    /**
     * Primitive int, so a type whose validity was never set reads as 0 minutes rather than null.
     */
    private int validity;
    private int flexible;
    private int status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public int getValidity() {
        return validity;
    }

    public void setValidity(int validity) {
        this.validity = validity;
    }

    public int getFlexible() {
        return flexible;
    }

    public void setFlexible(int flexible) {
        this.flexible = flexible;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
