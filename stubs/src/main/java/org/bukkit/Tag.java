// Stand-in for the Paper server API: a named set of materials.
package org.bukkit;

import java.util.Set;

public final class Tag<T> {
    public static final Tag<Material> PLANKS =
            new Tag<>(Set.of(Material.OAK_PLANKS, Material.SPRUCE_PLANKS, Material.BIRCH_PLANKS));
    public static final Tag<Material> WOODEN_SLABS =
            new Tag<>(Set.of(Material.OAK_SLAB, Material.SPRUCE_SLAB, Material.BIRCH_SLAB));

    private final Set<T> values;

    private Tag(Set<T> values) { this.values = values; }

    public Set<T> getValues() { return values; }
}
