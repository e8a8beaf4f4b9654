/*
 * Decides whether the current registration is licensed, then keeps a server session alive while it
 * is used. Callers get one shared instance per set of license parameters from
 * getLicensePluginModel and call checkLicense. That call gives demo registrations the string
 * "demo" at once. Order ids found in the static offline set get a local check only. All others
 * contact the license server through OnlineModel and fall back to an OfflineModel check if the
 * server can't be reached. When the parameters ask for an open connection, a daemon
 * KeepAliveThread pings the server under heartbeatLock, and forceUpdate and close coordinate with
 * it through that lock.
 */
package com.nortetix.license.client.network;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.Registration;
import com.nortetix.shared.StringUtils;
import com.nortetix.thread.TimeoutTask;
import com.nortetix.util.PropertiesHolder;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.jetbrains.annotations.Nullable;

public class LicensePluginModel {
    private static final Logger log = Logger.getLogger(LicensePluginModel.class.getName());
    /**
     * Order ids listed here skip the server and are verified only locally. The set is static, so
     * every instance shares it, and a Set keeps one copy of any id added more than once.
     */
    private static final Set<Integer> offlineOrderIds = new HashSet<Integer>();
    private final LicenseParams params;
    private KeepAliveThread _keepAliveThread;
    private String sessionId;
    /**
     * Milliseconds the heartbeat thread waits between server contacts. It starts at 0, which
     * Object.wait treats as waiting until notified; the server reply or checkOffline sets it
     * before the thread normally runs.
     */
    private volatile int heartbeat = 0;
    /**
     * Monitor shared by KeepAliveThread and forceUpdate: the thread sleeps on it between pings and
     * calls notifyAll after each ping so waiting callers wake.
     */
    private final Object heartbeatLock = new Object();
    private OnlineModel onlineModel;
    private PropertiesHolder props;
    private Short productCode;

    /**
     * The single cached instance, read and replaced only while holding the LicensePluginModel
     * class lock.
     */
    private static LicensePluginModel sharedModel = null;

