/*
 * Shared harness for the guild tests: each test starts a server in a fresh JUnit temp directory
 * and loads the plugin from the test class loader. Scripted lines such as "join", "cmd" and
 * "place" are fed to the server in order. Helpers read the collected output per player, look up
 * the plugin, players, guilds and world locations, and build common setups. Setup helpers clear
 * the output when done, so assertions see only the lines produced afterwards.
 */
package de.branotor.progressionguild;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.branotor.progressionguild.guild.GuildData;

import java.io.File;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Startet den Stand-in-Server mit dem Plugin vom Test-Classpath; Schritte wie Konsolenzeilen. */
abstract class ServerTestBase {

    /**
     * JUnit creates a new directory per test; the plugin's files live under
     * plugins/ProgressionGuild inside it.
     */
    @TempDir File dir;
    Server server;

    @BeforeEach
    void start() throws Exception {
        server = new Server(dir);
        server.start(getClass().getClassLoader());
    }

    @AfterEach
    void stop() { server.stop(); }

    /**
     * The same directory is reused, so files saved on stop are loaded again on start.
     */
    void restart() throws Exception {
        stop();
        start();
    }

    void run(String... lines) {
        for (String line : lines) server.run(line);
    }

    /** Was der Spieler seit dem letzten clear() bekommen hat */
    List<String> said(String name) {
        // Lines addressed to a player start with "[Name] ". The prefix is stripped, and lines for
        // anyone else, the console included, are dropped.
        String prefix = "[" + name + "] ";
        return server.getOutput().stream().filter(l -> l.startsWith(prefix))
            .map(l -> l.substring(prefix.length())).toList();
    }

    void assertSaid(String name, String message) {
        // The supplier builds the failure text only when the check fails and lists everything the
        // player did get.
        assertTrue(said(name).contains(message), () -> name + " bekam nicht \"" + message + "\": " + said(name));
    }

    void assertNotSaid(String name, String message) {
        assertFalse(said(name).contains(message), () -> name + " bekam \"" + message + "\"");
    }

    /**
     * Joins the whole output, so the text may appear inside any line, including lines with no
     * player prefix.
     */
    void assertOutput(String part) {
        assertTrue(String.join("\n", server.getOutput()).contains(part), () -> "fehlt: " + part);
    }

    void clear() { server.getOutput().clear(); }

    Main plugin() { return Main.getInstance(); }

    Player player(String name) { return Bukkit.getPlayer(name); }

    /**
     * Gives null for an unknown name, which the disband tests use with assertNull.
     */
    GuildData guild(String name) { return plugin().guildManager().getGuildByName(name).orElse(null); }

    Location at(int x, int y, int z) { return new Location(Bukkit.getWorld("world"), x, y, z); }

    /** Carl (Admin) setzt Anker auf Lodestones bei x = 10, 20, ... */
    void anchors(int count) {
        run("join Carl", "op Carl");
        // Anchors go on lodestones at x = 10, 20, … up to count of them, so count 2 gives 10 and
        // 20. Carl stands centred on the block above each lodestone before setanchor.
        for (int x = 10; x < 10 + 10 * count; x += 10)
            run("setblock " + x + " 64 10 lodestone", "tp Carl " + x + ".5 65 10.5", "cmd Carl pguild admin setanchor");
        clear();
    }

    /** Alice gründet Ritter, Bob tritt bei */
    void ritterWithBob() {
        // Alice ends up leader of Ritter and Bob a plain member.
        run("join Alice", "join Bob", "cmd Alice pguild create Ritter", "cmd Alice pguild invite Bob",
            "cmd Bob pguild accept");
        clear();
    }
}
