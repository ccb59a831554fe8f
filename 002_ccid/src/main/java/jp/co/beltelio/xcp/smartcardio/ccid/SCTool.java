/*
 * Runs a console exercise against each card found through a CCID terminal provider, sending fixed
 * APDUs and echoing every command and response as hex and as a nested TLV dump. run walks the
 * terminal list, and where a card is present testRawCommand runs a fixed series of steps. Each
 * step opens its own connection and disconnects in a finally block. Every APDU goes through the
 * transmit overloads, which turn hex strings into bytes with stob and print through printAPDU and
 * printTLV. The signing, decryption and challenge steps pull an X.509 certificate from the card,
 * send GENERAL AUTHENTICATE, and check or dump the 0x82 element of the reply with local RSA
 * operations.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.co.beltelio.xcp.smartcardio.Card;
import jp.co.beltelio.xcp.smartcardio.CardChannel;
import jp.co.beltelio.xcp.smartcardio.CardException;
import jp.co.beltelio.xcp.smartcardio.CardTerminal;
import jp.co.beltelio.xcp.smartcardio.CardTerminals;
import jp.co.beltelio.xcp.smartcardio.CommandAPDU;
import jp.co.beltelio.xcp.smartcardio.ResponseAPDU;
import jp.co.beltelio.xcp.smartcardio.TerminalFactory;
import jp.co.beltelio.xcp.smartcardservice.USG.BERTLV;
import jp.co.beltelio.xcp.smartcardservice.USG.BERTLVException;
import jp.co.beltelio.xcp.smartcardservice.USG.piv.CompressDataUtil;

/**
 * Tool to access to the smart card.
 */
public class SCTool {

    /**
     * Times the whole run in wall-clock milliseconds; an exception from run propagates out of
     * main, so the "Done." line is printed only after a normal return.
     */
    public static void main(String[] args) throws Exception {
        long start = System.currentTimeMillis();
        run();
        System.out.println("Done. " + (System.currentTimeMillis() - start) + " ms");
    }

    /**
     * Joins the two-digit hex form of each byte with single spaces, e.g. {0x5c, 0x03} gives "5c
     * 03", which is the format stob parses back; null and empty arrays both give "".
     */
    public static String btos(byte[] b) {
        if (b == null) return "";
        if (b.length == 0) return "";
        if (b.length == 1) return btos(b[0]);
        StringBuffer sb = new StringBuffer();
        sb.append(btos(b[0]));
        for (int i = 1; i < b.length; i++) {
            sb.append(" ");
            sb.append(btos(b[i]));
        }
        return sb.toString();
    }

    /**
     * Integer.toHexString sign-extends a negative byte to eight digits, so the string is padded
     * with "00" and only the last two characters are kept: (byte) 0x9a is -102, hex "ffffff9a",
     * result "9a"; 5 gives "005", result "05".
     */
    public static String btos(byte b) {
        String s = "00" + Integer.toHexString(b);
        return s.substring(s.length() - 2);
    }

