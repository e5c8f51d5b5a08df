// Stand-in for the Paper server API: what a recipe accepts in one slot.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Tag;

public interface RecipeChoice {
    boolean test(ItemStack item);

    /** Accepts an item of any of the given materials. */
    final class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        public MaterialChoice(List<Material> choices) { this.choices = List.copyOf(choices); }
        public MaterialChoice(Tag<Material> tag) { this(List.copyOf(tag.getValues())); }
        public MaterialChoice(Material... choices) { this(Arrays.asList(choices)); }

        @Override
        public boolean test(ItemStack item) { return item != null && choices.contains(item.getType()); }
    }
}
