// Controller stand-in: one API name's implementation.
package com.soltevo.stubs.zapi;

@FunctionalInterface
public interface ApiHandler {

    /** Reads call.in, changes call.sys and adds the answer's children to call.out. */
    void handle(ApiCall call) throws ZapiFault;
}
