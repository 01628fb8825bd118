/*
 * Writer side of a trail, adding nothing to the event-consumer contract.
 */
package oracle.goldengate.trail;

public interface TrailWriter extends TrailEventConsumer {
  
}
