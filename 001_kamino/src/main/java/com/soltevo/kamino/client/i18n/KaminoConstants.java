/*
 * Declares the fixed, translatable labels, titles, instructions and error texts for the kamino GWT
 * client, grouped by screen: the welcome page, the storage controllers page, the clone wizard and
 * shared strings. Client code obtains an implementation through GWT.create, which GWT generates at
 * compile time. Each method returns the value stored under its @Key in this interface's properties
 * files for the compiled locale. No method takes arguments, so text that needs values inserted
 * belongs in KaminoMessages instead.
 */
package com.soltevo.kamino.client.i18n;

import com.google.gwt.i18n.client.Constants;

/**
 * Extending Constants means values are resolved when GWT compiles the client, not fetched at run
 * time. A changed properties file therefore takes effect only after recompiling, and a key with no
 * value in the default properties file stops the GWT compile.
 */
public interface KaminoConstants extends Constants {
	
	// Welcome Page
	@Key("gettingStartedTab") 		String gettingStartedTab();
	@Key("gettingStartedQuestion") 	String gettingStartedQuestion();
	@Key("gettingStartedInfo") 		String gettingStartedInfo();
	@Key("gettingStartedAccess") 	String gettingStartedAccess();
	@Key("homePage")				String homePage();
	@Key("companyWebSite") 			String companyWebSite();
	
	// Storage Controllers Page
	@Key("filersTab")			String filersTab();
	@Key("filersTableName")		String filersTableName();
	/**
	 * The missing space between the annotation and the return type has no effect on the
	 * declaration.
	 */
	@Key("filersTableIPAddress")String filersTableIPAddress();
	@Key("filersTableSSL")		String filersTableSSL();
	@Key("addStorageController")	String addStorageController();
	@Key("removeStorageController")	String removeStorageController();
	@Key("viewStorageDetails")	String viewStorageDetails();
	@Key("updateSavedCredentials")	String updateSavedCredentials();
	/**
	 * This properties() takes no argument. KaminoMessages has a separate properties(String) read
	 * from that interface's own properties files, so the two keys do not collide.
	 */
	@Key("properties")			String properties();
	@Key("addFilerDialogTitle")	String addFilerDialogTitle();
	@Key("hostNameOrIpAddress")	String hostNameOrIpAddress();
	@Key("username")			String username();
	@Key("password")			String password();
	@Key("ssl")					String ssl();
	@Key("advancedOptions")		String advancedOptions();
	@Key("longRunningTaskWarning")	String longRunningTaskWarning();
	@Key("vcPassword")			String vcPassword();
	@Key("validatePassword")	String validatePassword();
	@Key("validatingVCPassword")String validatingVCPassword();
	@Key("vcPasswordError")		String vcPasswordError();
	@Key("vcPasswordValidated")	String vcPasswordValidated();
	@Key("saveCredentialsLabel")String saveCredentialsLabel();
	@Key("pleaseWaitLabel")		String pleaseWaitLabel();
	@Key("updatingController")	String updatingController();
	@Key("controllerAddedSuccessfully") String controllerAddedSuccessfully();
	@Key("controllerUpdatedSuccessfully") String controllerUpdatedSuccessfully();
	@Key("controllerRemovedSuccessfully") String controllerRemovedSuccessfully();
	@Key("newPassword")			String newPassword();
	@Key("confirmNewPassword")	String confirmNewPassword();
	@Key("credentialsUpdatedSuccessfully")	String credentialsUpdatedSuccessfully();
	@Key("passwordsDoNotMatchError")		String passwordsDoNotMatchError();
	@Key("propertiesInstructions")		String propertiesInstructions();
	@Key("interfaces")			String interfaces();
	@Key("volumes")				String volumes();
	@Key("aggrs")				String aggrs();
	@Key("lockChanges")			String lockChanges();
	@Key("confirmCredentials")	String confirmCredentials();
	@Key("confirming")			String confirming();
	@Key("name")				String name();
	@Key("used")				String used();
	@Key("available")			String available();
	@Key("deduplicated")		String deduplicated();
	@Key("deduplicatedPercent")	String deduplicatedPercent();
	/**
	 * The error strings from here through connectionTimedOutError are only texts. This interface
	 * does not choose among them; the code handling a failure must pick which one to show.
	 */
	@Key("sslError")			String sslError();
	@Key("authenticationError") String authenticationError();
	@Key("apiError")			String apiError();
	@Key("protocolError")		String protocolError();
	@Key("proxyApiError")		String proxyApiError();
	@Key("generalError")		String generalError();
	@Key("hostNotFoundError")	String hostNotFoundError();
	@Key("connectionRefusedError") String connectionRefusedError();
	@Key("connectionTimedOutError") String connectionTimedOutError();
	@Key("timeoutError")		String timeoutError();
	/**
	 * These licensing errors are fixed wording. The form that names a specific controller and
	 * license is filerLicenseError in KaminoMessages.
	 */
	@Key("asisNotLicensedError")	String asisNotLicensedError();
	@Key("flexcloneNotLicensedError")	String flexcloneNotLicensedError();
	@Key("nfsFcpOrIscsiNotLicensedError")	String nfsFcpOrIscsiNotLicensedError();
	@Key("filerAlreadyAddedError") String filerAlreadyAddedError();
	@Key("multistoreLicensedError")String multistoreLicensedError();
	@Key("vmfsDoesNotSupportOperationError") String vmfsDoesNotSupportOperationError();
	@Key("noDatastoresError")	String noDatastoresError();
	@Key("removeFilerDialogTitle")String removeFilerDialogTitle();
	@Key("confirmRemoveFiler")	String confirmRemoveFiler();
	
