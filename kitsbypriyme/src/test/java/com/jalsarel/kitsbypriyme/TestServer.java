package com.jalsarel.kitsbypriyme;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import standin.StandInServer;

/**
 * The stand-in server with the plug-in from the test classpath, its data in a temporary folder.
 * A test drives it with the console lines of the README and reads what they print.
 */
final class TestServer {
    private final Path folder;
    private StandInServer server;

    TestServer(Path folder) {
        this.folder = folder;
    }

    /** Started with the shipped config.yml, update checks off. */
    static TestServer started(Path folder, Object... config) throws Exception {
        return new TestServer(folder).config("updates.enabled", false).config(config).start();
    }

    /** Edits config.yml as an owner would, starting from the shipped one when there is none yet. */
    TestServer config(Object... pathsAndValues) throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        if (Files.exists(data("config.yml"))) yaml = yaml("config.yml");
        else try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) { yaml.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
        for (int i = 0; i < pathsAndValues.length; i += 2) yaml.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        yaml.save(data("config.yml").toFile());
        return this;
    }

    TestServer start() throws Exception {
        server = new StandInServer(folder.toFile(), System.out);
        server.load(getClass().getClassLoader());
        return this;
    }

    String run(String... lines) throws Exception { return server.run(lines); }

    /** Disables the plug-in, as the console's stop does; a stopped server stays stopped. */
    void stop() throws Exception {
        if (server != null) server.stop();
        server = null;
    }

    TestServer restart() throws Exception {
        stop();
        return start();
    }

    Path data(String name) { return folder.resolve("plugins/KitsByJalsarel/" + name); }

    YamlConfiguration yaml(String name) { return YamlConfiguration.loadConfiguration(data(name).toFile()); }
}
