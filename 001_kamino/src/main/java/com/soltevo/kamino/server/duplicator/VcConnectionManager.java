package com.soltevo.kamino.server.duplicator;

import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.SessionManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Owns the vCenter session used for duplication. It prefers a cloned session so the caller's own
 * logout does not end ours, and it keeps the session alive with a timer.
 */
public class VcConnectionManager {
    private static final Logger logger = Logger.getLogger(VcConnectionManager.class);

    private final URL url;
    private final String session;
    private final String uName;
    private final String passwd;
    private final ServiceInstance mainSI;
    private final ServiceInstance clonedSI;
    private String vddkUsername;
    private String vddkPassword;

    // The keepAlive timer that will renew our connection every timerMinutes (or whatever was passed in)
    private Timer keepAliveTimer = null;
    private KeepAliveWorker keepAliveTask = null;
    
    // defaults
    private static final int timerMinutes = 10;
    /**
     * Works out to 10 minutes * 144 = 1440 minutes, or 24 hours. After that the worker cleans the
     * session up instead of pinging.
     */
    private static final int maxKeepAlives = 144;  // 24 hrs worth of timerMinutes intervals at 10 minutes per call
    
    public VcConnectionManager(ServiceInstance serviceInstance) {
        logger.debug("VcConnectionManager: ServiceInstance");
        this.url = serviceInstance.getServerConnection().getUrl();
        this.uName = serviceInstance.getServerConnection().getUsername();

        // Stays null here, and cleanUp uses a null passwd to decide not to log out mainSI, which
        // belongs to the caller.
        this.passwd = null;  // the user's pwd is stored in the serviceInstance

        this.mainSI = serviceInstance;
        clonedSI = getSIClone(mainSI);

        // if we've cloned ourselves a session use it!  Otherwise,
        // this is not good...keep our serviceInstance
        if (clonedSI != null) {
            this.session = clonedSI.getServerConnection().getSessionStr();
        } else {
            this.session = this.mainSI.getServerConnection().getSessionStr();
            logger.error("VcConnectionManager: Unable to clone session, if the user logs out our connection will fail!");
        }

        startTimer();
    }

    /**
     * Calls this(serviceInstance) first, so the timer is already running before the VDDK
     * credentials are set.
     */
    public VcConnectionManager(ServiceInstance serviceInstance, String vddkUsername, String vddkPassword) {
        this(serviceInstance);
        
        this.vddkUsername = vddkUsername;
        this.vddkPassword = vddkPassword;
    }

    
    //
    // We choose to create this object from a sessionId instead of a SessionManager so we can
    // clone it and maintain our own session
    // 
    public VcConnectionManager(String serviceUrl, String session)
            throws MalformedURLException {
        logger.debug("VcConnectionManager: " + serviceUrl);
        this.url = new URL(serviceUrl);

        // copy our session before we lose it
        ServiceInstance si = null;
        try {
            // Wraps the raw session id as a cookie so the new ServiceInstance can reuse it without
            // a password.
            si = new ServiceInstance(url, "vmware_soap_session=\"" + session + "\"", false);
        } catch (RemoteException e) {
            logger.error("Unable to create session.  Exception was '" +
                    VcInventory.getRemoteException(e) + "'.");
        }

        // A RemoteException is only logged above, so this null check is what makes construction
        // fail.
        if (si == null) {
            throw new IllegalStateException("Unable to create session.");
        }

        // save it
        this.mainSI = si;
        SessionManager sm = mainSI.getSessionManager();

        if (sm != null) {
            if (sm.getCurrentSession() != null) {
                this.uName = sm.getCurrentSession().getUserName();
            } else {
                logger.warn("VcConnectionManager: getCurrentSession returned null!");
                // Falls back to "unknown" so uName is always assigned, since it is a final field.
                this.uName = "unknown";
            }
        } else {
            logger.error("VcConnectionManager: getSessionManager returned null!");
            this.uName = "unknown";
        }
        clonedSI = getSIClone(mainSI);
        if (clonedSI != null) {
            this.session = clonedSI.getServerConnection().getSessionStr();
        } else {
            this.session = mainSI.getServerConnection().getSessionStr();
            logger.error("VcConnectionManager: Unable to clone session, if the user logs out our connection will fail!");
        }
        
        this.passwd = null;  // the user's pwd is stored in the serviceInstance
        
        startTimer();
    }