	// Clone Wizard
	@Key("cloneWizardTitle")	String cloneWizardTitle();
	@Key("welcomeStep")			String welcomeStep();
	@Key("welcomeTitle")		String welcomeTitle();
	@Key("welcomeQuestion")		String welcomeQuestion();
	@Key("filerDetailsStep")	String filerDetailsStep();
	@Key("filerDetailsTitle")	String filerDetailsTitle();
	@Key("filerDetailsQuestion")String filerDetailsQuestion();
	@Key("filerDetailsInstructions") String filerDetailsInstructions();
	@Key("filer")				String filer();
	@Key("cloneInProgressError")String cloneInProgressError();
	@Key("provisioningInProgressError") String provisioningInProgressError();
	@Key("wizardAlreadyActiveError") String wizardAlreadyActiveError();
	@Key("noQualifiedHostsError") 	String noQualifiedHostsError();
	@Key("cannotCreateClonesError") String cannotCreateClonesError();
	@Key("cannotProvisionStorageError") String cannotProvisionStorageError();
	@Key("noDatastoreTypesAvailableError") String noDatastoreTypesAvailableError();	
	@Key("cloneDestinationStep") 	String cloneDestinationStep();
	@Key("cloneDestinationTitle") 	String cloneDestinationTitle();
	@Key("cloneDestinationQuestion")String cloneDestinationQuestion();
	@Key("cloneDestinationInstructions") 	String cloneDestinationInstructions();
	@Key("validatingFiler")		String validatingFiler();
	@Key("datastoreType") 		String datastoreType();
	@Key("datastoreTypeTitle") 	String datastoreTypeTitle();
	@Key("datastoreTypeQuestion") String datastoreTypeQuestion();
	@Key("nfs") 				String nfs();
	@Key("vmfs") 				String vmfs();
	/**
	 * These two errors name no controller or aggregate. A message that includes such a name would
	 * need a new KaminoMessages method with a parameter.
	 */
	@Key("noAvailableAggrsError")	String noAvailableAggrsError();
	@Key("noAvailableVolumesError")	String noAvailableVolumesError();
	@Key("vmDetailsStep")		String vmDetailsStep();
	@Key("vmDetailsTitle")		String vmDetailsTitle();
	@Key("vmDetailsQuestion")	String vmDetailsQuestion();
	@Key("cloneDetailsStep")	String cloneDetailsStep();
	@Key("cloneDetailsTitle")	String cloneDetailsTitle();
	@Key("cloneDetailsQuestion")String cloneDetailsQuestion();
	@Key("cloneDetailsInstructions") String cloneDetailsInstructions();
	@Key("numberOfClones")		String numberOfClones();
	@Key("vmsPerDatastore")		String vmsPerDatastore();
	@Key("total")				String total();
	@Key("datastore")			String datastore();
	@Key("numberOfDatastores")	String numberOfDatastores();
	@Key("cloneName")			String cloneName();
	@Key("startingCloneNumber")	String startingCloneNumber();
	@Key("cloneNumberIncrement")String cloneNumberIncrement();
	@Key("applyCustSpec")		String applyCustSpec();
	@Key("custSpec")			String custSpec();
	@Key("powerOn")				String powerOn();
	@Key("createImportFile")	String createImportFile();
	@Key("connectionBroker")	String connectionBroker();
	@Key("createNewDatastores")	String createNewDatastores();
	/**
	 * sampleCloneNames returns one fixed string. Any sample names built from a clone name and
	 * numbers must be produced outside this method.
	 */
	@Key("sampleCloneNames")	String sampleCloneNames(); 
	@Key("successfulCreationWarning")	String successfulCreationWarning();
	@Key("inpWarning")			String inpWarning();
	@Key("snapshotWarning")		String snapshotWarning();
	@Key("datastoreCreationStep")	String datastoreCreationStep();
	@Key("datastoreCreationTitle")	String datastoreCreationTitle();
	@Key("datastoreCreationQuestion") String datastoreCreationQuestion();
	@Key("datastoreCreationInstructions")String datastoreCreationInstructions();
	@Key("createNFSDatastores")	String createNFSDatastores();
	@Key("createVMFSDatastores")String createVMFSDatastores();
	@Key("remove")				String remove();
	@Key("configure")			String configure();
	@Key("removeNewDatastore")	String removeNewDatastore();
	@Key("confirmRemoveNewDatastore")	String confirmRemoveNewDatastore();
	@Key("createNewDatastoreGroup")	String createNewDatastoreGroup();
	@Key("defaultSizeNote")		String defaultSizeNote();
	@Key("datastoreAssignmentStep")	String datastoreAssignmentStep();
	@Key("datastoreAssignmentTitle")String datastoreAssignmentTitle();
	@Key("datastoreAssignmentQuestion")String datastoreAssignmentQuestion();
	@Key("buildingExistingDatastores")String buildingExistingDatastores();
	@Key("capacity")			String capacity();
	@Key("freeSpace")			String freeSpace();
	@Key("configurationFile")	String configurationFile();
	@Key("connectionBrokerStep")	String connectionBrokerStep();
	@Key("connectionBrokerTitle")	String connectionBrokerTitle();
	@Key("connectionBrokerQuestion")	String connectionBrokerQuestion();
	@Key("vmwareView")			String vmwareView();
	@Key("xenDesktop")			String xenDesktop();
	@Key("viewServerHost")		String viewServerHost();
	@Key("domain")				String domain();
	@Key("domainUsername")		String domainUsername();
	@Key("domainPassword")		String domainPassword();
	@Key("individualDesktops")	String individualDesktops();
	@Key("manualDesktopPool")	String manualDesktopPool();
	@Key("desktopType")			String desktopType();
	@Key("persistent")			String persistent();
	@Key("nonPersistent")		String nonPersistent();
	@Key("accessMode")			String accessMode();
	@Key("newPool")				String newPool();
	@Key("existingPool")		String existingPool();
	@Key("poolType")			String poolType();
	@Key("poolName")			String poolName();
	@Key("validateCredentials")	String validateCredentials();
	@Key("attemptingViewServerAuthentication") String attemptingViewServerAuthentication();
	@Key("gettingDesktopPools") String gettingDesktopPools();
	@Key("validatingDesktopNames")		String validatingDesktopNames();
	@Key("noExistingPoolsError")		String noExistingPoolsError();
	@Key("desktopNameExistsError")		String desktopNameExistsError();
	@Key("noVcAddedToViewServer")	String noVcAddedToViewServer();
	@Key("datastoreDetailsStep")	String datastoreDetailsStep();
	/**
	 * Provisioning and cloning share datastoreDetailsStep but have separate title and question
	 * keys. A change to one wizard's wording must therefore be made under its own key.
	 */
	@Key("provisioningDatastoreDetailsTitle")	String provisioningDatastoreDetailsTitle();
	@Key("cloningDatastoreDetailsTitle")	String cloningDatastoreDetailsTitle();
	@Key("provisioningDatastoreDetailsQuestion")	String provisioningDatastoreDetailsQuestion();
	@Key("cloningDatastoreDetailsQuestion")	String cloningDatastoreDetailsQuestion();
	/**
	 * The protocol labels nfs, vmfs, fcp and iScsi are display strings only. Keys are
	 * case-sensitive, so iScsi must be spelled with that capitalization in each properties file.
	 */
	@Key("protocol")			String protocol();
	@Key("fcp")					String fcp();
	@Key("iScsi")				String iScsi();
	@Key("datastoreName")		String datastoreName();
	@Key("aggr")				String aggr();
	@Key("volume")				String volume();	
	@Key("thinProvision")		String thinProvision();
	@Key("autoGrow")			String autoGrow();
	@Key("growIncrement")		String growIncrement();
	@Key("maxGrowSize")			String maxGrowSize();
	@Key("setDatastoreName")	String setDatastoreName();
	@Key("groupName")			String groupName();
	@Key("goldenVolumeName")	String goldenVolumeName();
	@Key("advanced")			String advanced();
	@Key("basic")				String basic();
	@Key("basicAssignmentInstructions")	String basicAssignmentInstructions();
	@Key("advancedAssignmentInstructions")	String advancedAssignmentInstructions();
	@Key("file")				String file();
	@Key("size")				String size();
	@Key("overSubscriptionWarning")	String overSubscriptionWarning();
	@Key("summaryStep")			String summaryStep();
	@Key("summaryTitle")		String summaryTitle();
	@Key("summaryQuestion")		String summaryQuestion();
	@Key("summaryInstructions")	String summaryInstructions();
	@Key("provisioningDestination") String provisioningDestination();
	@Key("importFileLocation")	String importFileLocation();
	@Key("importFilePath")		String importFilePath();
	@Key("applyingConfiguration")	String applyingConfiguration();
	/**
	 * Every caller reads the same button captions, so changing one of these values changes it on
	 * all screens that use it.
	 */
	@Key("helpButton")			String helpButton();
	@Key("backButton")			String backButton();
	@Key("nextButton")			String nextButton();
	@Key("cancelButton") 		String cancelButton();
	@Key("finishButton")		String finishButton();
	@Key("applyButton")			String applyButton();
	@Key("okButton")			String okButton();
	@Key("loading") 			String loading();
	@Key("templateName") 		String templateName();
	
