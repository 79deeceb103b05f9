// Stand-in for Vault's Economy, with the calls the plug-in makes.
package net.milkbowl.vault.economy;

import org.bukkit.entity.Player;

public interface Economy {
    double getBalance(Player player);

    /** Takes the amount from the balance; false, and nothing taken, when it is short. */
    boolean withdrawPlayer(Player player, double amount);
}
