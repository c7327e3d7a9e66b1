/*
 * Keeps names and values in two parallel lists that add fills together, so the nth name pairs with
 * the nth value in the returned arrays.
 */
package com.welvitix.core.web;

import java.util.ArrayList;
import java.util.List;

/**
 * Named values in the order they were added.
 */
public class KeyValueList {

    private List<String> _names = new ArrayList<String>();

    private List<String> _values = new ArrayList<String>();

    /**
     * Duplicate names are kept side by side, not replaced.
     */
    public void add(String name, String value) {
        _names.add(name);
        _values.add(value);
    }

    public String[] getNameArray() {
        return _names.toArray(new String[_names.size()]);
    }

    public String[] getValueArray() {
        return _values.toArray(new String[_values.size()]);
    }
}
