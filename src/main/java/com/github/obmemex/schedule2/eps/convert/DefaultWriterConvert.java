/*
 * Converter that leaves every row value as it was read.
 */
package com.github.obmemex.schedule2.eps.convert;

import com.github.obmemex.jdbc.bean.ColumnBean;

import java.util.Map;

public class DefaultWriterConvert implements WriterConvert {
    @Override
    public void convert(Map<String, Object> map,   Map<String, ColumnBean> columnBeans) {

    }
}
