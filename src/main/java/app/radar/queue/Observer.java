/*
 * Marker type with no methods; Observable implements it for its queue subclasses.
 */
package app.radar.queue;

public interface Observer<D> {

}
