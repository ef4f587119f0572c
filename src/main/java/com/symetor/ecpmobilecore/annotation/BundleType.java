/*
 * Conversion targets for injected extras and saved-state values.
 */
package com.symetor.ecpmobilecore.annotation;

public enum BundleType {
    STRING, INT, JSONOBJECT
}