    //
    // This constructor is for when we can't start with a raw session
    // We want to be able to clone it and control our own session
    //
    public VcConnectionManager(String serviceUrl, String vcUser, String vcPass)
            throws RemoteException, MalformedURLException {
        logger.debug("VcConnectionManager: " + serviceUrl + "," + vcUser);
        this.url = new URL(serviceUrl);
        this.uName = vcUser;
        this.vddkUsername = uName;

        this.passwd = vcPass;
        this.vddkPassword = passwd;

        this.mainSI = new ServiceInstance(this.url, this.uName, this.passwd, false);
        // No clone is made here because this instance logged in itself and cleanUp logs it out
        // directly through passwd.
        this.clonedSI = null;
        session = mainSI.getServerConnection().getSessionStr();
        
        startTimer();
    }

    //
    // Test constructor
    //
    public VcConnectionManager(String serviceUrl, String vcUser, String vcPass, int keepAliveTimerMinutes)
            throws RemoteException, MalformedURLException {
        logger.debug("VcConnectionManager: " + serviceUrl + "," + vcUser + " keepAlive=" + keepAliveTimerMinutes);
        this.url = new URL(serviceUrl);
        this.uName = vcUser;
        this.vddkUsername = uName;

        this.passwd = vcPass;
        this.vddkPassword = passwd;

        this.mainSI = new ServiceInstance(this.url, this.uName, this.passwd, false);
        this.clonedSI = null;
        session = mainSI.getServerConnection().getSessionStr();
        
        startTimer(keepAliveTimerMinutes);
    }
    
    /**
     * Returns null when both attempts fail with RemoteException. A MalformedURLException is not
     * retried and is rethrown as IllegalStateException.
     */
    private ServiceInstance getSIClone(ServiceInstance source) {
        ServiceInstance si = null;
        try {
            si = source.getSessionManager().cloneSession(false);
        } catch (MalformedURLException e) {
            logger.error("Unable to clone session.  MalformedURLException.", e);
            throw new IllegalStateException("MalformedURLException ", e);
        } catch (RemoteException e) {
            logger.error("Unable to clone session.  Exception was '" +
                    VcInventory.getRemoteException(e) + "'.");

            // one retry
            try {
                si = source.getSessionManager().cloneSession(false);
            } catch (Exception e1) {
                logger.error("Unable to clone session on second try.  Exception was '" +
                        VcInventory.getRemoteException(e) + "'.");
            }
        }
        return si;
    }

    public URL getUrl() {
        return this.url;
    }

    public String getSession() {
        return this.session;
    }

    public String getVddkUsername() {
        return this.vddkUsername;
    }

    public String getVddkPassword() {
        return this.vddkPassword;
    }

    /**
     * The cloned session takes priority whenever it exists. All server calls, including
     * keep-alive, go through the instance returned here.
     */
    public ServiceInstance getServiceInstance() {

        /*
         * the cloned connection can be thought of as an agent on behalf of the main connection
         * it is purely service/server side - we don't have to worry about cleaning up our clients
         * hence we can just have one for now.
         */
        if (clonedSI != null) {
            return this.clonedSI;
        } else {
            return this.mainSI;
        }
    }

    /**
     * Stops the timer before logging out, so no keep-alive fires on a dead session. This is also
     * called from the worker itself once the 24-hour limit is passed.
     */
    public void cleanUp() {
        logger.debug("cleanUp: session " + this.toString());
        
        // if we're in here we are obviously no longer pinging 
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
        }
        if (keepAliveTask != null)
        {
        	keepAliveTask.cancel();
        }

