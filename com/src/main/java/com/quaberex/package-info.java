/**
 * Binds this package's XML elements to this namespace, qualified.
 */
@XmlSchema(namespace = "http://360works.com", elementFormDefault = XmlNsForm.QUALIFIED)
package com.quaberex;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
