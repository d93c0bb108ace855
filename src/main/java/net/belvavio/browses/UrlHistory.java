/*
 * Keeps an ordered list of visited URLs and a current position for stepping back and forward. An
 * empty current stands for the last entry. Both fields are static, so every instance shares one
 * history, and each constructor call wipes it.
 */
package net.belvavio.browses;

import java.util.ArrayList;
import java.util.List;

public class UrlHistory {
    private static ArrayList<String> history;
    private static String current;
    public UrlHistory(){
        history = new ArrayList<>();
        current = "";
    }
    public int currentIndex(){
        if (current.isEmpty()) return history.size()-1;
        return history.indexOf(current);
    }
    public int indexFor(boolean reversed){
        if (reversed){
            if (current.isEmpty()) return 0;
            // Counts from the end: with 5 entries and current at index 1, abs(1 - 5) - 1 = 3.
            return Math.abs(history.indexOf(current)-history.size())-1;
        } else {
            return currentIndex();
        }
    }
    public void removeEntry(String url){
        int index = history.indexOf(url);
        if (index > -1) {
            history.remove(url);
            history.trimToSize();
            current = "";
        }
        // After a removal, current moves to the entry before the removed one; if index 0 was
        // removed, it stays empty.
        if (index > 0) current = history.get(index-1);
    }
    public void addEntry(String content, boolean isOfflineView){
        if(!isOfflineView){
            int idx = currentIndex();
            if (history.size() == 0 && idx < 0) history.add(content);
            else history.add(idx+1, content);
        } else {
            history.add(content);
        }
        current = content;
    }
    public String getCurrent(){
        if (current.isEmpty() && history.size() > 0) return history.get(history.size()-1);
        return current;
    }
    public void setCurrent(String url){current = url;}
    public List<String> getHistory(){return history;}
    public int size(){ return history.size();}
}
