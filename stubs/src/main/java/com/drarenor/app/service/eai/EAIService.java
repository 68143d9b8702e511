// Stand-in for the platform class of this name: the starter only checks that it is present and scans the classes that implement it.
package com.drarenor.app.service.eai;

public interface EAIService {
}
