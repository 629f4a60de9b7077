// Stand-in for the host's configuration parameters: they are read from Java system properties.
package jetbrains.charisma.main;

public class ConfigurationParameter {
    public static String getParameter(String name) {
        return System.getProperty(name);
    }

    public static String getParameter(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }
}
