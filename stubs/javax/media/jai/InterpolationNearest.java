/*
 * Stand-in for JAI's nearest-neighbour interpolation (see JAI.java), which is what the "scale"
 * stand-in always uses.
 */
package javax.media.jai;

public class InterpolationNearest {
}
