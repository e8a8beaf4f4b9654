/*
 * Declares the SOAP service interface whose proxy comes from CreateScriptMasterPluginService. The
 * proxy sends a CreateScriptMasterPlugin request and returns the response holding the result
 * license key.
 */
package com.quaberex.x_360store;

import com.quaberex.AuthenticatedUser;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Action;

/**
 * With the bare parameter style, each parameter maps straight to one message part rather than
 * being wrapped in an element named after the operation.
 */
@WebService(targetNamespace = "http://360works.com/x_360Store", name = "CreateScriptMasterPlugin")
@XmlSeeAlso({com.quaberex.ObjectFactory.class, ObjectFactory.class})
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface CreateScriptMasterPlugin {

    // The plugin details travel in the request body, while the AuthenticatedUser is sent as a SOAP
    // header because header = true.
    @WebResult(name = "CreateScriptMasterPluginResponse", targetNamespace = "http://360works.com/x_360Store", partName = "result")
    @Action(input = "http://360works.com/x_360Store/CreateScriptMasterPlugin/CreateScriptMasterPluginRequest", output = "http://360works.com/x_360Store/CreateScriptMasterPlugin/CreateScriptMasterPluginResponse")
    @WebMethod(operationName = "CreateScriptMasterPlugin")
    public CreateScriptMasterPluginResponse createScriptMasterPlugin(

        @WebParam(partName = "parameters", name = "CreateScriptMasterPlugin", targetNamespace = "http://360works.com/x_360Store")
        CreateScriptMasterPlugin_Type step1,
        @WebParam(partName = "AuthenticatedUser", name = "AuthenticatedUser", targetNamespace = "http://360works.com/x_360Store", header = true)
        AuthenticatedUser step2
    );
}
