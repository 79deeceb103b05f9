// Stand-in for a Spigot server with Vault and an economy plug-in: it loads the plug-in from its jar (or classes
// folder) and carries out typed lines on the server thread. Start: java -jar spigot-stubs.jar PLUGIN_JAR
package stubs;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Each action (enabling, joining, clicking, closing, a command, printing an inventory, disabling)
 * goes through sync, which submits it through the scheduler's callSyncMethod and blocks on the
 * future, so every step finishes before the caller goes on. load must come first, since sync and
 * command both use the loaded plugin. join deposits the balance before the player is added and
 * places them at an x equal to the number already online. main reads stdin lines, dispatches on
 * the first word, runs any other line as a console command, and answers a RuntimeException with a
 * usage line; stop disables the plug-in, then shuts the scheduler down.
 */
public class ServerRunner {
    public final Server server = new Server();
    public final MemoryEconomy economy = new MemoryEconomy();
    private JavaPlugin plugin;

    public ServerRunner(boolean withEconomy) {
        if (withEconomy) server.getServicesManager().register(Economy.class, economy);
    }

    /** Loads the plug-in named by the plugin.yml of a jar or classes folder and enables it. */
    public JavaPlugin load(Path jarOrClasses, Path pluginsFolder) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{jarOrClasses.toUri().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(server, description, pluginsFolder.resolve((String) description.get("name")).toFile());
        sync(() -> plugin.setEnabled(true));
        return plugin;
    }

    public Player join(String name, double balance) throws Exception {
        Player player = new Player(name, new Location(server.players.size(), 64, 0));
        economy.depositPlayer(player, balance);
        sync(() -> {
            server.players.add(player);
            server.getPluginManager().callEvent(new PlayerJoinEvent(player));
        });
        return player;
    }

    /** The player clicks a raw slot of the window they have open. */
    public void click(Player player, int slot) throws Exception {
        sync(() -> {
            if (player.getOpenInventory() == null) System.out.println("[" + player.getName() + "] Kein Fenster offen.");
            else server.getPluginManager().callEvent(new InventoryClickEvent(player.getOpenInventory(), player, slot));
        });
    }

    /** The player closes the window they have open, as with Escape. */
    public void close(Player player) throws Exception { sync(player::closeInventory); }

    /** Runs a command line, without its slash, for a player or the console. */
    public void command(CommandSender sender, String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        Command command = plugin.getCommand(words[0]);
        sync(() -> {
            if (command == null || !plugin.isEnabled()) sender.sendMessage("Unbekannter Befehl: " + words[0]);
            else command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        });
    }

    public void stop() throws Exception {
        sync(() -> server.getPluginManager().disablePlugin(plugin));
        server.getScheduler().shutdown();
    }

    private void sync(Runnable task) throws Exception { server.getScheduler().callSyncMethod(plugin, Executors.callable(task)).get(); }

    private Player player(String name) {
        return server.players.stream().filter(p -> p.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Spieler " + name + " ist nicht online."));
    }

    private void printInventory(Player player) {
        System.out.println(player.getName() + ": Kontostand " + economy.getBalance(player));
        for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
            if (player.getInventory().getItem(slot) != null) System.out.println("  Slot " + slot + ": " + player.getInventory().getItem(slot));
        }
        for (ItemStack dropped : server.world.drops.getOrDefault(player.getLocation(), List.of())) {
            System.out.println("  Am Boden: " + dropped);
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        ServerRunner runner = new ServerRunner(true);
        runner.load(Path.of(args[0]), Path.of("plugins"));
        CommandSender console = message -> System.out.println(ChatColor.stripColor(message));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String[] words = line.trim().split("\\s+", 3);
            try {
                switch (words[0]) {
                    case "": break;
                    case "join": runner.join(words[1], Double.parseDouble(words[2])); break;
                    case "click": runner.click(runner.player(words[1]), Integer.parseInt(words[2])); break;
                    case "close": runner.close(runner.player(words[1])); break;
                    case "cmd": runner.command(runner.player(words[1]), words[2]); break;
                    case "inv": Player player = runner.player(words[1]); runner.sync(() -> runner.printInventory(player)); break;
                    default: runner.command(console, line);
                }
            } catch (RuntimeException e) {
                System.out.println("Eingabe nicht verstanden (" + e.getMessage() + "): join NAME BETRAG | click NAME SLOT | close NAME | cmd NAME BEFEHL | inv NAME | stop");
            }
        }
        runner.stop();
    }
}