        // Only sessions this object created are logged out. When the instance came from a session
        // id with no clone, it is left open for its owner.
        if (clonedSI != null) {
            clonedSI.getServerConnection().logout();
        } else if (passwd != null) // we created our si from scratch, so we log it out here
        {
            mainSI.getServerConnection().logout();
        } 
        // else we created our managers from a session id and passed it in

    } // ~cleanup()
    
    KeepAliveWorker getKeepAliveTask() {
    	return this.keepAliveTask;
    }
    
    @Override
    public String toString() {
        return "VcConnectionManager [session=" + session + ", uName=" + uName
                + ", url=" + url + "]";
    }

    /**
     * Uses the same four fields as equals, so the hashCode contract holds.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((passwd == null) ? 0 : passwd.hashCode());
        result = prime * result + ((session == null) ? 0 : session.hashCode());
        result = prime * result + ((uName == null) ? 0 : uName.hashCode());
        result = prime * result + ((url == null) ? 0 : url.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof VcConnectionManager)) {
			return false;
		}
        VcConnectionManager other = (VcConnectionManager) obj;
        if (this.passwd == null)
        {
        	if (other.passwd != null)
        	{
        		return false;
        	}
        }
        else if (!passwd.equals(other.passwd))
        {
        		return false;
        }
        if (this.session == null)
        {
        	if (other.session != null)
        	{
        		return false;
        	}
        }
        else if (!session.equals(other.session))
        {
        	return false;
        }
        if (this.uName == null)
        {
        	if (other.uName != null)
        	{
        		return false;
        	}
        }
        else if (!uName.equals(other.uName))
        {
        	return false;
        }
        if (this.url == null)
        {
        	if (other.url != null)
        	{
        		return false;
        	}
        }
        else if (!url.equals(other.url))
        {
        	return false;
        }
        return true;
    } // ~equals(VcConnectionManager obj)

    private void startTimer()
    {
    	startTimer(timerMinutes);
    }
    
    // schedules the keep-alive task; intervals below one minute are raised to one minute
    private void startTimer(int minutes)
    {
    	// A value of 0 or less would give Timer a non-positive period, which it rejects, so the
    	// interval is clamped to 1 minute.
    	if (minutes < 1) minutes = 1;
    	
    	logger.debug("startTimer: keep alive every " + minutes + " minutes for " + maxKeepAlives + "." );
        keepAliveTimer = new Timer();
        keepAliveTask = new KeepAliveWorker( this );
        // The first run waits one full period. At 10 minutes that is 600000 ms for both the delay
        // and the period.
        keepAliveTimer.scheduleAtFixedRate( keepAliveTask, 
                minutes * 60  * 1000L, // first run delayed by timerMinutes
                minutes * 60  * 1000L // thereafter, every timerMinutes 
                );
    }
    
    /** 
     * While we're using this VcConnectionManager to communicate with the VC, periodically
     * call the VC to keep the session alive.
     */    
    static class KeepAliveWorker extends TimerTask {
        private final VcConnectionManager vcm;
        /**
         * Counts every firing, including runs after cancel. It is never reset, so the limit is
         * measured from when the timer started, not from the last time the session was used.
         */
        private volatile int deadManCounter = 0;
        private volatile long lastFired = 0;
        private volatile boolean stopped = false;
        
        KeepAliveWorker( VcConnectionManager vcm ) {
        	this.vcm = vcm;
        }
        
        boolean isStopped() {
        	return stopped;
        }
        
        int getCounter() {
        	return this.deadManCounter;
        }
        
        long getLastFired() {
        	return this.lastFired;
        }
        
        @Override
        public boolean cancel()
        {
        	// Set before super.cancel so that a run already in progress, or one that fires late,
        	// sees stopped and skips the server call.
        	stopped = true;
        	
        	return super.cancel();
        }
        
        @Override
        public void run() { 
            
        	lastFired = System.currentTimeMillis();
            deadManCounter++;
            
            if (stopped)
            {
            	logger.error("keepAliveWorker.run: run fired after this task was canceled: " + vcm);
            }
            else
            {
            	try {
            		// The check is strictly greater than, so 144 pings are sent and cleanup
            		// happens on run 145, about 24h10m at the default interval.
            		if (deadManCounter > maxKeepAlives)
            		{
            			logger.warn("keepAliveWorker.run: the following session will be cleaned up: " + vcm);
            			vcm.cleanUp();
            		}
            		else
            		{
	                    logger.debug("keepAliveWorker.run: get about info for " + vcm );
	                    vcm.getServiceInstance().getAboutInfo();
            		}
                }
                catch ( Exception e ) {
                    logger.error("keepAliveWorker.run: Exception trying to test connection. " + e.getMessage());
                }
            }
        } // ~run
    };

}
