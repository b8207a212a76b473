/*
 * Stand-in for Fabric's kit type (Fabric is not served): a kit that Fabric.with starts.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