    static {
        // The offlineOrderIds field is declared above this block, so it is already initialised
        // when these calls run; moving the block above that declaration would make
        // addOfflineOrderId fail.
        addOfflineOrderId(36299);
        addOfflineOrderId(57798);
        addOfflineOrderId(59082);
        addOfflineOrderId(63837);
        addOfflineOrderId(63838);
        addOfflineOrderId(63839);
        addOfflineOrderId(63840);
        addOfflineOrderId(63841);
        addOfflineOrderId(53734);
        addOfflineOrderId(0);
        addOfflineOrderId(62527);
        addOfflineOrderId(61277);
        addOfflineOrderId(64887);
        addOfflineOrderId(40024);
        addOfflineOrderId(11086);
        addOfflineOrderId(14155);
        addOfflineOrderId(65782);
        addOfflineOrderId(37554);
        addOfflineOrderId(52218);
        addOfflineOrderId(63933);
        addOfflineOrderId(63934);
        addOfflineOrderId(67398);
        addOfflineOrderId(34459);
        addOfflineOrderId(63189);
        addOfflineOrderId(67720);
        addOfflineOrderId(44160);
        addOfflineOrderId(67534);
        addOfflineOrderId(69277);
        addOfflineOrderId(69753);
        addOfflineOrderId(67028);
        addOfflineOrderId(44711);
        addOfflineOrderId(58866);
        addOfflineOrderId(88304);
        addOfflineOrderId(62308);
        addOfflineOrderId(8988);
        addOfflineOrderId(54680);
        addOfflineOrderId(55067);
        addOfflineOrderId(70510);
        addOfflineOrderId(74861);
        addOfflineOrderId(76455);
        addOfflineOrderId(81505);
        addOfflineOrderId(78534);
        addOfflineOrderId(77030);
        addOfflineOrderId(77819);
        addOfflineOrderId(73810);
        addOfflineOrderId(80394);
        addOfflineOrderId(34835);
        addOfflineOrderId(81300);
        addOfflineOrderId(82645);
        addOfflineOrderId(83159);
        addOfflineOrderId(79272);
        addOfflineOrderId(83537);
        addOfflineOrderId(72594);
        addOfflineOrderId(85731);
        addOfflineOrderId(59767);
        addOfflineOrderId(85650);
        addOfflineOrderId(42751);
        addOfflineOrderId(86744);
        addOfflineOrderId(44160);
        addOfflineOrderId(90976);
        addOfflineOrderId(91561);
        addOfflineOrderId(90283);
        addOfflineOrderId(92961);
        addOfflineOrderId(90392);
        addOfflineOrderId(86019);
        addOfflineOrderId(64238);
        addOfflineOrderId(90253);
        addOfflineOrderId(93889);
        addOfflineOrderId(96865);
        addOfflineOrderId(95188);
        addOfflineOrderId(99189);
        addOfflineOrderId(99231);
        addOfflineOrderId(99468);
        addOfflineOrderId(100007);
        addOfflineOrderId(100009);
        addOfflineOrderId(106873);
        addOfflineOrderId(107378);
        addOfflineOrderId(107026);
        addOfflineOrderId(107635);
        addOfflineOrderId(109124);
        addOfflineOrderId(110328);
        addOfflineOrderId(111580);
        addOfflineOrderId(107551);
        addOfflineOrderId(111554);
        addOfflineOrderId(113036);
        addOfflineOrderId(107284);
        addOfflineOrderId(101060);
        addOfflineOrderId(106019);
        addOfflineOrderId(113365);
        addOfflineOrderId(114338);
        addOfflineOrderId(114591);
        addOfflineOrderId(111300);
        addOfflineOrderId(114947);
        addOfflineOrderId(114186);
        addOfflineOrderId(115622);
        addOfflineOrderId(112188);
        addOfflineOrderId(113804);
        addOfflineOrderId(117677);
        addOfflineOrderId(117968);
        addOfflineOrderId(107428);
        addOfflineOrderId(119296);
        addOfflineOrderId(119417);
        addOfflineOrderId(119418);
        addOfflineOrderId(116217);
        addOfflineOrderId(117161);
        addOfflineOrderId(100112);
        addOfflineOrderId(121254);
        addOfflineOrderId(106328);
        addOfflineOrderId(107653);
        addOfflineOrderId(122398);
        addOfflineOrderId(105151);
        addOfflineOrderId(107365);
        addOfflineOrderId(122947);
        addOfflineOrderId(122971);
        addOfflineOrderId(125356);
        addOfflineOrderId(124776);
        addOfflineOrderId(123931);
        addOfflineOrderId(124776);
        addOfflineOrderId(123931);
        addOfflineOrderId(127258);
        addOfflineOrderId(127416);
        addOfflineOrderId(123323);
        addOfflineOrderId(129462);
        addOfflineOrderId(104195);
        addOfflineOrderId(130279);
        addOfflineOrderId(132050);
        addOfflineOrderId(131629);
        addOfflineOrderId(133606);
        addOfflineOrderId(134995);
        addOfflineOrderId(135397);
    }

    /**
     * Returns the cached model if its params equal the given ones. Otherwise it closes the old
     * model, waiting up to 6000 ms, and builds a new one. The props argument is used only when a
     * new model is created.
     */
    public static LicensePluginModel getLicensePluginModel(LicenseParams params, PropertiesHolder props) {
        synchronized (LicensePluginModel.class) {
            if (sharedModel != null
                    && !sharedModel.params.equals(params)) {//If license params are different than the cached params, automatically close this so we can reopen with the new params.
                sharedModel.close(6000);
                sharedModel = null;
            }
            if (sharedModel == null) {
                sharedModel = new LicensePluginModel(params, props);
            }
            return sharedModel;
        }
    }

