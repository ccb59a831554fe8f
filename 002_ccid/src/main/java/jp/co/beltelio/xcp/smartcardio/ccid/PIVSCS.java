/*
 * Exercises a PIV card through the smart card service layer as a console test. main walks every
 * terminal that the CCID provider reports, and for each one holding a card, runPIVSCS builds a PIV
 * service factory on a new connection and passes the first service to an instance. run then signs,
 * runs private-key operations on the card, decrypts on the card, checks the PIN and dumps the key
 * store, casting the one shared service field to the interface each step needs. Each cryptographic
 * step presents the user PIN first, and the card's results are checked in software against the
 * card's own public keys with the JCA Signature and Cipher classes.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Iterator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.co.beltelio.xcp.smartcardio.CardTerminal;
import jp.co.beltelio.xcp.smartcardio.CardTerminals;
import jp.co.beltelio.xcp.smartcardio.TerminalFactory;
import jp.co.beltelio.xcp.smartcardservice.CertificateHandle;
import jp.co.beltelio.xcp.smartcardservice.CryptoCardService;
import jp.co.beltelio.xcp.smartcardservice.KeyPairEntry;
import jp.co.beltelio.xcp.smartcardservice.KeyStoreCardService;
import jp.co.beltelio.xcp.smartcardservice.ObjectHandle;
import jp.co.beltelio.xcp.smartcardservice.Pin;
import jp.co.beltelio.xcp.smartcardservice.PrivateKeyHandle;
import jp.co.beltelio.xcp.smartcardservice.PublicKeyHandle;
import jp.co.beltelio.xcp.smartcardservice.SecureCardService;
import jp.co.beltelio.xcp.smartcardservice.SignatureCardService;
import jp.co.beltelio.xcp.smartcardservice.SignatureCardServiceSignerContext;
import jp.co.beltelio.xcp.smartcardservice.SmartCardException;
import jp.co.beltelio.xcp.smartcardservice.SmartCardService;
import jp.co.beltelio.xcp.smartcardservice.SmartCardServiceFactory;
import jp.co.beltelio.xcp.smartcardservice.USG.piv.PIVSmartCardServiceProvider;

public class PIVSCS {
  /**
   * Utility.btos turns a byte array into printable text; this wrapper only shortens the many calls
   * below.
   */
  public static String btos(byte[] b) {
    return Utility.btos(b);
  }

  public static void
  main(String[] args) throws Exception {

    Utility.trace();
    // The CCID terminal type is served by the CCIDProvider instance passed in directly, with null
    // as the factory parameter.
    TerminalFactory tf = TerminalFactory.getInstance(
        "CCID", null, new CCIDProvider());
    CardTerminals ts = tf.terminals();
    // The list is raw, so each element is cast to CardTerminal below; an exception from runPIVSCS
    // leaves main and the remaining terminals are not visited.
    List tl = ts.list();
    for (Iterator i = tl.iterator(); i.hasNext(); ) {
      CardTerminal ct = (CardTerminal)i.next();
      System.out.println("Terminal name: " + ct.getName());
      if (ct.isCardPresent()) {
        runPIVSCS(ct);
      } else {
        System.out.println("No card present");
      }
    }
  }

  private static void
  runPIVSCS(CardTerminal ct) throws Exception {
    Utility.trace();
    Utility.puts("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
    // The new card connection is handed to the factory, and the PIV provider decides which
    // services the factory offers on it.
    SmartCardServiceFactory f =
        SmartCardServiceFactory.getInstance(
            ct.connect("*"),
            new PIVSmartCardServiceProvider());
    Utility.puts("SmartCardServiceFactory: " + f);
    try {
      SmartCardService[] services = f.getSmartCardServices();
      // Only the first service is used; an empty array throws here, and the finally block below
      // still runs.
      new PIVSCS(services[0]).run();
    } finally {
      // Runs even when a step throws, so the card connection is released before the exception
      // leaves this method.
      f.disconnect(true);
    }
    Utility.puts(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
  }

  /**
   * The one service shared by every step; each step casts it to SignatureCardService,
   * CryptoCardService, SecureCardService or KeyStoreCardService, and a cast throws
   * ClassCastException if the service lacks that interface.
   */
  private final SmartCardService service;
  private PIVSCS(SmartCardService service) {
    this.service = service;
  }
  private void
  run() throws Exception {
    Utility.trace();
    printServiceName();
    // When the service cannot sign, a notice replaces the signing step, and the remaining steps
    // still run.
    if (service instanceof SignatureCardService) {
      sign();
    }
    else {
      System.out.println("=================================");
      System.out.println("SignatureCardService currentry not supported");
      System.out.println("=================================");
    }
    // The order is on-card private-key use, on-card decryption, a PIN check, then the read-only
    // key store dump; each crypto step presents the PIN again itself.
    crypto();
    decrypto();
    verifyPin();
    dumpKeyStore();
  }

  private void
  sign() throws
      SmartCardException, InvalidKeyException,
      SignatureException, NoSuchAlgorithmException {
    Utility.trace();
    SignatureCardService scs = (SignatureCardService)service;
    System.out.println("== sign ==");
    // One doSign call per key pair on the card; an empty array means nothing is signed.
    KeyPairEntry[] keyPairs = scs.getKeyPairEntries();
    for (int i = 0; i < keyPairs.length; ++i) {
      doSign(scs, keyPairs[i]);
    }
  }

  /**
   * Digest names, passed as they are to the card's signer context and joined with "withRSA" in
   * verify to form JCA names such as "SHA1withRSA".
   */
  private static final String[] HASH_ALGORITHMS = new String[] {
    "MD5",
    "SHA1",
  };
  private void
  doSign(SignatureCardService scs, KeyPairEntry keyPair) throws
      SmartCardException, InvalidKeyException,
      SignatureException, NoSuchAlgorithmException {
    Utility.trace();
    // getBytes() uses the platform default charset; the text is plain ASCII, so the bytes match on
    // ASCII-compatible charsets.
    byte[] data = "PON DE LION FRUIT JELLY 210yen".getBytes();
    for (int i = 0; i < HASH_ALGORITHMS.length; ++i) {
      // The PIN is presented before every signature, so with two algorithms each key pair triggers
      // two PIN checks; a failed check is only printed, and signing is still attempted.
      verifyPin();
        System.out.println(
            "key: " + keyPair.getPrivate().getName() +
            ", algorithm: " + HASH_ALGORITHMS[i]);
      byte[] signature = generateSignature(
              scs,
              keyPair.getPrivate(),
              HASH_ALGORITHMS[i],
              data);
        System.out.println("signature: " + btos(signature));
        // The card's signature is checked in software with the public key from the same entry, so
        // "verify OK" shows that the card's private key and the stored public key belong together.
        if (verify(
                data,
                signature,
                keyPair.getPublic(),
                HASH_ALGORITHMS[i])) {
          System.out.println("verify OK");
        } else {
          System.out.println("verify NG");
        }
      }
  }
  private boolean
  verify(
          byte[] data,
          byte[] signature,
          PublicKeyHandle publicKey,
          String algorithm) throws
            NoSuchAlgorithmException,
            InvalidKeyException,
            SignatureException,
            SmartCardException {
    Utility.trace();
    // For example, "MD5" becomes "MD5withRSA"; a name the JCA providers lack throws
    // NoSuchAlgorithmException, and getPublicKey() may throw SmartCardException.
    Signature s = Signature.getInstance(algorithm + "withRSA");
    s.initVerify(publicKey.getPublicKey());
    s.update(data);
    return s.verify(signature);
  }

  private byte[]
  generateSignature(
      SignatureCardService scs,
      PrivateKeyHandle privateKey,
      String algorithm,
      byte[] data) throws
          SignatureException,
          InvalidKeyException,
          NoSuchAlgorithmException,
          SmartCardException {
    Utility.trace();
    // The card context gets the bare digest name, not the "withRSA" form used for software
    // verification.
    SignatureCardServiceSignerContext ctx =
        scs.createSignerContext(privateKey, algorithm);
    try {
      // All of the data goes in with one update, and finish returns the signature bytes from the
      // card.
      ctx.update(data, 0, data.length);
      return ctx.finish();
    } finally {
      // Closing in finally releases the context even when update or finish throws; the value from
      // finish is still returned.
      ctx.close();
    }
  }

  private void
  decrypto() throws SmartCardException {
    Utility.trace();
    CryptoCardService ccs = (CryptoCardService)service;
    System.out.println("== decrypto ==");
    KeyPairEntry[] keyPairs = ccs.getKeyPairEntries();
    for (int i = 0; i < keyPairs.length; ++i) {
      doDecrypto(ccs, keyPairs[i]);
    }
  }

  private void doDecrypto(CryptoCardService ccs, KeyPairEntry keyPair) throws SmartCardException {
    Utility.trace();
    System.out.println("keyPair: " + keyPair);
    verifyPin();
    byte[] original = "VIVA MANGO!!!!!".getBytes();
    System.out.println("original(" + original.length + "): " + btos(original));
    byte[] encoded;
    try {
      // Encrypts in software with the public key, then has the card decrypt with the private key,
      // the reverse of the doCrypto round trip.
      encoded = encode(keyPair.getPublic(), original);
      System.out.println("encoded(" + encoded.length + "): " + btos(encoded));
    } catch (Exception e) {
      System.out.println("encode ERROR: " + e.getMessage());
      System.out.println();
      return;
    }
    try {
      // The whole ciphertext, from offset 0 to its full length, is decrypted on the card with the
      // private key handle.
      byte[] decoded = ccs.decrypto(
          keyPair.getPrivate(), encoded, 0, encoded.length);
      System.out.println("decode(" + decoded.length + "): " + btos(decoded));
    } catch (Exception e) {
      System.out.println("decode ERROR: " + e.getMessage());
      System.out.println();
      return;
    }
    System.out.println();
  }

  private byte[] encode(PublicKeyHandle publicKey, byte[] original) throws
      IllegalBlockSizeException,
      BadPaddingException,
      InvalidKeyException,
      NoSuchAlgorithmException,
      NoSuchPaddingException,
      SmartCardException {
    // The key's own algorithm name, for example "RSA" for an RSA key, serves as the Cipher
    // transformation, so the provider's default mode and padding apply; decode uses the same rule.
    Cipher algorithm = Cipher.getInstance(publicKey.getPublicKey().getAlgorithm());
    algorithm.init(Cipher.ENCRYPT_MODE, publicKey.getPublicKey());
    return algorithm.doFinal(original);
  }

  private void
  crypto() throws SmartCardException {
    Utility.trace();
    CryptoCardService ccs = (CryptoCardService)service;

    System.out.println("== crypto ==");

    KeyPairEntry[] keyPairs = ccs.getKeyPairEntries();
    for (int i = 0; i < keyPairs.length; ++i) {
      doCrypto(ccs, keyPairs[i]);
    }
  }

  private void
  doCrypto(CryptoCardService ccs, KeyPairEntry keyPair) throws SmartCardException {
    Utility.trace();
    verifyPin();

    System.out.println("keyPair: " + keyPair);
    byte[] original = "VIVA MANGO!!!!!".getBytes();
    System.out.println("original(" + original.length + "): " + btos(original));
    byte[] encoded;
    try {
      // The card applies the private key to the plaintext, and decode undoes it in software with
      // the public key.
      encoded = ccs.crypto(
          keyPair.getPrivate(), original, 0, original.length);
      System.out.println("encoded(" + encoded.length + "): " + btos(encoded));
    } catch (Exception e) {
      // An on-card failure prints and returns, so the software step is skipped and the loop in
      // crypto goes on to the next pair.
      System.out.println("encode ERROR: " + e.getMessage());
      System.out.println();
      return;
    }
    try {
      byte[] decoded = decode(keyPair.getPublic(), encoded);
      System.out.println("decoded(" + decoded.length + "): " + btos(decoded));
    } catch (Exception e) {
      System.out.println("decode ERROR: " + e.getMessage());
      System.out.println();
      return;
    }
    System.out.println();
  }

  private byte[] decode(
          PublicKeyHandle publicKey,
          byte[] encoded) throws
            IllegalBlockSizeException,
            BadPaddingException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            SmartCardException {
    Cipher algorithm = Cipher.getInstance(publicKey.getPublicKey().getAlgorithm());
    // DECRYPT_MODE with the public key reverses the private-key operation the card did in
    // doCrypto.
    algorithm.init(Cipher.DECRYPT_MODE, publicKey.getPublicKey());
    return algorithm.doFinal(encoded);
  }

  private void printServiceName() throws SmartCardException {
    System.out.println("== getName ==");
    System.out.println(service.getName());
    System.out.println();
  }

  private void
  verifyPin() throws SmartCardException {
    Utility.trace();
    // This cast needs the service to implement SecureCardService.
    SecureCardService scs = (SecureCardService)service;
    System.out.println("== setActivatePin ==");
    // A fixed user PIN literal; a false result from setActivatePin is only printed, so callers go
    // on either way.
    Pin pin = new Pin(Pin.TYPE_USER_PIN, "123456".getBytes());
    if (scs.setActivatePin(pin)) {
      System.out.println("PIN OK!");
    } else {
      System.out.println("PIN NG!");
    }
    System.out.println();
  }

  private void
  dumpKeyStore() throws SmartCardException {
    // Prints key pairs, then certificates, then the other object handles, each section with its
    // own heading.
    dumpKeyPairEntries();
    dumpCertificateHandles();
    dumpObjectHandles();
  }

  /**
   * The text of o is built inside the try, so a toString that throws prints its message instead;
   * getter calls in the caller's arguments run before this method and their exceptions are not
   * caught here.
   */
  private void dump(String title, Object o) {
    try {
      System.out.println(title + o);
    } catch (Exception e) {
      System.out.println(title + e.getMessage());
    }
  }

  private void dumpKeyPairEntries() throws SmartCardException {
    Utility.trace();
    KeyStoreCardService kscs = (KeyStoreCardService)service;
    System.out.println("== KeyPairEntries ==");
    KeyPairEntry[] keyPairs = kscs.getKeyPairEntries();
    for (int i = 0; i < keyPairs.length; ++i) {
      dump("KeyPairEntry[" + i + "]: ", keyPairs[i]);
      dump(" PrivateKey: ", keyPairs[i].getPrivate());
      // An entry's private key, public key or certificate may be null; their details print only
      // when present.
      if (keyPairs[i].getPrivate() != null) {
        dump("  getName() : ", keyPairs[i].getPrivate().getName());
        dump("  getKey() : ", keyPairs[i].getPrivate().getKey());
        dump("  getPrivateKey() : ", keyPairs[i].getPrivate().getPrivateKey());
      }
      dump(" PublicKey :", keyPairs[i].getPublic());
      if (keyPairs[i].getPublic() != null) {
        dump("  getName() : ", keyPairs[i].getPublic().getName());
        dump("  getKey() : ", keyPairs[i].getPublic().getKey());
        dump("  getPublicKey() : ", keyPairs[i].getPublic().getPublicKey());
      }
      dump(" Certificate : ", keyPairs[i].getCertificate());
      if (keyPairs[i].getCertificate() != null) {
        dump("  getName()", keyPairs[i].getCertificate().getName());
        dump("  getPublicKeyHandle()", keyPairs[i].getCertificate().getPublicKeyHandle());
        dump("  getCertificate() : ", keyPairs[i].getCertificate().getCertificate());
      }
      System.out.println();
    }
    System.out.println();
  }

  private void
  dumpCertificateHandles() throws SmartCardException {
    Utility.trace();
    KeyStoreCardService kscs = (KeyStoreCardService)service;
    System.out.println("== CertificateHandle ==");
    // Certificates are listed here on their own, apart from the key pair entries above.
    CertificateHandle[] certificateHandles = kscs.getCertificateEntries();
    for (int i = 0; i < certificateHandles.length; ++i) {
      dump("CertificateHandle[" + i + "]: ", certificateHandles[i]);
      dump(" getName() : ", certificateHandles[i].getName());
      dump(" getCertificate() : ", certificateHandles[i].getCertificate());
      System.out.println();
    }
    System.out.println();
  }

  private void
  dumpObjectHandles() throws SmartCardException {
    Utility.trace();
    KeyStoreCardService kscs = (KeyStoreCardService)service;
    System.out.println("== ObjectHandle ==");
    ObjectHandle[] objectHandles = kscs.getEntries();
    for (int i = 0; i < objectHandles.length; ++i) {
      System.out.println("ObjectHandle[" + i + "]: " + objectHandles[i]);
      System.out.println(" getName() : " + objectHandles[i].getName());
      try {
        // A getBytes failure prints the exception in place of the bytes, so the remaining objects
        // are still listed.
        System.out.println(" getBytes() : " + btos(objectHandles[i].getBytes()));
      } catch (SmartCardException ignore) {
        System.out.println(" getBytes() : " + ignore);
      }
      System.out.println();
    }
    System.out.println();
  }
}
