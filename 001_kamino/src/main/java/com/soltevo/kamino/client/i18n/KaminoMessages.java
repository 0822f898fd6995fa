/*
 * Declares parameterized, translatable messages for the kamino client, with an implementation GWT
 * generates. Each method looks up the pattern stored under its method name. It then substitutes
 * its arguments for {0}, {1} and so on in parameter order, so reordering parameters changes which
 * value fills which placeholder.
 */
package com.soltevo.kamino.client.i18n;

import com.google.gwt.i18n.client.Messages;

public interface KaminoMessages extends Messages {
	public String destroyDataStoreInstructions( String storage);
	public String maxDatastoreCountWarning(int max);
	public String filerValidationFailed(String hostname);
	public String maxNewCloneCountWarning(int count);
	/**
	 * In this pattern {0} is the vc string and {1} is the int max.
	 */
	public String maxExistingCloneCountWarning(String vc, int max);
	public String resizeDatastoreInstructions(String datastoreName);
	public String configureNewDatastoreGroup(String groupName);
	public String notEnoughSpaceForClonesError(String volume, String space);
	public String filerLicenseError(String filer, String license);
	public String fcpNotAvailableError(String filer);
	public String noUsableIscsiInterfacesError(String filer);
	public String hostTypeSupportedError(String host, String os);
	public String numberOfClonesValidation(int maxDatastores);
	public String invalidControllerVersionError(String version);
	public String unknownControllerVersionError(String version);
	public String permissionsError(String kaminoService);
	public String permissionsErrorShort(String kaminoService);
	public String properties(String hostname);
}
