/*
 * Starts a Spring Boot application from this class, with auto-configuration and component scanning
 * rooted at this package.
 */
package store.shimo.mocache;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ReachCacheSpringBootStarterApplication {

	public static void main(String[] args) {
		SpringApplication.run(ReachCacheSpringBootStarterApplication.class, args);
	}

}
