/*
 * Entry point that only builds a File for a fixed local path and does nothing with it.
 */
package com.github.obmemex.schedule2.bsql;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class Demo1 {

    public static void main(String[] args) throws ParserConfigurationException, SAXException, IOException {
        File file = new File("D:\\work\\data\\BT警情研判系统-分类-负样本.xml");

    }
}
