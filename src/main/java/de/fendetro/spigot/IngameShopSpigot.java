/*
 * Connects a Bukkit server to a shop backend's REST endpoints so players can confirm and receive
 * orders in game. A repeating timer and each player join fetch a player's pending order off the
 * main thread, cache it by id, mark the player busy, and open a confirmation chest window.
 * Confirming posts to the execute endpoint; once it replies 200, the main thread checks the Vault
 * balance, resolves the items, withdraws the price, hands out the items and reports completion.
 * Declining, lacking money, or a payload with no usable item posts a cancel instead. Async tasks
 * and the main thread share orderCache and activeOrderIds, and onEnable must find an economy and
 * build the endpoint URLs before any of this runs.
 */
package de.fendetro.spigot;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Registers itself as the event listener in onEnable, so the join, click and close handlers below
 * only fire after an economy provider was found.
 */
public class IngameShopSpigot extends JavaPlugin implements Listener {

    /**
     * Set by setupEconomy. executeShopLogic can use it without a null check because onEnable
     * disables the plugin when no provider exists.
     */
    private static Economy econ = null;
    /**
     * Base path and endpoint URLs are built once in onEnable and stay null until then, so nothing
     * may poll before that.
     */
    private String wpBase;
    private String wpUrlPending;
    private String wpUrlPendingOffline;
    private String wpUrlExecute;
    private String wpUrlComplete;
    private String wpUrlCancel;
    private Gson gson = new Gson();
    /**
     * Gates only the extra log lines. HTTP 401 responses, failed execute or cancel requests, and
     * shop-logic errors are logged either way.
     */
    private boolean debug = false;
    /**
     * Holds the repeating poll timer so onDisable can stop it. It stays null when the economy
     * check fails.
     */
    private BukkitTask task;

    /**
     * Defaults that onEnable replaces from config. targetServer is stored lowercased so it
     * compares directly with serverOf.
     */
    private String currency     = "Coins";
    private String targetServer = "survival";
    /**
     * Sent as the X-WIS-Key header on every request. An empty key is still sent, which the warning
     * in onEnable points out.
     */
    private String apiKey       = "";

