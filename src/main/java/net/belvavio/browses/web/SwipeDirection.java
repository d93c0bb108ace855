package net.belvavio.browses.web;

/**
 * Swipes a ViewPagerFixed allows: right refuses drags toward the right, left toward the left.
 */
public enum SwipeDirection {
    /**
     * Lowercase constant names are what valueOf and name() use, exactly as written.
     */
    all, none, left, right
}
