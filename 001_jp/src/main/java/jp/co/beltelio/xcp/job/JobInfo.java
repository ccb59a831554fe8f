package jp.co.beltelio.xcp.job;

/**
 * JobInfo class.
 */
public class JobInfo {

    /** Job ID */
    private int jobId;
    
    // JobInfoクラスの唯一のコンストラクタ。
    public JobInfo(int jobId) {
        // The job ID is fixed here; the class has no setter.
        this.jobId = jobId;
    }
    
    /**
     * <p>
     * ジョブIDを返却します。
     * 
     * @return ジョブID
     */
    public int getJobId() {
        return jobId;
    }    
}
