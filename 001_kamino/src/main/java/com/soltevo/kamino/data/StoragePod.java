package com.soltevo.kamino.data;

import java.io.Serializable;

/**
 * A vCenter datastore cluster (storage pod): its name, managed object reference and the type of
 * datastores it holds (FREE when it holds none yet).
 */
public class StoragePod implements Serializable {

    /**
     * There is no equals or hashCode, so two pods with the same moref are distinct in a set.
     */
    private static final long serialVersionUID = -1736390915424187621L;

    private String name;
    private String moref;
    private DatastoreType datastoreType;

    /**
     * Leaves every field null. datastoreType is not defaulted to FREE.
     */
    public StoragePod() {
    }

    public StoragePod(String name, String moref, DatastoreType datastoreType) {
        this.name = name;
        this.moref = moref;
        this.datastoreType = datastoreType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMoref() {
        return moref;
    }

    public void setMoref(String moref) {
        this.moref = moref;
    }

    public DatastoreType getDatastoreType() {
        return datastoreType;
    }

    public void setDatastoreType(DatastoreType datastoreType) {
        this.datastoreType = datastoreType;
    }

    @Override
    public String toString() {
        return "StoragePod [name=" + name + ", moref=" + moref + ", datastoreType=" + datastoreType + "]";
    }
}
