/*
 * Callback that hands one chosen string result to its listener.
 */
package net.belvavio.browses;

public interface SelectListener {
    void onSelect(String result);
}
