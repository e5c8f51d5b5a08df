// Stand-in for the Paper server API: a player opens a container.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;

public class InventoryOpenEvent extends InventoryEvent {
    public InventoryOpenEvent(Inventory inventory, HumanEntity player) { super(inventory, player); }
}
