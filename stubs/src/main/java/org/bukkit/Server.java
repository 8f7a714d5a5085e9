// Stand-in für einen Paper-Server: eine Welt, Spieler und ein Plugin, gesteuert über Konsolenzeilen.
// Jede Zeile ist ein Tick, "wait" lässt mehr Zeit vergehen; so wiederholen sich Läufe und Tests genau.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import de.branotor.progressionapi.economy.CoinEconomy;
import de.branotor.progressionapi.economy.EconomyServices;
import de.branotor.progressionapi.npc.NpcServices;
import de.branotor.progressionapi.npc.WorldNpcs;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private final File folder;
    /** Name je UUID jedes Spielers, der je beigetreten ist (wie der usercache eines echten Servers) */
    private final File userCacheFile;
    private final YamlConfiguration userCache;
    private final World world = new World("world");
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<UUID, Player> known  = new LinkedHashMap<>();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final List<String> output = new ArrayList<>();
    private final CommandSender console = message -> print("[Konsole] " + message);
    private JavaPlugin plugin;

    public Server(File folder) {
        this.folder = folder;
        this.userCacheFile = new File(folder, "usercache.yml");
        this.userCache = YamlConfiguration.loadConfiguration(userCacheFile);
        Bukkit.setServer(this);
    }

    /** java -jar paper-standin.jar Plugin.jar — der aktuelle Ordner ist der Server-Ordner */
    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        Server server = new Server(new File("."));
        server.start(new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() },
                                        Server.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) server.run(line);
        server.stop();
    }

    /** Meldet Economy und NPCs an (als wären die Plugins installiert) und aktiviert das Plugin */
    public void start(ClassLoader loader) throws Exception {
        EconomyServices.register(new CoinEconomy());
        NpcServices.register(new WorldNpcs(new File(folder, "plugins/ProgressionNPCWork/npcs.yml")));
        plugin = JavaPlugin.load(loader);
        plugin.onEnable();
    }

    public void stop() { plugin.onDisable(); }

    // ── Was Plugins vom Server brauchen ──────────────────────────────────────

    public File getFolder()                  { return folder; }
    public PluginManager getPluginManager()  { return pluginManager; }
    public BukkitScheduler getScheduler()    { return scheduler; }
    public Collection<Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    public Player getPlayer(UUID uuid)       { return online.get(uuid); }
    public World getWorld(String name)       { return world.getName().equals(name) ? world : null; }

    /**
     * Finds only a full name, ignoring case; Bukkit's getPlayer(String) also falls back to an
     * online player whose name starts with the given text.
     */
    public Player getPlayer(String name) {
        return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player player = known.get(uuid);
        return player != null ? player : () -> userCache.getString(uuid.toString());
    }

    /** Führt einen Befehl (ohne "/") für sender aus */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" +");
        // Looks up only the lowercased name listed in plugin.yml; aliases and the plugin:command
        // form that Bukkit accepts are not known here.
        PluginCommand command = plugin.getCommand(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unbekannter Befehl: /" + parts[0]);
            return false;
        }
        // There is no permission check from plugin.yml and no usage message when the executor
        // returns false, both of which Bukkit's PluginCommand does.
        return command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    // ── Konsole ──────────────────────────────────────────────────────────────

    /** Gibt eine Zeile aus, ohne §-Farbcodes, und merkt sie sich */
    public void print(String line) {
        line = line.replaceAll("§.", "");
        output.add(line);
        System.out.println(line);
    }

    public List<String> getOutput() { return output; }

    /** Text einer Komponente, jeder Klick-Befehl in {} hinter seinem Text */
    public static String plain(Component component) {
        StringBuilder text = new StringBuilder(component instanceof TextComponent t ? t.content() : "");
        if (component.clickEvent() != null) {
            int end = text.length();
            while (end > 0 && text.charAt(end - 1) == '\n') end--;
            text.insert(end, "{" + component.clickEvent().value() + "}");
        }
        component.children().forEach(child -> text.append(plain(child)));
        return text.toString();
    }

    /** Eine Konsolenzeile, danach ein Tick */
    public void run(String line) {
        String[] a = line.trim().split(" +");
        try {
            switch (a[0]) {
                case "join"     -> join(a[1]);
                case "quit"     -> quit(player(a[1]));
                case "op"       -> player(a[1]).setOp(true);
                case "cmd"      -> player(a[1]).performCommand(rest(line, 2));
                case "chat"     -> chat(player(a[1]), rest(line, 2));
                case "tab"      -> tab(player(a[1]), rest(line, 2));
                case "console"  -> dispatch(console, rest(line, 1));
                case "tp"       -> player(a[1]).teleport(location(a, 2));
                case "setblock" -> location(a, 1).getBlock().setType(Material.valueOf(a[4].toUpperCase()));
                case "place"    -> place(player(a[1]), Integer.parseInt(a[2]), location(a, 3).getBlock());
                case "break"    -> breakBlock(player(a[1]), location(a, 2).getBlock());
                case "click"    -> click(player(a[1]), Integer.parseInt(a[2]));
                case "summon"   -> summon(location(a, 1), a.length > 4 ? a[4] : null);
                case "give"     -> give(player(a[1]), a);
                case "inv"      -> inventory(player(a[1]));
                case "wait"     -> { for (int i = 0; i < 20 * Integer.parseInt(a[1]); i++) scheduler.tick(); }
                case ""         -> {}
                default         -> print("Unbekannte Zeile: " + line);
            }
        } catch (RuntimeException e) {
            print("Fehler in \"" + line.trim() + "\": " + e);
        }
        scheduler.tick();
    }

    private Player player(String name) {
        Player player = getPlayer(name);
        if (player == null) throw new IllegalArgumentException(name + " ist nicht online");
        return player;
    }

    /** Alles nach den ersten n Wörtern */
    private static String rest(String line, int n) {
        return line.stripLeading().split(" +", n + 1)[n];
    }

    private Location location(String[] a, int from) {
        return new Location(world, Double.parseDouble(a[from]), Double.parseDouble(a[from + 1]),
                            Double.parseDouble(a[from + 2]));
    }

    private void join(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // No join event is called here, unlike a real server, where PlayerJoinEvent reaches the
        // listeners.
        online.put(uuid, known.computeIfAbsent(uuid, u -> new Player(u, name, new Location(world, 0.5, 64, 0.5))));
        userCache.set(uuid.toString(), name);
        try {
            userCache.save(userCacheFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        print(name + " hat den Server betreten.");
    }

    private void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(player.getUniqueId());
        print(player.getName() + " hat den Server verlassen.");
    }

    private void chat(Player player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
        pluginManager.callEvent(event);
        // Every online player gets the original text; any message, format or recipients a handler
        // sets on the event are not read back, unlike Bukkit.
        if (!event.isCancelled()) online.values().forEach(p -> p.sendMessage("<" + player.getName() + "> " + message));
    }

    private void tab(Player player, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = plugin.getCommand(parts[0].toLowerCase());
        // A command without a tab completer throws here, and run reports it as an error. Bukkit
        // falls back to the executor if it completes tabs, else to online player names.
        List<String> completions = command.getTabCompleter()
            .onTabComplete(player, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        print("[" + player.getName() + "] Tab: " + String.join(", ", completions));
    }

    /** Das Item im Platz wird gesetzt; bricht ein Handler ab, bleibt der alte Block und das Item */
    private void place(Player player, int slot, Block block) {
        ItemStack item = player.getInventory().getItem(slot);
        if (item == null) throw new IllegalArgumentException("Platz " + slot + " ist leer");
        Material before = block.getType();
        block.setType(item.getType());
        BlockPlaceEvent event = new BlockPlaceEvent(player, block, item);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            block.setType(before);
        } else {
            item.setAmount(item.getAmount() - 1);
            if (item.getAmount() == 0) player.getInventory().setItem(slot, null);
        }
    }

    private void breakBlock(Player player, Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        pluginManager.callEvent(event);
        // Only sets air: no items drop, unlike a real block break.
        if (!event.isCancelled()) block.setType(Material.AIR);
    }

    private void click(Player player, int entityId) {
        Entity entity = world.getEntity(entityId);
        if (entity == null) throw new IllegalArgumentException("kein Entity " + entityId);
        pluginManager.callEvent(new PlayerInteractEntityEvent(player, entity, EquipmentSlot.HAND));
    }

    private void summon(Location loc, String key) {
        Entity entity = world.spawnEntity(loc, "Entity");
        if (key == null) return;
        String[] k = key.split(":");
        entity.getPersistentDataContainer().set(new NamespacedKey(k[0], k[1]), PersistentDataType.BYTE, (byte) 1);
    }

    /** give NAME coins VALUE [COUNT] — Münzen aus der Economy */
    private void give(Player player, String[] a) {
        if (!a[2].equals("coins")) throw new IllegalArgumentException("nur \"coins\" kann gegeben werden");
        ItemStack coin = EconomyServices.get().flatMap(eco -> eco.mintCoinForDrop(Integer.parseInt(a[3])))
            .orElseThrow(() -> new IllegalStateException("keine Münze geprägt"));
        if (a.length > 4) coin.setAmount(Integer.parseInt(a[4]));
        player.getInventory().addItem(coin);
    }

    private void inventory(Player player) {
        for (int i = 0; i < player.getInventory().getSize(); i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (item != null) print("[" + player.getName() + "] Platz " + i + ": " + item);
        }
    }
}
