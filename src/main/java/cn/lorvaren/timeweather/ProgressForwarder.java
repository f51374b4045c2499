package cn.lorvaren.timeweather;

/**
 * Forwards progress with the bounds of this step's band. Plain percents go to reportDecryptPercent,
 * labelled ones to reportDownloadPercent.
 */
public final class ProgressForwarder implements BergamotMtEngine.Progress, RytPackCrypto.Progress {
    public final BergamotMtEngine.Progress progress;
    public final int fromPct;
    public final int toPct;

    public ProgressForwarder(BergamotMtEngine.Progress progress, int fromPct, int toPct) {
        this.progress = progress;
        this.fromPct = fromPct;
        this.toPct = toPct;
    }

    @Override
    public final void onPercent(int percent) {
        BergamotMtEngine.reportDecryptPercent(this.progress, this.fromPct, this.toPct, percent);
    }

    @Override
    public final void onPercent(int percent, String label) {
        BergamotMtEngine.reportDownloadPercent(this.progress, this.fromPct, this.toPct, percent, label);
    }
}
