package org.evsazo.it;

import org.junit.jupiter.api.BeforeAll;

/** LITAS, the default group, signs its messages in the EDoc envelope. */
public class LitasExchangeTest extends LitasExchange
{
	@BeforeAll
	static void startGroup() throws Exception
	{
		start("LITAS", 18221, "<EDoc><Xchg>");
	}
}
