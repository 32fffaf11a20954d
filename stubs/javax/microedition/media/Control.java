// Stand-in for the MIDP-on-Android layer (no registry serves it).
package javax.microedition.media;

public interface Control {
}
