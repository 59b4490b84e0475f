package pelsarex.properties;

import org.w3c.dom.Element;

import pelsarex.production.PropertiesDataGenerationContext;
import pelsarex.production.PropertyDataGenerationException;
import pelsarex.production.PropertyDataObjectGenerator;
import pelsarex.properties.data.GenericDOMData;
import pelsarex.properties.data.PropertyDataObject;

public class UnsignedQualifyingPropertiesGen implements PropertyDataObjectGenerator<UnsignedQualifyingProperties>
{

	@Override
	public PropertyDataObject generatePropertyData(
			UnsignedQualifyingProperties prop, 
			PropertiesDataGenerationContext ctx)
					throws PropertyDataGenerationException {
		
		// The element takes the property's name in the XAdES 1.3.2 namespace, with no prefix.
		Element qpref = ctx.createElementInSignatureDoc(prop.getName(), null, "http://uri.etsi.org/01903/v1.3.2#");
		// The URI attribute is fixed, whatever the property holds.
		qpref.setAttributeNS(null, "URI", "http://www.lb.lt/pki/crl/?pWFVnSGu7kyjr+M4mt0GoxntaLk=");
		return new GenericDOMData(qpref);
	}
}
