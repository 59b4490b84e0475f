package xades4j.properties;

/**
 * The unsigned signature property {@code QualifyingPropertiesReference} that refers to the CRL of
 * the signing certificate's issuer by the Base64 SHA-1 hash of that CRL.
 */
public class UnsignedQualifyingProperties extends OtherUnsignedSignatureProperty
{
	public static final String PROP_NAME = "QualifyingPropertiesReference";

	private final String crlRef;

	public UnsignedQualifyingProperties(String crlRef)
	{
		this.crlRef = crlRef;
	}

	public String getCrlRef()
	{
		return crlRef;
	}

	@Override
	public String getName()
	{
		return PROP_NAME;
	}
}
