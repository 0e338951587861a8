package app.core;

/**
 * Global application configuration values.
 */
public class AppConfig {

    /**
     * Environment label.
     */

    public static String environment = "Development";


}
