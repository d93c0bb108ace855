package net.belvavio.browses.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The links of a session and the index of the one that was showing, 1 unless set.
 */
public class ItemGroup {
    private List<NamedLink> items = new ArrayList<>();
    private int currentIndex = 1;

    public List<NamedLink> getItems() {
        return items;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public void setItems(List<NamedLink> items) {
        // Stores the given list itself, not a copy, so later changes by the caller show through.
        this.items = items;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }
}
