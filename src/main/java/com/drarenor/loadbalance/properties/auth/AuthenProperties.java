/*
 * Declares an empty class with no properties or methods.
 */
package com.drarenor.loadbalance.properties.auth;

public class AuthenProperties {
}