    /**
     * Splits on single spaces and parses each token as base 16 before narrowing to a byte, so "82
     * 00" becomes {0x82, 0x00}; an empty string or a doubled space yields an empty token, and
     * Integer.parseInt then throws NumberFormatException.
     */
    private static byte[] stob(String s) {
        String[] values = s.split(" ");
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) Integer.parseInt(values[i], 16);
        }
        return result;
    }

    /**
     * Algorithm and key-reference bytes used as P1 and P2 of GENERAL AUTHENTICATE (INS 0x87); the
     * casts store 0x9a and 0x9c as the negative byte values -102 and -100.
     */
    private static byte PIV_ALG_RSA_1024 = 0x06;
    private static byte PIV_KEY_AUTHENTICATION = (byte) 0x9a;
    private static byte PIV_KEY_APP_DIGITAL_SIGNATURE = (byte) 0x9c;

    /**
     * 接続開始。
     */
    private static void run() throws Exception {
        // Gets the terminal factory from CCIDProvider in this package, with a null parameter
        // object.
        TerminalFactory tf = TerminalFactory.getInstance("CCID", null, new CCIDProvider());

        CardTerminals ts = tf.terminals();
        // Terminals are visited in list order, and a terminal without a card only gets the "No
        // card present" line.
        List tl = ts.list();
        Iterator i = tl.iterator();
        while (i.hasNext()) {
            CardTerminal ct = (CardTerminal) i.next();
            System.out.println("Terminal name: " + ct.getName());
            // カード存在確認。
            if (ct.isCardPresent()) {
                // testATR is called outside any try in testRawCommand, so its failure propagates
                // through here and stops the loop over the remaining terminals.
                testRawCommand(ct);
            } else {
                System.out.println("No card present");
            }
        }
    }

    /**
     * 様々なコマンド送信を実行。
     */
    private static void testRawCommand(CardTerminal ct) throws Exception {
        // Each step after testATR is wrapped so that its failure is only printed and the next step
        // still runs; only the testGetData3 failure path waits five seconds, while the others
        // sleep for waitTime, which is zero.
        int waitTime = 0;
        testATR(ct);
        try {
            testGetData1(ct);
        } catch (Exception e) {
            e.printStackTrace();
            Thread.sleep(waitTime);
        }
        try {
            testGetData2(ct);
        } catch (Exception e) {
            e.printStackTrace();
            Thread.sleep(waitTime);
        }
        try {
            testGetData3(ct);
        } catch (Exception e) {
            e.printStackTrace();
            Thread.sleep(5000L);
        }
        try {
            testGetData4(ct);
        } catch (Exception e) {
            e.printStackTrace();
            Thread.sleep(waitTime);
        }
        try {
            userDecrypt(ct);
        } catch (Exception e) {
            e.printStackTrace();
            Thread.sleep(waitTime);
        }
        try {
            userSign(ct);
        } catch (Exception e) {
            e.printStackTrace();
            Thread.sleep(waitTime);
        }
        try {
            appendixB2(ct);
        } catch (Exception e) {
            e.printStackTrace();
            Thread.sleep(waitTime);
        }
    }

    /**
     * カードの ATR を表示する。
     */
    private static void testATR(CardTerminal ct) throws CardException, BERTLVException, IOException {
        // Connects with protocol "*" and disconnects with true in finally, so the connection is
        // released even when printing fails; every test method below follows the same pattern.
        Card c = ct.connect("*");

        try {
            System.out.println("ATR: " + btos(c.getATR().getBytes()));
        } finally {
            c.disconnect(true);
        }
    }

    /**
     * "SELECT" を送信せずいきなり "GET DATA" を実施し、カードにデータがあることを確認する。
     */
    private static void testGetData1(CardTerminal ct) throws CardException, BERTLVException, IOException {
        Card c = ct.connect("*");

        try {
            System.out.println("=====  いきなり GET DATA =====");

            CardChannel cc = c.getBasicChannel();

            transmitGetData(cc);
        } finally {
            c.disconnect(true);
        }
    }

    /**
     * "SELECT" を送信してから "GET DATA" を実施し、カードにデータがあることを確認する。
     */
    private static void testGetData2(CardTerminal ct) throws CardException, BERTLVException, IOException {
        Card c =  ct.connect("*");

        try {
            System.out.println("=====  SELECT してから GET DATA =====");

            CardChannel cc = c.getBasicChannel();

            transmitSelect(cc);

            transmitGetData(cc);
        } finally {
            c.disconnect(true);
        }
    }

    /**
     * PIN を入れてから "GET DATA" を実施し、カードにデータがあることを確認する。
     */
    private static void testGetData3(CardTerminal ct) throws CardException, BERTLVException, IOException {
        Card c =  ct.connect("*");

        try {
            System.out.println("=====  PIN を入れてから GET DATA =====");

            CardChannel cc = c.getBasicChannel();

            // The response status is only printed, so GET DATA follows whether or not the PIN was
            // accepted.
            transmitVerify(cc, "12345678");

            transmitGetData(cc);
        } finally {
            c.disconnect(true);
        }
    }

    /**
     * "SELECT", PIN を入れてから "GET DATA" を実施し、カードにデータがあることを確認する。
     */
    private static void testGetData4(CardTerminal ct) throws CardException, BERTLVException, IOException {
        Card c =  ct.connect("*");

        try {
            System.out.println("=====  SELECT して PIN を入れてから GET DATA =====");

            CardChannel cc = c.getBasicChannel();

            transmitSelect(cc);

            // Here VERIFY follows SELECT on the same connection, unlike testGetData3, which sends
            // it without a SELECT.
            transmitVerify(cc, "12345678");

            transmitGetData(cc);
        } finally {
            c.disconnect(true);
        }
    }

    /**
     * ユーザによる署名の動作を実行する。
     */
    private static void userSign(CardTerminal ct)
            throws CardException, BERTLVException, IOException, CertificateException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Card c =  ct.connect("*");

        try {
            System.out.println("=====  ユーザによる署名 =====");

            CardChannel cc = c.getBasicChannel();

            transmitSelect(cc);

            System.out.println("GET DATA - デジタル署名に対する X.509 証明書(O)");
            // The GET DATA request names the object with a 0x5c element holding three bytes;
            // getCertificate returns null if the reply is not wrapped in tag 0x53.
            X509Certificate certificate = getCertificate(transmit(cc, 0, 0xCB, 0x3F, 0xFF,
                    "5c 03 5f c1 0A")); // デジタル署名鍵に対する証明書。

            // こっからがユーザに依る署名操作。
            transmitVerify(cc, "12345678");
            System.out.println("こっから署名の依頼");
            // Builds the request template: the inner 0x81 element holds the four bytes 00 12 34
            // 56, it is rendered to hex and prefixed with "82 00", an empty 0x82 element, then
            // parsed back by stob and wrapped in tag 0x7c. The card's result is later read from
            // the 0x82 element of its reply.
            BERTLV originalTLV = new BERTLV(0x7c, stob("82 00 " + btos(new BERTLV(0x81, stob("00 12 34 56")).toBytes())));
            System.out.println("GENERAL　AUTHENTICATE - PIV カードアプリケーション鍵管理鍵");
            ResponseAPDU response = transmit(cc, 0, 0x87, PIV_ALG_RSA_1024,
                    PIV_KEY_APP_DIGITAL_SIGNATURE, btos(originalTLV.toBytes()));
            {
                System.out.println("署名結果を検証してみる");
                BERTLV tlv = new BERTLV(response.getData());
                // The reply is read as one outer TLV whose value is scanned for tag 0x82;
                // findByTag returns null when no such element is present.
                byte[] data = findByTag(tlv.getValue(), 0x82).getValue();
                PublicKey key = certificate.getPublicKey(); // デジタル署名鍵に対する証明書の公開鍵。
                // The public key is applied to the returned 0x82 value, and the whole resulting
                // block is printed so the request bytes can be compared by reading the output.
                System.out.println("(decrypt) : " + btos(decrypt(data, key)));
                System.out.println();
            }

            System.out.println("さらに署名の依頼");
            System.out.println("GENERAL　AUTHENTICATE - PIV カードアプリケーション鍵管理鍵");
            // The second request reuses the same template and no VERIFY is sent in between; its
            // reply is only printed by transmit, not parsed.
            response = transmit(cc, 0, 0x87, PIV_ALG_RSA_1024,
                    PIV_KEY_APP_DIGITAL_SIGNATURE, btos(originalTLV.toBytes()));
            System.out.println("署名は、毎回 PIN 入力が必要なので、この時点では失敗するはず。");
        } finally {
            c.disconnect(true);
        }
    }

    /**
     * ユーザによる復号の動作を実行する。
     */
    private static void userDecrypt(CardTerminal ct) throws CardException, BERTLVException, IOException, CertificateException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Card c =  ct.connect("*");

        try {
            System.out.println("=====  ユーザによる復号 =====");

            CardChannel cc = c.getBasicChannel();

            transmitSelect(cc);

            System.out.println("GET DATA - 鍵管理に対するX509証明書(O)");
            // Fetched before VERIFY; the certificate's public key encrypts the test data locally,
            // and the card is then asked to process the ciphertext with key reference 0x9d.
            X509Certificate certificate = getCertificate(transmit(cc, 0, 0xCB, 0x3F, 0xFF,
                    "5c 03 5f c1 0b")); // 鍵管理に対する証明書。
            PublicKey key = certificate.getPublicKey();
            // 暗号化するデータは FF から 1 ずつ減らした値にする。
            byte[] original = new byte[117];
            // Fills 117 descending bytes, 0xff at index 0 down to 0x8b at index 116; with a
            // 1024-bit key and the usual default PKCS#1 v1.5 padding for "RSA", 128 - 11 = 117 is
            // the largest input encrypt accepts.
            for (int i = 0; i < original.length; i++) {
                original[i] = (byte) (255 - i);
            }
            // Encryption happens on the host before VERIFY, so only the ciphertext is sent to the
            // card.
            byte[] encrypted = encrypt(original, key);

            // こっからがユーザに依る復号操作。
            transmitVerify(cc, "12345678");
            System.out.println("こっから暗号化の依頼");
            // Same template shape as in userSign, but the 0x81 element carries the ciphertext,
            // which round-trips through hex text via btos and stob before it is wrapped in 0x7c.
            BERTLV originalTLV = new BERTLV(0x7c, stob("82 00 " + btos(new BERTLV(0x81, encrypted).toBytes())));
            System.out.println("GENERAL　AUTHENTICATE - PIV カードアプリケーション鍵管理鍵");
            ResponseAPDU response = transmit(cc, 0, 0x87, PIV_ALG_RSA_1024,
                    0x9d, btos(originalTLV.toBytes()));
            {
                System.out.println("レスポンスをダンプしてみる");
                BERTLV tlv = new BERTLV(response.getData());
                byte[] data = findByTag(tlv.getValue(), 0x82).getValue();
                // The 0x82 value is printed as is and never compared with original, so a match
                // with the descending bytes is checked by reading the output.
                System.out.println("(decrypt) : " + btos(data));
                System.out.println();
            }

            System.out.println("もっぺん暗号化の依頼");
            System.out.println("GENERAL　AUTHENTICATE - PIV カードアプリケーション鍵管理鍵");
            // A repeat of the same request; its result is only printed by transmit.
            transmit(cc, 0, 0x87, PIV_ALG_RSA_1024, 0x9d, btos(originalTLV.toBytes()));
        } finally {
            c.disconnect(true);
        }
    }

    /**
     * 付録 B.2 PIV カードアプリケーションの認証に沿った動作を実行する。
     */
    private static void appendixB2(CardTerminal ct) throws CardException, BERTLVException, IOException, CertificateException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Card c =  ct.connect("*");

        try {
            System.out.println("=====  付録 B.2 PIV カードアプリケーションの認証 =====");

            CardChannel cc = c.getBasicChannel();

            transmitSelect(cc);

            System.out.println("PIV カードアプリケーションは、まず PIV 認証鍵の X.509 証明書 (OID 2.16.840.1.101.3.7.2.1.1)を取得し、この証明書の署名を検証することによって認証される。");
            System.out.println("GET DATA - PIV認証に対するX509証明書(M)");
            X509Certificate certificate = getCertificate(transmit(cc, 0, 0xCB, 0x3F, 0xFF,
                    "5c 03 5f c1 05"));

            transmitVerify(cc, "12345678");

            System.out.println("証明書が有効かつ最新であると見なすと、クライアントアプリケーションは、この証明書に関連づけられたプライベート鍵、つまり鍵参照'9a'、アルゴリズム識別子'06'を使用してチャレンジを暗号化することをPIV カードアプリケーションに要求する。");
            // The literal template has length 0x0c = 12: two bytes for the empty 82 00, two for
            // the 81 08 header and the eight challenge bytes 01 to 08.
            ResponseAPDU response = transmit(cc, 0, 0x87, PIV_ALG_RSA_1024,
                    PIV_KEY_AUTHENTICATION, "7c 0c 82 00 81 08 01 02 03 04 05 06 07 08");
            // An empty reply data field ends the method here, with the finally still
            // disconnecting, so no parse is attempted on a reply without data.
            if (response.getData().length == 0) return;

            System.out.println("レスポンスは、証明書の中にある公開鍵を使って復号される。復号されたレスポンスがチャレンジと一致すれば、PIVカードアプリケーションの正当性が確認される。");
            PublicKey key = certificate.getPublicKey();
            BERTLV tlv = new BERTLV(response.getData());
            // Same extraction as in userSign: the outer element's value is scanned for the first
            // 0x82 child.
            byte[] data = findByTag(tlv.getValue(), 0x82).getValue();
            byte[] result = decrypt(data, key);
            System.out.println("(decrypt) : " + btos(result));
        } finally {
            c.disconnect(true);
        }
    }

    private static byte[] encrypt(byte[] data, PublicKey key)
            throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // Uses the key's own algorithm name as the transformation, so an RSA key gets the
        // provider's default mode and padding for "RSA".
        try {
            // Java は暗黙的にパディングをするらしい。
            Cipher c = Cipher.getInstance(key.getAlgorithm());
            c.init(Cipher.ENCRYPT_MODE, key);
            return c.doFinal(data);
        } finally {
        }
    }

    /**
     * 公開鍵で復号する。パディングは除去せずにそのまま返す。
     */
    private static byte[] decrypt(byte[] data, PublicKey key)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
        BadPaddingException {
        try {
            // With NoPadding, doFinal returns the raw public-key RSA operation on the input, which
            // must not be longer than the modulus.
            Cipher c = Cipher.getInstance("RSA/ECB/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key);
            return c.doFinal(data);
        } finally {
        }
    }

    /**
     * レスポンスから証明書を取り出す。
     */
    private static X509Certificate getCertificate(ResponseAPDU response)
            throws BERTLVException, IOException, CertificateException {
        // Reads one TLV from the reply data; only an outer 0x53 element is handled, any other tag
        // yields null, and inside it the first 0x70 element holds the certificate bytes.
        BERTLV tlv = new BERTLV(response.getData());
        if (tlv.getTag() == 0x53) {
            BERTLV certificate = findByTag(tlv.getValue(), 0x70);
            // The 0x70 value passes through CompressDataUtil.uncompressOldGZIP first, so the X.509
            // factory parses its output rather than the raw card bytes.
            byte[] result = CompressDataUtil.uncompressOldGZIP(certificate.getValue());
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(result));
        }
        return null;
    }

    /**
     * byte[] の中から、指定されたタグを探してそのタグを返す。
     */
    private static BERTLV findByTag(byte[] data, int expectTag) throws IOException, BERTLVException {
        // Reads sibling elements one after another until the stream is empty and returns the first
        // with a matching tag; nested elements are not searched, no match or empty data gives
        // null, and a malformed element throws BERTLVException out of the loop.
        InputStream is = new ByteArrayInputStream(data);
        while (is.available() > 0) {
            BERTLV result = new BERTLV(is);
            if (result.getTag() == expectTag) {
                return result;
            }
        }
        return null;
    }

    /**
     * Sends five GENERAL AUTHENTICATE requests to key 0x9c, each a 0x7c template of length 2
     * holding one empty element, with tags 0x80 to 0x84 in turn; the replies are only printed.
     */
    private static void transmitGeneralAuthenticate(CardChannel cc) throws CardException, BERTLVException, IOException {
        System.out.println("GENERAL AUTHENTICATE - ウィットネス");
        transmit(cc, 0x00, 0x87, PIV_ALG_RSA_1024, PIV_KEY_APP_DIGITAL_SIGNATURE, "7c 02 80 00");
        System.out.println("GENERAL AUTHENTICATE - チャレンジ");
        transmit(cc, 0x00, 0x87, PIV_ALG_RSA_1024, PIV_KEY_APP_DIGITAL_SIGNATURE, "7c 02 81 00");
        System.out.println("GENERAL AUTHENTICATE - レスポンス");
        transmit(cc, 0x00, 0x87, PIV_ALG_RSA_1024, PIV_KEY_APP_DIGITAL_SIGNATURE, "7c 02 82 00");
        System.out.println("GENERAL AUTHENTICATE - コミットされたチャレンジ");
        transmit(cc, 0x00, 0x87, PIV_ALG_RSA_1024, PIV_KEY_APP_DIGITAL_SIGNATURE, "7c 02 83 00");
        System.out.println("GENERAL AUTHENTICATE - 認証コード");
        transmit(cc, 0x00, 0x87, PIV_ALG_RSA_1024, PIV_KEY_APP_DIGITAL_SIGNATURE, "7c 02 84 00");
    }

    private static void transmitSelect(CardChannel cc) throws CardException, BERTLVException, IOException {
        System.out.println("SELECT コマンド送信");
        // SELECT with P1 0x04 and the application identifier given as hex; the tests that select
        // send this before any other command.
        transmit(cc, 0x00, 0xa4, 0x04, 0x00, "a0 00 00 03 08 00 00 10 00");
    }

    private static void transmitVerify(CardChannel cc, String pin) throws CardException, BERTLVException, IOException {
        System.out.println("VERIFY - アプリケーション PIN");
        // The PIN is sent as String.getBytes in the platform charset, so "12345678" becomes the
        // eight bytes 0x31 to 0x38.
        transmit(cc, 0x00, 0x20, 0x00, 0x80, pin.getBytes());
    }

    private static void transmitGetData(CardChannel cc) throws CardException, BERTLVException, IOException {
        System.out.println("GET DATA - カード機能コンテナ(M)");
        // Each request is GET DATA with P1 P2 3f ff and a 0x5c element of three bytes naming one
        // object; transmit prints the status words without checking them, so all ten requests are
        // sent.
        transmit(cc, 0x00, 0xCB, 0x3F, 0xFF, "5c 03 5f c1 07"); // カード機能コンテナ。
        System.out.println("GET DATA - カード所有者のユニークな識別子/CHUID(M)");
        transmit(cc, 0x00, 0xCB, 0x3F, 0xFF, "5c 03 5f c1 02"); // カード所有者のユニークな識別子/CHUID。
        System.out.println("GET DATA - PIV認証に対するX509証明書(M)");
        transmit(cc, 0x00, 0xCB, 0x3F, 0xFF, "5c 03 5f c1 05"); // PIV認証鍵に対する証明書。
        System.out.println("GET DATA - カード所有者指紋(M)");
        transmit(cc, 0x00, 0xCB, 0x3F, 0xFF, "5c 03 5f c1 03"); // カード所有者指紋。
        System.out.println("GET DATA - 印刷された情報(O)");
        transmit(cc, 0x00, 0xCB, 0x3F, 0xFF, "5c 03 5f c1 09"); // 印刷された情報。
        System.out.println("GET DATA - カード所有者顔画像(O)");
        transmit(cc, 0x00, 0xCB, 0x3F, 0xFF, "5c 03 5f c1 08"); // カード所有者顔画像。
        System.out.println("GET DATA - デジタル署名に対する X.509 証明書(O)");
        transmit(cc, 0x00, 0xCB, 0x3F, 0xFF, "5c 03 5f c1 0A"); // デジタル署名鍵に対する証明書。
        System.out.println("GET DATA - 鍵管理に対する X.509 証明書(O)");
        transmit(cc, 0x00, 0xCB, 0x3F, 0xFF, "5c 03 5f c1 0B"); // 鍵管理に対する証明書。
        System.out.println("GET DATA - カード認証に対する X.509 証明書(O)");
        transmit(cc, 0x00, 0xCB, 0x3F, 0xFF, "5c 03 5f c1 01"); // カード認証に対する証明書。
        System.out.println("GET DATA - セキュリティオブジェクト");
        transmit(cc, 0x00, 0xCB, 0x3F, 0xFF, "5c 03 5f c1 06"); // セキュリティオブジェクト。
    }

    /**
     * Hex-string variant: stob turns e.g. "5c 03 5f c1 07" into five bytes before the command is
     * built.
     */
    private static ResponseAPDU transmit(CardChannel cc, int cla, int ins, int p1, int p2, String data) throws CardException, BERTLVException, IOException {
        return transmit(cc, cla, ins, p1, p2, stob(data));
    }

    private static ResponseAPDU transmit(CardChannel cc, int cla, int ins, int p1, int p2, byte[] data) throws CardException, BERTLVException, IOException {
        return transmit(cc, new CommandAPDU(cla, ins, p1, p2, data));
    }

    /**
     * コマンド送信と結果の標準出力表示。
     */
    private static ResponseAPDU transmit(CardChannel cc, CommandAPDU command) throws CardException, BERTLVException, IOException {
            // Every APDU in this class passes through here, so the log shows each command directly
            // above its response.
            ResponseAPDU response = cc.transmit(command);
            printAPDU(command, response);
        return response;
    }

    /**
     * 送信したコマンドと受信したレスポンスを出力する。
     */
    private static void printAPDU(CommandAPDU command,
            ResponseAPDU response) throws BERTLVException, IOException {

        // Command APDU
        printCommandAPDU(command);
        // Response APDU
        printResponseAPDU(response);
        System.out.println("");
    }

    /**
     * 受信したレスポンスを出力する。
     */
    private static void printResponseAPDU(ResponseAPDU response) throws BERTLVException, IOException {
        // The ResponseAPDU's own string form is followed by its data in hex and then by a TLV
        // breakdown of the same data.
        System.out.println(response + ", Data=" + btos(response.getData()));
        printTLV(response.getData());
    }

    /**
     * 送信したコマンドを出力する。
     */
    private static void printCommandAPDU(CommandAPDU command) throws BERTLVException, IOException {
        // The command's data is also parsed as TLV, so data that is not TLV, such as the VERIFY
        // PIN bytes, ends its breakdown at the first element that fails to parse.
        System.out.println(command + ", Data=" + btos(command.getData()));
        printTLV(command.getData());
    }

    /**
     * コマンド/レスポンスのデータ部分を TLV に分類しながら出力する。
     */
    private static void printTLV(byte[] data) throws BERTLVException, IOException {
        // Top-level elements start at indent level 1, i.e. two spaces.
        printTLV(data, 1);
    }

    private static void printTLV(byte[] data, int indentLevel) throws BERTLVException, IOException {
        printTLV(new ByteArrayInputStream(data), indentLevel);
    }

    /**
     * Prints one element, descends into its value one level deeper when it is nested, then
     * recurses on the same stream for the next sibling, so recursion depth grows with the number
     * of siblings as well as with the nesting depth.
     */
    private static void printTLV(InputStream is, int indentLevel) throws BERTLVException, IOException {

        // An exhausted stream ends the sibling chain; empty data prints nothing.
        if (is.available() == 0)
            return;

        String indent = createIndent(indentLevel);

        BERTLV tlv;
        // A parse failure is swallowed and ends the dump at this level, leaving the remaining
        // bytes unprinted; the enclosing level then goes on with its next sibling.
        try {
            tlv = new BERTLV(is);
            System.out.println(indent + "[Tag = " + btos(tlv.getTagValue())
                    + ", Length = " + btos(tlv.getLengthValue()) + ", Value = "
                    + btos(tlv.getValue()) + "]");
        } catch (BERTLVException e) {
            return;
        }

        // Bit 0x20 of the first tag byte marks a constructed element: 0x7c & 0x20 = 0x20, so 0x7c
        // is opened, while 0x53 & 0x20 = 0 and 0x53 is opened only by the explicit check.
        if (((tlv.getTagValue()[0] & 0x20) != 0)
                || (tlv.getTag() == 0x53 /* 1 byte 目が構造化指定でなくても 0x53 はネストされている。 */ )) {
            printTLV(tlv.getValue(), indentLevel + 1);
        }

        printTLV(is, indentLevel);
    }

    /**
     * インデントを作成する。
     */
    private static String createIndent(int indentLevel) {
        // Adds two spaces per level by repeated concatenation; level 0 or a negative level gives
        // "", and level 2 gives four spaces.
        String indent = "";
        for (int i = 0; i < indentLevel; i++) {
            indent = indent + "  ";
        }
        return indent;
    }
}
