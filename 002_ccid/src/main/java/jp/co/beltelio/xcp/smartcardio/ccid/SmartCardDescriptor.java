/*
 * Parses the 54-byte smart card class descriptor carried in a USB interface descriptor's extra
 * bytes into typed fields. The constructor first accepts the interface if its class code is the
 * smart card class, or if its extra data is a well-formed 54-byte descriptor of type 33. init then
 * reads the bytes in descriptor order as little-endian fields. The getters return the parsed
 * values, and toString formats most of them for logging, showing dwFeatures in hexadecimal.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidParameterException;

import jp.co.beltelio.xcp.jniusb.USBInterfaceDescriptor;

/**
 * Smart Card Device Class DescriptorのCCID Descriptor(54バイトのバイナリデータ)をわかりやすい形に
 * するためのクラス。
 *
 */
public class SmartCardDescriptor {
    /**
     * Expected descriptor size, checked against getExtralen, the array length and the descriptor's
     * own first byte.
     */
    private static final byte SMART_CARD_DESCRIPTOR_LENGTH = 54;
    private static final byte SMART_CARD_DESCRIPTOR_TYPE = 33;
    private static final int INTERFACE_CLASS_SMART_CARD = 0x0B; // 11

    private USBInterfaceDescriptor usbifDescriptor;
    /**
     * Raw descriptor bytes, which init parses and getExtraEntity returns unchanged.
     */
    private byte[] extraEntity;

    private byte bLength;
    private byte bDescriptorType;
    private short bcdCCID;
    private byte bMaxSlotIndex;
    private byte bVoltageSupport;
    private int dwProtocols;
    private int dwDefaultClock;
    private int dwMaximumClock;
    private byte bNumClockSupported;
    private int dwDataRate;
    private int dwMaxDataRate;
    private byte bNumDataRatesSupported;
    private int dwMaxIFSD;
    private int dwSynchProtocols;
    private int dwMechanical;
    private int dwFeatures;
    private int dwMaxCCIDMsgLength;
    private byte bClassGetResponse;
    private byte bClassEnvelope;
    private short wlcdLayout;
    private byte bPINSupport;
    private byte bMaxCCIDBusySlots;

    public SmartCardDescriptor(USBInterfaceDescriptor usbifDescriptor)
        throws CCIDException {
        // An interface that fails both checks in verifyInterfaceDescriptor is rejected with a
        // CCIDException before any field is set.
        if (!verifyInterfaceDescriptor(usbifDescriptor)) {
            throw new CCIDException("TODO: " + usbifDescriptor);
        }

        this.usbifDescriptor = usbifDescriptor;
        // When the interface passed only on its class code, these bytes have not been checked yet,
        // and init still requires at least 54 of them.
        this.extraEntity = usbifDescriptor.getExtraEntity();
        init();
    }

    private boolean verifyInterfaceDescriptor(USBInterfaceDescriptor usbifDescriptor) {
        Utility.trace();
        // Either condition is enough. Class 0x0B is accepted without looking at the extra bytes.
        // Any other class needs extra data present, extralen equal to 54, and bytes that pass
        // verifyExtraEntity.
        return usbifDescriptor.getBInterfaceClass() == INTERFACE_CLASS_SMART_CARD
               ||
               (usbifDescriptor.getExtra() != null
                &&
                usbifDescriptor.getExtralen() == SMART_CARD_DESCRIPTOR_LENGTH
                &&
                verifyExtraEntity(usbifDescriptor.getExtraEntity()));
    }

    /**
     * A null or wrongly sized array fails before any index is read, so entity[0] and entity[1] are
     * only read from a 54-byte array.
     */
    private boolean verifyExtraEntity(byte[] entity) {
        Utility.trace();
        return entity != null
               &&
               entity.length == SMART_CARD_DESCRIPTOR_LENGTH
               &&
               entity[0] == SMART_CARD_DESCRIPTOR_LENGTH
               &&
               entity[1] == SMART_CARD_DESCRIPTOR_TYPE;
    }

