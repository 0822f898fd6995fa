// Stand-in for the controller SDK's XML element tree (API request and answer): called members only.
package netapp.manage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NaElement {

    private final String name;
    private String content;
    private final Map<String, String> attrs = new LinkedHashMap<String, String>();
    private final List<NaElement> children = new ArrayList<NaElement>();

    public NaElement(String name) {
        this.name = name;
    }

    public void addNewChild(String childName, String value) {
        NaElement child = new NaElement(childName);
        child.content = value;
        children.add(child);
    }

    public void addChildElem(NaElement child) {
        children.add(child);
    }

    public String getAttr(String attrName) {
        return attrs.get(attrName);
    }

    void setAttr(String attrName, String value) {
        attrs.put(attrName, value);
    }

    String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    void setContent(String value) {
        content = value;
    }

    /** First child with that name, or null. */
    public NaElement getChildByName(String childName) {
        for (NaElement child : children) {
            if (child.name.equals(childName)) {
                return child;
            }
        }
        return null;
    }

    /** Text of the first child with that name, or null when there is no such child. */
    public String getChildContent(String childName) {
        NaElement child = getChildByName(childName);
        return child == null ? null : child.content;
    }

    /** The child's text as an int, or the default when the child is missing or not an int. */
    public int getChildIntValue(String childName, int defaultValue) {
        String value = getChildContent(childName);
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                // not a number: the default below
            }
        }
        return defaultValue;
    }

    /** The child's text as a long, or the default when the child is missing or not a long. */
    public long getChildLongValue(String childName, long defaultValue) {
        String value = getChildContent(childName);
        if (value != null) {
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                // not a number: the default below
            }
        }
        return defaultValue;
    }

    /** The child elements (an empty list for a leaf). */
    public List<NaElement> getChildren() {
        return children;
    }

    /** The element as XML text. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    private void write(StringBuilder sb) {
        sb.append('<').append(name);
        for (Map.Entry<String, String> attr : attrs.entrySet()) {
            sb.append(' ').append(attr.getKey()).append("=\"").append(escape(attr.getValue())).append('"');
        }
        sb.append('>');
        if (content != null) {
            sb.append(escape(content));
        }
        for (NaElement child : children) {
            child.write(sb);
        }
        sb.append("</").append(name).append('>');
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
