// Stand-in for the Paper server API: what owns an inventory (a barrel, a player).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
