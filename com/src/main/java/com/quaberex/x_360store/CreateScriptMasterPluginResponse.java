package com.quaberex.x_360store;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CreateScriptMasterPluginResponse complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="CreateScriptMasterPluginResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ResultLicenseKey" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CreateScriptMasterPluginResponse", propOrder = {
    "resultLicenseKey"
})
public class CreateScriptMasterPluginResponse {

    // The empty namespace makes this child element unqualified, which overrides the package
    // default of qualified. Without it, the response element would not be matched and the key
    // would stay null.
    @XmlElement(name = "ResultLicenseKey", namespace = "")
    protected String resultLicenseKey;

    /**
     * Gets the value of the resultLicenseKey property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getResultLicenseKey() {
        // Null when the response had no ResultLicenseKey element.
        return resultLicenseKey;
    }

    /**
     * Sets the value of the resultLicenseKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setResultLicenseKey(String value) {
        this.resultLicenseKey = value;
    }

}
