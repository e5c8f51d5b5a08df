// Stand-in for the Paper server API: a written book's title, author and pages.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

/**
 * A class extending ItemMeta here; in Paper, BookMeta is an interface.
 */
public class BookMeta extends ItemMeta {
    private Component title;
    private Component author;
    private List<Component> pages = List.of();

    public Component title() { return title; }
    public BookMeta title(Component title) { this.title = title; return this; }
    public Component author() { return author; }
    public BookMeta author(Component author) { this.author = author; return this; }
    public List<Component> pages() { return pages; }
    public BookMeta pages(List<Component> pages) { this.pages = List.copyOf(pages); return this; }

    @Override
    public BookMeta clone() { return (BookMeta) super.clone(); }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && o instanceof BookMeta b && Objects.equals(title, b.title)
                && Objects.equals(author, b.author) && pages.equals(b.pages);
    }

    @Override
    public int hashCode() { return Objects.hash(super.hashCode(), title, author, pages); }
}
