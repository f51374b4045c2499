package cn.lorvaren.timeweather;

/**
 * Forwards progress with the bounds of this step's band. Plain percents go to reportDecryptPercent,
 * labelled ones to reportDownloadPercent.
 */
public final class ProgressForwarder implements BergamotMtEngine.Progress, RytPackCrypto.Progress {
    public final BergamotMtEngine.Progress progress;
    public final int index;
    public final int count;

    public ProgressForwarder(BergamotMtEngine.Progress progress, int index, int count) {
        this.progress = progress;
        this.index = index;
        this.count = count;
    }

    @Override
    public final void onPercent(int percent) {
        BergamotMtEngine.reportDecryptPercent(this.progress, this.index, this.count, percent);
    }

    @Override
    public final void onPercent(int percent, String label) {
        BergamotMtEngine.reportDownloadPercent(this.progress, this.index, this.count, percent, label);
    }
}
