/*
 * JAX-WS client that builds proxies for the CreateScriptMasterPlugin port. A static initializer
 * turns a fixed file WSDL location into a URL once, keeping any parse failure instead of throwing
 * it. The constructors without a URL read that shared state through __getWsdlLocation, while the
 * others take a caller-supplied WSDL and optionally a service name and features. Callers then ask
 * for the port proxy to invoke the remote operation.
 */
package com.quaberex.x_360store;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "CreateScriptMasterPluginService", 
                  wsdlLocation = "file:/Users/developer/VersionControl/JaCK3/pipes/Plugins/BeanShell/wsdl/create_plugin.wsdl",
                  targetNamespace = "http://360works.com/x_360Store") 
public class CreateScriptMasterPluginService extends Service {

    /**
     * After class initialization exactly one of these two is non-null: the URL when it parsed,
     * otherwise the wrapped MalformedURLException.
     */
    private final static URL CREATESCRIPTMASTERPLUGINSERVICE_WSDL_LOCATION;
    private final static WebServiceException CREATESCRIPTMASTERPLUGINSERVICE_EXCEPTION;

    private final static QName CREATESCRIPTMASTERPLUGINSERVICE_QNAME = new QName("http://360works.com/x_360Store", "CreateScriptMasterPluginService");
    static {
        URL url = null;
        WebServiceException e = null;
        try {
            // The failure is stored rather than thrown, so the class still loads and constructors
            // given their own URL keep working. The error surfaces only in constructors that use
            // the default location.
            url = new URL("file:/Users/developer/VersionControl/JaCK3/pipes/Plugins/BeanShell/wsdl/create_plugin.wsdl");
        } catch (MalformedURLException ex) {
            e = new WebServiceException(ex);
        }
        CREATESCRIPTMASTERPLUGINSERVICE_WSDL_LOCATION = url;
        CREATESCRIPTMASTERPLUGINSERVICE_EXCEPTION = e;
    }

    public CreateScriptMasterPluginService(URL wsdlLocation) {
        super(wsdlLocation, CREATESCRIPTMASTERPLUGINSERVICE_QNAME);
    }

    public CreateScriptMasterPluginService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, CREATESCRIPTMASTERPLUGINSERVICE_QNAME, features);
    }

    /**
     * Both the WSDL and the service QName come from the caller, so the fixed QName above is not
     * used here.
     */
    public CreateScriptMasterPluginService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public CreateScriptMasterPluginService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * Uses the stored default WSDL URL, so it throws the saved WebServiceException if that URL
     * failed to parse.
     */
    public CreateScriptMasterPluginService() {
        super(__getWsdlLocation(), CREATESCRIPTMASTERPLUGINSERVICE_QNAME);
    }

    public CreateScriptMasterPluginService(WebServiceFeature... features) {
        super(__getWsdlLocation(), CREATESCRIPTMASTERPLUGINSERVICE_QNAME, features);
    }
    

    /**
     *
     * @return
     *     returns CreateScriptMasterPlugin
     */
    @WebEndpoint(name = "CreateScriptMasterPluginPort")
    public CreateScriptMasterPlugin getCreateScriptMasterPluginPort() {
        // Asks the Service for a dynamic proxy implementing CreateScriptMasterPlugin, bound to the
        // port with this QName.
        return super.getPort(new QName("http://360works.com/x_360Store", "CreateScriptMasterPluginPort"), CreateScriptMasterPlugin.class);
    }

    /**
     * 
     * @param features
     *            A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy. Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns CreateScriptMasterPlugin
     */
    @WebEndpoint(name = "CreateScriptMasterPluginPort")
    public CreateScriptMasterPlugin getCreateScriptMasterPluginPort(WebServiceFeature... features) {
        return super.getPort(new QName("http://360works.com/x_360Store", "CreateScriptMasterPluginPort"), CreateScriptMasterPlugin.class, features);
    }

    // Rethrows the error from building the default WSDL URL, if there was one.
    private static URL __getWsdlLocation() {
        if (CREATESCRIPTMASTERPLUGINSERVICE_EXCEPTION != null) {
            throw CREATESCRIPTMASTERPLUGINSERVICE_EXCEPTION;
        }
        return CREATESCRIPTMASTERPLUGINSERVICE_WSDL_LOCATION;
    }

}
