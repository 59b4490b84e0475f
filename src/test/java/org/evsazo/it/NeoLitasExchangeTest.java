package org.evsazo.it;

import org.junit.jupiter.api.BeforeAll;

/** NEOLITAS signs its messages as Xchg, the signature in PyldDesc/ApplSpcfcInf/Sgntr. */
public class NeoLitasExchangeTest extends LitasExchange
{
	@BeforeAll
	static void startGroup() throws Exception
	{
		start("NEOLITAS", 18231, "<Sgntr><ds:Signature");
	}
}
