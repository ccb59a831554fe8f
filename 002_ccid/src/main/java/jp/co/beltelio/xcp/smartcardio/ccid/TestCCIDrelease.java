/*
 * Repeatedly creates the CCID TerminalFactory to check that resources are released. main makes ten
 * rounds, and each round gets a new factory and terminal list, pauses five seconds and, when
 * terminals exist, calls insertAction. insertAction waits up to 40 seconds per terminal for a
 * card, then connects, calls test and disconnects; a missing card or any error ends that
 * terminal's pass. test here only logs, and the remaining command helpers follow those of the
 * provider test.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;

import jp.co.beltelio.xcp.smartcardio.Card;
import jp.co.beltelio.xcp.smartcardio.CardChannel;
import jp.co.beltelio.xcp.smartcardio.CardException;
import jp.co.beltelio.xcp.smartcardio.CardTerminal;
import jp.co.beltelio.xcp.smartcardio.CommandAPDU;
import jp.co.beltelio.xcp.smartcardio.ResponseAPDU;
import jp.co.beltelio.xcp.smartcardio.TerminalFactory;

/**
 * CCIDの「リソースの解放」のための動作確認クラス
 */
public class TestCCIDrelease {

	public static void main(String[] args)
		throws 
			InterruptedException, CardException, NoSuchAlgorithmException
		{

		System.out.println("TestCCIDrelease Proc ==START== ");

		TerminalFactory terminalFactory = null;
		List terminals = null ;
		// The 10 rounds do not depend on each other: any Throwable is caught and printed below, so
		// a failing round does not stop the next one.
		for( int i = 0; i < 10; i++ ){
			Utility.notice("#######  Thread Pool  TEST ......  count = " + i );
			// TerminalFactoryの取得 プロバイダの指定は必須
			  terminalFactory = TerminalFactory.getInstance("CCID", null);
	
			// The list is taken fresh each round from the new factory, not carried over from the
			// last round.
			terminals = terminalFactory.terminals().list() ;
	
			// 動作チェック 正常動作系
			Utility.puts("TerminalFactory: " + terminalFactory );
			Utility.puts("terminals: " + terminals );
	
			try{ 
				if( !terminals.isEmpty()){
					Utility.notice("### Terminals Exist OK");
					// Both branches sleep 5000 ms, so each round lasts at least five seconds
					// whether or not terminals are found.
					Thread.sleep(5000);		//5sec sleep
					insertAction( terminals ) ;
				}else{
					Utility.warning("### Terminals are not found");
					Thread.sleep(5000);		//5sec sleep
				}
			}catch( Throwable t ){
				Utility.warning("### Terminals Empty --> Exception !!");
				t.printStackTrace();
			}
		}
	} //main()



	static void insertAction( List terminals ) throws CardException{

		//端末ごとに処理する
		for (Iterator iter = terminals.iterator(); iter.hasNext();) {

			CardTerminal terminal = (CardTerminal) iter.next();
			Utility.puts("CardTerminal: " + terminal.getName());

			Utility.notice("** terminal.waitForCardPresent(40) --> =START=" + "  name:" + terminal.getName()  );
			// The boolean result is ignored, and the isCardPresent check inside the loop decides
			// whether to connect. The wait is 40000 ms, although the log text says 40.
			terminal.waitForCardPresent(40000);
			Utility.notice("** terminal.waitForCardPresent(40) --> ==END==");

			do {

				Utility.notice("** Before terminal.connect()");
				Utility.notice("**        terminals.isEmpty():" + terminals.isEmpty() );

				// A card still absent after the wait ends this terminal's pass, and the loop moves
				// on to the next terminal.
				if( !terminal.isCardPresent() ) {
					//カードが無ければここでブレーク
					Utility.warning("Please inserted PIV Card.");
					break;  // End of do-while...
				}

				try{
					Card card = terminal.connect("*");
					Utility.notice("*** After terminal.connect ");
					try {
						// レスポンスを表示する
						Utility.notice("*** Before TEST");
						test(card.getBasicChannel());
	
					}finally {
						// Disconnect runs even if test throws, before the outer catch sees the
						// error.
						card.disconnect(false);
					}
				}catch( Throwable t ){
					Utility.notice("### Exeption -> terminal.connect;" );
					// Any failure from connect, test or disconnect is logged without a stack trace
					// and ends this terminal's pass.
					break ;		// End of do-while...
				}
			} while ( isContinued() );
			Utility.notice("### do-while = END = ");
		} //最直外 for
	}


