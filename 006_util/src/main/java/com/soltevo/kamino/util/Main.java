/*
 * Runs a command-line tool that registers or unregisters a vCenter plugin, or checks the vCenter
 * build, and reports the outcome only through the process exit code. The first argument picks the
 * mode (test, register, unregister or version), and the remaining arguments are read by position
 * for that mode. Each mode checks that the host answers, then tries a login through
 * VCRegistration.testConnect, and only then does its own work on a new VCRegistration. Codes used
 * here: 0 success, 1 bad login, 2 remote error, 3 malformed URL, 5 unreachable host, 6 I/O error,
 * 8 bad usage and 9 anything else; checkVersion adds 10 and 11.
 */
package com.soltevo.kamino.util;

import com.vmware.vim25.InvalidLogin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.rmi.RemoteException;

import org.apache.log4j.Logger;

public class Main {
    private static Logger logger = Logger.getLogger(Main.class);
    /**
     * All four usage lines are logged together each time the argument count or the mode is
     * rejected.
     */
    private static final String TEST_USE = "Usage: test vcServer username [password]";
    private static final String REG_USE =
        "Usage: register installDir webServer vcServer username [password]";
    private static final String UNREG_USE = "Usage: unregister vcServer username [password]";
    private static final String VERSION_USE = "Usage: version vcServer username [password]";

    public static void main(String[] args) {
        try {
           // Three is the minimum for the three-argument modes. Register needs five, so a register
           // call with three or four arguments fails on args[3] or args[4], and the outer handler
           // turns that exception into exit 9.
           if (args.length < 3) {
                // 8 = bad argument format
                logger.fatal(TEST_USE);
                logger.fatal(REG_USE);
                logger.fatal(UNREG_USE);
                logger.fatal(VERSION_USE);
                System.exit(8);
            }

            if (!args[0].equals("test") && !args[0].equals("register")
                && !args[0].equals("unregister") && !args[0].equals("version")) {
                logger.fatal(TEST_USE);
                logger.fatal(REG_USE);
                logger.fatal(UNREG_USE);
                logger.fatal(VERSION_USE);
                System.exit(8);
            } else {
                // Each of these stays null unless the chosen mode fills it. passwd stays null when
                // no password argument is given, and that null is passed to every later connection
                // call.
                String ip = null;
                String uname = null;
                String passwd = null;
                String installDir = null;
                String webServer = null;

                if (args[0].equals("test") || args[0].equals("unregister")
                    || args[0].equals("version")) {
                    // test|unregister|version vcServer username [password]
                    ip = args[1];
                    uname = args[2];
                    if (args.length > 3) {
                    	passwd = args[3] != null ? args[3] : "";
                    }
                } else {
                    // register installDir webServer vcServer username [password]
                    installDir = args[1];
                    webServer = args[2];
                    ip = args[3];
                    uname = args[4];
                    if (args.length > 5) {
                    	passwd = args[5] != null ? args[5] : "";
                    }
                }

                // Check the IP addresses, if the ip server ip is in the form
                // vcserver:port remove the port number before checking the ip.
                checkIp(ip);

                // check connection to VC server
                try {
                    // The login is tried before any change is made, so a bad host or bad
                    // credentials end the run here with 1, 2, 3 or 9. System.exit does not return,
                    // so each catch ends the process.
                    VCRegistration.testConnect(ip, uname, passwd);
                } catch (InvalidLogin e) {
                    // 1 = bad user name or passwd
                    logger.fatal("Login failed due to a bad username or password.", e);
                    System.exit(1);
                } catch (RemoteException e) {
                    // 2 = remote exception
                    logger.fatal("RemoteException", e);
                    System.exit(2);
                } catch (MalformedURLException e) {
                    // 3 = malformed ip address
                    logger.fatal("MalformedURLException", e);
                    System.exit(3);
                } catch (Exception e) {
                    // catch anything else
                    logger.fatal("Exception", e);
                    System.exit(9);
                }

                // Test mode stops here with 0 once the host answered and the login succeeded.
                if (args[0].equals("test")) {
                    // test mode is done.
                    logger.info("Test passed.");
                    System.exit(0);
                }

                // The constructor loads build info from the classpath. A missing file is only
                // logged, so construction goes on either way.
                VCRegistration reg = new VCRegistration();

                if (args[0].equals("register")) {
                    // webServer is used only in register mode, so it is checked only here, after
                    // the vCenter login has already passed.
                    checkIp(webServer);
                    try {
                        // RemoteException and MalformedURLException from the registration step are
                        // subclasses of IOException, so they also end here with exit 6 rather than
                        // with 2 or 3.
                        reg.register(installDir, webServer, ip, uname, passwd);
                    } catch (IOException e) {
                        // 6 = IOException
                        logger.fatal("IOException", e);
                        System.exit(6);
                    }
                    // 0 = success
                    System.exit(0);
                } else if (args[0].equals("unregister")) {
                    logger.info("performing unregister");
                    try {
                        reg.unregister(ip, uname, passwd);
                    } catch (IOException e) {
                        // 6 = IOException
                        logger.fatal("IOException", e);
                        System.exit(6);
                    }
                    // 0 = success
                    System.exit(0);
                } else if (args[0].equals("version")) {
                    logger.info("performing version");
                    try {
                        // checkVersion may exit with 10 or 11 on its own. If it returns, the build
                        // passed and the run exits 0. Exceptions other than IOException go to the
                        // outer catch and give 9.
                        reg.checkVersion(ip, uname, passwd);
                    } catch (IOException e) {
                        // 6 = IOException
                        logger.fatal("IOException", e);
                        System.exit(6);
                    }
                    // 0 = success
                    System.exit(0);
                }
            }
        } catch (Exception ee) {
            // Catches everything not handled above, including index errors from too few register
            // arguments, and maps it to 9.
            logger.fatal("Exception", ee);
            System.exit(9);
        }
    }

    /**
     * @param ip ip address to check.
     */
    static void checkIp(String ip) {
        // Exits the process with 5 instead of returning a failure, so callers go on only for a
        // host that answers. Text from the first colon on is dropped, so "vc01:8443" is probed as
        // "vc01". isReachable waits up to 3000 ms. A null ip throws at contains and is caught
        // here, which also gives exit 5.
        try {
            if (ip.contains(":")) {
                // strip the port from an ip:port combination.
                ip = ip.substring(0, ip.indexOf(":"));
            }
            if (InetAddress.getByName(ip).isReachable(3000)) {
                logger.debug("ping check passed.");
            } else {
                // if the isReachable returned false the ip address is bad
                logger.fatal("Failed to reach " + ip);
                // 5 = bad ip address
                System.exit(5);
            }
        } catch (Exception e) {
            // if getByName throws an exception the IP address is not correctly formed
            logger.fatal("Failed to reach " + ip, e);
            // 5 = bad ip address
            System.exit(5);
        }
    }
}