	// Other Common Strings
	@Key("yes") 				String yes();
	@Key("no") 					String no();
	@Key("info") 				String info();
	@Key("warning")				String warning();
	@Key("error")				String error();
	/**
	 * The validation errors from here on carry no names or limits, so any offending value has to
	 * be shown separately by the caller.
	 */
	@Key("cloneNameTooLongError") String cloneNameTooLongError();
	@Key("invalidCloneNameError") String invalidCloneNameError();
	@Key("vmNameAlreadyExistsError") 	String vmNameAlreadyExistsError();
	@Key("dsNameAlreadyExistsError") 	String dsNameAlreadyExistsError();
	@Key("invalidDatastoreNameError") 	String invalidDatastoreNameError();
	@Key("longDatastoreNameError") 	String longDatastoreNameError();
	@Key("duplicateDsNameError") 	String duplicateDsNameError();
	@Key("powerOnError")		String powerOnError();
	@Key("diskSizeError") 		String diskSizeError();
	@Key("rdmError")	String rdmError();
	
	@Key("connectionStateError")	String connectionStateError();
	@Key("noFilersError") 		String noFilersError();
	@Key("clusterNotOkError")	String clusterNotOkError();
	@Key("notNetAppDatastoreError") String notNetAppDatastoreError();
	@Key("growIncrementError")	String growIncrementError();
	@Key("cannotGuaranteeSpaceError") String cannotGuaranteeSpaceError();
	@Key("invalidPoolNameError") String invalidPoolNameError();
	
