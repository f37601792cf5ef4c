// Stand-in for the Spigot API's YamlConfigurationOptions: the header written above the YAML.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private String header;

    public YamlConfigurationOptions header(String header) {
        this.header = header;
        return this;
    }

    public String header() { return header; }
}
