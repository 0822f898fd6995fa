/*
 * Declares the user-facing texts of the client UI as a GWT Constants interface. Each no-argument
 * method names one localized string, which GWT resolves per locale from the property whose key
 * matches the method name. The methods are grouped by where the text appears: tabs, the filer
 * table and its dialogs, controller errors, each clone wizard step, standard buttons, error
 * levels, wizard validation errors, LDAP errors and the destroy datastore dialog. LDAPException
 * reads its messages through an instance stored in the GXT Registry under "constants".
 */
package com.soltevo.kamino.client.i18n;

import com.google.gwt.i18n.client.Constants;

/**
 * GWT builds the implementation from this interface and looks each string up by method name, so a
 * new method needs a property key with the same name.
 */
public interface KaminoConstants extends Constants {

  //
  // Kamino tabs
  //

  public String gettingStartedTab();
  public String gettingStartedQuestion();
  public String gettingStartedInfo();
  public String gettingStartedAccess();
  public String netAppHomePage();

  //
  // Filers tab
  //

  public String filersTab();

  /**
   * Column headers of the filers table, matching the name, IP address and SSL values a Filer
   * carries.
   */
  public String filersTableName();
  public String filersTableIPAddress();
  public String filersTableSSL();

  public String addFilerButtonLabel();
  public String removeFilerButtonLabel();

  //
  // Add filers dialog
  //

  public String addFilerDialogTitle();
  public String hostNameOrIpAddress();
  public String usernameLabel();
  public String passwordLabel();
  public String sslLabel();
  public String advancedOptions();
  public String longRunningTaskWarning();
  /**
   * Texts for checking a VirtualCenter password: the prompt, the action, the in-progress note and
   * the failure and success messages.
   */
  public String vcPassword();
  public String validatePassword();
  public String validatingVCPassword();
  public String vcPasswordError();
  public String vcPasswordValidated();
  public String saveCredentialsLabel();
  public String pleaseWaitLabel();
  public String controllerAddedSuccessfully();

  //
  // Filer error messages
  //

  public String controllerRemovedSuccessfully();
  /**
   * Messages for a failed connection to a controller or check of one. They run from transport
   * problems (SSL, unknown host, refused, timed out) through authentication and API errors to
   * unsupported versions and missing licenses.
   */
  public String sslError();
  public String authenticationError();
  public String apiError();
  public String protocolError();
  public String proxyApiError();
  public String generalError();
  public String hostNotFoundError();
  public String connectionRefusedError();
  public String connectionTimedOutError();
  public String invalidControllerVersionError();
  public String unknownControllerVersionError();
  public String timeoutError();
  public String asisNotLicensedError();
  public String flexcloneNotLicensedError();
  public String nfsNotLicensedError();
  public String filerAlreadyAddedError();
   public String multistoreLicensedError();

  //
  // Remove filer warning dialog
  //

  public String removeFilerDialogTitle();
  public String confirmRemoveFiler();

  //
  // Clone wizard
  //

  public String cloneWizardTitle();

  // Step one: welcome

  public String welcomeStep();
  public String welcomeTitle();
  public String welcomeQuestion();


  // Step two: filer details

  public String filerDetailsStep();
  public String filerDetailsTitle();
  public String filerDetailsQuestion();
  public String filerDetailsInstructions();
  public String filer();

  // Clone wizard warnings

  public String cloneInProgressError();
  /**
   * Refusal texts for opening the wizard while a clone runs or while the wizard is already open.
   */
  public String wizardAlreadyActiveError();

  // Step three: clone destination

  public String cloneDestinationStep();
  public String cloneDestinationTitle();
  public String cloneDestinationQuestion();
  public String cloneDestinationInstructions();
  public String validatingFiler();

  // Step four: creation path

  public String creationPathStep();
  public String creationPathTitle();
  public String creationPathQuestion();
  /**
   * Labels of the two creation paths, one using existing datastores and one creating new ones,
   * like the createClones variants in ServerService.
   */
  public String existingDataStoresRadio();
  public String newDataStoresRadio();

  // Step five: clone details

