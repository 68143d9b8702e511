// Stand-in for the platform class of this name: the starter only checks that it is present.
package com.drarenor.simplified.boot;

public class SimplifiedBoot {
}
