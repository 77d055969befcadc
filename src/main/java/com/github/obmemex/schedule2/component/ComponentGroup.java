/*
 * Declares an empty class with no fields or methods.
 */
package com.github.obmemex.schedule2.component;

public class ComponentGroup{
}
