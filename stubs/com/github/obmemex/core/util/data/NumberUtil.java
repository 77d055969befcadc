// Stand-in for com.github.obmemex.core, the maker's library, which cannot be had here.
package com.github.obmemex.core.util.data;

import java.util.Locale;

public class NumberUtil {

    /**
     * part of total as a percentage with two decimals: percent(40000, 100000) gives "40.00%".
     * A total of 0 gives "0.00%".
     */
    public static String percent(double part, double total) {
        double value = total == 0 ? 0 : part * 100 / total;
        return String.format(Locale.ROOT, "%.2f%%", value);
    }
}
