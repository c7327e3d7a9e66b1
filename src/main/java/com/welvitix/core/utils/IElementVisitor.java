package com.welvitix.core.utils;

import org.w3c.dom.Element;

/**
 * Called by XmlUtils.visitElement for each element of a tree; level 0 is the element the walk
 * starts from. Returning false skips the children of elem.
 */
public interface IElementVisitor {
    public boolean visit(Element elem, int level);
}
