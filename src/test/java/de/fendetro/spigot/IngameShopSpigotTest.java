/*
 * Loads the plug-in from target/classes into the server runner and runs it against the shop's
 * local HTTP server, then checks the windows, chat lines, balances, items and order statuses that
 * follow. Tests that need the shop call start, which writes config.yml with the shop's port, key,
 * URL path and check interval before loading; they then queue orders and join players through the
 * runner. Results show up after a delay, so checks wait through await instead of asserting at
 * once. JUnit makes a new instance for each test, so each test gets its own shop, plugins folder
 * and runner, and stop tears down the runner and HTTP server afterwards.
 */
package de.fendetro.spigot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.ServerRunner;
import stubs.WordPressShop;

/** The plug-in loaded from its classes folder as the server runner loads it, against the shop stand-in. */
class IngameShopSpigotTest {
    /**
     * The path is relative to the working directory, so the plug-in must be compiled into the
     * project's target folder before these tests run.
     */
    private static final Path CLASSES = Path.of("target/classes");
    /**
     * The key the shop is built with; wrongApiKeyIsRefusedAndOpensNoWindow configures a different
     * one to get a 401.
     */
    private static final String KEY = "test-key";
    /**
     * The object form of an order response, with an items array holding one diamond; other tests
     * also pass a bare array.
     */
    private static final String DIAMONDS = "{\"items\":[{\"id\":\"diamond\",\"amount\":1}]}";

    /**
     * JUnit supplies an empty folder for each test and deletes it afterwards, so a config.yml from
     * one test never reaches another.
     */
    @TempDir
    Path plugins;
    private final WordPressShop shop = new WordPressShop(KEY);
    private HttpServer http;
    private ServerRunner runner;

    // ─── Helpers ─────────────────────────────────────────────────────────────

    private void start(String apiKey, String urlPath, int checkInterval) throws Exception {
        http = shop.start(0);
        Path folder = Files.createDirectories(plugins.resolve("IngameShopSpigot"));
        Files.writeString(folder.resolve("config.yml"), "wordpress-url: http://127.0.0.1:" + http.getAddress().getPort()
                + urlPath + "\napi-key: " + apiKey + "\ncheck-interval: " + checkInterval + "\n");
        // A runner built with true yields an enabled plug-in, while false does not, as
        // enableNeedsEconomyThenWritesDefaultConfig checks.
        runner = new ServerRunner(true);
        runner.load(CLASSES, plugins);
    }

    private JsonObject order(String player, String server, String title, String response) {
        JsonObject order = new JsonObject();
        order.addProperty("player", player);
        order.addProperty("server", server);
        order.addProperty("item_title", title);
        // Every order costs 30, so a buyer who starts with 100 is left with 70.
        order.addProperty("price", 30);
        order.addProperty("response", response);
        // The returned object is changed afterwards in ordersListsHistoryNewestFirst to give each
        // order a status.
        return shop.add(order);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The check runs up to 100 times, 50 ms apart, which is about five seconds. The final
        // assert passes on a late success and fails with the condition still false.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    private static boolean told(Player player, String text) {
        // Colour codes are stripped first, and the text may appear anywhere in any message the
        // player has received.
        return player.messages.stream().anyMatch(m -> ChatColor.stripColor(m).contains(text));
    }

    private static List<String> stacks(Player player) {
        List<String> stacks = new ArrayList<>();
        // Covers the 36 slots of a player's inventory in slot order and skips empty ones, so the
        // list reads like the stacks from first to last.
        for (int slot = 0; slot < 36; slot++) {
            if (player.getInventory().getItem(slot) != null) stacks.add(player.getInventory().getItem(slot).toString());
        }
        return stacks;
    }

    @AfterEach
    void stop() throws Exception {
        // The null checks cover tests that failed early or never called start; stop(0) closes the
        // HTTP server without waiting for open exchanges.
        if (runner != null) runner.stop();
        if (http != null) http.stop(0);
    }

    // ─── Jobs ────────────────────────────────────────────────────────────────