    /**
     * Builds the PropertiesHolder from the user preferences node named by packageName, then defers
     * to the main factory.
     */
    public static LicensePluginModel getLicensePluginModel(LicenseParams params, String packageName)
            throws BackingStoreException {
        return getLicensePluginModel(params, new PropertiesHolder(Preferences
                .userRoot().node(packageName)));
    }

    private LicensePluginModel(LicenseParams params, PropertiesHolder props) {
        this.props = props;
        this.params = params;
        log.info("Creating new OnlineModel for LicensePluginModel " + System.identityHashCode(this));
        this.onlineModel = new OnlineModel(params);
        // A failure reading the store number is only logged, leaving productCode null; it is used
        // only in log messages and the heartbeat thread name.
        try {
            productCode = params.registration.getStoreNumber();
        } catch (RuntimeException ignore) {
            log.log(Level.WARNING, "Couldn't get productId from params: " + params, ignore);
        }
    }

    /**
     * Returns the session id in use after a successful check, or "demo" for demo registrations.
     * The final verdict always comes from registration.checkLicense, which throws
     * InvalidLicenseException when the license is rejected.
     */
    public String checkLicense() throws InvalidLicenseException {
        log.info("Checking license key registered to: " + params.registration.getCompanyName());
        if (params.registration.isDemo()) {
            return "demo";
        }
        Number orderId = null;
        // An order id may be absent; orderId then stays null, and the null case is sent down the
        // online path.
        try {
            orderId = params.registration.getLicense().getOrderID();
        } catch (InvalidLicenseException orderIdMayNotBePresent) {
        }
        if ((orderId == null) || !offlineOrderIds.contains(orderId.intValue())) {
            log.fine("Online license verification for orderId " + orderId);
            // Once a session id exists, later calls skip the server contact; registrationDidChange
            // clears it to force a new one.
            if (sessionId == null) {
                try {
                    checkLicenseOnServer();
                } catch (IOException e) {
                    log.log(Level.INFO, "Online server access failed; will do an offline check instead: " + e, e);
                    try {
                        sessionId = checkOffline();
                    } catch (InvalidLicenseException e1) {
                        // The offline check failed after the server was unreachable, so the error
                        // is flagged as retryable for callers that can try again once the network
                        // returns.
                        e1.setPossibleToRetry(true);
                        throw e1;
                    }
                }
            }
            // Starts the heartbeat thread if none is running; getLicenseThread returns the
            // existing live thread otherwise.
            if (params.keepConnectionOpen) {
                getLicenseThread();
            }
            // A key returned by the server replaces the registration's key before the final check,
            // so that check sees the server's version.
            if (!StringUtils.isEmpty(onlineModel.getLicenseKey())) {
                params.registration.setLicenseKey(onlineModel.getLicenseKey());
            }
            params.registration.checkLicense();
        } else {
            log.log(Level.INFO, orderId + " is set to use offline verification");
            // Offline-listed orders get a fresh random session id on every call and never contact
            // the server.
            sessionId = UUID.randomUUID().toString();
            params.registration.checkLicense();
        }
        return sessionId;
    }

    /**
     * Opens or renews the server session and stores the server's heartbeat interval. It then
     * caches the returned key through OfflineModel and validates the registration locally.
     */
    private void checkLicenseOnServer() throws IOException,
            InvalidLicenseException {
        sessionId = onlineModel.contactServer(sessionId);
        heartbeat = onlineModel.getHeartbeat();
        OfflineModel offlineModel = new OfflineModel(params, props);
        try {
            // A failure to cache the key is logged but does not stop the check.
            offlineModel.cacheLicense(onlineModel.getLicenseKey());
        } catch (BackingStoreException e) {
            log.log(Level.SEVERE, "Could not cache license key to disk", e);
        }
        try {
            offlineModel.checkRegistration(params.requireNetworkOnActivation);
        } catch (InvalidLicenseException e) {
            // A locally rejected registration also ends the session just opened on the server
            // before the error propagates.
            onlineModel.sendServerDisconnect(sessionId);
            throw e;
        }
    }

