// Controller stand-in: one API call (request, caller's view of the system, answer being built).
package com.soltevo.stubs.zapi;

import java.util.ArrayList;
import java.util.List;

import netapp.manage.NaElement;

public class ApiCall {

    public final StandInSystem sys;
    /** The vserver the call is limited to, or null for the whole controller. */
    public final String vserver;
    public final String user;
    public final String api;
    public final NaElement in;
    public final NaElement out = new NaElement("results");

    public ApiCall(StandInSystem sys, String vserver, String user, String api, NaElement in) {
        this.sys = sys;
        this.vserver = vserver;
        this.user = user;
        this.api = api;
        this.in = in;
    }

    /** Optional request value (null when absent or empty). */
    public String arg(String name) {
        String value = in.getChildContent(name);
        return value == null || value.isEmpty() ? null : value;
    }

    public String arg(String name, String defaultValue) {
        String value = arg(name);
        return value == null ? defaultValue : value;
    }

    public boolean flag(String name, boolean defaultValue) {
        String value = arg(name);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    /** Required request value. */
    public String need(String name) throws ZapiFault {
        String value = arg(name);
        if (value == null) {
            throw new ZapiFault(ZapiFault.EINVALIDINPUT, "Missing input: " + name);
        }
        return value;
    }

    /** Text of every child of the named request element. */
    public List<String> argList(String name) {
        List<String> values = new ArrayList<>();
        NaElement list = in.getChildByName(name);
        if (list != null) {
            for (NaElement item : list.getChildren()) {
                values.add(text(item));
            }
        }
        return values;
    }

    /** Whether an object of that vserver is visible to this call. */
    public boolean sees(String objectVserver) {
        return vserver == null || vserver.equals(objectVserver);
    }

    /** The vserver that owns what this call creates. */
    public String owner() {
        return vserver != null ? vserver : sys.defaultVserver();
    }

    public void add(String name, Object value) {
        out.addNewChild(name, String.valueOf(value));
    }

    /** Adds an empty list element to the answer and returns it. */
    public NaElement list(String name) {
        NaElement list = new NaElement(name);
        out.addChildElem(list);
        return list;
    }

    /** Builds {@code <name><k1>v1</k1>...</name>} from name/value pairs; null values are left out. */
    public static NaElement el(String name, Object... pairs) {
        NaElement elem = new NaElement(name);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof NaElement) {
                elem.addChildElem((NaElement) pairs[i + 1]);
            } else if (pairs[i + 1] != null) {
                elem.addNewChild((String) pairs[i], String.valueOf(pairs[i + 1]));
            }
        }
        return elem;
    }

    /** An element's text, or the text of its first child when it only wraps one value. */
    public static String text(NaElement elem) {
        if (elem.getContent() != null && !elem.getContent().isEmpty()) {
            return elem.getContent();
        }
        return elem.getChildren().isEmpty() ? elem.getContent() : text(elem.getChildren().get(0));
    }
}
