/*
 * Turns an unsigned qualifying property into property data by building one element in the
 * signature document, named after the property, and wrapping that element as generic DOM data.
 */
package xades4j.properties;

import org.w3c.dom.Element;

import xades4j.production.PropertiesDataGenerationContext;
import xades4j.production.PropertyDataGenerationException;
import xades4j.production.PropertyDataObjectGenerator;
import xades4j.properties.data.GenericDOMData;
import xades4j.properties.data.PropertyDataObject;

public class UnsignedQualifyingPropertiesGen implements PropertyDataObjectGenerator<UnsignedQualifyingProperties>
{

	@Override
	public PropertyDataObject generatePropertyData(
			UnsignedQualifyingProperties prop, 
			PropertiesDataGenerationContext ctx)
					throws PropertyDataGenerationException {
		
		// The element takes the property's name and a fixed namespace, while setAttributeNS with a
		// null namespace below leaves the URI attribute unqualified.
		Element qpref = ctx.createElementInSignatureDoc(prop.getName(), null, "http://uri.etsi.org/01903/v1.3.2#");
		// The URI refers to the CRL by the hash the property holds, in the form HttpTransport reads.
		qpref.setAttributeNS(null, "URI", "http://www.bank.example/pki/crl/?" + prop.getCrlRef());
		return new GenericDOMData(qpref);
	}
}
