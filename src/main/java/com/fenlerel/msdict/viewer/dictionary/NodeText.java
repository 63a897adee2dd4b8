package com.fenlerel.msdict.viewer.dictionary;

import com.fenlerel.markup.Node;

/**
 * Plain text of markup nodes.
 */
public class NodeText {
    /**
     * The text of a text node, or the text nodes under any other node joined in document order.
     */
    public static String getText(Node node) {
        if (node.getType() == 1)
            return new String(node.getChars());
        StringBuilder sb = new StringBuilder();
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
            sb.append(getText(c));
        return sb.toString();
    }
}
