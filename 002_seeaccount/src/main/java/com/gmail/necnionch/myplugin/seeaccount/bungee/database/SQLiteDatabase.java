/*
 * Keeps per-player connection history for a BungeeCord plugin in a local SQLite file, through one
 * JDBC connection held in conn. connect opens the file and creates three tables. Every other
 * method first checks isClosed and does nothing, or returns null, when no connection is open.
 * putHistory and putLastProtocol delete the matching rows and then insert fresh ones, so each key
 * keeps one row whose time is the latest write. The query methods read those rows back, convert
 * stored text to addresses or UUIDs, and log SQL errors instead of throwing them.
 */
package com.gmail.necnionch.myplugin.seeaccount.bungee.database;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.plugin.Plugin;

public class SQLiteDatabase implements DatabaseController {
    private Plugin plugin;
    /**
     * Null until connect succeeds and again after close; isClosed treats null as closed, and that
     * check guards every read and write.
     */
    private Connection conn;

    public SQLiteDatabase(Plugin plugin) {
        this.plugin = plugin;
        this.conn = null;
    }

    private Logger getLogger() {
        return this.plugin.getLogger();
    }

    /**
     * Must run before any read or write. It closes any earlier connection first, so only one is
     * held. If the driver is missing or the open fails, it logs and returns with conn still null,
     * so later calls do nothing.
     */
    public void connect(File databaseFile) {
        close();

        // SQLite JDBC Driver の存在確認
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            getLogger().severe("Class file not found: " + "org.sqlite.JDBC");
            return;
        }