	/**
	 * These four are texts for LDAP failures, such as an LDAPException from
	 * validateViewServerCredentials. This interface does not pick among them; the handling code
	 * must.
	 */
	@Key("ldapServerDown") String ldapServerDown();
	/**
	 * The annotation on its own line still applies to the method declared on the next line.
	 */
	@Key("ldapInvalidCredentials") 
							String ldapInvalidCredentials();
	@Key("ldapTimeout") 	String ldapTimeout();
	@Key("ldapOther") 		String ldapOther();
	
	/**
	 * The instruction text for this dialog that names the storage is destroyDataStoreInstructions
	 * in KaminoMessages, because constants cannot take arguments.
	 */
	@Key("destroyDatastoreTitle")	String destroyDatastoreTitle();
	@Key("vmName")				String vmName();
	@Key("vmPowerState")		String vmPowerState();
	@Key("on")					String on();
	@Key("off")					String off();
	@Key("confirm")				String confirm();
	@Key("confirmDestroyDatastore")	String confirmDestroyDatastore();
	@Key("destroyInProgressError") 	String destroyInProgressError();
	@Key("cannotAuthenticateFilerError") 	String cannotAuthenticateFilerError();
	
	@Key("dedupeDatastoreTitle") 	String dedupeDatastoreTitle();
	@Key("deduplicationStatus")		String deduplicationStatus();
	@Key("volumeName")				String volumeName();
	@Key("dedupeStatus")			String dedupeStatus();
	@Key("spaceSaved")				String spaceSaved();
	@Key("percentSaved")			String percentSaved();
	@Key("lastSisStart")			String lastSisStart();
	@Key("lastSisEnd")				String lastSisEnd();
	@Key("deduplicationSettings")	String deduplicationSettings();
	/**
	 * The state labels enabled and disabled are separate keys from the action captions
	 * enableDeduplication and disableDeduplication. Each needs its own translation.
	 */
	@Key("dedupeState")				String dedupeState();
	@Key("enabled")					String enabled();
	@Key("disabled")				String disabled();
	@Key("enableDeduplication")		String enableDeduplication();
	@Key("disableDeduplication")	String disableDeduplication();
	@Key("stopDeduplication") 		String stopDeduplication();
	@Key("startDeduplication") 		String startDeduplication();
	@Key("rescan")					String rescan();
	@Key("confirmDedupeChanges")	String confirmDedupeChanges();
	@Key("dedupeNotLicensedError") 	String dedupeNotLicensedError();
	
	/**
	 * The resize instructions that name the datastore come from resizeDatastoreInstructions in
	 * KaminoMessages, not from this group.
	 */
	@Key("resizeDatastoreTitle")	String resizeDatastoreTitle();
	@Key("volumeSettings")			String volumeSettings();
	@Key("totalSize")				String totalSize();
	@Key("usedSize") 				String usedSize();
	@Key("snapshotReservePercent")	String snapshotReservePercent();
	@Key("minimumSize")				String minimumSize();
	@Key("maximumSize")				String maximumSize();
	@Key("currentSize")				String currentSize();
	@Key("newSize")					String newSize();
	@Key("confirmResizeDatastore")	String confirmResizeDatastore();
	
	@Key("resizeSnapMirrorError") 	String resizeSnapMirrorError();
	
	/**
	 * The provisioning wizard's title is a separate key from cloneWizardTitle, so the two wizards
	 * can be worded independently.
	 */
	@Key("provisioningWizardTitle")	String provisioningWizardTitle();
}
