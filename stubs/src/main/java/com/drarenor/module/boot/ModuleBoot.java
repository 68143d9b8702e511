// Stand-in for the platform class of this name: the starter only checks that it is present.
package com.drarenor.module.boot;

public class ModuleBoot {
}
