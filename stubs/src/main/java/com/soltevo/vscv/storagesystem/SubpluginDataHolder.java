// Stand-in for the maker's storage-system plug-in interfaces: called members only.
package com.soltevo.vscv.storagesystem;

/**
 * Gives the plug-in's supportability information (an HTML fragment).
 */
public interface SubpluginDataHolder {

    String getSupportabilityInformation();
}
