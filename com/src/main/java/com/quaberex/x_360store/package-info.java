/**
 * Puts this package's XML elements in the x_360Store namespace, qualified.
 */
@XmlSchema(namespace = "http://360works.com/x_360Store", elementFormDefault = XmlNsForm.QUALIFIED)
package com.quaberex.x_360store;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
