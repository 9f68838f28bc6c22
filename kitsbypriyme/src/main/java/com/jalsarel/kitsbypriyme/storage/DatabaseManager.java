package com.jalsarel.kitsbypriyme.storage;

import com.jalsarel.kitsbypriyme.config.PluginConfig;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The MariaDB pool that holds cooldowns when database.enabled is set. Enabled only while its pool
 * is open; a database that can't be reached leaves it disabled, so cooldowns stay in the file.
 */
public final class DatabaseManager {
    private final JavaPlugin plugin;
    private HikariDataSource dataSource;

    public DatabaseManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void load(PluginConfig config) {
        close();
        if (!config.databaseEnabled()) return;
        HikariConfig hikari = new HikariConfig();
        // Named so the driver is loaded from the plugin's own class loader.
        hikari.setDriverClassName("org.mariadb.jdbc.Driver");
        hikari.setJdbcUrl("jdbc:mariadb://" + config.databaseHost() + ":" + config.databasePort() + "/" + config.databaseName());
        hikari.setUsername(config.databaseUsername());
        hikari.setPassword(config.databasePassword());
        hikari.setMaximumPoolSize(config.databasePoolSize());
        try {
            dataSource = new HikariDataSource(hikari);
            try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS kit_cooldowns (uuid VARCHAR(36) NOT NULL, kit_id VARCHAR(64) NOT NULL, "
                        + "expires_at BIGINT NOT NULL, PRIMARY KEY (uuid, kit_id))");
            }
        } catch (SQLException | RuntimeException exception) {
            plugin.getLogger().warning("Could not connect to the database, keeping cooldowns in cooldowns.yml: " + exception.getMessage());
            close();
        }
    }

    public boolean isEnabled() { return dataSource != null && !dataSource.isClosed(); }

    public Connection getConnection() throws SQLException { return dataSource.getConnection(); }

    public void close() {
        if (dataSource != null) dataSource.close();
        dataSource = null;
    }
}
