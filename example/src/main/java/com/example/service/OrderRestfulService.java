/*
 * Implements DWRestfulService and adds no members of its own.
 */
package com.example.service;

import com.drarenor.app.service.restful.DWRestfulService;

public class OrderRestfulService implements DWRestfulService {
}
