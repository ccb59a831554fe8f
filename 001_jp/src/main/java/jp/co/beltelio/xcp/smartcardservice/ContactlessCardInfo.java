package jp.co.beltelio.xcp.smartcardservice;

/**
 * What a contactless card tells about its holder.
 */
public interface ContactlessCardInfo extends UserIdAuthInfo {

    String getIDm();

    String getUserID();

    String getByteID();

    String getIdentificationNo();

    String getUserSegment();
}
