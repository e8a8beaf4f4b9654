/*
 * Static helpers that configure a JAX-WS client proxy through its BindingProvider. Credentials,
 * the endpoint address and the SOAPAction go into the request context map, while handlers are
 * appended to the binding's handler chain. Most of the helpers return the provider they were
 * given, so calls can be chained. configureBindingProvider applies several of these settings in
 * one call and skips each argument that is null.
 */
package com.nortetix.ws;

import java.util.List;
import java.util.logging.Logger;

import javax.xml.ws.Binding;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.Handler;

import org.jetbrains.annotations.Nullable;

public class WSUtils {
    public static final Logger log = Logger.getLogger(WSUtils.class.getName());

    /**
     * A null argument leaves the matching setting untouched rather than clearing it. Handlers are
     * appended in array order after those already on the chain. A handler already present (by
     * equals) is not added again, so repeated calls with the same array do not grow the chain.
     */
    public static void configureBindingProvider(BindingProvider bindingProvider, @Nullable Handler[] handlers, @Nullable String username, @Nullable String password, @Nullable String url) {
        if (username != null) bindingProvider.getRequestContext().put(BindingProvider.USERNAME_PROPERTY, username);
        if (password != null) bindingProvider.getRequestContext().put(BindingProvider.PASSWORD_PROPERTY, password);
        if (url != null) bindingProvider.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url);
        if (handlers != null) {
            final List<Handler> handlerChain = bindingProvider.getBinding().getHandlerChain();
            for (Handler handler : handlers) {
                if (!handlerChain.contains(handler)) handlerChain.add(handler);
            }
            // Writing the list back with setHandlerChain is what installs the changed chain on the
            // binding.
            bindingProvider.getBinding().setHandlerChain(handlerChain);
        }
    }

    public static BindingProvider addHandler(BindingProvider bindingProvider, Handler handler) {
        Binding binding = bindingProvider.getBinding();
        List<Handler> chain = binding.getHandlerChain();

        if (!chain.contains(handler)) {
            chain.add(handler);
        }
        binding.setHandlerChain(chain);

        return bindingProvider;
    }

    public static BindingProvider removeHandler(BindingProvider bindingProvider, Handler handler) {
        Binding binding = bindingProvider.getBinding();
        List<Handler> chain = binding.getHandlerChain();
        if (chain.contains(handler)) chain.remove(handler);
        binding.setHandlerChain(chain);

        return bindingProvider;
    }

    public static BindingProvider setAuthentication(BindingProvider bindingProvider, String username, String password) {
        bindingProvider.getRequestContext().put(BindingProvider.USERNAME_PROPERTY, username);
        bindingProvider.getRequestContext().put(BindingProvider.PASSWORD_PROPERTY, password);
        return bindingProvider;
    }

    public static BindingProvider setEndpointUrl(BindingProvider bindingProvider, String url) {
        bindingProvider.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url);
        return bindingProvider;
    }

    public static BindingProvider setSoapAction(BindingProvider bindingProvider, String soapAction) {
        // The URI set below is only used while this flag is true, so both entries are set
        // together.
        bindingProvider.getRequestContext().put(BindingProvider.SOAPACTION_USE_PROPERTY, true);
        bindingProvider.getRequestContext().put(BindingProvider.SOAPACTION_URI_PROPERTY, soapAction);
        return bindingProvider;
    }
}
