package jp.co.beltelio.xcp.jsca;

import java.util.logging.Logger;

/**
 * Plain holder of reader and card details. Each setter checks its argument. On rejection it logs
 * "invalid param", returns -1 and leaves the field unchanged; 0 means the value was stored.
 */
public class SmartCardInformation
{
  /**
   *  Reader Info Tags
   */
  // RdrInf_RdrStatus
  private short readerStatus = -1;

  // RdrInf_RdrType
  private short readerType = 0;

  // RdrInf_RdrVendorId
  private int readerVendorID = 0;

  // RdrInf_RdrProductId
  private int readerProductID = 0;

  // RdrInf_RdrDeviceName
  private String readerDeviceName = "";


  /**
   *  Card connection Info Tags
   */
  // Card Info
  // CardInf_CardStatus
  private short cardStatus = 0;

  // CardInf_CardCapability
  private short cardCapability = 0;

  // CardInf_CardSerialNumber
  private String cardSerialNumber = "";

  // CardInf_CardSerialNumberLen
  private short cardSerialNumberLength = 0;

  // CardInf_CardAuthType
  private short cardAuthType = 0;

  // CardInf_CardAuthFormatType
  private short cardAuthFormatType = 0;

  // CardInf_CardAuthInfoSize
  private int cardAuthInfoSize = 0;

  // CardInf_CardAuthInfo
  private byte[] cardAuthInfo = new byte[256];

  /**
   * Reader status values run from 0 to 4 with no gaps, so setReaderStatus checks a range rather
   * than each value.
   */
  public final static int SCW_READER_UNKNOWN = 0X0;
  public final static int SCW_READER_CONNECTED = 0X1;
  public final static int SCW_READER_DISCONNECTED = 0X2;
  public final static int SCW_READER_FAILURE = 0X3;
  public final static int SCW_READER_ENCRYPTION_ERROR = 0X4;


  /**
   *  Card status ( to be set in CardInf_CardStatus )
   */
  public final static int SCW_CARD_UNKNOWN = 0X0;
  public final static int SCW_CARD_REMOVED = 0X1;
  public final static int SCW_CARD_INSERTED = 0X2;
  public final static int SCW_CARD_REQUIREMENT_PIN = 0X4;
  /**
   * Some card states combine others bit by bit: 0x6 is INSERTED 0x2 with REQUIREMENT_PIN 0x4, 0x1E
   * is VERIFYED_PIN 0x10 with VERIFYING 0xE, and 0x42 is MUTE 0x40 with INSERTED 0x2.
   */
  public final static int SCW_CARD_INSERTED_REQUIREMENT_PIN = 0X6;
  public final static int SCW_CARD_VERIFYING = 0XE;
  public final static int SCW_CARD_VERIFYED_PIN = 0X10;
  public final static int SCW_CARD_INSERTED_VERIFYED_PIN = 0X1E;
  public final static int SCW_CARD_MUTE = 0X40;
  public final static int SCW_CARD_INSERTED_MUTE = 0X42;
  public final static int SCW_CARD_BLOCKING = 0X80;
  public final static int SCW_CARD_ACCESS_DENIED = 0X100;
  public final static int SCW_CARD_FAILURE = 0X101;


  /**
   *  Reader type ( to be set in RdrInf_RdrType )
   */
  public final static int SCW_READER_TYPE_UNKNOWN = 0X0;
  /**
   * Reader types run from 0 to 4 with no gaps, so setReaderType checks a range.
   */
  public final static int SCW_READER_TYPE_CONTACT = 0X1;
  public final static int SCW_READER_TYPE_CONTACTLESS = 0X2;
  public final static int SCW_READER_TYPE_BIOMETRICS = 0X3;
  public final static int SCW_READER_TYPE_OTHER = 0X4;


  /**
   *  Card capability ( to be set in CardInf_CardCapability )
   */
  public final static int SCW_CARD_CAPABILITY_PKI = 0X1;
  public final static int SCW_CARD_CAPABILITY_CE = 0X2;


