// Stand-in for the Paper server API: an entity with a 36-slot inventory.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class HumanEntity extends Entity implements InventoryHolder {
    private final Inventory inventory = new Inventory(this, 36);

    public HumanEntity(Location location) { super(location); }

    @Override
    public Inventory getInventory() { return inventory; }
}
