/*
 * Declares an empty class with no fields or methods.
 */
package com.drarenor.loadbalance.esp;

public class ServiceMetadataListener {
}