    // Cache: orderId → OrderData (async tasks and the main thread both use these maps)
    private Map<Integer, OrderData> orderCache    = new ConcurrentHashMap<>();
    // Aktive Bestellung pro Spieler (verhindert Mehrfach-Anfragen)
    private Map<UUID, Integer> activeOrderIds     = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        // Checked first. On failure, the return skips config loading, listener and command
        // registration, and polling entirely.
        if (!setupEconomy()) {
            getLogger().severe("Kein Economy-Plugin (Vault) gefunden! Shop deaktiviert.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // saveDefaultConfig writes the bundled config only when none exists. reloadConfig then
        // rereads the file on disk.
        saveDefaultConfig();
        reloadConfig();

        String domain = getConfig().getString("wordpress-url", "http://localhost");
        // Removes exactly one trailing slash so the appended "/wp-json/..." path doesn't start
        // with a double slash.
        if (domain.endsWith("/")) domain = domain.substring(0, domain.length() - 1);
        wpBase            = domain + "/wp-json/wis/v1";
        wpUrlPending        = wpBase + "/pending_orders";
        wpUrlPendingOffline = wpBase + "/pending_offline";
        wpUrlExecute        = wpBase + "/execute_order";
        wpUrlComplete       = wpBase + "/complete_order";
        wpUrlCancel         = wpBase + "/cancel_order";

        // Lowercased because serverOf lowercases the order's server, which makes the match
        // case-insensitive on both sides.
        targetServer = getConfig().getString("server-name", "survival").toLowerCase();
        currency     = getConfig().getString("currency-name", "Coins");
        apiKey       = getConfig().getString("api-key", "");
        debug        = getConfig().getBoolean("debug-mode", false);

        if (apiKey.isEmpty()) {
            getLogger().warning("⚠️  Kein api-key in config.yml gesetzt! Geschützte Endpunkte sind nicht erreichbar.");
            getLogger().warning("    Trage den Key aus den WordPress-Einstellungen (Ingame Shop → Einstellungen → 🔑 API-Key) ein.");
        }

        int intervalSeconds = getConfig().getInt("check-interval", 10);
        // A server tick is 1/20 second, so the default of 10 seconds becomes 200 ticks between
        // polls.
        long pollInterval   = intervalSeconds * 20L;

        // The click and close handlers must be registered for the confirmation window to work, and
        // the first poll only runs after this.
        getServer().getPluginManager().registerEvents(this, this);
        getCommand("orders").setExecutor(new OrdersCommand());
        startPolling(pollInterval);

        getLogger().info("=== IngameShopSpigot v6.3 (API-Key + Offline-Queue) ===");
        getLogger().info("Domain:        " + domain);
        getLogger().info("Target Server: " + targetServer);
        getLogger().info("Currency:      " + currency);
        getLogger().info("API-Key:       " + (apiKey.isEmpty() ? "❌ NICHT GESETZT" : "✅ gesetzt"));
    }

    @Override
    public void onDisable() {
        // Null when onEnable bailed out before startPolling.
        if (task != null) task.cancel();
        getLogger().info("IngameShopSpigot gestoppt");
    }

    private boolean setupEconomy() {
        RegisteredServiceProvider<Economy> rsp =
                getServer().getServicesManager().getRegistration(Economy.class);
        // No Vault economy registration means no shop, and onEnable disables the plugin.
        if (rsp == null) return false;
        econ = rsp.getProvider();
        return econ != null;
    }

    // ─── Polling ─────────────────────────────────────────────────────────────

    private void startPolling(long intervalTicks) {
        // The timer ticks on the main thread, first after 20 ticks and then every intervalTicks.
        // Each tick only schedules an async task, so the HTTP calls never block the main thread.
        task = new BukkitRunnable() {
            @Override
            public void run() {
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        for (Player p : Bukkit.getOnlinePlayers()) {
                            // A player who already has a window open, or a confirmation under way,
                            // is skipped. Every other online player gets one request per round.
                            if (activeOrderIds.containsKey(p.getUniqueId())) {
                                if (debug) getLogger().info("Spieler " + p.getName() + " hat bereits aktive Order – überspringe Poll.");
                                continue;
                            }
                            fetchPendingOrders(p, wpUrlPending);
                        }
                    }
                }.runTaskAsynchronously(IngameShopSpigot.this);
            }
        }.runTaskTimer(this, 20, intervalTicks);
    }

    /**
     * This runs on an async thread and looks only at the first order in the list for this server.
     * Orders for another server are neither cached nor marked, so they come back on every poll.
     */
    private void fetchPendingOrders(Player p, String endpointUrl) {
        try {
            // The player name is appended as-is as the query value. The backend looks orders up by
            // name, not by UUID.
            String urlString = endpointUrl + "?player=" + p.getName();
            HttpURLConnection conn = openAuthConnection(urlString, "GET");
            // The body is read only on 200, because readResponse uses the success stream. A 401 is
            // always logged, and other codes return silently until the next poll.
            if (conn.getResponseCode() != 200) {
                if (conn.getResponseCode() == 401) {
                    getLogger().warning("❌ API-Key ungültig oder nicht gesetzt! HTTP 401 von " + endpointUrl);
                }
                return;
            }

            String body = readResponse(conn);
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            JsonArray  orders = json.getAsJsonArray("orders");
            // A missing or empty "orders" array means nothing to offer.
            if (orders == null || orders.size() == 0) return;

            // The first entry is a fallback that the loop replaces with the first entry whose
            // server matches. Example: with servers ["lobby", "Survival"] and targetServer
            // "survival", the second entry wins. If none match, the first stays and is ignored in
            // the else branch below.
            JsonObject order = orders.get(0).getAsJsonObject();
            for (JsonElement e : orders) {
                if (serverOf(e.getAsJsonObject()).equals(targetServer)) { order = e.getAsJsonObject(); break; }
            }
            int    id          = order.get("id").getAsInt();
            String orderServer = serverOf(order);

            if (orderServer.equals(targetServer)) {
                // The payload is kept as a raw string. The "[]" default parses to an empty list,
                // so the window shows a chest icon and confirming ends in a cancel.
                String jsonResponse = order.has("response") ? order.get("response").getAsString() : "[]";
                String itemTitle    = order.get("item_title").getAsString();
                double price        = order.get("price").getAsDouble();

                // "multi_item" and quantity 1 are fixed values here. Price and payload are what
                // executeShopLogic later reads.
                OrderData data = new OrderData(id, "multi_item", itemTitle, price, 1, jsonResponse);
                // Cached before the busy check, so a racing second fetch of the same order only
                // overwrites the entry with equal data.
                orderCache.put(id, data);
                // The player is marked busy before the window opens, so later polls skip them and
                // a poll racing the join fetch opens no second window. Closing the window, by a
                // click, Escape or logging out, or a failed cancel clears the mark.
                if (activeOrderIds.putIfAbsent(p.getUniqueId(), id) != null) return;

                // Inventory windows must be opened on the main thread, so the window is opened
                // through the scheduler.
                Bukkit.getScheduler().runTask(this, () ->
                        openConfirmGUI(p, id, itemTitle, price, jsonResponse));
            } else {
                if (debug) getLogger().info("Order #" + id + " ist für Server '" + orderServer + "'. Ignoriere.");
            }
        } catch (Exception e) {
            // Parse errors happen before the player is marked busy, so the next poll simply
            // retries the same order.
            if (debug) getLogger().log(Level.WARNING, "Polling Fehler für " + p.getName(), e);
        }
    }

    private String serverOf(JsonObject order) {
        // An order without "server" yields "", which matches only when server-name is configured
        // empty.
        return order.has("server") ? order.get("server").getAsString().toLowerCase() : "";
    }

    // ─── Offline-Queue ───────────────────────────────────────────────────────

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // The join fetch goes to the offline-queue endpoint without checking activeOrderIds. The
        // putIfAbsent in fetchPendingOrders keeps a concurrent poll from opening a second window.
        Player p = event.getPlayer();
        new BukkitRunnable() {
            @Override
            public void run() {
                fetchPendingOrders(p, wpUrlPendingOffline);
            }
        }.runTaskAsynchronously(this);
    }

    // ─── GUI ─────────────────────────────────────────────────────────────────

    private void openConfirmGUI(Player player, int orderId, String itemTitle, double price, String jsonPayload) {
        // Twenty-seven slots form three rows of nine. The click and close handlers recognize this
        // window by its title text, so a title change must be matched there.
        Inventory gui = Bukkit.createInventory(null, 27, ChatColor.YELLOW + "Kauf bestätigen?");
        // The icon is taken from the first payload entry, falling back to a chest.
        Material iconMaterial = getFirstItemMaterial(jsonPayload);

        ItemStack info = new ItemStack(iconMaterial);
        ItemMeta  infoMeta = info.getItemMeta();
        infoMeta.setDisplayName(ChatColor.GOLD + "" + ChatColor.BOLD + itemTitle);
        infoMeta.setLore(Arrays.asList(
                ChatColor.GRAY + "──────────────────",
                ChatColor.WHITE + "Preis: " + ChatColor.YELLOW + price + " " + currency,
                ChatColor.GRAY + "──────────────────",
                ChatColor.GRAY + "Klicke Grün zum Bestätigen",
                ChatColor.GRAY + "Klicke Rot zum Abbrechen"
        ));
        info.setItemMeta(infoMeta);

        ItemStack yes      = new ItemStack(Material.LIME_WOOL);
        ItemMeta  yesMeta  = yes.getItemMeta();
        yesMeta.setDisplayName(ChatColor.GREEN + "" + ChatColor.BOLD + "✔ JA, kaufen!");
        yesMeta.setLore(Arrays.asList(ChatColor.GRAY + "" + price + " " + currency + " werden abgezogen"));
        yes.setItemMeta(yesMeta);

        ItemStack no       = new ItemStack(Material.RED_WOOL);
        ItemMeta  noMeta   = no.getItemMeta();
        noMeta.setDisplayName(ChatColor.RED + "" + ChatColor.BOLD + "✘ NEIN, abbrechen");
        noMeta.setLore(Arrays.asList(ChatColor.GRAY + "Bestellung wird storniert"));
        no.setItemMeta(noMeta);

        ItemStack pane     = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta  paneMeta = pane.getItemMeta();
        paneMeta.setDisplayName(" ");
        pane.setItemMeta(paneMeta);

        // Every slot is filled with a blank-named pane first, and then 11, 13 and 15 are
        // overwritten. In the middle row (slots 9–17) these are the third, centre and seventh
        // cells.
        for (int i = 0; i < 27; i++) gui.setItem(i, pane);
        gui.setItem(13, info);
        gui.setItem(11, yes);
        gui.setItem(15, no);

        player.openInventory(gui);
    }

    private Material getFirstItemMaterial(String jsonPayload) {
        try {
            // Accepts either an object holding an "items" array or a bare array, the same shapes
            // executeShopLogic accepts.
            JsonElement root = gson.fromJson(jsonPayload, JsonElement.class);
            JsonArray items;
            if (root.isJsonObject()) items = root.getAsJsonObject().getAsJsonArray("items");
            else items = root.getAsJsonArray();
            if (items != null && items.size() > 0) {
                // Only the first entry's id matters for the icon. Its amount is not read here.
                String itemId = items.get(0).getAsJsonObject().get("id").getAsString();
                ItemStack item = parseItem(itemId);
                if (item != null) return item.getType();
            }
        } catch (Exception e) {
            if (debug) getLogger().log(Level.WARNING, "getFirstItemMaterial Fehler", e);
        }
        // Reached on a parse error, an empty or missing list, or an id that parseItem can't
        // resolve.
        return Material.CHEST;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Matched by title substring, because the window has no holder to identify it.
        if (!event.getView().getTitle().contains("Kauf bestätigen?")) return;
        // Every click in this window is cancelled, including clicks in the player's own inventory
        // below it, so no pane or button can be taken.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player p    = (Player) event.getWhoClicked();
        // Raw slots 0–26 belong to the top window, so 11 and 15 hit only the two wool buttons and
        // never a player-inventory slot.
        int    slot = event.getRawSlot();

        if (slot == 11) {
            // JA – kaufen
            Integer orderId = activeOrderIds.get(p.getUniqueId());
            if (orderId != null) {
                // processOrder reads the cache and starts its request before the window closes.
                // Closing fires onInventoryClose, which already clears the mark before the remove
                // below runs.
                processOrder(p, orderId);
                p.closeInventory();
                activeOrderIds.remove(p.getUniqueId());
            } else {
                // Without a mark the click only closes the window and nothing is sent to the
                // backend.
                p.sendMessage(ChatColor.RED + "❌ Fehler: Kauf abgelaufen.");
                p.closeInventory();
            }
        } else if (slot == 15) {
            // NEIN – abbrechen
            Integer orderId = activeOrderIds.get(p.getUniqueId());
            // A red click without a mark does nothing and leaves the window open.
            if (orderId != null) {
                cancelOrder(p, orderId);
                p.closeInventory();
                activeOrderIds.remove(p.getUniqueId());
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // The order stays pending in the shop, so the next poll offers it again.
        if (event.getView().getTitle().contains("Kauf bestätigen?")) activeOrderIds.remove(event.getPlayer().getUniqueId());
    }

    // ─── Bestellaktionen ─────────────────────────────────────────────────────

    private void processOrder(Player player, int orderId) {
        // A missing cache entry stops here, before any request is sent.
        OrderData data = orderCache.get(orderId);
        if (data == null) {
            player.sendMessage(ChatColor.RED + "❌ Fehler: Daten nicht gefunden.");
            return;
        }

        new BukkitRunnable() {
            @Override public void run() {
                try {
                    HttpURLConnection conn = openAuthConnection(wpUrlExecute, "POST");
                    // The id is sent as a JSON string value, so order 42 becomes {"id":"42"}.
                    writeJson(conn, "{\"id\":\"" + orderId + "\"}");

                    int code = conn.getResponseCode();
                    // Only a 200 continues to payment and delivery. For any other code the cache
                    // entry stays, and the player just gets a message.
                    if (code == 200) {
                        // Economy and inventory calls run on the main thread, so the work is
                        // handed back through the scheduler.
                        Bukkit.getScheduler().runTask(IngameShopSpigot.this, () ->
                                executeShopLogic(player, data, orderId));
                    } else if (code == 401) {
                        getLogger().warning("❌ API-Key ungültig bei /execute_order");
                        Bukkit.getScheduler().runTask(IngameShopSpigot.this, () ->
                                player.sendMessage(ChatColor.RED + "❌ Server-Konfigurationsfehler (Auth)."));
                    } else {
                        if (debug) getLogger().warning("Execute Order HTTP " + code);
                        Bukkit.getScheduler().runTask(IngameShopSpigot.this, () ->
                                player.sendMessage(ChatColor.RED + "❌ Server-Fehler beim Starten des Kaufs."));
                    }
                } catch (Exception e) {
                    getLogger().log(Level.SEVERE, "Fehler bei /execute_order", e);
                    Bukkit.getScheduler().runTask(IngameShopSpigot.this, () ->
                            player.sendMessage(ChatColor.RED + "❌ Interner Fehler beim Kauf."));
                }
            }
        }.runTaskAsynchronously(this);
    }

    /**
     * Meldet die Stornierung an /cancel_order und verwirft die Order lokal.
     */
    private void cancelOrder(Player player, int orderId) {
        new BukkitRunnable() {
            @Override public void run() {
                try {
                    HttpURLConnection conn = openAuthConnection(wpUrlCancel, "POST");
                    writeJson(conn, "{\"id\":\"" + orderId + "\"}");
                    int code = conn.getResponseCode();
                    // The cache entry is dropped as soon as any response code arrives, whether or
                    // not the backend accepted the cancel.
                    orderCache.remove(orderId);
                    // On success the busy mark is left to the click handler and close event that
                    // triggered the cancel.
                    if (code == 200) {
                        player.sendMessage(ChatColor.YELLOW + "❌ Kauf abgebrochen.");
                        if (debug) getLogger().info("✅ Order #" + orderId + " cancelled");
                    } else {
                        if (debug) getLogger().warning("⚠️ Cancel HTTP " + code);
                        player.sendMessage(ChatColor.RED + "❌ Fehler beim Abbrechen – Order wird lokal verworfen.");
                        // Clearing the mark lets a later poll or join fetch offer the order again.
                        activeOrderIds.remove(player.getUniqueId());
                    }
                } catch (Exception e) {
                    getLogger().log(Level.WARNING, "Fehler bei /cancel_order", e);
                    // Without any response, both local entries are cleared, just as on a failed
                    // status code.
                    orderCache.remove(orderId);
                    activeOrderIds.remove(player.getUniqueId());
                    player.sendMessage(ChatColor.YELLOW + "❌ Kauf abgebrochen (lokal).");
                }
            }
        }.runTaskAsynchronously(this);
    }

    private void executeShopLogic(Player player, OrderData data, int orderId) {
        try {
            // Checked before anything is parsed or paid. Example: price 50.0 against a balance of
            // 40.0 reports a cancel and takes no money.
            if (econ.getBalance(player) < data.price) {
                player.sendMessage(ChatColor.RED + "❌ Nicht genug " + currency + "! (Benötigt: " + data.price + ")");
                // Auch bei fehlendem Geld: Cancel an WP melden
                cancelOrder(player, orderId);
                return;
            }

            JsonElement root = gson.fromJson(data.jsonPayload, JsonElement.class);
            JsonArray items;
            if (root.isJsonObject()) items = root.getAsJsonObject().getAsJsonArray("items");
            else items = root.getAsJsonArray();

            // Every entry is read before money is taken. An order with no known item is
            // cancelled, and so is a payload that can't be read (see the catch below).
            List<ItemStack> found = new ArrayList<>();
            for (JsonElement e : items) {
                JsonObject itemObj = e.getAsJsonObject();
                String itemId = itemObj.get("id").getAsString();
                // Each entry needs "id" and "amount". A missing field throws, which the catch
                // below turns into a cancel.
                int    amount = itemObj.get("amount").getAsInt();
                ItemStack item = parseItem(itemId);
                // parseItem returns a single item, and the amount is set afterwards. It may exceed
                // the max stack size, because giveItems splits it later.
                if (item != null) { item.setAmount(amount); found.add(item); }
                else player.sendMessage(ChatColor.RED + "❌ Item '" + itemId + "' nicht gefunden.");
            }
            if (found.isEmpty()) {
                cancelOrder(player, orderId);
                return;
            }

            // The order's full price is withdrawn once, after the item list is resolved and before
            // anything is handed out.
            econ.withdrawPlayer(player, data.price);
            player.sendMessage(ChatColor.GREEN + "💰 " + data.price + " " + currency + " abgezogen.");

            // The amount travels on each item, so giveItems reads it back from the same stack.
            for (ItemStack item : found) giveItems(player, item, item.getAmount());
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f);
            player.sendMessage(ChatColor.GREEN + "✅ Kauf erfolgreich abgeschlossen!");

            // Completion is reported asynchronously, and the cache entry is removed right away,
            // whatever that report returns.
            markOrderCompleted(orderId);
            orderCache.remove(orderId);

        } catch (Exception e) {
            // Any exception here, from parsing or from later steps, is logged, shown to the player
            // and reported as a cancel.
            getLogger().log(Level.SEVERE, "Fehler bei Shop-Logik", e);
            player.sendMessage(ChatColor.RED + "❌ Interner Fehler beim Verteilen. Admin kontaktieren.");
            cancelOrder(player, orderId);
        }
    }

    private void giveItems(Player player, ItemStack template, int amount) {
        // Splits the amount into full stacks. Example: 100 of an item with max stack 64 gives 64,
        // then 36. A zero or negative amount skips the loop.
        int remaining = amount;
        while (remaining > 0) {
            int stackSize = Math.min(remaining, template.getMaxStackSize());
            // Cloned so the template's own amount never changes.
            ItemStack stack = template.clone();
            stack.setAmount(stackSize);
            // Only a fully occupied inventory (firstEmpty -1) drops the stack at the player's
            // feet, with one message per dropped stack.
            if (player.getInventory().firstEmpty() == -1) {
                player.getWorld().dropItemNaturally(player.getLocation(), stack);
                player.sendMessage(ChatColor.YELLOW + "⚠ Inventar voll – Items wurden gedroppt.");
            } else {
                player.getInventory().addItem(stack);
            }
            remaining -= stackSize;
        }
    }

    private void markOrderCompleted(int orderId) {
        new BukkitRunnable() {
            @Override public void run() {
                try {
                    // Fire-and-forget: the caller has already delivered and doesn't wait for this
                    // request.
                    HttpURLConnection conn = openAuthConnection(wpUrlComplete, "POST");
                    writeJson(conn, "{\"id\":\"" + orderId + "\"}");
                    int code = conn.getResponseCode();
                    // The response code is logged only in debug mode. Exceptions are always
                    // logged.
                    if (debug) getLogger().info("Complete Order #" + orderId + " → HTTP " + code);
                } catch (Exception e) {
                    getLogger().log(Level.WARNING, "Complete Order Error #" + orderId, e);
                }
            }
        }.runTaskAsynchronously(this);
    }

    // ─── /orders Command ─────────────────────────────────────────────────────

    private class OrdersCommand implements CommandExecutor {
        /**
         * The header is sent right away. The history lines follow once the async request returns
         * and the main thread prints them.
         */
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            // Returning true for the console too keeps Bukkit from printing the command's usage
            // text.
            if (!(sender instanceof Player)) {
                sender.sendMessage("Nur für Spieler verfügbar.");
                return true;
            }
            Player p = (Player) sender;
            p.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
            p.sendMessage(ChatColor.YELLOW + "📦 Deine letzten Bestellungen:");
            p.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");

            new BukkitRunnable() {
                @Override public void run() {
                    try {
                        // The history endpoint is built from wpBase, so it depends on onEnable
                        // having set it.
                        String urlString = wpBase + "/orders_history?player=" + p.getName();
                        HttpURLConnection conn = openAuthConnection(urlString, "GET");
                        int code = conn.getResponseCode();

                        if (code == 200) {
                            String body = readResponse(conn);
                            // Parsed off the main thread. Only the messages are sent through the
                            // scheduler.
                            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                            JsonArray orders = json.getAsJsonArray("orders");

                            Bukkit.getScheduler().runTask(IngameShopSpigot.this, () -> {
                                if (orders == null || orders.size() == 0) {
                                    p.sendMessage(ChatColor.GRAY + "Noch keine Bestellungen vorhanden.");
                                } else {
                                    // At most ten entries are shown, in the order the backend
                                    // returns them.
                                    for (int i = 0; i < Math.min(orders.size(), 10); i++) {
                                        JsonObject o = orders.get(i).getAsJsonObject();
                                        String title  = o.get("item_title").getAsString();
                                        double price  = o.get("price").getAsDouble();
                                        String status = o.get("status").getAsString();
                                        // Shows the first ten characters of created_at, or "?"
                                        // when the field is absent.
                                        String date   = o.has("created_at") ? o.get("created_at").getAsString().substring(0, 10) : "?";

                                        String statusColor;
                                        // Any status other than the three listed is shown as
                                        // pending.
                                        switch (status) {
                                            case "completed":  statusColor = ChatColor.GREEN  + "✔ Geliefert"; break;
                                            case "cancelled":  statusColor = ChatColor.RED    + "✘ Storniert"; break;
                                            case "processing": statusColor = ChatColor.AQUA   + "⟳ In Arbeit"; break;
                                            default:           statusColor = ChatColor.YELLOW + "⌛ Ausstehend"; break;
                                        }
                                        // Long titles are cut. Example: a 40-character title
                                        // becomes its first 32 characters plus "…".
                                        String display = title.length() > 35 ? title.substring(0, 32) + "…" : title;
                                        p.sendMessage(ChatColor.WHITE + " #" + o.get("id").getAsInt()
                                                + " " + ChatColor.AQUA + display
                                                + ChatColor.GRAY + " | " + ChatColor.YELLOW + price + " " + currency
                                                + ChatColor.GRAY + " | " + statusColor
                                                + ChatColor.GRAY + " (" + date + ")");
                                    }
                                }
                                // The footer closes the list both when entries were shown and when
                                // there were none.
                                p.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
                            });
                        } else if (code == 404) {
                            // A 404 is read as the history endpoint not existing on the backend.
                            Bukkit.getScheduler().runTask(IngameShopSpigot.this, () ->
                                    p.sendMessage(ChatColor.GRAY + "Bestellhistorie nicht verfügbar (WP-Plugin zu alt?)."));
                        } else {
                            Bukkit.getScheduler().runTask(IngameShopSpigot.this, () ->
                                    p.sendMessage(ChatColor.RED + "Fehler beim Laden der Bestellungen (HTTP " + code + ")."));
                        }
                    } catch (Exception e) {
                        getLogger().log(Level.WARNING, "/orders Fehler", e);
                        Bukkit.getScheduler().runTask(IngameShopSpigot.this, () ->
                                p.sendMessage(ChatColor.RED + "Verbindungsfehler zum Shop-Server."));
                    }
                }
            }.runTaskAsynchronously(IngameShopSpigot.this);
            // Always true: all replies, success or error, go out as chat messages from the async
            // task.
            return true;
        }
    }

    // ─── HTTP-Hilfsmethoden ──────────────────────────────────────────────────

    /** Öffnet eine HTTP-Connection mit korrektem Auth-Header und Standard-Properties. */
    private HttpURLConnection openAuthConnection(String urlString, String method) throws Exception {
        // No network traffic happens yet. The connection is made when the output stream or the
        // response code is first requested.
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("Content-Type", "application/json");
        // Every endpoint receives the key in this header. The 401 handling elsewhere covers a
        // rejected key.
        conn.setRequestProperty("X-WIS-Key", apiKey);
        // Timeouts of five seconds each bound how long an async task can hang on connect or on
        // read.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        // POST bodies need doOutput, or getOutputStream in writeJson would fail.
        if ("POST".equals(method)) conn.setDoOutput(true);
        return conn;
    }

    private void writeJson(HttpURLConnection conn, String json) throws Exception {
        // Closing the stream through try-with-resources completes the body before the caller asks
        // for the response code.
        try (OutputStream os = conn.getOutputStream()) {
            os.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private String readResponse(HttpURLConnection conn) throws Exception {
        // Uses the success stream, so callers read only after checking for 200.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            return sb.toString();
        }
    }

    // ─── Item Parsing ────────────────────────────────────────────────────────

    private ItemStack parseItem(String itemId) {
        try {
            // Example: " minecraft:Diamond" becomes "DIAMOND". The two replace calls remove the
            // prefixes anywhere in the string, not only at the start.
            String clean = itemId.toUpperCase().trim().replace("MINECRAFT:", "").replace("MC:", "");
            // Purely numeric ids go through the lookup table. Anything else, or a number the table
            // lacks, is used as a material name directly.
            String materialName = numericIdToMaterial(clean);
            if (materialName == null) materialName = clean;
            // Ids beginning with "VIP" are never turned into items.
            if (materialName.equalsIgnoreCase("VIP") || materialName.startsWith("VIP")) return null;
            Material material = Material.matchMaterial(materialName);
            // isItem rejects materials that exist only as blocks and can't be held in an
            // inventory.
            if (material == null || !material.isItem()) return null;
            return new ItemStack(material, 1);
        } catch (Exception e) {
            getLogger().log(Level.WARNING, "parseItem Fehler: " + itemId, e);
            return null;
        }
    }

    private String numericIdToMaterial(String id) {
        // Only all-digit strings are looked up. Example: "264" maps to "DIAMOND", while "999"
        // returns null.
        if (!id.matches("\\d+")) return null;
        switch (id) {
            case "260": return "APPLE";
            case "264": return "DIAMOND";
            case "388": return "EMERALD";
            case "289": return "GUNPOWDER";
            case "348": return "GOLD_INGOT";
            case "357": return "COOKIE";
            case "287": return "STRING";
            case "14":  return "GOLD_ORE";
            case "5":   return "OAK_PLANKS";
            case "17":  return "OAK_LOG";
            case "41":  return "GOLD_BLOCK";
            case "133": return "EMERALD_BLOCK";
            case "352": return "BONE_MEAL";
            case "322": return "GOLDEN_CARROT";
            case "1":   return "STONE";
            default:    return null;
        }
    }

    /**
     * Cached per order id by fetchPendingOrders. executeShopLogic reads its price and jsonPayload.
     */
    private static class OrderData {
        int id; String itemId, itemTitle; double price; int quantity; String jsonPayload;
        OrderData(int id, String itemId, String itemTitle, double price, int quantity, String jsonPayload) {
            this.id = id; this.itemId = itemId; this.itemTitle = itemTitle;
            this.price = price; this.quantity = quantity; this.jsonPayload = jsonPayload;
        }
    }
}
