// Stand-in for the Paper server API: a fixed number of slots, each empty (null) or holding a stack.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;

    public Inventory(InventoryHolder holder, int size) {
        this.holder = holder;
        this.slots = new ItemStack[size];
    }

    public InventoryHolder getHolder() { return holder; }

    /** A new array over the stacks in the slots. */
    public ItemStack[] getContents() { return slots.clone(); }

    public void setItem(int index, ItemStack item) { slots[index] = item; }

    /** Fills matching stacks up to their limit, then empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int rest = items[i].getAmount();
            for (int pass = 0; pass < 2 && rest > 0; pass++) {
                for (int s = 0; s < slots.length && rest > 0; s++) {
                    ItemStack slot = slots[s];
                    if (pass == 0 && slot != null && slot.isSimilar(items[i])) {
                        int moved = Math.min(rest, ItemStack.MAX_STACK - slot.getAmount());
                        if (moved <= 0) continue;
                        slot.setAmount(slot.getAmount() + moved);
                        rest -= moved;
                    } else if (pass == 1 && slot == null) {
                        slots[s] = items[i].clone();
                        slots[s].setAmount(Math.min(rest, ItemStack.MAX_STACK));
                        rest -= slots[s].getAmount();
                    }
                }
            }
            if (rest > 0) left.put(i, withAmount(items[i], rest));
        }
        return left;
    }

    /** Takes matching items from the slots; returns what could not be found, by argument index. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int rest = items[i].getAmount();
            for (int s = 0; s < slots.length && rest > 0; s++) {
                ItemStack slot = slots[s];
                if (slot == null || !slot.isSimilar(items[i])) continue;
                int taken = Math.min(rest, slot.getAmount());
                slot.setAmount(slot.getAmount() - taken);
                if (slot.getAmount() == 0) slots[s] = null;
                rest -= taken;
            }
            if (rest > 0) left.put(i, withAmount(items[i], rest));
        }
        return left;
    }

    private static ItemStack withAmount(ItemStack item, int amount) {
        ItemStack copy = item.clone();
        copy.setAmount(amount);
        return copy;
    }
}
