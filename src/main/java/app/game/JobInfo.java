package app.game;

/**
 * The class of a character: 0 none, 1 Kiếm, 2 Tiêu, 3 Kunai, 4 Cung, 5 Đao, 6 Quạt (healer).
 */
public class JobInfo {
    public int jobId;
    /**
     * Empty rather than null by default.
     */
    public String name = "";

    public JobInfo() {
    }

    public JobInfo(int jobId, String name) {
        this.jobId = jobId;
        this.name = name;
    }
}