    public String getLastResponse() {
        return onlineModel.getLastResponse();
    }

    /**
     * Used when the server can't be reached: validates locally and invents a session id. It sets a
     * 60000 ms heartbeat, so a heartbeat thread started afterwards first waits a minute before
     * trying the server.
     */
    private String checkOffline() throws InvalidLicenseException {
        OfflineModel offlineModel = new OfflineModel(params, props);
        offlineModel.checkRegistration(params.requireNetworkOnActivation);
        String sessionId = UUID.randomUUID().toString();
        heartbeat = 60000;
        return sessionId;
    }

    /**
     * Ends the server session. A closeWaitTime of 0 runs the shutdown on a new thread and returns
     * at once; any other value hands closeWaitTime to TimeoutTask, and an interrupt or timeout is
     * only logged.
     */
    public void close(final int closeWaitTime) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // If a live heartbeat thread was stopped, its own exit path sends the disconnect;
                // only when there was none is the disconnect sent here.
                if (!shutdownLicenseThread(closeWaitTime)) {
                    sendServerDisconnect(sessionId);
                }
            }
        };
        log.info("Closing LicensePluginModel with timeout " + closeWaitTime);
        if (closeWaitTime == 0) {
            new Thread(runnable, "Close license server connection").start();
        } else {
            try {
                new TimeoutTask().doWithTimeout(runnable, closeWaitTime, "Close license server connection");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                log.log(Level.INFO, "Thread was interrupted while waiting for license server disconnection");
            } catch (TimeoutException e) {
                log.log(Level.INFO, "Thread timed out while waiting for license server disconnection");
            }
        }
    }

    /**
     * Skips a null or "demo" session, so nothing is sent when no server session was established.
     */
    private void sendServerDisconnect(String sessionId) {
        if (sessionId != null && !"demo".equals(sessionId)) {
            onlineModel.sendServerDisconnect(sessionId);
        }
    }

    /**
     * A null argument clears the stored license error after a good heartbeat; an exception records
     * why the heartbeat rejected the license.
     */
    private void setHeartAttack(@Nullable InvalidLicenseException heartAttack) {
        params.registration.storeLicenseError(heartAttack);
    }

    public Registration getRegistration() {
        return params.registration;
    }

    /**
     * Makes the heartbeat thread contact the server now and blocks until it has done so. Nothing
     * happens when no license key has come from the server.
     */
    public void forceUpdate() throws IOException, InvalidLicenseException {
        if (!StringUtils.isEmpty(onlineModel.getLicenseKey())) {
            getLicenseThread();
            synchronized (heartbeatLock) {
                heartbeatLock.notifyAll();
                try {
                    // notifyAll wakes the heartbeat thread from its timed wait, and this wait
                    // releases the lock so it can run. The thread's notifyAll after its ping, or
                    // on exit, wakes this caller again.
                    heartbeatLock.wait();
                } catch (InterruptedException e) {
                    throw new IOException("User canceled while waiting to update license limits");
                }
            }
        }
    }

    private KeepAliveThread getLicenseThread() {
        synchronized (LicensePluginModel.class) {
            // A thread that has ended is replaced, so forceUpdate always has a heartbeat to wait on.
            if (_keepAliveThread == null || !_keepAliveThread.isAlive()) {
                _keepAliveThread = new KeepAliveThread();
                _keepAliveThread.start();
            }
            return _keepAliveThread;
        }
    }

    /**
     * Returns true when a live thread was interrupted and joined for up to closeWaitTime ms, and
     * false when there was no running thread.
     */
    private boolean shutdownLicenseThread(int closeWaitTime) {
        if (_keepAliveThread != null && _keepAliveThread.isAlive()) {
            _keepAliveThread.interrupt();
            try {
                if (closeWaitTime < 0) {
                    // Thread.join(0) waits without limit, so a negative wait time becomes an
                    // unbounded join.
                    closeWaitTime = 0;//Infinite timeout
                }
                _keepAliveThread.join(closeWaitTime);
            } catch (InterruptedException e) {
            }
            _keepAliveThread = null;
            return true;
        }
        return false;
    }

    /**
     * Ends the current online session and starts a fresh OnlineModel. Clearing sessionId makes the
     * next checkLicense contact the server again.
     */
    public void registrationDidChange() {
        if (onlineModel != null) {
            onlineModel.close(sessionId);
        }

        log.info("Creating new OnlineModel because registration did change");
        onlineModel = new OnlineModel(params);
        sessionId = null;
    }

    /**
     * Inner class so it can read the model's session, heartbeat and OnlineModel directly. Its name
     * captures productCode and sessionId as they were when it was built.
     */
    public class KeepAliveThread extends Thread {
        private KeepAliveThread() {
            super("LicensePlugin KeepaliveThread " + productCode + "/" + sessionId);
            // Daemon, so a running heartbeat never keeps the JVM from exiting.
            setDaemon(true);
        }

        public void run() {
            log.info("LicensePluginModel: Started heartbeat thread for product " + productCode + " / session " + sessionId);
            synchronized (heartbeatLock) {
                // The thread holds heartbeatLock for its whole run except while inside wait, so
                // each server contact happens under the lock. Network errors are retried on the
                // next beat. A rejected license, an interrupt or any other exception ends the
                // loop.
                while (true) {
                    try {
                        // Returns early when forceUpdate calls notifyAll, otherwise after
                        // heartbeat milliseconds.
                        heartbeatLock.wait(heartbeat);
                        log.fine("Sending keepalive request");
                        onlineModel.contactServer(sessionId);
                        heartbeat = onlineModel.getHeartbeat();
                        setHeartAttack(null);
                    } catch (IOException e) {
                        log.log(Level.FINE,
                                "IOException while running heartbeat, will try again in " + heartbeat
                                        + "ms", e);
                    } catch (InvalidLicenseException e) {
                        setHeartAttack(e);
                        break;
                    } catch (InterruptedException e) {
                        log.info("heartbeat thread was interrupted; exiting");
                        break;
                    } catch (Exception e) {
                        log.log(Level.SEVERE,
                                "Unexpected exception while sending heartbeat: "
                                        + e.toString() + ", cancelling heartbeat thread",
                                e);
                        break;
                    }
                    // Floors the interval at 30 seconds whatever the server sent. For example, a
                    // reply of 10000 becomes 30000; 0, which would wait indefinitely, also becomes
                    // 30000.
                    heartbeat = Math.max(heartbeat, 30000);
                    heartbeatLock.notifyAll();
                }
                // The heartbeat loop has ended; disconnect and wake up any waiting callers
                try {
                    // Any way out of the loop ends the server session. A failure here is only
                    // logged so the notifyAll below still wakes waiting callers.
                    onlineModel.sendServerDisconnect(sessionId);
                } catch (Exception e2) {
                    log.log(Level.WARNING,
                            "Failed to send license server disconnect message", e2);
                }
                heartbeatLock.notifyAll();
            }
            log.info("LicensePluginModel: Finished heartbeat thread for product " + productCode + " / session " + sessionId);
        }
    }

    /**
     * Also used by the static initialiser above; the change is visible to every instance.
     */
    public static void addOfflineOrderId(Integer offlineOrderId) {
        offlineOrderIds.add(offlineOrderId);
    }

    /**
     * Replaces the static set that all instances share, not just this one's view of it.
     */
    public void setOfflineOrderIds(Set<Integer> orderIDs) {
        offlineOrderIds.clear();
        offlineOrderIds.addAll(orderIDs);
    }
}
