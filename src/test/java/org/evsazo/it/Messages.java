package org.evsazo.it;

/**
 * Xchg messages as a participant's business system makes them.
 */
public final class Messages
{
	private Messages()
	{
	}

	/** An Xchg with an empty Sgntr, from one BIC to another, for the PAYMENTS system. */
	public static String xchg(String id, String from, String to)
	{
		return "<Xchg><PyldDesc><ApplSpcfcInf><SysUsr/><Sgntr/></ApplSpcfcInf>"
			+ "<PyldDtls><PyldIdr>" + id + "</PyldIdr><CreDtAndTm>2026-12-17T10:00:00</CreDtAndTm></PyldDtls>"
			+ "<MnfstDtls><DocTp>pacs.008</DocTp></MnfstDtls></PyldDesc>"
			+ "<Pyld><BizData><AppHdr>"
			+ "<Fr><FIId><FinInstnId><BICFI>" + from + "</BICFI></FinInstnId></FIId></Fr>"
			+ "<To><FIId><FinInstnId><BICFI>" + to + "</BICFI></FinInstnId></FIId></To>"
			+ "<BizMsgIdr>MSG-" + id + "</BizMsgIdr><MsgDefIdr>pacs.008.001.08</MsgDefIdr><BizSvc>PAYMENTS</BizSvc>"
			+ "<MktPrctc><Regy>TEST</Regy><Id>TEST</Id></MktPrctc><CreDt>2026-12-17T10:00:00Z</CreDt><Prty>NORM</Prty>"
			+ "</AppHdr><Document><Amount>100.00</Amount></Document></BizData></Pyld></Xchg>";
	}
}
