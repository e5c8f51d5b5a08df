// Stand-in for the Paper server API: something a player does with an open container.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public abstract class InventoryEvent extends Event {
    private final Inventory inventory;
    private final HumanEntity player;

    protected InventoryEvent(Inventory inventory, HumanEntity player) {
        this.inventory = inventory;
        this.player = player;
    }

    public Inventory getInventory() { return inventory; }
    public HumanEntity getPlayer() { return player; }
}