  public String cloneDetailsStep();
  public String cloneDetailsTitle();
  public String cloneDetailsQuestion();
  public String cloneDetailsInstructions();
  /**
   * Labels for the clone count, the VMs per datastore and their total.
   */
  public String numberOfClones();
  public String vmsPerDataStore();
  public String total();
  public String datastore();
  public String numberOfDatastores();
  public String cloneName();
  public String startingCloneNumber();
  public String applyCustSpec();
  public String custSpec();
  public String powerOn();
  public String sampleCloneNames();
  public String inpWarning();

  // Step six: view server

  public String viewServerStep();
  public String viewServerTitle();
  public String viewServerQuestion();
  public String createImportFile();
  public String viewServerHost();
  public String domain();
  public String domainUsername();
  public String domainPassword();
  /**
   * Labels for the two DesktopType choices, INDIVIDUAL_DESKTOP and DESKTOP_POOL.
   */
  public String individualDesktops();
  public String manualDesktopPool();
  public String desktopType();
  /**
   * Labels for the two AccessMode values, PERSISTENT and NON_PERSISTENT.
   */
  public String persistent();
  public String nonPersistent();
  public String accessMode();
  /**
   * Labels for the two PoolType values, NEW and EXISTING.
   */
  public String newPool();
  public String existingPool();
  public String poolType();
  public String poolName();
  public String validateCredentials();
  public String attemptingViewServerAuthentication();
  public String credentialsValidated();
  public String noVcAddedToViewServer();

  // Step seven: data store details (if new data stores are created)

  public String dataStoreDetailsStep();
  public String dataStoreDetailsTitle();
  public String dataStoreDetailsQuestion();
  public String dataStoreDetailsInstructions();
  public String dataStoreSize();
  public String dataStoreName();
  public String aggr();
  public String thinProvision();
  public String setDataStoreName();
  public String goldenVolumeName();
  public String overSubscriptionWarning();


  // Step eight: summary

  public String summaryStep();
  public String summaryTitle();
  public String summaryQuestion();
  public String summaryInstructions();
  public String importFileLocation();
  public String importFilePath();
  public String applyingConfiguration();

  //
  // Standard buttons
  //

  public String helpButton();
  public String backButton();
  public String nextButton();
  public String cancelButton();
  public String finishButton();
  public String applyButton();
  public String okButton();

  //
  // Standard words and phrases
  //

  public String loading();
  public String templateName();
  public String yes();
  public String no();

  //
  // Error levels
  //

  public String info();
  public String warning();
  public String error();

  //
  // Clone wizard internal errors
  //


  public String cloneNameTooLongError();
  /**
   * Validation messages the clone wizard shows for bad or duplicate VM and datastore names and for
   * other conditions that stop a clone.
   */
  public String noAlphaCloneNameError();
  public String invalidCloneNameError();
  public String vmNameAlreadyExistsError();
  public String dsNameAlreadyExistsError();
  public String invalidDataStoreNameError();
  public String duplicateDsNameError();
  public String powerOnError();
  public String diskSizeError();
  public String rdmError();
  public String connectionStateError();
  public String noFilersError();
  public String notNetAppDataStoreError();
  public String cannotGuaranteeSpaceError();
  public String invalidPoolNameError();

  //
  // LDAP errors
  //

  public String ldapServerDown();
  /**
   * LDAPException.getUserFriendlyErrorMessage chooses among these four: ldapServerDown for code
   * 81, ldapInvalidCredentials for 49, ldapTimeout for 85 and ldapOther for any other code.
   */
  public String ldapInvalidCredentials();
  public String ldapTimeout();
  public String ldapOther();

  //
  // Destroy data store dialog
  //

  public String destroyDataStoreTitle();
  /**
   * Column headers and power-state words for the VM list in the destroy datastore dialog.
   */
  public String vmName();
  public String vmPowerState();
  public String on();
  public String off();
  public String confirm();
  public String confirmDestroyDataStore();
  public String destroyInProgressError();

  //
  // Clone manager
  //

  public String cannotAuthenticateFilerError();
}
