/*
 * Spring component with no fields or methods, so it adds no behavior.
 */
package nl.allemex.pt.services;

import org.springframework.stereotype.Component;

@Component
public class CachingService {
}