	/**
	 * Always false, so the do-while runs once per terminal.
	 */
	private static boolean isContinued() {
		Utility.notice("[ Pool ] TestCCIDrelease ... isContinued()");
		return false;
	}

	/**
	 * 動作確認用テストプログラム...
	 *
	 * @param channel
	 */
	public static void test(CardChannel channel) {

		// Sends nothing to the card; the log line only shows that connect succeeded and a channel
		// was obtained.
		Utility.notice("[ Pool ] TestCCIDrelease ... test()");

	}

	private static void unblock(CardChannel channel) {

		Utility.puts("## UNBLOCK PIN");
		byte[] apdu = new byte[] {
				0x00, // CLA
				0x2C, // INS
				0x00, // P1
				(byte) 0x80, // P2 reference pin
				0x10, // Lc
				0, 0, 0, 0, 0, 0, 0, 0, // PUK 8octet
				'1', '2', '3', '4', '5', '6', (byte) 0xFF, (byte) 0xFF // New pin padding
		};
		// Lc 0x10 covers the 16 data bytes: 8 PUK bytes, then the six-digit PIN padded to 8 with
		// 0xFF.
		CommandAPDU unblock = new CommandAPDU(apdu);
		runTest(channel, unblock);
	}

	private static void select(CardChannel channel) {

		Utility.puts("## SELECT FILE");
		// PIV
		byte[] aid =
				new byte[] {
						(byte) 0xA0, (byte) 0x00, 0x00, 0x03, 0x08, 0x00, 0x00, 0x10, 0x00
				};
		CommandAPDU select = CommandAPDUFactory.createSelectCommand(aid);
		runTest(channel, select);

	}

	private static void verify(CardChannel channel) {

		Utility.puts("## VERIFY");
		byte p2 = (byte) 0x80;
		byte[] bytes =
				new byte[] {
						'1', '2', '3', '4', '5', '6', (byte) 0xFF, (byte) 0xFF
				};
		CommandAPDU verify = CommandAPDUFactory.createVerifyCommand(p2, bytes);
		runTest(channel, verify);
	}


	private static void get(CardChannel channel) {

		Utility.puts("## GET DATA: \u03a5");
		CommandAPDU get2 =
				CommandAPDUFactory.createGetDataCommand(new byte[] {
						0x5C,
						0x03,
						0x5F,
						(byte) 0xC1,
						0x02
				});
		runTest(channel, get2);

		Utility.puts("## GET DATA: \u0424 X509 =");
		CommandAPDU get9 =
				CommandAPDUFactory.createGetDataCommand(new byte[] {
						0x5C,
						0x03,
						0x5F,
						(byte) 0xC1,
						0x01
				});
		runTest(channel, get9);

		Utility.puts("## GET DATA: ");
		CommandAPDU get10 =
				CommandAPDUFactory.createGetDataCommand(new byte[] {
						0x5C,
						0x03,
						0x5F,
						(byte) 0xC1,
						0x06
				});
		runTest(channel, get10);
	}

	private static void crypto(CardChannel channel) {
	}

	/**
	 * A CardException from transmit is printed and the response part is skipped, since res stays
	 * null.
	 */
	private static void runTest(CardChannel channel, CommandAPDU cmd) {

		Utility.puts("RequestAPDU: " + cmd + " - " + Utility.btos(cmd.getBytes()));
		Utility.puts("RequestAPDU: CLA: " + cmd.getCLA());
		Utility.puts("RequestAPDU: INS: " + cmd.getINS());
		Utility.puts("RequestAPDU: P1: " + cmd.getP1());
		Utility.puts("RequestAPDU: P2: " + cmd.getP2());

		Utility.puts("RequestAPDU: Nc(Lc): " + cmd.getNc());
		Utility.puts("RequestAPDU: Data: " + Utility.btos(cmd.getData()));
		Utility.puts("RequestAPDU: Ne(Le): " + cmd.getNe());

		Utility.puts();

		ResponseAPDU res = null;
		try {
			res = channel.transmit(cmd);
		} catch (CardException e) {
			e.printStackTrace();
			return;
		}

		Utility.puts("ResponseAPDU:cc" + res + " - " + Utility.btos(res.getBytes()));
		Utility.puts("ResponseAPDU: Data: " + Utility.btos(res.getData()));
		Utility.puts("ResponseAPDU: SW: " + Integer.toHexString(res.getSW()));
		Utility.puts("ResponseAPDU: SW1: " + Utility.btos((new byte[] {
				(byte) res.getSW1()
		})));
		Utility.puts("ResponseAPDU: SW2: " + Utility.btos(new byte[] {
				(byte) res.getSW2()
		}));
		Utility.puts();
	}

}
