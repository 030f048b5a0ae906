package app.update;

/** Status 1: an update was found (info); 2: none; 3: the index could not be checked. */
public final class UpdateResult {
    public final int status;
    public final UpdateInfo info;

    public UpdateResult(int status, UpdateInfo info) {
        this.status = status;
        this.info = info;
    }
}
