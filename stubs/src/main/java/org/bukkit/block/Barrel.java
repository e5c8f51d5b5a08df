// Stand-in for the Paper server API: a placed barrel with its 27 slots and its data container.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.persistence.PersistentDataContainer;

public class Barrel extends BlockState implements InventoryHolder {
    private final Inventory inventory = new Inventory(this, 27);
    private final PersistentDataContainer container = new PersistentDataContainer();

    public Barrel(Block block) { super(block); }

    @Override
    public Inventory getInventory() { return inventory; }

    public PersistentDataContainer getPersistentDataContainer() { return container; }
}
