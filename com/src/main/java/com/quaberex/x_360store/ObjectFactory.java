package com.quaberex.x_360store;

import com.quaberex.AuthenticatedUser;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the com.quaberex.x_360store package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	private final static QName _CreateScriptMasterPluginResponse_QNAME = new QName(
			"http://360works.com/x_360Store",
			"CreateScriptMasterPluginResponse");
	private final static QName _AuthenticatedUser_QNAME = new QName(
			"http://360works.com/x_360Store", "AuthenticatedUser");
	private final static QName _CreateScriptMasterPlugin_QNAME = new QName(
			"http://360works.com/x_360Store", "CreateScriptMasterPlugin");

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for package: com.quaberex.x_360store
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link CreateScriptMasterPlugin_Type }
	 * 
	 */
	public CreateScriptMasterPlugin_Type createCreateScriptMasterPlugin_Type() {
		// The plain constructors below return unwrapped objects. They have no root element name
		// until they are wrapped in a JAXBElement.
		return new CreateScriptMasterPlugin_Type();
	}

	/**
	 * Create an instance of {@link CreateScriptMasterPluginResponse }
	 * 
	 */
	public CreateScriptMasterPluginResponse createCreateScriptMasterPluginResponse() {
		return new CreateScriptMasterPluginResponse();
	}

	/**
	 * Create an instance of
	 * {@link JAXBElement }{@code <}{@link CreateScriptMasterPluginResponse }
	 * {@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://360works.com/x_360Store", name = "CreateScriptMasterPluginResponse")
	public JAXBElement<CreateScriptMasterPluginResponse> createCreateScriptMasterPluginResponse(
			CreateScriptMasterPluginResponse value) {
		// A null scope makes this a global element declaration. The value may be null, which
		// yields an element with no content.
		return new JAXBElement<CreateScriptMasterPluginResponse>(
				_CreateScriptMasterPluginResponse_QNAME,
				CreateScriptMasterPluginResponse.class, null, value);
	}

	/**
	 * Create an instance of
	 * {@link JAXBElement }{@code <}{@link AuthenticatedUser }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://360works.com/x_360Store", name = "AuthenticatedUser")
	public JAXBElement<AuthenticatedUser> createAuthenticatedUser(
			AuthenticatedUser value) {
		// Uses this package's namespace, while the class comes from the parent package. This lets
		// it be carried as the header element the interface declares.
		return new JAXBElement<AuthenticatedUser>(_AuthenticatedUser_QNAME,
				AuthenticatedUser.class, null, value);
	}

	/**
	 * Create an instance of
	 * {@link JAXBElement }{@code <}{@link CreateScriptMasterPlugin_Type }
	 * {@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://360works.com/x_360Store", name = "CreateScriptMasterPlugin")
	public JAXBElement<CreateScriptMasterPlugin_Type> createCreateScriptMasterPlugin(
			CreateScriptMasterPlugin_Type value) {
		// Wraps the request type under the CreateScriptMasterPlugin element name. The class name
		// carries a _Type suffix to avoid a clash with the service interface of the same name.
		return new JAXBElement<CreateScriptMasterPlugin_Type>(
				_CreateScriptMasterPlugin_QNAME,
				CreateScriptMasterPlugin_Type.class, null, value);
	}

}
