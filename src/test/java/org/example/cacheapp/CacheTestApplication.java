package org.example.cacheapp;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * An application outside the starter's package, which gets the cache aspect from the starter's
 * auto-configuration alone.
 */
@SpringBootApplication
public class CacheTestApplication {

}
