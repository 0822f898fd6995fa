package com.soltevo.kamino.data;

/**
 * Log levels that each carry the numeric severity listed in the table above; a smaller number is
 * more severe.
 */
public enum LoggerLogLevel {
	//
	// How these messages map to the severity levels of EMS/ZAPI
	//    LOG_LEVEL_EMERG = 00, /* system is unusable */
    //    LOG_LEVEL_ALERT = 01, /* action must be taken immediately */
    //    LOG_LEVEL_CRIT = 02,  /* critical conditions */
    //    LOG_LEVEL_ERR = 03,   /* error conditions */
    //    LOG_LEVEL_WARNING = 04,       /* warning conditions */
    //    LOG_LEVEL_NOTICE = 05,        /* normal but signification condition */
    //    LOG_LEVEL_INFO = 06,  /* informational */
    //    LOG_LEVEL_DEBUG = 07        /* debug-level messages */
    //
    // package com.soltevo.offtap.ems.helper.logging.ZapiEms  OfftapLogger
    // Directs messages to EMS and appropriate SLF4J logger
    //
    // Following the general Java log4j levels.
    //
    // Here is where the packag names converted to ZAPI severity levels 
    debug(7),		// Maps to Debug
    /**
     * info has no separate EMS comment, unlike error and fatal.
     */
    info(6),		// Maps to info 
    error(3),		// Maps to Err  Also, worthy of an EMS log message
    fatal(2);   	// Maps to Critical  Also, worthy of an EMS log message
    
	/**
	 * Fixed per constant at declaration; there is no setter.
	 */
	private final int zapiEmsLevel ; 
	
	LoggerLogLevel( int zapiLevel){ this.zapiEmsLevel = zapiLevel;};
	
	public int zapiEmsLevel() { return zapiEmsLevel; } ; 
	
};
