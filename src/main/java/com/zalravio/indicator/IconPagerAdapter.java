package com.zalravio.indicator;

/**
 * Supplies an icon resource id for each page index, alongside the page count.
 */
public interface IconPagerAdapter {
    /**
     * Get icon representing the page at {@code index} in the adapter.
     */
    int getIconResId(int index);

    int getCount();
}
