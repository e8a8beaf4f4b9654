package com.nortetix.fmkit;

import com.nortetix.core.FeedbackException;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.io.IOUtils;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.Registration;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

/**
 * A plug-in with a licence: it offers its {@link FMFunction} methods to the host, runs the calls
 * the host makes through {@link #callFunction}, keeps the last error, and holds the registration
 * that the licence check uses.
 */
public abstract class RegisterablePlugin implements Plugin {
    private static final Logger log = Logger.getLogger(RegisterablePlugin.class.getName());

    private PluginBridge2 pluginBridge;
    private PluginContext context;
    private Registration registration;
    private Throwable lastError;
    private boolean errorCapture;

    public abstract QuadChar getShortId();

    public abstract String getName();

    public abstract String getProductCode();

    public abstract String getHelpText();

    public abstract String getSupportUrl();

    public abstract short getStoreNumber();

    protected abstract VersionInfo getVersion();

    /** Whether calling this function needs a valid licence. */
    protected abstract boolean isRegistrationRequired(PluginFunction whichFunction);

    /** Keeps the host's bridge, through which functions are offered. */
    public void setPluginBridge(PluginBridge2 bridge) {
        this.pluginBridge = bridge;
    }

    public PluginBridge2 getPluginBridge() {
        return pluginBridge;
    }

    @Override
    public PluginContext getContext() {
        return context;
    }

    public Registration getRegistration() {
        return registration;
    }

    public void setRegistration(Registration registration) {
        this.registration = registration;
    }

    private Preferences preferences() {
        return Preferences.userNodeForPackage(getClass());
    }

    /**
     * Makes the registration if there is none, with the key stored by an earlier registration,
     * then offers the host each {@link FMFunction} method that {@link #customizeFunction} keeps.
     */
    public void init(boolean isFirstInstance) {
        if (registration == null) {
            VersionInfo version = getVersion();
            registration = new Registration(version.licenseVersion, version.minimumLicenseVersion, version.stringVersion,
                    getStoreNumber(), version.majorReleaseDate, null);
        }
        String storedKey = preferences().get(licenseKeyPrefKey(), null);
        if (storedKey != null) {
            try {
                registration.setCompanyName(preferences().get(companyNamePrefKey(), ""));
                registration.setLicenseKey(storedKey);
            } catch (InvalidLicenseException e) {
                log.log(Level.WARNING, "The stored license key was not accepted", e);
            }
        }
        Method[] methods = getClass().getMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        for (Method method : methods) {
            if (method.getAnnotation(FMFunction.class) == null) continue;
            StaticFunction function = new StaticFunction(method);
            if (!customizeFunction(function)) continue;
            try {
                pluginBridge.registerFunction(function, context, false);
            } catch (FeedbackException e) {
                log.log(Level.WARNING, "Could not register " + function.getName(), e);
            }
        }
    }

    /** Lets a plug-in rename a function or leave it out (false); all are kept by default. */
    public boolean customizeFunction(StaticFunction eachFunction) {
        return true;
    }

    public void shutdown() throws IOException {
        log.info("Shutting down " + getName());
    }

    /**
     * Runs a call the host makes: checks the licence where the function needs one, converts the
     * arguments and invokes the function. A failure becomes the last error and reaches the host
     * as a PluginException with its error code.
     */
    public Object callFunction(PluginFunction function, FMData[] arguments, PluginContext context) throws PluginException {
        this.context = context;
        Object[] converted = null;
        try {
            if (isRegistrationRequired(function)) checkLicense();
            converted = function.convertParams(arguments, context);
            return function.invoke(this, converted);
        } catch (InvocationTargetException e) {
            throw failed(e.getCause(), converted);
        } catch (Exception e) {
            throw failed(e, converted);
        }
    }

    private PluginException failed(Throwable t, Object[] parameters) {
        setLastError(t, parameters);
        if (!errorCapture && !GraphicsEnvironment.isHeadless()) {
            String message = getLastErrorString();
            EventQueue.invokeLater(() -> JOptionPane.showMessageDialog(getFrame(), message, getName(), JOptionPane.ERROR_MESSAGE));
        }
        return t instanceof PluginException ? (PluginException) t : new PluginException(t.getMessage() != null ? t.getMessage() : t.toString(), t);
    }

    protected void setLastError(Throwable t, Object[] parameters) {
        lastError = t;
        log.log(Level.WARNING, getName() + " function failed with parameters " + Arrays.toString(parameters), t);
    }

    public Throwable getLastError() {
        return lastError;
    }

    protected String getLastErrorString() {
        return lastError == null ? null : lastError.getMessage() != null ? lastError.getMessage() : lastError.toString();
    }

    /** A copy of parameters where each index in masks holds the mask given for it instead. */
    public Object[] maskParameters(Object[] parameters, Map<Integer, ?> masks) {
        if (parameters == null) return null;
        Object[] result = parameters.clone();
        masks.forEach((index, mask) -> {
            if (index >= 0 && index < result.length) result[index] = mask;
        });
        return result;
    }

    /** True turns error dialogs off; the last error is kept either way. */
    protected void defaultSetErrorCapture(boolean errorCapture) {
        this.errorCapture = errorCapture;
    }

    public void checkLicense() throws InvalidLicenseException {
        registration.checkLicense();
    }

    /** Registers the key to registeredTo; it is stored for later starts once the licence check accepts it. */
    protected void defaultRegister(String licenseKey, String registeredTo) throws InvalidLicenseException {
        registration.setCompanyName(registeredTo);
        registration.setLicenseKey(licenseKey);
        registration.checkLicense();
        preferences().put(licenseKeyPrefKey(), licenseKey);
        preferences().put(companyNamePrefKey(), registeredTo);
    }

    protected String licenseKeyPrefKey() {
        return "licenseKey";
    }

    protected String companyNamePrefKey() {
        return "companyName";
    }

    /** The window the plug-in's dialogs belong to, or null without a screen. */
    public Frame getFrame() {
        return GraphicsEnvironment.isHeadless() ? null : JOptionPane.getRootFrame();
    }

    /**
     * Sends a problem report to the address the system property com.nortetix.problem.report.url
     * gives (by default a receiver on this machine).
     * @param includeLastError whether the last error's stack trace goes with it
     */
    public void reportProblem(String emailAddress, String description, String details, int orderId, String licenseInfo, boolean includeLastError) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("product", getName());
        fields.put("version", getVersion().stringVersion);
        fields.put("email", emailAddress);
        fields.put("description", description);
        fields.put("details", details);
        fields.put("orderId", String.valueOf(orderId));
        fields.put("licenseInfo", licenseInfo);
        if (includeLastError && lastError != null) {
            StringWriter trace = new StringWriter();
            lastError.printStackTrace(new PrintWriter(trace));
            fields.put("lastError", trace.toString());
        }
        URL url = new URL(System.getProperty("com.nortetix.problem.report.url", "http://127.0.0.1:9324/report"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        IOUtils.postForm(connection, fields);
        if (connection.getResponseCode() / 100 != 2) {
            throw new IOException("The problem report was not accepted: HTTP " + connection.getResponseCode());
        }
    }
}
