/*
 * Declares an empty class with no properties or methods.
 */
package com.drarenor.loadbalance.properties.multiple;

public class MultipleAPPProperties {
}