    private void init() {
        // Multi-byte fields are little-endian, so bytes 0x10 0x01 at offsets 2 and 3 give bcdCCID
        // 0x0110.
        final ByteBuffer bb = ByteBuffer.wrap(extraEntity).order(ByteOrder.LITTLE_ENDIAN);
        // A shorter array raises InvalidParameterException. A longer one passes, and only its
        // first 54 bytes are read.
        if (bb.remaining() < SMART_CARD_DESCRIPTOR_LENGTH) { throw new InvalidParameterException(
                "SmartCardDescriptor can't construct. Invalid extra bytes: "
                        + Utility.btos(extraEntity)); }

        // Each get advances the buffer, so adding, removing or reordering a read shifts every
        // later field. The reads total exactly 54 bytes: ten single bytes, two shorts and ten
        // ints.
        bLength = bb.get();
        bDescriptorType = bb.get();
        bcdCCID = bb.getShort();
        bMaxSlotIndex = bb.get();
        bVoltageSupport = bb.get();
        // Unsigned 32-bit descriptor values are stored in signed int, so any value with the top
        // bit set reads back negative. Byte fields likewise range from -128 to 127.
        dwProtocols = bb.getInt();
        dwDefaultClock = bb.getInt();
        dwMaximumClock = bb.getInt();
        bNumClockSupported = bb.get();
        dwDataRate = bb.getInt();
        dwMaxDataRate = bb.getInt();
        bNumDataRatesSupported = bb.get();
        dwMaxIFSD = bb.getInt();
        dwSynchProtocols = bb.getInt();
        dwMechanical = bb.getInt();
        // SmartCardProtocol.getCcidClass masks this field to classify the reader.
        dwFeatures = bb.getInt();
        dwMaxCCIDMsgLength = bb.getInt();
        bClassGetResponse = bb.get();
        bClassEnvelope = bb.get();
        // Two bytes read as a signed short, so 0xFFFF reads back as -1.
        wlcdLayout = bb.getShort();
        bPINSupport = bb.get();
        bMaxCCIDBusySlots = bb.get();
    }

    public byte[] getExtraEntity() {
        return extraEntity;
    }

    public byte getBLength() {
        return bLength;
    }

    public byte getBDescriptorType() {
        return bDescriptorType;
    }

    public short getBcdCCID() {
        return bcdCCID;
    }

    public byte getBMaxSlotIndex() {
        return bMaxSlotIndex;
    }

    public byte getBVoltageSupport() {
        return bVoltageSupport;
    }

    public int getDwProtocols() {
        return dwProtocols;
    }

    public int getDwDefaultClock() {
        return dwDefaultClock;
    }

    public int getDwMaximumClock() {
        return dwMaximumClock;
    }

    public byte getBNumClockSupported() {
        return bNumClockSupported;
    }

    public int getDwDataRate() {
        return dwDataRate;
    }

    public int getDwMaxDataRate() {
        return dwMaxDataRate;
    }

    public byte getBNumDataRatesSupported() {
        return bNumDataRatesSupported;
    }

    public int getDwMaxIFSD() {
        return dwMaxIFSD;
    }

    public int getDwSynchProtocols() {
        return dwSynchProtocols;
    }

    public int getDwMechanical() {
        return dwMechanical;
    }

    public int getDwFeatures() {
        return dwFeatures;
    }

    public int getDwMaxCCIDMsgLength() {
        return dwMaxCCIDMsgLength;
    }

    public byte getBClassGetResponse() {
        return bClassGetResponse;
    }

    public byte getBClassEnvelope() {
        return bClassEnvelope;
    }

    public short getWlcdLayout() {
        return wlcdLayout;
    }

    public byte getBPINSupport() {
        return bPINSupport;
    }

    public byte getBMaxCCIDBusySlots() {
        return bMaxCCIDBusySlots;
    }

    /**
     * Entries are separated by Utility.EOL. bLength and bDescriptorType are left out of the text.
     */
    public String toString() {
        return new StringBuffer()
            .append("<< SmartCardDescriptor >>")
            .append(Utility.EOL)
            .append("bcdCCID: ").append(bcdCCID).append(Utility.EOL)
            .append("bMaxSlotIndex: ").append(bMaxSlotIndex).append(Utility.EOL)
            .append("bVoltageSupport: ").append(bVoltageSupport).append(Utility.EOL)
            .append("dwProtocols: ").append(dwProtocols).append(Utility.EOL)
            .append("dwDefaultClock: ").append(dwDefaultClock).append(Utility.EOL)
            .append("dwMaximumClock: ").append(dwMaximumClock).append(Utility.EOL)
            .append("bNumClockSupported: ").append(bNumClockSupported).append(Utility.EOL)
            .append("dwDataRate: ").append(dwDataRate).append(Utility.EOL)
            .append("dwMaxDataRate: ").append(dwMaxDataRate).append(Utility.EOL)
            .append("bNumDataRatesSupported: ").append(bNumDataRatesSupported).append(Utility.EOL)
            .append("dwMaxIFSD: ").append(dwMaxIFSD).append(Utility.EOL)
            .append("dwSynchProtocols: ").append(dwSynchProtocols).append(Utility.EOL)
            .append("dwMechanical: ").append(dwMechanical).append(Utility.EOL)
            .append("dwFeatures: ").append(Integer.toHexString(dwFeatures)).append(Utility.EOL)
            .append("dwMaxCCIDMsgLength: ").append(dwMaxCCIDMsgLength).append(Utility.EOL)
            .append("bClassGetResponse: ").append(bClassGetResponse).append(Utility.EOL)
            .append("bClassEnvelope: ").append(bClassEnvelope).append(Utility.EOL)
            .append("wlcdLayout: ").append(wlcdLayout).append(Utility.EOL)
            .append("bPINSupport: ").append(bPINSupport).append(Utility.EOL)
            .append("bMaxCCIDBusySlots: ").append(bMaxCCIDBusySlots).append(Utility.EOL)
            .toString();
    }
}