  /**
   *  Card auth type ( to be set in CardInf_CardAuthType )
   */
  public final static int SCW_AUTHINFO_NONE = 0X0;
  public final static int SCW_AUTHINFO_USERID = 0X1;
  public final static int SCW_AUTHINFO_BIOMETRICS = 0X2;


  /**
   *  Card Auth format type ( to be set in CardInf_CardAuthFormatType )
   */
  public final static int SCW_FORMAT_TYPE_UNKNOWN = 0X0;
  public final static int SCW_FORMAT_TYPE_ASCII = 0X1;
  public final static int SCW_FORMAT_TYPE_UTF8 = 0X2;
  public final static int SCW_FORMAT_TYPE_UTF16 = 0X3;
  public final static int SCW_FOMAMT_TYPE_BINARY = 0X4;

  // Logger
  private static String loggerName;
  private final static Logger logger;

  /**
   * The logger name comes from the system property jp.co.beltelio.xcp.framework.loggername,
   * falling back to this class's name.
   */
  static
  {
    loggerName = System.getProperty("jp.co.beltelio.xcp.framework.loggername", SmartCardInformation.class.getName());
    logger = Logger.getLogger(loggerName);
  }

  /**
   *  Constructor
   */
  public SmartCardInformation( )
  {
  }

  /**
   *  Get readerStatus
   *  @return readerStatus
   */
  public short getReaderStatus( )
  {
    // Returns -1 until setReaderStatus succeeds, since the field starts outside the 0 to 4 range
    // the setter allows.
    return( readerStatus );
  }
  
  /**
   *  Set readerStatus
   *  @param in_readerStatus
   *  @return error code
   */
  public int setReaderStatus( short in_readerStatus )
  {
    if( (SCW_READER_UNKNOWN <= in_readerStatus) &&
            (SCW_READER_ENCRYPTION_ERROR >= in_readerStatus) )
    {
        readerStatus = in_readerStatus;
        return( 0 );
    }
    else
    {
        logger.warning( "invalid param" );
        return( -1 );
    }
  }
  /**
   *  Get readerType
   *  @return readerType
   */
  public short getReaderType( )
  {
    return( readerType );
  }

  /**
   *  Set readerType
   *  @param in_readerType
   *  @return error code
   */
  public int setReaderType( short in_readerType )
  {
    if( (SCW_READER_TYPE_UNKNOWN <= in_readerType) &&
            (SCW_READER_TYPE_OTHER >= in_readerType) )
    {
        readerType = in_readerType;
        return( 0 );
    }
    else
    {
        logger.warning( "invalid param" );
        return( -1 );
    }
  }

  /**
   *  Get readerVendorID
   *  @return readerVendorID
   */
  public int getReaderVendorID( )
  {
    return( readerVendorID );
  }

  /**
   *  Set readerVendorID
   *  @param in_readerVendorID
   *  @return error code
   */
  public int setReaderVendorID( int in_readerVendorID )
  {
    // Accepts 0 to 65536 inclusive.
    if( (0 <= in_readerVendorID) &&
            (65536 >= in_readerVendorID) )
    {
        readerVendorID = in_readerVendorID;
        return( 0 );
    }
    else
    {
        logger.warning( "invalid param" );
        return( -1 );
    }
  }

  /**
   *  Get readerProductID
   *  @return readerProductID
   */
  public int getReaderProductID( )
  {
    return( readerProductID );
  }

  /**
   *  Set readerProductID
   *  @param in_readerProductID
   *  @return error code
   */
  public int setReaderProductID( int in_readerProductID )
  {
    if( (0 <= in_readerProductID) &&
            (65536 >= in_readerProductID) )
    {
        readerProductID = in_readerProductID;
        return( 0 );
    }
    else
    {
        logger.warning( "invalid param" );
        return( -1 );
    }
  }


