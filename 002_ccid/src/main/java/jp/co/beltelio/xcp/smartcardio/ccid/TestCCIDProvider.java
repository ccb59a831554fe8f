/*
 * Exercises the CCID provider by hand. main obtains the CCID TerminalFactory and lists its
 * terminals. For each terminal it waits for a card, connects with any protocol, prints the ATR and
 * runs a fixed set of commands through test. Each command goes through runTest, which prints every
 * request field, transmits on the basic channel and prints the response data and status words; a
 * transmit failure is printed and skipped so the later commands still run.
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
 * CCIDプロバイダを動作確認するクラス
 */
public class TestCCIDProvider {

    /**
     * PIV mainメソッド
     *
     * @param args
     * @throws NoSuchAlgorithmException
     * @throws CardException
     */
    public static void main(String[] args) throws CardException, NoSuchAlgorithmException {

        // TerminalFactoryの取得 プロバイダの指定は必須
        TerminalFactory terminalFactory = TerminalFactory.getInstance("CCID", null);
        Utility.puts("TerminalFactory: " + terminalFactory);
        List terminals = terminalFactory.terminals().list();

        //terminals.isEmptyの動作テスト
        if (terminals.isEmpty()) {
            // With no terminals the program ends here, before the per-terminal loop.
            Utility.warning("terminals are not found.");
            return;
        }

        //端末ごとに処理する
        for (Iterator iter = terminals.iterator(); iter.hasNext();) {

            CardTerminal terminal = (CardTerminal) iter.next();
            Utility.puts("CardTerminal: " + terminal.getName());

            // The warning is only a prompt; the wait below still gives the card 10 seconds to
            // appear.
            if (!terminal.isCardPresent()) {
                Utility.warning("Please insertet the piv card.");
            }

            // isContinued always returns false, so each terminal gets exactly one pass of this
            // loop.
            do {
                // カードの挿入を待つ10.0 [sec]
                if (terminal.waitForCardPresent(10000)) {

                    Utility.puts("teminal: " + terminal);

                    // 任意のプロトコルで接続する
                    Card card = terminal.connect("*");
                    Utility.puts("card: " + card);
                    Utility.puts("card: atr: " + card.getATR());
                    Utility.puts("card: atr: bytes: " + Utility.btos(card.getATR().getBytes()));

                    // disconnect(false) in the finally block runs even when test throws, so the
                    // connection is closed either way.
                    try {

                        // レスポンスを表示する
                        test(card.getBasicChannel());

                    } finally {
                        //カードから切断する
                        card.disconnect(false);
                    }

                } else {

                    Utility.warning("The piv card was not inserted...");
                }

            } while (isContinued());
        }

    }

    private static boolean isContinued() {
        return false;
    }

    /**
     * 各場面でのスクリプトを送信する
     *
     * @param channel
     */
    public static void test(CardChannel channel) {

        //プロトコル PIV関連
        select(channel);
        // verify and get are sent only after select has been transmitted, always in this order.
        verify(channel);
        get(channel);
    }

    /**
     * Builds the raw APDU by hand: Lc 0x10 means 16 data bytes, made of 8 PUK bytes and 8 new-PIN
     * bytes, where the six digits are padded to 8 with 0xFF.
     */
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
        // The factory builds the SELECT command around the nine-byte AID above.
        CommandAPDU select = CommandAPDUFactory.createSelectCommand(aid);
        runTest(channel, select);
    }

    private static void verify(CardChannel channel) {

        Utility.puts("## VERIFY");

        // P2 0x80 is the same reference used in the unblock APDU; the six-digit PIN is padded with
        // 0xFF to eight bytes.
        byte p2 = (byte) 0x80;
        byte[] bytes =
                new byte[] {
                        '1', '2', '3', '4', '5', '6', (byte) 0xFF, (byte) 0xFF
                };
        CommandAPDU verify = CommandAPDUFactory.createVerifyCommand(p2, bytes);
        runTest(channel, verify);
    }

    // デバック用処理とAPDUフォーマットの単体テスト
    private static void get(CardChannel channel) {

        // Each GET DATA payload is 0x5C, 0x03 and three tag bytes, where 0x03 is the length of the
        // tag that follows; the three requests differ only in the last byte.
        Utility.puts("## GET DATA: カード所有者のユニークな識別子");
        CommandAPDU get2 =
                CommandAPDUFactory.createGetDataCommand(new byte[] {
                        0x5C, 0x03, 0x5F, (byte) 0xC1, 0x02
                });
        runTest(channel, get2);

        Utility.puts("## GET DATA: カード認証に対する X509 証明書");
        CommandAPDU get9 =
                CommandAPDUFactory.createGetDataCommand(new byte[] {
                        0x5C, 0x03, 0x5F, (byte) 0xC1, 0x01
                });
        runTest(channel, get9);

        Utility.puts("## GET DATA: セキュリティオブジェクト");
        CommandAPDU get10 =
                CommandAPDUFactory.createGetDataCommand(new byte[] {
                        0x5C, 0x03, 0x5F, (byte) 0xC1, 0x06
                });
        runTest(channel, get10);
    }

    private static void crypto(CardChannel channel) {
    }

    /**
     * Request fields are printed before sending, so they are logged even when transmit fails.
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
            // Returning here skips all response output, since res is still null.
            return;
        }

        Utility.puts("ResponseAPDU:cc" + res + " - " + Utility.btos(res.getBytes()));
        Utility.puts("ResponseAPDU: Data: " + Utility.btos(res.getData()));
        // getSW holds both status bytes, so 0x9000 prints as 9000; SW1 and SW2 are cast to byte
        // and printed one at a time through btos.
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
