/*
 * Represents one node of a menu tree. Each item keeps its code, its name, an optional max value,
 * its children in insertion order, and a link to its parent, which addItem sets. getPath derives a
 * slash-separated path by climbing parent links, and containsItem searches only direct children.
 */
package com.welvitix.base.security;

import java.util.ArrayList;
import java.util.List;

public class MenuItem
{
    protected String _code;
    protected String _name;
    protected Integer _max;
    protected List _list = new ArrayList();
    protected MenuItem _parent;
    /**
     * True until the first child is added; addItem is the only place that clears it.
     */
    protected boolean _isLast = true;
    protected boolean _hasMax = false;

    public MenuItem(String code, String name)
    {
        _code = code;
        _name = name;
    }

    public MenuItem(String code, String name, Integer maxNum)
    {
        _code = code;
        _name = name;
        _max = maxNum;
        _hasMax = true;
    }

    public String getCode()
    {
        return _code;
    }

    public Integer getMax()
    {
        return _max;
    }

    public void setMax(Integer max)
    {
        _max = max;
    }

    public String getName()
    {
        return _name;
    }

    public List getItems()
    {
        return _list;
    }

    public boolean isLast()
    {
        return _isLast;
    }

    public boolean hasMax()
    {
        return _hasMax;
    }

    /**
     * Recurses up to the root, which yields "/". A child of the root first builds "//code", which
     * replaceAll turns into "/code"; a grandchild then gives "/code/x". An item with an empty code
     * copies its name into _code permanently.
     */
    public String getPath()
    {
        if (_parent == null)
            return "/";
        if ("".equals(_code))
            _code = _name;
        String path = _parent.getPath() + "/" + _code;
        return path.replaceAll("//", "/");
    }

    void addItem(MenuItem item)
    {
        _isLast = false;
        item._parent = this;
        _list.add(item);
    }

    /**
     * Compares the argument only with the codes of direct children, not with full paths.
     */
    public boolean containsItem(String path)
    {
        for (int i = 0; i < _list.size(); i++)
        {
            MenuItem item = (MenuItem) _list.get(i);
            if (item.getCode().equals(path))
                return true;
        }
        return false;
    }
}
