package jp.co.beltelio.xcp.testplugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import jp.co.beltelio.xcp.job.scan.transfer.FileTransferFileInfo;
import jp.co.beltelio.xcp.job.scan.transfer.FileTransferable;
import jp.co.beltelio.xcp.job.scan.transfer.TransferException;
import jp.co.beltelio.xcp.job.scan.transfer.TransferJobInfo;
import jp.co.beltelio.xcp.job.scan.transfer.TransferRecordInfo;

/**
 * A test scan-transfer plugin that keeps what it is handed: the instructions and page count at
 * jobStart, each sent file's bytes and page count; a job whose instructions say "deny" fails in
 * sendFile with an authentication error. At jobStart it sets the job's destination property to
 * "scans"; at jobEnd it writes the history record: the pages sent, the end time (none when
 * sendFile failed) and the destination read back.
 */
public class TransferPlugin implements FileTransferable {

    public String instructions;
    public String totalPages;
    public final List<byte[]> files = new ArrayList<byte[]>();
    public final List<Integer> pages = new ArrayList<Integer>();
    public boolean ended;
    public Calendar end;
    private int sent;
    private boolean denied;

    public void jobStart(TransferJobInfo jobInfo) throws TransferException {
        try {
            instructions = new String(Files.readAllBytes(new File(jobInfo.getXmlPath()).toPath()), "UTF-8");
            totalPages = jobInfo.getProperty(TransferJobInfo.PROPERTY_TOTALPAGE);
            jobInfo.setProperty(TransferJobInfo.PROPERTY_DESTINATION, "scans");
            sent = 0;
            denied = false;
        } catch (Exception e) {
            throw new TransferException(TransferException.XML_ERROR, e.toString());
        }
    }

    public void sendFile(TransferJobInfo jobInfo, TransferRecordInfo rinfo, FileTransferFileInfo file)
            throws TransferException {
        if (instructions.contains("deny")) {
            denied = true;
            throw new TransferException(TransferException.AUTHENTICATION_ERROR, "denied");
        }
        try {
            files.add(Files.readAllBytes(new File(file.getFilePath()).toPath()));
            pages.add(Integer.valueOf(file.getPageNum()));
            sent += file.getPageNum();
        } catch (IOException e) {
            throw new TransferException(TransferException.DISK_ERROR, e.toString());
        }
    }

    public void jobEnd(TransferJobInfo jobInfo, TransferRecordInfo rinfo) throws TransferException {
        ended = true;
        end = denied ? null : new GregorianCalendar();
        try {
            rinfo.setRecord(end == null ? TransferRecordInfo.RESULT_ABORTED : TransferRecordInfo.RESULT_SUCCESS, sent, end,
                    jobInfo.getProperty(TransferJobInfo.PROPERTY_DESTINATION), null);
        } catch (Exception e) {
            throw new TransferException(TransferException.DISK_ERROR, e.toString());
        }
    }

    public void jobAbort(TransferJobInfo jobInfo) {
    }
}
