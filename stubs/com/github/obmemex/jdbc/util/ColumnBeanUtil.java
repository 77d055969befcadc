// Stand-in for com.github.obmemex.jdbc, the maker's library, which cannot be had here.
package com.github.obmemex.jdbc.util;

import com.github.obmemex.jdbc.bean.ColumnBean;
import com.github.obmemex.jdbc.data.DataFactory;

import java.util.List;

public class ColumnBeanUtil {

    /**
     * Sets each column's java type from its database type; character types give "String".
     */
    public static void initJavaType(DataFactory dataFactory, List<ColumnBean> columnBeans) {
        for (ColumnBean columnBean : columnBeans) {
            columnBean.setJavaType(dataFactory.javaType(columnBean.getType()));
        }
    }
}
