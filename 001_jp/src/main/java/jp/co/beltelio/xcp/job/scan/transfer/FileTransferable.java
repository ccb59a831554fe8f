package jp.co.beltelio.xcp.job.scan.transfer;

/**
 * FileTransferControl calls jobStart, then sendFile after each file is closed, then jobEnd or
 * jobAbort. Each TransferException's code is mapped to one of its return codes.
 */
public interface FileTransferable {

    public void jobStart(TransferJobInfo jobInfo) throws TransferException;

    /**
     * ファイルを送信するときに呼び出されるメソッドです。
     * 
     * @param jobInfo
     * @param rinfo
     * @param file
     * @throws TransferException
     */
    public void sendFile(TransferJobInfo jobInfo, TransferRecordInfo rinfo, FileTransferFileInfo file) throws TransferException;

    /**
     * ジョブが終了するときに呼び出されるメソッドです。
     * 
     * @param jobInfo
     * @param rinfo
     * @throws TransferException
     */
    public void jobEnd(TransferJobInfo jobInfo, TransferRecordInfo rinfo) throws TransferException;

    /**
     * ジョブが中止されるときに呼び出されるメソッドです。
     * 
     * @param jobInfo
     * @throws TransferException
     */
    public void jobAbort(TransferJobInfo jobInfo) throws TransferException;
}
