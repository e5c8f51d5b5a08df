// Stand-in for the Paper server API: a recipe whose ingredients lie in a fixed shape.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private String[] rows = new String[0];
    private final Map<Character, RecipeChoice> ingredients = new HashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    public ShapedRecipe shape(String... rows) {
        this.rows = rows.clone();
        return this;
    }

    public ShapedRecipe setIngredient(char symbol, RecipeChoice choice) {
        ingredients.put(symbol, choice);
        return this;
    }

    /** Whether a 3x3 grid, row by row with null for an empty slot, holds this shape from its top left. */
    public boolean matches(ItemStack[] grid) {
        for (int i = 0; i < 9; i++) {
            int r = i / 3, c = i % 3;
            char symbol = r < rows.length && c < rows[r].length() ? rows[r].charAt(c) : ' ';
            RecipeChoice choice = ingredients.get(symbol);
            if (choice == null ? grid[i] != null : !choice.test(grid[i])) return false;
        }
        return true;
    }

    @Override
    public NamespacedKey getKey() { return key; }

    @Override
    public ItemStack getResult() { return result.clone(); }
}
