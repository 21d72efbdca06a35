/*
 * A two-valued outcome, SUCCESS or FAIL, that carries no detail about why a failure happened.
 */
package com.evvilio.vehicletracker.utils;

/**
 * Type that's either a success or a failure.
 */
public enum Result {
    SUCCESS, FAIL
}
