/*
 * Runs one deferred layout step for a view host or for one of four layout types. The step is
 * chosen by an integer kind fixed at construction, so the work can be posted as a plain Runnable.
 */
package unnamed;

import com.lanrino.ioioscript.AbsoluteLayoutIF;
import com.lanrino.ioioscript.CardLayoutIF;
import com.lanrino.ioioscript.FrameLayoutIF;
import com.lanrino.ioioscript.LinearLayoutIF;

public final class LayoutRunnable implements Runnable {
   public final int kind;
   public final Object target;

   public LayoutRunnable(Object target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      // Kind 0 does not lay out directly; it queues a LAYOUT action on the host's dispatcher.
      case 0:
         ViewHost host = (ViewHost)this.target;
         host.dispatcher.dispatch(new DeferredAction(host, DeferredAction.LAYOUT));
         break;
      case 1:
         AbsoluteLayoutIF absoluteLayout = (AbsoluteLayoutIF)this.target;
         absoluteLayout.script.updateLayout(absoluteLayout);
         break;
      case 2:
         CardLayoutIF cardLayout = (CardLayoutIF)this.target;
         cardLayout.script.updateLayout(cardLayout);
         break;
      case 3:
         FrameLayoutIF frameLayout = (FrameLayoutIF)this.target;
         frameLayout.script.updateLayout(frameLayout);
         break;
      // Any kind other than 0 to 3 is treated as a linear layout. A target of the wrong type for
      // its kind throws ClassCastException.
      default:
         LinearLayoutIF linearLayout = (LinearLayoutIF)this.target;
         linearLayout.script.updateLayout(linearLayout);
      }

   }
}
