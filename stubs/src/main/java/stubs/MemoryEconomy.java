// Stand-in for an economy plug-in behind Vault: a balance per player, in memory.
package stubs;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.entity.Player;

public class MemoryEconomy implements Economy {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    @Override
    public double getBalance(Player player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }

    @Override
    public synchronized boolean withdrawPlayer(Player player, double amount) {
        if (amount < 0 || getBalance(player) < amount) return false;
        balances.put(player.getUniqueId(), getBalance(player) - amount);
        return true;
    }

    /**
     * Returns nothing here, whereas Vault's depositPlayer returns an EconomyResponse.
     */
    public void depositPlayer(Player player, double amount) { balances.merge(player.getUniqueId(), amount, Double::sum); }
}
