package unnamed;

public final class ServiceHolder {

    public final ServiceTarget target;

    public ServiceHolder(ServiceTarget target) {
        this.target = target;
    }
}
