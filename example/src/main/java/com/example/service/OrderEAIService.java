/*
 * Implements EAIService and adds no members of its own.
 */
package com.example.service;

import com.drarenor.app.service.eai.EAIService;

public class OrderEAIService implements EAIService {
}