    @Test
    void enableNeedsEconomyThenWritesDefaultConfig() throws Exception {
        runner = new ServerRunner(false);
        assertFalse(runner.load(CLASSES, plugins).isEnabled());
        runner.stop();

        runner = new ServerRunner(true);
        assertTrue(runner.load(CLASSES, plugins).isEnabled());
        // No config.yml was written beforehand in this test, so the file and its check-interval of
        // 10 must come from the plug-in's default.
        assertTrue(Files.readString(plugins.resolve("IngameShopSpigot/config.yml")).contains("check-interval: 10"));
        List<String> console = new ArrayList<>();
        runner.command(console::add, "orders");
        // The console is refused with a single line, collected here through console::add.
        assertEquals(List.of("Nur für Spieler verfügbar."), console);
    }

    @Test
    void pollOffersOrderForThisServerOnlyAndOneAtATime() throws Exception {
        start(KEY, "", 1);
        Player alice = runner.join("alice", 100);
        Player bob = runner.join("bob", 100);
        // Waits for two shop requests while no order exists yet, so the orders below can only be
        // found by later polls.
        await(() -> shop.log.size() == 2);
        order("bob", "creative", "Gold", DIAMONDS);
        order("alice", "Survival", "Diamant", DIAMONDS);
        // Only the survival orders should reach a window, matched whatever their letter case, as
        // with alice's Survival; bob's creative order is skipped, so his window shows Smaragd.
        order("bob", "survival", "Smaragd", DIAMONDS);
        await(() -> alice.getOpenInventory() != null && bob.getOpenInventory() != null);
        assertTrue(bob.getOpenInventory().getItem(13).getItemMeta().getDisplayName().contains("Smaragd"));

        Inventory window = alice.getOpenInventory();
        assertEquals("Kauf bestätigen?", ChatColor.stripColor(window.getTitle()));
        // Slot 13 shows the first ordered item's material, a diamond here and a chest for an empty
        // list in joinOffersQueuedOrderBeforeAnyPoll; its name holds the title and the second lore
        // line the price.
        assertEquals(Material.DIAMOND, window.getItem(13).getType());
        assertTrue(window.getItem(13).getItemMeta().getDisplayName().contains("Diamant"));
        assertTrue(window.getItem(13).getItemMeta().getLore().get(1).contains("30.0 Coins"));
        assertEquals(Material.LIME_WOOL, window.getItem(11).getType());
        assertEquals(Material.RED_WOOL, window.getItem(15).getType());

        int seen = shop.log.size();
        Thread.sleep(2200);
        List<String> later = shop.log.subList(seen, shop.log.size());
        // Over the 2200 ms after the windows open, the log must show no further pending_orders
        // request, so no poll is expected while these offers are open.
        assertTrue(later.stream().noneMatch(line -> line.contains("pending_orders")));

        runner.close(alice); // Escape: the order is offered again
        await(() -> alice.getOpenInventory() != null);
    }

    @Test
    void joinOffersQueuedOrderBeforeAnyPoll() throws Exception {
        // A check interval of 1000 keeps any later poll out of this test's time span, so only the
        // join itself can open the window.
        start(KEY, "", 1000);
        order("alice", "survival", "Kiste", "[]");
        Thread.sleep(1500); // the first poll has passed with nobody online, the next is far off
        Player alice = runner.join("alice", 100);
        await(() -> alice.getOpenInventory() != null);
        assertEquals(Material.CHEST, alice.getOpenInventory().getItem(13).getType());
    }

