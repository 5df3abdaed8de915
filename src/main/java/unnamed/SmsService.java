/*
 * An interface that adds no members of its own beyond SmsBase.
 */
package unnamed;

public interface SmsService extends SmsBase{
}
