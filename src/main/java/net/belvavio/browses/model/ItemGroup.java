package net.belvavio.browses.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of links laid out in a given number of columns, with a default of 1.
 */
public class ItemGroup {
    private List<NamedLink> items = new ArrayList<>();
    private int columns = 1;

    public List<NamedLink> getItems() {
        return items;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setItems(List<NamedLink> items) {
        // Stores the given list itself, not a copy, so later changes by the caller show through.
        this.items = items;
    }

    public int getColumns() {
        return columns;
    }
}