    @Test
    void yesChargesGivesItemsAndCompletes() throws Exception {
        start(KEY, "", 1);
        order("alice", "survival", "Paket", "[{\"id\":\"diamond\",\"amount\":100},{\"id\":\"264\",\"amount\":1},"
                + "{\"id\":\"minecraft:oak_log\",\"amount\":2},{\"id\":\"unbekannt\",\"amount\":1},{\"id\":\"VIP_RANG\",\"amount\":1}]");
        order("bob", "survival", "Paket", DIAMONDS);
        order("carol", "survival", "Paket", DIAMONDS);
        order("dave", "survival", "Paket", "[{\"id\":\"unbekannt\",\"amount\":1}]");
        // Dave's order has only an unknown id, and erin's single item has no amount; both are
        // expected to end as cancelled with no charge.
        order("erin", "survival", "Paket", "{\"items\":[{\"id\":\"diamond\"}]}");
        Player alice = runner.join("alice", 100);
        Player poor = runner.join("bob", 10);
        Player full = runner.join("carol", 100);
        Player unknown = runner.join("dave", 100);
        Player noAmount = runner.join("erin", 100);
        // Filling all 36 slots leaves carol no room, so her diamond must be dropped at her
        // location, and the order still completes.
        for (int slot = 0; slot < 36; slot++) full.getInventory().setItem(slot, new ItemStack(Material.STONE));
        for (Player player : List.of(alice, poor, full, unknown, noAmount)) {
            await(() -> player.getOpenInventory() != null);
            // Slot 11 is the yes button.
            runner.click(player, 11);
        }
        // Statuses 1 to 5 follow the order the orders were added: alice, bob, carol, dave, erin.
        await(() -> shop.status(1).equals("completed") && shop.status(2).equals("cancelled") && shop.status(3).equals("completed")
                && shop.status(4).equals("cancelled") && shop.status(5).equals("cancelled"));

        assertEquals(70, runner.economy.getBalance(alice));
        // Worked case: 100 diamonds split at the stack limit into 64 and 36, id 264 gives one more
        // diamond, and minecraft:oak_log gives two logs. The two unknown ids only produce
        // messages, yet the order completes and 30 is charged.
        assertEquals(List.of("DIAMOND x64", "DIAMOND x36", "DIAMOND x1", "OAK_LOG x2"), stacks(alice));
        assertTrue(told(alice, "Item 'unbekannt' nicht gefunden") && told(alice, "Item 'VIP_RANG' nicht gefunden"));

        assertEquals(10, runner.economy.getBalance(poor));
        assertEquals(List.of(), stacks(poor));
        assertTrue(told(poor, "Nicht genug Coins"));

        assertEquals("DIAMOND x1", runner.server.world.drops.get(full.getLocation()).get(0).toString());

        assertEquals(100, runner.economy.getBalance(unknown));
        assertEquals(100, runner.economy.getBalance(noAmount));
    }

    @Test
    void noCancelsOrder() throws Exception {
        start(KEY, "", 1);
        order("alice", "survival", "Paket", DIAMONDS);
        Player alice = runner.join("alice", 100);
        await(() -> alice.getOpenInventory() != null);
        // Slot 15 is the no button.
        runner.click(alice, 15);
        await(() -> told(alice, "Kauf abgebrochen."));
        assertEquals("cancelled", shop.status(1));
        assertNull(alice.getOpenInventory());
        assertEquals(100, runner.economy.getBalance(alice));
    }

    @Test
    void ordersListsHistoryNewestFirst() throws Exception {
        start(KEY, "", 1000);
        for (String status : List.of("pending", "processing", "completed", "cancelled")) {
            // Four orders are added with ids 1 to 4 and statuses pending, processing, completed
            // and cancelled, each with a 50-character title.
            order("alice", "creative", "Ein Titel von weit mehr als fünfunddreißig Zeichen", DIAMONDS).addProperty("status", status);
        }
        Player alice = runner.join("alice", 0);
        runner.command(alice, "orders");
        await(() -> alice.messages.size() == 8);
        List<String> lines = alice.messages.stream().map(ChatColor::stripColor).toList();
        // The order lines are at indexes 3 to 6, newest first, so #4, the cancelled one, comes
        // first; its title is cut to the first 32 characters followed by an ellipsis.
        assertTrue(lines.get(3).startsWith(" #4 Ein Titel von weit mehr als fünf… | 30.0 Coins | ✘ Storniert ("));
        assertTrue(lines.get(4).contains("✔ Geliefert") && lines.get(5).contains("⟳ In Arbeit") && lines.get(6).contains("⌛ Ausstehend"));
    }

    @Test
    void ordersWithoutHistoryRoute() throws Exception {
        // Pointing the base URL at /alt is expected to make the history request fail, and the
        // failure is reported in chat.
        start(KEY, "/alt", 1000);
        Player alice = runner.join("alice", 0);
        runner.command(alice, "orders");
        await(() -> told(alice, "Bestellhistorie nicht verfügbar"));
    }

    @Test
    void wrongApiKeyIsRefusedAndOpensNoWindow() throws Exception {
        start("falsch", "", 1);
        order("alice", "survival", "Paket", DIAMONDS);
        Player alice = runner.join("alice", 100);
        await(() -> shop.log.contains("GET /wp-json/wis/v1/pending_orders player=alice -> 401"));
        // Gives a window 200 ms to appear before asserting that none opened and that the order is
        // still pending.
        Thread.sleep(200);
        assertNull(alice.getOpenInventory());
        assertEquals("pending", shop.status(1));
    }
}
