/*
 * Contract for adjusting a row map's values in place, given column metadata keyed by the same
 * column names.
 */
package com.github.obmemex.schedule2.eps.convert;

import com.github.obmemex.jdbc.bean.ColumnBean;

import java.util.Map;

public interface WriterConvert {

    void convert(Map<String, Object> map, Map<String, ColumnBean> columnBeans);
}
