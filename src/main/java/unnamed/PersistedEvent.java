/*
 * Immutable value object holding a stored event together with its numeric id and transport
 * context. The constructor checks that the context and event are non-null. Equality and hashing
 * are built from all three fields.
 */
package unnamed;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;

import java.util.Objects;

public final class PersistedEvent extends PersistedEventBase {
   public final long eventId;
   public final TransportContext transportContext;
   public final EventInternal event;

   public PersistedEvent(long eventId, TransportContext transportContext, EventInternal event) {
      this.eventId = eventId;
      // A null context or event fails here with a NullPointerException carrying the given message.
      Objects.requireNonNull(transportContext, "Null transportContext");
      this.transportContext = transportContext;
      Objects.requireNonNull(event, "Null event");
      this.event = event;
   }

   @Override
   public EventInternal getEvent() {
      return this.event;
   }

   @Override
   public long getId() {
      return this.eventId;
   }

   @Override
   public TransportContext getTransportContext() {
      return this.transportContext;
   }

   @Override
   public boolean equals(Object other) {
      if (other == this) {
         return true;
      } else {
         boolean result;
         // Any PersistedEventBase is compared through its getters, so another implementation with
         // the same three values counts as equal.
         if (other instanceof PersistedEventBase) {
            PersistedEventBase that = (PersistedEventBase)other;
            if (this.eventId == that.getId() && this.transportContext.equals(that.getTransportContext()) && this.event.equals(that.getEvent())) {
               result = true;
            } else {
               result = false;
            }
         } else {
            result = false;
         }

         return result;
      }
   }

   @Override
   public int hashCode() {
      long id = this.eventId;
      // The long id is folded to an int by XOR of its two halves, then each field is mixed in
      // after a multiply by 1000003. For id 5, the first term is 5 ^ 1000003.
      return (((int)(id ^ id >>> 32) ^ 1000003) * 1000003 ^ this.transportContext.hashCode()) * 1000003 ^ this.event.hashCode();
   }

   @Override
   public String toString() {
      StringBuilder builder = LogStringBuilder.of("PersistedEvent{id=");
      builder.append(this.eventId);
      builder.append(", transportContext=");
      builder.append(this.transportContext);
      builder.append(", event=");
      builder.append(this.event);
      builder.append("}");
      return builder.toString();
   }
}
