package com.quaberex.x_360store;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CreateScriptMasterPlugin complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="CreateScriptMasterPlugin">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="PluginName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="HelpText" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Version" type="{http://www.w3.org/2001/XMLSchema}short"/>
 *         &lt;element name="QuadChar" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="InputLicenseKey" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="FunctionsList" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CreateScriptMasterPlugin", propOrder = {
    "pluginName",
    "helpText",
    "version",
    "quadChar",
    "inputLicenseKey",
    "functionsList"
})
public class CreateScriptMasterPlugin_Type {

    // Element names carry the package's qualified namespace. The Java field names are used only
    // for propOrder.
    @XmlElement(name = "PluginName")
    protected String pluginName;
    @XmlElement(name = "HelpText")
    protected String helpText;
    // A primitive field: if Version is missing from the XML, the value stays 0. It is never null,
    // so a value of 0 cannot be told apart from an absent element.
    @XmlElement(name = "Version")
    protected short version;
    @XmlElement(name = "QuadChar")
    protected String quadChar;
    // Primitive int with a default of 0, so it is always sent. The schema type is xs:int, which
    // matches the Java int range.
    @XmlElement(name = "InputLicenseKey")
    protected int inputLicenseKey;
    // Sent as a single string. Any inner format is up to the caller and the service.
    @XmlElement(name = "FunctionsList")
    protected String functionsList;

    /**
     * Gets the value of the pluginName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPluginName() {
        return pluginName;
    }

    /**
     * Sets the value of the pluginName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPluginName(String value) {
        this.pluginName = value;
    }

    /**
     * Gets the value of the helpText property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHelpText() {
        return helpText;
    }

    /**
     * Sets the value of the helpText property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHelpText(String value) {
        this.helpText = value;
    }

    /**
     * Gets the value of the version property.
     * 
     */
    public short getVersion() {
        // The range is limited to a Java short, from -32768 to 32767.
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     */
    public void setVersion(short value) {
        this.version = value;
    }

    /**
     * Gets the value of the quadChar property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getQuadChar() {
        return quadChar;
    }

    /**
     * Sets the value of the quadChar property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setQuadChar(String value) {
        this.quadChar = value;
    }

    /**
     * Gets the value of the inputLicenseKey property.
     * 
     */
    public int getInputLicenseKey() {
        // Returns 0 when the value was never set.
        return inputLicenseKey;
    }

    /**
     * Sets the value of the inputLicenseKey property.
     * 
     */
    public void setInputLicenseKey(int value) {
        this.inputLicenseKey = value;
    }

    /**
     * Gets the value of the functionsList property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFunctionsList() {
        return functionsList;
    }

    /**
     * Sets the value of the functionsList property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFunctionsList(String value) {
        this.functionsList = value;
    }

}
