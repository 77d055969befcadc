/*
 * Adds written row counts to a running double against a total fixed at construction, and percent
 * passes both to NumberUtil.percent.
 */
package com.github.obmemex.schedule2.tools;

import com.github.obmemex.core.util.data.NumberUtil;

/**
 * Rows written so far against the counted total.
 */
public class DataCounter {
    private double count = 0;
    private double total;

    public DataCounter(double total) {
        this.total = total;
    }

    public void add(int n) {
        count += n;
    }

    public double getCount() {
        return count;
    }

    public double getTotal() {
        return total;
    }

    public String percent() {
        return NumberUtil.percent(count, total);
    }
}