  /**
   *  Get readerDeviceName
   *  @return readerDeviceName
   */
  public String getReaderDeviceName( )
  {
    return( readerDeviceName );
  }

  /**
   *  Set readerDeviceName
   *  @param in_readerDeviceName
   *  @return error code
   */
  public int setReaderDeviceName( String in_readerDeviceName )
  {
    // Accepts 0 to 31 characters, and an empty name is allowed. A null name throws
    // NullPointerException from length() rather than returning -1.
    if( (0 <= in_readerDeviceName.length()) &&
            (32 > in_readerDeviceName.length()) )
    {
        readerDeviceName = in_readerDeviceName;
        return( 0 );
    }
    else
    {
        logger.warning( "invalid param" );
        return( -1 );
    }
  }

  /**
   *  Get cardStatus
   *  @return cardStatus
   */
  public short getCardStatus( )
  {
    return( cardStatus );
  }

  /**
   *  Set cardStatus
   *  @param in_cardStatus
   *  @return error code
   */
  public int setCardStatus( short in_cardStatus )
  {
    // Only the listed values are accepted. Other combinations such as 0x12 (VERIFYED_PIN 0x10 with
    // INSERTED 0x2) are rejected even though they are built from defined flags.
    if( (SCW_CARD_UNKNOWN == in_cardStatus) ||
            (SCW_CARD_REMOVED == in_cardStatus) ||
            (SCW_CARD_INSERTED == in_cardStatus) ||
            (SCW_CARD_REQUIREMENT_PIN == in_cardStatus) ||
            (SCW_CARD_INSERTED_REQUIREMENT_PIN == in_cardStatus) ||
            (SCW_CARD_VERIFYING == in_cardStatus) ||
            (SCW_CARD_VERIFYED_PIN == in_cardStatus) ||
            (SCW_CARD_INSERTED_VERIFYED_PIN == in_cardStatus) ||
            (SCW_CARD_MUTE == in_cardStatus) ||
            (SCW_CARD_INSERTED_MUTE == in_cardStatus) ||
            (SCW_CARD_BLOCKING == in_cardStatus) ||
            (SCW_CARD_ACCESS_DENIED == in_cardStatus) ||
            (SCW_CARD_FAILURE == in_cardStatus) )
    {
        cardStatus = in_cardStatus;
        return( 0 );
    }
    else
    {
        logger.warning( "invalid param" );
        return( -1 );
    }
  }

  /**
   *  Get cardCapability
   *  @return cardCapability
   */
  public short getCardCapability( )
  {
    return( cardCapability );
  }

  /**
   *  Set CardCapability
   *  @param in_cardCapability
   *  @return error code
   */
  public int setCardCapability( short in_cardCapability )
  {
    // Accepts 0, PKI 1 and CE 2; 3, both flags together, is rejected.
    if( (0 <= in_cardCapability) &&
            (2 >= in_cardCapability) )
    {
        cardCapability = in_cardCapability;
        return( 0 );
    }
    else
    {
        logger.warning( "invalid param" );
        return( -1 );
    }
  }

  /**
   *  Get cardSerialNumber
   *  @return cardSerialNumber
   */
  public String getCardSerialNumber( )
  {
    return( cardSerialNumber );
  }

  /**
   *  Set cardSerialNumber
   *  @param in_cardSerialNumber
   *  @return error code
   */
  public int setCardSerialNumber( String in_cardSerialNumber )
  {
    // Accepts up to 63 characters. A null serial number throws NullPointerException.
    if( (0 <= in_cardSerialNumber.length()) &&
            (64 > in_cardSerialNumber.length()) )
    {
        cardSerialNumber = in_cardSerialNumber;
        return( 0 );
    }
    else
    {
        logger.warning( "invalid param" );
        return( -1 );
    }
  }

  /**
   *  Get cardSerialNumberLength
   *  @return cardSerialNumberLength
   */
  public short getCardSerialNumberLength( )
  {
    return( cardSerialNumberLength );
  }

