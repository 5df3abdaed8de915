package unnamed;

public final class ServiceHolder {

    public final StatusRecord target;

    public ServiceHolder(StatusRecord target) {
        this.target = target;
    }
}