        try {
            this.conn = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getPath());
        } catch (SQLException e) {
            getLogger().severe("Failed to initialize the SQLite database: " + e.getLocalizedMessage());
            return;
        }
        if (isClosed()) return;
        getLogger().info("Connected to SQLite database!");

        // Each entry is a table name with its column list, placed after CREATE TABLE IF NOT EXISTS
        // so reconnecting to an existing file keeps its rows. time holds epoch milliseconds from
        // System.currentTimeMillis.
        String[] tables = new String[]{
                "sa_p_ip_history (uuid ntext, time integer, ip ntext)",
                "sa_p_name_history (uuid ntext, time integer, name ntext)",
                "sa_p_last (uuid ntext, protocol ntext)"
        };
        try (Statement stmt = this.conn.createStatement()) {
            for (String name : tables) {
                stmt.executeUpdate("CREATE TABLE IF NOT EXISTS " + name);
            }
        } catch (SQLException e) {
            // Only logged; the connection stays open, so a query against a table that was not
            // created fails later and is logged by that method.
            getLogger().severe("An error occurred while initializing the table in SQLite.");
        }
    }

    @Override
    public void close() {
        if (!isClosed()) {
            try {
                this.conn.close();
            } catch (SQLException e) {
                getLogger().warning("Unable to close SQLite database: " + e.getLocalizedMessage());
            }
            // Cleared even when close threw, so isClosed reports closed afterwards and connect can
            // open a new connection.
            this.conn = null;
        }
    }

    @Override
    public boolean isClosed() {
        try {
            return this.conn == null || this.conn.isClosed();
        } catch (SQLException e) {
            // An error while checking the state counts as closed, so callers skip the database
            // instead of using a connection in an unknown state.
            return true;
        }
    }

    @Override
    public void putHistory(UUID uuid, InetAddress addr, String name) {
        if (isClosed()) return;

        try {
            // Deleting the earlier row for this player and address before the insert keeps one row
            // per pair and moves its time to now. Example: logins from A at t1, B at t2 and A at
            // t3 leave B@t2 and A@t3, so getIpHistory returns A, then B.
            try (PreparedStatement prep = this.conn.prepareStatement("DELETE FROM sa_p_ip_history WHERE uuid=? AND ip=?")) {
                prep.setString(1, uuid.toString());
                prep.setString(2, addr.getHostAddress());
                prep.executeUpdate();
            }
            // The address is stored as getHostAddress text, the same form that
            // getUUIDsByAddress(InetAddress) searches on.
            try (PreparedStatement prep = this.conn.prepareStatement("INSERT INTO sa_p_ip_history VALUES (?, ?, ?)")) {
                prep.setString(1, uuid.toString());
                prep.setLong(2, System.currentTimeMillis());
                prep.setString(3, addr.getHostAddress());
                prep.executeUpdate();
            }

            // Names match case-insensitively through UPPER, so logging in as Steve after STEVE
            // replaces the old row and keeps the newest spelling.
            try (PreparedStatement prep = this.conn.prepareStatement("DELETE FROM sa_p_name_history WHERE uuid=? AND UPPER(name)=UPPER(?)")) {
                prep.setString(1, uuid.toString());
                prep.setString(2, name);
                prep.executeUpdate();
            }
            try (PreparedStatement prep = this.conn.prepareStatement("INSERT INTO sa_p_name_history VALUES (?, ?, ?)")) {
                prep.setString(1, uuid.toString());
                prep.setLong(2, System.currentTimeMillis());
                prep.setString(3, name);
                prep.executeUpdate();
            }

        } catch (SQLException e) {
            // Under JDBC's default auto-commit each statement stands on its own, so rows written
            // before an error stay in place and the error is only logged.
            getLogger().warning("Cannot put data(History): " + e.getLocalizedMessage());
        }
    }

    @Override
    public InetAddress[] getIpHistory(UUID uuid) {
        // Null here means no connection. An empty array means connected but with no rows or a
        // failed query, so callers can tell the two apart.
        if (isClosed()) return null;

        List<InetAddress> list = new ArrayList<>();
        try (PreparedStatement prep = this.conn.prepareStatement("SELECT ip FROM sa_p_ip_history WHERE uuid=? ORDER BY time DESC")) {
            prep.setString(1, uuid.toString());

            ResultSet rs = prep.executeQuery();
            while (rs.next()) {
                try {
                    // getByName parses the stored literal address text. Rows it cannot parse are
                    // skipped, so the array can be shorter than the row count.
                    list.add(InetAddress.getByName(rs.getString("ip")));
                } catch (UnknownHostException ignored) {}
            }
        } catch (SQLException e) {
            getLogger().warning("Cannot get data(IpHistory): " + e.getLocalizedMessage());
        }

        return list.toArray(new InetAddress[0]);
    }

    @Override
    public String[] getNameHistory(UUID uuid) {
        if (isClosed()) return null;

        List<String> list = new ArrayList<>();
        // Newest first; returns the same rows in the same order as getNamesByUUID.
        try (PreparedStatement prep = this.conn.prepareStatement("SELECT name FROM sa_p_name_history WHERE uuid=? ORDER BY time DESC")) {
            prep.setString(1, uuid.toString());

            ResultSet rs = prep.executeQuery();
            while (rs.next()) {
                list.add(rs.getString("name"));
            }
        } catch (SQLException e) {
            getLogger().warning("Cannot get data(NameHistory): " + e.getLocalizedMessage());
        }

        return list.toArray(new String[0]);
    }

    @Override
    public void putLastProtocol(UUID uuid, int protocol) {
        if (isClosed()) return;

        try {
            // Delete-then-insert keeps at most one row per player, and each call replaces it.
            try (PreparedStatement prep = this.conn.prepareStatement("DELETE FROM sa_p_last WHERE uuid=?")) {
                prep.setString(1, uuid.toString());
                prep.executeUpdate();
            }
            try (PreparedStatement prep = this.conn.prepareStatement("INSERT INTO sa_p_last VALUES (?, ?)")) {
                prep.setString(1, uuid.toString());
                prep.setInt(2, protocol);
                prep.executeUpdate();
            }
        } catch (SQLException e) {
            getLogger().warning("Cannot put data(LastProtocol): " + e.getLocalizedMessage());
        }
    }

    @Override
    public Integer getLastProtocol(UUID uuid) {
        if (isClosed()) return null;

        try (PreparedStatement prep = this.conn.prepareStatement("SELECT protocol FROM sa_p_last WHERE uuid=?")) {
            prep.setString(1, uuid.toString());
            ResultSet rs = prep.executeQuery();
            // Only the first row is read. With no row the method falls through to null, which is
            // distinct from any stored protocol number.
            if (rs.next()) {
                return rs.getInt("protocol");
            }
        } catch (SQLException e) {
            getLogger().warning("Cannot get data(LastProtocol): " + e.getLocalizedMessage());
        }
        return null;
    }

    @Override
    public Long getLastLogin(UUID uuid) {
        if (isClosed()) return null;
        // The newest time in the IP history stands as the last login, because putHistory refreshes
        // that time on every call. A player with no rows yields null.
        try (PreparedStatement prep = this.conn.prepareStatement("SELECT time FROM sa_p_ip_history WHERE uuid=? ORDER BY time DESC")) {
            prep.setString(1, uuid.toString());
            ResultSet rs = prep.executeQuery();
            if (rs.next()) {
                return rs.getLong("time");
            }
        } catch (SQLException e) {
            getLogger().warning("Cannot get data(LastLogin): " + e.getLocalizedMessage());
        }
        return null;
    }

    @Override
    public UUID[] getUUIDsByName(String name) {
        if (isClosed()) return null;

        List<UUID> list = new ArrayList<>();
        // Case-insensitive match, newest first. A uuid value that UUID.fromString rejects is
        // skipped rather than failing the whole lookup.
        try (PreparedStatement prep = this.conn.prepareStatement("SELECT uuid FROM sa_p_name_history WHERE UPPER(name)=UPPER(?) ORDER BY TIME DESC")) {
            prep.setString(1, name);

            ResultSet rs = prep.executeQuery();
            while (rs.next()) {
                try {
                    list.add(UUID.fromString(rs.getString("uuid")));
                } catch (IllegalArgumentException ignored) {}
            }
        } catch (SQLException e) {
            getLogger().warning("Cannot get data(UUIDsByName): " + e.getLocalizedMessage());
        }

        return list.toArray(new UUID[0]);
    }

    @Override
    public String[] getNamesByUUID(UUID uuid) {
        if (isClosed()) return null;

        List<String> list = new ArrayList<>();
        // Only rows written by putHistory exist here, so the result lists each name once per
        // case-insensitive spelling, newest first.
        try (PreparedStatement prep = this.conn.prepareStatement("SELECT name FROM sa_p_name_history WHERE uuid=? ORDER BY TIME DESC")) {
            prep.setString(1, uuid.toString());

            ResultSet rs = prep.executeQuery();
            while (rs.next()) {
                list.add(rs.getString("name"));
            }
        } catch (SQLException e) {
            getLogger().warning("Cannot get data(NamesByUUID): " + e.getLocalizedMessage());
        }

        return list.toArray(new String[0]);
    }

    @Override
    public UUID[] getUUIDsByAddress(InetAddress addr) {
        if (isClosed()) return null;

        List<UUID> list = new ArrayList<>();
        // Oldest first, unlike the name and history lists. Since putHistory refreshes a pair's
        // time on each login, the first UUID is the one whose latest login from this address is
        // the oldest.
        try (PreparedStatement prep = this.conn.prepareStatement("SELECT uuid FROM sa_p_ip_history WHERE ip=? ORDER BY TIME ASC")) {
            prep.setString(1, addr.getHostAddress());

            ResultSet rs = prep.executeQuery();
            while (rs.next()) {
                try {
                    list.add(UUID.fromString(rs.getString("uuid")));
                } catch (IllegalArgumentException ignored) {}
            }
        } catch (SQLException e) {
            getLogger().warning("Cannot get data(UUIDsByAddr): " + e.getLocalizedMessage());
        }

        return list.toArray(new UUID[0]);
    }

    @Override
    public UUID[] getUUIDsByAddress(String addr) {
        if (isClosed()) return null;

        List<UUID> list = new ArrayList<>();
        // Compared as exact text, so addr must match what getHostAddress produced when the row was
        // stored, for example 192.168.0.5. No parsing or normalising is done.
        try (PreparedStatement prep = this.conn.prepareStatement("SELECT uuid FROM sa_p_ip_history WHERE ip=? ORDER BY TIME ASC")) {
            prep.setString(1, addr);

            ResultSet rs = prep.executeQuery();
            while (rs.next()) {
                try {
                    list.add(UUID.fromString(rs.getString("uuid")));
                } catch (IllegalArgumentException ignored) {}
            }
        } catch (SQLException e) {
            getLogger().warning("Cannot get data(UUIDsByAddr): " + e.getLocalizedMessage());
        }

        return list.toArray(new UUID[0]);
    }
}
