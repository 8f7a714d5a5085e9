// Stand-in für die Paper-API: ein beschriebenes Buch mit Seiten aus adventure-Components.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

public class BookMeta extends ItemMeta {

    private String title;
    private String author;
    private List<Component> pages = List.of();

    /**
     * Takes any length; Bukkit's setTitle rejects titles over 32 characters by returning false.
     */
    public void setTitle(String title)   { this.title = title; }
    public void setAuthor(String author) { this.author = author; }
    public String getTitle()             { return title; }
    public List<Component> pages()       { return pages; }

    public BookMeta pages(List<Component> pages) {
        this.pages = List.copyOf(pages);
        return this;
    }
}
