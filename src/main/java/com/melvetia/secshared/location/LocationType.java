package com.melvetia.secshared.location;

/**
 * Kind of place where certificates and keys are found.
 */
public enum LocationType {
    FILE,
    KEYSTORE
}
