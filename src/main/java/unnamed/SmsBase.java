package unnamed;

/** The base type of the SMS service types: SmsService extends it. */
public interface SmsBase {
}