  /**
   *  Set cardSerialNumberLength
   *  @param in_cardSerialNumberLength
   *  @return error code
   */
  public int setCardSerialNumberLength( short in_cardSerialNumberLength )
  {
    // Same 0 to 63 range as the serial number setter, but nothing here ties this value to
    // cardSerialNumber's actual length.
    if( (0 <= in_cardSerialNumberLength) &&
            (64 > in_cardSerialNumberLength) )
    {
        cardSerialNumberLength = in_cardSerialNumberLength;
        return( 0 );
    }
    else
    {
        logger.warning( "invalid param" );
        return( -1 );
    }
  }

  /**
   *  Get cardAuthType
   *  @return cardAuthType
   */
  public short getCardAuthType( )
  {
    return( cardAuthType );
  }

  /**
   *  Set cardAuthType
   *  @param in_cardAuthType
   *  @return error code
   */
  public int setCardAuthType( short in_cardAuthType )
  {
    // Accepts NONE 0 through BIOMETRICS 2.
    if( (SCW_AUTHINFO_NONE <= in_cardAuthType) &&
            (SCW_AUTHINFO_BIOMETRICS >= in_cardAuthType) )
    {
        cardAuthType = in_cardAuthType;
        return( 0 );
    }
    else
    {
        logger.warning( "invalid param" );
        return( -1 );
    }
  }

  /**
   *  Get cardAuthFormatType
   *  @return cardAuthFormatType
   */
  public short getCardAuthFormatType( )
  {
    return( cardAuthFormatType );
  }

  /**
   *  Set cardAuthFormatType
   *  @param in_cardAuthFormatType
   *  @return error code
   */
  public int setCardAuthFormatType( short in_cardAuthFormatType )
  {
    // The bounds are UNKNOWN and SCW_FOMAMT_TYPE_BINARY, so a new format type placed after BINARY
    // also needs the upper bound moved.
    if( (SCW_FORMAT_TYPE_UNKNOWN <= in_cardAuthFormatType) &&
            (SCW_FOMAMT_TYPE_BINARY >= in_cardAuthFormatType) )
    {
        cardAuthFormatType = in_cardAuthFormatType;
        return( 0 );
    }
    else
    {
        logger.warning( "invalid param" );
        return( -1 );
    }
  }

  /**
   *  Get cardAuthInfoSize
   *  @return cardAuthInfoSize
   */
  public int getCardAuthInfoSize( )
  {
    return( cardAuthInfoSize );
  }

  /**
   *  Set cardAuthInfoSize
   *  @param in_cardAuthInfoSize
   *  @return error code
   */
  public int setCardAuthInfoSize( int in_cardAuthInfoSize )
  {
    // Accepts 0 to 255. Nothing here checks this size against the length of cardAuthInfo.
    if( (0 <= in_cardAuthInfoSize) &&
            (256 > in_cardAuthInfoSize) )
    {
        cardAuthInfoSize = in_cardAuthInfoSize;
        return( 0 );
    }
    else
    {
        logger.warning( "invalid param" );
        return( -1 );
    }
  }

  /**
   *  Get cardAuthInfo
   *  @return cardAuthInfo
   */
  public byte[] getCardAuthInfo( )
  {
    // Returns the stored array itself, so changes the caller makes to it show up in this object.
    return( cardAuthInfo );
  }

  /**
   *  Set cardAuthInfo
   *  @param in_cardAuthInfo
   *  @return error code
   */
  public int setCardAuthInfo( byte[] in_cardAuthInfo )
  {
    // Accepts arrays of 0 to 255 bytes and keeps the caller's array rather than a copy. A null
    // array throws NullPointerException.
    if( (0 <= in_cardAuthInfo.length) &&
            (256 > in_cardAuthInfo.length) )
    {
        cardAuthInfo = in_cardAuthInfo;
        return( 0 );
    }
    else
    {
        logger.warning( "invalid param" );
        return( -1 );
    }
  }

}
